/*
 * Runs the connector's scheduled tasks through HostModel's scheduler and checks the tables, module
 * statuses, schedules, mails and HTTP log they leave behind. Each test starts from a reset host
 * model and a fresh copy of the example data, then edits the data file to shape what the CRM
 * service returns. It creates a connector with create(), and then either runs one schedule's task
 * directly with run(), so any exception reaches the test, or lets HostModel.runUntilNoneDue run
 * all that is due. Results are read back per module through mod(), table() and byId().
 */
package com.zoho.reports.connector.zohocrm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.adventnet.zoho.db.common.ZDBException;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.framework.server.scheduler.ZDBTask;
import com.adventnet.zoho.db.util.EARUtil;
import com.adventnet.zoho.db.util.ZDBUtil;
import com.zoho.db.zohoone.ZRSuite;

import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import standin.crmhost.HostModel;

/**
 * The scheduled runs (initial import, sync, new column, new module) and the maintenance calls,
 * against the host model and the CRM service stand-in serving the example's data. Each test opens
 * the trial check with its own call, except the one that shows it closed.
 */
public class ZRZohoCRMScheduledRunsTest {

    /**
     * One temporary folder for the whole class holds the data copy and is deleted after the last
     * test.
     */
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Index 0 of each details array prefixes HostModel's schedule keys ("name:id", as the key-set
     * asserts show), and index 1 names the ZDBTask class that run() instantiates.
     */
    private static final String[] INITIAL = ZRZohoCRMCommonInfo.CRM_INITIAL_SCH_DETAILS;
    private static final String[] SYNC = ZRZohoCRMCommonInfo.CRM_SYNC_SCH_DETAILS;

    @BeforeClass
    public static void startService() throws Exception {
        CrmFixture.start(tmp.newFile("crm.json").toPath(), "/standin/crmservice/example-crm-data.json");
    }

    @AfterClass
    public static void stopService() {
        CrmFixture.stop();
    }

    @Before
    public void freshHostWithTheTrialOpen() throws Exception {
        // The host model and the data copy are both reset, so every test sees an empty host and
        // unedited data; @After sets own-resource access back to false.
        HostModel.reset();
        CrmFixture.resetData();
        ZRSuite.setOwnResourceAccess(true);
    }

    @After
    public void closeTheTrial() {
        ZRSuite.setOwnResourceAccess(false);
    }

    /** The given modules with every field the data file offers, and users. */
    private static JSONObject selection(String... modules) throws Exception {
        // users is always added with an empty field list, which is why the tests find a users
        // table and status without naming it.
        JSONObject sel = new JSONObject().put("users", new JSONArray());
        for (String m : modules) {
            JSONArray fields = new JSONArray();
            // The data file is reread for each module, so fields added by writeData just before
            // show up; a module with no fields entry gets an empty list.
            for (Object f : CrmFixture.dataFile().getJSONObject("fields").optJSONArray(m, new JSONArray())) {
                fields.put(((JSONObject) f).getString("api_name"));
            }
            sel.put(m, fields);
        }
        return sel;
    }

    private static long create(String... modules) throws Exception {
        // A null database id makes create() build a new database, named from the fixture's
        // DATABASENAME.
        return CrmFixture.create(CrmFixture.tokens(), null, selection(modules));
    }

    /** The edit of the settings screen, saving a new selection. */
    private static void edit(long id, String... modules) throws Exception {
        // The same request, carrying SELCOLS, both builds the connector and is passed to
        // updateEditSettings.
        ZDBRequest req = new ZDBRequest(1).setParam("SELCOLS", selection(modules).toString());
        connector(id, req).updateEditSettings(req);
    }

    /** create, then the initial import and the first sync as the scheduler runs them. */
    private static long imported(String... modules) throws Exception {
        long id = create(modules);
        // Only schedules due by the current time run, and runUntilNoneDue repeats until none is
        // due, so schedules created during the runs are run too.
        HostModel.runUntilNoneDue(System.currentTimeMillis());
        return id;
    }

    private static void sync(long id) throws Exception {
        // schedule() gives null when no such schedule exists, so this needs a sync schedule;
        // nextRun 0 makes it due at once.
        HostModel.schedule(SYNC, String.valueOf(id)).nextRun = 0;
        HostModel.runUntilNoneDue(System.currentTimeMillis());
    }

    /** The schedule's task, run as the scheduler runs it, but with its failure passed on. */
    private static void run(String[] details, long id) throws Exception {
        ((ZDBTask) Class.forName(details[1]).getDeclaredConstructor().newInstance()).run(HostModel.schedule(details, String.valueOf(id)).params);
    }

    private static ZRZohoCRMConnector connector(long id, ZDBRequest req) throws Exception {
        return new ZRZohoCRMConnector(id, req, true);
    }

    /**
     * Linear search over the connector's module rows; null when the module isn't part of the
     * connector, and table() then dereferences it, so it needs the module present.
     */
    private static HostModel.ConnMod mod(long id, String module) {
        for (HostModel.ConnMod m : HostModel.connMods(id)) {
            if (m.module.equals(module)) {
                return m;
            }
        }
        return null;
    }

    private static HostModel.View table(long id, String module) {
        return HostModel.view(mod(id, module).objId);
    }

    /** The column's values by the row's Id. */
    private static Map<String, String> byId(HostModel.View v, String col) {
        // Rows map column id to value. Example: Leads rows {Id 5000101, Company Lind AG} and {Id
        // 5000102, Company Tell AG} give {5000101=Lind AG, 5000102=Tell AG}. A repeated Id keeps
        // the later row.
        Map<String, String> m = new HashMap<>();
        for (Map<Long, String> row : v.rows) {
            m.put(row.get(v.col("Id").id), row.get(v.col(col).id));
        }
        return m;
    }

    private static List<Integer> statuses(long id) {
        // Statuses come in HostModel.connMods order, which the List.of asserts depend on.
        List<Integer> l = new ArrayList<>();
        for (HostModel.ConnMod m : HostModel.connMods(id)) {
            l.add(m.status);
        }
        return l;
    }

    @Test
    public void initialImportFetchesEveryPageImportsUnderDisplayNamesAndActivatesTheSync() throws Exception {
        // pageSize in the data file sets how many records the service returns per page; with 2,
        // modules of three records need more than one page.
        CrmFixture.writeData(CrmFixture.dataFile().put("pageSize", 2));
        long id = create("Leads", "Tasks", "Products", "Invoices", "Invoiced_Items");
        run(INITIAL, id);
        assertEquals(0, table(id, "Leads").rows.size());
        assertEquals(10, mod(id, "Leads").status);
        // A single run leaves Leads empty at status 10; the checks below need this second run of
        // the same initial task.
        run(INITIAL, id);
        JSONObject records = CrmFixture.dataFile().getJSONObject("records");
        // Products and Invoices are selected but not checked; users is checked because selection()
        // always adds it.
        for (String m : new String[]{"Leads", "Tasks", "Invoiced_Items", "users"}) {
            assertEquals(m, records.getJSONArray(m).length(), table(id, m).rows.size());
            assertEquals(100, mod(id, m).status);
        }
        HostModel.View leads = table(id, "Leads");
        // Two leads with the same owner both show that owner's name; the owner lookup column
        // points at the users table's Id column, as checked below.
        assertEquals(Map.of("5000101", "Sam Seller", "5000102", "Ada Admin", "5000103", "Sam Seller"), byId(leads, "Lead Owner Name"));
        assertEquals("Tell AG", byId(leads, "Company").get("5000102"));
        // The column type is the value crm_datatype_mapping holds for the CRM data type "email".
        assertEquals(ZRZohoCRMUtil.crm_datatype_mapping.get("email").longValue(), leads.col("Email").type);
        assertEquals(Long.valueOf(table(id, "users").col("Id").id), leads.col("Lead Owner").lookupColId);
        // Columns are named from the field label but keep the CRM api name.
        assertEquals("Who_Id", table(id, "Tasks").col("Contact Name").apiName);
        // Task 5000501's LEADID holds the lead it belongs to, 5000101.
        assertEquals("5000101", byId(table(id, "Tasks"), "LEADID").get("5000501"));
        assertEquals(Map.of("5000911", "Widget"), byId(table(id, "Invoiced_Items"), "Product Name"));
        // After a completed import the initial schedule is gone and the sync schedule is active;
        // the mail goes to user 1 with the database name.
        assertNull(HostModel.schedule(INITIAL, String.valueOf(id)));
        assertTrue(HostModel.schedule(SYNC, String.valueOf(id)).active);
        assertTrue(HostModel.events.toString(), HostModel.events.contains("mail to 1: the data of database CRM Sales is imported"));
    }

    @Test
    public void syncUpsertsChangedRowsPageByPageRemovesDeletedIdsAndRenamesARelabelledModule() throws Exception {
        // imported() has already run the initial import and first sync, so the edits below only
        // reach the tables through the next sync.
        long id = imported("Leads", "Deals");
        // pageSize 1 makes the sync fetch each changed record on its own page.
        JSONObject d = CrmFixture.dataFile().put("pageSize", 1);
        // Stamping now as Modified_Time makes these records newer than the earlier sync.
        String now = OffsetDateTime.now().toString();
        JSONArray leads = d.getJSONObject("records").getJSONArray("Leads");
        leads.getJSONObject(0).put("Company", "Lind AG").put("Modified_Time", now);
        // put(2, …) replaces whatever record is at index 2 of the array with the new lead 5000104.
        leads.put(2, new JSONObject().put("Id", "5000104").put("Last_Name", "Neu").put("Company", "Neu KG").put("Created_Time", now).put("Modified_Time", now));
        d.getJSONObject("deleted").put("Leads", new JSONArray().put(new JSONObject().put("Id", "5000103")));
        // The asserts expect index 3 of the modules array to be Deals, the module whose table gets
        // renamed.
        d.getJSONArray("modules").getJSONObject(3).put("plural_label", "Opportunities");
        CrmFixture.writeData(d);
        sync(id);
        assertEquals(Map.of("5000101", "Lind AG", "5000102", "Tell AG", "5000104", "Neu KG"), byId(table(id, "Leads"), "Company"));
        // Three rows: two updated or kept leads plus 5000104, with 5000103 removed as deleted.
        assertEquals(3, table(id, "Leads").rows.size());
        assertEquals("Opportunities", table(id, "Deals").name);
        // One status each for Leads, Deals and users.
        assertEquals(List.of(200, 200, 200), statuses(id));
        assertEquals(Set.of(SYNC[0] + ":" + id), HostModel.schedules.keySet());
    }

    @Test
    public void aNewlySelectedFieldGetsItsColumnFilledByTheNewColumnImport() throws Exception {
        long id = imported("Leads");
        JSONObject d = CrmFixture.dataFile();
        // The field is appended with its CRM id, and the first Leads record gets a value for it.
        d.getJSONObject("fields").getJSONArray("Leads").put(new JSONObject().put("api_name", "Phone").put("field_label", "Phone").put("data_type", "phone").put("id", "2000108"));
        d.getJSONObject("records").getJSONArray("Leads").getJSONObject(0).put("Phone", "+49 30 1234");
        CrmFixture.writeData(d);
        // Saving the same module again picks up Phone, because selection() reads the edited fields
        // list.
        edit(id, "Leads");
        sync(id);
        HostModel.View leads = table(id, "Leads");
        assertEquals("+49 30 1234", byId(leads, "Phone").get("5000101"));
        assertEquals("Phone", leads.col("Phone").apiName);
        // Only the sync schedule is left after the run, so any schedule the edit added has run and
        // been removed.
        assertEquals(300, mod(id, "Leads").status);
        assertEquals(Set.of(SYNC[0] + ":" + id), HostModel.schedules.keySet());
    }

    @Test
    public void aNewlySelectedModuleIsImportedThroughTheNewModuleSchedule() throws Exception {
        long id = imported("Leads");
        // Accounts and Invoiced_Items are added beside Leads; one sync() then runs whatever the
        // edit scheduled.
        edit(id, "Leads", "Accounts", "Invoiced_Items");
        sync(id);
        assertEquals(Map.of("5000301", "Ada Admin", "5000302", "Sam Seller"), byId(table(id, "Accounts"), "Account Owner Name"));
        assertEquals(100, mod(id, "Accounts").status);
        assertEquals(100, mod(id, "Invoiced_Items").status);
        // The host's import event names the mode, the file count and the target table.
        assertTrue(HostModel.events.contains("import mode 1 of 1 file(s) into Accounts"));
        assertEquals(Set.of(SYNC[0] + ":" + id), HostModel.schedules.keySet());
    }

    @Test
    public void aStaleLastFetchTimeEndsInSyncNotNotifiedAndRemovesTheSchedule() throws Exception {
        long id = create("Leads");
        // Moves the stored last fetch time 12 hours (43200000 ms) back, before any run.
        HostModel.conn(id).lastFetchTime -= 43200000L;
        try {
            // The task runs directly so the ZDBException reaches the test rather than being
            // handled by the scheduler.
            run(INITIAL, id);
            fail();
        } catch (ZDBException ex) {
            assertEquals(ZRZohoCRMErrorCodes.CRM_SYNC_NOT_NOTIFIED, ex.getErrorCode());
        }
        // The initial schedule is removed even though the run failed.
        assertNull(HostModel.schedule(INITIAL, String.valueOf(id)));
    }

    @Test
    public void aFailedBulkJobAbortsTheRun() throws Exception {
        // failModules lists the modules whose bulk jobs the service makes fail.
        CrmFixture.writeData(CrmFixture.dataFile().put("failModules", new JSONArray().put("Leads")));
        long id = imported("Leads");
        assertEquals(0, table(id, "Leads").rows.size());
        assertEquals(1, HostModel.conn(id).failureCount);
        assertNull(HostModel.schedule(INITIAL, String.valueOf(id)));
        // A failed initial run leaves the sync schedule inactive and counts one failure.
        assertFalse(HostModel.schedule(SYNC, String.valueOf(id)).active);
    }

    @Test
    public void withTheTrialOverTheInitialRunStopsAfterTheDownloadStep() throws Exception {
        // Overrides the access that @Before opened, for this test only.
        ZRSuite.setOwnResourceAccess(false);
        long id = imported("Leads");
        // HostModel.http records calls as text starting with the method and ending with the
        // status; this finds a GET on a /result URL that ended in 200, so the download took place
        // before the run stopped.
        assertTrue(HostModel.http.stream().anyMatch(h -> h.startsWith("GET ") && h.contains("/result") && h.endsWith("200")));
        assertTrue(HostModel.events.toString(), HostModel.events.stream().anyMatch(e -> e.contains("initial fetch failed") && e.contains("Error 8301")));
        assertEquals(1, HostModel.conn(id).failureCount);
        assertEquals(0, table(id, "Leads").rows.size());
        assertNull(HostModel.schedule(INITIAL, String.valueOf(id)));
    }

    @Test
    public void activityIdsFillTheColumnOfTheirOwnActivityModule() throws Exception {
        long id = imported("Leads", "Events");
        // updateExtraFields runs on a fresh connector whose modules and fields are set just
        // before.
        ZRZohoCRMConnector conn = connector(id, new ZDBRequest(1));
        conn.setModulesAndFields();
        // The flag is set false only around the call and set back to true in finally, whatever the
        // outcome, so later tests run with it true.
        ZDBUtil.IS_ONPREMISE_BUILD = false;
        try {
            conn.updateExtraFields();
        } finally {
            ZDBUtil.IS_ONPREMISE_BUILD = true;
        }
        HostModel.View leads = table(id, "Leads");
        // Collecting a column's values into a set shows whether all rows agree: "[false]" means
        // every lead has false for Events Involved.
        assertEquals("[false]", new HashSet<>(byId(leads, "Events Involved").values()).toString());
        // Tasks isn't selected, so every lead has null for Tasks Involved.
        assertEquals("[null]", new HashSet<>(byId(leads, "Tasks Involved").values()).toString());
    }

    @Test
    public void maintenanceCallsStoreOrBlankTheTokenAndResetTheRuns() throws Exception {
        long id = imported("Leads");
        ZDBRequest req = new ZDBRequest(1);
        JSONObject fresh = CrmFixture.tokens();
        // The new refresh token is passed on encrypted as tokens() returned it.
        connector(id, req).internalReauthenticate(req.setParam("REFRESHTOKEN", fresh.getString("refresh_token")));
        // Index 2 of the first ZCRMDBInfo row holds the stored refresh token; both values are
        // compared decrypted.
        String stored = (String) HostModel.table("ZCRMDBInfo").get(0)[2];
        assertEquals(EARUtil.decrypt(fresh.getString("refresh_token")), EARUtil.decrypt(stored));

        ZRZohoCRMConnector conn = connector(id, req);
        // reInitialSetup puts both modules, Leads and users, back to status 10 and activates the
        // initial schedule again.
        conn.reInitialSetup(req);
        assertEquals(List.of(10, 10), statuses(id));
        assertTrue(HostModel.schedule(INITIAL, String.valueOf(id)).active);
        conn.removeCRMSchedulesInNewTxn();
        assertTrue(HostModel.schedules.isEmpty());
        conn.handleAdminTakeOverSuccess(req);
        String notify = HostModel.http.get(HostModel.http.size() - 1);
        // The admin takeover ends with a notify call, the last HTTP entry, that carries the
        // connector's database id.
        assertTrue(notify, notify.contains("/actions/notify") && notify.contains("\"DBID\":\"" + HostModel.conn(id).dbId + "\""));
        conn.handleConnectorSwap(2L, req);
        // After a swap to admin 2 the stored refresh token reads back empty and the admin zuid is
        // 2.
        assertEquals("", new ZRZohoCRMDBInfo(id, req).getRefreshToken());
        assertEquals(2L, HostModel.conn(id).adminZuid);
    }
}
