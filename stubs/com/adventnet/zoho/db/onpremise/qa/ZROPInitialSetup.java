/*
 * Stand-in for the host's initial-setup class (host program code, not rebuilt here):
 * pre-packaging is on when the system property "prepackaging" is true.
 */
package com.adventnet.zoho.db.onpremise.qa;

public class ZROPInitialSetup {
    public static boolean isPrePackaging() {
        return Boolean.getBoolean("prepackaging");
    }
}
