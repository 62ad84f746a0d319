/*
 * Stand-in for the reporting host server's own storage (host program code, not rebuilt here): one
 * plain in-memory model that the host stand-ins read and write. It holds databases; views with their
 * columns, rows and properties; connector, module and selection rows; the rows the named queries
 * write; DFS files (kept on disk); schedules; and the SQL and HTTP calls the host was handed.
 */
package standin.crmhost;

import com.adventnet.zoho.db.framework.server.scheduler.ZDBTask;
import com.adventnet.zoho.db.metadata.ZDBMetaDataConstants;

import java.io.InputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONObject;

public final class HostModel {

    public static final class Db {
        public final long id;
        public final long ownerZuid;
        public String name;
        public final Map<String, String> props = new HashMap<>();

        Db(long id, String name, long ownerZuid) {
            this.id = id;
            this.name = name;
            this.ownerZuid = ownerZuid;
        }
    }

    public static final class Col {
        public final long id = next();
        public final String physical = "C" + id;
        public String name;
        public long type;
        public String formula;
        public String apiName;
        public String[] customSort;
        public Long lookupColId;
    }

    public static final class View {
        public final long id = next();
        public final String table = "T" + id;
        public final long dbId;
        public String name;
        public final List<Col> cols = new ArrayList<>();
        /** Each row maps a column id to its value. */
        public final List<Map<Long, String>> rows = new ArrayList<>();
        public final Map<String, String> props = new HashMap<>();

        View(long dbId, String name) {
            this.dbId = dbId;
            this.name = name;
        }

        public Col col(String name) {
            for (Col c : cols) {
                if (c.name.equalsIgnoreCase(name)) {
                    return c;
                }
            }
            return null;
        }

        public Col addCol(String name, long type) {
            Col c = new Col();
            c.name = name;
            c.type = type;
            cols.add(c);
            return c;
        }
    }

    public static final class Conn {
        public final long id;
        public long dbId, adminZuid, initTime, lastFetchTime;
        public String service, name, suffix, timeZone, schTime;
        public int cleanupMonths, existingDb, failureCount;

        Conn(long id) {
            this.id = id;
        }
    }

    public static final class ConnMod {
        public final long id, connId;
        public final String module;
        public long objId, lastFetchTime;
        public int status;

        ConnMod(long id, long connId, String module) {
            this.id = id;
            this.connId = connId;
            this.module = module;
        }
    }

    public static final class Schedule {
        public final String taskName, taskClass, id;
        public String freq;
        public boolean active;
        public long nextRun;
        /** What the task receives: the id under its key, ZUID and any additional parameters. */
        public final Map<String, Object> params = new LinkedHashMap<>();

        Schedule(String[] details, String id) {
            this.taskName = details[0];
            this.taskClass = details[1];
            this.id = id;
        }

        @Override
        public String toString() {
            return "schedule " + taskName + " id " + id + (active ? " active" : " inactive") + " every " + freq + " next " + nextRun + " params " + params;
        }

        /** "N_Minutes", "N_Hours" or "N_Days"; any other frequency repeats daily. */
        long period() {
            String[] p = freq.split("_");
            long unit = p.length < 2 ? 0 : p[1].startsWith("Minute") ? 60000L : p[1].startsWith("Hour") ? 3600000L : p[1].startsWith("Day") ? 86400000L : 0;
            return unit == 0 ? 86400000L : Long.parseLong(p[0]) * unit;
        }
    }

    public static final Map<Long, Db> dbs = new LinkedHashMap<>();
    public static final Map<Long, View> views = new LinkedHashMap<>();
    public static final Map<Long, Conn> conns = new LinkedHashMap<>();
    public static final Map<Long, ConnMod> connMods = new LinkedHashMap<>();
    public static final Map<Long, LinkedHashMap<String, ArrayList<String>>> selections = new LinkedHashMap<>();
    /** {orgId, adminZuid, dbId, connDBInfoId, service} */
    public static final List<Object[]> connUsers = new ArrayList<>();
    /** {zuid, connDBInfoId, property, encrypted value} */
    public static final List<Object[]> oauthKeys = new ArrayList<>();
    /** The rows the named queries write, by table name. */
    public static final Map<String, List<Object[]>> tables = new LinkedHashMap<>();
    /** DFS file rows by DFS id: {dfsId, dbId, objId, zuid, extension, local path}. */
    public static final Map<Long, Object[]> dfsFiles = new LinkedHashMap<>();
    public static final Map<Long, List<Long>> connModDfs = new LinkedHashMap<>();
    public static final Map<String, Schedule> schedules = new LinkedHashMap<>();
    /** The custom sort orders, by configuration id. */
    public static final Map<Long, String[]> customSorts = new LinkedHashMap<>();
    public static final List<String> sql = new ArrayList<>();
    public static final List<String> http = new ArrayList<>();
    /** Host actions with no table of their own: mails, plan upgrades, failures, lookups. */
    public static final List<String> events = new ArrayList<>();
    private static final Map<String, Long> templates = new HashMap<>();
    private static long seq = 1000;

    private HostModel() {
    }

    public static synchronized long next() {
        return ++seq;
    }

    public static synchronized void reset() {
        for (Map<?, ?> m : List.of(dbs, views, conns, connMods, selections, tables, dfsFiles, connModDfs, schedules, customSorts, templates)) {
            m.clear();
        }
        for (List<?> l : List.of(connUsers, oauthKeys, sql, http, events)) {
            l.clear();
        }
    }

    public static Db createDb(String name, long ownerZuid) {
        Db db = new Db(next(), name, ownerZuid);
        dbs.put(db.id, db);
        return db;
    }

    public static View addView(long dbId, String name) {
        View v = new View(dbId, name);
        views.put(v.id, v);
        return v;
    }

    /** Copies the view's columns (names, types, formulas), not its rows. */
    public static View copyView(View src, long dbId, String name) {
        View v = addView(dbId, name);
        for (Col c : src.cols) {
            v.addCol(c.name, c.type).formula = c.formula;
        }
        return v;
    }

    public static View view(long objId) {
        View v = views.get(objId);
        if (v == null) {
            throw new IllegalArgumentException("No view with id " + objId);
        }
        return v;
    }

    public static List<View> views(long dbId) {
        List<View> l = new ArrayList<>();
        for (View v : views.values()) {
            if (v.dbId == dbId) {
                l.add(v);
            }
        }
        return l;
    }

    public static View viewByName(long dbId, String name) {
        for (View v : views(dbId)) {
            if (v.name.equals(name)) {
                return v;
            }
        }
        throw new IllegalArgumentException("No view named " + name + " in database " + dbId);
    }

    public static View viewByTable(String table) {
        for (View v : views.values()) {
            if (v.table.equals(table)) {
                return v;
            }
        }
        throw new IllegalArgumentException("No table " + table);
    }

    public static Col colByPhysical(View v, String physical) {
        for (Col c : v.cols) {
            if (c.physical.equals(physical)) {
                return c;
            }
        }
        throw new IllegalArgumentException("No column " + physical + " in " + v.table);
    }

    public static Conn conn(long id) {
        Conn c = conns.get(id);
        if (c == null) {
            throw new IllegalArgumentException("No connector with id " + id);
        }
        return c;
    }

    public static Conn addConn(long id) {
        Conn c = new Conn(id);
        conns.put(id, c);
        return c;
    }

    public static ConnMod addConnMod(long id, long connId, String module) {
        ConnMod m = new ConnMod(id, connId, module);
        connMods.put(id, m);
        return m;
    }

    public static List<ConnMod> connMods(long connId) {
        List<ConnMod> l = new ArrayList<>();
        for (ConnMod m : connMods.values()) {
            if (m.connId == connId) {
                l.add(m);
            }
        }
        return l;
    }

    public static List<Object[]> table(String name) {
        return tables.computeIfAbsent(name, k -> new ArrayList<>());
    }

    public static Schedule schedule(String[] details, String id) {
        return schedules.get(details[0] + ":" + id);
    }

    public static Schedule putSchedule(String[] details, String id, String freq, boolean active, long now) {
        Schedule s = new Schedule(details, id);
        s.freq = freq;
        s.active = active;
        s.nextRun = now;
        s.params.put(details[2], Long.valueOf(id));
        schedules.put(details[0] + ":" + id, s);
        return s;
    }

    /**
     * Runs, as the scheduler would, every active schedule due at the given time, in the order they
     * were added, and moves each one's next run on by its period. A task's failure is recorded in
     * events and does not stop the others. Returns how many ran.
     */
    public static int runDueSchedules(long now) throws Exception {
        int ran = 0;
        for (Schedule s : new ArrayList<>(schedules.values())) {
            if (!s.active || s.nextRun > now || schedules.get(s.taskName + ":" + s.id) != s) {
                continue;
            }
            s.nextRun = now + s.period();
            ran++;
            try {
                ((ZDBTask) Class.forName(s.taskClass).getDeclaredConstructor().newInstance()).run(new HashMap<>(s.params));
            } catch (Exception ex) {
                events.add("task " + s.taskName + " " + s.id + " failed: " + ex);
            }
        }
        return ran;
    }

    /**
     * Runs the due schedules round after round, each round one minute of scheduler time after the
     * one before, until a round finds none due. Returns how many rounds ran something.
     */
    public static int runUntilNoneDue(long now) throws Exception {
        int rounds = 0;
        while (runDueSchedules(now + 60000L * rounds) > 0) {
            rounds++;
        }
        return rounds;
    }

    /** The template database of a service: the views listed in template-<service>.json. */
    public static synchronized long templateDb(String service) {
        Long id = templates.get(service);
        if (id == null) {
            Db db = createDb("template " + service, 0);
            InputStream in = HostModel.class.getResourceAsStream("template-" + service + ".json");
            JSONArray arr = in == null ? new JSONArray() : new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next()).getJSONArray("views");
            for (int i = 0; i < arr.length(); i++) {
                JSONObject vj = arr.getJSONObject(i);
                View v = addView(db.id, vj.getString("name"));
                JSONArray cols = vj.optJSONArray("columns");
                JSONObject formulas = vj.optJSONObject("formulas");
                for (int j = 0; cols != null && j < cols.length(); j++) {
                    v.addCol(cols.getString(j), ZDBMetaDataConstants.PLAINTEXT).formula = formulas == null ? null : formulas.optString(cols.getString(j), null);
                }
            }
            id = db.id;
            templates.put(service, id);
        }
        return id;
    }

    /** Prints what the model holds, leaving out the template databases. */
    public static void print(PrintStream out) {
        for (Db db : dbs.values()) {
            if (templates.containsValue(db.id)) {
                continue;
            }
            out.println("database " + db.id + " \"" + db.name + "\" owner " + db.ownerZuid + " props " + db.props);
            for (View v : views(db.id)) {
                List<String> names = new ArrayList<>();
                for (Col c : v.cols) {
                    names.add(c.name + (c.apiName != null ? "<" + c.apiName + ">" : "") + (c.customSort != null ? "{sort " + String.join(",", c.customSort) + "}" : "") + (c.formula != null ? "{=" + c.formula + "}" : ""));
                }
                out.println("  table " + v.id + " \"" + v.name + "\" props " + v.props + " columns " + names + " rows " + v.rows.size());
                for (Map<Long, String> r : v.rows) {
                    List<String> vals = new ArrayList<>();
                    for (Col c : v.cols) {
                        vals.add(r.get(c.id));
                    }
                    out.println("    " + vals);
                }
            }
        }
        for (Conn c : conns.values()) {
            out.println("connector " + c.id + " db " + c.dbId + " service " + c.service + " name \"" + c.name + "\" suffix \"" + c.suffix + "\" admin " + c.adminZuid
                    + " schedule time " + c.schTime + " last fetch " + c.lastFetchTime + " failures " + c.failureCount);
            for (ConnMod m : connMods(c.id)) {
                out.println("  module " + m.module + " row " + m.id + " status " + m.status + " table " + m.objId + " last fetch " + m.lastFetchTime);
            }
            out.println("  selection " + selections.get(c.id));
        }
        for (Map.Entry<String, List<Object[]>> t : tables.entrySet()) {
            for (Object[] r : t.getValue()) {
                out.println("row " + t.getKey() + " " + Arrays.toString(r));
            }
        }
        for (Object[] r : connUsers) {
            out.println("row connector user " + Arrays.toString(r));
        }
        for (Object[] r : oauthKeys) {
            out.println("row OAuth key " + Arrays.toString(r));
        }
        for (Object[] r : dfsFiles.values()) {
            out.println("DFS file " + Arrays.toString(r));
        }
        for (Schedule s : schedules.values()) {
            out.println(s);
        }
        for (String e : events) {
            out.println("event " + e);
        }
        for (String s : sql) {
            out.println("sql " + s);
        }
        for (String h : http) {
            out.println("http " + h);
        }
    }
}
