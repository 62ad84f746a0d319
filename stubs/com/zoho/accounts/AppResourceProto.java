/*
 * Stand-in for the identity service's app resource messages (host program code, not rebuilt
 * here): a role of an app.
 */
package com.zoho.accounts;

import org.json.JSONObject;

public class AppResourceProto {

    public static class App {

        public static class Role extends AccountsProto.Message {

            public Role(JSONObject json) {
                super(json);
            }

            public String getZarid() {
                return text("zarid");
            }
        }
    }
}
