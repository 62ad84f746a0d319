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
import java.util.regex.Matcher;
import java.util.regex.Pattern;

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
            case "ZDBUpdFirstLastNameFrmt":
            case "ZDBUpdLastFirstNameFrmt":
                return ownerNames(p, name.equals("ZDBUpdFirstLastNameFrmt"));
            case "ZDBUpdateActivityInvolvedEntriesInRelatedModules":
                return involved(p);
            case "ZDBUpdateActivitiesInvolvedColumn":
                return anyInvolved(p);
            case "ZDBUpdateDerivedColumn":
                return derived(HostModel.viewByTable((String) p.get("TABLE_NAME")), (String) p.get("SETSTR"));
            default:
                throw new IllegalArgumentException("Unknown query " + name);
        }
    }

    private static String get(HostModel.View v, Map<Long, String> row, Object physicalCol) {
        return row.get(HostModel.colByPhysical(v, (String) physicalCol).id);
    }

    private static void put(HostModel.View v, Map<Long, String> row, Object physicalCol, String value) {
        row.put(HostModel.colByPhysical(v, (String) physicalCol).id, value);
    }

    /** MODOWNERCOL = the owner's first and last name (or last and first) from the users table. */
    private static int ownerNames(Map<String, Object> p, boolean firstLast) {
        HostModel.View users = HostModel.viewByTable((String) p.get("USERTABLE"));
        HostModel.View mod = HostModel.viewByTable((String) p.get("MODULETABLE"));
        Map<String, String> names = new HashMap<>();
        for (Map<Long, String> u : users.rows) {
            String first = get(users, u, p.get("USERFNAMECOL"));
            String last = get(users, u, p.get("USERLNAMECOL"));
            names.put(get(users, u, p.get("USERIDCOL")), String.join(" ", firstLast ? List.of(nn(first), nn(last)) : List.of(nn(last), nn(first))).trim());
        }
        for (Map<Long, String> row : mod.rows) {
            put(mod, row, p.get("MODOWNERCOL"), names.get(get(mod, row, p.get("MODOWNERIDCOL"))));
        }
        return mod.rows.size();
    }

    private static String nn(String s) {
        return s == null ? "" : s;
    }

    /** PARENTUPDATECOLID = whether some child row's CHILDLOOKUPCOLID equals PARENTLOOKUPCOLID. */
    private static int involved(Map<String, Object> p) {
        HostModel.View parent = HostModel.viewByTable((String) p.get("PARENTTABLEID"));
        HostModel.View child = HostModel.viewByTable((String) p.get("CHILDTABLEID"));
        List<String> ids = new ArrayList<>();
        for (Map<Long, String> row : child.rows) {
            ids.add(get(child, row, p.get("CHILDLOOKUPCOLID")));
        }
        for (Map<Long, String> row : parent.rows) {
            put(parent, row, p.get("PARENTUPDATECOLID"), String.valueOf(ids.contains(get(parent, row, p.get("PARENTLOOKUPCOLID")))));
        }
        return parent.rows.size();
    }

    /** ACTIVITIES_INVOLVED = whether any of the tasks, events and calls columns is true. */
    private static int anyInvolved(Map<String, Object> p) {
        HostModel.View v = HostModel.viewByTable((String) p.get("TABLE_ID"));
        for (Map<Long, String> row : v.rows) {
            boolean any = false;
            for (String col : new String[]{"TASKS_INVOLVED", "EVENTS_INVOLVED", "CALLS_INVOLVED"}) {
                any |= "true".equals(get(v, row, p.get(col)));
            }
            put(v, row, p.get("ACTIVITIES_INVOLVED"), String.valueOf(any));
        }
        return v.rows.size();
    }

    /**
     * The SET list of a derived-column update, in the two forms the connector builds:
     * "a=(case when b='x' then c else NULL end)" and "a=ifnull(a,b)" (or coalesce).
     */
    private static int derived(HostModel.View v, String setStr) {
        Matcher caseWhen = CASE_WHEN.matcher(setStr);
        Matcher ifNull = IF_NULL.matcher(setStr);
        for (Map<Long, String> row : v.rows) {
            Map<Long, String> before = new HashMap<>(row);
            for (caseWhen.reset(); caseWhen.find();) {
                put(v, row, caseWhen.group(1), caseWhen.group(3).equals(get(v, before, caseWhen.group(2))) ? get(v, before, caseWhen.group(4)) : null);
            }
            for (ifNull.reset(); ifNull.find();) {
                String current = get(v, before, ifNull.group(2));
                put(v, row, ifNull.group(1), current != null && !current.isEmpty() ? current : get(v, before, ifNull.group(3)));
            }
        }
        return v.rows.size();
    }

    private static final Pattern CASE_WHEN = Pattern.compile("(\\w+)=\\(case when (\\w+)='([^']*)' then (\\w+) else NULL end\\)");
    private static final Pattern IF_NULL = Pattern.compile("(\\w+)=(?:ifnull|coalesce)\\((\\w+),(\\w+)\\)");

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
