/*
 * Stand-in for the host server's message lookup (host program code, not rebuilt here): the messages
 * in I18NAPI.properties beside this class; an unknown key is answered with the key itself.
 */
package com.adventnet.zoho.db.i18n;

import com.adventnet.zoho.db.common.ZDBRequest;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Properties;

public class I18NAPI {

    private static final Properties MESSAGES = new Properties();

    static {
        try (InputStream in = I18NAPI.class.getResourceAsStream("I18NAPI.properties")) {
            MESSAGES.load(in);
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    public static String getValForRequest(ZDBRequest req, String key) {
        return MESSAGES.getProperty(key, key);
    }
}
