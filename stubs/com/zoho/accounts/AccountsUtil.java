/*
 * Stand-in for the identity service's AccountsUtil (host program code, not rebuilt here): numbers
 * from JSON values, -1 for anything else.
 */
package com.zoho.accounts;

public class AccountsUtil {

    public static long getLong(Object value) {
        try {
            return value instanceof Number ? ((Number) value).longValue() : Long.parseLong(String.valueOf(value).trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    public static int getInt(Object value) {
        return (int) getLong(value);
    }
}
