/*
 * Stand-in for the host server's column data types (host program code, not rebuilt here).
 */
package com.adventnet.zoho.db.metadata;

public interface ZDBMetaDataConstants {

    long PLAINTEXT = 1L;
    long MULTI_LINE = 2L;
    long NUMBER = 5L;
    long DECIMAL_NUMBER = 6L;
    long CURRENCY = 7L;
    long BOOLEAN = 10L;
    long DATETYPE = 11L;
    long URL = 13L;
}
