/*
 * Stand-in for the identity service's internal Util (host program code, not rebuilt here): the
 * user and org APIs over the store, feature flags and settings from system properties (flags
 * default to off), and messages from <IAM path>/i18n/messages_<language>.properties, where a
 * missing key answers the key itself.
 */
package com.adventnet.iam.internal;

import com.adventnet.iam.OrgAPI;
import com.adventnet.iam.UserAPI;
import com.adventnet.zoho.Main;

import java.io.IOException;
import java.io.Reader;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Base64;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class Util {

    private static final Logger LOGGER = Logger.getLogger(Util.class.getName());
    private static final Map<String, Properties> MESSAGES = new ConcurrentHashMap<>();

    public static final UserAPI USERAPI = new UserAPI();
    public static final OrgAPI ORGAPI = new OrgAPI();

    public static boolean isFB() {
        return Boolean.getBoolean("iam.isFB");
    }

    public static boolean isFujixerox() {
        return Boolean.getBoolean("iam.isFujixerox");
    }

    public static boolean isEnabledDoUnDoConfirmation() {
        return Boolean.getBoolean("iam.doundo.confirmation");
    }

    public static boolean isReadOnlyMode() {
        return Boolean.getBoolean("iam.readonly");
    }

    /** True for a service listed in iam.rebrand.services (comma separated). */
    public static boolean isRebrandSupported(String service) {
        return service != null && Arrays.asList(System.getProperty("iam.rebrand.services", "").split(",")).contains(service);
    }

    /** The language if listed in iam.languages (comma separated, default en), else en. */
    public static String getSupportedLanguageCode(String language) {
        return Arrays.asList(System.getProperty("iam.languages", "en").split(",")).contains(language) ? language : "en";
    }

    public static String getCharacterSet(String language) {
        return "UTF-8";
    }

    public static String getIAMURL() {
        return System.getProperty("iam.url", "http://localhost:8080");
    }

    public static String getAdminEmailId() {
        return System.getProperty("iam.admin.emailid", "noreply@localhost");
    }

    public static String getI18NMsg(String language, String key, Object... args) {
        String path = Main.getIAMPath() + "/i18n/messages_" + getSupportedLanguageCode(language) + ".properties";
        String message = MESSAGES.computeIfAbsent(path, Util::loadMessages).getProperty(key);
        return message == null ? key : args.length > 0 ? MessageFormat.format(message, args) : message;
    }

    public static String getI18NMsg(HttpServletRequest request, String key, Object... args) {
        return getI18NMsg(request.getLocale().getLanguage(), key, args);
    }

    private static Properties loadMessages(String path) {
        Properties messages = new Properties();
        try (Reader reader = Files.newBufferedReader(Paths.get(path), StandardCharsets.UTF_8)) {
            messages.load(reader);
        } catch (IOException e) {
            LOGGER.log(Level.WARNING, "No messages at {0}", path);
        }
        return messages;
    }

    public static boolean isValid(String value) {
        return value != null && !value.trim().isEmpty();
    }

    public static String encode(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }

    /** The number, or -1 for anything else. */
    public static long getLong(String value) {
        try {
            return Long.parseLong(value.trim());
        } catch (RuntimeException e) {
            return -1;
        }
    }

    public static void copyJSONProperties(JSONObject from, JSONObject to, String[] keys) {
        for (String key : keys) {
            if (from.has(key)) {
                to.put(key, from.get(key));
            }
        }
    }

    /** A do/undo digest is the URL-safe Base64 of "zoid;email;time;fromurl"; null if it is not one. */
    public static String checkAndUNDO(String digest) {
        try {
            return new String(Base64.getUrlDecoder().decode(digest), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
