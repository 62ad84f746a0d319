package com.adventnet.zoho;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Locates the identity web data (mail templates, messages, views) and reads its files.
 */
public class Main
{
    /**
     * The folder holding template/ and the views: system property iam.path, else the webapp folder of the project.
     */
    public static String getIAMPath()
    {
        // The default is relative, so without iam.path it resolves against the working directory
        // and only finds the files when run from the project folder.
        return System.getProperty("iam.path", "src/main/webapp");
    }

    /**
     * The whole file as UTF-8 text; throws if it cannot be read.
     */
    public static String loadAsString(String path) throws IOException
    {
        return new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
    }
}
