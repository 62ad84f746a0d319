/*
 * Stand-in for the identity service's OrgInvitation (host program code, not rebuilt here):
 * status 0 pending, 1 accepted, 2 rejected.
 */
package com.adventnet.iam;

public class OrgInvitation {

    private final int status;

    public OrgInvitation(int status) {
        this.status = status;
    }

    public int getStatus() {
        return status;
    }
}
