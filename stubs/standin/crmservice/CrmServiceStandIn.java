// Stand-in for the remote CRM service and its OAuth server: one small HTTPS server on 127.0.0.1 that
// answers the calls the CRM connector makes, computed from a JSON data file re-read on every request.
package standin.crmservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public class CrmServiceStandIn
{
    private static final Logger LOGGER = Logger.getLogger(CrmServiceStandIn.class.getName());
    private static final char[] PASSWORD = "changeit".toCharArray();
    private static final Pattern JOB = Pattern.compile("/crm/bulk/v2/read/(\\d+)(/result)?");
    private static final Pattern DELETED = Pattern.compile("/crm/v2/([^/]+)/deleted");

    private final HttpsServer server;
    private final Path dataFile;
    // Handlers run on the server's single dispatcher thread, so plain maps do.
    private final Map<String, String> codes = new HashMap<>();          // code -> redirect_uri
    private final Set<String> refreshTokens = new HashSet<>();
    private final Map<String, String> accessTokens = new HashMap<>();   // access token -> refresh token
    private final Map<String, Job> jobs = new HashMap<>();
    private final AtomicLong nextJobId = new AtomicLong(System.currentTimeMillis());

    private static class Job
    {
        JSONObject query;
        int polls;
        String csv;
        boolean more;
        int count;
    }

    private CrmServiceStandIn(int port, Path dataFile) throws Exception
    {
        // Answers go out at once (TCP_NODELAY); without it every call waits on a delayed acknowledgement.
        System.setProperty("sun.net.httpserver.nodelay", "true");
        this.dataFile = dataFile;
        KeyStore ks = KeyStore.getInstance("PKCS12");
        Path p12 = Paths.get("stubs/standin/crmservice/crmservice.p12");
        InputStream in = Files.exists(p12) ? Files.newInputStream(p12) : CrmServiceStandIn.class.getResourceAsStream("crmservice.p12");
        if (in == null) {
            throw new IOException("key store crmservice.p12 found neither in stubs/standin/crmservice nor on the class path");
        }
        try (in) {
            ks.load(in, PASSWORD);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", this::handle);
        server.start();
    }

    public static CrmServiceStandIn start(int port, Path dataFile) throws Exception
    {
        return new CrmServiceStandIn(port, dataFile);
    }

    public int getPort()
    {
        return server.getAddress().getPort();
    }

    public void stop()
    {
        server.stop(0);
    }

    public static void main(String[] args) throws Exception
    {
        CrmServiceStandIn s = start(Integer.parseInt(args[0]), Paths.get(args[1]));
        System.out.println("CRM service stand-in on https://127.0.0.1:" + s.getPort() + " serving " + args[1]);
    }

    private void handle(HttpExchange ex) throws IOException
    {
        try {
            String path = ex.getRequestURI().getPath();
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            LOGGER.log(Level.INFO, "{0} {1} {2}", new Object[]{ex.getRequestMethod(), ex.getRequestURI(), body});
            Map<String, String> params = params(ex.getRequestURI().getRawQuery());
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
                params.putAll(params(body));
            }
            JSONObject data = new JSONObject(Files.readString(dataFile));
            if (path.startsWith("/oauth/v2/")) {
                oauth(ex, path, params, data);
            } else if (path.endsWith("/actions/notify")) {
                LOGGER.log(Level.INFO, "notify body: {0}", body);
                json(ex, 200, new JSONObject().put("status", "success"));
            } else if (!isAuthorized(ex.getRequestHeaders().getFirst("Authorization"))) {
                json(ex, 401, new JSONObject().put("code", "INVALID_TOKEN"));
            } else if (ex.getRequestHeaders().containsKey("X-CRM-ORG") && !ex.getRequestHeaders().getFirst("X-CRM-ORG").equals(data.getJSONObject("org").getString("id"))) {
                json(ex, 400, new JSONObject().put("code", "INVALID_ORG"));
            } else {
                crm(ex, path, params, body, data);
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "request failed", e);
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private void oauth(HttpExchange ex, String path, Map<String, String> p, JSONObject data) throws IOException
    {
        boolean client = data.getString("clientId").equals(p.get("client_id"));
        if (path.equals("/oauth/v2/auth")) {
            if (!client || p.get("redirect_uri") == null) {
                send(ex, 400, "text/plain", "invalid client or redirect_uri".getBytes(StandardCharsets.UTF_8));
                return;
            }
            // The stub issues a code and redirects at once without any sign-in or consent step,
            // and it ignores the scope and response_type parameters, which the real authorization
            // endpoint checks and acts on before redirecting.
            String code = UUID.randomUUID().toString();
            codes.put(code, p.get("redirect_uri"));
            String uri = p.get("redirect_uri");
            ex.getResponseHeaders().set("Location", uri + (uri.contains("?") ? "&" : "?") + "state=" + p.getOrDefault("state", "") + "&code=" + code);
            send(ex, 302, null, new byte[0]);
        } else if (path.equals("/oauth/v2/token/revoke")) {
            boolean revoked = refreshTokens.remove(p.get("token"));
            json(ex, revoked ? 200 : 400, revoked ? new JSONObject().put("status", "success") : new JSONObject().put("error", "invalid_token"));
        } else if (!client || !data.getString("clientSecret").equals(p.get("client_secret"))) {
            json(ex, 200, new JSONObject().put("error", "invalid_client"));
        } else if ("authorization_code".equals(p.get("grant_type")) && codes.containsKey(p.get("code")) && codes.get(p.get("code")).equals(p.get("redirect_uri"))) {
            codes.remove(p.get("code"));
            String refresh = UUID.randomUUID().toString();
            refreshTokens.add(refresh);
            json(ex, 200, new JSONObject().put("access_token", accessToken(refresh)).put("refresh_token", refresh));
        } else if ("refresh_token".equals(p.get("grant_type")) && refreshTokens.contains(p.get("refresh_token"))) {
            json(ex, 200, new JSONObject().put("access_token", accessToken(p.get("refresh_token"))));
        } else {
            json(ex, 200, new JSONObject().put("error", "invalid_code"));
        }
    }

    private String accessToken(String refresh)
    {
        String access = UUID.randomUUID().toString();
        accessTokens.put(access, refresh);
        return access;
    }

    private boolean isAuthorized(String header)
    {
        // Access tokens here stay valid for as long as their refresh token is not revoked, unlike
        // the real OAuth server, whose access tokens expire after a limited lifetime.
        return header != null && header.startsWith("Zoho-oauthtoken ") && refreshTokens.contains(accessTokens.get(header.substring(16)));
    }

    private void crm(HttpExchange ex, String path, Map<String, String> p, String body, JSONObject data) throws IOException
    {
        Matcher job = JOB.matcher(path);
        Matcher deleted = DELETED.matcher(path);
        if (path.equals("/crm/v2/settings/modules")) {
            json(ex, 200, new JSONObject().put("modules", data.getJSONArray("modules")));
        } else if (path.equals("/crm/v2/settings/fields")) {
            JSONArray fields = data.getJSONObject("fields").optJSONArray(String.valueOf(p.get("module")));
            json(ex, fields == null ? 400 : 200, fields == null ? new JSONObject().put("code", "INVALID_MODULE") : new JSONObject().put("fields", fields));
        } else if (path.equals("/crm/v2/org")) {
            JSONObject org = data.getJSONObject("org");
            // The stub always reports the license as unpaid and overwrites whatever the data file
            // gives for it, whereas the real CRM service reports the organization's actual license
            // state.
            org.getJSONObject("license_details").put("paid", false);
            json(ex, 200, new JSONObject().put("org", new JSONArray().put(org)));
        } else if (path.equals("/crm/v2/users")) {
            json(ex, 200, new JSONObject().put("users", new JSONArray().put(data.getJSONObject("currentUser"))));
        } else if (path.equals("/crm/v2/organizations")) {
            JSONArray orgs = new JSONArray();
            for (Object o : data.getJSONArray("organizations")) {
                if (p.get("env_type") == null || p.get("env_type").equals(((JSONObject) o).getString("type"))) {
                    orgs.put(o);
                }
            }
            json(ex, 200, new JSONObject().put("organizations", orgs));
        } else if (path.equals("/crm/bulk/v2/read") && ex.getRequestMethod().equals("POST")) {
            createJob(ex, new JSONObject(body).getJSONObject("query"), data);
        } else if (job.matches() && jobs.containsKey(job.group(1))) {
            Job j = jobs.get(job.group(1));
            if (job.group(2) == null) {
                jobStatus(ex, job.group(1), j, data);
            } else if (j.csv == null) {
                json(ex, 400, new JSONObject().put("code", "JOB_NOT_COMPLETED"));
            } else {
                ByteArrayOutputStream zip = new ByteArrayOutputStream();
                try (ZipOutputStream out = new ZipOutputStream(zip)) {
                    out.putNextEntry(new ZipEntry(job.group(1) + ".csv"));
                    out.write(j.csv.getBytes(StandardCharsets.UTF_8));
                }
                send(ex, 200, "application/zip", zip.toByteArray());
            }
        } else if (deleted.matches()) {
            boolean permanent = "permanent".equals(p.get("type"));
            // Deleted records come back as CSV holding only an Id column in this stub, unlike the
            // real CRM API, which answers this call with JSON records that also carry details such
            // as the deletion time and who deleted them. Any type other than "permanent" is
            // treated as all deleted records.
            StringBuilder csv = new StringBuilder("\"Id\"\n");
            int n = 0;
            for (Object o : data.getJSONObject("deleted").optJSONArray(deleted.group(1), new JSONArray())) {
                if (!permanent || "permanent".equals(((JSONObject) o).optString("type"))) {
                    csv.append(csvRow(List.of(((JSONObject) o).get("Id").toString())));
                    n++;
                }
            }
            send(ex, n == 0 ? 204 : 200, "text/csv", csv.toString().getBytes(StandardCharsets.UTF_8));
        } else {
            json(ex, 404, new JSONObject().put("code", "INVALID_URL_PATTERN"));
        }
    }

    private void createJob(HttpExchange ex, JSONObject query, JSONObject data) throws IOException
    {
        String module = query.optString("module");
        boolean known = data.getJSONObject("records").has(module);
        for (Object m : data.getJSONArray("modules")) {
            known |= module.equals(((JSONObject) m).getString("api_name"));
        }
        if (!known) {
            json(ex, 400, new JSONObject().put("data", new JSONArray().put(new JSONObject().put("status", "error").put("code", "INVALID_MODULE"))));
            return;
        }
        Job j = new Job();
        j.query = query.put("page", query.optInt("page", 1));
        String id = String.valueOf(nextJobId.incrementAndGet());
        jobs.put(id, j);
        LOGGER.log(Level.INFO, "bulk read {0} query: {1}", new Object[]{id, query});
        JSONObject details = new JSONObject().put("id", id).put("state", "ADDED");
        json(ex, 201, new JSONObject().put("data", new JSONArray().put(new JSONObject().put("status", "success").put("details", details))));
    }

    /**
     * A job answers "IN PROGRESS" for the data file's "pollsInProgress" status calls (default 0),
     * then COMPLETED, when its page is computed from the records. A module listed in
     * "failModules" answers FAILURE.
     */
    private void jobStatus(HttpExchange ex, String id, Job j, JSONObject data) throws IOException
    {
        String module = j.query.getString("module");
        JSONObject status = new JSONObject().put("id", id).put("query", j.query);
        if (data.optJSONArray("failModules", new JSONArray()).toList().contains(module)) {
            status.put("state", "FAILURE");
        } else if (j.csv == null && j.polls < data.optInt("pollsInProgress", 0)) {
            j.polls++;
            status.put("state", "IN PROGRESS");
        } else {
            if (j.csv == null) {
                complete(j, data, module);
            }
            status.put("state", "COMPLETED").put("result", new JSONObject().put("page", j.query.getInt("page")).put("count", j.count).put("more_records", String.valueOf(j.more)));
        }
        json(ex, 200, new JSONObject().put("data", new JSONArray().put(status)));
    }

    private static void complete(Job j, JSONObject data, String module)
    {
        List<String> cols = new ArrayList<>(List.of("Id"));
        for (Object f : j.query.optJSONArray("fields", new JSONArray())) {
            if (!cols.contains(f.toString())) {
                cols.add(f.toString());
            }
        }
        List<JSONObject> hits = new ArrayList<>();
        for (Object r : data.getJSONObject("records").optJSONArray(module, new JSONArray())) {
            if (!j.query.has("criteria") || matches((JSONObject) r, j.query.getJSONObject("criteria"))) {
                hits.add((JSONObject) r);
            }
        }
        int size = data.optInt("pageSize", 200000);
        int page = j.query.getInt("page");
        StringBuilder csv = new StringBuilder(csvRow(cols));
        for (JSONObject r : hits.subList(Math.min((page - 1) * size, hits.size()), Math.min(page * size, hits.size()))) {
            List<String> row = new ArrayList<>();
            for (String c : cols) {
                row.add(r.isNull(c) ? "" : r.get(c).toString());
            }
            csv.append(csvRow(row));
            j.count++;
        }
        j.more = hits.size() > page * size;
        j.csv = csv.toString();
    }

    /**
     * Groups combine with their group_operator; "equal" compares the text, "greater_equal" the
     * instants of ISO date-times. A lead without "$converted" counts as not converted.
     */
    private static boolean matches(JSONObject rec, JSONObject crit)
    {
        if (crit.has("group")) {
            boolean and = crit.getString("group_operator").equalsIgnoreCase("and");
            for (Object c : crit.getJSONArray("group")) {
                if (matches(rec, (JSONObject) c) != and) {
                    return !and;
                }
            }
            return and;
        }
        String field = crit.getString("api_name");
        String value = rec.isNull(field) ? (field.equals("$converted") ? "false" : null) : rec.get(field).toString();
        String wanted = crit.get("value").toString();
        // Only "equal" and "greater_equal" are understood in this stub, and any other comparator
        // throws, so the request is answered with a 500. The real bulk read API accepts further
        // comparators such as not_equal and in.
        switch (crit.getString("comparator")) {
            case "equal":
                return wanted.equals(value);
            case "greater_equal":
                return value != null && !OffsetDateTime.parse(value).isBefore(OffsetDateTime.parse(wanted));
            default:
                throw new IllegalArgumentException("comparator " + crit.getString("comparator"));
        }
    }

    private static String csvRow(List<String> values)
    {
        StringBuilder sb = new StringBuilder();
        for (String v : values) {
            sb.append(sb.length() == 0 ? "\"" : ",\"").append(v.replace("\"", "\"\"")).append('"');
        }
        return sb.append('\n').toString();
    }

    private static Map<String, String> params(String raw)
    {
        Map<String, String> map = new HashMap<>();
        if (raw != null && !raw.isEmpty()) {
            for (String pair : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                map.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return map;
    }

    private static void json(HttpExchange ex, int status, JSONObject json) throws IOException
    {
        send(ex, status, "application/json", json.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException
    {
        if (type != null) {
            ex.getResponseHeaders().set("Content-Type", type);
        }
        ex.sendResponseHeaders(status, status == 204 || body.length == 0 ? -1 : body.length);
        if (status != 204) {
            ex.getResponseBody().write(body);
        }
        ex.close();
    }
}
