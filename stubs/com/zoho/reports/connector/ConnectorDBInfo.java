/*
 * Stand-in for the host server's loaded connector (host program code, not rebuilt here): its
 * connector row, and the module rows and selection as loaded by loadModDetails and processDBInfo.
 * Module details: [0] module row id, [1] status (Integer), [2] view id, [3] module last fetch time;
 * the connector row, the status and the last fetch time are read live from the host model, slots
 * 4-7 are left to the connector.
 */
package com.zoho.reports.connector;

import com.adventnet.zoho.db.common.ZDBRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import standin.crmhost.HostModel;

public class ConnectorDBInfo {

    public long connectorDBInfoId;
    private HostModel.Conn conn;
    private LinkedHashMap<String, Object[]> mods = new LinkedHashMap<>();
    private LinkedHashMap<String, ArrayList<String>> sel = new LinkedHashMap<>();

    public ConnectorDBInfo(long connectorDBInfoId, ZDBRequest req) throws Exception {
        this.connectorDBInfoId = connectorDBInfoId;
        processDBInfo();
        loadModDetails();
    }

    public void processDBInfo() throws Exception {
        conn = HostModel.conn(connectorDBInfoId);
        sel = new LinkedHashMap<>();
        for (Map.Entry<String, ArrayList<String>> e : HostModel.selections.getOrDefault(connectorDBInfoId, new LinkedHashMap<>()).entrySet()) {
            sel.put(e.getKey(), new ArrayList<>(e.getValue()));
        }
    }

    public void loadModDetails() throws Exception {
        mods = new LinkedHashMap<>();
        for (HostModel.ConnMod m : HostModel.connMods(connectorDBInfoId)) {
            mods.put(m.module, new Object[]{m.id, m.status, m.objId, m.lastFetchTime, null, null, null, null});
        }
    }

    public long getConnectorDBInfoId() {
        return connectorDBInfoId;
    }

    public long getDBID() {
        return conn.dbId;
    }

    public String getConnServiceName() {
        return conn.service;
    }

    public String getConnSuffix() {
        return conn.suffix;
    }

    public long getConnAdminZUID() {
        return conn.adminZuid;
    }

    public long getLastFetchTime() {
        return conn.lastFetchTime;
    }

    public int getFailureCount() {
        return conn.failureCount;
    }

    public String getClientName() {
        return conn.name;
    }

    public void setSchTime(String schTime) {
        conn.schTime = schTime;
    }

    public ArrayList<String> getRunningModsList() {
        return new ArrayList<>(mods.keySet());
    }

    public HashMap<String, Object[]> getRunningModsMap() {
        for (Object[] dets : mods.values()) {
            live(dets);
        }
        return new HashMap<>(mods);
    }

    public Object[] getModDetsArr(String module) {
        return mods.containsKey(module) ? live(mods.get(module)) : null;
    }

    private static Object[] live(Object[] dets) {
        HostModel.ConnMod m = HostModel.connMods.get((Long) dets[0]);
        if (m != null) {
            dets[1] = m.status;
            dets[3] = m.lastFetchTime;
        }
        return dets;
    }

    public ArrayList<String> getSelModList() {
        return new ArrayList<>(sel.keySet());
    }

    public ArrayList<String> getSelFieldsList(String module) {
        return sel.containsKey(module) ? new ArrayList<>(sel.get(module)) : null;
    }

    public HashMap<String, ArrayList<String>> getSelModFieldsMap() {
        HashMap<String, ArrayList<String>> hm = new HashMap<>();
        for (String module : sel.keySet()) {
            hm.put(module, getSelFieldsList(module));
        }
        return hm;
    }
}
