/*
 * Stand-in for the host server's base of all connectors (host program code, not rebuilt here): setup
 * of databases and tables from the service's template, selection rows, schedules, download folders,
 * CSV import, module selection changes and the run bookkeeping, all in the host model. The selection
 * comes in the request parameter SELCOLS as {"module": ["field", ...], ...}.
 */
package com.zoho.reports.connector;

import com.adventnet.zoho.db.common.ZDBGlobalSettings;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.common.newscheduler.ZRNewSchedulerConstants;
import com.adventnet.zoho.db.framework.server.scheduler.ZDBSchedulerUtil;
import com.adventnet.zoho.db.importutil.ImportConfig;

import java.io.File;
import java.io.FileReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.csv.CSVParser;
import org.apache.commons.io.FileUtils;
import org.json.JSONObject;

import standin.crmhost.HostModel;

public abstract class Connector {

    public ConnectorDBInfo dbInfo;
    protected ConnectorCommonInfo info;
    protected HashMap<String, Long> newModules;

    public Connector(String group) throws Exception {
        info = ConnectorCommonInfo.forGroup(group);
    }

    public Connector(String group, long connDBInfoId, ZDBRequest req) throws Exception {
        this(group);
        dbInfo = info.getConnectorDBInfo(connDBInfoId, req);
    }

    public abstract String getDatabaseName(ZDBRequest req);

    public abstract HashMap<String, ArrayList<String>> getSelectedFieldsFromReq(ZDBRequest req, String service) throws Exception;

    private HostModel.Conn conn() {
        return HostModel.conn(dbInfo.getConnectorDBInfoId());
    }

    // ---- setup

    public String getSelColsJSONRespFromReq(ZDBRequest req) {
        return req.getRequiredParam("SELCOLS");
    }

    public ArrayList<String> getSelectedModList(ZDBRequest req, String service) {
        return new ArrayList<>(new JSONObject(getSelColsJSONRespFromReq(req)).keySet());
    }

    /** A new database named by the connector, holding a copy of each named template view. */
    public Long copyDatabase(ZDBRequest req, ArrayList<String> tempNames, boolean noReports, String service) {
        long dbId = HostModel.createDb(getDatabaseName(req), req.getZUID()).id;
        for (String name : tempNames) {
            HostModel.copyView(HostModel.viewByName(info.getTemplateId(service), name), dbId, name);
        }
        return dbId;
    }

    /** "" in a new database; else the org name (or the service), numbered if the database has it. */
    public String getConnSuffixForSetupCreation(ZDBRequest req, String service, int existingDb, String orgName, Long dbId) {
        if (existingDb == 0) {
            return "";
        }
        String base = orgName == null || orgName.isEmpty() ? service : orgName;
        int n = 0;
        for (HostModel.Conn c : HostModel.conns.values()) {
            n += c.dbId == dbId && c.suffix.startsWith(base) ? 1 : 0;
        }
        return n == 0 ? base : base + " " + (n + 1);
    }

    /** Copies each named template view into the database as "name (suffix)"; gives name to new name. */
    public HashMap<String, String> copyInSameDB(ZDBRequest req, ArrayList<String> tempNames, String suffix, Long dbId, String service) {
        HashMap<String, String> hm = new HashMap<>();
        for (String name : tempNames) {
            hm.put(name, HostModel.copyView(HostModel.viewByName(info.getTemplateId(service), name), dbId, name + " (" + suffix + ")").name);
        }
        return hm;
    }

    public void insertSelCols(ZDBRequest req, String service) throws Exception {
        HostModel.selections.put(dbInfo.getConnectorDBInfoId(), new LinkedHashMap<>(getSelectedFieldsFromReq(req, service)));
        dbInfo.processDBInfo();
    }

    public ConnectorUtil.ConnDetsHolder getDepViewList(ZDBRequest req) {
        ConnectorUtil.ConnDetsHolder holder = new ConnectorUtil.ConnDetsHolder();
        List<Long> ids = new ArrayList<>();
        for (HostModel.View v : HostModel.views(dbInfo.getDBID())) {
            ids.add(v.id);
        }
        holder.viewsList = ids;
        return holder;
    }

    // ---- schedules

    private void schedule(String freq, String[] details, boolean isActive) throws Exception {
        ZDBSchedulerUtil.updateSchedule(String.valueOf(dbInfo.getConnectorDBInfoId()), "java.lang.Long", freq, details, isActive, null,
                dbInfo.getConnAdminZUID(), null, true, ZRNewSchedulerConstants.ZR_TASK_CONNECTOR_THREADPOOL_NAME);
    }

    public void addInitialSch(ZDBRequest req) throws Exception {
        schedule("1_Minutes", info.getInitialFetchSchDetails(), true);
    }

    /** Repeats at the connector's schedule time (a frequency such as "1_Days"). */
    public void addSyncSch(ZDBRequest req, boolean isActive) throws Exception {
        schedule(conn().schTime, info.getSyncFetchSchDetails(), isActive);
    }

    public void changeSyncSchStatus(boolean isActive) {
        HostModel.Schedule s = HostModel.schedule(info.getSyncFetchSchDetails(), String.valueOf(dbInfo.getConnectorDBInfoId()));
        if (s != null) {
            s.active = isActive;
            s.nextRun = System.currentTimeMillis();
        }
    }

    public void removeInitialSch() throws Exception {
        schedule("none", info.getInitialFetchSchDetails(), false);
    }

    public void removeSyncSch() throws Exception {
        schedule("none", info.getSyncFetchSchDetails(), false);
    }

    // ---- run bookkeeping

    /** The connector's database must still be there. */
    public void doPreInitialFetchOperations(ZDBRequest req) {
        if (!HostModel.dbs.containsKey(dbInfo.getDBID())) {
            throw new IllegalStateException("The database of connector " + dbInfo.getConnectorDBInfoId() + " is gone");
        }
    }

    public void doPreSyncOperations(ZDBRequest req) {
        updateConnectorDBLastFetchTime();
    }

    public void sendInitialSuccessMail(ZDBRequest req) {
        HostModel.events.add("mail to " + dbInfo.getConnAdminZUID() + ": the data of database " + HostModel.dbs.get(dbInfo.getDBID()).name + " is imported");
    }

    public void doPostSchedulerSuccessOperations(ZDBRequest req, int runType) {
        updateConnectorDBFailureCount(0);
        HostModel.events.add("connector " + dbInfo.getConnectorDBInfoId() + " run " + (runType == 1 ? "initial" : "sync") + " succeeded");
    }

    public void handleConnErrorOnSync(ZDBRequest req, Exception ex) {
        updateConnectorDBFailureCount(conn().failureCount + 1);
        HostModel.events.add("connector " + dbInfo.getConnectorDBInfoId() + " sync failed: " + ex);
    }

    public void handleConnErrorOnInitial(ZDBRequest req, Exception ex) {
        updateConnectorDBFailureCount(conn().failureCount + 1);
        HostModel.events.add("connector " + dbInfo.getConnectorDBInfoId() + " initial fetch failed: " + ex);
    }

    public void updateConnectorDBFailureCount(int count) {
        conn().failureCount = count;
    }

    public void updateConnectorDBLastFetchTime() {
        conn().lastFetchTime = System.currentTimeMillis();
    }

    // ---- downloads and import

    private File downloadDir() {
        String dir = ZDBGlobalSettings.get("zdb.download.dir", "");
        return new File(dir.isEmpty() ? System.getProperty("java.io.tmpdir") + File.separator + "zdb-downloads" : dir, String.valueOf(dbInfo.getConnectorDBInfoId()));
    }

    /** Removes the connector's download folder, and makes it again empty when asked. */
    public void deleteAllDownloadedFiles(ZDBRequest req, boolean makeAgain) throws Exception {
        FileUtils.deleteDirectory(downloadDir());
        if (makeAgain) {
            createDownloadDir();
        }
    }

    public void createDownloadDir() {
        downloadDir().mkdirs();
    }

    public File getModuleDataDir(String module, int mode) {
        return new File(downloadDir(), module + File.separator + mode);
    }

    public File createAndGetModDataDir(String module, int mode) {
        File dir = getModuleDataDir(module, mode);
        dir.mkdirs();
        return dir;
    }

    /** The import reads the folder's CSV files; columns are matched by header name. */
    public ImportConfig getImpConfig(File dir, Object fieldsInfo) {
        return new ImportConfig(dir);
    }

    /**
     * Imports each file into the view. Mode 1 appends; mode 2 updates the row whose ZDBEXCOLLIST
     * columns match and appends the others; mode 3 only updates matching rows. Header names without
     * a column are skipped.
     */
    public void existImportWithNewTxnForAllFiles(ZDBRequest req, ImportConfig ic, long objId, String[] files, int mode, String module) throws Exception {
        HostModel.View v = HostModel.view(objId);
        String[] keys = mode == 1 ? new String[0] : (String[]) req.getAttribute("ZDBEXCOLLIST");
        for (String file : files) {
            try (Reader r = new FileReader(new File(ic.dir, file))) {
                CSVParser parser = new CSVParser(r);
                String[] header = parser.getLine();
                for (String[] line = parser.getLine(); line != null; line = parser.getLine()) {
                    Map<Long, String> row = new HashMap<>();
                    for (int i = 0; i < header.length && i < line.length; i++) {
                        HostModel.Col c = v.col(header[i]);
                        if (c != null) {
                            row.put(c.id, line[i]);
                        }
                    }
                    Map<Long, String> existing = null;
                    for (Map<Long, String> old : keys.length == 0 ? new ArrayList<Map<Long, String>>() : v.rows) {
                        boolean same = true;
                        for (String k : keys) {
                            same &= v.col(k) != null && String.valueOf(old.get(v.col(k).id)).equals(row.get(v.col(k).id));
                        }
                        existing = same ? old : existing;
                    }
                    if (existing != null) {
                        existing.putAll(row);
                    } else if (mode != 3) {
                        v.rows.add(row);
                    }
                }
            }
        }
        HostModel.events.add("import mode " + mode + " of " + files.length + " file(s) into " + v.name);
    }

    // ---- module selection

    public String getConcatStringForModRename() {
        return dbInfo.getConnSuffix().isEmpty() ? "" : " (" + dbInfo.getConnSuffix() + ")";
    }

    /** This host deletes module tables for good and keeps no audit, so nothing is restored. */
    public void restoreDelModNViewsFromAudit(ZDBRequest req, long connDBInfoId) {
        HostModel.events.add("no deleted modules to restore for connector " + connDBInfoId);
    }

    /** Drops the running standard modules that are deselected or gone from the service. */
    public void splitNDelModules(ZDBRequest req, Iterator<Map.Entry<String, Object[]>> curMods, List<String> modsFromService, boolean writeInAudit) {
        ArrayList<Long> objIds = new ArrayList<>();
        ArrayList<String> mods = new ArrayList<>();
        while (curMods.hasNext()) {
            Map.Entry<String, Object[]> e = curMods.next();
            if (!dbInfo.getSelModList().contains(e.getKey()) || !modsFromService.contains(e.getKey())) {
                mods.add(e.getKey());
                objIds.add((Long) e.getValue()[2]);
            }
        }
        ConnectorUtil.delConnMods(req, objIds, dbInfo.getConnectorDBInfoId(), mods, dbInfo.getDBID());
    }

    /** The modules not fetched yet (status 0). */
    public ArrayList<String> getNewModsToDelOnNewModOrNewColFlow() {
        ArrayList<String> l = new ArrayList<>();
        for (String m : dbInfo.getRunningModsList()) {
            if ((int) dbInfo.getModDetsArr(m)[1] == 0) {
                l.add(m);
            }
        }
        return l;
    }

    /** Columns are dropped for good here, so there is nothing to recover. */
    public void recoverDelColumnsInNewColImport(ZDBRequest req, ArrayList<String> selFields, long objId) {
        HostModel.events.add("no deleted columns to recover for table " + objId);
    }

    public ArrayList<String> getSelFieldsList(String module) {
        return dbInfo.getSelFieldsList(module);
    }

    /**
     * For each newly selected module that has defaults and no table: a copy of its template view
     * named by its display name, a module row with status 0, and an entry in newModules.
     */
    public void handleModuleSelDeSel(ZDBRequest req, Connector connector, Map<String, JSONDefaultLoader.Module> modvsDetails, HashMap<String, String> modIdVsDispName, Object copyGObj, boolean writeInAudit) throws Exception {
        if (newModules == null) {
            newModules = new HashMap<>();
        }
        List<Object[]> rows = new ArrayList<>();
        for (String mod : dbInfo.getSelModList()) {
            if (modvsDetails.containsKey(mod) && dbInfo.getModDetsArr(mod) == null && modIdVsDispName.containsKey(mod)) {
                HostModel.View v = HostModel.copyView(HostModel.viewByName(info.getTemplateId(dbInfo.getConnServiceName()), "$$" + mod + "$$"), dbInfo.getDBID(), modIdVsDispName.get(mod) + getConcatStringForModRename());
                rows.add(new Object[]{HostModel.next(), dbInfo.getConnectorDBInfoId(), 0, v.id, System.currentTimeMillis(), mod});
                newModules.put(mod, v.id);
            }
        }
        ConnectorUtil.insConnectorModInfo(rows);
        dbInfo.loadModDetails();
    }

    // ---- authorisation and maintenance

    /** Re-authorising needs the connector's database. */
    public void checkifReAuthAllowed() {
        doPreInitialFetchOperations(null);
    }

    public boolean getTokenValidity(ZDBRequest req) {
        return req.getAttribute("ACCESSTOKEN") != null && !req.getAttribute("ACCESSTOKEN").toString().isEmpty();
    }

    /** Stores the new selection and, if given, the new schedule time. */
    public void updateEditSettings(ZDBRequest req) throws Exception {
        HostModel.selections.put(dbInfo.getConnectorDBInfoId(), new LinkedHashMap<>(getSelectedFieldsFromReq(req, dbInfo.getConnServiceName())));
        if (req.getParam("SCHEDULETIME") != null) {
            dbInfo.setSchTime(req.getParam("SCHEDULETIME"));
            HostModel.Schedule s = HostModel.schedule(info.getSyncFetchSchDetails(), String.valueOf(dbInfo.getConnectorDBInfoId()));
            addSyncSch(req, s != null && s.active);
        }
        dbInfo.processDBInfo();
    }

    public void reInitialSetup(ZDBRequest req) throws Exception {
        addInitialSch(req);
    }

    public void adminTakeOverPreScheduleOperations(ZDBRequest req) throws Exception {
        conn().adminZuid = req.getZUID();
    }

    public void handleAdminTakeOverSuccess(ZDBRequest req) throws Exception {
        HostModel.events.add("connector " + dbInfo.getConnectorDBInfoId() + " taken over by " + req.getZUID());
    }

    public void handleConnectorSwap(Long adminZuId, ZDBRequest req) throws Exception {
        conn().adminZuid = adminZuId;
    }
}
