/*
 * Stand-in for the host server's lookup links between connector tables (host program code, not
 * rebuilt here). Each entry is {source module, source column, source API name, target module, target
 * column}; the source column is linked to the target column in the host model.
 */
package com.zoho.reports.connector;

import com.adventnet.zoho.db.common.ZDBRequest;

import java.util.ArrayList;
import java.util.HashMap;

import standin.crmhost.HostModel;

public class ConnectorLookup {

    private final ArrayList<Object[]> lookups;
    private final HashMap<String, Long> modVsObjId;

    public ConnectorLookup(ZDBRequest req, long dbId, ArrayList<Object[]> lookups, HashMap<String, Long> modVsObjId, ArrayList<Long> objIds) {
        this.lookups = lookups;
        this.modVsObjId = modVsObjId;
    }

    public void updateLookupInfo() {
        for (Object[] l : lookups) {
            Long src = modVsObjId.get((String) l[0]);
            Long tgt = modVsObjId.get((String) l[3]);
            HostModel.Col from = src == null ? null : HostModel.view(src).col((String) l[1]);
            HostModel.Col to = tgt == null ? null : HostModel.view(tgt).col((String) l[4]);
            if (from != null && to != null) {
                from.lookupColId = to.id;
            }
        }
    }
}
