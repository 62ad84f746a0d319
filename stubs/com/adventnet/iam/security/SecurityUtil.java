/*
 * Stand-in for the identity server's signing of service-to-service calls (host program code, not
 * rebuilt here): the time in milliseconds and its HMAC-SHA256 under the setting isc.key.
 */
package com.adventnet.iam.security;

import com.adventnet.zoho.db.common.ZDBGlobalSettings;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class SecurityUtil {

    public static String sign() throws GeneralSecurityException {
        String time = String.valueOf(System.currentTimeMillis());
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(ZDBGlobalSettings.get("isc.key", "").getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        return time + "-" + Base64.getUrlEncoder().withoutPadding().encodeToString(mac.doFinal(time.getBytes(StandardCharsets.UTF_8)));
    }
}
