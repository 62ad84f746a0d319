/*
 * Stand-in for the host server's global settings (host program code, not rebuilt here): the values in
 * ZDBGlobalSettings.properties beside this class, each overridden by a system property of the same key.
 */
package com.adventnet.zoho.db.common;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Arrays;
import java.util.Properties;

public class ZDBGlobalSettings {

    private static final Properties FILE = new Properties();

    static {
        try (InputStream in = ZDBGlobalSettings.class.getResourceAsStream("ZDBGlobalSettings.properties")) {
            if (in != null) {
                FILE.load(in);
            }
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    public static String get(String key) {
        return get(key, null);
    }

    public static String get(String key, String defaultValue) {
        String value = System.getProperty(key, FILE.getProperty(key));
        return value != null ? value : defaultValue;
    }

    /** A flag is on for everyone when set to "true", or for the users whose ZUIDs it lists. */
    public static boolean isNewImplmn(long zuid, String key) {
        String value = get(key, "");
        return value.equals("true") || Arrays.asList(value.split(",")).contains(String.valueOf(zuid));
    }
}
