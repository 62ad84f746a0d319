/*
 * Writes each entry of a WAR (zip) archive under destDir, in archive order, in one pass over a
 * single ZipInputStream.
 */
package com.zoho.servicelauncher.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ExtractWar {

    /** Unzips every entry of war into destDir, overwriting files; a missing war throws. */
    public static void extract(File war, File destDir) throws IOException {
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream(war))) {
            for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
                File out = new File(destDir, entry.getName());
                if (entry.isDirectory()) {
                    out.mkdirs();
                } else {
                    // A file entry can come without a directory entry for its folder, so the
                    // parent folders are made here.
                    out.getParentFile().mkdirs();
                    // Files.copy reads only to the end of the current entry and leaves the stream
                    // open for the next getNextEntry.
                    Files.copy(zip, out.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }
}
