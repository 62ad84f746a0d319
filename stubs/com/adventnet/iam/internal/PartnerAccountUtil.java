/*
 * Stand-in for the identity service's PartnerAccountUtil (host program code, not rebuilt here):
 * this stand-in serves no rebranding partner.
 */
package com.adventnet.iam.internal;

import com.adventnet.iam.PartnerAccount;

public class PartnerAccountUtil {

    public static PartnerAccount getCurrentPartnerAccount() {
        return null;
    }

    public static boolean isPartnerLogoExists(long partnerId) {
        return false;
    }
}
