/*
 * Stand-in for the identity service's CryptoUtil (host program code, not rebuilt here): turns a
 * digest into its resource instance and back (URL-safe Base64; the key is not used).
 */
package com.adventnet.iam;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class CryptoUtil {

    public static String encrypt(String key, String plain) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(plain.getBytes(StandardCharsets.UTF_8));
    }

    public static String decrypt(String key, String encrypted) {
        return new String(Base64.getUrlDecoder().decode(encrypted), StandardCharsets.UTF_8);
    }
}
