/*
 * Tests the launcher's jobs end to end: each test builds a server home in a temporary folder, runs
 * a job's main class in a child JVM pointed at that home, then checks the exit code and the files
 * the job left. run starts the child with this test's class path and -Dprepackaging=true, sets
 * SERVER_HOME to the home, uses home/bin as the working directory, and writes the child's combined
 * output to run.log in the home. Call lets a test invoke one public static method in such a child.
 * rebrandHome and biHome lay out the input files, and put, read and props handle files as
 * ISO-8859-1 text or properties.
 */
package com.zoho.servicelauncher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Each program runs in a child JVM, since its paths are fixed from SERVER_HOME at class load. */
public class ServiceLauncherJobsTest {

    /**
     * JUnit gives each test fresh folders and deletes them afterwards, so homes from different
     * tests never share files.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Calls a public static method with string arguments: class, method, arguments. */
    public static class Call {
        /**
         * The first two arguments name the class and the method, and every remaining argument is
         * passed as a String. The method must be public static and take exactly args.length - 2
         * String parameters: "X", "m", "a", "b" looks up X.m(String, String). An exception from
         * the method leaves main wrapped in an InvocationTargetException, so the child exits
         * non-zero and run returns that code.
         */
        public static void main(String[] args) throws Exception {
            Class<?>[] types = new Class<?>[args.length - 2];
            Arrays.fill(types, String.class);
            // The cast makes the copied String array the argument list itself, one element per
            // parameter, rather than a single argument; the null target works only because the
            // method is static.
            Class.forName(args[0]).getMethod(args[1], types).invoke(null, (Object[]) Arrays.copyOfRange(args, 2, args.length));
        }
    }

    /**
     * Runs the handler with no arguments over rebrandHome and expects exit 0 plus one edited file
     * per step, each traced from the values in install.txt.
     */
    @Test
    public void rebrandHandlerRunsAllNineSteps() throws Exception {
        File home = rebrandHome();
        assertEquals(0, run(home, "com.zoho.servicelauncher.util.RebrandHandler"));
        String yaml = read(home, "conf/onpremise_configurations.yml");
        // smtp.auth.enable is expected to flip from 'true' to 'false', and partner.name is
        // expected to carry product.name from install.txt.
        assertTrue(yaml.contains("smtp.auth.enable: 'false'") && yaml.contains("partner.name: Report Hub"));
        assertEquals("lang=en\n", read(home, "conf/Accounts/IAM/locale/languages_en.properties"));
        // The expected line is op_common.js's port ':8443' with reports.https.port 9443 put in its
        // place.
        assertTrue(read(home, "webapps/iam/static/common.js").contains("var u=':9443';"));
        assertEquals("Pro", props(home, "conf/domain/zadomain.properties").getProperty("PRODUCT_EDITION"));
        // The service name is product.name with its space removed, followed by Server.
        assertTrue(read(home, "conf/wrapper_linux.conf").contains("wrapper.ntservice.name=ReportHubServer\n"));
        assertEquals("s@example.com", props(home, "conf/app.properties").getProperty("mail.smtp.from"));
        assertTrue(new File(home, "aplugin.lock").exists());
        // The trust method in pg_hba.conf is expected to become md5.
        assertEquals("host all all 127.0.0.1/32  md5\n", read(home, "pgsql/data/pg_hba.conf"));
        assertTrue(read(home, "pgsql/ext_conf/00framework_ext.conf").endsWith("log_line_prefix = '[%m]:'\n"));
        // force.restore goes from false to true, and dbobject.namelength=255 is expected on the
        // very next line.
        assertTrue(read(home, "conf/system_properties.conf").startsWith("force.restore=true\ndbobject.namelength=255\n"));
        assertEquals("<c name=\"StartDBServer\" value=\"true\"/>", read(home, "conf/Persistence/persistence-configurations.xml"));
    }

    /**
     * Without conf/languages.properties the job must exit non-zero before it reaches the wrapper
     * step or the lock step. The unchanged wrapper file and the absent aplugin.lock pin the
     * language step ahead of both.
     */
    @Test
    public void rebrandHandlerStopsAtMissingLanguageFile() throws Exception {
        File home = rebrandHome();
        new File(home, "conf/languages.properties").delete();
        assertNotEquals(0, run(home, "com.zoho.servicelauncher.util.RebrandHandler"));
        assertEquals("wrapper.ntservice.name=Old\n", read(home, "conf/wrapper_linux.conf"));
        assertFalse(new File(home, "aplugin.lock").exists());
    }

    /**
     * Each public static method runs alone through Call in its own JVM. resetRebranding is
     * expected to set IS_REBRANDED to false and keep PRODUCT_NAME. modifyTextInLangFile with the
     * prefix MessageResources_ is expected to change K only in files that already hold it: the en
     * file gets new, and the de file does not gain K.
     */
    @Test
    public void rebrandHandlerStaticsRunAlone() throws Exception {
        File home = tmp.newFolder();
        put(home, "conf/domain/zadomain.properties", "PRODUCT_NAME=X\nIS_REBRANDED=true\n");
        put(home, "lib/iam/resources/MessageResources_en.properties", "K=old\n");
        put(home, "lib/iam/resources/MessageResources_de.properties", "other=x\n");
        String rebrand = "com.zoho.servicelauncher.util.RebrandHandler";
        assertEquals(0, run(home, Call.class.getName(), rebrand, "resetRebranding"));
        assertEquals(0, run(home, Call.class.getName(), rebrand, "modifyTextInLangFile", "MessageResources_", "K", "new"));
        Properties domain = props(home, "conf/domain/zadomain.properties");
        assertEquals("X", domain.getProperty("PRODUCT_NAME"));
        assertEquals("false", domain.getProperty("IS_REBRANDED"));
        assertEquals("new", props(home, "lib/iam/resources/MessageResources_en.properties").getProperty("K"));
        assertFalse(props(home, "lib/iam/resources/MessageResources_de.properties").containsKey("K"));
    }

    /**
     * The lock file triggers the pending changes. The job is expected to merge app_oem.properties
     * and zadomain.properties_oem, apply the update entries, fill the French resources from
     * English, and then delete the lock and the update list.
     */
    @Test
    public void biServiceCreateAppliesLockedChanges() throws Exception {
        File home = biHome();
        put(home, "bin/updatemanagerissue.lck", "");
        // The key is "200|conf/system_properties.conf|upgraded" and the value is yes. Build 200 is
        // above PreviousBuildNumber 100, so the line is expected to be appended.
        put(home, "conf/updateProperties.txt", "PreviousBuildNumber=100\n200|conf/system_properties.conf|upgraded=yes\n");
        put(home, "conf/system_properties.conf", "a=1\n");
        put(home, "conf/app.properties", "desktopcentral.template.dbid=7\n");
        put(home, "lib/iam/resources/MessageResources_en.properties", "IAM.OR=or\nIAM.HOME.WELCOMEPAGE.TITLE1=Welcome\n");
        put(home, "lib/iam/resources/MessageResources_fr.properties", "IAM.OR=ou\n");
        put(home, "quicksetupjira.lock", "");
        assertEquals(0, run(home, "com.adventnet.mfw.Starter", BIService.class.getName()));
        Properties app = props(home, "conf/app.properties");
        assertEquals("1", app.getProperty("oem.key"));
        // The old key is expected to be renamed while it keeps its value of 7.
        assertEquals("7", app.getProperty("conn.ems.template.dbid"));
        assertFalse(app.containsKey("desktopcentral.template.dbid"));
        assertEquals("2", app.getProperty("TABLAYER"));
        assertEquals("Oem", props(home, "conf/domain/zadomain.properties").getProperty("PRODUCT_NAME"));
        assertEquals("a=1\nupgraded=yes\n", read(home, "conf/system_properties.conf"));
        Properties fr = props(home, "lib/iam/resources/MessageResources_fr.properties");
        assertEquals("Welcome", fr.getProperty("IAM.HOME.WELCOMEPAGE.TITLE1"));
        // IAM.OR is expected to take the English value "or" even though the French file already
        // held "ou".
        assertEquals("or", fr.getProperty("IAM.OR"));
        assertFalse(new File(home, "bin/updatemanagerissue.lck").exists() || new File(home, "conf/updateProperties.txt").exists());
        assertTrue(new File(home, "shared").isDirectory());
    }

    /**
     * Each war entry's content is its file name, so reading "ZRSBody_oem.js" back from ZRSBody.js
     * shows that the oem entry, not the aplus one, was copied.
     */
    @Test
    public void biServiceStartExtractsWarAndKeepsOemBody() throws Exception {
        File home = biHome();
        assertEquals(0, run(home, "com.adventnet.mfw.Starter", BIService.class.getName()));
        assertTrue(new File(home, "webapps/ROOT/WEB-INF/web.xml").exists());
        assertEquals("ZRSBody_oem.js", read(home, "webapps/ROOT/zdbjs/templates/models/ZRSBody.js"));
        assertFalse(new File(home, "doOEMMerge.lck").exists());
    }

    /**
     * In an empty home the Postgres version check fails, so the exit code is 1 and run.log holds
     * the message. Once a program exists at pgsql/bin/postgres.exe and exits 0, the job is
     * expected to exit 0.
     */
    @Test
    public void ucrUpdateHandlerExitCodes() throws Exception {
        File home = tmp.newFolder();
        assertEquals(1, run(home, "com.zoho.servicelauncher.util.UCRUpdateHandler"));
        assertTrue(read(home, "run.log").contains("Exception while executing Postgres version check command"));
        // The file is marked executable so that the child can start it. It is a shell script that
        // only exits 0.
        put(home, "pgsql/bin/postgres.exe", "#!/bin/sh\nexit 0\n").setExecutable(true);
        assertEquals(0, run(home, "com.zoho.servicelauncher.util.UCRUpdateHandler"));
    }

    /**
     * Holds every input the full rebrand run reads; the install.txt values are the ones traced in
     * the assertions above.
     */
    private File rebrandHome() throws IOException {
        File home = tmp.newFolder();
        put(home, "conf/install.txt", "product.name=Report Hub\nproduct.edition=Pro\nsupport.emailid=s@example.com\n"
                + "contact.number=1\nsales.emailid=x@example.com\nuser.emailid=u@example.com\nreports.https.port=9443\n");
        put(home, "conf/onpremise_configurations.yml", "aaaserver:\n  system.configurations:\n    smtp.auth.enable: 'true'\n");
        put(home, "conf/languages.properties", "lang=en\n");
        put(home, "op_files/libreadline.so.6", "so");
        put(home, "op_files/op_common.js", "var u=':8443';\n");
        put(home, "webapps/iam/static/common.js", "var c;\n");
        put(home, "conf/domain/zadomain.properties", "IS_REBRANDED=true\n");
        put(home, "conf/app.properties", "");
        put(home, "conf/build_info.properties", "PRODUCT_NAME=Old\n");
        put(home, "conf/wrapper_linux.conf", "wrapper.ntservice.name=Old\n");
        put(home, "conf/system_properties.conf", "force.restore=false\n");
        put(home, "pgsql/data/pg_hba.conf", "host all all 127.0.0.1/32  trust\n");
        put(home, "pgsql/ext_conf/00framework_ext.conf", "");
        put(home, "conf/Persistence/persistence-configurations.xml", "<c name=\"StartDBServer\" value=\"false\"/>");
        return home;
    }

    /** An OEM install whose ROOT.war is not extracted yet; each war entry holds its own name. */
    private File biHome() throws IOException {
        File home = tmp.newFolder();
        put(home, "conf/install.txt", "product.name=Report Hub\n");
        put(home, "doOEMMerge.lck", "");
        put(home, "conf/app_oem.properties", "oem.key=1\n");
        put(home, "conf/domain/zadomain.properties_oem", "PRODUCT_NAME=Oem\n");
        new File(home, "webapps").mkdirs();
        try (ZipOutputStream war = new ZipOutputStream(new FileOutputStream(new File(home, "webapps/ROOT.war")))) {
            for (String name : new String[] {"WEB-INF/web.xml", "zdbjs/templates/models/ZRSBody_aplus.js", "zdbjs/templates/models/ZRSBody_oem.js"}) {
                war.putNextEntry(new ZipEntry(name));
                // getName keeps only the part after the last slash, so
                // "zdbjs/templates/models/ZRSBody_oem.js" holds "ZRSBody_oem.js".
                war.write(new File(name).getName().getBytes(StandardCharsets.ISO_8859_1));
            }
        }
        return home;
    }

    /**
     * Maven Surefire's surefire.test.class.path is used when it is set, else java.class.path, so
     * the child sees the same classes. -Dprepackaging=true comes before args, so it is a JVM
     * property and not a program argument. args[0] is the main class.
     */
    private static int run(File home, String... args) throws Exception {
        List<String> command = new ArrayList<>(Arrays.asList(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")),
                "-Dprepackaging=true"));
        command.addAll(Arrays.asList(args));
        // ProcessBuilder cannot start in a working directory that does not exist, so bin is
        // created even for homes without one.
        new File(home, "bin").mkdirs();
        // Redirecting to a file truncates it, so run.log holds only the latest run's output, with
        // stderr merged in.
        ProcessBuilder builder = new ProcessBuilder(command).directory(new File(home, "bin")).redirectErrorStream(true)
                .redirectOutput(new File(home, "run.log"));
        builder.environment().put("SERVER_HOME", home.getPath());
        // waitFor has no timeout, so a child that hangs blocks the test.
        return builder.start().waitFor();
    }

    /**
     * Creates missing parent folders and overwrites any existing file. ISO-8859-1 maps each
     * character to one byte. The File is returned so that callers can chain calls such as
     * setExecutable.
     */
    private static File put(File home, String path, String text) throws IOException {
        File file = new File(home, path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.ISO_8859_1));
        return file;
    }

    /**
     * Uses the same charset as put, so text written with put reads back unchanged.
     */
    private static String read(File home, String path) throws IOException {
        return new String(Files.readAllBytes(new File(home, path).toPath()), StandardCharsets.ISO_8859_1);
    }

    private static Properties props(File home, String path) throws IOException {
        Properties props = new Properties();
        try (InputStream in = new FileInputStream(new File(home, path))) {
            props.load(in);
        }
        return props;
    }
}
