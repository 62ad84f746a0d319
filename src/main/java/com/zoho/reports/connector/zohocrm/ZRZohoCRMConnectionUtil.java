/*
 * Wraps calls to a CRM's REST API for the reporting connector: it reads modules, fields,
 * organization and user details, starts bulk read jobs and downloads their results, lists deleted
 * records, revokes refresh tokens and posts integration notifications. Most public methods build a
 * TargetURL through a matching get…URL builder and hand it to setAuthenticationAndConnectURL for
 * JSON text or setAuthenticationAndConnectURLStream for downloads. Both of those go through
 * setAuthenticationAndConnectURLMethod, which chooses ticket or OAuth authentication. The
 * refresh-token revoke, the notification and the bulk fetch send their own POSTs instead. Every
 * call reads shared request attributes (INSTANCEURL, ORGID, ACCESSTOKEN, USETICKET, REFRESHTOKEN)
 * and the static timeout.
 */
package com.zoho.reports.connector.zohocrm;

import com.adventnet.iam.IAMProxy;
import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.zoho.db.common.ZDBException;
import com.adventnet.zoho.db.common.ZDBGlobalSettings;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.util.EARUtil;
import com.adventnet.zoho.db.util.ZDBUtil;
import com.zoho.reports.connector.TargetURL;
import com.zoho.reports.connector.ZRConnectionUtil;

import java.io.InputStream;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ZRZohoCRMConnectionUtil {

    /**
     * Passed as the timeout argument to every ZRConnectionUtil GET and to the revoke POST; the
     * notify call and the bulk-fetch client do not receive it.
     */
    private static int default_connection_time = 100000;

    private static final Logger LOGGER = Logger.getLogger(ZRZohoCRMConnectionUtil.class.getName());

    private static String getBaseURL(ZDBRequest req) {
        String crmHost = ZDBGlobalSettings.get("zdb.newzohocrm.host");
        String baseUrl = "http://" + crmHost;
        if (ZDBUtil.IS_ONPREMISE_BUILD) {
            baseUrl = "https://" + crmHost;
        }
        // equals("") only matches an empty String, so any non-String attribute passes and is
        // turned into text with toString().
        if (req.getAttribute("INSTANCEURL") != null && !req.getAttribute("INSTANCEURL").equals("")) {
            baseUrl = req.getAttribute("INSTANCEURL").toString();
        }
        return baseUrl;
    }

    private static String getExtAPIUrl() {
        return ZDBGlobalSettings.get("zoho.api.url");
    }

    public static String getAccountsUrl() {
        return ZDBGlobalSettings.get("zoho.accounts.url");
    }

    public static String getModules(ZDBRequest req) throws Exception {
        return setAuthenticationAndConnectURL(req, getModulesURL(req));
    }

    public static String getFields(ZDBRequest req, String module) throws Exception {
        ZRConnectionUtil.TargetURL fieldUrl = getFieldsURL(req);
        // The module name joins the service=analytics parameter that getFieldsURL already set.
        fieldUrl.addParam("module", module, false);
        return setAuthenticationAndConnectURL(req, fieldUrl);
    }

    public static String getOrgDetails(ZDBRequest req) throws Exception {
        ZRConnectionUtil.TargetURL orgUrl = getOrgDetailsURL(req);
        return setAuthenticationAndConnectURL(req, orgUrl);
    }

    public static String getUserDetails(ZDBRequest req) throws Exception {
        ZRConnectionUtil.TargetURL userDetsUrl = getUserDetailsURL(req);
        return setAuthenticationAndConnectURL(req, userDetsUrl);
    }

    public static String getDownloadDets(ZDBRequest req, Long id) throws Exception {
        ZRConnectionUtil.TargetURL downloadDetsURL = getDownloadDetsURL(req, id);
        return setAuthenticationAndConnectURL(req, downloadDetsURL);
    }

    /**
     * May return null when the server answers 204, so callers must handle a null stream as well as
     * an open one.
     */
    public static InputStream getDownloadFile(ZDBRequest req, Long id) throws Exception {
        ZRConnectionUtil.TargetURL downloadDetsURL = getDownloadURL(req, id);
        return setAuthenticationAndConnectURLStream(req, downloadDetsURL, null);
    }

    /**
     * Returns false without sending anything when REFRESHTOKEN is absent or empty. Otherwise it
     * posts the token to the accounts revoke endpoint, logs the body and status, and reports
     * success only for status 200.
     */
    public static boolean revokeRefreshToken(ZDBRequest req) throws Exception {
        ZRConnectionUtil.TargetURL revokeURL = getRevokeRefreshTokenURL(req);
        if (req.getAttribute("REFRESHTOKEN") == null || req.getAttribute("REFRESHTOKEN").equals("")) {
            return false;
        }
        String refreshToken = req.getAttribute("REFRESHTOKEN").toString();
        revokeURL.addParam("token", refreshToken, true);
        PostMethod post = ZRConnectionUtil.connectViaHttpPost(revokeURL, req.getZUID(), false, req, null, default_connection_time, false, null);
        LOGGER.log(Level.INFO, "Zoho CRM revokeRefreshToken URL - {0} ", new Object[]{revokeURL.getURLForLogging()});
        String resp = post.getResponseBodyAsString();
        String messageToLog = "##Response##" + resp + "##Status##" + post.getStatusCode();
        LOGGER.log(Level.INFO, messageToLog);
        return post.getStatusCode() == 200;
    }

    /**
     * Posts to an internal CRM notify endpoint with the service header, plus the org header when
     * ORGID is set. The JSON body is attached only when dbId is non-null, shaped as
     * {"zanalytics":[{"DBID":"42","CONFZUID":"7"}]} for dbId 42 and ZUID 7. The status and
     * response are logged but not checked, and nothing is returned to the caller.
     */
    public static void notifyZCRM(ZDBRequest req, Long dbId) throws Exception {
        TargetURL notifyURL = new TargetURL(getBaseURL(req) + "/crm/v2/__internal/settings/integration/zanalytics/actions/notify", TargetURL.Method.POST);
        notifyURL.addHeader("X-ZOHO-SERVICE", "reports", false, false);
        if (req.getAttribute("ORGID") != null && !req.getAttribute("ORGID").equals("")) {
            String orgId = req.getAttribute("ORGID").toString();
            notifyURL.addHeader("X-CRM-ORG", orgId, false, false);
        }
        StringEntity requestEntity = null;
        if (dbId != null) {
            JSONArray arr = new JSONArray();
            JSONObject info = new JSONObject();
            info.put("DBID", String.valueOf(dbId));
            info.put("CONFZUID", String.valueOf(req.getZUID()));
            arr.put(info);

            JSONObject json = new JSONObject();
            json.put("zanalytics", arr);
            requestEntity = new StringEntity(json.toString(), ContentType.APPLICATION_JSON);
            notifyURL.setEntity(requestEntity);
        }
        // The request carries a signature from SecurityUtil.sign() as the iscsignature parameter.
        notifyURL.addParam("iscsignature", SecurityUtil.sign(), true, true, false);
        LOGGER.log(Level.INFO, "##ZCRM Notify URL {0}", new Object[]{notifyURL.getURLForLogging()});
        int status = notifyURL.execute();
        String resp = notifyURL.getResponseAsString();
        String messageToLog = "##ZCRM Notify Response##" + resp + "##Status##" + status;
        LOGGER.log(Level.INFO, messageToLog);
    }

    /**
     * Starts a bulk read job by posting qryJson as-is and returns the response body as UTF-8 text,
     * whatever the HTTP status.
     */
    public static String initiateCRMBulkFetch(ZDBRequest req, JSONObject qryJson) throws Exception {
        String accessToken = "";
        // On-premise builds prefer the TOKEN parameter, decrypted through EARUtil, and fall back
        // to the ACCESSTOKEN attribute. Other builds use getAcessTokenFromReq, which checks the
        // ACCESSTOKEN parameter before the attribute.
        if (ZDBUtil.IS_ONPREMISE_BUILD) {
            accessToken = req.getParam("TOKEN") != null ? EARUtil.decrypt(req.getRequiredParam("TOKEN")) : (String) req.getAttribute("ACCESSTOKEN");
        } else {
            accessToken = getAcessTokenFromReq(req);
        }
        ZRConnectionUtil.TargetURL bulkFetchURL = getBulkFetchURL(req);
        StringEntity entity = new StringEntity(qryJson.toString(), ContentType.APPLICATION_JSON);
        // Each call builds its own Apache client rather than going through ZRConnectionUtil, so
        // the token goes in the Authorization header directly.
        CloseableHttpClient client = HttpClientBuilder.create().build();
        HttpPost request = new HttpPost(bulkFetchURL.getFullUrl());
        request.setEntity(entity);
        request.setHeader("Authorization", "Zoho-oauthtoken " + accessToken);
        if (req.getAttribute("ORGID") != null && !req.getAttribute("ORGID").equals("")) {
            String orgId = req.getAttribute("ORGID").toString();
            request.setHeader("X-CRM-ORG", orgId);
        }
        request.setHeader("X-ZOHO-SERVICE", "reports");
        HttpResponse response = client.execute(request);

        HttpEntity responseEntity = response.getEntity();
        // The body is read fully before client.close(), because closing the client releases the
        // connection the entity streams from.
        String responseString = EntityUtils.toString(responseEntity, "UTF-8");
        client.close();
        return responseString;
    }

    /**
     * Asks for text/csv so the deleted-records listing comes back as a CSV stream. With
     * isPermanent, type=permanent is sent; without it, type=all.
     */
    public static InputStream getDeletedFile(ZDBRequest req, String modId, boolean isPermanent) throws Exception {
        ZRConnectionUtil.TargetURL downloadDetsURL = getDeleteFileURL(req, modId, isPermanent);
        HashMap<String, String> headers = new HashMap<>();
        headers.put("Accept", "text/csv");
        return setAuthenticationAndConnectURLStream(req, downloadDetsURL, headers);
    }

    public static String getUserOrgListJSON(ZDBRequest req) throws Exception {
        ZRConnectionUtil.TargetURL targetURL = getCRMOrgList(req);
        return setAuthenticationAndConnectURL(req, targetURL);
    }

    /**
     * Fields, modules, organization details and the organization list always use getBaseURL. The
     * users, deleted-records and bulk read builders switch to the zoho.api.url setting on
     * on-premise builds.
     */
    public static ZRConnectionUtil.TargetURL getFieldsURL(ZDBRequest req) throws Exception {
        String baseUrl = getBaseURL(req);
        ZRConnectionUtil.TargetURL targetURL = new ZRConnectionUtil.TargetURL(baseUrl + "/crm/v2/settings/fields");
        targetURL.addParam("service", "analytics", false);
        return targetURL;
    }

    public static ZRConnectionUtil.TargetURL getModulesURL(ZDBRequest req) throws Exception {
        String baseUrl = getBaseURL(req);
        ZRConnectionUtil.TargetURL targetURL = new ZRConnectionUtil.TargetURL(baseUrl + "/crm/v2/settings/modules");
        // A per-ZUID feature setting picks the service parameter: "analytics" when enabled,
        // "reports" otherwise.
        boolean isZCRMSubFrmLinkingEnabled = ZDBGlobalSettings.isNewImplmn(req.getZUID(), "newzohocrm.subfrmlinking.enabled");
        targetURL.addParam("service", isZCRMSubFrmLinkingEnabled ? "analytics" : "reports", false);
        return targetURL;
    }

    public static ZRConnectionUtil.TargetURL getOrgDetailsURL(ZDBRequest req) {
        String baseUrl = getBaseURL(req);
        ZRConnectionUtil.TargetURL targetURL = new ZRConnectionUtil.TargetURL(baseUrl + "/crm/v2/org");
        return targetURL;
    }

    public static ZRConnectionUtil.TargetURL getUserDetailsURL(ZDBRequest req) {
        String baseUrl = ZDBUtil.IS_ONPREMISE_BUILD ? getExtAPIUrl() : getBaseURL(req);
        ZRConnectionUtil.TargetURL targetURL = new ZRConnectionUtil.TargetURL(baseUrl + "/crm/v2/users");
        targetURL.addParam("type", "CurrentUser", false);
        return targetURL;
    }

    public static ZRConnectionUtil.TargetURL getDeleteFileURL(ZDBRequest req, String modId, boolean isPermanent) {
        String baseUrl = ZDBUtil.IS_ONPREMISE_BUILD ? getExtAPIUrl() : getBaseURL(req);
        // modId is placed straight into the path, e.g. modId "Leads" gives /crm/v2/Leads/deleted.
        ZRConnectionUtil.TargetURL targetURL = new ZRConnectionUtil.TargetURL(baseUrl + "/crm/v2/" + modId + "/deleted");
        targetURL.addParam("type", isPermanent ? "permanent" : "all", false);
        return targetURL;
    }

    public static ZRConnectionUtil.TargetURL getBulkFetchURL(ZDBRequest req) {
        String baseUrl = ZDBUtil.IS_ONPREMISE_BUILD ? getExtAPIUrl() : getBaseURL(req);
        ZRConnectionUtil.TargetURL targetURL = new ZRConnectionUtil.TargetURL(baseUrl + "/crm/bulk/v2/read");
        return targetURL;
    }

    public static ZRConnectionUtil.TargetURL getDownloadDetsURL(ZDBRequest req, Long id) {
        String baseUrl = ZDBUtil.IS_ONPREMISE_BUILD ? getExtAPIUrl() : getBaseURL(req);
        // The job id returned by initiateCRMBulkFetch selects the job whose status is read here;
        // getDownloadURL appends /result to the same path for the file.
        ZRConnectionUtil.TargetURL targetURL = new ZRConnectionUtil.TargetURL(baseUrl + "/crm/bulk/v2/read/" + id);
        return targetURL;
    }

    public static ZRConnectionUtil.TargetURL getDownloadURL(ZDBRequest req, Long id) {
        String baseUrl = ZDBUtil.IS_ONPREMISE_BUILD ? getExtAPIUrl() : getBaseURL(req);
        ZRConnectionUtil.TargetURL targetURL = new ZRConnectionUtil.TargetURL(baseUrl + "/crm/bulk/v2/read/" + id + "/result");
        return targetURL;
    }

    public static ZRConnectionUtil.TargetURL getCRMOrgList(ZDBRequest req) {
        ZRConnectionUtil.TargetURL targetURL = new ZRConnectionUtil.TargetURL(getBaseURL(req) + "/crm/v2/organizations");
        // Limits the organization list to production environments.
        targetURL.addParam("env_type", "production", false);
        return targetURL;
    }

    public static ZRConnectionUtil.TargetURL getRevokeRefreshTokenURL(ZDBRequest req) {
        // Revocation goes to the accounts server, not the CRM host: the zoho.accounts.url setting
        // on on-premise builds, the IAM server URL otherwise.
        String baseUrl = ZDBUtil.IS_ONPREMISE_BUILD ? getAccountsUrl() : IAMProxy.getIAMServerURL();
        ZRConnectionUtil.TargetURL targetURL = new ZRConnectionUtil.TargetURL(baseUrl + "/oauth/v2/token/revoke");
        return targetURL;
    }

    public static ZRConnectionUtil.TargetURL getZCRMNotifyURL(ZDBRequest req) {
        ZRConnectionUtil.TargetURL targetURL = new ZRConnectionUtil.TargetURL(getBaseURL(req) + "/crm/v2/__internal/settings/integration/zanalytics/actions/notify");
        return targetURL;
    }

    /**
     * Ticket authentication is used only when USETICKET equals Boolean true; an absent attribute
     * or any other value, such as the String "true", falls back to the access token. A null header
     * map becomes an empty one before the GET.
     */
    private static GetMethod setAuthenticationAndConnectURLMethod(ZDBRequest req, ZRConnectionUtil.TargetURL url, HashMap<String, String> headers) throws Exception {
        boolean isTicket = req.getAttribute("USETICKET") != null ? req.getAttribute("USETICKET").equals(true) : false;
        headers = headers != null ? headers : new HashMap<String, String>();
        if (isTicket) {
            return ZRConnectionUtil.connectViaHttpGet(url, req.getZUID(), false, req, null, default_connection_time, headers, false);
        } else {
            String accessToken = getAcessTokenFromReq(req);
            return ZRConnectionUtil.connectViaHttpGetUsingAuthToken(url, req, default_connection_time, accessToken, headers);
        }
    }

    /**
     * Sends the service header and, when ORGID is non-empty, the org header, then logs the full
     * response. It throws CRM_CONNECTION_FAILED unless the status is 200 and the body parses as a
     * JSON object or array; for example, a 200 with an HTML page also throws.
     */
    private static String setAuthenticationAndConnectURL(ZDBRequest req, ZRConnectionUtil.TargetURL url) throws Exception {
        HashMap<String, String> headers = new HashMap<String, String>();
        headers.put("X-ZOHO-SERVICE", "reports");
        if (req.getAttribute("ORGID") != null && !req.getAttribute("ORGID").equals("")) {
            String orgId = req.getAttribute("ORGID").toString();
            headers.put("X-CRM-ORG", orgId);
        }
        GetMethod getMethod = setAuthenticationAndConnectURLMethod(req, url, headers);
        String resp = getMethod.getResponseBodyAsString();
        int status = getMethod.getStatusCode();
        LOGGER.log(Level.INFO, "CRM Connection: ZUID - {0} URL - {1} Response code - {2}  Response - {3}", new Object[]{req.getZUID(), url.getURLForLogging(), status, resp});
        if (status != 200 || !isJSONValid(resp)) {
            throw new ZDBException(ZRZohoCRMErrorCodes.CRM_CONNECTION_FAILED, null, null);
        }
        return resp;
    }

    /**
     * Adds the service header into the caller's map itself, so a passed map is changed. No org
     * header is added on this path. The body is not logged because the caller consumes the stream.
     */
    private static InputStream setAuthenticationAndConnectURLStream(ZDBRequest req, ZRConnectionUtil.TargetURL url, HashMap<String, String> headers) throws Exception {
        if (headers == null) {
            headers = new HashMap<String, String>();
        }
        headers.put("X-ZOHO-SERVICE", "reports");
        GetMethod getMethod = setAuthenticationAndConnectURLMethod(req, url, headers);
        LOGGER.log(Level.INFO, "CRM Connection: ZUID - {0} URL - {1} Response code - {2}", new Object[]{req.getZUID(), url.getURLForLogging(), getMethod.getStatusCode()});
        int status = getMethod.getStatusCode();
        // 204 yields null, 200 yields the open body stream, and any other status throws
        // CRM_CONNECTION_FAILED.
        if (status == 200 || status == 204) {
            if (status == 204) {
                return null;
            }
            return getMethod.getResponseBodyAsStream();
        } else {
            throw new ZDBException(ZRZohoCRMErrorCodes.CRM_CONNECTION_FAILED, null, null);
        }
    }

    /**
     * Tries an object first, then an array: "[1,2]" fails as an object but parses as an array,
     * giving true, while "" or plain text fails both and gives false.
     */
    public static boolean isJSONValid(String test) {
        try {
            new JSONObject(test);
        } catch (JSONException ex) {
            try {
                new JSONArray(test);
            } catch (JSONException ex1) {
                return false;
            }
        }
        return true;
    }

    /**
     * The ACCESSTOKEN request parameter wins over the attribute of the same name. The attribute is
     * cast to String, so it may be null when neither is set.
     */
    private static String getAcessTokenFromReq(ZDBRequest req) {
        if (req.getParam("ACCESSTOKEN") != null) {
            return req.getParam("ACCESSTOKEN");
        }
        return (String) req.getAttribute("ACCESSTOKEN");
    }
}
