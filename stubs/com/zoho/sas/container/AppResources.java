/*
 * Stand-in for the application container's resources (host program code, not rebuilt here): the same
 * settings as the host's global settings.
 */
package com.zoho.sas.container;

import com.adventnet.zoho.db.common.ZDBGlobalSettings;

public class AppResources {

    public static String getProperty(String key, String defaultValue) {
        return ZDBGlobalSettings.get(key, defaultValue);
    }
}
