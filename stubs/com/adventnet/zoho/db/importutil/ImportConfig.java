/*
 * Stand-in for the host server's import configuration (host program code, not rebuilt here): the
 * folder whose CSV files an import reads.
 */
package com.adventnet.zoho.db.importutil;

import java.io.File;

public class ImportConfig {

    public final File dir;

    public ImportConfig(File dir) {
        this.dir = dir;
    }
}
