/*
 * Opens the local reports server's HTTPS address in a browser by starting the platform's URL
 * opener as a separate process.
 */
package com.zoho.servicelauncher.util;

import java.util.logging.Level;
import java.util.logging.Logger;

public class LaunchBrowser {

    private static final Logger LOGGER = Logger.getLogger(LaunchBrowser.class.getName());

    /** Opens https://localhost:<reports.https.port>/ with the OS's opener. A failure is only logged. */
    public static void launchWebBrowser(String osName) {
        String url = "https://localhost:" + InstallTxt.getProp("reports.https.port") + "/";
        // Chosen by the OS name's prefix: "Windows 10" gives rundll32, "Mac OS X" gives open, and
        // any other name, such as "Linux", gives xdg-open.
        String[] command = osName.startsWith("Windows") ? new String[] {"rundll32", "url.dll,FileProtocolHandler", url}
                : osName.startsWith("Mac") ? new String[] {"open", url} : new String[] {"xdg-open", url};
        try {
            // start does not wait for the opener, so only a failure to launch it is caught.
            new ProcessBuilder(command).start();
            LOGGER.log(Level.INFO, "Opening {0}", url);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Could not launch browser for {0} : {1}", new Object[] {url, e});
        }
    }
}
