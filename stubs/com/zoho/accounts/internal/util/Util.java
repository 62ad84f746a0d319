/*
 * Stand-in for the identity service's accounts Util (host program code, not rebuilt here): digest
 * lookup in the store, and the server home (system property server.home, else the working
 * folder).
 */
package com.zoho.accounts.internal.util;

import com.adventnet.iam.standin.Store;
import com.zoho.accounts.AccountsProto;
import com.zoho.resource.Criteria;

import org.json.JSONObject;

public class Util {

    /** The stored digest with this id if it meets the criteria, else null. */
    public static AccountsProto.Account.Digest getDigest(String digest, Criteria criteria) {
        JSONObject found = Store.find("digests", d -> d.getString("digest").equals(digest) && criteria.matches(d));
        return found == null ? null : new AccountsProto.Account.Digest(found);
    }

    public static String getServerHome() {
        return System.getProperty("server.home", System.getProperty("user.dir"));
    }
}
