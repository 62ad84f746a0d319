/*
 * Stand-in for the identity service's PartnerAccountUtil (host program code, not rebuilt here):
 * the current rebranding partner is the first record of the store's list partners (partnerId,
 * partnerName, configurations), none when the list is empty. No partner has a logo.
 */
package com.adventnet.iam.internal;

import com.adventnet.iam.PartnerAccount;
import com.adventnet.iam.VO;
import com.adventnet.iam.standin.Store;

import org.json.JSONObject;

public class PartnerAccountUtil {

    public static PartnerAccount getCurrentPartnerAccount() {
        JSONObject partner = Store.find("partners", record -> true);
        return partner == null ? null : new PartnerAccount() {

            public String getPartnerName() {
                return partner.getString("partnerName");
            }

            public VO getConfigurations() {
                JSONObject configurations = partner.optJSONObject("configurations");
                return configurations == null ? null : key -> configurations.optString(key, null);
            }

            public long getPartnerID() {
                return partner.getLong("partnerId");
            }
        };
    }

    public static boolean isPartnerLogoExists(long partnerId) {
        return false;
    }
}
