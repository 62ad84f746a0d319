/*
 * Stand-in for the host server's loader of a connector's module and field defaults (host program
 * code, not rebuilt here). It reads {"modules": [{"apiName": ..., <attribute>: ..., "fields":
 * [{"apiName": ..., <attribute>: ...}]}]}, keeping the file's order; attribute values are strings.
 */
package com.zoho.reports.connector;

import java.io.InputStream;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class JSONDefaultLoader {

    static class Node {
        private final Map<String, String> values = new HashMap<>();

        Node(JSONObject json) {
            for (String key : json.keySet()) {
                if (!key.equals("apiName") && !key.equals("fields")) {
                    values.put(key, String.valueOf(json.get(key)));
                }
            }
        }

        public String getStringVal(String key) {
            return values.get(key);
        }
    }

    public static class Module extends Node {
        Module(JSONObject json) {
            super(json);
        }
    }

    public static class Field extends Node {
        Field(JSONObject json) {
            super(json);
        }

        public boolean getBooleanVal(String key, boolean defaultValue) {
            return getStringVal(key) == null ? defaultValue : Boolean.parseBoolean(getStringVal(key));
        }
    }

    final LinkedHashMap<String, Module> modules = new LinkedHashMap<>();
    final LinkedHashMap<String, LinkedHashMap<String, Field>> fields = new LinkedHashMap<>();

    /** A null stream (no defaults) gives no modules. */
    JSONDefaultLoader(InputStream in) {
        JSONArray mods = in == null ? new JSONArray() : new JSONObject(new JSONTokener(in)).getJSONArray("modules");
        for (int i = 0; i < mods.length(); i++) {
            JSONObject mod = mods.getJSONObject(i);
            LinkedHashMap<String, Field> fieldMap = new LinkedHashMap<>();
            JSONArray arr = mod.optJSONArray("fields");
            for (int j = 0; arr != null && j < arr.length(); j++) {
                fieldMap.put(arr.getJSONObject(j).getString("apiName"), new Field(arr.getJSONObject(j)));
            }
            modules.put(mod.getString("apiName"), new Module(mod));
            fields.put(mod.getString("apiName"), fieldMap);
        }
    }
}
