/*
 * Checks the answers of the setup screens (auth details, org list, org details with modules and
 * fields) and create() against HostModel and the local CRM service running on the crmhost data.
 * Before each test, HostModel is reset, the on-premise client id and secret are blanked, and the
 * four system properties some tests set are cleared, so no flag carries over. Tests sign in
 * through CrmFixture.tokens() and fetch modules with modules(). They then read back the databases,
 * views, connector rows, schedules and HTTP log that HostModel recorded. The data copy isn't reset
 * per test, so a test that edits it restores it itself.
 */
package com.zoho.reports.connector.zohocrm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.adventnet.zoho.db.common.ZDBException;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.util.EARUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import standin.crmhost.CrmExample;
import standin.crmhost.HostModel;

/** The setup screens and create(), against the host model and the CRM service stand-in. */
public class ZRZohoCRMSetupTest {

    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Shared with CrmFixture so both call the connector with the same service name and info
     * instance.
     */
    private static final String SVC = CrmFixture.SVC;
    private static final ZRZohoCRMCommonInfo INFO = CrmFixture.INFO;

    @BeforeClass
    public static void startService() throws Exception {
        // Uses a different data resource from the scheduled-runs tests.
        CrmFixture.start(tmp.newFile("crm.json").toPath(), "/crmhost/crm-data.json");
    }

    @AfterClass
    public static void stopService() {
        CrmFixture.stop();
    }

    @Before
    public void freshHost() {
        HostModel.reset();
        // These statics and properties outlive a test, so each is put back here; the properties
        // are the ones the skip-list and host-flag tests set.
        ZRZohoCRMUtil.op_CLIENTID = "";
        ZRZohoCRMUtil.op_CLIENTSECRET = "";
        for (String key : new String[]{"newzohocrm.fields.skiplist", "newzohocrm.fields.skipdatatypelist", "zr.crm.integ.enable", "newzohocrm.subfrmlinking.enabled"}) {
            System.clearProperty(key);
        }
    }

    private static JSONArray modules(ZDBRequest req) throws Exception {
        // Every call signs in afresh and asks for org 7001's details; the request passed in may
        // carry extra parameters such as ISEDIT.
        return INFO.getOrgDetails(req.setParam("TOKEN", CrmFixture.tokens().getString("access_token")), SVC, null, null, "7001").getJSONArray("modules");
    }

    /**
     * Null when no module has that api_name.
     */
    private static JSONObject module(JSONArray modules, String name) {
        for (int i = 0; i < modules.length(); i++) {
            if (modules.getJSONObject(i).getString("api_name").equals(name)) {
                return modules.getJSONObject(i);
            }
        }
        return null;
    }

    /**
     * Keeps array order, so results can be compared with List.of or searched with indexOf.
     */
    private static List<String> names(JSONArray arr, String key) {
        List<String> l = new ArrayList<>();
        for (int i = 0; i < arr.length(); i++) {
            l.add(arr.getJSONObject(i).getString(key));
        }
        return l;
    }

    private static JSONObject selectAll() throws Exception {
        // CrmExample.selectAll builds a selection from every offered module, starting from an
        // empty object.
        return CrmExample.selectAll(modules(new ZDBRequest(1)), new JSONObject());
    }

    private static String lastNotify() {
        // Scans the whole log and keeps the latest notify call; null when there is none.
        String last = null;
        for (String call : HostModel.http) {
            last = call.contains("/actions/notify") ? call : last;
        }
        return last;
    }

    @Test
    public void authDetailsGiveOAuthSettingsThenTheStoredTokensState() throws Exception {
        // A null connector id asks for the settings before any connector exists.
        JSONObject before = INFO.getAuthDetails(new ZDBRequest(1), SVC, null);
        assertEquals("http://localhost:8080/reports/connector/zohocrm/ZRZohoCRMRedirect.jsp", before.getString("redirect_url"));
        String url = before.getString("user_authentication_url");
        assertTrue(url, url.contains("scope=ZohoCRM.org.ALL,ZohoCRM.settings.fields.ALL,ZohoCRM.settings.modules.ALL,ZohoCRM.modules.ALL,ZohoCRM.bulk.ALL,ZohoCRM.users.ALL&"));
        // The placeholder stays until a connector exists; afterwards it is replaced by the stored
        // client id, as checked below.
        assertTrue(url.endsWith("client_id={{CLIENTID_TO_BE_REPLACED}}"));
        assertFalse(before.has("is_token_valid"));

        long connId = CrmFixture.create(CrmFixture.tokens(), null, selectAll());
        JSONObject after = INFO.getAuthDetails(new ZDBRequest(1), SVC, connId);
        assertTrue(after.getString("user_authentication_url").endsWith("client_id=" + CrmFixture.dataFile().getString("clientId")));
        // is_token_valid is Boolean true here but a message string once the token is revoked.
        assertEquals(true, after.get("is_token_valid"));
        assertEquals("Acme", after.getString("account_name"));
    }

    @Test
    public void revokedRefreshTokenGivesTheRevokedMessage() throws Exception {
        JSONObject tokens = CrmFixture.tokens();
        long connId = CrmFixture.create(tokens, null, selectAll());
        ZDBRequest revoke = new ZDBRequest(1);
        // The revoke call takes the decrypted token as a request attribute.
        revoke.setAttribute("REFRESHTOKEN", EARUtil.decrypt(tokens.getString("refresh_token")));
        assertTrue(ZRZohoCRMConnectionUtil.revokeRefreshToken(revoke));
        JSONObject auth = INFO.getAuthDetails(new ZDBRequest(1), SVC, connId);
        assertEquals("The CRM authorisation has been revoked. Please authenticate again.", auth.get("is_token_valid"));
        assertEquals("Acme", auth.getString("account_name"));
    }

    @Test
    public void codeIsExchangedForEncryptedTokensAndTheKeys() throws Exception {
        JSONObject tokens = CrmFixture.tokens();
        // The token answer also returns the client id and secret it was given.
        assertEquals("1000.TESTCLIENT", tokens.getString("client_id"));
        assertEquals("test-secret", tokens.getString("client_secret"));
        ZDBRequest req = new ZDBRequest(1);
        req.setAttribute("ACCESSTOKEN", EARUtil.decrypt(tokens.getString("access_token")));
        // The decrypted access token works against the service, which lists org 7001 first.
        assertEquals("7001", new JSONObject(ZRZohoCRMConnectionUtil.getUserOrgListJSON(req)).getJSONArray("organizations").getJSONObject(0).getString("id"));
        assertFalse(EARUtil.decrypt(tokens.getString("refresh_token")).isEmpty());
    }

    @Test
    public void orgListGivesTheOrganisationsAsPortals() throws Exception {
        JSONArray portals = INFO.getOrgList(new ZDBRequest(1).setParam("TOKEN", CrmFixture.tokens().getString("access_token")), SVC).getJSONArray("portals");
        // Compared as sets, since the portal order isn't checked; 7002 is then found by its index.
        assertEquals(new HashSet<>(List.of("7001", "7002")), new HashSet<>(names(portals, "id")));
        assertEquals("Production", portals.getJSONObject(names(portals, "id").indexOf("7002")).getString("organizationName"));
        // Only the first portal has an isDefault key.
        assertTrue(portals.getJSONObject(0).getBoolean("isDefault"));
        assertFalse(portals.getJSONObject(1).has("isDefault"));
    }

    @Test
    public void orgDetailsMergeDefaultsNestSubModulesAndMarkTheSavedSelection() throws Exception {
        JSONArray mods = modules(new ZDBRequest(1));
        List<String> top = names(mods, "api_name");
        assertTrue(top.containsAll(List.of("Leads", "Deals", "Projects", "users")));
        // Milestones only appears nested under Projects, and Visits only once the subform flag is
        // set (see otherAnswersFollowTheHostFlags).
        assertFalse(top.contains("Milestones"));
        assertFalse(top.contains("Visits"));
        assertEquals(List.of("Milestones"), names(module(mods, "Projects").getJSONArray("sub_modules"), "api_name"));
        JSONObject leads = module(mods, "Leads");
        assertEquals("Prospects", leads.getString("displayLabel"));
        // A field's id here holds its api name.
        List<String> fieldIds = names(leads.getJSONArray("fields"), "id");
        assertTrue(fieldIds.containsAll(List.of("Last_Name", "Fax_Number")));
        // Index 7 of a MODULEDETAILS entry holds the default fields; every default flagged
        // addField must be among the offered fields.
        JSONArray defaults = (JSONArray) ZRZohoCRMUtil.MODULEDETAILS.get("Leads")[7];
        for (int i = 0; i < defaults.length(); i++) {
            assertTrue(!defaults.getJSONObject(i).optBoolean("addField") || fieldIds.contains(defaults.getJSONObject(i).getString("api_name")));
        }

        long connId = CrmFixture.create(CrmFixture.tokens(), null, new JSONObject().put("Leads", new JSONArray().put("Last_Name")).put("users", new JSONArray()));
        // ISEDIT with CONNDBINFOID marks the connector's saved modules and fields with isSelected.
        JSONArray edit = modules(new ZDBRequest(1).setParam("ISEDIT", "true").setParam("CONNDBINFOID", String.valueOf(connId)));
        JSONArray leadFields = module(edit, "Leads").getJSONArray("fields");
        assertTrue(module(edit, "Leads").getBoolean("isSelected"));
        assertTrue(leadFields.getJSONObject(names(leadFields, "id").indexOf("Last_Name")).getBoolean("isSelected"));
        assertFalse(leadFields.getJSONObject(names(leadFields, "id").indexOf("Fax_Number")).getBoolean("isSelected"));
        assertFalse(module(edit, "Deals").getBoolean("isSelected"));
    }

    @Test
    public void fetchFieldsFalseOffersOnlyTheDefaultsAndTrueAddsOnlyFlaggedDefaultsToTheSelection() throws Exception {
        // Index 3 of the shared Leads entry holds the fetch-fields flag as a string; the test
        // changes it in place and restores it in finally.
        Object[] leads = ZRZohoCRMUtil.MODULEDETAILS.get("Leads");
        Object saved = leads[3];
        JSONArray defaults = (JSONArray) leads[7];
        List<String> flagged = new ArrayList<>();
        for (int i = 0; i < defaults.length(); i++) {
            if (defaults.getJSONObject(i).optBoolean("addField")) {
                flagged.add(defaults.getJSONObject(i).getString("api_name"));
            }
        }
        // The selection holds Last_Name and "-1"; neither expected list contains "-1".
        ZDBRequest req = new ZDBRequest(1).setParam("SELCOLS", new JSONObject().put("Leads", new JSONArray().put("Last_Name").put("-1")).toString());
        try {
            leads[3] = "false";
            assertEquals(names(defaults, "api_name"), names(module(modules(new ZDBRequest(1)), "Leads").getJSONArray("fields"), "id"));
            // With the flag "false" the selected fields are Last_Name followed by every default.
            assertEquals(withLastName(names(defaults, "api_name")), new ZRZohoCRMConnector().getSelectedFieldsFromReq(req, SVC).get("Leads"));
            leads[3] = "true";
            assertTrue(names(module(modules(new ZDBRequest(1)), "Leads").getJSONArray("fields"), "id").contains("Fax_Number"));
            // With "true" only the defaults flagged addField are added after Last_Name.
            assertEquals(withLastName(flagged), new ZRZohoCRMConnector().getSelectedFieldsFromReq(req, SVC).get("Leads"));
        } finally {
            leads[3] = saved;
        }
    }

    private static List<String> withLastName(List<String> fields) {
        // Puts Last_Name first and drops later repeats: [Email, Last_Name] gives [Last_Name,
        // Email].
        LinkedHashSet<String> l = new LinkedHashSet<>(List.of("Last_Name"));
        l.addAll(fields);
        return new ArrayList<>(l);
    }

    @Test
    public void skipListsDropFieldsByNameAndByDataType() throws Exception {
        // One field dropped by api name and one data type dropped everywhere.
        System.setProperty("newzohocrm.fields.skiplist", "Fax_Number");
        System.setProperty("newzohocrm.fields.skipdatatypelist", "currency");
        JSONArray mods = modules(new ZDBRequest(1));
        List<String> leadFields = names(module(mods, "Leads").getJSONArray("fields"), "id");
        assertTrue(leadFields.contains("Last_Name"));
        assertFalse(leadFields.contains("Fax_Number"));
        // The assert expects every Projects field except Name to be dropped by one of the two
        // lists.
        assertEquals(List.of("Name"), names(module(mods, "Projects").getJSONArray("fields"), "id"));
    }

    @Test
    public void otherAnswersFollowTheHostFlags() throws Exception {
        assertTrue(INFO.isEnabled(new ZDBRequest(1), SVC));
        assertFalse(INFO.getUserInfo(new ZDBRequest(1), SVC).getBoolean("extra_module_needed"));
        // With these values the integration reads as disabled, the extra module is needed and
        // Visits is offered.
        System.setProperty("zr.crm.integ.enable", "2");
        System.setProperty("newzohocrm.subfrmlinking.enabled", "1");
        assertFalse(INFO.isEnabled(new ZDBRequest(1), SVC));
        assertTrue(INFO.getUserInfo(new ZDBRequest(1), SVC).getBoolean("extra_module_needed"));
        assertTrue(names(modules(new ZDBRequest(1)), "api_name").contains("Visits"));
    }

    @Test
    public void createMakesTheDatabaseRowsSchedulesAndOneBulkReadPerModule() throws Exception {
        JSONObject tokens = CrmFixture.tokens();
        JSONObject selection = selectAll();
        long connId = CrmFixture.create(tokens, null, selection);
        ZRZohoCRMDBInfo dbInfo = new ZRZohoCRMDBInfo(connId, new ZDBRequest(1));
        assertEquals("CRM Sales", HostModel.dbs.get(dbInfo.getDBID()).name);
        assertEquals(Long.valueOf(7001), dbInfo.getZCRMOrgId());
        assertEquals(EARUtil.decrypt(tokens.getString("refresh_token")), dbInfo.getRefreshToken());
        // One running module per selection key, users included.
        assertEquals(selection.keySet(), new HashSet<>(dbInfo.getRunningModsList()));
        HashSet<Object> jobIds = new HashSet<>();
        for (String mod : dbInfo.getRunningModsList()) {
            assertEquals(mod, 10, dbInfo.getModDetsArr(mod)[1]);
            // Each module's CRM job id, read at CONN_MOD_CRM_DFSID, is collected; distinct
            // non-zero ids mean one bulk read per module.
            jobIds.add(dbInfo.getModDetsArr(mod)[ZRZohoCRMConstants.CONN_MOD_CRM_DFSID]);
        }
        assertEquals(selection.length(), jobIds.size());
        assertFalse(jobIds.contains(0L));
        // Index 2 of the module details holds the table's view id; tables take the module's
        // display label.
        assertEquals("Prospects", HostModel.view((Long) dbInfo.getModDetsArr("Leads")[2]).name);
        assertEquals("Milestones", HostModel.view((Long) dbInfo.getModDetsArr("Milestones")[2]).name);
        HostModel.View deals = HostModel.view((Long) dbInfo.getModDetsArr("Deals")[2]);
        // The picklist's values become the Stage column's custom sort order.
        assertEquals(List.of("Qualification", "Won"), List.of(deals.col("Stage").customSort));
        assertTrue(HostModel.schedule(ZRZohoCRMCommonInfo.CRM_INITIAL_SCH_DETAILS, String.valueOf(connId)).active);
        // create() activates only the initial schedule; the sync stays inactive until the import
        // finishes.
        assertFalse(HostModel.schedule(ZRZohoCRMCommonInfo.CRM_SYNC_SCH_DETAILS, String.valueOf(connId)).active);
        assertTrue(lastNotify(), lastNotify().contains("\"DBID\":\"" + dbInfo.getDBID() + "\""));
    }

    @Test
    public void setupIntoAnExistingDatabaseGivesSuffixedTablesWithTheCustomModule() throws Exception {
        // An existing database owned by user 1 already has a table named after the Leads display
        // label.
        long dbId = HostModel.createDb("Existing", 1).id;
        HostModel.addView(dbId, "Prospects");
        long connId = CrmFixture.create(CrmFixture.tokens(), dbId, new JSONObject().put("Leads", new JSONArray().put("Last_Name")).put("Projects", new JSONArray().put("Name")).put("users", new JSONArray()));
        // The org name becomes the connector's suffix, which then tells the new tables apart from
        // existing ones.
        assertEquals("Acme", HostModel.conn(connId).suffix);
        List<String> tables = new ArrayList<>();
        for (HostModel.View v : HostModel.views(dbId)) {
            tables.add(v.name);
        }
        assertTrue(tables.toString(), tables.containsAll(List.of("Prospects", "Prospects (Acme)", "Projects (Acme)")));
        // Four tables: the three listed plus one more that the connector creates.
        assertEquals(4, tables.size());
    }

    @Test
    public void ultimateCheckJudgesAnUnpaidOrgByItsTrialEdition() throws Exception {
        ZDBRequest req = new ZDBRequest(1);
        req.setAttribute("ACCESSTOKEN", EARUtil.decrypt(CrmFixture.tokens().getString("access_token")));
        // With the example org as given, the check requests no upgrade.
        ZRZohoCRMUtil.upgradeIfCRMUltimate(req);
        assertTrue(HostModel.events.isEmpty());
        JSONObject d = CrmFixture.dataFile();
        // Setting the trial type to ultimate makes the next check request an upgrade; the data is
        // reset in finally because @Before doesn't reset it.
        d.getJSONObject("org").getJSONObject("license_details").put("trial_type", "ultimate");
        CrmFixture.writeData(d);
        try {
            ZRZohoCRMUtil.upgradeIfCRMUltimate(req);
        } finally {
            CrmFixture.resetData();
        }
        assertEquals(1, HostModel.events.size());
        assertTrue(HostModel.events.get(0).startsWith("plan upgrade requested"));
    }

    @Test
    public void fieldLimitFailsTheSetupAndNotifiesWithoutDatabaseId() throws Exception {
        JSONArray fields = new JSONArray();
        // Exactly getMaxFieldCount made-up field names are requested for Leads.
        for (int i = 0; i < INFO.getMaxFieldCount(new ZDBRequest(1), SVC); i++) {
            fields.put("Field_" + i);
        }
        try {
            CrmFixture.create(CrmFixture.tokens(), null, new JSONObject().put("Leads", fields));
            fail();
        } catch (ZDBException ex) {
            assertEquals(ZRZohoCRMErrorCodes.CRM_EDIT_SETTINGS_SAVE_FAILED, ex.getErrorCode());
        }
        // A failed create leaves no database, connector or schedule behind.
        assertTrue(HostModel.dbs.isEmpty() && HostModel.conns.isEmpty() && HostModel.schedules.isEmpty());
        // The notify call is still made, but without a database id.
        assertFalse(lastNotify(), lastNotify().contains("DBID"));
    }
}
