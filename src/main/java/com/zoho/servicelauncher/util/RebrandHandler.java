/*
 * Applies a fixed set of install-time edits to a server tree rooted at the SERVER_HOME environment
 * variable or the server.home system property, turning a generic build into a branded, configured
 * product. main runs the steps in a set order: IAM users, YAML settings and web files,
 * product-name rebranding, app properties, a lock file, database settings, system properties, an
 * import size limit, JRE policy jars and persistence settings. Each step works through Util
 * helpers on absolute paths that the static fields build once at class load. Branding values such
 * as the product name and mail addresses come from InstallTxt. An exception escaping any step ends
 * main, except in updateReportsAppProperties and handleJreJarsForEAR, which catch it and log it.
 */
package com.zoho.servicelauncher.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class RebrandHandler {

    private static final Logger LOGGER = Logger.getLogger(RebrandHandler.class.getName());

    /**
     * The environment variable wins over the system property. Every path below is built from this
     * value once, at class load, so changing either one later has no effect on the paths.
     */
    private static String server_home = System.getenv("SERVER_HOME") != null ? System.getenv("SERVER_HOME") : System.getProperty("server.home");

    /**
     * ZDB_HOME and IAM_HOME both equal server_home plus one separator, so the paths built from
     * them add no separator of their own right after it.
     */
    private static final String ZDB_HOME = server_home + File.separator;

    private static final String IAM_HOME = server_home + File.separator;

    private static final String ZADOMAINFILEPATH = ZDB_HOME + "conf" + File.separator + "domain" + File.separator + "zadomain.properties";

    private static final String ZRBUILDINFOFILEPATH = ZDB_HOME + "conf" + File.separator + "build_info.properties";

    private static final String SLBUILDINFOFILEPATH = server_home + File.separator + "conf" + File.separator + "build_info.properties";

    private static final String REBRAND_DIR = IAM_HOME + "lib" + File.separator + "iam" + File.separator + "resources" + File.separator;

    private static final String IAM_LANG_PROPS = IAM_HOME + "conf" + File.separator + "Accounts" + File.separator + "IAM" + File.separator + "locale" + File.separator + "languages_en.properties";

    private static final String SL_LANG_PROPS = server_home + File.separator + "conf" + File.separator + "languages.properties";

    private static final String ZDB_FAVICON = ZDB_HOME + "webapps" + File.separator + "ROOT" + File.separator + "favicon.ico";

    private static final String IAM_FAVICON = IAM_HOME + "webapps" + File.separator + "iam" + File.separator + "favicon.ico";
    private static final String IAM_STYLE_CSS =  IAM_HOME+File.separator+"webapps"+File.separator+"iam"+File.separator+"styles"+File.separator+"style.css";
    private static final String IAM_ACCOUNT_STYLE_CSS =  IAM_HOME+File.separator+"webapps"+File.separator+"iam"+File.separator+"styles"+File.separator+"ztopbar.css";
    private static final String IAM_LOGIN_CSS =  IAM_HOME+File.separator+"webapps"+File.separator+"iam"+File.separator+"static"+File.separator+"iam3login.css";
    private static final String IAM_WEBLOGIN_CSS = IAM_HOME+File.separator+"webapps"+File.separator+"iam"+File.separator+"static"+File.separator+"weblogin.css";
    private static final String OP_COMMON_JS = server_home+File.separator+"op_files"+File.separator+"op_common.js";
    private static final String IAM_COMMON_JS = server_home+File.separator+"webapps"+File.separator+"iam"+File.separator+"static"+File.separator+"common.js";
    private static final String IAM_MOBILELOGIN_CSS =  IAM_HOME+File.separator+"webapps"+File.separator+"iam"+File.separator+"static"+File.separator+"mobilelogin.css";
    private static final String IAM_NEW_MOBILELOGIN_CSS =  IAM_HOME+File.separator+"webapps"+File.separator+"iam"+File.separator+"static"+File.separator+"newmobilelogin.css";

    /**
     * Op-side stylesheets under op_files that handleCssMergeFileMerge pairs with the IAM
     * stylesheets above.
     */
    private static final String ZROP_STYLE_CSS =  server_home+File.separator+"op_files"+File.separator+"iam_op_style.css";
    private static final String ZROP_ACCOUNT_STYLE_CSS =  server_home+File.separator+"op_files"+File.separator+"iam_op_ztopbar.css";
    private static final String ZROP_LOGIN_CSS = server_home+File.separator+"op_files"+File.separator+"reportsop-login.css";
    private static final String ZROP_MOBILELOGIN_CSS =  server_home+File.separator+"op_files"+File.separator+"iam_op_mobilelogin.css";
    private static final String ZROP_NEW_MOBILELOGIN_CSS =  server_home+File.separator+"op_files"+File.separator+"iam_op_newmobilelogin.css";


    private static final String APPPROPFILEPATH = server_home + File.separator + "conf" + File.separator + "app.properties";

    private static final String IAM_OPCONF_YAML = server_home + File.separator + "conf" + File.separator + "onpremise_configurations.yml";

    private static final String PGSQL_EXT_CONF = server_home + File.separator + "pgsql" + File.separator + "ext_conf" + File.separator + "00framework_ext.conf";

    private static final String PG_HBA = server_home + File.separator + "pgsql" + File.separator + "data" + File.separator + "pg_hba.conf";

    private static final String SYS_PROP = server_home + File.separator + "conf" + File.separator + "system_properties.conf";

    private static final String IAM_SECURITY_UNAUTH = server_home + File.separator + "webapps" + File.separator + "iam" + File.separator + "WEB-INF" + File.separator + "security-unauth.xml";

    private static final String OSNAME = System.getProperty("os.name");

    /**
     * Picks the wrapper file by OS name at class load. For example, "Windows 10" gives
     * conf/wrapper.conf, while "Linux" or "Mac OS X" gives conf/wrapper_linux.conf.
     */
    private static final String ZDBWRAPPERCONF = server_home + File.separator + "conf" + File.separator
            + (OSNAME.startsWith("Windows") ? "wrapper.conf" : "wrapper_linux.conf");

    private static final String SECURITY_IMPORT = server_home + File.separator + "webapps" + File.separator + "ROOT"  + File.separator + "WEB-INF" + File.separator + "securityxmls" + File.separator + "security-import.xml";
     

    private static final String ZDB_PERS_CONF = ZDB_HOME + "conf" + File.separator + "Persistence" + File.separator + "persistence-configurations.xml";

    /**
     * Source copies of the two JRE policy jars; handleJreJarsForEAR copies them onto one of the
     * two target pairs below.
     */
    private static final String JRE_EAR_LOCAL_POLICY_JAR = server_home + File.separator + "op_files" +File.separator + "local_policy.jar";

    private static final String JRE_EAR_US_EXPORT_JAR = server_home + File.separator + "op_files" +File.separator + "US_export_policy.jar";

    /**
     * Mac bundles keep the JRE under jre/Contents/Home/jre, so its security directory sits deeper
     * than in the Windows and Linux layout below.
     */
    private static final String ZR_JRE_EAR_JAR1_MAC_PATH = server_home + File.separator + "jre" + File.separator + "Contents" + File.separator + "Home" + File.separator + "jre" + File.separator + "lib" + File.separator + "security" + File.separator + "local_policy.jar";

    private static final String ZR_JRE_EAR_JAR2_MAC_PATH = server_home + File.separator + "jre" + File.separator + "Contents" + File.separator + "Home" + File.separator + "jre" + File.separator + "lib" + File.separator + "security" + File.separator + "US_export_policy.jar";

    private static final String ZR_JRE_EAR_JAR1_WIN_LIN_PATH = server_home + File.separator + "jre" + File.separator + "lib" + File.separator + "security" + File.separator + "local_policy.jar";

    private static final String ZR_JRE_EAR_JAR2_WIN_LIN_PATH = server_home + File.separator + "jre" + File.separator + "lib" + File.separator + "security" + File.separator + "US_export_policy.jar";

    /**
     * handleFileOverwrites copies this library into pgsql/lib only on non-Windows systems, and
     * only when the target is not already there.
     */
    private static final String LIBREADLINE_SO_SOURCE_FILE_PATH = server_home + File.separator + "op_files" + File.separator + "libreadline.so.6";

    private static final String LIBREADLINE_SO_TARGET_FILE_PATH = server_home + File.separator + "pgsql" + File.separator + "lib" + File.separator + "libreadline.so.6";

    /**
     * @param args the command line arguments
     */
    public static void main(String[] args) throws Exception {

        // handleIAMChanges and handleRebrandingChanges both rewrite onpremise_configurations.yml,
        // touching different keys under aaaserver/system.configurations.
        handleIAMChanges();
        handleRebrandingChanges();
        updateReportsAppProperties();
        handleAddtionalChanges();
        handlePgsqlConfChanges();
        handleSysPropChanges();
        handleImportFileSizeLimitChanges();
        handleJreJarsForEAR();
        handlePersistenceConfChanges();

    }

    public static void handleJreJarsForEAR() {
        try {

            // An os.name such as "Mac OS X" takes the Mac layout, and any other value takes the
            // jre/lib/security paths. The two jars are copied in turn, so a failure on the first
            // skips the second, and the exception is only logged so that main goes on.
            if (OSNAME.startsWith("Mac")) {

                Util.copyFile(JRE_EAR_LOCAL_POLICY_JAR, ZR_JRE_EAR_JAR1_MAC_PATH);

                Util.copyFile(JRE_EAR_US_EXPORT_JAR, ZR_JRE_EAR_JAR2_MAC_PATH);

                LOGGER.log(Level.INFO, "Jre jare copied successfully for mac build.");

            } else {
                Util.copyFile(JRE_EAR_LOCAL_POLICY_JAR, ZR_JRE_EAR_JAR1_WIN_LIN_PATH);

                Util.copyFile(JRE_EAR_US_EXPORT_JAR, ZR_JRE_EAR_JAR2_WIN_LIN_PATH);
                LOGGER.log(Level.INFO, "Jre jare copied successfully for windows or Linux build.");
            }

        } catch (Exception ex) {
            LOGGER.log(Level.INFO, "Exception while copying the file.");
            ex.printStackTrace();
        }
    }

    private static void handleAddtionalChanges() {
        // Creates aplugin.lock directly under server_home; this step writes no content into it.
        Util.createNewFile(server_home+ File.separator + "aplugin.lock");
    }

    public static void handleImportFileSizeLimitChanges() {
        // Passes the tag, the name attribute and its value FILENAME, and max-size 1000000 to
        // Util.updatePropInXMLFile. handleFileOverwrites uses the same argument order for the
        // unauth URL threshold.
        Util.updatePropInXMLFile(SECURITY_IMPORT, "file", "name", "FILENAME", "max-size", "1000000");
    }

    public static void handlePersistenceConfChanges() {
        // The search strings carry the old values, so a file that already holds other values or
        // different spacing does not match these literals. TransactionTimeOut goes from 300 to
        // 1800 in the same way.
        Util.findAndReplaceInFile(ZDB_PERS_CONF, "name=\"StartDBServer\" value=\"false\"", "name=\"StartDBServer\" value=\"true\"");
        Util.findAndReplaceInFile(ZDB_PERS_CONF, "name=\"TransactionTimeOut\" value=\"300\"", "name=\"TransactionTimeOut\" value=\"1800\"");

    }

    public static void handlePgsqlConfChanges() {
        // Replaces the text "  trust" (two leading spaces) with "  md5", so pg_hba entries written
        // with that spacing switch from trust to md5 password authentication.
        Util.findAndReplaceInFile(PG_HBA, "  trust", "  md5");
        // Each call adds one setting line to the extension conf, in this order, using the
        // database's own config syntax, for example shared_buffers = 512MB.
        Util.appendLinesToFile(PGSQL_EXT_CONF, "escape_string_warning = off");
        Util.appendLinesToFile(PGSQL_EXT_CONF, "standard_conforming_strings = off");
        Util.appendLinesToFile(PGSQL_EXT_CONF, "log_hostname = on");
        Util.appendLinesToFile(PGSQL_EXT_CONF, "shared_buffers = 512MB");
        Util.appendLinesToFile(PGSQL_EXT_CONF, "work_mem = 128MB");
        Util.appendLinesToFile(PGSQL_EXT_CONF, "log_line_prefix = '[%m]:'");
    }

    public static void handleSysPropChanges() throws Exception {
        // Each call sets one key in system_properties.conf, passing the class names and flags
        // through as plain strings.
        Util.updateKeyValuePair(SYS_PROP, "dbobject.namelength", "255");
        Util.updateKeyValuePair(SYS_PROP, "accounts.setup.class", "com.zoho.accounts.onpremise.OnPremiseAccountsSetup");
        Util.updateKeyValuePair(SYS_PROP, "isPostgreBuild", "true");
        Util.updateKeyValuePair(SYS_PROP, "com.adventnet.mfw.bean.BeanProxy", "com.adventnet.mfw.bean.BeanProxy");
        Util.updateKeyValuePair(SYS_PROP, "service.name", "AaaServer");
        Util.updateKeyValuePair(SYS_PROP, "disable.isc.signature", "true");
        Util.updateKeyValuePair(SYS_PROP, "accounts.query.set.distinct", "true");
        Util.updateKeyValuePair(SYS_PROP, "AuthInterface", "com.adventnet.persistence.IAMAuth");
        Util.updateKeyValuePair(SYS_PROP, "license.validator.class", "com.zoho.mickey.license.DefaultLicenseValidator");
        Util.updateKeyValuePair(SYS_PROP, "force.restore", "true");
    }

    public static void handleIAMChanges() throws Exception {
        // user.emailid from InstallTxt seeds the default users and becomes support.emailid in the
        // IAM YAML.
        Util.addDefaultUsersInOrgXml(InstallTxt.getProp("user.emailid"));
        Util.addAppInAppAccounts();
        setDefaultConfigInIAMConf(InstallTxt.getProp("user.emailid"));
        // Files are overwritten and CSS merged before the port is patched.
        // handlePortChangeInCommonJs runs here and again at the end of handleJsFileMerge, after
        // op_common.js has been merged.
        handleFileOverwrites();
        handleCssMergeFileMerge();
        handlePortChangeInCommonJs();
        handleJsFileMerge();
    }


    public static void handleCssMergeFileMerge(){
        
        // The first argument of each merge is an IAM file and the second a file from op_files.
        // IAM_LOGIN_CSS and IAM_WEBLOGIN_CSS each take part in two merges, one with ZROP_STYLE_CSS
        // and one with ZROP_LOGIN_CSS.
        Util.mergeFiles(IAM_STYLE_CSS,ZROP_STYLE_CSS);
        Util.mergeFiles(IAM_LOGIN_CSS, ZROP_STYLE_CSS);
        Util.mergeFiles(IAM_WEBLOGIN_CSS, ZROP_STYLE_CSS);
        Util.mergeFiles(IAM_WEBLOGIN_CSS, ZROP_LOGIN_CSS);
        Util.mergeFiles(IAM_LOGIN_CSS, ZROP_LOGIN_CSS);
        Util.mergeFiles(IAM_MOBILELOGIN_CSS, ZROP_MOBILELOGIN_CSS);
        Util.mergeFiles(IAM_NEW_MOBILELOGIN_CSS, ZROP_NEW_MOBILELOGIN_CSS);
        Util.mergeFiles(IAM_ACCOUNT_STYLE_CSS, ZROP_ACCOUNT_STYLE_CSS);
    }

    public static void handlePortChangeInCommonJs(){

        // Expects reports.https.port to hold the port digits. For 8443 the replacement text
        // becomes ':8443'.
        String reportsHttpsPort = InstallTxt.getProp("reports.https.port");
        // The search string is written as a regular expression, a quote, a colon, three or four
        // digits and a quote, so a quoted port such as ':80' or ':9090' is replaced by the
        // configured port in the same quoting.
        Util.findAndReplaceInFile(OP_COMMON_JS, "':\\d{3,4}\'", "\':"+reportsHttpsPort+"\'");
    }
    
    public static void handleJsFileMerge(){

        // The op script is passed as an absolute path with an extra true flag that the CSS merges
        // do not use, and the port patch is then repeated on it.
        Util.mergeFiles(IAM_COMMON_JS, new File(OP_COMMON_JS).getAbsolutePath(), true);
        handlePortChangeInCommonJs();
    }

    public static void handleFileOverwrites() throws Exception {
        // Overwrites the IAM English language file with the server's languages.properties.
        Util.copyFile(SL_LANG_PROPS, IAM_LANG_PROPS);
        // The favicon is optional; when the source is missing, the IAM favicon is left as it is.
        final File favicon = new File(ZDB_FAVICON);
        if (favicon.exists()) {
            Util.copyFile(ZDB_FAVICON, IAM_FAVICON);
        }
        // Sets a threshold of 100 on the unauthenticated /apiauthtoken/nb/create URL entry in
        // security-unauth.xml.
        Util.updatePropInXMLFile(IAM_SECURITY_UNAUTH, "url", "path", "/apiauthtoken/nb/create", "threshold", "100");
        // This is a case-insensitive substring test, so any os.name containing "windows" skips the
        // libreadline copy, while Linux and Mac both take it.
        if (System.getProperty("os.name").toLowerCase().indexOf("windows") == -1) {
            final File dir = new File(LIBREADLINE_SO_TARGET_FILE_PATH);
            if (!dir.exists()) {
                LOGGER.log(Level.SEVERE, "[COLDB]: Copying libreadline.so.6");
                Util.copyFile(LIBREADLINE_SO_SOURCE_FILE_PATH, LIBREADLINE_SO_TARGET_FILE_PATH);
            } else {
                LOGGER.log(Level.SEVERE, "[COLDB]: libreadline.so.6 already exists");
            }
        }
    }

    public static void handleRebrandingChanges() throws Exception {
        LOGGER.log(Level.INFO, "RebrandHandler ** Changes START");

        // Writes the domain properties first; that method also calls InstallTxt.loadProps before
        // the product name is read again for the later steps.
        handleZRDomainChanges();

        changeProdNameInIAMConf(InstallTxt.getProductName());
        //Update build_info.properties
        Util.updateKeyValuePair(ZRBUILDINFOFILEPATH, "PRODUCT_NAME", InstallTxt.getProductName());
        Util.updateKeyValuePair(SLBUILDINFOFILEPATH, "PRODUCT_NAME", InstallTxt.getProductName());
        handleProdNameInWrapper(InstallTxt.getProductName());
        LOGGER.log(Level.INFO, "RebrandHandler ** Changes END");
    }

    public static void handleProdNameInWrapper(final String productName) throws Exception {
        LOGGER.log(Level.INFO, "About to perform wrapper changes");
        // Strips all whitespace for the service name, so "My Product" gives the service name
        // MyProductServer and the display name and description "My Product Server".
        final String serviceName = productName.replaceAll("\\s", "");
        Util.updateWrapperConf(ZDBWRAPPERCONF, "wrapper.ntservice.name", serviceName + "Server");
        Util.updateWrapperConf(ZDBWRAPPERCONF, "wrapper.ntservice.displayname", productName + " Server");
        Util.updateWrapperConf(ZDBWRAPPERCONF, "wrapper.ntservice.description", productName + " Server");
        LOGGER.log(Level.INFO, "Successfully performed wrapper changes");

    }

    private static void updateReportsAppProperties() {
        LOGGER.log(Level.INFO, "About to update file : " + APPPROPFILEPATH);

        try {

            // Starts from the properties read from app.properties, overwrites only the seven keys
            // below, and writes the whole set back.
            final Properties properties = Util.readPropertiesFile(APPPROPFILEPATH);
            // The four admin and notification lists get one fixed placeholder address, while the
            // three sender and support keys take support.emailid instead.
            properties.setProperty("zr.dm.adminlist", "template@vendor.example");
            properties.setProperty("adminconsole.userslist", "template@vendor.example");
            properties.setProperty("coldb.fail.mail.id", "template@vendor.example");
            properties.setProperty("zdb.coldb.adminlist", "template@vendor.example");
            properties.setProperty("zdb.sysgen.mailid", InstallTxt.getProp("support.emailid"));
            properties.setProperty("mail.smtp.from", InstallTxt.getProp("support.emailid"));
            properties.setProperty("crmplus.support.mailid", InstallTxt.getProp("support.emailid"));


            Util.writeIntoPropertyFile(APPPROPFILEPATH, properties, false);

            LOGGER.log(Level.INFO, "Successfully updated file : " + APPPROPFILEPATH);
        } catch (final Exception e) {
            // Caught here, so a missing or unreadable app.properties does not stop the remaining
            // steps in main.
            LOGGER.log(Level.SEVERE, "Exception while updating file : " + APPPROPFILEPATH);
            e.printStackTrace();
        }
    }

    public static void setDefaultConfigInIAMConf(final String userEmailId) throws Exception {
        // Walks aaaserver, then system.configurations, in the parsed YAML. If either key is
        // missing, get returns null and the next get or put throws NullPointerException, ending
        // main. The puts change the nested map in place, so writing iamConfMap saves them.
        final Map iamConfMap = Util.readConfYamlFile(IAM_OPCONF_YAML);
        final Map aaaServerMap = (Map) iamConfMap.get("aaaserver");
        final Map sysConfMap = (Map) aaaServerMap.get("system.configurations");

        // Values are stored as strings, for example "4" for min.username.length and "0" for
        // password.strength.threshold, whatever types the YAML held before.
        sysConfMap.put("smtp.auth.enable", "false");
        sysConfMap.put("support.emailid", userEmailId);

        sysConfMap.put("iam.copyright.year", "2020");
        sysConfMap.put("block.emaildomain", "@xyz.com");
        sysConfMap.put("min.username.length", "4");
        sysConfMap.put("deactivateuser.notify.email", "test@test.com");
        sysConfMap.put("notify.email", "test@test.com");
        sysConfMap.put("alert.picker", "test@test.com");
        sysConfMap.put("iam.multidc.blockdomains", "false");
        sysConfMap.put("iamtickets.threshold", "10");
        sysConfMap.put("enable.weblogin.throttle", "true");
        sysConfMap.put("weblogin.threshold", "10");
        sysConfMap.put("hide.headerlinks", "true");
        sysConfMap.put("weblogin.allowed.threshold.percentage", "80");
        sysConfMap.put("weblogin.allowed.skipoption.percentage", "100");
        sysConfMap.put("securemode.default.value","false");
        sysConfMap.put("disable.login.csrf.check", "true");
        sysConfMap.put("password.strength.threshold", "0");
        sysConfMap.put("proxyapi.iterator.threshold", "40000");
        // supportedlanguages is one comma-separated string of language codes, not a YAML list.
        sysConfMap.put("supportedlanguages", "en,zh,ja,fr,it,es,pt,de,nl,ru,pl,tr,hu,br,tw");
        sysConfMap.put("check.portal.unconfirmeduser", "false");

        Util.writeIntoConfYamlFile(iamConfMap, IAM_OPCONF_YAML);

    }

    public static void changeProdNameInIAMConf(final String productName) throws Exception {
        final Map iamConfMap = Util.readConfYamlFile(IAM_OPCONF_YAML);
        final Map aaaServerMap = (Map) iamConfMap.get("aaaserver");
        final Map sysConfMap = (Map) aaaServerMap.get("system.configurations");

        // The same product name fills three keys; the help link then depends on that name or on
        // the OEM flag.
        sysConfMap.put("partner.name", productName);
        sysConfMap.put("partneraccount.defaultname", productName);
        sysConfMap.put("send.iam3.mail.templates", productName);

        // Uses an exact, case-sensitive equals against one fixed product name, or
        // InstallTxt.isOpOEM(). Any other name gets the second link.
        if (productName.equals("Zoho Analytics") || InstallTxt.isOpOEM()) {
            sysConfMap.put("iam.helplink", "https://docs.partner.example/analytics/help/onpremise/overview.html");
        } else {
            sysConfMap.put("iam.helplink", "https://docs.vendor.example/analytics-plus/help/index.html");
        }
        Util.writeIntoConfYamlFile(iamConfMap, IAM_OPCONF_YAML);

    }

    public static void handleZRDomainChanges() {
        LOGGER.log(Level.INFO, "About to update file : {0}", ZADOMAINFILEPATH);

        InstallTxt.loadProps();

        // Built from scratch, so only the ten keys put below are handed to writeIntoPropertyFile.
        // Properties is a Hashtable, so a null value from InstallTxt makes put throw
        // NullPointerException.
        final Properties newzrprops = new Properties();

        newzrprops.put("PRODUCT_NAME", InstallTxt.getProductName());

        newzrprops.put("REBRANDED_PRODUCT_NAME", InstallTxt.getProductName());
        newzrprops.put("BROWSER_TXT", InstallTxt.getProductName());

        newzrprops.put("PRODUCT_EDITION", InstallTxt.getProp("product.edition"));

        // support.emailid fills three of the mail keys; AUDIT_MAIL_ID takes user.emailid instead.
        newzrprops.put("SUPPORT_MAIL_ID", InstallTxt.getProp("support.emailid"));
        newzrprops.put("INTEG_AUDIT_MAIL_ID", InstallTxt.getProp("support.emailid"));

        newzrprops.put("CONTACT_NUMBER", InstallTxt.getProp("contact.number"));
        newzrprops.put("SHARETO_SUPPORT_MAILID", InstallTxt.getProp("support.emailid"));

        newzrprops.put("SALES_MAIL_ID", InstallTxt.getProp("sales.emailid"));
        newzrprops.put("AUDIT_MAIL_ID", InstallTxt.getProp("user.emailid"));


        Util.writeIntoPropertyFile(ZADOMAINFILEPATH, newzrprops, false);

        LOGGER.log(Level.INFO, "Successfully updated file : {0}", ZADOMAINFILEPATH);
    }

    /**
     * Writes a set holding only IS_REBRANDED=false to the domain file; main does not call this
     * method.
     */
    public static void resetRebranding() {
        LOGGER.log(Level.INFO, "About to update file : {0}", ZADOMAINFILEPATH);

        final Properties newzrprops = new Properties();
        newzrprops.put("IS_REBRANDED", "false");

        Util.writeIntoPropertyFile(ZADOMAINFILEPATH, newzrprops, false);

        LOGGER.log(Level.INFO, "Successfully updated file : {0}", ZADOMAINFILEPATH);
    }

    public static void modifyTextInLangFile(final String filePrefix, final String key, final String value) {
        LOGGER.log(Level.INFO, "RebrandHandler ** entering modifyTextInLangFile");
        final File dir = new File(REBRAND_DIR);
        // Matches files by prefix and by the .properties suffix. For example, prefix "msg" accepts
        // msg_fr.properties but not msg_fr.txt or other.properties.
        final File[] files = dir.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(final File dir, final String name) {
                return name.startsWith(filePrefix) && name.endsWith(".properties");
            }
        });

        FileInputStream in = null;
        FileOutputStream out = null;

        for (final File langFile : files) {
            try {

                in = new FileInputStream(langFile);

                final Properties props = new Properties();
                props.load(in);

                boolean toModify = false;
                final String valString = props.getProperty(key);
                // Changes only keys that are already present with non-blank text. A missing key,
                // or one whose value is only spaces, leaves the file untouched, and no new key is
                // added.
                if ((valString != null) && !valString.trim().equals("")) {
                    toModify = true;
                    props.put(key, value);
                }

                if (toModify) {
                    out = new FileOutputStream(langFile);
                    // Properties.store rewrites the whole file in key=value form with a timestamp
                    // comment, so the original comments and ordering are not kept.
                    props.store(out, null);
                    LOGGER.log(Level.INFO, "modifyTextInLangFile ** Successfully modified properties in file " + langFile.getAbsolutePath());
                }
            } catch (final Exception ie) {
                // A failure on one file is logged, and the loop moves on to the next matching
                // file.
                LOGGER.log(Level.SEVERE, "modifyTextInLangFile ** Exception while modifying file " + langFile.getAbsolutePath() + " * Reason : " + ie.getMessage());
                ie.printStackTrace();
            } finally {
                try {
                    in.close();
                    out.close();
                } catch (final Exception ex) {
                }
            }
        }
        LOGGER.log(Level.INFO, "RebrandHandler ** exiting modifyTextInLangFile");
    }

}
