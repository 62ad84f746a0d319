/*
 * Stand-in for the host server's current solution (host program code, not rebuilt here): whether it
 * runs under a custom domain, from the setting zdb.solution.customdomain.
 */
package com.zoho.analytics.platform;

import com.adventnet.zoho.db.common.ZDBGlobalSettings;

public class ZASolution {

    public boolean isSolutionCustomDomain() {
        return Boolean.parseBoolean(ZDBGlobalSettings.get("zdb.solution.customdomain"));
    }
}
