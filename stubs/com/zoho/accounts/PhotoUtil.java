/*
 * Stand-in for the identity service's PhotoUtil (host program code, not rebuilt here): what a
 * photo request names.
 */
package com.zoho.accounts;

public class PhotoUtil {

    public enum Type {
        ACCOUNT
    }

    public enum Size {
        THUMBNAIL
    }

    public static class PhotoRequestInfo {

        public final String id;
        public final Type type;
        public final Size size;

        public PhotoRequestInfo(String id, Type type, Size size) {
            this.id = id;
            this.type = type;
            this.size = size;
        }
    }
}
