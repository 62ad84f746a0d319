/*
 * Stand-in for the host server's security error codes (host program code, not rebuilt here).
 */
package com.adventnet.zoho.db.security;

public interface ZDBSecurityErrorCodes {

    int USER_CRMPLUS_TRIAL_EXPIRED = 8301;
}
