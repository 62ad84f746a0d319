/*
 * Singleton that supplies the CRM connector's metadata to the shared connector framework:
 * scheduler task descriptors, feature switches, enablement checks, authentication details, token
 * exchange and organization lookups. Most answers are fixed constants, and the rest read global
 * settings or the request. The on-premise build flag (ZDBUtil.IS_ONPREMISE_BUILD) splits the
 * authentication methods into two paths. On-premise uses OAuth client credentials and tokens
 * passed in the request, while the cloud path sets a USETICKET request attribute. The organization
 * methods set request attributes first and then call ZRZohoCRMUtil, so those attributes must be in
 * place before each utility call.
 */
package com.zoho.reports.connector.zohocrm;

import com.adventnet.zoho.db.common.ZDBGlobalSettings;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.domainmap.ZADomainAPI;
import com.adventnet.zoho.db.domainmap.ZADomainMap;
import com.adventnet.zoho.db.i18n.I18NAPI;
import com.adventnet.zoho.db.util.EARUtil;
import com.adventnet.zoho.db.util.ZDBUtil;
import com.zoho.analytics.platform.ZASolutionUtil;
import com.zoho.reports.connector.ConnectorCommonInfo;
import com.zoho.reports.connector.ConnectorDBInfo;
import com.zoho.reports.connector.ConnectorService;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ZRZohoCRMCommonInfo extends ConnectorCommonInfo implements ZRZohoCRMConstants
{
    /**
     * Created eagerly when the class loads; with the private constructor, getInstance always
     * returns this one object.
     */
    private static ZRZohoCRMCommonInfo commonInfo = new ZRZohoCRMCommonInfo();

    /**
     * Each descriptor holds a task name, a fully qualified task class and a third identifier; the
     * getters below return these arrays themselves, not copies.
     */
    public static final String[] CRM_INITIAL_SCH_DETAILS = new String[]{"ZRZohoCRMInitialSchTask","com.zoho.reports.connector.zohocrm.ZRZohoCRMInitialSchTask","ZCRMINITIALCONNDBID"};
    public static final String[] CRM_SYNC_SCH_DETAILS = new String[]{"ZRZohoCRMSyncSchTask","com.zoho.reports.connector.zohocrm.ZRZohoCRMSyncSchTask","ZCRMSYNCCONNDBID"};
    /**
     * Shares its task name and class with the sync descriptor and differs only in the third
     * element.
     */
    public static final String[] CRM_SYNC_SCHNOW_DETAILS = new String[]{"ZRZohoCRMSyncSchTask","com.zoho.reports.connector.zohocrm.ZRZohoCRMSyncSchTask","ZCRMSYNCNOWCONNDBID"};
    public static final String[] CRM_NEW_COL_SCH_DETAILS = new String[]{"ZRZohoCRMSNewColSchTask","com.zoho.reports.connector.zohocrm.ZRZohoCRMMonitorSchTask","ZCRMNEWCOLCONNDBID"};
    /**
     * Reuses the initial-fetch task class and the initial descriptor's third element, under its
     * own task name.
     */
    public static final String[] CRM_NEW_MOD_SCH_DETAILS = new String[]{"ZRZohoCRMNewModSchTask","com.zoho.reports.connector.zohocrm.ZRZohoCRMInitialSchTask","ZCRMINITIALCONNDBID"};
    public static final String[] CRM_UPDATE_DATA_SCH_DETAILS = new String[]{"ZRZohoCRMUpdDataSchTask","com.zoho.reports.connector.zohocrm.ZRZohoCRMUpdateDataSchTask","ZCRMSYNCUPDATECONNDBID"};

    private ZRZohoCRMCommonInfo()
    {
        // Registers this connector under the group taken from the service enum, so the parent
        // class's behaviour is scoped to that group.
        super(ConnectorService.ZOHOCRM.getGroup());
    }

    public static ZRZohoCRMCommonInfo getInstance()
    {
        return commonInfo;
    }

    public String[] getInitialFetchSchDetails()
    {
        return CRM_INITIAL_SCH_DETAILS;
    }

    public String[] getSyncFetchSchDetails()
    {
        return CRM_SYNC_SCH_DETAILS;
    }

    public String[] getSyncNowSchDetails()
    {
        return CRM_SYNC_SCHNOW_DETAILS;
    }

    public String[] getNewColMonitorDetails()
    {
        return CRM_NEW_COL_SCH_DETAILS;
    }

    public String[] getNewModMonitorDetails()
    {
        return CRM_NEW_MOD_SCH_DETAILS;
    }

    public String[] getSyncUpdateMonitorDetails()
    {
        return CRM_UPDATE_DATA_SCH_DETAILS;
    }

    public String getDisplayName(ZDBRequest req, String service)
    {
        return I18NAPI.getValForRequest(req, "zrpt.connector.js.zcrm");
    }

    public boolean isModStatusReq(String service)
    {
        return false;
    }

    @Override
    public ConnectorDBInfo getConnectorDBInfo(long connectorDBInfoId, ZDBRequest req) throws Exception
    {
        return new ZRZohoCRMDBInfo( connectorDBInfoId, req );
    }

    public String getConnectorAddOnName(String service)
    {
        return null;
    }

    public long getConnectorPlanID(String service)
    {
        return 0L;
    }

    public long getSyncWaitTimeInterval(String service)
    {
        // The value is in milliseconds: the default 43200000 is 12 hours (43200000 / 3600000). A
        // non-numeric setting makes parseLong throw NumberFormatException.
        return Long.parseLong(ZDBGlobalSettings.get("crm.max.time.interval", "43200000"));
    }

    @Override
    public boolean isEnabled(ZDBRequest req, String service) throws Exception
    {
        ZADomainMap dm = ZADomainAPI.getDefaultInst(req);

        if(ZDBUtil.IS_ONPREMISE_BUILD)
        {
            // On-premise builds skip the region and custom-domain checks entirely and use the
            // parent class's rule.
            return super.isEnabled(req, service);
        }

        // Every condition must hold. For example, an EU domain with the per-user switch on still
        // returns false if the request's domain is a custom domain, or if the build is not SAS.
        return (dm.isZohoUS() || dm.isZohoEU() || dm.isZohoIN() || dm.isZohoCN()) && ZDBGlobalSettings.isNewImplmn( req.getZUID(), getEnableKey(service))
                && !req.getDomainMap().isCustomDomain()
                && ZDBUtil.IS_SAS_BUILD && !ZASolutionUtil.getCurrentZASolution().isSolutionCustomDomain();
    }

    @Override
    public int getMaxFieldCount(ZDBRequest req, String service)
    {
        // A fixed cap that ignores both the request and the service.
        return 100;
    }

    public boolean isSubNameAvbl(String service)
    {
        return false;
    }

    public boolean isAuthReq(String service)
    {
        return true;
    }

    public boolean isBeta(String service)
    {
        return true;
    }

    public boolean isInstantSyncAvl(ZDBRequest req, String service) throws Exception
    {
        return ZDBGlobalSettings.isNewImplmn(req.getZUID(),"zr.integ.crm.instant.sync.enable");
    }

    public String getHelpLink(ZDBRequest req, String service)
    {
        return I18NAPI.getValForRequest(req, "zrpt.links.js.crmanaltyicshelp");
    }

    public String getModStatus(ZDBRequest req, int modStat, int dbStat)
    {
        return null;
    }

    public String getAuthType(ZDBRequest req, String service)
    {
        return "internal";
    }

    public JSONObject getAuthDetails(ZDBRequest req, String service, Long connDBInfoId) throws Exception
    {
        JSONObject authDets = new JSONObject();
        // These cloud defaults (no user authentication, "internal" type) stand unless the
        // on-premise block below overwrites them.
        authDets.put("is_authentication_required",false);
        authDets.put("is_client_credentials_required",false);
        authDets.put("auth_type", getAuthType(req, service));
        authDets.put("is_org_model","true");
        authDets.put("hide_info_for_singleapp", doHideForSingleApp(req, service));
        if(ZDBUtil.IS_ONPREMISE_BUILD)
        {
            // True only when a client ID is configured; an empty configured value means the UI
            // must collect credentials.
            authDets.put("is_keys_present", !ZRZohoCRMUtil.op_CLIENTID.equalsIgnoreCase(""));
            authDets.put("showCopyRedirectUrl",true);
            authDets.put("is_authentication_required",true);
            authDets.put("auth_type", "OAuth 2.0");
            String redirectUrl = ZRZohoCRMUtil.getRedirectURL(req.getServerURL()+req.getReportsContextName());
            authDets.put("redirect_url", redirectUrl);
            authDets.put("is_client_credentials_required",true);
            // With no configured client ID, a literal placeholder is appended to the authorization
            // URL instead.
            String clientid = !ZRZohoCRMUtil.op_CLIENTID.equalsIgnoreCase("") ? ZRZohoCRMUtil.op_CLIENTID : "{{CLIENTID_TO_BE_REPLACED}}";
            authDets.put("user_authentication_url", ZRZohoCRMUtil.getAuthURL(redirectUrl)+clientid);
            authDets.put("client_id", ZRZohoCRMUtil.op_CLIENTID);
            authDets.put("client_secret", ZRZohoCRMUtil.op_CLIENTSECRET);
        }
        // Token validity is only checked for an existing connection; with a null id the result
        // carries no is_token_valid key.
        if( connDBInfoId != null )
        {
            try
            {
                ZRZohoCRMConnector conn = new ZRZohoCRMConnector( connDBInfoId, req, true );
                conn.checkifReAuthAllowed();
                authDets.put("is_token_valid", conn.getTokenValidity(req));
                if( ZDBUtil.IS_ONPREMISE_BUILD )
                {
                    authDets.put("account_name", conn.getClientName());
                }
            }
            catch (Exception ex)
            {
                // Exceptions are swallowed, except on-premise when the message is exactly "Revoked
                // Refresh Token Used". Only then is a localized revoked message stored, with the
                // account name from a connector built with the two-argument constructor.
                if( ZDBUtil.IS_ONPREMISE_BUILD && "Revoked Refresh Token Used".equals( ex.getMessage() ) )
                {
                    ZRZohoCRMConnector conn = new ZRZohoCRMConnector( connDBInfoId, req );
                    authDets.put("is_token_valid", I18NAPI.getValForRequest( req, "zrpt.conn.js.authtoken_revoked" ));
                    authDets.put("account_name", conn.getClientName());
                }
            }
        }
        return authDets;
    }

    public JSONObject getTokenFromCode(ZDBRequest req, String service) throws Exception
    {
        JSONObject tokenObj = new JSONObject();
        String authCode = req.getRequiredParam("CODE");
        // Cloud uses the service's consumer key. On-premise prefers the configured client ID and
        // otherwise requires the CLIENTID request parameter. The secret on the next line follows
        // the same order.
        String clientId = !ZDBUtil.IS_ONPREMISE_BUILD ? getConsumerKey(service) : (!ZRZohoCRMUtil.op_CLIENTID.equalsIgnoreCase("") ? ZRZohoCRMUtil.op_CLIENTID : req.getRequiredParam("CLIENTID"));
        String clientSecret = !ZDBUtil.IS_ONPREMISE_BUILD ? getConsumerSecret(service) : (!ZRZohoCRMUtil.op_CLIENTSECRET.equalsIgnoreCase("") ? ZRZohoCRMUtil.op_CLIENTSECRET : req.getRequiredParam("CLIENTSECRET"));
        JSONObject tokenDets = ZRZohoCRMUtil.getAccessTokenInfo(authCode, req, clientId, clientSecret);
        // Both tokens are encrypted before they leave this method; getString throws if the token
        // response lacks either key.
        tokenObj.put("access_token", EARUtil.encrypt(tokenDets.getString("access_token")));
        tokenObj.put("refresh_token", EARUtil.encrypt(tokenDets.getString("refresh_token")));
        if( ZDBUtil.IS_ONPREMISE_BUILD )
        {
            // On-premise the credentials actually used are returned alongside the tokens.
            tokenObj.put("client_id",clientId);
            tokenObj.put("client_secret",clientSecret);
        }
        return tokenObj;
    }

    public JSONObject getOrgList(ZDBRequest req, String service) throws Exception
    {
        JSONObject accountDets = new JSONObject();
        if( ZDBUtil.IS_ONPREMISE_BUILD )
        {
            // The token arrives encrypted in the TOKEN parameter and is decrypted into the
            // ACCESSTOKEN attribute before the organizations are fetched.
            req.setAttribute("ACCESSTOKEN", EARUtil.decrypt( req.getRequiredParam( "TOKEN" ) ));
        }
        else
        {
            req.setAttribute("USETICKET", true);
        }
        HashMap<String, Object[]> hm = ZRZohoCRMUtil.getUserOrgLists(req);
        JSONArray arr = new JSONArray();
        // The counter marks only the first entry as default. Iteration follows HashMap order, so
        // which organization is default depends on key hashing, not on insertion order.
        int i=0;
        for(Map.Entry<String, Object[]> entry : hm.entrySet())
        {
            String orgId = entry.getKey();
            Object[] orgDets = entry.getValue();
            JSONObject jsonObj = new JSONObject();
            jsonObj.put("isMappedWithCRM",false);
            if(i==0)
            {
                jsonObj.put("isDefault",true);
            }
            // The organization name is the first element of each value array.
            jsonObj.put("organizationName", orgDets[0]);
            jsonObj.put("id",orgId);
            jsonObj.put("isAdmin",true);
            arr.put(jsonObj);
            i++;
            // Re-put on every pass with the same array. An empty map leaves the result with no
            // "portals" key at all.
            accountDets.put("portals",arr);
        }
        return accountDets;
    }

    public JSONObject getOrgDetails(ZDBRequest req, String service, Long dbId, Long connDBInfoId, String orgId) throws Exception
    {
        if( ZDBUtil.IS_ONPREMISE_BUILD )
        {
            // With no saved connection the request's encrypted token is used. Otherwise the stored
            // refresh token is loaded and the access token is derived from it with the configured
            // client ID.
            if(connDBInfoId == null )
            {
                req.setAttribute("ACCESSTOKEN", EARUtil.decrypt( req.getRequiredParam( "TOKEN" ) ));
            }
            else
            {
                ZRZohoCRMDBInfo zrZohoCRMDBInfo = new ZRZohoCRMDBInfo(connDBInfoId,req);
                req.setAttribute("REFRESHTOKEN", zrZohoCRMDBInfo.getRefreshToken());
                ZRZohoCRMUtil.setAccessToken(req,ZRZohoCRMUtil.op_CLIENTID);
            }
        }
        else
        {
            req.setAttribute("USETICKET", true);
        }
        // Set after the token attributes and before the call, so the module and field lookup runs
        // for the chosen organization.
        req.setAttribute("ORGID", orgId);
        return ZRZohoCRMUtil.getModuleAndFieldsDetsForUI(req);
    }

    public boolean isOrgModel(String service) throws Exception
    {
        return true;
    }
    @Override
    public JSONObject getUserInfo(ZDBRequest req, String service) throws Exception
    {
        // Adds a per-user switch to the parent's user info. This chains because org.json's put
        // returns the same object.
        return super.getUserInfo(req, service).put("extra_module_needed", ZDBGlobalSettings.isNewImplmn(req.getZUID(),"newzohocrm.subfrmlinking.enabled"));
    }
}
