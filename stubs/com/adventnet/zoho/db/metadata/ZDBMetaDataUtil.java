/*
 * Stand-in for the host server's sequence generator (host program code, not rebuilt here): one
 * sequence shared by every name.
 */
package com.adventnet.zoho.db.metadata;

import standin.crmhost.HostModel;

public class ZDBMetaDataUtil {

    public static long getNextSeqGenValue(String sequenceName) {
        return HostModel.next();
    }
}
