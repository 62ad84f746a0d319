/*
 * Stand-in for the identity service's AccountsConstants (host program code, not rebuilt here):
 * account types, digest types and the argsData keys of a digest.
 */
package com.zoho.accounts;

public class AccountsConstants {

    public enum AccountType {
        PERSONAL, ORG
    }

    public enum DigestType {
        ACCOUNT_CONFIRMATION, ACCOUNT_INVITATION, ORG_INVITATION;

        public String dbValue() {
            return name();
        }
    }

    public enum DigestParams {
        EMAIL_ID, ZOID, ZAID, ZUID, ACCEPT_CALLBACK_URL, REJECT_CALLBACK_URL, ZAAID, ROLE, ZA_USER_ROLE;

        public String dbValue() {
            return name();
        }
    }
}
