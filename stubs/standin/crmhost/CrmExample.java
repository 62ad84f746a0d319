/*
 * Stand-in for the reporting host's part in setting up a CRM connector (host program code, not
 * rebuilt here): the calls its setup screens make, in order, against the CRM service stand-in. It
 * prints each answer and then what the host model holds. Then, as the host's scheduler would, it
 * runs the due schedules until none is due, and prints the module statuses, the row count of each
 * table, the schedules, the failure count, and the calls and events of the runs. The trial check
 * stays closed, so the initial run stops at USER_CRMPLUS_TRIAL_EXPIRED after the download-status
 * step.
 * Arguments: <OAuth client id> <OAuth client secret> [database name]. Start the service first.
 */
package standin.crmhost;

import com.adventnet.zoho.db.common.ZDBRequest;
import com.zoho.reports.connector.ConnectorService;
import com.zoho.reports.connector.zohocrm.ZRZohoCRMCommonInfo;
import com.zoho.reports.connector.zohocrm.ZRZohoCRMConnector;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

public class CrmExample {

    private static final long ZUID = 1L;

    public static void main(String[] args) throws Exception {
        String clientId = args[0];
        String clientSecret = args[1];
        String service = ConnectorService.ZOHOCRM.getService();
        ZRZohoCRMCommonInfo info = ZRZohoCRMCommonInfo.getInstance();

        JSONObject auth = show("getAuthDetails", info.getAuthDetails(new ZDBRequest(ZUID), service, null));
        String code = codeFromRedirect(auth.getString("user_authentication_url").replace("{{CLIENTID_TO_BE_REPLACED}}", clientId));
        System.out.println("authorisation code from the redirect: " + code);

        ZDBRequest req = new ZDBRequest(ZUID).setParam("CODE", code).setParam("CLIENTID", clientId).setParam("CLIENTSECRET", clientSecret);
        JSONObject tokens = show("getTokenFromCode", info.getTokenFromCode(req, service));
        String token = tokens.getString("access_token");
        JSONObject orgs = show("getOrgList", info.getOrgList(new ZDBRequest(ZUID).setParam("TOKEN", token), service));
        String orgId = orgs.getJSONArray("portals").getJSONObject(0).getString("id");
        JSONObject details = show("getOrgDetails", info.getOrgDetails(new ZDBRequest(ZUID).setParam("TOKEN", token), service, null, null, orgId));

        ZDBRequest create = new ZDBRequest(ZUID).setParam("TOKEN", token).setParam("REFRESHTOKEN", tokens.getString("refresh_token"))
                .setParam("CLIENTID", clientId).setParam("CLIENTSECRET", clientSecret).setParam("ORGID", orgId)
                .setParam("DATABASENAME", args.length > 2 ? args[2] : "CRM Reports").setParam("SCHEDULETIME", "1_Days")
                .setParam("SELCOLS", selectAll(details.getJSONArray("modules"), new JSONObject()).toString());
        System.out.println("create with the selection " + create.getParam("SELCOLS"));
        new ZRZohoCRMConnector().create(create, null, orgId, service);
        for (HostModel.Conn c : HostModel.conns.values()) {
            show("getAuthDetails for connector " + c.id, info.getAuthDetails(new ZDBRequest(ZUID), service, c.id));
        }
        System.out.println("== host model");
        HostModel.print(System.out);

        int recorded = HostModel.events.size();
        int calls = HostModel.http.size();
        System.out.println("== after " + HostModel.runUntilNoneDue(System.currentTimeMillis()) + " round(s) of the due schedules");
        for (HostModel.Conn c : HostModel.conns.values()) {
            for (HostModel.ConnMod m : HostModel.connMods(c.id)) {
                HostModel.View v = HostModel.view(m.objId);
                System.out.println("module " + m.module + " status " + m.status + " table \"" + v.name + "\" rows " + v.rows.size());
            }
            System.out.println("connector " + c.id + " failures " + c.failureCount);
        }
        for (HostModel.Schedule s : HostModel.schedules.values()) {
            System.out.println(s);
        }
        for (String h : HostModel.http.subList(calls, HostModel.http.size())) {
            System.out.println("http " + h);
        }
        for (String e : HostModel.events.subList(recorded, HostModel.events.size())) {
            System.out.println("event " + e);
        }
    }

    private static JSONObject show(String call, JSONObject answer) {
        System.out.println("== " + call + "\n" + answer.toString(2));
        return answer;
    }

    /** Every module offered, sub-modules included, with every field offered. */
    public static JSONObject selectAll(JSONArray modules, JSONObject selection) {
        for (int i = 0; i < modules.length(); i++) {
            JSONObject mod = modules.getJSONObject(i);
            JSONArray fields = new JSONArray();
            for (int j = 0; j < mod.getJSONArray("fields").length(); j++) {
                fields.put(mod.getJSONArray("fields").getJSONObject(j).getString("id"));
            }
            selection.put(mod.getString("api_name"), fields);
            if (mod.has("sub_modules")) {
                selectAll(mod.getJSONArray("sub_modules"), selection);
            }
        }
        return selection;
    }

    /** Opens the authentication URL as a browser would and takes the code from the redirect. */
    public static String codeFromRedirect(String url) throws Exception {
        HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
        con.setInstanceFollowRedirects(false);
        String location = con.getHeaderField("Location");
        con.disconnect();
        for (String p : new URL(location).getQuery().split("&")) {
            if (p.startsWith("code=")) {
                return URLDecoder.decode(p.substring(5), StandardCharsets.UTF_8);
            }
        }
        throw new IllegalStateException("No code in the redirect to " + location);
    }
}
