/*
 * Stand-in for the identity service's user API (host program code, not rebuilt here): users and
 * their addresses from the store; addresses match without regard to case.
 */
package com.adventnet.iam;

import com.adventnet.iam.standin.Store;

import org.json.JSONObject;

public class UserAPI {

    /** The owner of the address, or null. */
    public User getUser(String email) {
        JSONObject user = Store.find("users", u -> new User(u).getEmail(email) != null);
        return user != null ? new User(user) : null;
    }

    public User getUser(long zuid) {
        JSONObject user = Store.find("users", u -> u.getLong("zuid") == zuid);
        return user != null ? new User(user) : null;
    }

    public UserEmail getEmail(String email) {
        User user = getUser(email);
        return user != null ? user.getEmail(email) : null;
    }

    public boolean isEmailExist(String email) {
        return getUser(email) != null;
    }

    public UserEmail getPrimaryEmail(long zuid) {
        User user = getUser(zuid);
        return user != null ? user.getEmail(user.getPrimaryEmail()) : null;
    }
}
