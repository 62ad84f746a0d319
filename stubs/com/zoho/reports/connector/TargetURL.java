/*
 * Stand-in for the host server's HTTP call builder (host program code, not rebuilt here): a POST with
 * query parameters, headers and an optional body, made with httpclient 4.5, whose TLS trusts through
 * the JDK's default trust store and checks host names. Each call is recorded in HostModel.http.
 */
package com.zoho.reports.connector;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

import standin.crmhost.HostModel;

public class TargetURL extends ZRConnectionUtil.TargetURL {

    public enum Method {
        POST
    }

    private final Map<String, String> headers = new LinkedHashMap<>();
    private HttpEntity entity;
    private String response;

    public TargetURL(String url, Method method) {
        super(url);
    }

    public void addHeader(String name, String value, boolean unused1, boolean unused2) {
        headers.put(name, value);
    }

    public void addParam(String name, String value, boolean hideInLog, boolean unused1, boolean unused2) {
        addParam(name, value, hideInLog);
    }

    public void setEntity(HttpEntity entity) {
        this.entity = entity;
    }

    public int execute() throws Exception {
        return execute(true);
    }

    /** Runs the call and keeps the response; logResponse adds the response to the record. */
    public int execute(boolean logResponse) throws Exception {
        HttpPost post = new HttpPost(getFullUrl());
        headers.forEach(post::setHeader);
        if (entity != null) {
            post.setEntity(entity);
        }
        try (CloseableHttpClient client = HttpClientBuilder.create().build(); CloseableHttpResponse resp = client.execute(post)) {
            response = resp.getEntity() == null ? "" : EntityUtils.toString(resp.getEntity(), "UTF-8");
            int status = resp.getStatusLine().getStatusCode();
            HostModel.http.add("POST " + getURLForLogging() + (entity != null ? " body " + EntityUtils.toString(entity) : "") + " -> " + status + (logResponse ? " " + response : ""));
            return status;
        }
    }

    public String getResponseAsString() {
        return response;
    }

    public JSONObject getResponseAsJSONObject() {
        return new JSONObject(response);
    }

    @Override
    public String toString() {
        return getURLForLogging();
    }
}
