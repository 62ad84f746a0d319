/*
 * Stand-in for the identity service's persistence API (host program code, not rebuilt here):
 * passwords and address confirmation in the store.
 */
package com.zoho.iam2.rest;

import com.adventnet.iam.User;
import com.adventnet.iam.standin.Store;

public class CSPersistenceAPIImpl {

    public static boolean verifyPassword(User user, String password) {
        return user != null && Store.find("users", u -> u.getLong("zuid") == user.getZUID() && u.optString("password").equals(password)) != null;
    }

    /** Status 1 marks the address confirmed, any other unconfirmed. */
    public static void changeUserEmailStatus(String email, int status) {
        Store.change("users", u -> new User(u).getEmail(email) != null, u -> new User(u).getEmail(email).setConfirmed(status == 1));
    }
}
