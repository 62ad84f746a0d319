/*
 * Stand-in for the host server's admin actions (host program code, not rebuilt here): view
 * properties in the host model.
 */
package com.adventnet.zoho.db.common;

import standin.crmhost.HostModel;

public class AdminAction {

    public static void addViewProps(String key, String value, long objId, ZDBRequest req) {
        HostModel.view(objId).props.put(key, value);
    }
}
