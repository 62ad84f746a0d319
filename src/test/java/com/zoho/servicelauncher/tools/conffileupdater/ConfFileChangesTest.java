/*
 * Checks that updateChanges(4, props) applies only entries whose build number, the part before the
 * first '|', is above 4. The build 5 entry replaces k=0 with k=new, while the build 4 and build 3
 * entries add nothing. user.dir is pointed at the folder holding conf so that conf/x.conf resolves
 * there, and it is restored in finally so later tests see the real value.
 */
package com.zoho.servicelauncher.tools.conffileupdater;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ConfFileChangesTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void appliesOnlyEntriesOfLaterBuilds() throws Exception {
        File conf = new File(tmp.newFolder("conf"), "x.conf");
        Files.write(conf.toPath(), "k=0\n".getBytes(StandardCharsets.ISO_8859_1));
        Properties props = new Properties();
        props.setProperty("PreviousBuildNumber", "4");
        props.setProperty("4|conf/x.conf|same", "no");
        props.setProperty("3|conf/x.conf|older", "no");
        props.setProperty("5|conf/x.conf|k", "new");
        String userDir = System.getProperty("user.dir");
        System.setProperty("user.dir", tmp.getRoot().getPath());
        try {
            new ConfFileChanges().updateChanges(4, props);
        } finally {
            System.setProperty("user.dir", userDir);
        }
        assertEquals("k=new\n", new String(Files.readAllBytes(conf.toPath()), StandardCharsets.ISO_8859_1));
    }
}
