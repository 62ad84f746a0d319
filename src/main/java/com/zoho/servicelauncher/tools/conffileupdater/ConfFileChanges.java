package com.zoho.servicelauncher.tools.conffileupdater;

import com.zoho.servicelauncher.util.Util;

import java.io.File;
import java.util.Comparator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

/**
 * Applies the configuration changes listed in updateProperties.txt, each written as
 * <build>|<path relative to the server home>|<key>=<value>.
 */
public class ConfFileChanges {

    private static final Logger LOGGER = Logger.getLogger(ConfFileChanges.class.getName());

    /**
     * Applies, in build order, the entries whose build is greater than previousBuildNumber. Paths
     * resolve against the user.dir property. A missing target file throws.
     */
    public void updateChanges(int previousBuildNumber, Properties updateProps) throws Exception {
        File root = new File(System.getProperty("user.dir")).getCanonicalFile();
        // The whole entry lives in the property name. Names without two '|' are skipped, and a
        // build part that is not an integer throws NumberFormatException. The limit of 3 keeps any
        // further '|' inside the key.
        List<String[]> entries = updateProps.stringPropertyNames().stream()
                .map(name -> name.split("\\|", 3))
                .filter(entry -> entry.length == 3 && Integer.parseInt(entry[0]) > previousBuildNumber)
                .sorted(Comparator.comparingInt(entry -> Integer.parseInt(entry[0])))
                .collect(Collectors.toList());
        for (String[] entry : entries) {
            String path = new File(root, entry[1]).getPath();
            // Joining the three parts rebuilds the exact property name, which gives the entry's
            // value.
            Util.updateKeyValuePair(path, entry[2], updateProps.getProperty(String.join("|", entry)));
            LOGGER.log(Level.INFO, "Build {0}: set {1} in {2}", new Object[] {entry[0], entry[2], path});
        }
    }
}
