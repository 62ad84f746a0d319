/*
 * Stand-in for the identity service's UserEmail (host program code, not rebuilt here): a snapshot
 * of one address of a user; status 1 means confirmed.
 */
package com.adventnet.iam;

import org.json.JSONObject;

public class UserEmail {

    private final JSONObject json;
    private final long zuid;

    public UserEmail(JSONObject json, long zuid) {
        this.json = json;
        this.zuid = zuid;
    }

    public String getEmailId() {
        return json.getString("email");
    }

    public long getZUID() {
        return zuid;
    }

    public boolean isPrimary() {
        return json.optBoolean("primary");
    }

    public boolean isConfirmed() {
        return json.optBoolean("confirmed");
    }

    public void setConfirmed(boolean confirmed) {
        json.put("confirmed", confirmed);
    }

    public int getStatus() {
        return isConfirmed() ? 1 : 0;
    }
}
