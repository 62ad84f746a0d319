/*
 * Stand-in for the host server's solution lookup (host program code, not rebuilt here).
 */
package com.zoho.analytics.platform;

public class ZASolutionUtil {

    public static ZASolution getCurrentZASolution() {
        return new ZASolution();
    }
}
