/*
 * Stand-in for the host server's request (host program code, not rebuilt here): the parameters and
 * attributes of one call, made for a user (ZUID); the server URL comes from the settings.
 */
package com.adventnet.zoho.db.common;

import com.adventnet.zoho.db.domainmap.ZADomainAPI;
import com.adventnet.zoho.db.domainmap.ZADomainMap;

import java.util.HashMap;
import java.util.Map;

public class ZDBRequest {

    private final long zuid;
    private final Map<String, String> params = new HashMap<>();
    private final Map<String, Object> attributes = new HashMap<>();

    public ZDBRequest(long zuid) {
        this.zuid = zuid;
    }

    public ZDBRequest setParam(String name, String value) {
        params.put(name, value);
        return this;
    }

    public long getZUID() {
        return zuid;
    }

    public long getAdminZuId() {
        return zuid;
    }

    public ZADomainMap getDomainMap() {
        return ZADomainAPI.getDefaultInst(this);
    }

    public String getServerURL() {
        return ZDBGlobalSettings.get("zdb.server.url");
    }

    public String getReportsContextName() {
        return ZDBGlobalSettings.get("zdb.context.name", "");
    }

    public String getParam(String name) {
        return params.get(name);
    }

    public String getRequiredParam(String name) {
        String value = params.get(name);
        if (value == null || value.isEmpty()) {
            throw new IllegalArgumentException("Required parameter " + name + " is missing");
        }
        return value;
    }

    public String getRequiredParam(String name, int maxLength) {
        String value = getRequiredParam(name);
        if (value.length() > maxLength) {
            throw new IllegalArgumentException("Parameter " + name + " is longer than " + maxLength);
        }
        return value;
    }

    public long getRequiredLongParam(String name) {
        return Long.parseLong(getRequiredParam(name));
    }

    public long getLongParam(String name, long defaultValue) {
        return params.get(name) != null ? Long.parseLong(params.get(name)) : defaultValue;
    }

    public Boolean getBooleanParam(String name, boolean defaultValue) {
        return params.get(name) != null ? Boolean.valueOf(params.get(name)) : defaultValue;
    }

    public int getIntParam(String name, int defaultValue) {
        return params.get(name) != null ? Integer.parseInt(params.get(name)) : defaultValue;
    }

    public Object getAttribute(String name) {
        return attributes.get(name);
    }

    public void setAttribute(String name, Object value) {
        attributes.put(name, value);
    }
}
