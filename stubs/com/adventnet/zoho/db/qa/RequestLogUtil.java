/*
 * Stand-in for the host server's request log (host program code, not rebuilt here): writes to the
 * java.util.logging log and never throws.
 */
package com.adventnet.zoho.db.qa;

import com.adventnet.zoho.db.common.ZDBRequest;

import java.util.logging.Level;
import java.util.logging.Logger;

public class RequestLogUtil {

    private static final Logger LOGGER = Logger.getLogger(RequestLogUtil.class.getName());

    public static void addToAddtnlLogParams(ZDBRequest req, String param) {
        LOGGER.log(Level.INFO, "ZUID {0}: {1}", new Object[]{req.getZUID(), param});
    }

    public static void logException(ZDBRequest req, Exception ex, boolean isInfo) {
        LOGGER.log(isInfo ? Level.INFO : Level.SEVERE, "ZUID " + req.getZUID(), ex);
    }
}
