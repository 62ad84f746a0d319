/*
 * Stand-in for the host server's column changes for a connector table (host program code, not
 * rebuilt here). The fields map holds, by API name, {ConnectorFieldInfo}; a field's column is the
 * view column named by its display name. New fields are those without a column. The five-argument
 * form makes their columns; both forms bring existing columns to the field's type and drop the
 * connector columns of fields no longer in the map.
 */
package com.zoho.reports.connector;

import com.adventnet.zoho.db.common.ZDBRequest;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import standin.crmhost.HostModel;

public class ConnectorColumnModification {

    public boolean isColAdded;
    public Collection<String> newColFields = new ArrayList<>();
    private final HostModel.View view;
    private final HashMap<String, Object[]> fields;
    private final boolean makeColumns;

    public ConnectorColumnModification(long objId, ZDBRequest req, HashMap<String, Object[]> fields) {
        this(objId, fields, false);
    }

    public ConnectorColumnModification(long objId, ZDBRequest req, HashMap<String, Object[]> fields, Object unused, String service) {
        this(objId, fields, true);
    }

    private ConnectorColumnModification(long objId, HashMap<String, Object[]> fields, boolean makeColumns) {
        this.view = HostModel.view(objId);
        this.fields = fields;
        this.makeColumns = makeColumns;
        for (Map.Entry<String, Object[]> e : fields.entrySet()) {
            if (view.col(((ConnectorFieldInfo) e.getValue()[0]).displayName) == null) {
                newColFields.add(e.getKey());
            }
        }
        isColAdded = !newColFields.isEmpty();
    }

    public void doModColProcess() {
        for (Object[] val : fields.values()) {
            ConnectorFieldInfo f = (ConnectorFieldInfo) val[0];
            HostModel.Col c = view.col(f.displayName);
            if (c == null && makeColumns) {
                view.addCol(f.displayName, f.type);
            } else if (c != null && f.type != -2) {
                c.type = f.type;
            }
        }
    }

    public void doDelColProcess() {
        view.cols.removeIf(c -> c.apiName != null && !fields.containsKey(c.apiName));
    }

    /** Fails when a selected field is gone from the service, unless earlier runs already failed on it. */
    public void checkAndThrowIfSelColDeleted(ArrayList<String> selFields, int failureCount) {
        ArrayList<String> gone = new ArrayList<>(selFields);
        gone.removeAll(fields.keySet());
        if (!gone.isEmpty() && failureCount == 0) {
            throw new IllegalStateException("Selected fields deleted in the service: " + gone);
        }
    }
}
