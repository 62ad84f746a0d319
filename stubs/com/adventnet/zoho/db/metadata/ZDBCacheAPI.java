/*
 * Stand-in for the host server's metadata cache (host program code, not rebuilt here). It builds
 * each configuration from the host model on request, so there is no cache to mark stale.
 */
package com.adventnet.zoho.db.metadata;

import com.adventnet.zoho.db.common.ZDBRequest;

import standin.crmhost.HostModel;

public class ZDBCacheAPI {

    public static ViewConfig getConfig(long objId, ZDBRequest req) {
        return new ViewConfig(HostModel.view(objId));
    }

    public static DBConfig getDBConfig(long dbId, ZDBRequest req) {
        return new DBConfig(HostModel.dbs.get(dbId));
    }

    public static void setDBConfigModified(long dbId, ZDBRequest req) {
        // Nothing is cached, so nothing goes stale.
    }
}
