/*
 * Stand-in for the host server's database configuration (host program code, not rebuilt here): the
 * database properties in the host model.
 */
package com.adventnet.zoho.db.metadata;

import standin.crmhost.HostModel;

public class DBConfig {

    private final HostModel.Db db;

    DBConfig(HostModel.Db db) {
        this.db = db;
    }

    public String getDBProp(String key) {
        return db.props.get(key);
    }
}
