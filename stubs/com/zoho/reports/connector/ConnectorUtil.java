/*
 * Stand-in for the host server's connector helpers (host program code, not rebuilt here): connector,
 * module, user and OAuth-key rows, renames, DFS lists, zip extraction and the row updates of the host
 * model. Internal OAuth tokens need the identity server, which this on-premise host does not have.
 */
package com.zoho.reports.connector;

import com.adventnet.zoho.db.common.ZDBGlobalSettings;
import com.adventnet.zoho.db.common.ZDBRequest;

import java.io.File;
import java.io.FileReader;
import java.io.InputStream;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.csv.CSVParser;

import standin.crmhost.HostModel;

public class ConnectorUtil {

    public static class ConnDetsHolder {
        /** The view ids of the connector's database. */
        public Collection<?> viewsList;
    }

    /** An organisation already set up by another user cannot be set up again. */
    public static void checkIfUserCanSetup(ZDBRequest req, String service, String entityType, String unused, String entityId) {
        for (Object[] user : HostModel.connUsers) {
            if (user[0].equals(entityId) && user[4].equals(service) && (Long) user[1] != req.getZUID()) {
                throw new SecurityException("The " + entityType + " " + entityId + " is already set up by another user");
            }
        }
    }

    public static long getObjIdForEntityName(String name, long dbId) {
        return HostModel.viewByName(dbId, name).id;
    }

    public static void checkNThrowIfROModeEnabled() {
        if (Boolean.parseBoolean(ZDBGlobalSettings.get("zdb.readonly.mode"))) {
            throw new IllegalStateException("The server is in read-only mode");
        }
    }

    public static HashMap<String, Long> getTableDisplayNameAndObjId(long dbId) {
        HashMap<String, Long> hm = new HashMap<>();
        for (HostModel.View v : HostModel.views(dbId)) {
            hm.put(v.name, v.id);
        }
        return hm;
    }

    public static void insConnectorDBInfo(long id, long dbId, int status, String timeZone, String schTime, int unused1, long initTime, int cleanupMonths,
            String name, int existingDb, String suffix, long adminZuid, int failureCount, String service, Object unused2, int unused3) {
        HostModel.Conn c = HostModel.addConn(id);
        c.dbId = dbId;
        c.timeZone = timeZone;
        c.schTime = schTime;
        c.initTime = initTime;
        c.lastFetchTime = initTime;
        c.cleanupMonths = cleanupMonths;
        c.name = name;
        c.existingDb = existingDb;
        c.suffix = suffix;
        c.adminZuid = adminZuid;
        c.failureCount = failureCount;
        c.service = service;
    }

    /** Rows {module row id, connector id, status, view id, last fetch time, module}. */
    public static void insConnectorModInfo(List<Object[]> rows) {
        for (Object[] r : rows) {
            HostModel.ConnMod m = HostModel.addConnMod(((Number) r[0]).longValue(), ((Number) r[1]).longValue(), (String) r[5]);
            m.status = ((Number) r[2]).intValue();
            m.objId = ((Number) r[3]).longValue();
            m.lastFetchTime = ((Number) r[4]).longValue();
        }
    }

    public static void insConnectorUserInfo(String orgId, long adminZuid, long dbId, long connDBInfoId, String service) {
        HostModel.connUsers.add(new Object[]{orgId, adminZuid, dbId, connDBInfoId, service});
    }

    public static void updConnModStatus(long connModInfoId, long status) {
        HostModel.connMods.get(connModInfoId).status = (int) status;
    }

    public static void updConnModStatusInNewTxn(long connModInfoId, long status) {
        updConnModStatus(connModInfoId, status);
    }

    public static void updConnModLastFetchTimeInNewTxn(long connModInfoId, long time) {
        HostModel.connMods.get(connModInfoId).lastFetchTime = time;
    }

    /** Drops the modules' rows, their selection and their tables. */
    public static void delConnMods(ZDBRequest req, ArrayList<Long> objIds, long connDBInfoId, ArrayList<String> modules, long dbId) {
        HostModel.connMods.values().removeIf(m -> m.connId == connDBInfoId && modules.contains(m.module));
        HostModel.selections.getOrDefault(connDBInfoId, new LinkedHashMap<>()).keySet().removeAll(modules);
        HostModel.views.keySet().removeAll(objIds);
    }

    public static boolean canStoreKeysinDB(String propName, String service) {
        return true;
    }

    public static void addConnOAuthInfo(long zuid, long connDBInfoId, String propName, String encryptedValue) {
        HostModel.oauthKeys.add(new Object[]{zuid, connDBInfoId, propName, encryptedValue});
    }

    public static String generateInternalOAuthRefreshToken(ZDBRequest req, String clientId, String scopeStr, String[] scopes, long zuid) {
        return getUserOAuthToken(req, clientId, scopeStr, null, zuid);
    }

    public static String getUserOAuthToken(ZDBRequest req, String clientId, String service, String refreshToken, long zuid) {
        throw new UnsupportedOperationException("Internal OAuth needs the identity server, which this on-premise host does not have");
    }

    /** Each scope under the service, as "<service>.<scope>". */
    public static String[] getFullOAuthAPIScopes(String[] scopes, String service) {
        String[] full = new String[scopes.length];
        for (int i = 0; i < scopes.length; i++) {
            full[i] = service + "." + scopes[i];
        }
        return full;
    }

    /** Renames each view named "<marker>N<marker>" to "N", or "N (suffix)" with a suffix. */
    public static void renameDBObjects(Object[] viewIds, ZDBRequest req, String marker, String suffix, long dbId) {
        for (Object id : viewIds) {
            HostModel.View v = HostModel.view((Long) id);
            if (v.name.length() > 2 * marker.length() && v.name.startsWith(marker) && v.name.endsWith(marker)) {
                v.name = v.name.substring(marker.length(), v.name.length() - marker.length()) + (suffix.isEmpty() ? "" : " (" + suffix + ")");
            }
        }
    }

    /** Renames each view id to new name ({old, new}). */
    public static void renameDBObjects(ZDBRequest req, long dbId, HashMap<Long, String[]> renames) {
        for (Map.Entry<Long, String[]> e : renames.entrySet()) {
            HostModel.view(e.getKey()).name = e.getValue()[1];
        }
    }

    /** Records the connector field (API name) behind each named column of the view. */
    public static void updateConnColDetails(long objId, Map<String, String> colNameVsApiName) {
        for (HostModel.Col c : HostModel.view(objId).cols) {
            if (colNameVsApiName.containsKey(c.name)) {
                c.apiName = colNameVsApiName.get(c.name);
            }
        }
    }

    public static ArrayList<Long> getDFSIDForConnModIdList(Long connModInfoId) {
        return new ArrayList<>(HostModel.connModDfs.getOrDefault(connModInfoId, new ArrayList<>()));
    }

    public static void insConnModDFSList(long connModInfoId, Long dfsId, int unused1, Object unused2, Object unused3) {
        HostModel.connModDfs.computeIfAbsent(connModInfoId, k -> new ArrayList<>()).add(dfsId);
    }

    public static void delConnModDFSList(Long connModInfoId) {
        HostModel.connModDfs.remove(connModInfoId);
    }

    /** Extracts the zip's CSV files into the folder; a file of the same name is replaced. */
    public static void writeZIPAndExtractCSVFilesToDir(InputStream in, File dir) throws Exception {
        try (ZipInputStream zip = new ZipInputStream(in)) {
            for (ZipEntry e = zip.getNextEntry(); e != null; e = zip.getNextEntry()) {
                if (!e.isDirectory() && e.getName().endsWith(".csv")) {
                    Files.copy(zip, new File(dir, new File(e.getName()).getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    /**
     * Deletes the view's rows whose column pkColName holds an id listed in the CSV column csvIdCol,
     * after skipping linesToIgnore lines (the header among them). Returns how many rows went.
     */
    public static int deleteRecords(File csv, long dbId, long objId, String pkColName, long idType, ZDBRequest req, String csvIdCol, int linesToIgnore) throws Exception {
        Set<String> ids = new HashSet<>();
        try (Reader r = new FileReader(csv)) {
            CSVParser parser = new CSVParser(r);
            String[] header = parser.getLine();
            int idx = header == null ? -1 : Arrays.asList(header).indexOf(csvIdCol);
            for (int i = 1; i < linesToIgnore; i++) {
                parser.getLine();
            }
            for (String[] line = parser.getLine(); line != null && idx >= 0; line = parser.getLine()) {
                ids.add(line[idx]);
            }
        }
        HostModel.View v = HostModel.view(objId);
        HostModel.Col pk = v.col(pkColName);
        int before = v.rows.size();
        v.rows.removeIf(row -> pk != null && ids.contains(row.get(pk.id)));
        return before - v.rows.size();
    }

    /** Sets child.nameCol from the parent row whose id column matches the child's id column. */
    public static void updateExtraColDetInfo(String parentTable, String childTable, String parentNameCol, String childNameCol, String parentIdCol, String childIdCol, String unused) {
        HostModel.View parent = HostModel.viewByTable(parentTable);
        HostModel.View child = HostModel.viewByTable(childTable);
        Map<String, String> names = new HashMap<>();
        for (Map<Long, String> row : parent.rows) {
            names.put(row.get(HostModel.colByPhysical(parent, parentIdCol).id), row.get(HostModel.colByPhysical(parent, parentNameCol).id));
        }
        for (Map<Long, String> row : child.rows) {
            row.put(HostModel.colByPhysical(child, childNameCol).id, names.get(row.get(HostModel.colByPhysical(child, childIdCol).id)));
        }
    }
}
