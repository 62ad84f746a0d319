/*
 * Stand-in for the identity service's Org (host program code, not rebuilt here): a snapshot of one
 * org record of the store; its contact is a ZUID.
 */
package com.adventnet.iam;

import org.json.JSONObject;

public class Org {

    private final JSONObject json;

    public Org(JSONObject json) {
        this.json = json;
    }

    public long getZOID() {
        return json.getLong("zoid");
    }

    public String getDisplayName() {
        return json.getString("displayName");
    }

    public long getOrgContact() {
        return json.getLong("orgContact");
    }
}
