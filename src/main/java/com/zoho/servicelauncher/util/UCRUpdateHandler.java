/*
 * Decides whether a Windows host needs the KB3118401 runtime update, installs it if so, and
 * reports the outcome as the process exit code. main first runs the bundled postgres.exe with
 * --version, and a zero exit ends the program with 0. Otherwise it checks the OS name, asks
 * PowerShell for the installed hotfixes, picks the matching .msu package under bin, and runs the
 * installer batch file through RunAsAdmin.exe. It then polls the hotfix list until a deadline
 * passes. All paths derive from SERVER_HOME.
 */
package com.zoho.servicelauncher.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.logging.Level;
import java.util.logging.Logger;

public class UCRUpdateHandler {


    private static final Logger LOGGER = Logger.getLogger(UCRUpdateHandler.class.getName());
    /**
     * The environment variable takes precedence over the server.home system property, and a
     * separator is appended so later paths can add names directly.
     */
    private static final String SERVER_HOME = (System.getenv("SERVER_HOME") != null ? System.getenv("SERVER_HOME") :
            System.getProperty("server.home")) + File.separator;
    private static final String BIN_DIR = SERVER_HOME + "bin" + File.separator;
    /**
     * Lower-cased once so every contains() test below can compare against lowercase literals.
     */
    private static final String OPERATING_SYSTEM_NAME = System.getProperty("os.name").toLowerCase();
    private static final String UCR_UPDATE_NAME = "KB3118401";
    private static final File UPDATE_INSTALLER_BATCH_FILE = new File(BIN_DIR + File.separator + "WindowsUpdateInstaller.bat");
    private static final String ADMIN_EXECUTOR = BIN_DIR+"RunAsAdmin.exe";

    /**
     * The entry point of application.
     *
     * @param args the input arguments 
     */
    public static void main(String[] args)  {

        try {
            LOGGER.log(Level.INFO,"Checking if Postgres can start ...");
            // Executable and argument passed separately so an install path with spaces is not split
            Process process=Runtime.getRuntime().exec(new String[]{SERVER_HOME+"pgsql" + File.separator + "bin" + File.separator + "postgres.exe", "--version"});
            process.waitFor();
            LOGGER.log(Level.INFO,"Postgres version check command exited with value {0}",process.exitValue());
            // A zero exit is taken as proof the runtime already works, so no OS or hotfix check is
            // made.
            if(process.exitValue() == 0) {
                LOGGER.log(Level.INFO,"No need to install UCR as the existing setup is working fine. The required update may have already installed.");
                System.exit(0);
            }
            else {
                LOGGER.log(Level.SEVERE,"Postgres version check exited with non-zero value. Proceeding further to check if UCR is needed.");
            }
        } catch (IOException | InterruptedException exception) {
            // An exception does not end the program; control falls through to the OS and hotfix
            // checks.
            LOGGER.log(Level.SEVERE, "Exception while executing Postgres version check command. Message :: {0}",exception.getMessage());
        }


        LOGGER.log(Level.INFO, "The user operating system is :: {0}", OPERATING_SYSTEM_NAME);
        // Exit codes: 0 means working or installed, 1 means the OS is not targeted, 2 means
        // already installed, 3 means the package is missing, 4 means an exception left it
        // uninstalled, 8 means the wait timed out, and 9 means the installer failed.
        boolean isUpdateInstallationNeeded = isUpdateCheckNeeded();
        if(!isUpdateInstallationNeeded) {
            LOGGER.log(Level.INFO, "This OS doesn't need CRT update");
            System.exit(1);
        }
        else if(!checkIfUpdateInstalled()) {
            // For example, "windows server 2012 r2" resolves to
            // bin/ucr-KB3118401/Windows8.1-KB3118401-x64-2012-R2.msu. Every name accepted by
            // isUpdateCheckNeeded matches a branch in getUcrUpdateName.
            File updateFile=new File(BIN_DIR+File.separator+"ucr-"+ UCR_UPDATE_NAME +File.separator+getUcrUpdateName());
            LOGGER.log(Level.INFO,"Complete path of update file :: {0}",updateFile.toString());
            if(!updateFile.exists()) {
                LOGGER.log(Level.INFO,"The update is need for this operating system, but update file doesn't exists.");
                System.exit(3);
            }
            try {
                // Each path is a separate argument, so spaces in the install directory stay inside
                // one argument.
                ProcessBuilder processBuilder = new ProcessBuilder(ADMIN_EXECUTOR, UPDATE_INSTALLER_BATCH_FILE.getCanonicalPath(), updateFile.getCanonicalPath());
                LOGGER.log(Level.INFO, "Installing UCR update ...");
                Process process = processBuilder.start();
                process.waitFor();
                if (process.exitValue() == 0) {
                    // The installer can exit before the hotfix is registered, so the list is
                    // polled. Checks run at about 20, 40, 60, 80 and 100 seconds; the last one
                    // runs because 80 is still within the 90-second limit.
                    long timeLimit = System.currentTimeMillis() + 90000;
                    while (System.currentTimeMillis() <= timeLimit) {
                        Thread.sleep(20000);
                        if (checkIfUpdateInstalled()) {
                            LOGGER.log(Level.INFO, "The update is required and installed successfully.");
                            System.exit(0);
                        }
                    }
                    LOGGER.log(Level.SEVERE, "Waiting of 90 seconds wasted. Failed to install UCRT update.");
                    System.exit(8);
                } else {
                    LOGGER.log(Level.SEVERE, "Failed to install UCR update. Exit value {0}",process.exitValue());
                    System.exit(9);
                }
            } catch (IOException | InterruptedException exception) {
                LOGGER.log(Level.SEVERE, "Exception while executing install update command. Message :: {0}",exception.getMessage());
                // The installer may already have run before the exception, so the hotfix list
                // decides between 0 and 4.
                if(checkIfUpdateInstalled()) {
                    System.exit(0);
                }
                else {
                    System.exit(4);
                }
            }
        }

        // Reached only when the update is needed and already installed
        System.exit(2);
    }

    /**
     * This method checks whether the update installation is needed based on the operating system.
     *
     * @return boolean
     */
    private static boolean isUpdateCheckNeeded() {
        // Any name without "win", such as "linux", returns false, which leads to exit 1.
        if(!OPERATING_SYSTEM_NAME.contains("win") ){
            return false;
        }
        else {
            // Other Windows versions, such as "windows 10", also return false.
            return (OPERATING_SYSTEM_NAME.contains("windows 8.1") ||
                    OPERATING_SYSTEM_NAME.contains("windows server 2008") ||
                        OPERATING_SYSTEM_NAME.contains("windows server 2012"));
        }
    }

    /**
     * This method checks whether the UCR is available in the hot fixes.
     *
     * @return boolean
     */
    private static boolean checkIfUpdateInstalled(){
        try{
            LOGGER.log(Level.INFO,"Checking if the update installed ...");
            Process process = Runtime.getRuntime().exec(
                                    "powershell.exe -Command \"$Output = (Get-HotFix | Select-Object -ExpandProperty HotFixID); $Output -Contains '"+UCR_UPDATE_NAME+"'\""
            );
            try(BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                // PowerShell prints True or False. parseBoolean ignores case, and a null or any
                // other line yields false.
                return Boolean.parseBoolean(reader.readLine());
            } finally {
                // Only the first output line is read before the process is destroyed.
                process.destroy();
            }
        }catch (Exception exception){
            LOGGER.log(Level.SEVERE,"Exception while checking whether the update installed. Message :: {0}",exception.getMessage());
            // Any failure counts as not installed.
            return false;
        }
    }

    /**
     * The R2 tests come before the plain year tests, because "2012" alone would also match an R2
     * name and pick the wrong package.
     */
    private static String getUcrUpdateName(){

        if(OPERATING_SYSTEM_NAME.contains("2012 r2") || OPERATING_SYSTEM_NAME.contains("windows 8.1")){
            return "Windows8.1-KB3118401-x64-2012-R2.msu";
        }
        else if(OPERATING_SYSTEM_NAME.contains("2012")){
            return "Windows8-RT-KB3118401-x64-2012.msu";
        }
        else if(OPERATING_SYSTEM_NAME.contains("2008 r2")){
            return "Windows6.1-KB3118401-x64-2008-R2.msu";
        }
        else if(OPERATING_SYSTEM_NAME.contains("2008")){
            return "Windows6.0-KB3118401-x64-2008.msu";
        }

        // Null when no pattern matches the OS name.
        return null;
    }
}
