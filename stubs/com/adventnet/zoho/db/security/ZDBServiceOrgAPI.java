/*
 * Stand-in for the host server's service-organisation lookup (host program code, not rebuilt here):
 * on this single-organisation host a database's organisation is its owner.
 */
package com.adventnet.zoho.db.security;

import standin.crmhost.HostModel;

public class ZDBServiceOrgAPI {

    public static Long getZsoidFromDbid(long dbId) {
        return HostModel.dbs.get(dbId).ownerZuid;
    }
}
