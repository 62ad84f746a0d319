/*
 * Stand-in for the host server's query error codes (host program code, not rebuilt here).
 */
package com.adventnet.zoho.za;

public interface ZAErrorCodes {

    int WRONG_QUERY_FORMAT = 8101;
    int ZA_SQL_INJECTION_CODE = 8102;
}
