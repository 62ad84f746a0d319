/*
 * Stand-in for the identity service's inline mail image (host program code, not rebuilt here).
 */
package com.zoho.accounts.mail;

public class InlineImage {

    private final String cid;
    private final String base64;
    private final String mimeType;
    private final String name;

    public InlineImage(String cid, String base64, String mimeType, String name) {
        this.cid = cid;
        this.base64 = base64;
        this.mimeType = mimeType;
        this.name = name;
    }

    @Override
    public String toString() {
        return name + " " + mimeType + " cid:" + cid + " (" + base64.length() + " Base64 characters)";
    }
}
