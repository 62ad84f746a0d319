/*
 * Serves the links that confirm an email address or accept or reject an organization invitation,
 * and builds and sends the localized mails that carry those links. doGet picks a handler by exact
 * request path. Each handler resolves the DIGEST parameter, either from a stored digest record or
 * from Util.checkAndUNDO, checks its state, and then forwards to a JSP, redirects, or writes a
 * one-word status token. The senders take a localized template from getMailTemplate or
 * getMailTemplateTxt, which fill message placeholders and cache the result in
 * confirmationTemplates. They then store a digest with an expiry, put its /confirm?DIGEST= link
 * and the user's details into the template, and mail both versions. Handlers read the
 * ServletContext that init stores, so init must run before any request is served.
 */
package com.adventnet.iam.servlet;

import com.adventnet.iam.CryptoUtil;
import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.Org;
import com.adventnet.iam.OrgInvitation;
import com.adventnet.iam.OrgPolicy;
import com.adventnet.iam.PartnerAccount;
import com.adventnet.iam.User;
import com.adventnet.iam.UserEmail;
import com.adventnet.iam.VO;
import com.adventnet.iam.internal.PartnerAccountUtil;
import com.adventnet.iam.internal.Util;
import com.adventnet.iam.xss.IAMEncoder;
import com.adventnet.zoho.Main;
import com.zoho.accounts.Accounts;
import com.zoho.accounts.AccountsConfiguration;
import com.zoho.accounts.AccountsConstants;
import com.zoho.accounts.AccountsProto;
import com.zoho.accounts.AccountsUtil;
import com.zoho.accounts.AppResource;
import com.zoho.accounts.AppResourceProto;
import com.zoho.accounts.internal.AuditUtil;
import com.zoho.accounts.mail.MailUtil;
import com.zoho.accounts.mail.SendMail;
import com.zoho.iam2.rest.CSPersistenceAPIImpl;
import com.zoho.resource.Criteria;
import com.zoho.resource.ResourceException;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

/**
 * One servlet instance handles all five confirmation and invitation paths, while the static
 * helpers are also called directly by other code to send mails. Everything shared between requests
 * is static (the template cache and tmpDebug) except context, which init writes once.
 */
public class Confirmation extends HttpServlet {

    private static final long serialVersionUID = -6305128358776623873L;
    public static final Logger LOGGER = Logger.getLogger(Confirmation.class.getName());

    /**
     * Process-wide cache of finished templates, keyed by file name, optional partner name,
     * language and a "_txt_" marker for plain-text entries. The synchronized wrapper keeps single
     * get and put calls consistent across request threads. The check-then-put in the getters is
     * not atomic, so two threads can both build the same entry, and the later put simply
     * overwrites it with the same content.
     */
    public static Map<String, String> confirmationTemplates = Collections.synchronizedMap(new HashMap<String, String>());
    /**
     * Suffix appended to the template base name, so "confirmation" is read from <IAM
     * path>/template/confirmation.tpl.
     */
    static final String FILE_EXTENSION = ".tpl";

    /**
     * Filled by init from the ServletConfig and passed to every handler to obtain request
     * dispatchers. It is null until init runs.
     */
    ServletContext context = null;

    @Override
    public void init(ServletConfig config) throws ServletException {
        super.init(config);
        context = config.getServletContext();
    }

    /**
     * POST is routed exactly like GET, so the password forms that post back to /confirm, /oia or
     * /oir reach the same handlers as the emailed links.
     */
    public void doPost(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
        doGet(req, res);
    }

    /**
     * The request URI must equal the context path plus a suffix exactly. For example, with context
     * path "/accounts", "/accounts/oia" calls ORG_INVITATION with accept=true and "/accounts/noir"
     * calls ORG_INVITATION_NEWUSER with accept=false. Any other path matches no branch, and the
     * response is left without a body.
     */
    public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        String uri = request.getRequestURI();
        String path = request.getContextPath();
        LOGGER.log(Level.FINE, "Confirmation URI {0}", uri);
        if (uri.equals(path + "/confirm")) {
            CONFIRM(request, response, context);
        } else if (uri.equals(path + "/oia")) {
            ORG_INVITATION(request, response, context, true);
        } else if (uri.equals(path + "/oir")) {
            ORG_INVITATION(request, response, context, false);
        } else if (uri.equals(path + "/noia")) {
            ORG_INVITATION_NEWUSER(request, response, context, true);
        } else if (uri.equals(path + "/noir")) {
            ORG_INVITATION_NEWUSER(request, response, context, false);
        }
    }

    /**
     * Returns the HTML template for fileName in the given language with every message placeholder
     * already localized, but with per-recipient placeholders such as $FULL_NAME and $URL still in
     * place. The first call for a key loads and localizes the file; later calls return the cached
     * string. If loading fails, the exception is logged, nothing is cached, null is returned, and
     * the next call tries again.
     */
    public static String getMailTemplate(String fileName, String language) {
        PartnerAccount partnerAccount = PartnerAccountUtil.getCurrentPartnerAccount();
        String partnerName = partnerAccount != null ? partnerAccount.getPartnerName() : null;
        // The language is normalized before it becomes part of the key, so inputs that resolve to
        // the same supported code share one cache entry.
        language = Util.getSupportedLanguageCode(language);
        // With fileName "confirmation" and language "en", the key is "confirmation_en", or
        // "confirmation_acme_en" when the current partner account is named "acme". Partner entries
        // stay separate because getI18NTemplate puts partner-specific support and abuse addresses
        // into the text.
        String key = partnerName != null ? fileName + "_" + partnerName + "_" + language : fileName + "_" + language;
        if (!confirmationTemplates.containsKey(key)) {
            try {
                String templateDirectory = Main.getIAMPath() + "/template/";
                String confirmationtemplate = templateDirectory + fileName + Confirmation.FILE_EXTENSION;
                String confirmMail = null;

                // The password and new-user org-invitation files use the alternate placeholder set
                // in getI18NFBTemplate when Util.isFB() is true. Every other file name, and every
                // file when the flag is false, goes through getI18NTemplate.
                if (Util.isFB() && ("password".equals(fileName) || "newuserorginvitation".equals(fileName))) {
                    confirmMail = getI18NFBTemplate(fileName, Main.loadAsString(confirmationtemplate), language);
                } else {
                    confirmMail = getI18NTemplate(fileName, Main.loadAsString(confirmationtemplate), language);
                }

                confirmationTemplates.put(key, confirmMail);

            } catch (Exception e) {
                LOGGER.log(Level.WARNING, null, e);
            }
        }
        // Returns null when the load above threw and no entry was stored. Callers chain .replace
        // on the result, so inside their own try blocks that null becomes a caught exception.
        return confirmationTemplates.get(key);
    }

    /**
     * Same lookup as getMailTemplate, but it returns a plain-text rendering for the text part of a
     * multipart mail. The same .tpl file is loaded and localized, and extractText then turns it
     * into text.
     */
    public static String getMailTemplateTxt(String fileName, String language) {
        PartnerAccount partnerAccount = PartnerAccountUtil.getCurrentPartnerAccount();
        String partnerName = partnerAccount != null ? partnerAccount.getPartnerName() : null;
        language = Util.getSupportedLanguageCode(language);
        // The "_txt_" infix keeps the text entry apart from the HTML entry in the shared cache.
        // For "confirmation" in "en" without a partner, the keys are "confirmation_en" and
        // "confirmation_txt_en".
        String txtKey = partnerName != null ? fileName + "_txt_" + partnerName + "_" + language : fileName + "_txt_" + language;
        if (!confirmationTemplates.containsKey(txtKey)) {
            try {
                String templateDirectory = Main.getIAMPath() + "/template/";
                String confirmationtemplateTxt = templateDirectory + fileName + Confirmation.FILE_EXTENSION;
                String confirmMailTxt = null;
                if (Util.isFB() && ("password".equals(fileName) || "newuserorginvitation".equals(fileName))) {
                    confirmMailTxt = getI18NFBTemplate(fileName, Main.loadAsString(confirmationtemplateTxt), language);
                } else {
                    confirmMailTxt = getI18NTemplate(fileName, Main.loadAsString(confirmationtemplateTxt), language);
                }
                // The text form is cached, not the HTML, so the regex pass in extractText runs
                // once per key. When localization returns null, extractText returns null, and that
                // null is stored under the key.
                confirmationTemplates.put(txtKey, extractText(confirmMailTxt));
            } catch (Exception e) {
                LOGGER.log(Level.WARNING, null, e);
            }
        }
        return confirmationTemplates.get(txtKey);
    }

    /**
     * Turns an HTML template into rough plain text with regex replacements. The order of steps
     * matters: all whitespace is collapsed to single spaces first, so the only line breaks in the
     * result are the ones inserted for block-closing tags. A null input is returned unchanged.
     */
    private static String extractText(String content) {
        if (content != null) {
            // Collapsing first also joins multi-line comments and head sections onto one line,
            // which lets the non-greedy patterns below match them without DOTALL.
            content = content.replaceAll("\\s+", " ");
            // Comments and the head section are removed whole before the generic tag strip,
            // because stripping tags alone would leave the text inside them, such as style rules
            // or the title, in the body.
            content = content.replaceAll("<!--.*?-->", "");
            content = content.replaceAll("<head>.*?</head>", "");
            // Line breaks and closing block tags become newlines. For example
            // "<p>Hi<br/>there</p>" becomes "Hi\nthere\n" once the remaining tags are stripped.
            content = content.replaceAll("<br.*?>", "\n");
            content = content.replaceAll("</li>", "\n");
            content = content.replaceAll("</div>", "\n");
            content = content.replaceAll("</p>", "\n");
            content = content.replaceAll("</tr>", "\n");
            content = content.replaceAll("</h[1-6]>", "\n");
            // Closing table cells become a space, so cells in one row stay on one line while each
            // </tr> above ends the line.
            content = content.replaceAll("</t[dh]>", " ");
            // After the newline replacements above, every remaining tag is removed. Running this
            // earlier would drop the markers that produce line breaks.
            content = content.replaceAll("<.*?>", "");
            // Leading whitespace is trimmed, and trailing whitespace is reduced to a single final
            // newline.
            content = content.replaceFirst("^\\s+", "");
            content = content.replaceFirst("\\s+$", "\n");
            // Entity replacements run last, after tags are gone, so a non-breaking space entity
            // becomes an ordinary space in the text version.
            content = content.replaceAll("&nbsp;", " ");
            content = content.replaceAll("&#160;", "");
        }
        return content;
    }

    /**
     * Fills the alternate placeholder set for the "password" and "newuserorginvitation" files,
     * then the greeting, thank-you and spam-notice placeholders shared by both. Other file names
     * only get the shared ones. templateFile must not be null.
     */
    public static String getI18NFBTemplate(String fileName, String templateFile, String language) {
        if ("password".equals(fileName)) {
            templateFile = templateFile.replace("$RESET_PASS", Util.getI18NMsg(language, "IAM.TPL.PASSWORD.RESETPASS")).replace("$DOESNOT_WORK_RESETPASS", Util.getI18NMsg(language, "IAM.TPL.DOESNOT.WORK.URL")).replace("$USE_USERNAME", Util.getI18NMsg(language, "IAM.TPL.PASSWORD.USE.USERNAME"));
        } else if ("newuserorginvitation".equals(fileName)) {
            templateFile = templateFile.replace("$NEWUSER.CONTENT.TXT1", Util.getI18NMsg(language, "IAM.TEMPLATE.NEWUSERORG.TXT1")).replace("$NEWUSER.CONTENT.TXT2", Util.getI18NMsg(language, "IAM.TEMPLATE.NEWUSERORG.TXT2")).replace("$ACCEPT_REQUEST", Util.getI18NMsg(language, "IAM.CONTACTS.ACCEPT")).replace("$REJECT_REQUEST", Util.getI18NMsg(language, "IAM.INVITE.REJECT"));
        }
        // The spam notice takes the support address from the "support.emailid" configuration, with
        // a built-in default when it is unset.
        templateFile = templateFile.replace("$DEAR_FULLNAME", Util.getI18NMsg(language, "IAM.TEMPLATE.WELCOME.EMAIL")).replace("$THANKYOU", Util.getI18NMsg(language, "IAM.TEMPLATE.THANKYOU")).replace("$SPAM_TEXT", Util.getI18NMsg(language, "IAM.TPL.SPAM.TEXT", new Object[]{AccountsConfiguration.getConfiguration("support.emailid", "servicedesk@fb.com")}));
        return templateFile;
    }

    /**
     * Replaces the message placeholders of a known template with localized strings. A
     * file-specific block runs first, then a common block that applies to every file.
     * String.replace changes every occurrence and does nothing when a placeholder is absent, so
     * running the common block on every file is harmless.
     */
    public static String getI18NTemplate(String fileName, String templateFile, String language) {
        PartnerAccount partnerAccount = PartnerAccountUtil.getCurrentPartnerAccount();
        VO partnerConfig = partnerAccount != null ? partnerAccount.getConfigurations() : null;
        // Default support, abuse and help values come from configuration. supportHelpContent and
        // supportHelpText are localized messages built around the help link.
        String supportEmailId = (String) AccountsConfiguration.SUPPORT_EMAILID.getValue();
        String abuseEmailId = AccountsConfiguration.getConfiguration("abuse.emailid", "abuse@zohocorp.com");
        String supportHelpLink = AccountsConfiguration.getConfiguration("support.help.link", "https://help.zoho.com/portal/zohocorp");
        String supportHelpContent = Util.getI18NMsg(language, "IAM.TPL.CONFIRMATION.SUPPORT.LINK", new Object[]{supportHelpLink});
        String supportHelpText = Util.getI18NMsg(language, "IAM.USER.EMAIL.SUPPORT.TEXT", new Object[]{supportHelpLink});
        // When the current partner has its own configuration, its support and abuse addresses
        // override the defaults where set. supportHelpContent then becomes a reply-to-support
        // message carrying that address instead of the help link, and this changes what the
        // password template shows.
        if (partnerConfig != null) {
            String supportConfig = partnerConfig.getProperty("iam.mail.support.emailid");
            String abuseConfig = partnerConfig.getProperty("iam.mail.abuse.emailid");
            supportEmailId = supportConfig != null ? supportConfig : supportEmailId;
            abuseEmailId = abuseConfig != null ? abuseConfig : abuseEmailId;
            supportHelpContent = Util.getI18NMsg(language, "IAM.TPL.CONFIRMATION.REPLY_EMAIL", new Object[]{supportEmailId});
        }
        // Only one branch runs per file name. A file name not listed here gets only the common
        // placeholders at the end.
        if ("confirmation".equals(fileName)) {
            templateFile = templateFile.replace("$THANKYOU_BYZOHO", Util.getI18NMsg(language, "IAM.USER.MAIL.CONFIRMATION.WELCOME")).replace("$CONFIRM_ACCOUNT_TEXT", Util.getI18NMsg(language, "IAM.USER.MAIL.CONFIRMATION.CONFIRM.ACCOUNT.TEXT")).replace("$BOTTOM_NOTE", Util.getI18NMsg(language, "IAM.TPL.CONFIRMATION.BOTTOM.NOTE")).replace("$EMAIL_SUBSCRIPTION", Util.getI18NMsg(language, "IAM.TPL.CONFIRMATION.SUBSCRIPTION")).replace("$CHEERS", Util.getI18NMsg(language, "IAM.TPL.CHEERS")).replace("$HELLO_WELCOME", Util.getI18NMsg(language, "IAM.TPL.SIGNUP.HELLO.WELCOME"));
            // Under the deployment flag tested by Util.isFujixerox, the reply block is hidden by
            // inserting a display:none style just before its id attribute, and its placeholder
            // becomes a non-breaking space. This relies on the template containing the exact text
            // id="noreplydiv.
            if (Util.isFujixerox()) {
                templateFile = templateFile.replace("id=\"noreplydiv", "style=\"display:none;\" id=\"noreplydiv").replace("$CONFIRM_REPLY_EMAIL", "&nbsp;");
            } else {
                // The confirmation mail uses supportHelpText, which keeps the help link even for
                // partners. The password mail below uses supportHelpContent.
                templateFile = templateFile.replace("$CONFIRM_REPLY_EMAIL", supportHelpText);
            }
        } else if ("password".equals(fileName)) {
            // The password-alert message is built from AccountsConfiguration.SUPPORT_EMAILID
            // directly, so a partner's support address does not reach this placeholder.
            templateFile = templateFile.replace("$RESETPASS_TXTNEXT", Util.getI18NMsg(language, "IAM.TPL.PASSWORD.RESETPASS.TEXT")).replace("$RESET_PASS_TXT", Util.getI18NMsg(language, "IAM.TPL.PASSWORD.RESETPASS")).replace("$RESET_PASS_NOT_REQUESTED", Util.getI18NMsg(language, "IAM.TPL.PASSWORD.NOT.REQUESTED")).replace("$PASSWORD_ALERT", Util.getI18NMsg(language, "IAM.PASSWORD.RESET.QUERIES", new Object[]{AccountsConfiguration.SUPPORT_EMAILID.toStringValue()})).replace("$EMAIL_SUBSCRIPTION", Util.getI18NMsg(language, "IAM.TPL.PASSWORD.SUBSCRIPTION"));
            if (Util.isFujixerox()) {
                templateFile = templateFile.replace("id=\"noreplydiv", "style=\"display:none;\" id=\"noreplydiv").replace("$PASSWORD_REPLY_EMAIL", "&nbsp;");
            } else {
                templateFile = templateFile.replace("$PASSWORD_REPLY_EMAIL", supportHelpContent);
            }
        } else if ("grpconfirmation".equals(fileName)) {
            // The group templates differ only in which accept and reject phrases they use. The
            // "already invited" text includes the resolved support address.
            templateFile = templateFile.replace("$GROUP_OWNER_INVITED_YOU", Util.getI18NMsg(language, "IAM.TPL.GRPCONFIRM.OWNER.INVITED.YOU")).replace("$DESCRIPTION_OFTHE_GRP", Util.getI18NMsg(language, "IAM.TPL.GRPCONFIRM.DESCRIPTION.OFTHE.GRP")).replace("$ACCEPT_TEXT", Util.getI18NMsg(language, "IAM.TPL.GRPCONFIRM.ACCEPT.TEXT")).replace("$ACCEPT_REQUEST", Util.getI18NMsg(language, "IAM.TPL.GRPCONFIRM.TOACCEPT.GRPINVITATION")).replace("$GROUP_ALREADYINFO", Util.getI18NMsg(language, "IAM.TPL.GROUP.ALREADY.INVITED", new Object[]{supportEmailId})).replace("$REJECT_TEXT", Util.getI18NMsg(language, "IAM.TPL.GRPCONFIRM.REJECT.TEXT")).replace("$REJECT_REQUEST", Util.getI18NMsg(language, "IAM.TPL.GRPCONFIRM.TOREJECT.GRPINVITATION"));
        } else if ("newusergrpconfirmation".equals(fileName)) {
            templateFile = templateFile.replace("$GROUP_OWNER_INVITED_YOU", Util.getI18NMsg(language, "IAM.TPL.GRPCONFIRM.OWNER.INVITED.YOU")).replace("$DESCRIPTION_OFTHE_GRP", Util.getI18NMsg(language, "IAM.TPL.GRPCONFIRM.DESCRIPTION.OFTHE.GRP")).replace("$ACCEPT_TEXT", Util.getI18NMsg(language, "IAM.TPL.GRPCONFIRM.ACCEPT.INVITATION")).replace("$ACCEPT_REQUEST", Util.getI18NMsg(language, "IAM.TPL.GRPCONFIRM.TOACCEPT.GRPINVITATION")).replace("$REJECT_TEXT", Util.getI18NMsg(language, "IAM.TPL.GRPCONFIRM.REJECT.INVITATION")).replace("$GROUP_ALREADYINFO", Util.getI18NMsg(language, "IAM.TPL.GROUP.ALREADY.INVITED", new Object[]{supportEmailId})).replace("$REJECT_REQUEST", Util.getI18NMsg(language, "IAM.TPL.GRPCONFIRM.TOREJECT.GRPINVITATION"));
        } else if ("orginvitation".equals(fileName)) {
            templateFile = templateFile.replace("$WELCOME_TO_ORG", Util.getI18NMsg(language, "IAM.TPL.ORG.WELCOME.TEXT")).replace("$WELCOME_TO_ZOHO", Util.getI18NMsg(language, "IAM.TPL.ORG.WELCOME")).replace("$ACCEPT_TEXT", Util.getI18NMsg(language, "IAM.TPL.GRPCONFIRM.ACCEPT.TEXT")).replace("$ACCEPT_REQUEST", Util.getI18NMsg(language, "IAM.TPL.ORGINVITATION.TOACCEPT")).replace("$ORG_ALREADYPART", Util.getI18NMsg(language, "IAM.TPL.ORG.ALREADY.PART", new Object[]{supportEmailId})).replace("$REJECT_REQUEST", Util.getI18NMsg(language, "IAM.TPL.ORGINVITATION.TOREJECT"));
        } else if ("newuserorginvitation".equals(fileName)) {
            templateFile = templateFile.replace("$WELCOME_TO_ORG", Util.getI18NMsg(language, "IAM.TPL.NEWUSERORG.WELCOME.TEXT")).replace("$ACCEPT_TEXT", Util.getI18NMsg(language, "IAM.TPL.ORGINVITATION.NEWUSER.ACCEPT")).replace("$ACCEPT_REQUEST", Util.getI18NMsg(language, "IAM.TPL.ORGINVITATION.TOACCEPT")).replace("$ORG_ALREADYPART", Util.getI18NMsg(language, "IAM.TPL.ORG.ALREADY.PART", new Object[]{supportEmailId})).replace("$REJECT_REQUEST", Util.getI18NMsg(language, "IAM.TPL.ORGINVITATION.TOREJECT"));
        } else if ("closeaccount".equals(fileName)) {
            // The close-account message embeds the localized home-link string as a message
            // argument, and the bottom note embeds the support address.
            templateFile = templateFile.replace("$CLOSEACCOUNT_MSG", Util.getI18NMsg(language, "IAM.TPL.CLOSEACCOUNT.MSG", new Object[]{Util.getI18NMsg(language, "IAM.HOME.LINK")})).replace("$IAMCLOSE_THANKS", Util.getI18NMsg(language, "IAM.TPL.CLOSE.EMAIL.THANKS")).replace("$CLOSE_NOTE_BOTTOM", Util.getI18NMsg(language, "IAM.TPL.CLOSE.NOTE.BOTTOM", new Object[]{supportEmailId})).replace("$CLOSE_FOOTER", Util.getI18NMsg(language, "IAM.CLOSE.FOOTER"));
        } else if ("confirmation_secondary".equals(fileName)) {
            templateFile = templateFile.replace("$DEAR_USER", Util.getI18NMsg(language, "IAM.TPL.DEAR.NAME")).replace("$SECONDARY_CONFIRM_ACCOUNT_TEXT", Util.getI18NMsg(language, "IAM.TPL.SECONDARY.EMAIL.TXT")).replace("$BOTTOM_NOTE", Util.getI18NMsg(language, "IAM.TPL.SECONDARY.EMAIL.NOTE")).replace("$EMAIL_SUBSCRIPTION", Util.getI18NMsg(language, "IAM.TPL.CONFIRMATION.SUBSCRIPTION"));
            if (Util.isFujixerox()) {
                templateFile = templateFile.replace("id=\"noreplydiv", "style=\"display:none;\" id=\"noreplydiv").replace("$CONFIRM_REPLY_EMAIL", "&nbsp;");
            } else {
                // Secondary-address confirmations show an alert that includes the resolved support
                // address, not the help link.
                templateFile = templateFile.replace("$CONFIRM_REPLY_EMAIL", Util.getI18NMsg(language, "IAM.TPL.SECONDARY.MAIL.ALERT", new Object[]{supportEmailId}));
            }
        } else if ("confirmation_email".equals(fileName)) {
            // Only the address and sign-off placeholders are filled here. $NOTIFY, $MESSAGE,
            // $BOTTOM_NOTE and, outside the flagged deployment, $SUPPORT_TEXT are left for
            // sendConfirmation, which fills them according to the mail type.
            templateFile = templateFile.replace("$ZOHO_ADDRESS", Util.getI18NMsg(language, "IAM.TPL.ZOHO.ADDRESS")).replace("$CHEERS", Util.getI18NMsg(language, "IAM.TPL.CHEERS"));
            if (Util.isFujixerox()) {
                templateFile = templateFile.replace("id=\"noreplydiv", "style=\"display:none;\" id=\"noreplydiv").replace("$SUPPORT_TEXT", "&nbsp;");
            }
        }
        // The common tail fills greetings, sign-off, home link, postal address and an abuse notice
        // carrying the resolved abuse address.
        templateFile = templateFile.replace("$HI_FULLNAME", Util.getI18NMsg(language, "IAM.TPL.HI.FULLNAME")).replace("$HELLO", Util.getI18NMsg(language, "IAM.TPL.HELLO")).replace("$IGNORE_EMAIL_TEMPLATE", Util.getI18NMsg(language, "IAM.TPL.EMAIL.IGNORE")).replace("$THANKS", Util.getI18NMsg(language, "IAM.TPL.THANKS")).replace("$ZOHO_TEAM", Util.getI18NMsg(language, "IAM.TPL.ZOHO.TEAM")).replace("$HOME_LINK", Util.getI18NMsg(language, "IAM.HOME.LINK")).replace("$ZOHO_ADDRESS", Util.getI18NMsg(language, "IAM.TPL.ZOHO.ADDRESS")).replace("$ABUSE_COMPLAINT_TEXT", Util.getI18NMsg(language, "IAM.TPL.SPAM.TEXT.CONFIG", new Object[]{abuseEmailId}));
        return templateFile;
    }

    /**
     * Convenience overloads that fill defaults step by step, in this order: user looked up from
     * the email, IAM URL as the service URL, no service name, and no iam3Mail.
     */
    public static boolean SEND(String emailid, String language, String ip) {
        return Confirmation.SEND(emailid, null, language, ip);
    }

    public static boolean SEND(String emailid, User user, String language, String ip) {
        return SEND(emailid, user, language, ip, Util.getIAMURL());
    }

    public static boolean SEND(String emailid, User user, String language, String ip, String serviceURL) {
        return SEND(emailid, user, language, ip, null, serviceURL);
    }

    public static boolean SEND(String emailid, User user, String language, String ip, String serviceName, String serviceURL) {
        return SEND(emailid, user, language, ip, serviceName, serviceURL, false);
    }
    /**
     * Sends the confirmation mail for emailid and returns true once it has been handed to the
     * mailer or to MailUtil. It returns false when the email is unknown or when any step throws,
     * and the exception is logged. A primary address gets the "confirmation" template with a new
     * confirmation digest; a non-primary address goes to sendSecondaryWelcomeEmail.
     */
    public static boolean SEND(String emailid, User user, String language, String ip, String serviceName, String serviceURL, boolean iam3Mail) {
        try {
            String accountType = AccountsConstants.AccountType.PERSONAL.name();
            AccountsProto.Account account = null;
            UserEmail ue = null;
            if (user == null) {
                // When no user is given, the user is looked up by the email. If that lookup finds
                // nobody, ue stays null and the method returns false below.
                user = Util.USERAPI.getUser(emailid);
            }
            if (user != null) {
                ue = user.getEmail(emailid);
                // The user's own email entry is preferred, and the global email lookup is the
                // fallback.
                ue = ue == null ? Util.USERAPI.getEmail(emailid) : ue;
            }
            if (ue == null) {
                LOGGER.log(Level.FINE, "No such email present {0}", emailid);
                return false;
            }

            // A null language falls back to the user's stored language. user is non-null here
            // because a null user leaves ue null and returns above.
            language = (language == null) ? user.getLanguage() : language;
            serviceURL = Util.isValid(serviceURL) ? serviceURL : Util.getIAMURL();
            // When iam3Mail is set or the service supports rebranding, the account record is
            // fetched and resending is handed to MailUtil.resendConfirmation. None of the
            // template, digest or link steps below run, and true is returned if that call does not
            // throw.
            if (iam3Mail || Util.isRebrandSupported(serviceName)) {
                account = Accounts.getAccountURI(user.getZaid()).GET();
                MailUtil.resendConfirmation(account, String.valueOf(user.getZUID()), emailid, false, user.getIDP(), user.getFirstName(), user.getLastName(),language, ip, serviceName, serviceURL);
                return true;
            }
            // Users whose ZOID is not -1 are mailed as ORG account types, and all others keep the
            // PERSONAL default.
            if (user != null  && user.getZOID() != -1L) {
                accountType = AccountsConstants.AccountType.ORG.name();
            }
            if (ue.isPrimary()) {
                language = Util.getSupportedLanguageCode(language);
                String encoding = Util.getCharacterSet(language);
                String confirmation = getMailTemplate("confirmation", language);
                String confirmationTxt = getMailTemplateTxt("confirmation", language);
                // The day count shown in the mail comes from the "confirmation.period" setting,
                // with "7" as the default. The digest expiry below comes from
                // getConfirmationPeriod.
                String alloweddays = AccountsConfiguration.getConfiguration("confirmation.period", "7");
                String subject = getSubject("IAM.USER.MAIL.CONFIRMATION.SUBJECT", language);
                String fName = user.getDisplayName();

                String from = Util.getAdminEmailId();
                String currentTime = "" + System.currentTimeMillis();
                String argsData = "";
                // The digest's argsData records the email id and the generation time in
                // milliseconds. CONFIRM reads the email back from this JSON, so the EMAIL_ID key
                // must stay.
                JSONObject json = new JSONObject();
                json.put(AccountsConstants.DigestParams.EMAIL_ID.dbValue(), emailid);
                json.put("Generated_Time", currentTime);
                argsData = json.toString();

                long expiryTime = System.currentTimeMillis() + getConfirmationPeriod();

                // The stored digest is tied to the user's ZUID with zid type "user" and the
                // ACCOUNT_CONFIRMATION type, which is one of the two types CONFIRM will look up.
                Accounts.DigestURI digestUri = Accounts.getDigestURI("system").POST(AccountsProto.Account.Digest.newBuilder().setZid(user.getZUID() + "").setZidType("user").setEmailId(emailid).setServiceUrl(serviceURL).setDigestType(AccountsConstants.DigestType.ACCOUNT_CONFIRMATION.dbValue()).setArgsData(argsData).setExpiryTime(expiryTime).build());
                String digest = digestUri.getResourceInstance();

                // The resource instance returned by the POST is passed through CryptoUtil.decrypt
                // with the "iamsecret" key name. The result is URL-encoded into the link, so the
                // DIGEST parameter CONFIRM receives is this transformed value.
                digest = CryptoUtil.decrypt("iamsecret", digest);
                String url = Util.getIAMURL() + "/confirm?DIGEST=" + Util.encode(digest);
                // Only the HTML version HTML-encodes the display name, and the plain-text version
                // inserts it raw. ip is substituted as given, so a null ip makes replace throw,
                // and that is caught below as a false return.
                String message = confirmation.replace("$FULL_NAME", IAMEncoder.encodeHTML(fName)).replace("$URL", url).replace("$EXPIRY_DAYS", alloweddays)
                        .replace("$IP", ip);
                String plainTxt = confirmationTxt.replace("$FULL_NAME", fName).replace("$URL", url).replace("$EXPIRY_DAYS", alloweddays)
                        .replace("$IP", ip);

                // The mail goes from the admin address with both HTML and text bodies in the
                // language's character set, tagged CONFIRM_EMAIL with the account type chosen
                // above.
                com.adventnet.zoho.SendMail.DO(from, emailid, subject, message, plainTxt, encoding, true, SendMail.MailType.CONFIRM_EMAIL.name(), accountType);
                LOGGER.log(Level.FINE, "Confirmation mail sent to {0}", fName);
                return true;
            } else {
                return sendSecondaryWelcomeEmail(emailid,user, language, ip,serviceURL);
            }
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "", e);
        }
        return false;
    }
    /**
     * Converts the configured period in days to milliseconds. For example 7 × 86,400,000 =
     * 604,800,000. The long literal makes the multiplication run in long arithmetic, so large day
     * counts do not overflow int.
     */
    private static long getConfirmationPeriod(){
        return AccountsConfiguration.CONFIRMATION_PERIOD.toIntValue() * 86400000L;
    }

    /**
     * Handles /confirm. It looks up a confirmation or invitation digest and, when the digest is
     * unvalidated, unexpired and bound to an unconfirmed email of an active user, marks the email
     * confirmed and the digest validated. The outcome is sent as a "cause" attribute to
     * confirm.jsp, or as plain tokens when password verification is configured on.
     */
    static public void CONFIRM(HttpServletRequest request, HttpServletResponse response, ServletContext context) throws ServletException, IOException {
        String digest = request.getParameter("DIGEST");
        String password = request.getParameter("PASSWORD");
        UserEmail ue = null;
        if (Util.isValid(digest)) {
            try {
                // confirm.jsp reads requestURI to know which path to post the password form back
                // to.
                request.setAttribute("requestURI", "/confirm");
                String email = null;
                // Only digests of type ACCOUNT_CONFIRMATION or ACCOUNT_INVITATION match, so an
                // org-invitation digest sent to /confirm is treated as unknown.
                Criteria criteria = new Criteria(Accounts.RESOURCE.DIGEST.DIGEST_TYPE, AccountsConstants.DigestType.ACCOUNT_CONFIRMATION.dbValue());
                criteria.or(new Criteria(Accounts.RESOURCE.DIGEST.DIGEST_TYPE, AccountsConstants.DigestType.ACCOUNT_INVITATION.dbValue()));
                AccountsProto.Account.Digest accDigest = com.zoho.accounts.internal.util.Util.getDigest(digest, criteria);
                // A digest that was already validated short-circuits to ACCOUNT_ALREADY_CONFRIMED,
                // before any expiry or email check.
                if (accDigest != null && accDigest.getIsValidated()) {
                    request.setAttribute("cause", "ACCOUNT_ALREADY_CONFRIMED");
                    context.getRequestDispatcher("/ui/unauth/confirm.jsp").forward(request, response);
                    return;
                } else if (accDigest != null && !accDigest.getIsValidated()) {
                    try {
                        if (Util.isValid(accDigest.getArgsData())) {
                            JSONObject jobj = new JSONObject(accDigest.getArgsData());
                            // An expired digest leaves email null, so the flow falls through to
                            // INVALID_CONFIRMATION below rather than reporting expiry separately.
                            if (accDigest.getExpiryTime() > System.currentTimeMillis()) {
                                email = jobj.getString(AccountsConstants.DigestParams.EMAIL_ID.dbValue());
                                ue = email != null ? Util.USERAPI.getEmail(email) : null;
                                long digestZUID = Util.getLong(accDigest.getZid());
                                // A stored ZUID of -1 skips the ownership check. Otherwise the
                                // email must currently belong to that same user. An email now
                                // owned by someone else, or deleted, gives INVALID_CONFIRMATION.
                                if (ue == null || (digestZUID != -1 && digestZUID != ue.getZUID())) {
                                    request.setAttribute("cause", "INVALID_CONFIRMATION");
                                    context.getRequestDispatcher("/ui/unauth/confirm.jsp").forward(request, response);
                                    return;
                                }

                                // An email confirmed by other means, with an unvalidated digest,
                                // still reports already confirmed and does not touch the digest.
                                if (ue.isConfirmed()) {
                                    request.setAttribute("cause", "ACCOUNT_ALREADY_CONFRIMED");
                                    context.getRequestDispatcher("/ui/unauth/confirm.jsp").forward(request, response);
                                    return;
                                }
                            }
                        } else {
                            LOGGER.log(Level.WARNING, "Invalid Enteries found in Account Invitation");
                        }

                    } catch (Exception ex) {
                        LOGGER.log(Level.INFO, null, ex);
                    }
                }

                // The email entry is fetched again here, so the confirmation below works on a
                // fresh copy rather than the one checked above.
                if (email != null && (ue = Util.USERAPI.getEmail(email)) != null) {
                    User u = Util.USERAPI.getUser(ue.getZUID());
                    if (u != null && u.isActive()) {
                        // With "accounts.verification.with.password" set to "true", the first
                        // visit without PASSWORD shows the form in confirm.jsp. The form's post
                        // must include the password, and the answer is then a bare
                        // INVALID_PASSWORD or SUCCESS_CONFIRMATION token instead of a page.
                        boolean isPasswordRequired = "true".equals(AccountsConfiguration.getConfiguration("accounts.verification.with.password", "false"));
                        // Expiry is checked again because time has passed since the first check,
                        // and this time the check decides whether anything is written.
                        if (accDigest != null && accDigest.getExpiryTime() > System.currentTimeMillis()) {
                            if (isPasswordRequired) {
                                if (password == null) {
                                    context.getRequestDispatcher("/ui/unauth/confirm.jsp").forward(request, response);
                                    return;
                                }
                                if (!CSPersistenceAPIImpl.verifyPassword(Util.USERAPI.getUser(email), password)) {
                                    response.getWriter().println("INVALID_PASSWORD");
                                    return;
                                }
                            }
                            // Order of writes: the email is marked confirmed and its status
                            // persisted first, and only then is the digest flagged validated. If
                            // the digest update fails, it is only logged, and the email stays
                            // confirmed. A later click on the same link then reaches the
                            // ue.isConfirmed branch and reports already confirmed.
                            ue.setConfirmed(true);
                            CSPersistenceAPIImpl.changeUserEmailStatus(ue.getEmailId(), ue.getStatus());
                            try{
                                Accounts.getDigestURI("system",accDigest.getDigest()).
                                PUT(AccountsProto.Account.Digest.newBuilder().
                                setIsValidated(true).build()); 
                            }catch(Exception e){
                                LOGGER.log(Level.INFO, "Exception in Updating Invitation Status", e);
                            }
                            // The optional "sch" parameter is counted per service in Redis only
                            // when the digest names an app and the value is in the
                            // UNCONFIRMED_EMAIL_NOTIFY_DAYS comma-separated list. Any other value
                            // is ignored silently.
                            if (request.getParameter("sch") != null) {
                                String serviceName = accDigest.getAppName();
                                String day = request.getParameter("sch");
                                if (serviceName != null && AccountsConfiguration.UNCONFIRMED_EMAIL_NOTIFY_DAYS.checkCommaSpearatedList(day, false)) {
                                    AuditUtil.incrementConfirmationCountInRedis(day, serviceName);
                                }
                            }
                            if (isPasswordRequired) {
                                response.getWriter().println("SUCCESS_CONFIRMATION");
                                return;
                            } else {
                                request.setAttribute("cause", "ACCOUNT_INVITATION_ACCEPTED");
                                context.getRequestDispatcher("/ui/unauth/confirm.jsp").forward(request, response);
                                return;
                            }
                        }
                        if (u.isOrgUser() && u.isOrgAdmin()) {
                            Util.ORGAPI.updateOrgStatus(u.getZOID(), 1);
                            Util.ORGAPI.activateOrgUsers(u.getZOID(), true);
                        }
                        return;
                    }
                }
                // Reached when no usable email came out of the digest: unknown digest, expired
                // digest, bad argsData, or a user who is missing or inactive.
                request.setAttribute("cause", "INVALID_CONFIRMATION");
                context.getRequestDispatcher("/ui/unauth/confirm.jsp").forward(request, response);
                return;

            } catch (Exception e) {
                LOGGER.log(Level.WARNING, null, e);
            }
        }
        // Reached for a missing or empty DIGEST parameter, or after an exception in the block
        // above has been logged.
        request.setAttribute("cause", "INVALID_CONFIRMATION");
        context.getRequestDispatcher("/ui/unauth/confirm.jsp").forward(request, response);
    }

    /**
     * The subject is looked up as an i18n message key in the given language.
     */
    public static String getSubject(String key, String language) {
        return Util.getI18NMsg(language, key);
    }

    /**
     * Handles /noia and /noir, for invitations sent to addresses that have no account yet. An
     * accepted pending invitation is forwarded to /register with the org and email as attributes.
     * A rejection is recorded and confirmed on orguserinvite.jsp, or redirected to the reject
     * callback.
     */
    static public void ORG_INVITATION_NEWUSER(HttpServletRequest request, HttpServletResponse response, ServletContext context, boolean accept) throws ServletException, IOException {
        String digest = request.getParameter("DIGEST");
        if (Util.isValid(digest)) {
            try {
                String emailId = null;
                String fromurl = "";
                Org org = null;
                String[] plain = null;
                long zoId = -1;
                AccountsProto.Account.Digest accDigest = null;
                String callbackURL=null;
                if (accept) {
                    request.setAttribute("requestURI", "/noia");
                } else {
                    request.setAttribute("requestURI", "/noir");
                }

                try {
                    // With the do/undo scheme enabled, the digest is decoded by Util.checkAndUNDO
                    // into exactly four ";"-separated fields: the ZOID, the email, an unused third
                    // field and the return URL. Any other field count leaves zoId -1 and emailId
                    // null, which ends in INVALID_INVITATION.
                    if (Util.isEnabledDoUnDoConfirmation()) {
                        String undoResult = Util.checkAndUNDO(digest);
                        if (undoResult != null && (plain = undoResult.split(";")).length == 4) {
                            zoId = Util.getLong(plain[0]);
                            emailId = plain[1];
                            fromurl = plain[3];
                            org = Util.ORGAPI.getOrg(zoId);
                        }
                    } else {
                        // Otherwise the digest is looked up as an ORG_INVITATION or
                        // ACCOUNT_INVITATION record, and fromurl is that record's service URL.
                        Criteria criteria = new Criteria(Accounts.RESOURCE.DIGEST.DIGEST_TYPE, AccountsConstants.DigestType.ORG_INVITATION.dbValue());
                        criteria.or(new Criteria(Accounts.RESOURCE.DIGEST.DIGEST_TYPE, AccountsConstants.DigestType.ACCOUNT_INVITATION.dbValue()));
                        accDigest = com.zoho.accounts.internal.util.Util.getDigest(digest, criteria);
                        if (accDigest != null) {
                            fromurl = accDigest.getServiceUrl();
                            if (Util.isValid(accDigest.getArgsData())) {
                                JSONObject jobj = new JSONObject(accDigest.getArgsData());
                                emailId = jobj.getString(AccountsConstants.DigestParams.EMAIL_ID.dbValue());
                                // The ZOID key is preferred, and ZAID is used only when ZOID is
                                // absent. If neither is present, zoId stays -1 and no org is
                                // found.
                                if (jobj.has(AccountsConstants.DigestParams.ZOID.dbValue())) {
                                    zoId = AccountsUtil.getLong(jobj.get(AccountsConstants.DigestParams.ZOID.dbValue()));
                                } else if (jobj.has(AccountsConstants.DigestParams.ZAID.dbValue())) {
                                    zoId = AccountsUtil.getLong(jobj.get(AccountsConstants.DigestParams.ZAID.dbValue()));
                                }
                                String callbackURLProperty = accept ? AccountsConstants.DigestParams.ACCEPT_CALLBACK_URL.dbValue() : AccountsConstants.DigestParams.REJECT_CALLBACK_URL.dbValue();
                                if (jobj.has(callbackURLProperty)) {
                                    callbackURL = jobj.getString(callbackURLProperty);
                                    callbackURL=(callbackURL != null && (callbackURL.startsWith("http://") || callbackURL.startsWith("https://")))?callbackURL:null;
                                }
                                org = Util.ORGAPI.getOrg(zoId);
                            } else {
                                LOGGER.log(Level.WARNING, "Invalid Enteries found in Account Invitation");
                            }
                        }
                    }
                } catch (Exception ex) {
                    // Lookup and JSON errors are logged and swallowed, and the checks below then
                    // run on whatever values were set before the failure.
                    LOGGER.log(Level.INFO, null, ex);
                }
                // Here an existing email means the invitee already has an account, which this
                // new-user flow cannot accept. The one exception is the already-accepted redirect
                // just below.
                boolean isEmailExist = Util.USERAPI.isEmailExist(emailId);
                OrgInvitation invitation = org != null ? Util.ORGAPI.getUserInvitation(zoId, emailId) : null;
                // status 1: invitation already accepted
                if (accept && isEmailExist && (invitation == null || invitation.getStatus() == 1)) {
                    if(callbackURL != null)
                    {
                        response.sendRedirect(callbackURL);
                        return;
                    }
                    if (Util.isValid(fromurl) && (fromurl.startsWith("http://") || fromurl.startsWith("https://"))) {
                        response.sendRedirect(fromurl);
                        return;
                    }
                }
                // status 0: invitation still pending
                if (isEmailExist || invitation == null || invitation.getStatus() != 0) {
                    request.setAttribute("cause", "INVALID_INVITATION");
                    if (org == null) {
                        LOGGER.log(Level.WARNING, "Organization is not present for requested ZOID {0}", zoId);
                    }
                    context.getRequestDispatcher("/ui/unauth/orguserinvite.jsp").forward(request, response);
                    return;
                }
                // Accepting is refused with error O116 once the org holds as many users as its
                // policy allows. For example, with a maximum of 10 and a count of 10, the page
                // shows the org name and its contact's primary email.
                if (accept) {
                    OrgPolicy policy = Util.ORGAPI.getOrgPolicy(zoId);
                    long count = Util.ORGAPI.getOrgUsersCount(zoId);
                    if (policy.getMaxAllowedUsers() <= count) {
                        request.setAttribute("cause", IAMException.IAMErrorCode.O116);
                        request.setAttribute("ORG", org.getDisplayName());
                        request.setAttribute("ORG_CONTACT", Util.USERAPI.getPrimaryEmail(org.getOrgContact()).getEmailId());
                        context.getRequestDispatcher("/ui/unauth/orguserinvite.jsp").forward(request, response);
                        return;
                    }
                    // The registration servlet receives the org, email and return URL as
                    // attributes. ORG_DIGEST is passed only for stored digests, not in the do/undo
                    // scheme.
                    request.setAttribute("INVITE_ZOID", zoId);
                    if (accDigest != null) {
                        request.setAttribute("ORG_DIGEST", digest);
                    }
                    request.setAttribute("EMAIL_ID", emailId);
                    request.setAttribute("FROM_URL", (callbackURL != null)? callbackURL : fromurl);
                    request.setAttribute("Inviation", true);
                    context.getRequestDispatcher("/register").forward(request, response);
                    return;
                }
                // The rejection is recorded before the redirect or the page, so the invitation is
                // rejected even if the callback site fails to load.
                Util.ORGAPI.rejectInvitation(zoId, emailId);
                if(callbackURL != null)
                {
                    response.sendRedirect(callbackURL);
                    return;
                }
                request.setAttribute("INVITE_EMAIL", emailId);
                request.setAttribute("orgname", org.getDisplayName());
                request.setAttribute("cause", "SUCCESS_REJECT_ORG_INVITATION");
                context.getRequestDispatcher("/ui/unauth/orguserinvite.jsp").forward(request, response);
                return;
            } catch (IAMException ie) {
                LOGGER.log(Level.WARNING, null, ie);
                request.setAttribute("cause", ie.getErrorCodeObj().getErrorCode());
                context.getRequestDispatcher("/ui/unauth/orguserinvite.jsp").forward(request, response);
                return;
            }
        }
    }
    /**
     * Controls the acceptInvitation failure log in ORG_INVITATION: the full exception when true,
     * only its message when false.
     */
    public static boolean tmpDebug=true;
    /**
     * Handles /oia and /oir for invitees who already have an account. Without PASSWORD it forwards
     * to orguserinvite.jsp to show the invitation and ask for the password. With PASSWORD it
     * verifies the password, then rejects or accepts the invitation and writes a plain token or a
     * localized message as the response body. An accepted invitation may also add the user to an
     * app account with a role and set the user's org role, and then deletes the digest.
     */
    static public void ORG_INVITATION(HttpServletRequest request, HttpServletResponse response, ServletContext context, boolean accept) throws ServletException, IOException {
        String digest = request.getParameter("DIGEST");
        String password = request.getParameter("PASSWORD");
        String fromurl = "";
        if (Util.isValid(digest)) {
            try {
                if (accept) {
                    request.setAttribute("requestURI", "/oia");
                } else {
                    request.setAttribute("requestURI", "/oir");
                }

                long ZOID = -1;
                long ZUID = -1;
                User user = null;
                Org org = null;
                String[] plain = null;
                String callbackURL = null;
                JSONObject argsDataJSON = null;
                String invitedEmailId = null;
                AccountsProto.Account.Digest accDigest = null;
                // The do/undo branch decodes the same four ";"-separated fields as in
                // ORG_INVITATION_NEWUSER and resolves the user by the invited email. It never sets
                // accDigest or argsDataJSON.
                if (Util.isEnabledDoUnDoConfirmation()) {
                    String undoResult = Util.checkAndUNDO(digest);
                    if (undoResult != null && (plain = undoResult.split(";")).length == 4) {
                        ZOID = Util.getLong(plain[0]);
                        invitedEmailId = plain[1];
                        user = Util.USERAPI.getUser(invitedEmailId);
                        ZUID = (user != null) ? user.getZUID() : ZUID;
                        fromurl = plain[3];
                        org = Util.ORGAPI.getOrg(ZOID);
                    }
                } else {
                    Criteria criteria = new Criteria(Accounts.RESOURCE.DIGEST.DIGEST_TYPE, AccountsConstants.DigestType.ORG_INVITATION.dbValue());
                    criteria.or(new Criteria(Accounts.RESOURCE.DIGEST.DIGEST_TYPE, AccountsConstants.DigestType.ACCOUNT_INVITATION.dbValue()));
                    accDigest = com.zoho.accounts.internal.util.Util.getDigest(digest, criteria);
                    if (accDigest != null) {
                        try {
                            fromurl = accDigest.getServiceUrl();
                            // FROM_URL is set before argsData is parsed, so the JSP has the return
                            // link even when parsing fails.
                            request.setAttribute("FROM_URL", fromurl);
                            if (Util.isValid(accDigest.getArgsData())) {
                                argsDataJSON = new JSONObject(accDigest.getArgsData());
                                if (argsDataJSON.has(AccountsConstants.DigestParams.ZOID.dbValue())) {
                                    ZOID = AccountsUtil.getLong(argsDataJSON.get(AccountsConstants.DigestParams.ZOID.dbValue()));
                                } else if (argsDataJSON.has(AccountsConstants.DigestParams.ZAID.dbValue())) {
                                    ZOID = AccountsUtil.getLong(argsDataJSON.get(AccountsConstants.DigestParams.ZAID.dbValue()));
                                }
                                // A stored ZUID is preferred, and the invited email is then that
                                // user's primary email. Otherwise the EMAIL_ID key is used, and
                                // ZUID is -1 when no account has that email.
                                if (argsDataJSON.has(AccountsConstants.DigestParams.ZUID.dbValue())) {
                                    ZUID = AccountsUtil.getLong(argsDataJSON.get(AccountsConstants.DigestParams.ZUID.dbValue()));
                                    user = (ZUID != -1) ? Util.USERAPI.getUser(ZUID) : null;
                                    invitedEmailId = user.getPrimaryEmail();
                                } else if (argsDataJSON.has(AccountsConstants.DigestParams.EMAIL_ID.dbValue())) {
                                    invitedEmailId = argsDataJSON.getString(AccountsConstants.DigestParams.EMAIL_ID.dbValue());
                                    user = (invitedEmailId != null) ? Util.USERAPI.getUser(invitedEmailId) : null;
                                    ZUID = user != null ? user.getZUID() : -1;
                                }

                                String callbackURLProperty = accept ? AccountsConstants.DigestParams.ACCEPT_CALLBACK_URL.dbValue() : AccountsConstants.DigestParams.REJECT_CALLBACK_URL.dbValue();
                                if (argsDataJSON.has(callbackURLProperty)) {
                                    callbackURL = argsDataJSON.getString(callbackURLProperty);
                                    callbackURL = (callbackURL != null && (callbackURL.startsWith("http://") || callbackURL.startsWith("https://"))) ? callbackURL : null;
                                    // CALLBACK_URL is exposed to the JSP only when the key exists,
                                    // and it may be null when the value lacks an http(s) prefix.
                                    request.setAttribute("CALLBACK_URL", callbackURL);
                                }
                                org = Util.ORGAPI.getOrg(ZOID);
                            } else {
                                LOGGER.log(Level.WARNING, "Invalid Enteries found in Account Invitation");
                            }
                        } catch (Exception ex) {
                            LOGGER.log(Level.INFO, null, ex);
                        }
                    }
                }
                // The invitation is looked up by ZOID and ZUID only when both the user and the org
                // resolved.
                OrgInvitation invitation = (user != null && org != null) ? Util.ORGAPI.getUserInvitation(ZOID, ZUID) : null;
                // status 1: invitation already accepted
                if (accept && user != null && invitation != null && invitation.getStatus() == 1) {
                    if (callbackURL != null) {
                        response.sendRedirect(callbackURL);
                        return;
                    }
                    if (Util.isValid(fromurl) && (fromurl.startsWith("http://") || fromurl.startsWith("https://"))) {
                        response.sendRedirect(fromurl);
                        return;
                    }
                }
                // status 0: invitation still pending
                if (user == null || invitation == null || invitation.getStatus() != 0) {
                    request.setAttribute("cause", "INVALID_INVITATION");
                    if (org == null) {
                        LOGGER.log(Level.WARNING, "Organization is not present for requested ZOID {0}", ZOID);
                    }
                    context.getRequestDispatcher("/ui/unauth/orguserinvite.jsp").forward(request, response);
                    return;
                }
                // The seat limit is checked only for acceptance. A rejection goes ahead even when
                // the org is full.
                if (accept) {
                    OrgPolicy policy = Util.ORGAPI.getOrgPolicy(ZOID);
                    long count = Util.ORGAPI.getOrgUsersCount(ZOID);
                    if (policy.getMaxAllowedUsers() <= count) {
                        request.setAttribute("cause", IAMException.IAMErrorCode.O116);
                        request.setAttribute("ORG", org.getDisplayName());
                        request.setAttribute("ORG_CONTACT", Util.USERAPI.getPrimaryEmail(org.getOrgContact()).getEmailId());
                        context.getRequestDispatcher("/ui/unauth/orguserinvite.jsp").forward(request, response);
                        return;
                    }
                }
                // A user who already belongs to another org cannot accept, and error O113 is shown
                // with that org. isorgcontact marks the user as that org's contact, and
                // isSingleOrgUser is true only when the contact is also its only user. These let
                // the JSP explain what must happen before joining.
                if (accept && user.getZOID() != -1 && user.getZOID() != ZOID) {
                    request.setAttribute("cause", IAMException.IAMErrorCode.O113);
                    Org currentOrg = Util.ORGAPI.getOrg(user.getZOID());
                    request.setAttribute("currentOrg", currentOrg);
                    request.setAttribute("inviteEmail", invitedEmailId);
                    request.setAttribute("isSingleOrgUser", false);
                    if (currentOrg.getOrgContact() == user.getZUID()) {
                        request.setAttribute("isorgcontact", true);
                        if (Util.ORGAPI.getOrgUsersCount(currentOrg.getZOID()) == 1) {
                            request.setAttribute("isSingleOrgUser", true);
                        }
                    } else {
                        request.setAttribute("isorgcontact", false);
                    }
                    request.setAttribute("ORG", org.getDisplayName());
                    context.getRequestDispatcher("/ui/unauth/orguserinvite.jsp").forward(request, response);
                    return;
                }
                // With no password, only the invitation page is shown, and no change is made. With
                // a password, every outcome is written as a body string rather than a page.
                if (password != null) {
                    if (CSPersistenceAPIImpl.verifyPassword(user, password)) {
                        // Rejection is recorded against the user's primary email, and
                        // SUCCESS_REJECT_ORG_INVITATION or a generic error message is written.
                        if (!accept) {
                            try {
                                Util.ORGAPI.rejectInvitation(ZOID, user.getPrimaryEmail());
                                response.getWriter().println("SUCCESS_REJECT_ORG_INVITATION");
                                return;
                            } catch (Exception e) {
                                LOGGER.log(Level.WARNING, "Exception while rejectInvitation. ZOID is {0}, emailId is {1}", new Object[]{ZOID, user.getPrimaryEmail()});
                                LOGGER.log(Level.WARNING, null, e);
                                response.getWriter().println(Util.getI18NMsg(request, "IAM.ERROR.CODE.Z101"));
                                return;
                            }
                        }
                        // The invitation is accepted first. The app-account, role and digest steps
                        // below are follow-ups whose failures are logged and do not undo the
                        // acceptance or change the SUCCESS_ACCEPT_ORG_INVITATION answer.
                        try {
                            Util.ORGAPI.acceptInvitation(ZOID, user.getPrimaryEmail());

                            try {
                                //updating addAppAccount
                                if (argsDataJSON != null) {
                                    try{
                                    try {
                                        // When the digest names no app account but does carry an
                                        // email, ZAAID and ROLE are copied from the stored
                                        // invitation's argsData into argsDataJSON, so the
                                        // app-account step below can still run.
                                        if (!argsDataJSON.has(AccountsConstants.DigestParams.ZAAID.dbValue()) && argsDataJSON.has(AccountsConstants.DigestParams.EMAIL_ID.dbValue())) {

                                            AccountsProto.Account.Invitation inv = Accounts.getInvitationURI(ZOID, argsDataJSON.getString(AccountsConstants.DigestParams.EMAIL_ID.dbValue())).GET();
                                            if (inv != null && IAMUtil.isValid(inv.getArgsData())) {
                                                JSONObject invArgsData = new JSONObject(inv.getArgsData());
                                                Util.copyJSONProperties(invArgsData, argsDataJSON, new String[]{AccountsConstants.DigestParams.ZAAID.dbValue(), AccountsConstants.DigestParams.ROLE.dbValue()});
                                            }
                                        }
                                    } catch (Exception ex) {
                                        LOGGER.log(Level.WARNING,null,ex);
                                    }
                                    // An explicit org user role from the digest is applied with a
                                    // PUT on the user record. A failure is logged with the
                                    // requested role and does not stop the rest.
                                    if (argsDataJSON.has(AccountsConstants.DigestParams.ZA_USER_ROLE.dbValue())) {
                                        try {
                                            int userRole = AccountsUtil.getInt(argsDataJSON.get(AccountsConstants.DigestParams.ZA_USER_ROLE.dbValue()));
                                            Accounts.getUserURI(ZOID, ZUID).PUT(AccountsProto.Account.User.newBuilder().setUserRole(userRole).build());
                                        } catch (Exception e) {
                                            LOGGER.log(Level.WARNING, "On updating Invited User's Role {0} {1}", new Object[]{argsDataJSON.optDouble(AccountsConstants.DigestParams.ZA_USER_ROLE.dbValue()), e});
                                        }
                                    }
                                    // If an app account id is present and that account exists, the
                                    // user is added as a member with the requested role, or "User"
                                    // when none is given. A role name unknown to that app is only
                                    // logged. Resource errors are caught by the handler below.
                                    String zaaid = argsDataJSON.optString(AccountsConstants.DigestParams.ZAAID.dbValue());
                                    String role = argsDataJSON.optString(AccountsConstants.DigestParams.ROLE.dbValue());
                                    if (Util.isValid(zaaid)) {
                                        AccountsProto.Account.AppAccount appaccount = Accounts.getAppAccountURI(ZOID, zaaid).GET();
                                        if (appaccount != null) {
                                            if (!Util.isValid(role)) {
                                                role = "User";
                                            }
                                            AppResourceProto.App.Role userRole = AppResource.getRoleURI(appaccount.getAppName(), role).GET();
                                            if (userRole != null) {
                                                AccountsProto.Account.AppAccount.AppAccountService.AccountMember aam = AccountsProto.Account.AppAccount.AppAccountService.AccountMember.newBuilder().setZid(String.valueOf(ZUID)).setZarid(userRole.getZarid()).setZidType("user").build();
                                                Accounts.getAccountMemberURI(ZOID, zaaid, appaccount.getAppName()).POST(aam);
                                            } else {
                                                LOGGER.log(Level.WARNING, "User Role is null in Adding app account requested role {0} user role :: {1}", new Object[]{argsDataJSON.optString(AccountsConstants.DigestParams.ROLE.dbValue()), role});
                                            }
                                        }
                                    }
                                    } catch (ResourceException e) {
                                        LOGGER.log(Level.WARNING, "Error in Adding app account", e);
                                    }
                                } else {
                                    LOGGER.log(Level.INFO, "Invitation null");
                                }

                                //Deleting Digest
                                Accounts.getDigestURI("system", accDigest.getDigest()).getQueryString().setCriteria(new Criteria(Accounts.RESOURCE.DIGEST.DIGEST_TYPE, AccountsConstants.DigestType.ORG_INVITATION.dbValue())
                                        .or(new Criteria(Accounts.RESOURCE.DIGEST.DIGEST_TYPE, AccountsConstants.DigestType.ACCOUNT_INVITATION.dbValue())))
                                        .build().DELETE();
                            } catch (Exception e) {
                                LOGGER.log(Level.INFO, "Exception in deleting acceptInvitation", e);
                            }
                            // Printed whenever acceptInvitation succeeded, whether or not the
                            // follow-up steps succeeded.
                            response.getWriter().println("SUCCESS_ACCEPT_ORG_INVITATION");
                        } catch (IAMException ie) {
                            if(tmpDebug)
                            {
                                LOGGER.log(Level.WARNING, "Exception ORGAPI.acceptInvitation {0}", ie);
                            }else{
                                LOGGER.log(Level.WARNING, "Exception ORGAPI.acceptInvitation {0}", ie.getMessage());
                            }
                            // O113 from the accept call means the user joined another org in the
                            // meantime. The message differs for that org's contact person and for
                            // an ordinary member, whose message names the contact's email. All
                            // inserted values are HTML-encoded.
                            if (ie.getErrorCodeObj() == IAMException.IAMErrorCode.O113) {
                                Org currentOrg = Util.ORGAPI.getOrg(user.getZOID());
                                if (currentOrg.getOrgContact() == user.getZUID()) {
                                    response.getWriter().println(Util.getI18NMsg(request, "IAM.ORG.INVITATION.CONTACT.PERSON.FAILURE", IAMEncoder.encodeHTML(currentOrg.getDisplayName()), IAMEncoder.encodeHTML(org.getDisplayName()), IAMEncoder.encodeHTML(invitedEmailId)));
                                    return;
                                }
                                response.getWriter().println(Util.getI18NMsg(request, "IAM.ORG.INVITATION.ALREADY.ORGUSER", IAMEncoder.encodeHTML(currentOrg.getDisplayName()), IAMEncoder.encodeHTML(Util.USERAPI.getPrimaryEmail(currentOrg.getOrgContact()).getEmailId()), IAMEncoder.encodeHTML(org.getDisplayName()), IAMEncoder.encodeHTML(invitedEmailId)));
                                return;
                            } else if (ie.getErrorCodeObj() == IAMException.IAMErrorCode.TFA105) {
                                // TFA105 carries the conflicting mobile number after the first ":"
                                // in its description, so "...:98765" yields "98765". A description
                                // without ":" throws here, and the outer catch reports the generic
                                // error.
                                String mobileNo = ie.getErrorDescription().split(":")[1];
                                response.getWriter().println(Util.getI18NMsg(request, "IAM.TFA.MOBILE.ALREADY.EXIST.NEW.ORG", IAMEncoder.encodeHTML(mobileNo)));
                                return;
                            }
                            response.getWriter().println(Util.getI18NMsg(request, "IAM.ERROR.CODE.Z101"));
                            return;
                        }
                    } else {
                        // A wrong password changes nothing and answers with the bare token
                        // INVALID_PASSWORD.
                        response.getWriter().println("INVALID_PASSWORD");
                    }
                } else {
                    context.getRequestDispatcher("/ui/unauth/orguserinvite.jsp").forward(request, response);
                }
            } catch (Exception e) {
                LOGGER.log(Level.WARNING, null, e);
                response.getWriter().println(Util.getI18NMsg(request, "IAM.ERROR.CODE.Z101"));
            }
            return;
        }
        // A missing or empty DIGEST shows INVALID_INVITATION without any lookup.
        request.setAttribute("cause", "INVALID_INVITATION");
        context.getRequestDispatcher("/ui/unauth/orguserinvite.jsp").forward(request, response);
        return;
    }

    /**
     * Mails the close-account notice from the admin address, with the name HTML-encoded in the
     * HTML body and raw in the text body. It returns true once the mail is handed to the mailer
     * and false on any exception, including a missing template.
     */
    public static boolean sendCloseAccountNotification(String fullName, String emailid, String language, String signUpURL) {
        try {
            language = Util.getSupportedLanguageCode(language);
            String encoding = Util.getCharacterSet(language);
            String accountType = AccountsConstants.AccountType.PERSONAL.name();
            String closeaccount = getMailTemplate("closeaccount", language);
            String closeaccountTxt = getMailTemplateTxt("closeaccount", language);
            String subject = getSubject(Util.getI18NMsg(language, "IAM.TPL.CLOSEACCOUNT.SUBJECT"), language);
            String message = closeaccount.replace("$FULL_NAME", IAMEncoder.encodeHTML(fullName)).replace("$PRIMARY_EMAIL", emailid);
            String plainTxt = closeaccountTxt.replace("$FULL_NAME", fullName).replace("$PRIMARY_EMAIL", emailid);
            com.adventnet.zoho.SendMail.DO(Util.getAdminEmailId(), emailid, subject, message, plainTxt, encoding, true, SendMail.MailType.CLOSE_ACCOUNT.name(), accountType);
            LOGGER.log(Level.FINE, "Close account notifycation mail sent to {0}", emailid);
            return true;
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, null, e);
        }
        return false;
    }
    /**
     * Confirmation mail for a non-primary address, reached from SEND. It creates the same kind of
     * ACCOUNT_CONFIRMATION digest as the primary path but uses the "confirmation_secondary"
     * template. The account type comes from the account record, not from the user's ZOID.
     */
    private static boolean sendSecondaryWelcomeEmail(String emailid, User user ,String language, String ip, String serviceURL) {
        try {
           
            language = (language == null) ? user.getLanguage() : language;
            language = Util.getSupportedLanguageCode(language);
            String encoding = Util.getCharacterSet(language);

            String confirmation = getMailTemplate("confirmation_secondary", language);
            String confirmationTxt = getMailTemplateTxt("confirmation_secondary", language);
            String alloweddays = AccountsConfiguration.getConfiguration("confirmation.period", "7");
            String subject = getSubject("IAM.USER.SECONDARY.MAIL.CONFIRMATION.SUBJECT", language);
            serviceURL = Util.isValid(serviceURL) ? serviceURL : Util.getIAMURL();
            String fName = user.getDisplayName();

            String from = Util.getAdminEmailId();
            String currentTime = "" + System.currentTimeMillis();
            String argsData = "";
            // Fetching the account record means a user without a reachable account fails here,
            // before any digest is stored, and false is returned.
            AccountsProto.Account account = Accounts.getAccountURI(user.getZaid()).GET(); 
            String accountType = account.getAccountType();
            JSONObject json = new JSONObject();
            json.put(AccountsConstants.DigestParams.EMAIL_ID.dbValue(), emailid);
            json.put("Generated_Time", currentTime);
            argsData = json.toString();

            long expiryTime = System.currentTimeMillis() + getConfirmationPeriod();

            Accounts.DigestURI digestUri = Accounts.getDigestURI("system").POST(AccountsProto.Account.Digest.newBuilder().setZid(user.getZUID() + "").setZidType("user").setEmailId(emailid).setServiceUrl(serviceURL).setDigestType(AccountsConstants.DigestType.ACCOUNT_CONFIRMATION.dbValue()).setArgsData(argsData).setExpiryTime(expiryTime).build());
            String digest = digestUri.getResourceInstance();
            
            digest = CryptoUtil.decrypt("iamsecret", digest);
            String url = Util.getIAMURL() + "/confirm?DIGEST=" + Util.encode(digest);

            // Beyond the primary template's placeholders, this one also shows the address being
            // confirmed, through $EMAIL_ID.
            String message = confirmation.replace("$FULL_NAME", IAMEncoder.encodeHTML(fName)).replace("$URL", url).replace("$EXPIRY_DAYS", alloweddays) .replace("$IP", ip).replace("$EMAIL_ID", emailid);
            String plainTxt = confirmationTxt.replace("$FULL_NAME", fName).replace("$URL", url).replace("$EXPIRY_DAYS", alloweddays).replace("$IP", ip).replace("$EMAIL_ID", emailid);

            com.adventnet.zoho.SendMail.DO(from, emailid, subject, message, plainTxt, encoding, true, SendMail.MailType.SECONDARY_CONFIRMATION.name(), accountType);
            LOGGER.log(Level.FINE, "Confirmation mail sent to {0}", fName);
            return true;
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "", e);
        }
        return false;
    }

	/**
	 * Sends the "confirmation_email" variant chosen by mailType. 0 is a resend. 1 is an edited
	 * address, split into primary and secondary wording by the email entry. Any other value is an
	 * added secondary address. The digest and link are built as in SEND. user must be non-null
	 * because it is dereferenced at once; a null user throws, and false is returned.
	 */
	public static boolean sendConfirmation(String emailid,User user,String language,String ip,String serviceURL,int mailType) 
	{
		try
		{
			// The user's own email entry is preferred over the global lookup. An email found
			// nowhere returns false before any template is loaded.
			UserEmail ue = user.getEmail(emailid);
			ue = ue == null ? Util.USERAPI.getEmail(emailid) : ue;
			if(ue == null)
			{
				LOGGER.log(Level.FINE, "No such email present {0}", emailid);
				return false;
			}
			
			language = (language == null)?user.getLanguage():language;
			serviceURL = Util.isValid(serviceURL)?serviceURL:Util.getIAMURL();

			language = (language == null) ? user.getLanguage() : language;
			language = Util.getSupportedLanguageCode(language);
			String encoding = Util.getCharacterSet(language);

			String confirmation = getMailTemplate("confirmation_email", language);
			String confirmationTxt = getMailTemplateTxt("confirmation_email", language);
			String alloweddays = AccountsConfiguration.getConfiguration("confirmation.period", "7");
			String subject = null;
			// Each branch fills the $NOTIFY, $MESSAGE, $BOTTOM_NOTE and $SUPPORT_TEXT placeholders
			// that getI18NTemplate leaves open for this template, in both the HTML and text
			// versions.
			if(mailType == 0)
			{	
				subject = getSubject("IAM.USER.MAIL.CONFIRMATION.RESEND.SUBJECT", language);
				confirmation = confirmation.replace("$NOTIFY",Util.getI18NMsg(language, "IAM.TPL.CONFIRMATION.NOTIFY")).replace("$MESSAGE",Util.getI18NMsg(language, "IAM.TPL.CONFIRMATION.MESSAGE")).replace("$MESSAGE",Util.getI18NMsg(language, "IAM.TPL.PRIMARY.UPDATE.MESSAGE")).replace("$BOTTOM_NOTE",Util.getI18NMsg(language, "IAM.TPL.SECONDARY.UPDATE.BOTTOM.NOTE"));
				confirmationTxt = confirmationTxt.replace("$NOTIFY", Util.getI18NMsg(language, "IAM.TPL.CONFIRMATION.NOTIFY")).replace("$MESSAGE",Util.getI18NMsg(language, "IAM.TPL.CONFIRMATION.MESSAGE")).replace("$MESSAGE",Util.getI18NMsg(language, "IAM.TPL.PRIMARY.UPDATE.MESSAGE")).replace("$BOTTOM_NOTE",Util.getI18NMsg(language, "IAM.TPL.SECONDARY.UPDATE.BOTTOM.NOTE"));
				// Outside the flagged deployment, $SUPPORT_TEXT gets a help-link message. Under
				// the flag, getI18NTemplate has already hidden the reply block and blanked that
				// placeholder.
				if(!Util.isFujixerox()) 
				{
					String supportHelpLink = AccountsConfiguration.getConfiguration("support.help.link", "https://help.zoho.com/portal/zohocorp");
					String supportHelpText = Util.getI18NMsg(language, "IAM.TPL.CONFIRMATION.SUPPORT",new Object[]{supportHelpLink});
					confirmation = confirmation.replace("$SUPPORT_TEXT",supportHelpText);
					confirmationTxt = confirmationTxt.replace("$SUPPORT_TEXT",supportHelpText);
				}	
			}
			else if(mailType == 1)
			{
				if(ue.isPrimary())
				{
					subject = getSubject("IAM.USER.PRIMARY.MAIL.EDIT.SUBJECT", language);
					confirmation = confirmation.replace("$NOTIFY",Util.getI18NMsg(language, "IAM.TPL.PRIMARY.UPDATE.NOTIFY")).replace("$MESSAGE",Util.getI18NMsg(language, "IAM.TPL.PRIMARY.UPDATE.MESSAGE")).replace("$BOTTOM_NOTE",Util.getI18NMsg(language, "IAM.TPL.PRIMARY.UPDATE.BOTTOM.NOTE"));
					confirmationTxt = confirmationTxt.replace("$NOTIFY", Util.getI18NMsg(language, "IAM.TPL.PRIMARY.UPDATE.NOTIFY")).replace("$MESSAGE", Util.getI18NMsg(language, "IAM.TPL.PRIMARY.UPDATE.MESSAGE")).replace("$BOTTOM_NOTE", Util.getI18NMsg(language, "IAM.TPL.PRIMARY.UPDATE.BOTTOM.NOTE"));
					if(!Util.isFujixerox()) 
					{
						String supportHelpLink = AccountsConfiguration.getConfiguration("support.help.link", "https://help.zoho.com/portal/zohocorp");
						String supportHelpText = Util.getI18NMsg(language, "IAM.TPL.PRIMARY.UPDATE.SUPPORT",new Object[]{supportHelpLink});
						confirmation = confirmation.replace("$SUPPORT_TEXT",supportHelpText);
						confirmationTxt = confirmationTxt.replace("$SUPPORT_TEXT",supportHelpText);
					}
				}
				else
				{
					subject = getSubject("IAM.USER.SECONDARY.MAIL.EDIT.SUBJECT", language);
					// For secondary addresses, the notify line is emptied and its element hidden
					// by inserting a display:none style before id="notify". The same insertion on
					// the text version only has an effect if that text survived extractText.
					confirmation = confirmation.replace("$NOTIFY", "").replace("id=\"notify","style=\"display:none;\" id=\"notify").replace("$MESSAGE", Util.getI18NMsg(language, "IAM.TPL.SECONDARY.UPDATE.MESSAGE")).replace("$BOTTOM_NOTE",Util.getI18NMsg(language, "IAM.TPL.SECONDARY.UPDATE.BOTTOM.NOTE"));
					confirmationTxt = confirmationTxt.replace("$NOTIFY","").replace("id=\"notify","style=\"display:none;\" id=\"notify").replace("$MESSAGE",Util.getI18NMsg(language, "IAM.TPL.SECONDARY.UPDATE.MESSAGE")).replace("$BOTTOM_NOTE",Util.getI18NMsg(language, "IAM.TPL.SECONDARY.UPDATE.BOTTOM.NOTE"));		
					if(!Util.isFujixerox()) 
					{
						String supportHelpLink = AccountsConfiguration.getConfiguration("support.help.link", "https://help.zoho.com/portal/zohocorp");
						String supportHelpText = Util.getI18NMsg(language, "IAM.TPL.SECONDARY.UPDATE.SUPPORT",new Object[]{supportHelpLink});
						confirmation = confirmation.replace("$SUPPORT_TEXT",supportHelpText);
						confirmationTxt = confirmationTxt.replace("$SUPPORT_TEXT",supportHelpText);
					}
				}
			}
			else
			{
				// Any mailType other than 0 or 1 is treated as adding a secondary address.
				subject = getSubject("IAM.USER.SECONDARY.MAIL.ADD.SUBJECT", language);
				confirmation = confirmation.replace("$NOTIFY","").replace("id=\"notify","style=\"display:none;\" id=\"notify").replace("$MESSAGE",Util.getI18NMsg(language, "IAM.TPL.SECONDARY.ADD.MESSAGE")).replace("$BOTTOM_NOTE",Util.getI18NMsg(language, "IAM.TPL.SECONDARY.UPDATE.BOTTOM.NOTE"));
				confirmationTxt = confirmationTxt.replace("$NOTIFY","").replace("id=\"notify","style=\"display:none;\" id=\"notify").replace("$MESSAGE",Util.getI18NMsg(language, "IAM.TPL.SECONDARY.ADD.MESSAGE")).replace("$BOTTOM_NOTE",Util.getI18NMsg(language, "IAM.TPL.SECONDARY.UPDATE.BOTTOM.NOTE"));				
				if(!Util.isFujixerox()) 
				{
					String supportHelpLink = AccountsConfiguration.getConfiguration("support.help.link", "https://help.zoho.com/portal/zohocorp");
					String supportHelpText = Util.getI18NMsg(language, "IAM.TPL.SECONDARY.ADD.SUPPORT",new Object[]{supportHelpLink});
					confirmation = confirmation.replace("$SUPPORT_TEXT",supportHelpText);
					confirmationTxt = confirmationTxt.replace("$SUPPORT_TEXT",supportHelpText);
				}
			}
			
			serviceURL = Util.isValid(serviceURL)?serviceURL:Util.getIAMURL();
			String fName = user.getDisplayName();

			String from = Util.getAdminEmailId();
			String currentTime = "" + System.currentTimeMillis();
			String argsData = "";
			JSONObject json = new JSONObject();
			json.put(AccountsConstants.DigestParams.EMAIL_ID.dbValue(), emailid);
			json.put("Generated_Time", currentTime);
			argsData = json.toString();
			
			long expiryTime = System.currentTimeMillis() + getConfirmationPeriod();
			
			// A fresh ACCOUNT_CONFIRMATION digest is stored for every send, with the same fields
			// and expiry rule as SEND, so CONFIRM accepts links from this mail too.
			Accounts.DigestURI digestUri = Accounts.getDigestURI("system").POST(AccountsProto.Account.Digest.newBuilder().setZid(user.getZUID() + "").setZidType("user").setEmailId(emailid).setServiceUrl(serviceURL).setDigestType(AccountsConstants.DigestType.ACCOUNT_CONFIRMATION.dbValue()).setArgsData(argsData).setExpiryTime(expiryTime).build());
			String digest = digestUri.getResourceInstance();
		
			digest = CryptoUtil.decrypt("iamsecret", digest);
			String url = Util.getIAMURL() + "/confirm?DIGEST=" + Util.encode(digest);

			String message = confirmation.replace("$FULL_NAME", IAMEncoder.encodeHTML(fName)).replace("$URL", url).replace("$EXPIRY_DAYS", alloweddays).replace("$IP", ip).replace("$EMAIL_ID", emailid);
			String plainTxt = confirmationTxt.replace("$FULL_NAME", fName).replace("$URL", url).replace("$EXPIRY_DAYS", alloweddays).replace("$IP", ip).replace("$EMAIL_ID", emailid);
			// The account type follows the user's ZOID here: ORG when it is not -1, otherwise
			// PERSONAL.
			String accountType = (user.getZOID() != -1) ? AccountsConstants.AccountType.ORG.name() : AccountsConstants.AccountType.PERSONAL.name();
			com.adventnet.zoho.SendMail.DO(from, emailid, subject, message, plainTxt, encoding, true, SendMail.MailType.CONFIRM_EMAIL.name(), accountType);
			LOGGER.log(Level.FINE, "Confirmation mail sent to {0}", fName);
			return true;
		} 
		catch (Exception e) 
		{
			LOGGER.log(Level.WARNING, "", e);
		}
		return false;
	}
}
