/*
 * Stand-in for the host server's account lookup (host program code, not rebuilt here): the account
 * admin of a database is its owner.
 */
package com.adventnet.zoho.db.security;

import standin.crmhost.HostModel;

public class ZDBZIDUtil {

    public static Long getZUIDofAccountAdminFromDBID(long dbId, Object unused) {
        return HostModel.dbs.get(dbId).ownerZuid;
    }
}
