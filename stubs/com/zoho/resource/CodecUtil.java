/*
 * Stand-in for the identity service's CodecUtil (host program code, not rebuilt here).
 */
package com.zoho.resource;

import java.util.Base64;

public class CodecUtil {

    public static String BASE64_ENCODE(byte[] bytes) {
        return Base64.getEncoder().encodeToString(bytes);
    }
}
