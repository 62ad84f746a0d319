/*
 * Stand-in for the identity service's IAMEncoder (host program code, not rebuilt here): escapes
 * text for HTML.
 */
package com.adventnet.iam.xss;

public class IAMEncoder {

    public static String encodeHTML(String text) {
        return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
    }
}
