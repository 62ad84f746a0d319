/*
 * Stand-in for the host server's view configuration (host program code, not rebuilt here): a view of
 * the host model, built fresh on every lookup. Column details are Object[20]: [0] column id, [1]
 * physical column name, [2] column name, [19] formula.
 */
package com.adventnet.zoho.db.metadata;

import java.util.HashMap;
import java.util.Map;

import standin.crmhost.HostModel;

public class ViewConfig {

    public Object[] viewDet;
    public Map<String, Object[]> allViewColLCaseDispNameMap = new HashMap<>();
    private final HostModel.View view;
    private final Map<Long, Object[]> byId = new HashMap<>();

    ViewConfig(HostModel.View view) {
        this.view = view;
        viewDet = new Object[]{view.table, view.name, view.id, view.dbId};
        for (HostModel.Col c : view.cols) {
            Object[] det = new Object[20];
            det[0] = c.id;
            det[1] = c.physical;
            det[2] = c.name;
            det[19] = c.formula;
            allViewColLCaseDispNameMap.put(c.name.toLowerCase(), det);
            byId.put(c.id, det);
        }
    }

    /** Column id to the connector field (API name) recorded for it. */
    public HashMap<Long, String> getConnColDetails() {
        HashMap<Long, String> hm = new HashMap<>();
        for (HostModel.Col c : view.cols) {
            if (c.apiName != null) {
                hm.put(c.id, c.apiName);
            }
        }
        return hm;
    }

    public Object[] getViewColDetByColId(Long colId) {
        return byId.get(colId);
    }

    public String getDisplayName() {
        return view.name;
    }

    public String getViewProp(String key) {
        return view.props.get(key);
    }

    public String getTableName() {
        return view.table;
    }
}
