/*
 * Stand-in for the identity service's OrgPolicy (host program code, not rebuilt here): the user
 * limit of an org.
 */
package com.adventnet.iam;

public class OrgPolicy {

    private final int maxAllowedUsers;

    public OrgPolicy(int maxAllowedUsers) {
        this.maxAllowedUsers = maxAllowedUsers;
    }

    public int getMaxAllowedUsers() {
        return maxAllowedUsers;
    }
}
