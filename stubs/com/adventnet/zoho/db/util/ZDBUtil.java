/*
 * Stand-in for the host server's build flags (host program code, not rebuilt here). This is the
 * on-premise server, so IS_ONPREMISE_BUILD is true; both are plain fields a test may set.
 */
package com.adventnet.zoho.db.util;

public class ZDBUtil {

    public static boolean IS_ONPREMISE_BUILD = true;
    public static boolean IS_SAS_BUILD = false;
}
