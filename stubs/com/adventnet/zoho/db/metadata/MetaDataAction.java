/*
 * Stand-in for the host server's metadata actions (host program code, not rebuilt here).
 */
package com.adventnet.zoho.db.metadata;

import com.adventnet.zoho.db.common.ZDBRequest;

import standin.crmhost.HostModel;

public class MetaDataAction {

    public static void renameObject(long objId, String name, Object description, long time, ZDBRequest req, boolean audit) {
        HostModel.view(objId).name = name;
    }
}
