/*
 * Stand-in for the identity service's org API (host program code, not rebuilt here): orgs, their
 * users and invitations from the store. An invitation belongs to an address; a user's invitation
 * is the one for any of his addresses.
 */
package com.adventnet.iam;

import com.adventnet.iam.internal.Util;
import com.adventnet.iam.standin.Store;

import java.util.function.Predicate;

import org.json.JSONObject;

public class OrgAPI {

    public Org getOrg(long zoid) {
        JSONObject org = Store.find("orgs", o -> o.getLong("zoid") == zoid);
        return org != null ? new Org(org) : null;
    }

    public OrgPolicy getOrgPolicy(long zoid) {
        return new OrgPolicy(Store.find("orgs", o -> o.getLong("zoid") == zoid).optInt("maxAllowedUsers", Integer.MAX_VALUE));
    }

    public long getOrgUsersCount(long zoid) {
        return Store.all("users", u -> u.optLong("zoid", -1) == zoid).size();
    }

    public OrgInvitation getUserInvitation(long zoid, String email) {
        return invitation(invited(zoid, Util.USERAPI.getUser(email), email));
    }

    public OrgInvitation getUserInvitation(long zoid, long zuid) {
        return invitation(invited(zoid, Util.USERAPI.getUser(zuid), null));
    }

    /** Puts the address's owner into the org; one who is in another org is refused with O113. */
    public void acceptInvitation(long zoid, String email) throws IAMException {
        User user = Util.USERAPI.getUser(email);
        if (user.getZOID() != -1 && user.getZOID() != zoid) {
            throw new IAMException(IAMException.IAMErrorCode.O113, email + " belongs to org " + user.getZOID());
        }
        Store.change("users", u -> u.getLong("zuid") == user.getZUID(), u -> u.put("zoid", zoid));
        Store.change("invitations", invited(zoid, user, email), i -> i.put("status", 1));
    }

    public void rejectInvitation(long zoid, String email) throws IAMException {
        Store.change("invitations", invited(zoid, Util.USERAPI.getUser(email), email), i -> i.put("status", 2));
    }

    public void updateOrgStatus(long zoid, int status) {
        Store.change("orgs", o -> o.getLong("zoid") == zoid, o -> o.put("status", status));
    }

    public void activateOrgUsers(long zoid, boolean active) {
        Store.change("users", u -> u.optLong("zoid", -1) == zoid, u -> u.put("active", active));
    }

    private static Predicate<JSONObject> invited(long zoid, User user, String email) {
        return i -> i.getLong("zoid") == zoid && (i.getString("email").equalsIgnoreCase(email) || user != null && user.getEmail(i.getString("email")) != null);
    }

    private static OrgInvitation invitation(Predicate<JSONObject> match) {
        JSONObject invitation = Store.find("invitations", match);
        return invitation != null ? new OrgInvitation(invitation.optInt("status")) : null;
    }
}
