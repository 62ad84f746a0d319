/*
 * Stand-in for the identity service's mail types (host program code, not rebuilt here).
 */
package com.zoho.accounts.mail;

public class SendMail {

    public enum MailType {
        CONFIRM_EMAIL, CLOSE_ACCOUNT, SECONDARY_CONFIRMATION
    }
}
