/*
 * Stand-in for the identity service's User (host program code, not rebuilt here): a snapshot of
 * one user record of the store.
 */
package com.adventnet.iam;

import org.json.JSONObject;

public class User {

    private final JSONObject json;

    public User(JSONObject json) {
        this.json = json;
    }

    public long getZUID() {
        return json.getLong("zuid");
    }

    public long getZOID() {
        return json.optLong("zoid", -1);
    }

    public String getZaid() {
        return json.optString("zaid", String.valueOf(getZUID()));
    }

    public String getDisplayName() {
        String name = json.optString("displayName", (getFirstName() + " " + getLastName()).trim());
        return name.isEmpty() ? getPrimaryEmail() : name;
    }

    public String getFirstName() {
        return json.optString("firstName");
    }

    public String getLastName() {
        return json.optString("lastName");
    }

    public String getLanguage() {
        return json.optString("language", null);
    }

    public String getIDP() {
        return json.optString("idp", null);
    }

    public boolean isActive() {
        return json.optBoolean("active", true);
    }

    public boolean isOrgUser() {
        return getZOID() != -1;
    }

    public boolean isOrgAdmin() {
        return json.optBoolean("orgAdmin");
    }

    public String getPrimaryEmail() {
        for (Object email : json.getJSONArray("emails")) {
            if (((JSONObject) email).optBoolean("primary")) {
                return ((JSONObject) email).getString("email");
            }
        }
        return null;
    }

    /** The address if it is one of his, else null. */
    public UserEmail getEmail(String emailId) {
        for (Object email : json.getJSONArray("emails")) {
            if (((JSONObject) email).getString("email").equalsIgnoreCase(emailId)) {
                return new UserEmail((JSONObject) email, getZUID());
            }
        }
        return null;
    }
}
