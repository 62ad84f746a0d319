/*
 * Stand-in for the suite's trial and expiry check (host program code, not rebuilt here). The check
 * stays in force: it answers that the trial is over. Only a test's own call to setOwnResourceAccess
 * changes that; no setting, property or start does.
 */
package com.zoho.db.zohoone;

public class ZRSuite {

    private static boolean ownResourceAccess = false;

    public static boolean canAccessOwnResourceByZuid(long zuid) {
        return ownResourceAccess;
    }

    public static void setOwnResourceAccess(boolean canAccess) {
        ownResourceAccess = canAccess;
    }
}
