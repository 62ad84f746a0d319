/*
 * Stand-in for the host server's domain API (host program code, not rebuilt here).
 */
package com.adventnet.zoho.db.domainmap;

import com.adventnet.zoho.db.common.ZDBGlobalSettings;
import com.adventnet.zoho.db.common.ZDBRequest;

public class ZADomainAPI {

    public static ZADomainMap getDefaultInst(ZDBRequest req) {
        return new ZADomainMap();
    }

    public static String getProductName() {
        return ZDBGlobalSettings.get("zdb.product.name");
    }

    public static String getProductName(ZDBRequest req) {
        return getProductName();
    }
}
