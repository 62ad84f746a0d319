/*
 * Stand-in for the identity service's own confirmation mail (host program code, not rebuilt
 * here): a /confirm link for a new digest, written through the mail sender.
 */
package com.zoho.accounts.mail;

import com.adventnet.iam.CryptoUtil;
import com.adventnet.iam.internal.Util;
import com.zoho.accounts.Accounts;
import com.zoho.accounts.AccountsConfiguration;
import com.zoho.accounts.AccountsConstants;
import com.zoho.accounts.AccountsProto;
import com.zoho.accounts.internal.AccountsSetup;

import org.json.JSONObject;

public class MailUtil {

    public static void resendConfirmation(AccountsProto.Account account, String zuid, String email, boolean isSignup, String idp, String firstName, String lastName, String language, String ip, String service, String serviceUrl) throws Exception {
        String args = new JSONObject().put(AccountsConstants.DigestParams.EMAIL_ID.dbValue(), email).toString();
        long expiryTime = System.currentTimeMillis() + AccountsConfiguration.CONFIRMATION_PERIOD.toIntValue() * 86400000L;
        String digest = Accounts.getDigestURI("system").POST(AccountsProto.Account.Digest.newBuilder().setZid(zuid).setZidType("user").setEmailId(email).setServiceUrl(serviceUrl)
                .setDigestType(AccountsConstants.DigestType.ACCOUNT_CONFIRMATION.dbValue()).setArgsData(args).setExpiryTime(expiryTime).build()).getResourceInstance();
        String url = Util.getIAMURL() + "/confirm?DIGEST=" + Util.encode(CryptoUtil.decrypt("iamsecret", digest));
        String text = firstName + " " + lastName + ", confirm " + email + " (request from " + ip + "): " + url;
        AccountsSetup.getInstance().sendMail(new MailContent(Util.getAdminEmailId(), email, Util.getI18NMsg(language, "IAM.USER.MAIL.CONFIRMATION.SUBJECT"), text, text, Util.getAdminEmailId(),
                SendMail.MailType.CONFIRM_EMAIL.name(), service, account.getAccountType(), "UTF-8", zuid, null, null));
    }
}
