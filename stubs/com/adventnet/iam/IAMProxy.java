/*
 * Stand-in for the identity server proxy (host program code, not rebuilt here): its URL is the
 * setting iam.server.url, else the accounts URL.
 */
package com.adventnet.iam;

import com.adventnet.zoho.db.common.ZDBGlobalSettings;

public class IAMProxy {

    public static String getIAMServerURL() {
        return ZDBGlobalSettings.get("iam.server.url", ZDBGlobalSettings.get("zoho.accounts.url"));
    }
}
