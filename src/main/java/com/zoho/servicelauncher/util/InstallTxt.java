package com.zoho.servicelauncher.util;

import java.io.File;
import java.io.IOException;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The install values, read from conf/install.txt under the server home in properties format.
 * The file is read on first use; loadProps() reads it again.
 */
public class InstallTxt {

    private static final Logger LOGGER = Logger.getLogger(InstallTxt.class.getName());

    /**
     * Fixed when the class loads. SERVER_HOME wins over server.home; with neither, the path begins
     * with "null".
     */
    private static final String INSTALL_TXT = (System.getenv("SERVER_HOME") != null ? System.getenv("SERVER_HOME") : System.getProperty("server.home"))
            + File.separator + "conf" + File.separator + "install.txt";

    private static Properties props;

    /** An unreadable file is logged and leaves no values. */
    public static void loadProps() {
        try {
            props = Util.readPropertiesFile(INSTALL_TXT);
        } catch (IOException e) {
            LOGGER.log(Level.SEVERE, "Could not read file : {0} : {1}", new Object[] {INSTALL_TXT, e});
            // After a failed read, props is empty, not null, so getProp does not retry until
            // loadProps() is called.
            props = new Properties();
        }
    }

    /** Returns null for a missing key. */
    public static String getProp(String key) {
        if (props == null) {
            loadProps();
        }
        return props.getProperty(key);
    }

    public static String getProductName() {
        return getProp("product.name");
    }

    public static boolean isOpOEM() {
        // Anything but a case-insensitive "true", including a missing key, is false.
        return Boolean.parseBoolean(getProp("op.oem"));
    }
}
