/*
 * Stand-in for the identity service's configuration (host program code, not rebuilt here): each
 * value is the system property of its key, else the default below, else the caller's default.
 */
package com.zoho.accounts;

import java.util.Arrays;
import java.util.Map;

public enum AccountsConfiguration {
    SUPPORT_EMAILID("support.emailid"), CONFIRMATION_PERIOD("confirmation.period"), UNCONFIRMED_EMAIL_NOTIFY_DAYS("unconfirmed.email.notify.days");

    private static final Map<String, String> DEFAULTS = Map.of("support.emailid", "support@localhost", "abuse.emailid", "abuse@localhost",
            "support.help.link", "http://localhost:8080/help", "confirmation.period", "7", "unconfirmed.email.notify.days", "1,3,7");

    private final String key;

    AccountsConfiguration(String key) {
        this.key = key;
    }

    public Object getValue() {
        return toStringValue();
    }

    public String toStringValue() {
        return getConfiguration(key, null);
    }

    public int toIntValue() {
        return Integer.parseInt(toStringValue());
    }

    /** True if the value is an item of this comma separated setting; the default if it is not set. */
    public boolean checkCommaSpearatedList(String value, boolean dflt) {
        String list = toStringValue();
        return list == null ? dflt : Arrays.asList(list.split(",")).contains(value);
    }

    public static String getConfiguration(String key, String dflt) {
        return System.getProperty(key, DEFAULTS.getOrDefault(key, dflt));
    }
}
