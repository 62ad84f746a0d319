/*
 * Starts a local HTTPS CRM service on a temporary copy of a JSON data resource. It points the
 * host's CRM, API and accounts URLs at that service, and drives the connector's sign-in and
 * create() calls with the same parameters the host sends. start() must run first: it records the
 * copy path and the resource that resetData(), dataFile() and writeData() work on, and starts the
 * service on that same path. Tests change what the service answers by rewriting that file. The
 * static fields are shared by every test class in the JVM that calls start(), and stop() ends the
 * service.
 */
package com.zoho.reports.connector.zohocrm;

import com.adventnet.zoho.db.common.ZDBRequest;
import com.zoho.reports.connector.ConnectorService;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;

import org.json.JSONObject;

import standin.crmhost.CrmExample;
import standin.crmhost.HostModel;
import standin.crmservice.CrmServiceStandIn;

/** The CRM service stand-in on a copy of a data file, and the sign-in and create() calls of the host. */
final class CrmFixture {

    static final String SVC = ConnectorService.ZOHOCRM.getService();
    static final ZRZohoCRMCommonInfo INFO = ZRZohoCRMCommonInfo.getInstance();
    private static CrmServiceStandIn service;
    private static Path data;
    private static String resource;

    private CrmFixture() {
    }

    static void start(Path copy, String dataResource) throws Exception {
        // The trust store is only set when none is given, so one passed on the command line is
        // kept; otherwise HTTPS calls to the local service are checked against the PKCS12 store in
        // the stubs folder.
        if (System.getProperty("javax.net.ssl.trustStore") == null) {
            System.setProperty("javax.net.ssl.trustStore", "stubs/standin/crmservice/crmservice.p12");
            System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
            System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        }
        data = copy;
        resource = dataResource;
        // The copy is refreshed before the service starts, so the service begins on unedited data.
        resetData();
        // The actual port comes back from getPort() and goes into the properties the connector
        // reads its CRM host, API URL and accounts URL from.
        service = CrmServiceStandIn.start(0, data);
        String hostPort = "127.0.0.1:" + service.getPort();
        System.setProperty("zdb.newzohocrm.host", hostPort);
        System.setProperty("zoho.api.url", "https://" + hostPort);
        System.setProperty("zoho.accounts.url", "https://" + hostPort);
    }

    static void stop() {
        service.stop();
    }

    static void resetData() throws Exception {
        // A leading slash makes getResourceAsStream look from the classpath root; a missing
        // resource gives a null stream, which Files.copy rejects.
        Files.copy(CrmFixture.class.getResourceAsStream(resource), data, StandardCopyOption.REPLACE_EXISTING);
    }

    /**
     * The whole file is reread on each call, so earlier writeData changes show; callers edit the
     * returned object and hand it back to writeData.
     */
    static JSONObject dataFile() throws Exception {
        return new JSONObject(new String(Files.readAllBytes(data), StandardCharsets.UTF_8));
    }

    static void writeData(JSONObject d) throws Exception {
        Files.write(data, d.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** Sign-in as the setup screen does it: the authentication URL, the code, the tokens. */
    static JSONObject tokens() throws Exception {
        JSONObject d = dataFile();
        // The authentication URL ends in a client id placeholder, which is replaced with the data
        // file's client id before CrmExample derives the authorisation code from it.
        String url = INFO.getAuthDetails(new ZDBRequest(1), SVC, null).getString("user_authentication_url").replace("{{CLIENTID_TO_BE_REPLACED}}", d.getString("clientId"));
        ZDBRequest req = new ZDBRequest(1).setParam("CODE", CrmExample.codeFromRedirect(url)).setParam("CLIENTID", d.getString("clientId")).setParam("CLIENTSECRET", d.getString("clientSecret"));
        return INFO.getTokenFromCode(req, SVC);
    }

    /** create() as the host calls it for the data file's org; gives the new connector's id. */
    static long create(JSONObject tokens, Long dbId, JSONObject selection) throws Exception {
        JSONObject d = dataFile();
        String orgId = d.getJSONObject("org").getString("id");
        // The tokens are passed on as getTokenFromCode returned them, which the tests read back
        // through EARUtil.decrypt. ORGNAME "Acme" reappears later as the account name and the
        // table suffix.
        ZDBRequest req = new ZDBRequest(1).setParam("TOKEN", tokens.getString("access_token")).setParam("REFRESHTOKEN", tokens.getString("refresh_token"))
                .setParam("CLIENTID", d.getString("clientId")).setParam("CLIENTSECRET", d.getString("clientSecret")).setParam("ORGID", orgId)
                .setParam("ORGNAME", "Acme").setParam("DATABASENAME", "CRM Sales").setParam("SCHEDULETIME", "1_Days").setParam("SELCOLS", selection.toString());
        new ZRZohoCRMConnector().create(req, dbId, orgId, SVC);
        // The new id is read as the last key of HostModel.conns, so this relies on that map
        // ordering the newest connector last.
        return new ArrayList<>(HostModel.conns.keySet()).get(HostModel.conns.size() - 1);
    }
}
