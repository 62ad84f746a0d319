/*
 * Copies CRM modules into report tables through asynchronous bulk jobs that the CRM runs and that
 * scheduled monitors poll. Setup (create, then setupProcess) copies template tables, stores
 * connector and module rows, and asks the CRM to start one job per module. Later monitor runs call
 * initialProcess, syncProcess or doNewColImportProcess. Each of these first uses
 * checkDownloadStatus, which stores finished results in DFS and requests further pages, and each
 * returns early while any job is pending. Otherwise it downloads the zipped CSVs, builds a module
 * info object per module, imports the rows and fills derived columns. The methods share req, mode,
 * toImportModules, usrModInfo, usrFieldInfo, moduleFieldsMap and hasMoreRecords, so initialize and
 * setMode must run before a process method, and setModulesAndFields must run before parsing or
 * importing.
 */
package com.zoho.reports.connector.zohocrm;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.zoho.db.common.AdminAction;
import com.adventnet.zoho.db.common.ZDBException;
import com.adventnet.zoho.db.common.ZDBGlobalSettings;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.common.newscheduler.ZRNewSchedulerConstants;
import com.adventnet.zoho.db.dfs.DFSUtil;
import com.adventnet.zoho.db.domainmap.ZADomainAPI;
import com.adventnet.zoho.db.framework.server.scheduler.ZDBSchedulerUtil;
import com.adventnet.zoho.db.importutil.ImportConfig;
import com.adventnet.zoho.db.metadata.DBConfig;
import com.adventnet.zoho.db.metadata.MetaDataAction;
import com.adventnet.zoho.db.metadata.ViewConfig;
import com.adventnet.zoho.db.metadata.ZDBCacheAPI;
import com.adventnet.zoho.db.metadata.ZDBMetaDataUtil;
import com.adventnet.zoho.db.metadata.ZDBUserDefinedTypeAPI;
import com.adventnet.zoho.db.qa.RequestLogUtil;
import com.adventnet.zoho.db.security.ZDBSecurityErrorCodes;
import com.adventnet.zoho.db.security.ZDBServiceOrgAPI;
import com.adventnet.zoho.db.security.ZDBZIDUtil;
import com.adventnet.zoho.db.util.EARUtil;
import com.adventnet.zoho.db.util.ZDBGeneralUtil;
import com.adventnet.zoho.db.util.ZDBUtil;
import com.adventnet.zoho.za.ZAErrorCodes;
import com.zoho.bi.serverframework.db.query.SQLQueryAPI;
import com.zoho.bi.serverframework.db.query.TemplateAPI;
import com.zoho.bi.serverframework.db.query.txn.TransactionUtil;
import com.zoho.db.zohoone.ZRSuite;
import com.zoho.reports.connector.Connector;
import com.zoho.reports.connector.ConnectorColumnModification;
import com.zoho.reports.connector.ConnectorCommonInfo;
import com.zoho.reports.connector.ConnectorConstants;
import com.zoho.reports.connector.ConnectorFieldInfo;
import com.zoho.reports.connector.ConnectorLookup;
import com.zoho.reports.connector.ConnectorService;
import com.zoho.reports.connector.ConnectorUtil;
import com.zoho.reports.connector.JSONDefaultLoader;
import com.zoho.reports.connector.ZRConnectorService;
import com.zoho.reports.framework.template.ZDBCopyReportUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.csv.CSVParser;
import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class ZRZohoCRMConnector extends Connector implements ZRZohoCRMConstants, ConnectorConstants{

    /**
     * Request that carries the refresh token, access token, org id and instance URL as attributes.
     * The CRM helper calls receive only this request, including the calls made inside transaction
     * callbacks.
     */
    ZDBRequest req;
    /**
     * CRM organization id. The constructor reads it from the stored connector info, while
     * setupProcess takes it from the ORGID parameter or looks it up. getUniqueClientId returns it
     * as a string.
     */
    Long orgId;
    String connName;
    private static final Logger LOGGER = Logger.getLogger(ZRZohoCRMConnector.class.getName());
    /**
     * Module API names that the current run works on, rebuilt by setToImportModules from each
     * module's stored status. Download, parse, import and DFS cleanup all loop over this list.
     */
    ArrayList<String> toImportModules = new ArrayList<>();
    /**
     * Parsed module metadata keyed by module API name, filled only by parseAndProcessFields. The
     * import, column-modification and lookup steps read it, so they expect parsing to have run in
     * the same instance.
     */
    public HashMap<String, ZRZohoCRMModuleInfo>  moduleFieldsMap = new HashMap<>();
    /**
     * Numeric process mode: 1 is the initial bulk fetch, 2 is sync and 3 is new-column import. The
     * SYNC_INITIATE_MODE and NEW_MOD_MODE constants are also used. It selects the module statuses,
     * the data directory and the import kind.
     */
    private int mode;
    /**
     * Fetch-mode string that checkAndInitiateBulkData passes when it requests the next page of a
     * job, so that the follow-up job records the same module status as the first page.
     */
    private String modeStr = "BULKFETCH";
    /**
     * Latest job-status JSON per module, written by checkDownloadStatus. checkAndInitiateBulkData
     * reads its state, result.more_records and query.page values.
     */
    private HashMap<String,JSONObject> downloadStateJSON = new HashMap<>();
    /**
     * Becomes true when any module job is still running or a further page has been requested.
     * Process methods then stop before importing and keep the DFS files they have stored. No code
     * in this class sets it back to false.
     */
    private boolean hasMoreRecords = false;
    /**
     * CRM module metadata keyed by api_name, replaced as a whole by setModulesAndFields. Display
     * names, criteria, delete settings and CRM ids are read from these JSON objects.
     */
    private HashMap<String,JSONObject> usrModInfo = new HashMap<>();
    /**
     * Fields per module that survived the parent-module filtering in setModulesAndFields.
     * recheckSelFields drops any selected field that is missing here.
     */
    private HashMap<String,HashMap<String,JSONObject>> usrFieldInfo = new HashMap<>();
    /**
     * First entry of the CRM users response, set by setCurrentUserInfo. Its status and name_format
     * values drive the active-user check and owner name formatting.
     */
    private JSONObject currentUserInfo = null;

    /**
     * Builds a connector with only the service group set. No connector DB info is loaded, so the
     * instance is usable only for paths that create it, such as create and setupProcess.
     */
    public ZRZohoCRMConnector() throws Exception {
        super( ConnectorService.ZOHOCRM.getGroup());
    }

    /**
     * Loads the stored connector info for the given id through the base class, then reads the CRM
     * org id from it. Tokens are not requested here.
     */
    public ZRZohoCRMConnector(long connDBInfoId, ZDBRequest req) throws Exception {
        super( ConnectorService.ZOHOCRM.getGroup(), connDBInfoId, req );
        this.req = req;
        orgId = ((ZRZohoCRMDBInfo)dbInfo).getZCRMOrgId();
    }

    /**
     * Does the same as the two-argument constructor and then calls initialize, so the instance has
     * an access token and current user details before any process method runs.
     */
    public ZRZohoCRMConnector(long connDBInfoId, ZDBRequest req, boolean withAcc) throws Exception {
        this(connDBInfoId, req);
        initialize(req);
    }

    /**
     * Puts the stored refresh token, instance URL and org id into the request before the
     * access-token call and the user lookup, because those calls receive only req. On-premise
     * builds take the client id from the static field that storeInitialInfo sets. Cloud builds
     * take it from the service's consumer key.
     */
    public void initialize(ZDBRequest req) throws Exception {
        String clientId = ZDBUtil.IS_ONPREMISE_BUILD ? ZRZohoCRMUtil.op_CLIENTID : info.getConsumerKey(dbInfo.getConnServiceName());
        req.setAttribute("REFRESHTOKEN",((ZRZohoCRMDBInfo) dbInfo).getRefreshToken());
        req.setAttribute("INSTANCEURL",((ZRZohoCRMDBInfo) dbInfo).getInstanceURL());
        req.setAttribute("ORGID",((ZRZohoCRMDBInfo) dbInfo).getZCRMOrgId()+"");
        ZRZohoCRMUtil.setAccessToken(req, clientId);
        setCurrentUserInfo();
    }

    /**
     * Takes index 0 of the users array. An empty array makes getJSONObject throw, so the call
     * fails instead of leaving currentUserInfo null.
     */
    public void setCurrentUserInfo() throws Exception {
        String userInfo = ZRZohoCRMConnectionUtil.getUserDetails(req);
        JSONObject userInfoJSON = new JSONObject(userInfo);
        currentUserInfo = userInfoJSON.getJSONArray("users").getJSONObject(0);
    }

    /**
     * Runs two passes over the fields. The first pass keeps plain fields and fields whose
     * parentModule is also one of the returned modules. The second pass also requires that a
     * parent-module field's last dotted segment exists in that parent's first-pass field set. Both
     * fields are replaced only at the end, so an exception part-way leaves the previous maps in
     * place.
     */
    public void setModulesAndFields() throws Exception {
        JSONObject modDets = ZRZohoCRMUtil.getModuleAndFieldsDets(req);
        // Local maps shadow the fields of the same name until they are assigned at the end.
        HashMap<String,JSONObject> usrModInfo = new HashMap<>();
        HashMap<String,HashMap<String,JSONObject>> tempFieldInfo = new HashMap<>();
        JSONArray modArr = modDets.getJSONArray("modules");
        for( int i = 0; i<modArr.length(); i++ ){
            JSONObject mod = modArr.getJSONObject(i);
            String modName = mod.getString("api_name");
            usrModInfo.put(modName, mod);
        }
        for( Map.Entry<String,JSONObject> modInfo : usrModInfo.entrySet() ){
            JSONObject mod = modInfo.getValue();
            String modName = modInfo.getKey();
            JSONArray fieldArr = mod.getJSONArray("fields");
            HashMap<String,JSONObject> hm = new HashMap<>();
            for( int j = 0; j<fieldArr.length(); j++ ){
                JSONObject field = fieldArr.getJSONObject(j);
                String fieldName = field.getString("api_name");
                // Pass one: a field that points to a parent module is kept only when that module
                // was also returned by the CRM.
                if(field.has("parentModule")) {
                    if (usrModInfo.containsKey(field.getString("parentModule"))) {
                        hm.put(fieldName,field);
                    }
                } else {
                    hm.put(fieldName,field);
                }
            }
            tempFieldInfo.put(modName,hm);
        }
        // Pass two rebuilds the field maps from the same JSON and checks each parent-module field
        // against pass one's result for its parent.
        HashMap<String,HashMap<String,JSONObject>> usrFieldInfo = new HashMap<>();
        for( Map.Entry<String,JSONObject> modInfo : usrModInfo.entrySet() ){
            JSONObject mod = modInfo.getValue();
            String modName = modInfo.getKey();
            JSONArray fieldArr = mod.getJSONArray("fields");
            HashMap<String,JSONObject> hm = new HashMap<>();
            for( int j = 0; j<fieldArr.length(); j++ ){
                JSONObject field = fieldArr.getJSONObject(j);
                String fieldName = field.getString("api_name");
                if (field.has("parentModule")) {
                    if (usrModInfo.containsKey(field.getString("parentModule"))) {
                        // Splits on a literal dot. For example, "Account_Name.Industry" with
                        // parentModule "Accounts" is kept only if "Industry" appears in pass one's
                        // map for Accounts.
                        String[] temp = fieldName.split("\\.");
                        String parentFieldName = temp[temp.length-1];
                        LOGGER.log(Level.INFO, "Field Name :{0}", parentFieldName);
                        LOGGER.log(Level.INFO, "Field Name :{0}", tempFieldInfo.get(field.getString("parentModule")).containsKey(parentFieldName));
                        if( tempFieldInfo.containsKey(field.getString("parentModule")) && tempFieldInfo.get(field.getString("parentModule")) != null && tempFieldInfo.get(field.getString("parentModule")).containsKey(parentFieldName)){
                            hm.put(fieldName,field);
                        }
                    }
                } else {
                    hm.put(fieldName,field);
                }
            }
            usrFieldInfo.put(modName,hm);
        }
        // Both maps are swapped in together, so readers never see modules from one fetch with
        // fields from another.
        this.usrModInfo = usrModInfo;
        this.usrFieldInfo = usrFieldInfo;
    }

    public void setMode(int mode) {
        this.mode = mode;
        // Modes 1, 2, 5 and 3 set modeStr (mode 2, the sync import, is a SYNC fetch). modeStr
        // is the fetch mode used when checkAndInitiateBulkData requests further pages.
        modeStr = mode == 1 ? "BULKFETCH"  : mode == SYNC_INITIATE_MODE || mode == 2 ? "SYNC"  : mode == 3 ? "NEWCOL"  : modeStr ;
        // Rebuilds toImportModules, because the set of module statuses that qualify depends on the
        // mode just set.
        setToImportModules();
    }

    /**
     * Index 1 of each module's detail array is its status. Mode 1 takes modules awaiting the
     * initial import. Mode 2 takes selected modules in the sync-bulk status. SYNC_INITIATE_MODE
     * takes selected modules that are neither not-initiated nor suspended. Mode 3 takes modules
     * awaiting a new-column import. Any other mode leaves the list empty.
     */
    public void setToImportModules() {
        toImportModules = new ArrayList<>();
        // SYNC_INITIATE_MODE appears as a case label, so it is a compile-time constant distinct
        // from 1, 2 and 3.
        switch (mode) {
            case 1:
                for(String module : dbInfo.getRunningModsList()) {
                    if( (int)dbInfo.getModDetsArr(module)[1] == MOD_INITIATE_STATUS )
                        toImportModules.add(module);
                }
                break;
            case 2:
                for(String module : dbInfo.getRunningModsList()) {
                    if( ( (int)dbInfo.getModDetsArr(module)[1] == MOD_SYNC_BULK_DATA_STATUS && (int)dbInfo.getModDetsArr(module)[1] != MOD_SUSPEND_STATUS ) && dbInfo.getSelModList().contains(module))
                        toImportModules.add(module);
                }
                break;
            case SYNC_INITIATE_MODE :
                for(String module : dbInfo.getRunningModsList()) {
                    if( ( (int)dbInfo.getModDetsArr(module)[1] != MOD_NOT_INITIATE_STATUS && ( (int)dbInfo.getModDetsArr(module)[1] != MOD_SUSPEND_STATUS ) ) && dbInfo.getSelModList().contains(module))
                        toImportModules.add(module);
                }
                break;
            case 3:
                for(String module : dbInfo.getRunningModsList()) {
                    if((int)dbInfo.getModDetsArr(module)[1] == MOD_NEW_COL_INITIATE)
                        toImportModules.add(module);
                }
                break;
        }
        // Records the chosen modules in the request log for tracing.
        RequestLogUtil.addToAddtnlLogParams(req, "CRM Connector :: toImportModules ::: "+toImportModules);
    }

    /**
     * Checks each module's selected-field count against the limit and throws when the count
     * reaches the limit. Equality fails too: with a limit of 200, a module with 200 fields is
     * rejected.
     */
    public void preCheckFieldsCount(ZDBRequest req, String service) throws Exception {
        HashMap<String, ArrayList<String>> hm = getSelectedFieldsFromReq(req,service);
        for(Map.Entry<String, ArrayList<String>> entry: hm.entrySet()) {
            // The limit comes from the DB property when connector info is loaded, and from the
            // service-wide default otherwise. The value is computed again for each module.
            int c = this.dbInfo != null ? getMaxFieldSize(req, this.dbInfo.getDBID()) : this.info.getMaxFieldCount(req, ConnectorService.ZOHOCRM.getService());
            if( entry.getValue().size() >= c ) {
                throw new ZDBException(ZRZohoCRMErrorCodes.CRM_EDIT_SETTINGS_SAVE_FAILED, new Object[]{c,entry.getKey(), ZADomainAPI.getProductName()}, null, new Object[]{req.getZUID()});
            }
        }
    }

    /**
     * On cloud builds, gets an access token, revokes the current refresh token and stores a newly
     * issued one before the base class saves the edited settings. On-premise builds only run the
     * base logic.
     */
    @Override
    public void updateEditSettings(ZDBRequest req) throws Exception {
        if( !ZDBUtil.IS_ONPREMISE_BUILD ) {
            initialize(req);
            ZRZohoCRMUtil.revokeRefreshToken(req);
            String clientId = info.getConsumerKey(dbInfo.getConnServiceName());
            String refreshToken = ZRZohoCRMUtil.getRefreshTokenForUser(req,clientId);
            ZRZohoCRMUtil.updateRefreshToken(dbInfo.getConnectorDBInfoId(), refreshToken);
        }
        super.updateEditSettings(req);
    }

    /**
     * Prefers the DATABASENAME parameter and otherwise requires ZOHO_DATABASE_NAME.
     */
    public String getDatabaseName(ZDBRequest req) {
        String name = req.getParam("DATABASENAME");
        if( name != null ) {
            return name;
        }
        return req.getRequiredParam("ZOHO_DATABASE_NAME", 50);
    }

    /**
     * A null dbId gives the service default. Otherwise the DB property db.crm.max.fields.allowed,
     * parsed with Integer.parseInt, overrides the default, and a non-numeric value raises
     * NumberFormatException.
     */
    public int getMaxFieldSize(ZDBRequest req, Long dbId) throws Exception {
        if(dbId == null)
            return info.getMaxFieldCount(req, ConnectorService.ZOHOCRM.getService());
        DBConfig dbCong = ZDBCacheAPI.getDBConfig(dbId, req);
        int count = dbCong.getDBProp("db.crm.max.fields.allowed") == null ? info.getMaxFieldCount(req, ConnectorService.ZOHOCRM.getService()) : Integer.parseInt(dbCong.getDBProp("db.crm.max.fields.allowed"));
        return count;
    }

    /**
     * Entry point for setup from the UI. Cloud builds mark the request with USETICKET. On-premise
     * builds decrypt the TOKEN parameter into the ACCESSTOKEN attribute. Both then run
     * setupProcess with fromApi false.
     */
    public void create( ZDBRequest req, Long dbId, String orgId, String service ) throws Exception {
        if( !ZDBUtil.IS_ONPREMISE_BUILD ) {
            req.setAttribute("USETICKET", true);
        } else {
            req.setAttribute("ACCESSTOKEN", EARUtil.decrypt(req.getRequiredParam("TOKEN")));
        }
        setupProcess(req, dbId, false, service);
    }

    /**
     * Validates the request, resolves the org, copies the tables and stores connector rows. It
     * then adds the initial and sync schedules, starts the bulk jobs and notifies the CRM. On any
     * exception it notifies the CRM with a null DB id, revokes the refresh token on cloud builds
     * and rethrows.
     */
    public void setupProcess( ZDBRequest req, Long dbId, boolean fromApi, String service ) throws Exception {
        try {
            this.req = req;
            // Runs before anything is created, so a module with too many fields leaves no tables
            // or connector rows behind.
            preCheckFieldsCount(req,ConnectorService.ZOHOCRM.getService());
            // A missing ORGID parameter defaults to -1, which triggers a lookup through the CRM.
            // The org id is then published as a request attribute for later calls.
            orgId = req.getLongParam("ORGID", -1L);
            if( orgId == -1 ) {
                orgId = ZRZohoCRMUtil.getOrgId(req);
            }
            req.setAttribute("ORGID",orgId+"");
            ZRZohoCRMUtil.upgradeIfCRMUltimate(req);
            // Checks setup permission for the org under both service names.
            ConnectorUtil.checkIfUserCanSetup(req, ConnectorService.ZOHOCRM.getService(),"organization","",orgId+"");
            ConnectorUtil.checkIfUserCanSetup(req, ConnectorService.CRM.getService(),"organization","",orgId+"");
            // API-created setups check the connector service status. Status 2 throws the
            // add-on-expired error, and status 0 adds the service for paid plans before the setup
            // continues.
            if( fromApi ) {
                ZRConnectorService zc = (ZRConnectorService) ZRConnectorService.getConnectorService(req, req.getZUID(), service);
                int crmStatus = zc.getStatus();
                if (crmStatus == 2) {
                    throw new ZDBException(ZRZohoCRMErrorCodes.CRM_ADDON_EXPIRED, null, null, new Object[]{req.getZUID(), crmStatus});
                }
                if (crmStatus == 0) {
                    zc.addServiceForPaidPlans();
                }
            }
            // Module metadata is needed next, to split the selected modules and later to rename
            // tables and build queries.
            setModulesAndFields();
            if( fromApi ) {
                // For API setups the CRM instance URL is taken from the REFERRER_URL attribute.
                req.setAttribute("INSTANCEURL",req.getAttribute("REFERRER_URL").toString());
            }
            ArrayList<String> selModList = getSelectedModList(req, service);
            // The map key 0 lists modules that are copied by their own template view names. The
            // key 1 lists modules that each get a copy of the shared $$CustomModule$$ template
            // view.
            HashMap<Integer,ArrayList<String>> stdVsCustModMap = ZRZohoCRMUtil.getCRMUserSelectedMod(selModList, usrModInfo);
            boolean isNewDB = dbId == null;
            HashMap<String,String> modVsTableName = null;
            String connSuffix = "";
            // A new DB is created by copying the template, and NEEDREPORTS false is passed as true
            // in the fourth argument. An existing DB receives a name suffix and copies in place,
            // and the returned map of temporary names to table display names lets storeInitialInfo
            // find the copies.
            if( isNewDB ) {
                Boolean isDefault = req.getBooleanParam("NEEDREPORTS", true);
                dbId = copyDatabase(req, getTempViewNames(stdVsCustModMap.get(0)), !isDefault, service);
            } else {
                connSuffix = getConnSuffixForSetupCreation(req, service, 1, req.getParam("ORGNAME"), dbId);
                modVsTableName = copyInSameDB(req, getTempViewNames(stdVsCustModMap.get(0)), connSuffix, dbId, service);
            }
            if( stdVsCustModMap.containsKey(1) ) {
                long cvObjid = ConnectorUtil.getObjIdForEntityName("$$CustomModule$$",info.getTemplateId(service));
                ArrayList<String> custMod = stdVsCustModMap.get(1);
                ArrayList<String> custModList= getTempViewNames(custMod);
                // Copies the custom-module template once per listed module. The LinkedHashMap
                // keeps insertion order, so value i is read as the copy for custMod at index i.
                LinkedHashMap<String, Long> map = ZDBCopyReportUtil.copyRepetitiveViewsForInteg(info.getTemplateId(service), dbId, req, cvObjid, custModList, connSuffix);
                ArrayList<Long> custObjIds = new ArrayList<>(map.values());
                for (int i = 0; i<custMod.size(); i++) {
                    Long objId = custObjIds.get(i);
                    ViewConfig vc = ZDBCacheAPI.getConfig( objId, req );
                    // modVsTableName is null for a new DB. storeInitialInfo then finds the tables
                    // by their temporary names "$$<module>$$" instead.
                    if( modVsTableName != null) {
                        modVsTableName.put(getTempViewName(custMod.get(i)), vc.getDisplayName());
                    }
                }
            }
            // Must run before the schedules and fetches, because it creates the connector rows and
            // loads dbInfo, which those steps read.
            storeInitialInfo( req, dbId, selModList, modVsTableName, isNewDB, fromApi, service );
            //Add monitors and import data
            addInitialSch(req);
            // The sync schedule time comes from SCHEDULETIME, or from ZOHO_SYCN_SCH_NAME when that
            // is absent.
            String schTime = getSchTime(req);
            dbInfo.setSchTime(schTime);
            addSyncSch(req, false);
            // Starts one BULKFETCH job per module with the selected fields recomputed from the
            // request. Each job id is stored, so the initial monitor can poll it.
            initiateDataFetchForModules(req,getSelectedFieldsFromReq(req,service), "BULKFETCH");
            // A successful setup notifies the CRM with the new DB id. The catch block sends the
            // same call with null.
            notifyZCRM(req,dbId);
        } catch (Exception ex) {
            notifyZCRM(req,null);
            if(!ZDBUtil.IS_ONPREMISE_BUILD)
                ZRZohoCRMUtil.revokeRefreshToken(req);
            throw ex;
        }
    }

    /**
     * Never throws: a failed notification is only logged with its stack trace, so it cannot undo a
     * finished setup or hide the original exception in setupProcess's catch block.
     */
    public void notifyZCRM( ZDBRequest req, Long dbId ) {
        try{
            ZRZohoCRMConnectionUtil.notifyZCRM(req, dbId);
        }  catch(Exception ex) {
            StringWriter sw = new StringWriter();
            ex.printStackTrace(new PrintWriter(sw));
            String fullStackTrace = sw.toString();
            LOGGER.log(Level.INFO, "ZCRM Notification failed for the user {0}", new Object[] {fullStackTrace});
        }
    }

    /**
     * Checks suite access for the request's user first, then requires the status field of the
     * current user to equal "active". It needs initialize or setCurrentUserInfo to have run,
     * otherwise currentUserInfo is null.
     */
    public void checkAndThrowIfUserIsInActive() throws Exception {
        long zuId = req.getZUID();
        if( !ZRSuite.canAccessOwnResourceByZuid(zuId) ) {
            throw new ZDBException(ZDBSecurityErrorCodes.USER_CRMPLUS_TRIAL_EXPIRED);
        }
        boolean isActive = currentUserInfo.getString("status").equals("active");
        if(!isActive) {
            throw new ZDBException(ZRZohoCRMErrorCodes.CRM_USER_NOT_ACTIVE, null, null, new Object[]{req.getZUID(), currentUserInfo});
        }
    }

    /**
     * Builds one job query per entry of the module-to-fields map and starts it. Suspended modules
     * are skipped. Fields that no longer exist in the CRM are dropped. SYNC mode adds a time
     * criterion, and Leads always get a $converted criterion.
     */
    public void initiateDataFetchForModules(ZDBRequest req, HashMap<String, ArrayList<String>> map, String mode ) throws Exception {
        HashMap<String, Object[]> modInfo = dbInfo.getRunningModsMap();
        String criteria;
        for( Map.Entry<String, ArrayList<String>> entry : map.entrySet() ) {
            String module = entry.getKey();
            JSONObject usrModDets = usrModInfo.get(module);
            Long connModInfoId = (Long) modInfo.get(module)[0];
            Long lastModTime = mode.equals("SYNC") ? (Long) modInfo.get(module)[3] - ZRZohoCRMUtil.getFetchInterval() : null;
            // XXX prints the zone offset in ±hh:mm form, or Z for UTC, after the seconds.
            SimpleDateFormat smt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX");
            String lastModTimeStr = lastModTime != null ? smt.format(new Date(lastModTime)) : null;
            // The status is read after the module's details are looked up, so every map key must
            // be a running module even if it is suspended.
            int modStatus = (int) modInfo.get(module)[1];
            if(modStatus == MOD_SUSPEND_STATUS) {
                continue;
            }
            ArrayList<String> fields = entry.getValue();
            // The stored field list is filtered against the current CRM fields, so a field removed
            // in the CRM is not requested.
            fields = recheckSelFields(module,fields);
            String parentModName = usrModDets.has("parent_module_name") ? usrModDets.getString("parent_module_name") : null;
            // A module can define its own comma-separated time fields for the window. When it
            // defines none, Created_Time and Modified_Time are used, prefixed with the parent
            // module name when one is set, as in "Parent.Created_Time,Parent.Modified_Time".
            criteria = usrModDets.has("criteria") ? usrModDets.getString("criteria") : null;
            JSONObject qryJson = new JSONObject();
            JSONObject moduleJson = new JSONObject();
            moduleJson.put("module",module);
            if( fields != null ) {
                moduleJson.put("fields", new JSONArray(fields));
            }
            JSONObject callBackJSON = new JSONObject();
            callBackJSON.put("method","post");
            // Only SYNC queries have a window string, so only they get time criteria.
            if( lastModTimeStr != null ) {
                JSONObject conditions = new JSONObject();
                JSONArray grpArr = new JSONArray();
                if( criteria == null || criteria.equals("") ) {
                    criteria = parentModName != null && !parentModName.equals("") ? (parentModName+".Created_Time,"+parentModName+".Modified_Time") : "Created_Time,Modified_Time";
                }
                if( criteria != null && !criteria.equals("") ) {
                    // One field yields a single greater_equal condition. Two or more yield an OR
                    // group with one greater_equal condition per field, so a record created or
                    // modified in the window qualifies.
                    String[] critArr = criteria.split(",");
                    if(critArr.length==1) {
                        for(String crit : critArr) {
                            conditions.put("api_name",crit);
                            conditions.put("value",lastModTimeStr);
                            conditions.put("comparator","greater_equal");
                        }
                        moduleJson.put("criteria", conditions);
                    } else {
                        for(String crit : critArr) {
                            JSONObject createdTimeGrp = new JSONObject();
                            createdTimeGrp.put("api_name",crit);
                            createdTimeGrp.put("comparator","greater_equal");
                            createdTimeGrp.put("value",lastModTimeStr);
                            grpArr.put(createdTimeGrp);
                        }
                        conditions.put("group_operator","or");
                        conditions.put("group",grpArr);
                        // For Leads, the time group is combined by AND with a group matching
                        // $converted true OR false.
                        if(module.equals("Leads")) {
                            JSONObject convertedCrit = new JSONObject();
                            JSONArray convArr = new JSONArray();
                            JSONObject trueConv = new JSONObject();
                            trueConv.put("api_name","$converted");
                            trueConv.put("comparator","equal");
                            trueConv.put("value","true");
                            convArr.put(trueConv);
                            JSONObject falseConv = new JSONObject();
                            falseConv.put("api_name","$converted");
                            falseConv.put("comparator","equal");
                            falseConv.put("value","false");
                            convArr.put(falseConv);
                            convertedCrit.put("group", convArr);
                            convertedCrit.put("group_operator", "or");
                            JSONObject finalCondition = new JSONObject();
                            JSONArray condList = new JSONArray();
                            condList.put(conditions);
                            condList.put(convertedCrit);
                            finalCondition.put("group_operator","and");
                            finalCondition.put("group",condList);
                            moduleJson.put("criteria", finalCondition);
                        } else {
                            moduleJson.put("criteria", conditions);
                        }
                    }
                }
            } else {
                if(module.equals("Leads")) {
                    JSONObject convertedCrit = new JSONObject();
                    JSONArray convArr = new JSONArray();
                    JSONObject trueConv = new JSONObject();
                    trueConv.put("api_name","$converted");
                    trueConv.put("comparator","equal");
                    trueConv.put("value","true");
                    convArr.put(trueConv);
                    JSONObject falseConv = new JSONObject();
                    falseConv.put("api_name","$converted");
                    falseConv.put("comparator","equal");
                    falseConv.put("value","false");
                    convArr.put(falseConv);
                    convertedCrit.put("group", convArr);
                    convertedCrit.put("group_operator", "or");
                    moduleJson.put("criteria", convertedCrit);
                }
            }
            // The query is wrapped under the key "query", the same shape that
            // checkAndInitiateBulkData sends for later pages.
            qryJson.put("query",moduleJson);
            initiateDataFetchForModule(req,connModInfoId, qryJson, mode);
        }
    }

    /**
     * Keeps the selected fields in their order, including repeats, and drops those absent from the
     * module's current field map. The module must be present in usrFieldInfo.
     */
    private ArrayList<String> recheckSelFields(String module, ArrayList<String> selFields) {
        ArrayList<String> procSelFields = new ArrayList<>();
        // Keep only the selected fields still present in the module's field info
        HashMap<String,JSONObject> fieldArr = usrFieldInfo.get(module);
        for( int i = 0; i<selFields.size(); i++ ){
            String selField = selFields.get(i);
            if(fieldArr.containsKey(selField)) {
                procSelFields.add(selField);
            }
        }
        return procSelFields;
    }

    /**
     * Starts a CRM bulk job and stores its returned id against the module. It also sets the module
     * status from the mode string: NEWCOL gives the new-column status, SYNC gives the sync-bulk
     * status, and anything else gives the initial status. setToImportModules later selects modules
     * by exactly these statuses.
     */
    public void initiateDataFetchForModule(ZDBRequest req, Long connModInfoId, JSONObject qryJSON, String mode) throws Exception {
        String id = ZRZohoCRMUtil.intitateCRMSync(req, qryJSON);
        int status = 0;
        if( mode.equals("NEWCOL") ) {
            status = MOD_NEW_COL_INITIATE;
        } else if( mode.equals("SYNC") ) {
            status = MOD_SYNC_BULK_DATA_STATUS;
        } else {
            status = MOD_INITIATE_STATUS;
        }
        // The status update and the id update are separate calls. A failure between them leaves
        // the new status recorded with the old job id.
        ConnectorUtil.updConnModStatus(connModInfoId, status);
        ZRZohoCRMUtil.updateZCRMModConnInfo(connModInfoId, id);
    }

    /**
     * Creates the connector DB row and one module row plus one CRM module row per selected module.
     * It renames each table to its CRM plural label, stores OAuth details and tokens, reloads
     * dbInfo, saves the selected columns and user info, and renames the dependent views with the
     * connector suffix.
     */
    public void storeInitialInfo( ZDBRequest req, long dbId, ArrayList<String> selViews, HashMap<String,String> modVsTabName, boolean isNewDB, boolean fromApi, String service ) throws Exception {
        // The new connector id comes from the sequence before any insert, because the module rows
        // reference it.
        long connDBInfoId = ZDBMetaDataUtil.getNextSeqGenValue("ConnectorDBInfo.CONNDBINFOID");
        String tZone = ZRZohoCRMUtil.getTimeZone(req);
        long initTime = System.currentTimeMillis();
        // CLEANUPMONTHS defaults to 0 when it is absent.
        int cleanupMonths = req.getIntParam("CLEANUPMONTHS", 0);
        connName = req.getParam("ORGNAME") != null ? req.getParam("ORGNAME") : "";
        String scheduleTime = req.getParam("SCHEDULETIME") != null ? req.getParam("SCHEDULETIME") : req.getParam("ZOHO_SYCN_SCH_NAME");
        // Passes 0 for a new DB and 1 for an existing one. The same flag is stored in the
        // connector row.
        String connSuffix = getConnSuffixForSetupCreation(req, service, isNewDB ? 0 : 1,connName,dbId);
        ConnectorUtil.insConnectorDBInfo( connDBInfoId, dbId, 0, tZone, scheduleTime, 0, initTime, cleanupMonths, connName, isNewDB ? 0 : 1, connSuffix,req.getZUID(),0,service,TemplateAPI.NULL_OBJECT,0);
        List<Object[]> modInfo = new ArrayList<>();
        List<Object[]> crmModInfo = new ArrayList<>();
        HashMap<String,Long> viewIdvsObjIdMap = ConnectorUtil.getTableDisplayNameAndObjId(dbId);
        HashMap<String, Long> modVsObjId = new HashMap<>();
        for (int i = 0; i < selViews.size(); i++) {
            String modId = selViews.get(i);
            // Finds the copied table by display name. That name is the mapped name for an existing
            // DB, or "$$<module>$$" for a new one.
            long objId = viewIdvsObjIdMap.get( modVsTabName != null ? modVsTabName.get(getTempViewName(modId)) : getTempViewName(modId) );
            modVsObjId.put(modId,objId);
            long connModInfoId = ZDBMetaDataUtil.getNextSeqGenValue("ConnectorModuleInfo.CONNMODINFOID");
            // Marks each module table with the view property zdb.system.table set to true.
            AdminAction.addViewProps("zdb.system.table", "true", objId, req);
            Object[] entArr = new Object[] { connModInfoId, connDBInfoId, 0, objId, initTime, modId };
            modInfo.add(entArr);
            // The table is renamed to "$$<plural_label>$$". renameDBObjects later turns that into
            // the final display name with the suffix.
            String dispName = usrModInfo.get(modId).getString("plural_label");
            Long id = usrModInfo.get(modId).getLong("id");
            MetaDataAction.renameObject(objId, "$$"+dispName+"$$",null,System.currentTimeMillis(),req,false);
            Object[] crmEntArr = new Object[]{connModInfoId,0L, id, null};
            crmModInfo.add(crmEntArr);
        }
        ConnectorCommonInfo cci = ZRZohoCRMCommonInfo.getInstance();
        // On-premise builds require CLIENTID and CLIENTSECRET from the request. Cloud builds take
        // them from the shared connector info for the service.
        String clientId = ZDBUtil.IS_ONPREMISE_BUILD ? req.getRequiredParam("CLIENTID") : cci.getConsumerKey(service);
        String clientSecret = ZDBUtil.IS_ONPREMISE_BUILD ? req.getRequiredParam("CLIENTSECRET") : cci.getConsumerSecret(service);
        // These are static fields, so every instance in the JVM sees the last values set.
        // initialize reads op_CLIENTID on on-premise builds.
        ZRZohoCRMUtil.op_CLIENTID = clientId;
        ZRZohoCRMUtil.op_CLIENTSECRET = clientSecret;
        // The client id and secret are encrypted and stored per connector only when the service
        // needs special OAuth handling and keys may be stored in the DB.
        if(cci.isSplHandlingNeededForOAuth(service) && ConnectorUtil.canStoreKeysinDB(info.getConsumerKeyPropName(service),ConnectorService.ZOHOCRM.getService())){
            ConnectorUtil.addConnOAuthInfo(req.getZUID(),  connDBInfoId , info.getConsumerKeyPropName(service), EARUtil.encrypt(ZRZohoCRMUtil.op_CLIENTID) );
            ConnectorUtil.addConnOAuthInfo(req.getZUID(),  connDBInfoId , info.getConsumerSecretPropName(service), EARUtil.encrypt(ZRZohoCRMUtil.op_CLIENTSECRET));
        }
        ConnectorUtil.insConnectorModInfo(modInfo);
        ZRZohoCRMUtil.insertZCRMModConnInfo(crmModInfo);
        String refreshToken = ""; String accessToken = "";
        // On-premise builds take both tokens from request parameters. Cloud builds obtain both
        // with the client id. Both tokens then become request attributes for the calls that
        // follow.
        if( ZDBUtil.IS_ONPREMISE_BUILD ) {
            accessToken = req.getRequiredParam("TOKEN");
            refreshToken = req.getRequiredParam("REFRESHTOKEN");
        } else {
            accessToken = ZRZohoCRMUtil.getAccessTokenFromRefreshToken( req, clientId);
            refreshToken = ZRZohoCRMUtil.getRefreshTokenForUser(req, clientId);
        }
        req.setAttribute("REFRESHTOKEN",refreshToken);
        req.setAttribute("ACCESSTOKEN",accessToken);
        // Stores the refresh token with the connector's CRM row, which the constructor later reads
        // back as the refresh token and org id.
        ZRZohoCRMUtil.insertCRMConnDBInfo(connDBInfoId, orgId, refreshToken,"");
        // dbInfo is loaded only here. insertSelCols, getDepViewList, renameDBObjects and the Deals
        // lookup all depend on it.
        dbInfo = info.getConnectorDBInfo(connDBInfoId, req);
        insertSelCols( req, service );
        // insert user details after all other operations
        ConnectorUtil.insConnectorUserInfo(orgId+"", req.getAdminZuId(), dbId, connDBInfoId, service);
        ConnectorUtil.ConnDetsHolder holder = getDepViewList(req);
        // Replaces the "$$" markers in the dependent view names with the connector suffix inside
        // the connector's DB.
        ConnectorUtil.renameDBObjects( holder.viewsList.toArray() , req, "$$", connSuffix, dbInfo.getDBID());
        //To re arrange deal stages
        if(dbInfo.getModDetsArr("Deals") != null) {
            // Detail index 2 is the table's object id, which is passed with the Deals metadata so
            // that stage order can be rearranged.
            long potObjId = (long) dbInfo.getModDetsArr("Deals")[2];
            JSONObject modMeta = usrModInfo.get("Deals");
            ZRZohoCRMUtil.reArrangeStages(req, potObjId, modMeta);
        }
    }

    /**
     * Reads the selected-columns JSON, which maps each module to an array of field names. It drops
     * "-1" entries and duplicates, then appends the module's default fields from the MODULEDETAILS
     * table.
     */
    public HashMap<String, ArrayList<String>> getSelectedFieldsFromReq(ZDBRequest req, String service) throws Exception {
        HashMap<String, ArrayList<String>> selFields = new HashMap<>();
        LOGGER.log(Level.INFO, "Custom Field Supported - Connector Id: {0}", new Object[]{"zohocrm"});
        String jresp = getSelColsJSONRespFromReq(req);
        LOGGER.log(Level.INFO, "GetSelectedFieldsFromReq SelCols :::: {0}", new Object[]{jresp});
        JSONObject jobj = new JSONObject(jresp);
        for(Iterator<?> it = jobj.keys(); it.hasNext();) {
            String str = (String)it.next();
            JSONArray jarr = jobj.getJSONArray(str);
            ArrayList<String> arr = new ArrayList<>();
            for(int i = 0; i < jarr.length(); i++) {
                String fieldName = jarr.getString(i);
                // "-1" is skipped, and the contains check keeps the first occurrence only. For
                // example, ["A","-1","A","B"] becomes [A, B].
                if(!fieldName.equals("-1") && !arr.contains(fieldName)) {
                    arr.add(fieldName);
                }
            }
            if( ZRZohoCRMUtil.MODULEDETAILS.containsKey(str) ) {
                // Entry 7 of a module's MODULEDETAILS row is its default field list. Entry 3 is a
                // string flag: "false" appends every default field, and "true" appends only fields
                // whose addField is true.
                JSONArray defFieldList = (JSONArray) ZRZohoCRMUtil.MODULEDETAILS.get(str)[7];
                boolean fetchField = Boolean.valueOf((String) ZRZohoCRMUtil.MODULEDETAILS.get(str)[3]);
                defFieldList.forEach(obj -> {
                    JSONObject jsonObj = (JSONObject) obj;
                    String apiName = jsonObj.getString("api_name");
                    // With the flag on, a default field that has no addField key is not added.
                    boolean addField = !fetchField ? true : jsonObj.has("addField") ? jsonObj.getBoolean("addField") : false;
                    if(addField && !arr.contains(apiName)) {
                        arr.add(apiName);
                    }
                });
            }
            selFields.put(str, arr);
        }
        return selFields;
    }

    /**
     * Maps each module id to its temporary table name, keeping the order.
     */
    public ArrayList<String> getTempViewNames(ArrayList<String> modIds) {
        ArrayList<String> arr = new ArrayList<>();
        for (String modId : modIds) {
            arr.add(getTempViewName(modId));
        }
        return arr;
    }

    /**
     * For example, "Leads" becomes "$$Leads$$", the name template tables carry before renaming.
     */
    public String getTempViewName(String modId) {
        return "$$"+modId+"$$";
    }

    /**
     * Reads the statuses saved by checkDownloadStatus. For each COMPLETED job whose result reports
     * more_records as "true", it requests the next page, starting it with modeStr and marking
     * hasMoreRecords. Modules still running are left alone.
     */
    public void checkAndInitiateBulkData() throws Exception {
        for (Map.Entry<String, JSONObject> entry : downloadStateJSON.entrySet()) {
            String modId = entry.getKey();
            JSONObject downloadState = entry.getValue();
            String state = downloadState.getString("state");
            if(state.equals("COMPLETED")) {
                JSONObject resultJSON = downloadState.getJSONObject("result");
                String hasMore = resultJSON.getString("more_records");
                // more_records is compared as the string "true".
                if(hasMore.equals("true")) {
                    JSONObject queryJSON = downloadState.getJSONObject("query");
                    int page = queryJSON.getInt("page");
                    // The page number is increased in the saved query itself, so page 1 becomes
                    // page 2, and the same criteria and fields are sent again.
                    queryJSON.put("page",page+1);
                    HashMap<String, Object[]> modInfo = dbInfo.getRunningModsMap();
                    Long connModInfoId = (Long) modInfo.get(modId)[0];
                    JSONObject finalQuery = new JSONObject();
                    finalQuery.put("query",queryJSON);
                    // Each follow-up job is started in its own new transaction, so its new job id
                    // and status are committed even if the caller's transaction later rolls back.
                    TransactionUtil.invokeInNewTransaction(new TransactionUtil.InvokeInsideTransaction () {
                        public boolean executeCode(Object callBackData) throws Exception {
                            initiateDataFetchForModule(req, connModInfoId, finalQuery, modeStr);
                            return true;
                        }
                    }, null);
                    hasMoreRecords = true;
                }
            }
        }
    }

    /**
     * Monitor step for the initial import (isInitial true) and the new-module import (false). It
     * returns early while jobs are pending or further pages have been requested. Once all data is
     * present it parses, imports and fills derived columns, then removes the matching schedule.
     * Downloaded local files are deleted in every case by the finally block.
     */
    public void initialProcess(boolean isInitial) throws Exception {
        try {
            // Runs before the status check so the base class can do its per-run preparation.
            doPreInitialFetchOperations(req);
            checkDownloadStatus();
            // With a job pending or a next page requested, nothing is imported and the DFS files
            // from completed pages stay for a later run.
            if(hasMoreRecords) {
                return;
            }
            // Module metadata is refreshed after the user check, so parsing and imports use the
            // current CRM field set.
            checkAndThrowIfUserIsInActive();
            setModulesAndFields();
            downloadZCRMData();
            parseAndProcessFields();
            importInitialData(req);
            updateExtraFields();
            // Cleanup and success handling happen only when no further page was requested during
            // this run.
            if( !hasMoreRecords ) {
                if ( isInitial ) {
                    removeInitialSch();
                    changeSyncSchStatus(true);
                    try {
                        sendInitialSuccessMail(req);
                    } catch (Exception e){
                        LOGGER.log(Level.INFO, "Problem in sending mail");
                        // A mail failure aborts the success path on cloud builds but is only
                        // logged on on-premise builds.
                        if(! ZDBUtil.IS_ONPREMISE_BUILD) {
                            throw e;
                        }
                    }
                    RequestLogUtil.logException(req, new ZDBException(ZRZohoCRMErrorCodes.CRM_SYNC_ADDITIONAL_INFO), true);
                } else {
                    removeNewModMonitorSch();
                    RequestLogUtil.logException(req, new ZDBException(ZRZohoCRMErrorCodes.CRM_NEW_MODULE_ADDITIONAL_INFO), true);
                }
                // Passes 1 for the initial flow and 2 for the new-module flow.
                doPostSchedulerSuccessOperations(req, isInitial ? 1 : 2);
                deleteDFSFiles();
            }
        } catch (Exception ex) {
            if( !isInitial ) {
                removeNewModMonitorSch();
                deleteDFSFiles();
                handleConnErrorOnSync(req, ex);
            } else {
                removeInitialSch();
                deleteDFSFiles();
                handleConnErrorOnInitial(req, ex);
            }
            throw ex;
        } finally {
            // Local files are removed even on early return or failure. DFS copies are handled
            // separately by deleteDFSFiles.
            deleteAllDownloadedFiles(req, false);
        }
    }

    /**
     * Deletes every DFS file recorded for each module in toImportModules and clears the module's
     * DFS list. On-premise builds also delete the local DFS folder for the DB id.
     */
    private void deleteDFSFiles() throws Exception {
        for(String modId : toImportModules) {
            Object[] modDets = dbInfo.getModDetsArr(modId);
            Long connModId = (Long) modDets[0];
            ArrayList<Long> dfsList = ConnectorUtil.getDFSIDForConnModIdList(connModId);
            // Detail index 0 is the module row id and index 2 the table object id, and both are
            // used for every DFS id of the module.
            for( Long dfsId : dfsList ) {
                Long objId = (Long) modDets[2];
                try {
                    // Each DFS file is deleted in its own new transaction. A failure is logged and
                    // the loop goes on, so one bad file does not keep the others.
                    TransactionUtil.invokeInNewTransaction(new TransactionUtil.InvokeInsideTransaction () {
                        public boolean executeCode(Object callBackData) throws Exception {
                            DFSUtil.deleteForObjectInNamespace(dfsId, objId);
                            ConnectorUtil.delConnModDFSList(connModId);
                            LOGGER.log(Level.INFO, "ZOHO CRM DFSFiles delete success  " + dfsId);
                            if (!ZDBUtil.IS_ONPREMISE_BUILD) {
                                DFSUtil.deleteForObjectInNamespace(dfsId, objId);
                            }
                            return true;
                        }
                    }, null);
                } catch (Exception ex){
                    LOGGER.log(Level.INFO, "ZOHO CRM DFSFiles delete failed  {0}", new Object[]{dfsId});
                }
            }
        }
        // Folder deletion errors are only logged.
        if( ZDBUtil.IS_ONPREMISE_BUILD ) {
            try {
                File dfsFolder = new File(DFSUtil.LOCAL_DFS_FILE_LOCATION_NONIMGFILES + "/"+ dbInfo.getDBID());
                FileUtils.forceDelete(dfsFolder);
            } catch (Exception e) {
                LOGGER.log(Level.INFO, "Unable to delete local dfs crm dbid folder files due to {0}", new Object[]{e.getMessage()});
            }
        }
    }

    /**
     * Starts a sync: checks the user, clears stale DFS files and refreshes CRM metadata. It
     * restores modules from the audit and reconciles module selection, which also rebuilds
     * toImportModules. Then it starts SYNC jobs for those modules and adds the monitor schedule.
     * On failure it clears DFS files, records the error and rethrows.
     */
    public void initiateSyncProcess(boolean isSyncNow) throws Exception {
        try {
            doPreSyncOperations(req);
            checkAndThrowIfUserIsInActive();
            // Stale DFS files from an earlier run are removed first, so downloadZCRMData later
            // reads only this run's pages.
            deleteDFSFiles();
            setModulesAndFields();
            restoreDelModNViewsFromAudit(req, this.dbInfo.connectorDBInfoId);
            // Module metadata must already be refreshed here, because the override reads
            // usrModInfo to find custom modules that were removed or newly selected.
            handleModuleSelDeSel(req,this,info.getModuleDetails(ConnectorService.ZOHOCRM.getService()),getModIdVsDispName(),moduleFieldsMap,true);
            // The job starts and the monitor schedule are done inside one transaction, so their DB
            // changes commit together.
            TransactionUtil.invokeInTransaction(new TransactionUtil.InvokeInsideTransaction() {
                public boolean executeCode(Object callBackData) throws Exception {
                    HashMap<String, ArrayList<String>> hm = new HashMap<>();
                    for (String module : toImportModules ) {
                        hm.put(module, dbInfo.getSelFieldsList(module));
                    }
                    initiateDataFetchForModules(req,hm, "SYNC");
                    addupdateDataMonitorSch(isSyncNow);
                    return true;
                }
            }, null);
        } catch( Exception ex ) {
            deleteDFSFiles();
            handleConnErrorOnSync(req, ex);
            throw ex;
        }
    }

    /**
     * Keeps only the entries whose first element names a module that the CRM still returns.
     */
    public List<Object[]> getSkippedListRestoreModule(List<Object[]> modsToRestore) {
        List<Object[]> restoreList = new ArrayList<>();
        for(Object[] restoreMod : modsToRestore) {
            if(usrModInfo.containsKey((String) restoreMod[0])) {
                restoreList.add(restoreMod);
            }
        }
        return restoreList;
    }

    /**
     * Returns the selected modules that the CRM no longer returns.
     */
    public List<String> getSkippedNewModList(List<String> selModList) throws Exception {
        List<String> skipList = new ArrayList<>();
        for(String mod : selModList) {
            if(!usrModInfo.containsKey(mod)) {
                skipList.add(mod);
            }
        }
        return skipList;
    }

    /**
     * Maps each CRM module api_name to its plural_label. Table renaming uses these names.
     */
    public HashMap<String,String> getModIdVsDispName() throws Exception {
        HashMap<String,String> modIdVsDispName = new HashMap<>();
        for(Map.Entry<String,JSONObject> entry : usrModInfo.entrySet()) {
            JSONObject json = entry.getValue();
            String dispName = json.getString("plural_label");
            modIdVsDispName.put(entry.getKey(), dispName);
        }
        return modIdVsDispName;
    }

    /**
     * Adds a one-minute schedule keyed by the connector id that runs the sync monitor. It passes
     * the connector admin's ZUID and the sync-now flag as extra parameters.
     */
    public void addupdateDataMonitorSch(boolean isSyncNow) throws Exception {
        HashMap<String, String[]> addtnlParamsMap = new HashMap<>();
        addtnlParamsMap.put("ZUID", new String[] {String.valueOf(dbInfo.getConnAdminZUID()),"java.lang.Long"});
        addtnlParamsMap.put("ISSYNCNOWSCH", new String[] {String.valueOf(isSyncNow),"java.lang.String"});
        ZDBSchedulerUtil.updateScheduleWithAddtnlParams(String.valueOf(dbInfo.getConnectorDBInfoId()), "java.lang.Long",
                "1_Minutes", ((ZRZohoCRMCommonInfo) info).getSyncUpdateMonitorDetails(), true, null, addtnlParamsMap, false, null,
                ZRNewSchedulerConstants.ZR_TASK_CONNECTOR_THREADPOOL_NAME);
    }

    /**
     * Sync monitor step. It checks the user and job status, returning while pages are pending.
     * Once all data is present it downloads and parses, applies column changes, imports, fills
     * derived columns, resets the failure count and removes its own schedule. The finally block
     * keeps DFS files while more pages are pending, because later runs download every page stored
     * for the module.
     */
    public void syncProcess() throws Exception {
        try {
            checkAndThrowIfUserIsInActive();
            // Returns early without importing while any job is unfinished or a next page has just
            // been requested.
            checkDownloadStatus();
            if(hasMoreRecords) {
                return;
            }
            LOGGER.log(Level.INFO, "Zoho CRM Sync process Started for ConnDBInfo:  {0}",new Object[]{dbInfo.connectorDBInfoId});
            // Clears local files before the download, so pages from an earlier run are not mixed
            // into the module directories.
            deleteAllDownloadedFiles(req, true);
            setModulesAndFields();
            downloadZCRMData();
            parseAndProcessFields();
            // Column deletions and changes are applied before the import, so the table matches the
            // headers that parsing has just rewritten.
            doColModification();
            doSyncImportProcess();
            updateExtraFields();
            // A successful sync resets the failure count to 0. doColModification passes this count
            // to the deleted-column check.
            updateConnectorDBFailureCount(0);
            removeUpdateDataMonitorSch();
            LOGGER.log(Level.INFO, "Zoho CRM Sync process Successful for ConnDBInfo:  {0}",new Object[]{dbInfo.connectorDBInfoId});
            RequestLogUtil.logException(req, new ZDBException(ZRZohoCRMErrorCodes.CRM_SYNC_ADDITIONAL_INFO), true);
        } catch ( Exception ex ) {
            removeUpdateDataMonitorSch();
            deleteDFSFiles();
            handleConnErrorOnSync(req, ex);
            throw ex;
        } finally {
            if( !hasMoreRecords ) {
                deleteDFSFiles();
            }
            deleteAllDownloadedFiles(req, false);
        }
    }

    /**
     * Removes deleted CRM records from the module's table in a new transaction. Modules that
     * define deleteModule and deleteCol delete by the listed related modules' ids. Other modules
     * fetch their own deleted ids since the last fetch into DeletedIds.csv and delete by the id
     * column.
     */
    public void doDeleteRecords( String modName, boolean isPreImport ) throws Exception {
        TransactionUtil.invokeInNewTransaction(new TransactionUtil.InvokeInsideTransaction() {
            public boolean executeCode(Object callBackData) throws Exception {
                JSONObject modJson = usrModInfo.get(modName);
                // The delete settings are comma lists paired by index. For example, deleteModule
                // "A,B" with deleteCol "x,y" deletes A's ids through column x and B's ids through
                // column y. Blank values count as absent.
                String deleteModule = (modJson.has("deleteModule") && !modJson.getString("deleteModule").equals("")) ? modJson.getString("deleteModule") : null;
                String deleteCol = (modJson.has("deleteCol") && !modJson.getString("deleteCol").equals("")) ? modJson.getString("deleteCol") : null;
                String delWithBaseModData = (modJson.has("delWithBaseModData") && !modJson.getString("delWithBaseModData").equals("")) ? modJson.getString("delWithBaseModData") : null;
                if( deleteModule != null && deleteCol != null ) {
                    String[] delModList = deleteModule.split(",");
                    String[] delColList =  deleteCol.split(",");
                    boolean isPermanent = modJson.has("fetchPermanentDelRecs") ? modJson.getString("fetchPermanentDelRecs").equals("true") : false;
                    // A listed module that the CRM does not return is skipped.
                    for(int i = 0; i < delModList.length; i++ ) {
                        String delMod = delModList[i];
                        if( usrModInfo.containsKey(delMod) ) {
                            String delCol = delColList[i];
                            // Before the import, when delWithBaseModData is "true", the ids come
                            // from the related module's sync data files (directory type 2). No
                            // separate deleted-records fetch is made in that case.
                            if( isPreImport && delWithBaseModData != null && delWithBaseModData.equals("true") ) {
                                File modDir = getModuleDataDir(delMod, 2);
                                String[] files = modDir.list();
                                for( String fileName : files ){
                                    File csvFile = new File(modDir.getAbsolutePath() + File.separator + fileName);
                                    ArrayList<String> hs = new ArrayList<>();
                                    hs.add("id");
                                    long objId = (long) dbInfo.getModDetsArr(modName)[2];
                                    int updatedRowCount = ConnectorUtil.deleteRecords(csvFile, dbInfo.getDBID(), objId, delCol, ZDBUserDefinedTypeAPI.NUMBER, req, "Id", 1);
                                    LOGGER.log(Level.INFO,"Zoho CRM Module :: "+modName+"Deleted Rows Count for objId : "+objId+" , rowcount : "+updatedRowCount);
                                }
                            } else {
                                // Otherwise the deleted ids of the related module since this
                                // module's last fetch time (index 3) are saved to DeletedIds.csv
                                // in directory type 4. The fetchPermanentDelRecs setting decides
                                // the permanent flag.
                                File modDir = createAndGetModDataDir(modName, 4);
                                File csvFile = new File(modDir.getAbsolutePath() + "/" + "DeletedIds.csv" );
                                long modLastFetchTime = (long) dbInfo.getModDetsArr(modName)[3];
                                long objId = (long) dbInfo.getModDetsArr(modName)[2];
                                ZRZohoCRMUtil.storeDelFileInServer(delMod, csvFile, req, modLastFetchTime, isPermanent);
                                ArrayList<String> hs = new ArrayList<>();
                                hs.add("id");
                                int updatedRowCount = ConnectorUtil.deleteRecords(csvFile, dbInfo.getDBID(), objId, delCol, ZDBUserDefinedTypeAPI.NUMBER, req, "Id", 1);
                                LOGGER.log(Level.INFO,"Zoho CRM Module :: "+modName+"Deleted Rows Count for objId : "+objId+" , rowcount : "+updatedRowCount);
                            }
                        }
                    }
                } else {
                    // Default path: the module's own deleted ids are fetched with the permanent
                    // flag false and deleted through the id column.
                    File modDir = createAndGetModDataDir(modName, 4);
                    File csvFile = new File(modDir.getAbsolutePath() + "/" + "DeletedIds.csv" );
                    long modLastFetchTime = (long) dbInfo.getModDetsArr(modName)[3];
                    long objId = (long) dbInfo.getModDetsArr(modName)[2];
                    ZRZohoCRMUtil.storeDelFileInServer(modName, csvFile, req, modLastFetchTime, false);
                    String pkCol = "id";
                    ArrayList<String> hs = new ArrayList<>();
                    hs.add(pkCol);
                    int updatedRowCount = ConnectorUtil.deleteRecords(csvFile, dbInfo.getDBID(), objId, pkCol, ZDBUserDefinedTypeAPI.NUMBER, req, "Id", 1);

                    LOGGER.log(Level.INFO,"Zoho CRM Module :: "+modName+"Deleted Rows Count for objId : "+objId+" , rowcount : "+updatedRowCount);
                }
                return true;
            }
        }, null);
    }

    /**
     * Imports each selected sync module. Modules that the CRM returns but that were not part of
     * this sync are collected as new modules. For each synced module it updates the display name,
     * records added columns, deletes, imports, deletes again, updates the status and last fetch
     * time, and collects lookups. Afterwards a follow-up phase is started when needed.
     */
    public void doSyncImportProcess() throws Exception {
        HashMap<String, ArrayList<String>> newColFields = new HashMap<>();
        ArrayList<String> newMods = new ArrayList<>();
        ArrayList<String> selMods = dbInfo.getSelModList();
        ArrayList<Object[]> lookupList = new ArrayList<>();
        HashMap<String,String> modIdVsDispName = getModIdVsDispName();
        // With suffix "Org1" the display names become "<plural label> (Org1)". An empty suffix
        // leaves the label unchanged.
        String concatStr = dbInfo.getConnSuffix().equals("") ? "" : (" (" + dbInfo.getConnSuffix() +")") ;
        HashMap<Long,String[]> modNameChangeMap = new HashMap<Long, String[]>();
        for (int k = 0; k < selMods.size(); k++) {
            String module = selMods.get(k);
            if( usrModInfo.containsKey(module) ) {
                // A selected module that is not being imported in this sync is treated as new and
                // fetched later in full.
                if ( !toImportModules.contains(module) ) {
                    newMods.add(module);
                } else {
                    ZRZohoCRMModuleInfo zcrmModInfo = moduleFieldsMap.get(module);
                    Long objId = zcrmModInfo.getObjId();
                    String newModDispName = modIdVsDispName.get(module);
                    ViewConfig vc = ZDBCacheAPI.getConfig( objId, req );
                    String dispName = vc.getDisplayName();
                    // A rename is queued only when the current display name differs from the CRM
                    // label plus the suffix.
                    if(newModDispName !=null && !dispName.equals(newModDispName + concatStr)) {
                        newModDispName = newModDispName+concatStr;
                        modNameChangeMap.put(objId, new String[]{dispName, newModDispName});
                    }
                    // Compares the table with the parsed fields. Added columns are only recorded
                    // here and are fetched later by the NEWCOL phase.
                    ConnectorColumnModification colMod = new ConnectorColumnModification(objId, req, zcrmModInfo.getFieldsMapForColMod());
                    if( colMod.isColAdded ) {
                        ArrayList<String> newColList = new ArrayList<>();
                        newColList.addAll(colMod.newColFields);
                        newColFields.put(module, newColList);
                        for(String newField : colMod.newColFields) {
                            ConnectorFieldInfo cfi = zcrmModInfo.getFieldInfo(newField);
                            cfi.setZRColumnType(-2L);
                        }
                    }
                    // Deletions run both before and after the import. The pre-import pass is the
                    // only one that can use the base module's data files.
                    doDeleteRecords(module, true);
                    importDataInTable(module,objId);
                    doDeleteRecords(module, false);
                    TransactionUtil.invokeInTransaction(new TransactionUtil.InvokeInsideTransaction () {
                        public boolean executeCode(Object callBackData) throws Exception {
                            ConnectorUtil.renameDBObjects(req,dbInfo.getDBID(), modNameChangeMap);
                            return true;
                        }
                    }, null);
                    // The lookups are collected, but this method does not pass them on.
                    lookupList.addAll(zcrmModInfo.lookupInfo);
                    ConnectorUtil.updConnModStatusInNewTxn( zcrmModInfo.getModuleInfoId(), MOD_SYNC_STATUS );
                    // Every module's last fetch time is set to the connector's last fetch time.
                    ConnectorUtil.updConnModLastFetchTimeInNewTxn(zcrmModInfo.getModuleInfoId(), dbInfo.getLastFetchTime());
                }
            }
        }
        // Follow-up runs only when no further page was requested. Added columns take precedence,
        // and new modules are then fetched through initiateNewModsIfNeeded after the new-column
        // import.
        if( !hasMoreRecords ) {
            // Nothing new means the sync is complete and the success operations run with flow 2.
            if( newColFields.isEmpty() && newMods.isEmpty() ) {
                doPostSchedulerSuccessOperations(req, 2);
            } else if( !newColFields.isEmpty() ) {
                TransactionUtil.invokeInTransaction(new TransactionUtil.InvokeInsideTransaction () {
                    public boolean executeCode(Object callBackData) throws Exception {
                        initiateDataFetchForModules(req, newColFields, "NEWCOL");
                        addNewColMonitorSch();
                        return true;
                    }
                }, null);
            } else {
                HashMap<String, ArrayList<String>> map = new HashMap<>();
                for( String mod : newMods ) {
                    map.put(mod, getSelFieldsList(mod));
                }
                TransactionUtil.invokeInTransaction(new TransactionUtil.InvokeInsideTransaction () {
                    public boolean executeCode(Object callBackData) throws Exception {
                        initiateDataFetchForModules(req,map, "BULKFETCH");
                        addNewModMonitorSch();
                        return true;
                    }
                }, null);
            }
        }
    }

    /**
     * New-column monitor step. It waits while jobs are pending, then parses and imports the added
     * columns' data. The new-column schedule is removed once no page is pending. Any failure
     * records the error, removes the schedule and rethrows.
     */
    public void doNewColImportProcess() throws Exception {
        try {
            ZDBCacheAPI.getDBConfig(dbInfo.getDBID(), req);
            checkAndThrowIfUserIsInActive();
            checkDownloadStatus();
            if(hasMoreRecords) {
                return;
            }
            setModulesAndFields();
            downloadZCRMData();
            parseAndProcessFields();
            doNewColImport(req);
            // Checks again for pages after the import. A next page keeps the monitor schedule in
            // place.
            checkAndInitiateBulkData();
            if(!hasMoreRecords) {
                removeNewColMonitorSch();
                RequestLogUtil.logException(req, new ZDBException(ZRZohoCRMErrorCodes.CRM_SYNC_ADDITIONAL_INFO), true);
            }
        } catch (Exception ex) {
            handleConnErrorOnSync(req, ex);
            removeNewColMonitorSch();
            throw ex;
        } finally {
            deleteAllDownloadedFiles(req, false);
        }
    }

    /**
     * For each module: recovers deleted selected columns and applies column changes in a
     * transaction with the configured timeout, imports the data and marks the module
     * new-column-done. A final transaction updates lookups and starts any modules still awaiting
     * their first fetch.
     */
    public void doNewColImport(ZDBRequest req) throws Exception {
        // Reads the timeout from the global setting crm.newcol.transaction_timeout, defaulting to
        // 14400, and passes it to the transaction call.
        int newColTransactionTimeOut = Integer.valueOf(ZDBGlobalSettings.get("crm.newcol.transaction_timeout", "14400"));
        ArrayList<Object[]> lookupList = new ArrayList<>();
        for (String module : toImportModules) {
            ZRZohoCRMModuleInfo crmModInfo = moduleFieldsMap.get(module);
            long objId = crmModInfo.getObjId();
            TransactionUtil.invokeInTransaction(new TransactionUtil.InvokeInsideTransaction () {
                public boolean executeCode(Object callBackData) throws Exception {
                    recoverDelColumnsInNewColImport(req,crmModInfo.usrSelFields,crmModInfo.getObjId());
                    ConnectorColumnModification ccm = new ConnectorColumnModification(crmModInfo.getObjId(), req, crmModInfo.getFieldsMapForColMod(), null, dbInfo.getConnServiceName());
                    ccm.doModColProcess();
                    return true;
                }
            }, null, newColTransactionTimeOut);
            importDataInTable(module,objId);
            lookupList.addAll(crmModInfo.lookupInfo);
            ConnectorUtil.updConnModStatusInNewTxn(crmModInfo.getModuleInfoId(), MOD_NEW_COL_SUCCESS);
        }
        // Lookups from all processed modules are updated together, then new modules are started in
        // the same transaction.
        TransactionUtil.invokeInTransaction(new TransactionUtil.InvokeInsideTransaction () {
            public boolean executeCode(Object callBackData) throws Exception {
                updateLookupDet(req, lookupList);
                initiateNewModsIfNeeded();
                return true;
            }
        }, null, 14400000);
    }

    /**
     * Collects running modules still in the not-initiated status and starts BULKFETCH jobs with
     * the new-module monitor. When there are none, the success operations for flow 2 run instead.
     */
    public void initiateNewModsIfNeeded() throws Exception {
        HashMap<String, ArrayList<String>> hm = new HashMap<>();
        for( String module : dbInfo.getRunningModsList() ) {
            if((int)dbInfo.getModDetsArr(module)[1] == MOD_NOT_INITIATE_STATUS) {
                hm.put(module, dbInfo.getSelFieldsList(module));
            }
        }
        if(!hm.isEmpty()) {
            initiateDataFetchForModules(req,hm, "BULKFETCH");
            addNewModMonitorSch();
        } else {
            doPostSchedulerSuccessOperations(req, 2);
        }
    }

    /**
     * Applies column changes for every module being synced in one transaction. For each module it
     * first checks whether selected columns were deleted (with the connector failure count), then
     * deletes columns and changes columns.
     */
    public void doColModification() throws Exception {
        // Reads the timeout from zohocrm.sync.transaction_timeout, defaulting to 14400.
        int syncTransactionTimeOut = Integer.valueOf(ZDBGlobalSettings.get("zohocrm.sync.transaction_timeout", "14400"));
        TransactionUtil.invokeInTransaction(new TransactionUtil.InvokeInsideTransaction() {
            public boolean executeCode(Object callBackData) throws Exception {
                ArrayList<String> selMods = dbInfo.getSelModList();
                for (int k = 0; k < selMods.size(); k++) {
                    String module = selMods.get(k);
                    if (toImportModules.contains(module)) {
                        ZRZohoCRMModuleInfo crmModInfo = moduleFieldsMap.get(module);
                        ConnectorColumnModification colMod = new ConnectorColumnModification(crmModInfo.getObjId(), req, crmModInfo.getFieldsMapForColMod());
                        colMod.checkAndThrowIfSelColDeleted(dbInfo.getSelFieldsList(module),dbInfo.getFailureCount());
                        colMod.doDelColProcess();
                        colMod.doModColProcess();
                    }
                }
                return true;
            }
        }, syncTransactionTimeOut);
    }

    /**
     * For each module, reads the CSV header of the first file in its data directory. It builds the
     * module info object from the header, the module JSON, the module id and the org value, then
     * processes the selected fields for the current mode and writes the corrected header back to
     * the files. An empty directory throws EMPTY_CSV_ZIP with the support mail address.
     */
    private void parseAndProcessFields() throws Exception {
        String orgLocale = ZRZohoCRMUtil.getOrgCurrency(req);
        for (String modId : toImportModules) {
            File modDir = getModuleDataDir(modId, mode);
            // The data directory depends on the mode, so the method must use the same mode as
            // downloadZCRMData.
            String[] files = modDir.list();
            if(files.length==0) {
                throw new ZDBException(ZRZohoCRMErrorCodes.EMPTY_CSV_ZIP, new Object[]{ZADomainAPI.getDefaultInst(req).getSupportMailId(req)},null,new Object[]{dbInfo.getDBID(),modId});
            } else {
                // Only the first listed file's header is read, so it stands for every page file in
                // the directory.
                File modFile = new File(modDir.getAbsolutePath()+File.separator+files[0]);
                JSONObject modDets = usrModInfo.get(modId);
                try( BufferedReader br = new BufferedReader(new FileReader(modFile)) ) {
                    CSVParser cp = new CSVParser(br);
                    String[] colName = cp.getLine();
                    // Keys 0 to 3 carry the header row, the module JSON, the module id and the org
                    // value to the module info constructor.
                    HashMap<Integer, Object> colNameTypeMap = new HashMap<>();
                    colNameTypeMap.put(0, colName);
                    colNameTypeMap.put(1, modDets);
                    colNameTypeMap.put(2, modId);
                    colNameTypeMap.put(3, orgLocale);
                    ArrayList<String> selFieldList = dbInfo.getSelFieldsList(modId);
                    ZRZohoCRMModuleInfo cmi = new ZRZohoCRMModuleInfo(dbInfo.getConnectorDBInfoId(), selFieldList, dbInfo.getModDetsArr(modId), colNameTypeMap, req);
                    cmi.processSelectedFields(mode);
                    cmi.setLabel(modId);
                    // Writes the processed header into the module directory before import, so
                    // import column names match the table columns.
                    cmi.writeProperHeaderToFile(modDir);
                    moduleFieldsMap.put(modId, cmi);
                    cmi.logModuleInfo();
                }
            }
        }
    }

    /**
     * For each module: applies column changes in one transaction, imports the data, then marks the
     * module imported in a second transaction. The same transaction turns off is.cleanup.enabled
     * if it was on, updates lookups for every module processed so far and marks the DB config
     * modified.
     */
    private void importInitialData(ZDBRequest req) throws Exception {
        int initialTransactionTimeOut = Integer.valueOf(ZDBGlobalSettings.get("crm.initial.transaction_timeout", "14400"));
        ArrayList<Object[]> lookupList = new ArrayList<>();
        for (int i = 0; i < toImportModules.size(); i++) {
            String module = toImportModules.get(i);
            ZRZohoCRMModuleInfo crmModInfo = moduleFieldsMap.get(module);
            HashMap<String, Object[]> engNameVsFieldDetsMap = crmModInfo.getFieldsMapForColMod();
            ViewConfig vc = ZDBCacheAPI.getConfig(crmModInfo.getObjId(), req);
            // A missing property counts as cleanup disabled, and any case of "true" counts as
            // enabled.
            String propVal = vc.getViewProp( "is.cleanup.enabled");
            boolean isCleanupEnabled = (null == propVal) ? false : propVal.equalsIgnoreCase("true");
            TransactionUtil.invokeInTransaction(new TransactionUtil.InvokeInsideTransaction() {
                public boolean executeCode(Object callBackData) throws Exception {
                    ConnectorColumnModification zCRMcolmod = new ConnectorColumnModification(crmModInfo.getObjId(), req, engNameVsFieldDetsMap, null, dbInfo.getConnServiceName());
                    zCRMcolmod.doModColProcess();
                    return true;
                }
            }, null, initialTransactionTimeOut);
            importDataInTable(module,crmModInfo.getObjId());
            lookupList.addAll(crmModInfo.lookupInfo);
            // The lookup list grows module by module, so each commit also covers lookups from
            // modules imported earlier in the loop.
            TransactionUtil.invokeInTransaction(new TransactionUtil.InvokeInsideTransaction() {
                public boolean executeCode(Object callBackData) throws Exception {
                    ConnectorUtil.updConnModStatus( crmModInfo.getModuleInfoId(), MOD_IMPORTED_STATUS);
                    if (isCleanupEnabled){
                        AdminAction.addViewProps( "is.cleanup.enabled", "false", crmModInfo.getObjId(), req);
                    }
                    updateLookupDet(req, lookupList);
                    ZDBCacheAPI.setDBConfigModified(dbInfo.getDBID(), req);
                    return true;
                }
            }, null, initialTransactionTimeOut);
        }
    }

    /**
     * Imports every file in the module's data directory into the table. Existing modules in sync
     * (mode 2) and all new-column imports (mode 3) set the request attribute ZDBEXCOLLIST before
     * importing. Column details are saved after imports in modes 1 and 3 and for new modules in
     * mode 2.
     */
    private void importDataInTable(String module, long objId) throws Exception {
        File modDataDir = getModuleDataDir(module, mode);
        ZRZohoCRMModuleInfo crmModInfo = moduleFieldsMap.get(module);
        // A module still in the not-initiated status is new and is imported with import mode 1.
        boolean isNewMod = crmModInfo.getModuleStatus() == MOD_NOT_INITIATE_STATUS;
        ImportConfig ic = getImpConfig(modDataDir, crmModInfo);
        // ZDBEXCOLLIST is taken from entry 6 of the module's MODULEDETAILS row when it is set.
        // Otherwise it is the display name of the module's Id field.
        if( (mode == 2 && !isNewMod) || mode == 3 ) {
            if( ZRZohoCRMUtil.MODULEDETAILS.containsKey(module) && ZRZohoCRMUtil.MODULEDETAILS.get(module)[6] != null ) {
                String[] str = (String[]) ZRZohoCRMUtil.MODULEDETAILS.get(module)[6];
                req.setAttribute("ZDBEXCOLLIST", str);
            } else {
                String[] str = {crmModInfo.getFieldInfo("Id").getZRDisplayName()};
                req.setAttribute("ZDBEXCOLLIST", str);
            }
        }
        LOGGER.log(Level.INFO, "Zoho CRM : Import has more pages for dbid : {0} , entity : {1} , no. of files : {2} , importmode : {3}", new Object[]{dbInfo.getDBID(), module, modDataDir.list().length, mode});
        // For example, with mode 2 and a new module, the files are imported with mode 1, no
        // ZDBEXCOLLIST is set and column details are saved afterwards.
        existImportWithNewTxnForAllFiles(req, ic, objId, modDataDir.list(), isNewMod ? 1 : mode, module);
        if( mode == 1 || mode == 3 || ( mode == 2 && isNewMod) ) {
            TransactionUtil.invokeInNewTransaction(new TransactionUtil.InvokeInsideTransaction() {
                public boolean executeCode(Object callBackData) throws Exception {
                    crmModInfo.updateColDetailsInfoInDB();
                    return true;
                }
            }, null);
        }
        LOGGER.log(Level.INFO, "Zoho CRM : Import Process completed for view = {0} and dbId = {1} , importmode : {2}", new Object[]{module, dbInfo.getDBID(),mode});
    }

    /**
     * Rewrites each lookup entry with the field's display name in place of its API name (index 4),
     * using the module at index 3. It then applies them with the object ids of all parsed modules.
     * An empty lookup list or an empty module map does nothing.
     */
    private void updateLookupDet(ZDBRequest req, ArrayList<Object[]> lookupList) throws Exception {
        if(!lookupList.isEmpty() && !moduleFieldsMap.isEmpty()) {
            ArrayList<Object[]> newLookupList = new ArrayList<>();
            HashMap<String, Long> entityVsObjId = new HashMap<>();
            ArrayList<Long> objIds = new ArrayList<>();
            for (Map.Entry<String, ZRZohoCRMModuleInfo> module: moduleFieldsMap.entrySet()) {
                long objId = module.getValue().getObjId();
                entityVsObjId.put(module.getKey(), objId);
                objIds.add(objId);
            }
            for (Object[] objArr : lookupList) {
                String apiName = (String)objArr[4];
                String modName = (String)objArr[3];
                ZRZohoCRMModuleInfo modInfo = moduleFieldsMap.get(modName);
                // When the module was not parsed in this run or lacks the field, the API name is
                // kept.
                String dispName = ( modInfo != null && modInfo.fieldIsPresent(apiName) ) ? modInfo.getFieldInfo(apiName).getZRDisplayName() : apiName;
                Object[] newArr = new Object[]{objArr[0],objArr[1],objArr[2],objArr[3],dispName};
                newLookupList.add(newArr);
            }
            // Only modules in moduleFieldsMap supply object ids, so lookups can resolve only
            // against modules parsed in this run.
            ConnectorLookup connLookup = new ConnectorLookup(req, dbInfo.getDBID(), newLookupList, entityVsObjId, objIds);
            connLookup.updateLookupInfo();
        }
    }

    /**
     * Polls the job of each module in toImportModules and saves each status. FAILURE throws at
     * once, and any other non-COMPLETED state sets hasMoreRecords. Only when every job is complete
     * are the results stored in DFS and next pages checked. It returns true when at least one job
     * is complete.
     */
    public boolean checkDownloadStatus() throws Exception {
        boolean downloadState = false;
        ArrayList<String> completedModList = new ArrayList<>();
        // For example, with three modules where two are COMPLETED and one is running,
        // hasMoreRecords becomes true, nothing is stored and the next run polls all three again.
        for(String modId : toImportModules) {
            Long id = (Long)dbInfo.getModDetsArr(modId)[CONN_MOD_CRM_DFSID];
            JSONObject dataJSON = ZRZohoCRMUtil.checkDownloadStatus(req,id);
            downloadStateJSON.put(modId, dataJSON);
            String state = dataJSON.getString("state");
            downloadState |= state.equals("COMPLETED");
            if(state.equals("COMPLETED")) {
                completedModList.add(modId);
            } else if( state.equals("FAILURE")) {
                throw new ZDBException(ZRZohoCRMErrorCodes.CRM_CONNECTION_FAILED, null, null, new Object[]{});
            } else {
                hasMoreRecords = true;
            }
        }
        // Results are written to DFS only after every job is complete, so a partial run never
        // stores one module's page without the others.
        if(!hasMoreRecords) {
            for( String modId : completedModList) {
                downalodZCRMDataAndWriteInDFS(modId);
            }
            checkAndInitiateBulkData();
        }
        return downloadState;
    }

    /**
     * Creates the download directory. For each module, it streams every DFS file recorded for that
     * module and unzips its CSVs into the module directory for the current mode, so all pages of a
     * module end up together.
     */
    private void downloadZCRMData() throws Exception {
        createDownloadDir();
        for (String modId : toImportModules) {
            File modDir = createAndGetModDataDir(modId, mode);
            long objId = (Long)dbInfo.getModDetsArr(modId)[2];
            long connModId = (Long)dbInfo.getModDetsArr(modId)[0];
            ArrayList<Long> dfsList = ConnectorUtil.getDFSIDForConnModIdList(connModId);
            for( Long dfsId : dfsList ) {
                String zsoid = ZDBServiceOrgAPI.getZsoidFromDbid(dbInfo.getDBID()).toString();
                DataObject data = DFSUtil.fetchDFSDOById(dfsId, dbInfo.getDBID(), objId, zsoid);
                Row dfsRow = data.getFirstRow("ZDBDFSFileConfig");
                // On-premise builds skip a DFS entry whose local file path (row column 5) no
                // longer exists. Cloud builds validate the operation for the object instead.
                if( ZDBUtil.IS_ONPREMISE_BUILD ) {
                    if(!new File((String)dfsRow.get(5)).exists())
                        continue;
                } else {
                    DFSUtil.checkValidOperation(dfsRow, objId, data, req);
                }
                InputStream is = DFSUtil.readFromDFSAndGetInputStream(dfsRow);
                ConnectorUtil.writeZIPAndExtractCSVFilesToDir(is, modDir);
            }
        }
    }

    /**
     * Fetches the finished job's result, using the id at CONN_MOD_CRM_DFSID, and stores it in DFS,
     * then records the new DFS id against the module. On-premise builds also pass the module data
     * directory, and cloud builds pass null.
     */
    private void downalodZCRMDataAndWriteInDFS(String modId) throws Exception {
        long jobId = (Long)dbInfo.getModDetsArr(modId)[CONN_MOD_CRM_DFSID];
        long objId = (Long)dbInfo.getModDetsArr(modId)[2];
        long connModId = (Long)dbInfo.getModDetsArr(modId)[0];
        File modDir = null;
        if( ZDBUtil.IS_ONPREMISE_BUILD ) {
            modDir = createAndGetModDataDir(modId, mode);
        }
        Long dfsId = ZRZohoCRMUtil.getDataAndStoreInDFS(req, jobId, objId, dbInfo.getDBID(), modDir);
        // Each completed page adds one entry to the module's DFS list, and downloadZCRMData later
        // reads all of them.
        ConnectorUtil.insConnModDFSList(connModId, dfsId, 0, null ,null);
        LOGGER.log(Level.INFO,"Data Fetched For Module {0}, DFSID {1}", new Object[]{modId, dfsId});
    }

    /**
     * Returns true only if every running module's status is one of the given values. With no
     * running modules it returns true.
     */
    public boolean checkFetchStatus(Integer... arr) throws Exception {
        Map<String, Object[]> modInfo = dbInfo.getRunningModsMap();
        List<Integer> state = Arrays.asList(arr);
        for( Map.Entry<String, Object[]> entry : modInfo.entrySet()) {
            int status = (int) entry.getValue()[1];
            LOGGER.log(Level.INFO, "CRM STATUS : {0}", new Object[]{status});
            if(!state.contains(status)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Adds a one-minute schedule keyed by the connector id for the new-column monitor, run as the
     * account admin of the DB.
     */
    public void addNewColMonitorSch() throws Exception {
        ZDBSchedulerUtil.updateSchedule(String.valueOf(dbInfo.getConnectorDBInfoId()), "java.lang.Long",
                "1_Minutes", ((ZRZohoCRMCommonInfo)info).getNewColMonitorDetails(), true, null, ZDBZIDUtil.getZUIDofAccountAdminFromDBID(dbInfo.getDBID(), null), null, true,
                ZRNewSchedulerConstants.ZR_TASK_CONNECTOR_THREADPOOL_NAME);
    }

    /**
     * Setting the interval to "none" with the same task details switches off the sync monitor
     * schedule.
     */
    public void removeUpdateDataMonitorSch() throws Exception {
        ZDBSchedulerUtil.updateSchedule(String.valueOf(dbInfo.getConnectorDBInfoId()), "java.lang.Long",
                "none", ((ZRZohoCRMCommonInfo) info).getSyncUpdateMonitorDetails(), true, null, ZDBZIDUtil.getZUIDofAccountAdminFromDBID(dbInfo.getDBID(), null), null, true,
                ZRNewSchedulerConstants.ZR_TASK_CONNECTOR_THREADPOOL_NAME);
    }

    /**
     * Adds a one-minute new-module monitor schedule with the admin ZUID and ISNEWMODSCH "true" as
     * extra parameters.
     */
    public void addNewModMonitorSch() throws Exception {
        HashMap<String, String[]> addtnlParamsMap = new HashMap<>();
        addtnlParamsMap.put("ZUID", new String[] {String.valueOf(dbInfo.getConnAdminZUID()),"java.lang.Long"});
        addtnlParamsMap.put("ISNEWMODSCH", new String[] {"true","java.lang.String"});
        ZDBSchedulerUtil.updateScheduleWithAddtnlParams(String.valueOf(dbInfo.getConnectorDBInfoId()), "java.lang.Long",
                "1_Minutes", ((ZRZohoCRMCommonInfo)info).getNewModMonitorDetails(), true, null, addtnlParamsMap, false, null,
                ZRNewSchedulerConstants.ZR_TASK_CONNECTOR_THREADPOOL_NAME);
    }

    /**
     * Throws CRM_SYNC_NOT_NOTIFIED once the last fetch time plus the service's wait interval has
     * been reached, after removing the monitor schedule for the mode. For example, a last fetch at
     * 1,000,000 with a 600,000 ms interval fails from 1,600,000 on.
     */
    public void checkAndThrowIfTimeout(int mode) throws Exception {
        long lastFetchTime = dbInfo.getLastFetchTime();
        if( (lastFetchTime + ((ZRZohoCRMCommonInfo)info).getSyncWaitTimeInterval(dbInfo.getConnServiceName())) <= System.currentTimeMillis() ) {
            if( mode==1 ) {
                removeInitialSch();
            } else if( mode==2 ) {
                removeUpdateDataMonitorSch();
            } else if ( mode == 3 ){
                removeNewColMonitorSch();
            } else if ( mode == NEW_MOD_MODE ){
                removeNewModMonitorSch();
            }
            throw new ZDBException(ZRZohoCRMErrorCodes.CRM_SYNC_NOT_NOTIFIED,new Object[]{ZADomainAPI.getProductName(req)}, null, new Object[]{dbInfo.getDBID()});
        }
    }

    /**
     * Prefers the modules added during this run. Without any, it falls back to the base class list
     * for the new-module and new-column flows.
     */
    public ArrayList<String> getNewModsToDelOnSyncFailure(){
        return newModules != null && !newModules.isEmpty() ? new ArrayList<String>(newModules.keySet()) : getNewModsToDelOnNewModOrNewColFlow();
    }

    /**
     * Removes the initial, sync, new-column and new-module schedules in one new transaction, so
     * they are removed together.
     */
    public void removeCRMSchedulesInNewTxn() throws Exception {
        TransactionUtil.invokeInNewTransaction(new TransactionUtil.InvokeInsideTransaction() {
            public boolean executeCode(Object callBackData) throws Exception {
                removeInitialSch();
                removeSyncSch();
                removeNewColMonitorSch();
                removeNewModMonitorSch();
                return true;
            }
        }, null);
    }

    /**
     * Checks that re-authentication is allowed and that read-only mode is off. On-premise builds
     * store the decrypted REFRESHTOKEN parameter. Cloud builds put the stored token in the
     * request, obtain and store a new one, then revoke through the request.
     */
    public void internalReauthenticate(ZDBRequest req) throws Exception{
        checkifReAuthAllowed();
        ConnectorUtil.checkNThrowIfROModeEnabled();
        if( ZDBUtil.IS_ONPREMISE_BUILD ) {
            ZRZohoCRMUtil.updateRefreshToken(dbInfo.getConnectorDBInfoId(), EARUtil.decrypt(req.getRequiredParam("REFRESHTOKEN")));
        } else {
            String clientId = info.getConsumerKey(dbInfo.getConnServiceName());
            req.setAttribute("REFRESHTOKEN", ((ZRZohoCRMDBInfo) dbInfo).getRefreshToken());
            String refreshToken = ZRZohoCRMUtil.getRefreshTokenForUser(req, clientId);
            ZRZohoCRMUtil.updateRefreshToken(dbInfo.getConnectorDBInfoId(), refreshToken);
            // Revocation runs after the new token is stored, so a failed revoke still leaves the
            // new token saved.
            ZRZohoCRMUtil.revokeRefreshToken(req);
        }
    }

    /**
     * Interval "none" switches off the new-column monitor.
     */
    public void removeNewColMonitorSch() throws Exception {
        ZDBSchedulerUtil.updateSchedule(String.valueOf(dbInfo.getConnectorDBInfoId()), "java.lang.Long",
                "none", ((ZRZohoCRMCommonInfo)info).getNewColMonitorDetails(), true, null, ZDBZIDUtil.getZUIDofAccountAdminFromDBID(dbInfo.getDBID(), null), null, true,
                ZRNewSchedulerConstants.ZR_TASK_CONNECTOR_THREADPOOL_NAME);
    }

    /**
     * Interval "none" switches off the new-module monitor.
     */
    public void removeNewModMonitorSch() throws Exception {
        ZDBSchedulerUtil.updateSchedule(String.valueOf(dbInfo.getConnectorDBInfoId()), "java.lang.Long",
                "none", ((ZRZohoCRMCommonInfo)info).getNewModMonitorDetails(), true, null, ZDBZIDUtil.getZUIDofAccountAdminFromDBID(dbInfo.getDBID(), null), null, true,
                ZRNewSchedulerConstants.ZR_TASK_CONNECTOR_THREADPOOL_NAME);
    }

    /**
     * Returns the running modules that have a MODULEDETAILS entry, with their detail arrays.
     */
    public HashMap<String,Object[]> runningStdMods() {
        HashMap<String,Object[]> hm = new HashMap<>();
        for(Map.Entry<String,Object[]> entry : dbInfo.getRunningModsMap().entrySet()) {
            if(ZRZohoCRMUtil.MODULEDETAILS.containsKey(entry.getKey())) {
                hm.put(entry.getKey(),entry.getValue());
            }
        }
        return hm;
    }

    /**
     * Returns the selected module-to-fields entries for modules that have a MODULEDETAILS entry.
     */
    public HashMap<String,ArrayList<String>> getSelModFieldsMap(){
        HashMap<String,ArrayList<String>> hm = new HashMap<>();
        for(Map.Entry<String,ArrayList<String>> entry : dbInfo.getSelModFieldsMap().entrySet()) {
            if(ZRZohoCRMUtil.MODULEDETAILS.containsKey(entry.getKey())) {
                hm.put(entry.getKey(),entry.getValue());
            }
        }
        return hm;
    }

    /**
     * Restarts the initial import: gets tokens and user, reloads metadata, updates the last fetch
     * time, starts BULKFETCH jobs for every selected module and its stored fields, then runs the
     * base logic.
     */
    @Override
    public void reInitialSetup(ZDBRequest req) throws Exception {
        initialize(req);
        setModulesAndFields();
        updateConnectorDBLastFetchTime();
        initiateDataFetchForModules(req, dbInfo.getSelModFieldsMap(), "BULKFETCH");
        super.reInitialSetup(req);
    }

    @Override
    public void adminTakeOverPreScheduleOperations(ZDBRequest req) throws Exception {
        super.adminTakeOverPreScheduleOperations(req);
    }

    /**
     * Same lookup as storeInitialInfo, but the fallback uses getRequiredParam, so a missing value
     * fails.
     */
    public String getSchTime(ZDBRequest req) {
        String schTime = req.getParam("SCHEDULETIME");
        if( schTime == null ) {
            schTime = req.getRequiredParam("ZOHO_SYCN_SCH_NAME");
        }
        return schTime;
    }

    /**
     * Returns the org id as a string. A null orgId gives "null".
     */
    public String getUniqueClientId() {
        return orgId+"";
    }

    /**
     * Lets the transaction callback in handleModuleSelDeSel reach the Connector implementation.
     * Calling handleModuleSelDeSel there would run this override again.
     */
    private void handleSuperClassMethodInNewTransaction(ZDBRequest req, Connector connector, Map<String, JSONDefaultLoader.Module> modvsDetails, HashMap<String,String> modIdVsDispNameMap, Object copyGObj, boolean writeInAudit) throws Exception {
        super.handleModuleSelDeSel(req,connector,modvsDetails,modIdVsDispNameMap,copyGObj,writeInAudit);
    }

    /**
     * Runs the base selection handling in one new transaction. In a second one it creates tables
     * and rows for newly selected custom modules, adds CRM module rows for other new modules, and
     * deletes custom modules that are deselected or gone from the CRM. It also has the standard
     * modules checked against the CRM, then reloads dbInfo and rebuilds toImportModules.
     */
    @Override
    public void handleModuleSelDeSel(ZDBRequest req, Connector connector, Map<String, JSONDefaultLoader.Module> modvsDetails, HashMap<String,String> modIdVsDispNameMap, Object copyGObj, boolean writeInAudit) throws Exception {
        // The suffix string is computed once, outside the transactions, and added to each new
        // custom table's display name.
        String concatStr = getConcatStringForModRename();
        TransactionUtil.invokeInNewTransaction(new TransactionUtil.InvokeInsideTransaction () {
            public boolean executeCode(Object callBackData) throws Exception {
                handleSuperClassMethodInNewTransaction(req,connector,modvsDetails,modIdVsDispNameMap,copyGObj,writeInAudit);
                return true;
            }
        }, null);
        TransactionUtil.invokeInNewTransaction(new TransactionUtil.InvokeInsideTransaction () {
            public boolean executeCode(Object callBackData) throws Exception {
                // Custom modules are selected modules that are neither running nor in
                // MODULEDETAILS.
                ArrayList<String> custMod = new ArrayList<>();
                for(String mod : dbInfo.getSelModList()) {
                    if( !dbInfo.getRunningModsList().contains(mod) && !ZRZohoCRMUtil.MODULEDETAILS.containsKey(mod) ){
                        custMod.add(mod);
                    }
                }
                if(newModules == null) {
                    newModules = new HashMap<>();
                }
                ArrayList<Object[]> crmModInfo = new ArrayList<>();
                if( !custMod.isEmpty() ) {
                    long cvObjid = ConnectorUtil.getObjIdForEntityName("$$CustomModule$$", info.getTemplateId(dbInfo.getConnServiceName()) );
                    ArrayList<String> custModList = getTempViewNames(custMod);
                    LinkedHashMap<String, Long> map = ZDBCopyReportUtil.copyRepetitiveViewsForInteg(info.getTemplateId(dbInfo.getConnServiceName()), dbInfo.getDBID(), req, cvObjid, custModList, dbInfo.getConnSuffix());
                    Iterator<Map.Entry<String, Long>> iter = map.entrySet().iterator();
                    // Pairs each custom module with the next copied view in insertion order,
                    // recording its object id in newModules.
                    for (String custModId : custMod) {
                        Map.Entry<String, Long> e = iter.next();
                        newModules.put(custModId, e.getValue());
                    }
                    ArrayList<Long> custObjIds = new ArrayList<>(map.values());
                    HashMap<String,String> modVsTableName = new HashMap<>();
                    long initTime = System.currentTimeMillis();
                    ArrayList<Object[]> modInfo = new ArrayList<>();
                    for (int i = 0; i<custMod.size(); i++) {
                        Long objId = custObjIds.get(i);
                        ViewConfig vc = ZDBCacheAPI.getConfig(objId, req);
                        modVsTableName.put(custMod.get(i), vc.getDisplayName());
                        String modId = custMod.get(i);
                        long connModInfoId = ZDBMetaDataUtil.getNextSeqGenValue("ConnectorModuleInfo.CONNMODINFOID");
                        AdminAction.addViewProps("zdb.system.table", "true", objId, req);
                        Object[] entArr = new Object[] { connModInfoId, dbInfo.getConnectorDBInfoId(), 0, objId, initTime, modId };
                        modInfo.add(entArr);
                        String crmModId = usrModInfo.get(modId).getString("id");
                        Object[] crmEntArr = new Object[]{connModInfoId,0L, crmModId, null};
                        crmModInfo.add(crmEntArr);
                        // Renames the copy to the CRM display name plus suffix, without "$$"
                        // markers. That differs from storeInitialInfo, whose names are replaced
                        // later.
                        MetaDataAction.renameObject(objId, modIdVsDispNameMap.get(modId)+concatStr,null,System.currentTimeMillis(),req,false);
                    }
                    ConnectorUtil.insConnectorModInfo(modInfo);
                    // Reloads module details so the non-custom loop below can read the rows just
                    // inserted.
                    dbInfo.loadModDetails();
                }
                // New modules that are not custom already have module rows and only need their CRM
                // module row.
                for(String modId : newModules.keySet()) {
                    if( !custMod.contains(modId) ) {
                        Long connModInfoId = (long) dbInfo.getModDetsArr(modId)[0];
                        String crmModId = String.valueOf(usrModInfo.get(modId).get("id"));
                        Object[] crmEntArr = new Object[]{connModInfoId, 0L, crmModId, null};
                        crmModInfo.add(crmEntArr);
                    }
                }
                if( !crmModInfo.isEmpty() ) {
                    ZRZohoCRMUtil.insertZCRMModConnInfo(crmModInfo);
                }
                ArrayList<Long> objsToDel = new ArrayList<>();
                ArrayList<String> modsToDel = new ArrayList<>();
                List<String> modulesFromCRM = new ArrayList<>(usrModInfo.keySet());
                for( Map.Entry<String, Object[]> entry : dbInfo.getRunningModsMap().entrySet() ){
                    String mod = entry.getKey();
                    long objId = (long) entry.getValue()[2];
                    // Only non-standard modules are deleted here, either when they are no longer
                    // selected or no longer returned by the CRM.
                    if( !ZRZohoCRMUtil.MODULEDETAILS.containsKey(mod) && (  !dbInfo.getSelModList().contains(mod) || !modulesFromCRM.contains(mod)  ) ) {
                        objsToDel.add(objId);
                        modsToDel.add(mod);
                    }
                }
                ConnectorUtil.delConnMods( req, objsToDel, dbInfo.getConnectorDBInfoId(), modsToDel, dbInfo.getDBID() );
                Iterator<Map.Entry<String, Object[]>> curModsItr = runningStdMods().entrySet().iterator();
                // Standard running modules are handed to splitNDelModules with the list of modules
                // that the CRM still returns.
                splitNDelModules(req, curModsItr, modulesFromCRM, true);
                // Reloads the connector info and module details, then recomputes toImportModules
                // for the current mode, so later steps see the final module set.
                dbInfo.processDBInfo();
                dbInfo.loadModDetails();
                setToImportModules();
                return true;
            }
        }, null);
    }

    /**
     * Cloud builds revoke the stored refresh token after the connector is deleted.
     */
    public void doPostDeleteConnectorOperations() throws Exception {
        if( !ZDBUtil.IS_ONPREMISE_BUILD ) {
            String refreshToken = ((ZRZohoCRMDBInfo)dbInfo).getRefreshToken();
            req.setAttribute("REFRESHTOKEN",refreshToken);
            ZRZohoCRMUtil.revokeRefreshToken(req);
        }
    }

    /**
     * Clears the stored refresh token to an empty string.
     */
    public void updatePostAdminTakeOverOrCopyDBWithConnQry() throws Exception {
        ZRZohoCRMUtil.updateRefreshToken(dbInfo.getConnectorDBInfoId(),"");
    }

    /**
     * After a successful admin takeover, the CRM is notified with the DB id. Failures are only
     * logged.
     */
    @Override
    public void handleAdminTakeOverSuccess(ZDBRequest req) throws Exception {
        super.handleAdminTakeOverSuccess(req);
        notifyZCRM(req,dbInfo.getDBID());
    }

    /**
     * After the base swap logic, the stored refresh token is cleared to an empty string.
     */
    @Override
    public void handleConnectorSwap(Long adminZuId, ZDBRequest req) throws Exception {
        super.handleConnectorSwap(adminZuId, req);
        ZRZohoCRMUtil.updateRefreshToken(dbInfo.getConnectorDBInfoId(),"");
    }

    /**
     * Fills derived columns after an import in one new transaction: activity relations and flags
     * when an activity module is syncing, product names when an inventory module is syncing,
     * campaign member names and lead status when a member module is syncing, and owner names for
     * all modules.
     */
    public void updateExtraFields() throws Exception {
        // A global per-user setting can switch this step off entirely.
        if( ZDBGlobalSettings.isNewImplmn(req.getZUID(), "zr.crm.update.extrafields.disabled") ) {
            return;
        }
        TransactionUtil.invokeInNewTransaction(new TransactionUtil.InvokeInsideTransaction () {
            public boolean executeCode(Object callBackData) throws Exception {
                if (isActivitiesModuleAdded()) {
                    updateEntityIdInActivityModuleTables();
                    updateActivityStatusInRelatedModules();
                }
                if (isInventoryModulesAdded()) {
                    updateProducNameInLineItems();
                }
                if ( isModuleSyncing("Campaign_Leads_Members") || isModuleSyncing("Campaign_Contacts_Members") ) {
                    updateCampaignMemberNames();
                    updateLeadNamesInMembers();
                    updateLeadActiveStatusInMemTbl();
                }
                // Owner names are updated on every run, whichever modules are syncing.
                updateDisplayName();
                return true;
            }
        }, null);
    }

    /**
     * For each activity module present, copies the What_Id column value into the LEADID,
     * ACCOUNTID, CONTACTID or POTENTIALID column. The target is chosen by the entity name in the
     * SEMODULE column. It then fills CONTACTID from the Who_Id column where CONTACTID is null.
     */
    private void updateEntityIdInActivityModuleTables() throws Exception {
        // The two arrays are paired by index: LEADID goes with "Leads", ACCOUNTID with "Accounts",
        // CONTACTID with "Contacts" and POTENTIALID with "Potentials".
        String[] relColNames = {"LEADID", "ACCOUNTID", "CONTACTID", "POTENTIALID"};
        String[] relColValues = {"Leads", "Accounts", "Contacts", "Potentials"};
        boolean isPGSQLBuild = ZDBGeneralUtil.isPGBuild();
        String entityNameColDispName = "SEMODULE";
        for( String activityMod : ACTIVITIES_MODULES ) {
            // An activity module without details is skipped.
            if( dbInfo.getModDetsArr(activityMod) == null) {
                continue;
            }
            Long objId = (Long) dbInfo.getModDetsArr(activityMod)[2];
            ViewConfig vc = ZDBCacheAPI.getConfig(objId, req);
            String activityModuleTableName = (String) vc.viewDet[0];
            String contactSEIDColDispName = (String) ZRZohoCRMUtil.getZDBCRMColumnDet("Who_Id",vc);
            String entityIdColName = (String) ZRZohoCRMUtil.getZDBCRMColumnDet("What_Id",vc);
            // For each related entity type, copy the entity id into that entity's id column
            if( entityNameColDispName != null && entityIdColName != null ) {
                // Column entries are looked up by lowercase display name, and element 1 is used as
                // the column name in the SQL.
                Object[] colDet1 = (Object[]) vc.allViewColLCaseDispNameMap.get(entityNameColDispName.toLowerCase());
                if( colDet1 != null && entityIdColName != null ) {
                    String entityNameColName = (String) colDet1[1];
                    StringBuilder formula = new StringBuilder("");
                    // One set expression is built per related column and joined with commas, so a
                    // single update writes all four columns.
                    for (int a = 0; a<relColNames.length; a++) {
                        Object[] colDet = (Object[]) vc.allViewColLCaseDispNameMap.get(relColNames[a].toLowerCase());
                        String relColName = (String) colDet[1];
                        formula.append(a> 0 ? "," : "");
                        formula.append(format(ZRZohoCRMUtil.ENTITY_UPDATE_FORMAT_BOTH_MYSQL_PGSQL,new Object[][]{{"COL_TO_BE_UPDATED",relColName},{"ENTITY_COL_NAME",entityNameColName},{"ENTITY_VAL",relColValues[a]},{"VAL_TO_BE_UPDATED",entityIdColName}}));
                    }
                    // Executed through the ZDBUpdateDerivedColumn query with the table name and
                    // the joined set string.
                    SQLQueryAPI.executeUpdate("ZDBUpdateDerivedColumn",new Object[][]{{"TABLE_NAME",activityModuleTableName},{"SETSTR",formula.toString()}},null);
                }
            }
            if( contactSEIDColDispName != null ) {
                Object[] colDet4 = (Object[]) vc.allViewColLCaseDispNameMap.get("contactid");
                if( contactSEIDColDispName != null && colDet4 != null) {
                    String contactSEIDColName = contactSEIDColDispName;
                    String contactIdColName = (String) colDet4[1];
                    // a = ifnull(a,b) or a = coalesce(a,b)
                    String formula2 = contactIdColName+"="+"ifnull("+contactIdColName+","+contactSEIDColName+")";
                    // PostgreSQL builds use coalesce in place of ifnull. Both keep an existing
                    // contact id and fall back to the Who_Id value.
                    if( isPGSQLBuild ) {
                        formula2 = contactIdColName+"="+"coalesce("+contactIdColName+","+contactSEIDColName+")";
                    }
                    SQLQueryAPI.executeUpdate("ZDBUpdateDerivedColumn",new Object[][]{{"TABLE_NAME",activityModuleTableName},{"SETSTR",formula2}},null);
                }
            }
        }
    }

    /**
     * Fills a SQL template with named values. ZDBException is thrown without a throws clause, so
     * it is unchecked. Any fill failure is reported as ZA_SQL_INJECTION_CODE.
     */
    public static String format(final Object[] compInfo, final Object[][] values) {
        try {
            return TemplateAPI.getFilledString(compInfo, null, values);
        }
        catch (final Exception ex) {
            throw new ZDBException(ZAErrorCodes.ZA_SQL_INJECTION_CODE, null, ex, new Object[0]);
        }
    }

    /**
     * For each standard module, each present activity module fills its matching "... Involved"
     * column (by its position in ACTIVITIES_MODULES), then the combined column is rebuilt.
     */
    private void updateActivityStatusInRelatedModules() throws Exception {
        // On-premise builds skip this update.
        if( ZDBUtil.IS_ONPREMISE_BUILD ) {
            return;
        }
        String[] activitiesInvolvedColNames = {"Tasks Involved","Events Involved","Calls Involved","Activities Involved" };
        Iterator<String> iter = ZRZohoCRMUtil.STANDARD_MOD.iterator();
        while (iter.hasNext()) {
            String modName = iter.next();
            if (dbInfo.getModDetsArr(modName) == null) {
                continue;
            }
            String tableName = getPhysicalTableNameForModule(modName);
            if( tableName == null){
                continue;
            }
            String idColDispName = "Id";
            String idColName = getColNameFromDispNameForModule(modName,idColDispName);
            for( String actModName : ACTIVITIES_MODULES ) {
                if( dbInfo.getModDetsArr(actModName) == null) {
                    continue;
                }
                // The column name is taken by position. For example, the module at index 1 of
                // ACTIVITIES_MODULES fills "Events Involved", so that list and this array must
                // keep the same order.
                String activityInvolvedColDispName = activitiesInvolvedColNames[ACTIVITIES_MODULES.indexOf(actModName)];
                String activityInvolvedColName = getColNameFromDispNameForModule(modName,activityInvolvedColDispName);
                String activityTableName = getPhysicalTableNameForModule(actModName);
                String relIdColName = getColNameFromDispNameForModule(actModName,idColDispName);
                // Marks rows of the module table whose id appears in the activity table's matching
                // column.
                updateActivityEntryInRelatedModules(tableName,activityInvolvedColName,activityTableName,relIdColName,idColName);
            }
            //Update the combined activities column from the tasks, events and calls columns
            String tasksInvolvedColId = getColNameFromDispNameForModule(modName,activitiesInvolvedColNames[0]);
            String eventsInvolvedColId = getColNameFromDispNameForModule(modName,activitiesInvolvedColNames[1]);
            String callsInvolvedColId = getColNameFromDispNameForModule(modName,activitiesInvolvedColNames[2]);
            String activitiesInvolvedColId = getColNameFromDispNameForModule(modName,activitiesInvolvedColNames[3]);
            String sql = SQLQueryAPI.getSQLString( "ZDBUpdateActivitiesInvolvedColumn", new Object[][]{{"TABLE_ID",tableName},{"ACTIVITIES_INVOLVED",activitiesInvolvedColId},{"TASKS_INVOLVED",tasksInvolvedColId},{"EVENTS_INVOLVED",eventsInvolvedColId},{"CALLS_INVOLVED",callsInvolvedColId}} );
            SQLQueryAPI.executeUpdate(sql,null);
        }
    }

    /**
     * Runs ZDBUpdateActivityInvolvedEntriesInRelatedModules. It updates the parent column of
     * tableToBeUpdated by matching compareColumnName against columnToTakeIds in tableToTakeIds.
     * updateLeadActiveStatusInMemTbl reuses it.
     */
    public static void updateActivityEntryInRelatedModules(String tableToBeUpdated, String columnToBeUpdated, String tableToTakeIds, String columnToTakeIds, String compareColumnName) throws Exception {
        SQLQueryAPI.executeUpdate("ZDBUpdateActivityInvolvedEntriesInRelatedModules", new Object[][]{{"PARENTTABLEID", tableToBeUpdated},{"CHILDTABLEID", tableToTakeIds},{"PARENTUPDATECOLID", columnToBeUpdated},{"PARENTLOOKUPCOLID",compareColumnName},{"CHILDLOOKUPCOLID",columnToTakeIds}}, null,true);
    }

    /**
     * Returns the physical table name, taken from viewDet[0] of the view config, or null when the
     * object id slot is null. The module must have detail entries.
     */
    private String getPhysicalTableNameForModule(String moduleId) throws Exception{
        Long objId = (Long) dbInfo.getModDetsArr(moduleId)[2];
        if(objId == null) {
            return null;
        }
        ViewConfig vc = ZDBCacheAPI.getConfig(objId, req);
        return (String) vc.viewDet[0];
    }

    /**
     * Resolves a display name to the physical column name by its lowercase form, so "Id" and "id"
     * match the same column. An unknown name makes the element lookup fail.
     */
    private String getColNameFromDispNameForModule(String moduleId, String colName) throws Exception{
        Long objId = (Long) dbInfo.getModDetsArr(moduleId)[2];
        ViewConfig vc = ZDBCacheAPI.getConfig(objId, req);
        Object[] viewColDet = (Object[]) vc.allViewColLCaseDispNameMap.get(colName.toLowerCase());
        return (String) viewColDet[1];
    }

    /**
     * Returns true as soon as any activity module passes isModuleSyncing.
     */
    public boolean isActivitiesModuleAdded() {
        boolean isAct = false;
        for( String mod : ACTIVITIES_MODULES ) {
            if(isAct |= isModuleSyncing(mod) ) {
                return isAct;
            }
        }
        return false;
    }

    /**
     * Returns true as soon as any module key of INVENTORY_REL_MODULES_MAP passes isModuleSyncing.
     */
    public boolean isInventoryModulesAdded() {
        boolean isAct = false;
        for( String mod : INVENTORY_REL_MODULES_MAP.keySet() ) {
            if(isAct |= isModuleSyncing(mod) ) {
                return isAct;
            }
        }
        return false;
    }

    /**
     * A module counts as syncing only when it is selected, has details, and has a status at or
     * above the imported status that is not the suspended status. This relies on the numeric order
     * of the status constants.
     */
    public boolean isModuleSyncing(String mod) {
        if( dbInfo.getSelModList().contains(mod) && dbInfo.getModDetsArr(mod) != null ) {
            int status = (int) dbInfo.getModDetsArr(mod)[1];
            // For example, a selected module in the imported status passes, while a module still
            // awaiting its first fetch sits below that status and does not.
            return status >= MOD_IMPORTED_STATUS && status != MOD_SUSPEND_STATUS;
        }
        return false;
    }

    /**
     * Copies the product name from the Products table into each syncing inventory module, joining
     * the Products id column to the inventory module's Product_Name id column. The name goes into
     * its Product_Name.Product_Name column.
     */
    public void updateProducNameInLineItems() throws Exception {
        if(!isModuleSyncing("Products")){
            return;
        }
        Long prdObjId = (Long) dbInfo.getModDetsArr("Products")[2];
        ViewConfig prdVC = ZDBCacheAPI.getConfig(prdObjId, req);
        String dispName = (String) ZRZohoCRMUtil.getZDBCRMColumnDet("Product_Name",prdVC);
        if( dispName == null ) {
            return;
        }
        String prdNameCol = dispName;//Product name
        // The Products id column is found by the lowercase display name "id".
        String prdIdColName = (String)((Object[])prdVC.allViewColLCaseDispNameMap.get("id"))[1]; //id col
        for( String invModule : INVENTORY_REL_MODULES_MAP.keySet() ) {
            if(!isModuleSyncing(invModule)){
                continue;
            }
            Long invModObjId = (Long) dbInfo.getModDetsArr(invModule)[2];
            ViewConfig invVC = ZDBCacheAPI.getConfig(invModObjId, req);
            String prdIdColNameInInv = (String)ZRZohoCRMUtil.getZDBCRMColumnDet("Product_Name",invVC);//Product name id
            String prdNameColInInv = (String)ZRZohoCRMUtil.getZDBCRMColumnDet("Product_Name.Product_Name",invVC);//Product name
            // Modules lacking either column are skipped.
            if( prdIdColNameInInv != null && prdNameColInInv != null ) {
                ConnectorUtil.updateExtraColDetInfo(prdVC.getTableName(), invVC.getTableName(), prdNameCol, prdNameColInInv, prdIdColName, prdIdColNameInInv, "");
            }
        }
    }

    /**
     * Copies the campaign name from Campaigns into each syncing campaign member module, joining on
     * the member module's Campaign_Name id column. The name goes into its
     * Campaign_Name.Campaign_Name column.
     */
    public void updateCampaignMemberNames() throws Exception {
        if( !isModuleSyncing( "Campaigns" ) ){
            return;
        }
        Long modObjId = (Long) dbInfo.getModDetsArr( "Campaigns" )[2];
        ViewConfig modVC = ZDBCacheAPI.getConfig(modObjId, req);
        String dispName = (String) ZRZohoCRMUtil.getZDBCRMColumnDet( "Campaign_Name", modVC);
        if( dispName == null ) {
            return;
        }
        String prdNameCol = dispName;// campaign name
        String prdIdColName = (String)((Object[])modVC.allViewColLCaseDispNameMap.get("id"))[1]; //campaign id
        String[] campRelModules = { "Campaign_Leads_Members", "Campaign_Contacts_Members" };
        for( String relMods : campRelModules ) {
            if( !isModuleSyncing(relMods) ){
                continue;
            }
            Long relModObjId = (Long) dbInfo.getModDetsArr(relMods)[2];
            ViewConfig invVC = ZDBCacheAPI.getConfig(relModObjId, req);
            String campaignIdStr = (String)ZRZohoCRMUtil.getZDBCRMColumnDet("Campaign_Name",invVC);//campaign name id
            String campaignNameStr = (String)ZRZohoCRMUtil.getZDBCRMColumnDet("Campaign_Name.Campaign_Name",invVC);//campaign name
            String prdIdColNameInInv = campaignIdStr;//campaign name id
            String prdNameColInInv = campaignNameStr;
            if( prdIdColNameInInv != null && prdNameColInInv != null ) {
                ConnectorUtil.updateExtraColDetInfo(modVC.getTableName(), invVC.getTableName(), prdNameCol, prdNameColInInv, prdIdColName, prdIdColNameInInv, "");
            }
        }
    }

    /**
     * Copies the first and last names from Leads into the lead members module, joining on its
     * Lead_Name column. The values go into its "lead first name" and "lead last name" columns. A
     * name column missing in Leads is skipped.
     */
    public void updateLeadNamesInMembers() throws Exception {
        if( !isModuleSyncing( "Leads" ) ){
            return;
        }
        Long modObjId = (Long) dbInfo.getModDetsArr( "Leads" )[2];
        ViewConfig modVC = ZDBCacheAPI.getConfig(modObjId, req);
        String fName = (String) ZRZohoCRMUtil.getZDBCRMColumnDet("First_Name",modVC);//First name
        String lName = (String) ZRZohoCRMUtil.getZDBCRMColumnDet("Last_Name",modVC);//last name
        String[] leadNames = {fName, lName};
        for( String name : leadNames ) {
            if( name != null ) {
                String prdNameCol = name;
                String prdIdColName = (String) ((Object[]) modVC.allViewColLCaseDispNameMap.get("id"))[1];//lead id
                if (isModuleSyncing("Campaign_Leads_Members")) {
                    Long relModObjId = (Long) dbInfo.getModDetsArr("Campaign_Leads_Members")[2];
                    ViewConfig invVC = ZDBCacheAPI.getConfig(relModObjId, req);
                    String leadIdDispName = (String) ZRZohoCRMUtil.getZDBCRMColumnDet("Lead_Name", invVC);
                    String prdIdColNameInInv = leadIdDispName;
                    // The target column is chosen by comparing with the first-name column, so the
                    // last name goes to "lead last name".
                    String str = name.equals(fName) ? "lead first name" : "lead last name";
                    String prdNameColInInv = invVC.allViewColLCaseDispNameMap.get(str) != null ? (String) ((Object[]) invVC.allViewColLCaseDispNameMap.get(str))[1] : null;
                    if (prdIdColNameInInv != null && prdNameColInInv != null) {
                        ConnectorUtil.updateExtraColDetInfo(modVC.getTableName(), invVC.getTableName(), prdNameCol, prdNameColInInv, prdIdColName, prdIdColNameInInv, "");
                    }
                }
            }
        }
    }

    /**
     * Copies the contact's Full_Name into the "contact name" column of the contact members module,
     * joining the Contacts id to that module's Contact_Name column. updateExtraFields does not
     * call it.
     */
    public void updateContactNamesInMembers() throws Exception {
        if( !isModuleSyncing("Contacts") ){
            return;
        }
        Long modObjId = (Long) dbInfo.getModDetsArr("Contacts")[2];
        ViewConfig modVC = ZDBCacheAPI.getConfig(modObjId, req);
        String dispName = (String) ZRZohoCRMUtil.getZDBCRMColumnDet("Full_Name",modVC);//contact full name
        if( dispName == null ) {
            return;
        }
        String prdNameCol = dispName;//contact fullname
        String prdIdColName = (String)((Object[])modVC.allViewColLCaseDispNameMap.get("id"))[1];//contact id
        if( isModuleSyncing("Campaign_Contacts_Members") ){
            Long relModObjId = (Long) dbInfo.getModDetsArr("Campaign_Contacts_Members")[2];
            ViewConfig invVC = ZDBCacheAPI.getConfig(relModObjId, req);
            String contactIdCol = (String)ZRZohoCRMUtil.getZDBCRMColumnDet("Contact_Name",invVC);
            String prdIdColNameInInv = contactIdCol;
            String prdNameColInInv = invVC.allViewColLCaseDispNameMap.get("contact name") != null ? (String)((Object[])invVC.allViewColLCaseDispNameMap.get("contact name"))[1] : null;
            if( prdIdColNameInInv != null && prdNameColInInv != null ) {
                ConnectorUtil.updateExtraColDetInfo(modVC.getTableName(), invVC.getTableName(), prdNameCol, prdNameColInInv, prdIdColName, prdIdColNameInInv, "");
            }
        }
    }

    /**
     * Sets the "is lead active?" column of the lead members module from the Leads table, matching
     * its "lead id" column against the Leads Id column through the shared update query. It needs
     * both modules syncing and is skipped on on-premise builds.
     */
    public void updateLeadActiveStatusInMemTbl() throws Exception {
        if( ZDBUtil.IS_ONPREMISE_BUILD ) {
            return;
        }
        if( !isModuleSyncing( "Campaign_Leads_Members" ) || !isModuleSyncing( "Leads" ) ) {
            return;
        }
        String colName = "is lead active?";
        String isLeadActive = getColNameFromDispNameForModule("Campaign_Leads_Members",colName);
        String leadMemStatusTbl = getPhysicalTableNameForModule( "Campaign_Leads_Members" );
        String relIdColName = getColNameFromDispNameForModule( "Campaign_Leads_Members","lead id" );
        String tableName = getPhysicalTableNameForModule( "Leads" );
        String idColName = getColNameFromDispNameForModule( "Leads","Id" );
        updateActivityEntryInRelatedModules(leadMemStatusTbl,isLeadActive,tableName,idColName,relIdColName);
    }

    /**
     * Fills each module's owner display column from the users table, with first and last name
     * ordered by the current user's name_format. Modules are processed when syncing or when their
     * generated_type is "sysdef".
     */
    public void updateDisplayName() throws Exception {
        String usrTbl = null;
        String modTbl = null;
        String usrIdCol = null;
        String modOwnerIdCol = null;
        String modOwnerCol = null;
        String usrFNameCol = null;
        String usrLNameCol = null;
        String currFormat = currentUserInfo.getString("name_format");
        // The name format is mapped through CRM_DISPLAY_FORMAT. A result of 1 selects the
        // first-last query, and any other value selects last-first.
        Integer format = CRM_DISPLAY_FORMAT.get(currFormat);
        // Requires a "users" module with details. Its table supplies the Id, first_name and
        // last_name columns.
        long userObjId = (Long) dbInfo.getModDetsArr("users")[2];
        ViewConfig usrVC = ZDBCacheAPI.getConfig(userObjId, req);
        usrTbl = (String) usrVC.viewDet[0];
        usrIdCol = (String) ZRZohoCRMUtil.getZDBCRMColumnDet("Id",usrVC);
        usrFNameCol = (String) ZRZohoCRMUtil.getZDBCRMColumnDet("first_name",usrVC);
        usrLNameCol = (String) ZRZohoCRMUtil.getZDBCRMColumnDet("last_name",usrVC);
        for( String moduleId : dbInfo.getRunningModsList() ) {
            JSONObject usrModDets = usrModInfo.get(moduleId);
            String generatedType = usrModDets.has("generated_type") ? usrModDets.getString("generated_type") : "";
            // Skips a module only when it is neither syncing nor system-defined.
            if( !isModuleSyncing(moduleId) && !generatedType.equals("sysdef") ) {
                continue;
            }
            long objId = (Long) dbInfo.getModDetsArr(moduleId)[2];
            ViewConfig vc = ZDBCacheAPI.getConfig(objId, req);
            modTbl = (String) vc.viewDet[0];
            modOwnerCol = (String) ZRZohoCRMUtil.getZDBCRMColumnDet("Owner.first_name",vc);
            modOwnerIdCol = (String) ZRZohoCRMUtil.getZDBCRMColumnDet("Owner",vc);
            // A module whose owner id or owner name column is missing is skipped, as are all
            // modules when the users table lacks a name column.
            if( modOwnerIdCol == null || modOwnerCol == null || usrFNameCol == null || usrLNameCol == null ) {
                continue;
            }
            String formatQry = format == 1 ? "ZDBUpdFirstLastNameFrmt" : "ZDBUpdLastFirstNameFrmt";
            String sql = SQLQueryAPI.getSQLString(formatQry, new Object[][]{{"USERTABLE",usrTbl},{"MODULETABLE",modTbl},{"USERIDCOL",usrIdCol},{"MODOWNERIDCOL",modOwnerIdCol},{"MODOWNERCOL",modOwnerCol},{"USERFNAMECOL",usrFNameCol},{"USERLNAMECOL",usrLNameCol}}, true);
            SQLQueryAPI.executeUpdate(sql, null);
        }
    }
    /**
     * Returns the client name stored in the connector info.
     */
    public String getClientName(){
        return dbInfo.getClientName();
    }
}
