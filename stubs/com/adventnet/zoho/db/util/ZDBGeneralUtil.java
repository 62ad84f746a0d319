/*
 * Stand-in for the host server's general helpers (host program code, not rebuilt here).
 */
package com.adventnet.zoho.db.util;

import com.adventnet.zoho.db.common.ZDBGlobalSettings;

public class ZDBGeneralUtil {

    public static boolean isPGBuild() {
        return "postgres".equals(ZDBGlobalSettings.get("zdb.db.type"));
    }
}
