/*
 * Stand-in for the identity service's IAMUtil (host program code, not rebuilt here). It keeps no
 * sign-in, so there is no current user.
 */
package com.adventnet.iam;

public class IAMUtil {

    public static boolean isValid(String value) {
        return value != null && !value.trim().isEmpty();
    }

    public static User getCurrentUser() {
        return null;
    }
}
