/*
 * Stand-in for the host server's named SQL queries (host program code, not rebuilt here). Each named
 * query runs as plain Java against the host model, and every statement handed over is recorded in
 * HostModel.sql. Rows of the CRM tables: ZCRMDBInfo {CONNDBINFOID, ORGID, REFRESHTOKEN, INSTANCEURL},
 * ZCRMModInfo {CONNMODINFOID, DFSID (the bulk job id), MODID, INSTANTSYNCID}.
 */
package com.zoho.bi.serverframework.db.query;

import com.zoho.reports.integ.RptSQLAdapter;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import standin.crmhost.HostModel;

public class SQLQueryAPI {

    private static final Properties QUERIES = new Properties();
    /** The statements getSQLString built, with the query and values they came from. */
    private static final Map<String, Object[]> BUILT = new HashMap<>();

    static {
        try (InputStream in = SQLQueryAPI.class.getResourceAsStream("SQLQueryAPI.properties")) {
            QUERIES.load(in);
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    /** Runs a statement that getSQLString built. */
    public static int executeUpdate(String sql, RptSQLAdapter adapter) throws Exception {
        Object[] built = BUILT.get(sql);
        if (built == null) {
            throw new IllegalArgumentException("Not a statement of a named query: " + sql);
        }
        HostModel.sql.add(sql);
        return executeUpdate((String) built[0], (Object[][]) built[1], adapter, null);
    }

    public static String getSQLString(String name, Object[][] params) {
        String sql = TemplateAPI.getFilledString(TemplateAPI.getCompiledInfo(QUERIES.getProperty(name), TemplateAPI.SIMPLE_PATTERN), null, params);
        BUILT.put(sql, new Object[]{name, params});
        return sql;
    }

    public static String getSQLString(String name, Object[][] params, boolean check) {
        return getSQLString(name, params);
    }

    public static int executeUpdate(String name, Object[][] params, RptSQLAdapter adapter) throws Exception {
        return executeUpdate(name, params, adapter, null);
    }

    public static int executeUpdate(String name, Object[][] params, RptSQLAdapter adapter, Boolean batch) throws Exception {
        Map<String, Object> p = record(name, params);
        int count = 0;
        switch (name) {
            case "ZDBInsCRMDBInfo":
            case "ZDBInsCRMModInfo":
                for (Object[] row : rows(p.get(name.equals("ZDBInsCRMDBInfo") ? "CONNDBINFO" : "MODINFO"))) {
                    HostModel.table(name.equals("ZDBInsCRMDBInfo") ? "ZCRMDBInfo" : "ZCRMModInfo").add(row.clone());
                    count++;
                }
                return count;
            case "ZDBUpdateCRMModInfo":
                for (Object[] upd : rows(p.get("MODINFO"))) {
                    count += set("ZCRMModInfo", upd[0], 1, upd[1]);
                }
                return count;
            case "ZDBUpdateRefreshTokenInDB":
                return set("ZCRMDBInfo", p.get("CONNDBINFOID"), 2, p.get("REFRESHTOKEN"));
            default:
                throw new IllegalArgumentException("Unknown query " + name);
        }
    }

    /** The reads behind the CRM connector's stored details: its CRM row, and its modules' CRM rows. */
    public static List<Object[]> executeQuery(String name, Object[][] params) {
        Map<String, Object> p = record(name, params);
        List<Object[]> result = new ArrayList<>();
        for (Object[] row : HostModel.table(name.equals("ZDBGetCRMDBInfo") ? "ZCRMDBInfo" : "ZCRMModInfo")) {
            if (name.equals("ZDBGetCRMDBInfo") ? same(row[0], p.get("CONNDBINFOID"))
                    : HostModel.connMods.containsKey(((Number) row[0]).longValue()) && same(HostModel.connMods.get(((Number) row[0]).longValue()).connId, p.get("CONNDBINFOID"))) {
                result.add(row.clone());
            }
        }
        return result;
    }

    private static Map<String, Object> record(String name, Object[][] params) {
        Map<String, Object> p = new HashMap<>();
        StringBuilder sb = new StringBuilder(name);
        for (Object[] pair : params) {
            p.put((String) pair[0], pair[1]);
            sb.append(' ').append(pair[0]).append('=');
            sb.append(pair[1] instanceof List ? rowsToString(rows(pair[1])) : String.valueOf(pair[1]));
        }
        HostModel.sql.add(sb.toString());
        return p;
    }

    @SuppressWarnings("unchecked")
    private static List<Object[]> rows(Object value) {
        return (List<Object[]>) value;
    }

    private static String rowsToString(List<Object[]> rows) {
        List<String> l = new ArrayList<>();
        for (Object[] r : rows) {
            l.add(Arrays.toString(r));
        }
        return l.toString();
    }

    private static int set(String table, Object key, int index, Object value) {
        int count = 0;
        for (Object[] row : HostModel.table(table)) {
            if (same(row[0], key)) {
                row[index] = value;
                count++;
            }
        }
        return count;
    }

    private static boolean same(Object a, Object b) {
        return String.valueOf(a).equals(String.valueOf(b));
    }
}
