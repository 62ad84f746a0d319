/*
 * Stand-in for the host server's domain map (host program code, not rebuilt here): the domain named
 * by the setting zdb.domain ("us", "eu", "in", "cn", "custom" or, on-premise, any other value).
 */
package com.adventnet.zoho.db.domainmap;

import com.adventnet.zoho.db.common.ZDBGlobalSettings;
import com.adventnet.zoho.db.common.ZDBRequest;

public class ZADomainMap {

    private final String domain = ZDBGlobalSettings.get("zdb.domain", "");

    public boolean isZohoUS() {
        return domain.equals("us");
    }

    public boolean isZohoEU() {
        return domain.equals("eu");
    }

    public boolean isZohoIN() {
        return domain.equals("in");
    }

    public boolean isZohoCN() {
        return domain.equals("cn");
    }

    public boolean isCustomDomain() {
        return domain.equals("custom");
    }

    public String getSupportMailId(ZDBRequest req) {
        return ZDBGlobalSettings.get("zdb.support.mail");
    }
}
