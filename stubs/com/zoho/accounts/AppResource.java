/*
 * Stand-in for the identity service's app resources (host program code, not rebuilt here): the
 * roles of an app, from the store's list roles {appName, name, zarid}.
 */
package com.zoho.accounts;

import com.adventnet.iam.standin.Store;
import com.zoho.resource.ResourceException;

import org.json.JSONObject;

public class AppResource {

    public static RoleURI getRoleURI(String appName, String role) {
        return new RoleURI(appName, role);
    }

    public static class RoleURI {

        private final String appName;
        private final String role;

        RoleURI(String appName, String role) {
            this.appName = appName;
            this.role = role;
        }

        public AppResourceProto.App.Role GET() throws ResourceException {
            JSONObject found = Store.find("roles", r -> r.getString("appName").equals(appName) && r.getString("name").equals(role));
            return found == null ? null : new AppResourceProto.App.Role(found);
        }
    }
}
