/*
 * Prepares and launches the web application inside the service framework's lifecycle. create makes
 * the shared folder, merges OEM property and CSS files when the OEM lock file exists, applies
 * one-time upgrade fixes when the update-manager lock exists, and rewrites two app properties
 * while the plugin quick-setup lock exists. start extracts ROOT.war if needed, copies the
 * product-specific body template (and OEM template) into place, and opens a browser unless
 * pre-packaging. Every path is built from server_home. The OEM lock is read in create but deleted
 * in start, so create must run first for the OEM merge to happen. stop and destroy do nothing.
 */
package com.zoho.servicelauncher;

import com.adventnet.mfw.service.Service;
import com.adventnet.persistence.DataObject;
import com.adventnet.zoho.db.onpremise.qa.ZROPInitialSetup;
import com.zoho.servicelauncher.tools.conffileupdater.ConfFileChanges;
import com.zoho.servicelauncher.util.ExtractWar;
import com.zoho.servicelauncher.util.InstallTxt;
import com.zoho.servicelauncher.util.LaunchBrowser;
import com.zoho.servicelauncher.util.Util;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class BIService implements Service 
{
    private static final Logger LOGGER                      = Logger.getLogger(BIService.class.getName());
   
    /**
     * Read once at class load from the SERVER_HOME environment variable, falling back to the
     * server.home system property. If neither is set, the value is null and every path below
     * begins with the text "null".
     */
    private static String server_home                       = System.getenv("SERVER_HOME") != null ? System.getenv("SERVER_HOME") : System.getProperty("server.home");
    private static String sharedFolder                      = server_home+File.separator+"shared";
    /**
     * The presence of this file drives both the OEM merge in create and the OEM template copy in
     * start; start deletes it.
     */
    private static String lockFileOEM                       = server_home+File.separator+"doOEMMerge.lck";
    private static String jiraPluginLockFile = server_home + File.separator + "quicksetupjira.lock";
    private static String appPropsFile                      = server_home+File.separator+"conf"+File.separator+"app.properties";
    private static String appPropsOEMFile                   = server_home+File.separator+"conf"+File.separator+"app_oem.properties";
    private static String zaDomainFile                      = server_home+File.separator+"conf"+File.separator+"domain"+File.separator+"zadomain.properties";
    private static String zaDomainOEMFile                   = server_home+File.separator+"conf"+File.separator+"domain"+File.separator+"zadomain.properties_oem";
    private static String langDir = server_home + File.separator + "lib" + File.separator + "iam" + File.separator + "resources";
    private static String iamMessFile = langDir + File.separator + "MessageResources_en.properties";
    private static String zrsbodyFileOEM                    = server_home+File.separator+"webapps"+File.separator+"ROOT"+File.separator+"zdbjs"+File.separator+"templates"+File.separator+"models"+File.separator+"ZRSBody_oem.js";
    private static String zrsbodyFile                       = server_home+File.separator+"webapps"+File.separator+"ROOT"+File.separator+"zdbjs"+File.separator+"templates"+File.separator+"models"+File.separator+"ZRSBody.js";
    private static String zrsbodyFileAPLUS                  = server_home+File.separator+"webapps"+File.separator+"ROOT"+File.separator+"zdbjs"+File.separator+"templates"+File.separator+"models"+File.separator+"ZRSBody_aplus.js";
    private static String zrsbodyFileZROP                   = server_home+File.separator+"webapps"+File.separator+"ROOT"+File.separator+"zdbjs"+File.separator+"templates"+File.separator+"models"+File.separator+"ZRSBody_zrop.js";
    private static String aplusWhiteLogoBrand               = server_home+File.separator+"brand"+File.separator+"webapps"+File.separator+"ROOT"+File.separator+"themes"+File.separator+"common"+File.separator+"images"+File.separator+"zdblogoWhite.png";
    private static String aplusWhiteLogo                    = server_home+File.separator+"webapps"+File.separator+"ROOT"+File.separator+"themes"+File.separator+"common"+File.separator+"images"+File.separator+"zdblogoWhite.png";
    /**
     * Used only as a marker: if web.xml exists, ROOT is treated as already extracted and the war
     * is left alone.
     */
    private static File webXmlFile                          = new File(server_home+File.separator+"webapps"+File.separator+"ROOT"+File.separator+"WEB-INF"+File.separator+"web.xml");
    private static File rootWar                             = new File(server_home+File.separator+"webapps"+File.separator+"ROOT.war");
    private static File rootDir                             = new File(server_home+File.separator+"webapps"+File.separator+"ROOT");
    private static String iamLoginCss						= server_home + File.separator+"webapps"+File.separator+"iam"+ File.separator +"static"+ File.separator +"iam3login.css";
    private static String zropLoginOEMCss						= server_home + File.separator+"op_files"+ File.separator +"iam3login_oem.css";

    /**
     * These are instance fields, unlike the static paths. The lock file's presence triggers the
     * one-time upgrade fixes in create, which then delete both files.
     */
    String lckFileName = server_home+File.separator+"bin"+File.separator+"updatemanagerissue.lck";
    String propFileName = server_home+File.separator+"conf"+File.separator+"updateProperties.txt";
    /**
     * Assigned in doConfFileChanges; null until the upgrade branch runs.
     */
    ConfFileChanges confChanges = null;

    
    public void create(DataObject serviceDO) throws Exception 
    {
      LOGGER.info("###About to create BIService###");
       // mkdir creates only the last directory level and signals failure by returning false rather
       // than throwing. If server_home itself is missing, no folder is made and the success log
       // line is skipped.
       if(!new File(sharedFolder).exists())
       {
 	   new File(sharedFolder).mkdir();
           LOGGER.info("###BIService : Folder created  : "+sharedFolder);
       }
       if(new File(lockFileOEM).exists())
       {
            LOGGER.info("File : "+lockFileOEM+" * exists.  About to perform file merge");
            // The merges run in order: app properties, domain properties, then login CSS. They are
            // not caught here, so an exception from any one skips the rest and propagates out of
            // create.
            Util.mergePropertyFiles(appPropsFile, appPropsOEMFile);
            LOGGER.info("Successfully merged file : "+appPropsOEMFile+" into "+appPropsFile);
            Util.mergePropertyFiles(zaDomainFile, zaDomainOEMFile);
            LOGGER.info("Successfully merged file : "+zaDomainOEMFile+" into "+zaDomainFile);
            Util.mergeFiles(iamLoginCss, zropLoginOEMCss);
            LOGGER.info("Successfully merged file : "+zropLoginOEMCss+" into "+iamLoginCss);
       }
       else{
           LOGGER.info("File : "+lockFileOEM+" * does not exist.");
       }


        // Runs the config update, the key renaming and the language-file update, then deletes both
        // files so this block runs only once per lock. The three helpers catch their own
        // exceptions, so the lock is removed even if a step fails. An exception from readTxtFile,
        // however, leaves both files in place.
        if(new File(lckFileName).exists())
        {
            LOGGER.info("###About to do Mandatory Fix for UpdateManager issue###");
            Properties prop = Util.readTxtFile(propFileName);
            doConfFileChanges(prop);
            appendConnPrefixToTempIds();
            LOGGER.info("###Done fixing Mandate UpdateManager issue###");
            
            // IAM language files changes
            doLangFileChanges();
            
            new File(lckFileName).delete();
            new File(propFileName).delete();
        }

    		// The lock file is never deleted here, so these two properties are rewritten on every
    		// create while it exists. readPropertiesFile sits outside the try, so a read failure
    		// propagates, while a write failure is only logged.
    		if(new File(jiraPluginLockFile).exists()) {
    			LOGGER.info("###About to do Jira plugin BIService tasks###");
    			Properties properties = Util.readPropertiesFile(appPropsFile);
    				try {
    					properties.setProperty("TABLAYER", "2");
						properties.setProperty("hide.header.tab", "true");
    					Util.writeIntoPropertyFile(appPropsFile, properties, true);
    				    LOGGER.info("###Done updating Jira Plugin related properties change task###");
    				} catch (Exception e) {
    					LOGGER.log(Level.SEVERE, "Exception in changing properties for jira plugin while updating file - {0} : {1} ", new Object[] {appPropsFile,e});
    				}
    		}
        LOGGER.info("###BIService created###");

    }
    
    public void start() throws Exception 
    {
	LOGGER.info("###About to start BIService###");
	// Extraction happens only when web.xml is missing, for example on the first start or after
	// ROOT was removed.
	if(!webXmlFile.exists())
	{
	    ExtractWar.extract(rootWar,rootDir);
	}
        //Replacing ZRSBody file with the product specific ZRSBody
        if( InstallTxt.getProductName().equals("Zoho Analytics") ){
            Util.copyFile(zrsbodyFileZROP, zrsbodyFile);
        }
        else{
            Util.copyFile(zrsbodyFileAPLUS, zrsbodyFile);
            
            //Replacing the white logo with the branded one, if present
            if(new File(aplusWhiteLogoBrand).exists())
            {
                Util.copyFile(aplusWhiteLogoBrand, aplusWhiteLogo);
            }
        }
 	// This runs after the product copy, so the OEM template overwrites whatever was just written.
 	// The lock file is deleted before the copy.
 	if(new File(lockFileOEM).exists())
        {
            Util.deleteFile(lockFileOEM);
            //Replacing ZRSBody file with the OEM ZRSBody
            Util.copyFile(zrsbodyFileOEM, zrsbodyFile);
        }
         String osName = System.getProperty("os.name");
	 LOGGER.info("###BIService osName###  : "+osName);
	 LOGGER.info("###BIService Started###");
         
         //to avoid launch of browser while pre-packaging
	 if(!ZROPInitialSetup.isPrePackaging()){
		LaunchBrowser.launchWebBrowser(osName);
	 }
         LOGGER.info("###Browser launched###");
    }
         
    public void stop() throws Exception 
    {
    }
    
    public void destroy() throws Exception 
    {
    }
 
    /**
     * A missing PreviousBuildNumber defaults to "3600". A non-numeric value makes parseInt throw
     * inside the try, where it is caught and logged.
     */
    private void doConfFileChanges(Properties prop) {
        String oldBuildNumber = prop.getProperty("PreviousBuildNumber", "3600");
        String rootDir = System.getProperty("user.dir");
        // If user.dir is D, it becomes D followed by a separator and "..", for the duration of
        // updateChanges only. The finally block restores D even when the update throws.
        System.setProperty("user.dir", rootDir + File.separator + "..");

        confChanges = new ConfFileChanges();
         LOGGER.log(Level.INFO, "build no" + oldBuildNumber);
        try {
            confChanges.updateChanges(Integer.parseInt(oldBuildNumber), prop);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "!!!!!!!!!!!!!!Error in updating conf file");
            e.printStackTrace();
        } finally {
            System.setProperty("user.dir", rootDir);
        }
    }
    
    /**
     * Copies the value of each old template key present in app.properties to its "conn."-prefixed
     * key. The old key is kept, except for the two desktop keys, which are removed. Both of those
     * map to conn.ems.template.dbid.
     */
    private void appendConnPrefixToTempIds()
    {
        try {
            
            Map<String, String> oldVsCurrentKeyName = new HashMap<String,String>();
            oldVsCurrentKeyName.put("servicenow.template.dbid", "conn.servicenow.template.dbid");
            oldVsCurrentKeyName.put("desktopcentral.template.dbid", "conn.ems.template.dbid");
            oldVsCurrentKeyName.put("conn.desktopcentralop.template.dbid", "conn.ems.template.dbid");
            oldVsCurrentKeyName.put("mscrm.template.dbid", "conn.mscrm.template.dbid");
            oldVsCurrentKeyName.put("twdesk.template.dbid", "conn.twdesk.template.dbid");
            oldVsCurrentKeyName.put("stripe.template.dbid", "conn.stripe.template.dbid");
            oldVsCurrentKeyName.put("zendesk.template.dbid", "conn.zendesk.template.dbid");
            oldVsCurrentKeyName.put("xero.template.dbid", "conn.xero.template.dbid");
            oldVsCurrentKeyName.put("qbooks.template.dbid", "conn.qbooks.template.dbid");
            oldVsCurrentKeyName.put("tw.template.dbid", "conn.tw.template.dbid");
            oldVsCurrentKeyName.put("googleanalytics.template.dbid", "conn.googleanalytics.template.dbid");
            oldVsCurrentKeyName.put("sf.template.dbid", "conn.sf.template.dbid");
            oldVsCurrentKeyName.put("mailchimp.template.dbid", "conn.mailchimp.template.dbid");
            oldVsCurrentKeyName.put("hubspot.template.dbid", "conn.hubspot.template.dbid");
            oldVsCurrentKeyName.put("opm.template.dbid", "conn.opm.template.dbid");
            oldVsCurrentKeyName.put("apm.template.dbid", "conn.apm.template.dbid");
             String key = "";
            String appendedKey = "";
            
            // The whole file is read once and written back once after the loop. An exception
            // before the write leaves the file unchanged, and is logged without its stack trace.
            Properties props = Util.readPropertiesFile(appPropsFile);
            
            for (Map.Entry<String, String> entry : oldVsCurrentKeyName.entrySet()) {
                key = entry.getKey();
                appendedKey = entry.getValue();
                
                if (props.containsKey(key)) {
                    String value = props.getProperty(key);
                    if(key.equals("conn.desktopcentralop.template.dbid") || key.equals("desktopcentral.template.dbid"))
                        props.remove(key);
                    props.setProperty(appendedKey, value);
                }
            }

            Util.writeIntoPropertyFile(appPropsFile, props, true);
            LOGGER.log(Level.INFO, "Successfully done with appendConnPrefixToTempIds in the app.properties");
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Problem in appending conn. prefix to the template.dbid keys..");
        }
    }
    
    private void doLangFileChanges()
    {
        try{
            LOGGER.log(Level.INFO, "About to update IAM Languages files");
            Properties messProps = Util.readPropertiesFile(iamMessFile);
            // Takes the English values of the two keys and writes each into every language file in
            // the group that shares the "MessageResources_" prefix.
            String title = messProps.getProperty("IAM.HOME.WELCOMEPAGE.TITLE1");
            String orText = messProps.getProperty("IAM.OR");
            Util.writeIntoIAMLangFileGroup(langDir, "MessageResources_", "IAM.HOME.WELCOMEPAGE.TITLE1", title);
            Util.writeIntoIAMLangFileGroup(langDir, "MessageResources_", "IAM.OR", orText);
            LOGGER.log(Level.INFO, "Successfully updated IAM Languages files");
        }
        catch(Exception e){
            // Failures are logged at INFO level and never reach create, so the calling block still
            // deletes its lock files.
            LOGGER.log(Level.INFO, "Problem while updating IAM Languages files");
            e.printStackTrace();
        }
    }
}
