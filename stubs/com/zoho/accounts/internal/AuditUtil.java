/*
 * Stand-in for the identity service's audit counters (host program code, not rebuilt here):
 * counts confirmations per day and service in memory.
 */
package com.zoho.accounts.internal;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AuditUtil {

    private static final Logger LOGGER = Logger.getLogger(AuditUtil.class.getName());
    private static final Map<String, Integer> CONFIRMATIONS = new ConcurrentHashMap<>();

    public static void incrementConfirmationCountInRedis(String day, String service) {
        int count = CONFIRMATIONS.merge(day + ":" + service, 1, Integer::sum);
        LOGGER.log(Level.INFO, "Confirmations on day {0} for {1}: {2}", new Object[]{day, service, count});
    }
}
