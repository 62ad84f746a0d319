/*
 * Calls Confirmation's static senders and checks each written mail's headers, wording and confirm
 * link, including that the mailed digest really confirms. It also checks the plain-text part built
 * from an HTML template. The fixture gives each test a fresh store and an empty outbox.
 */
package com.adventnet.iam.servlet;

import com.adventnet.iam.internal.Util;
import com.adventnet.iam.servlet.IamFixture.Call;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Rule;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The confirmation mails as callers ask for them, read back from the mail sender's outbox. */
public class ConfirmationMailTest {

    @Rule
    public IamFixture iam = new IamFixture();

    @Test
    public void sendMailsAConfirmLinkForThePrimaryAndAWelcomeForASecondary() throws Exception {
        assertTrue(Confirmation.SEND("ann@example.com", null, "127.0.0.1"));
        // mail polls the outbox until one file holds every given text, so these texts pick out
        // Ann's confirm mail.
        String mail = iam.mail("To: ann@example.com", "Type: CONFIRM_EMAIL");
        assertTrue(mail.startsWith("From: noreply@localhost\n"));
        assertTrue(mail.contains("Subject: Confirm your account\n"));
        assertTrue(mail.contains("Hi Ann Lee,"));
        assertTrue(mail.contains("The link works for 7 days. The request came from the IP address 127.0.0.1."));
        // The digest is the run of word characters after DIGEST= up to the line end, and it is
        // passed back to /confirm to show that the mailed link confirms the account.
        Matcher link = Pattern.compile("http://localhost:8080/confirm\\?DIGEST=(\\w+)\n").matcher(mail);
        assertTrue(link.find());
        assertEquals("ACCOUNT_INVITATION_ACCEPTED", new Call("/confirm", "DIGEST", link.group(1)).attributes.get("cause"));

        // The second address gets a mail of type SECONDARY_CONFIRMATION that still carries a
        // confirm link.
        assertTrue(Confirmation.SEND("ann2@example.com", null, "127.0.0.1"));
        iam.mail("To: ann2@example.com", "Type: SECONDARY_CONFIRMATION", "Subject: Confirm your new email address", "/confirm?DIGEST=");
    }

    @Test
    public void sendConfirmationTakesTheSubjectOfItsType() throws Exception {
        // The last argument picks the mail: 0 a reminder, 1 a changed-address mail whose subject
        // and hidden notify block differ between ann@ and ann2@, 2 an added-address mail.
        assertTrue(Confirmation.sendConfirmation("ann@example.com", Util.USERAPI.getUser("ann@example.com"), null, "127.0.0.1", null, 0));
        iam.mail("Subject: Reminder: confirm your account", "Your account is not confirmed yet.", "/confirm?DIGEST=");
        assertTrue(Confirmation.sendConfirmation("ann@example.com", Util.USERAPI.getUser("ann@example.com"), null, "127.0.0.1", null, 1));
        iam.mail("Subject: Confirm your changed primary email address", "Your primary email address was changed.");
        assertTrue(Confirmation.sendConfirmation("ann2@example.com", Util.USERAPI.getUser("ann2@example.com"), null, "127.0.0.1", null, 1));
        iam.mail("Subject: Confirm your changed email address", "style=\"display:none;\" id=\"notify\"");
        assertTrue(Confirmation.sendConfirmation("ann2@example.com", Util.USERAPI.getUser("ann2@example.com"), null, "127.0.0.1", null, 2));
        iam.mail("Subject: Confirm the email address you added", "Please confirm the address ann2@example.com that you added");
    }

    @Test
    public void closeAccountNotificationIsMailed() throws Exception {
        assertTrue(Confirmation.sendCloseAccountNotification("Ann Lee", "ann@example.com", null, null));
        iam.mail("To: ann@example.com", "Subject: Your account is closed\n", "Type: CLOSE_ACCOUNT", "Hi Ann Lee,", "Your account ann@example.com is closed.");
    }

    @Test
    public void textPartIsTheTemplateWithoutMarkup() throws Exception {
        File template = new File(iam.newFolder("iam", "template"), "markup.tpl");
        Files.write(template.toPath(), ("<html><head><title>T</title></head><body><!-- note -->\n<h1>Title</h1>\n<p>One&nbsp;two</p>"
                + "<table><tr><td>a</td><td>b</td></tr></table><ul><li>item</li></ul>line<br/>next </body></html>").getBytes(StandardCharsets.UTF_8));
        // iam.path must name the folder that holds template/, so it is the parent of the template
        // folder made above.
        System.setProperty("iam.path", template.getParentFile().getParent());
        try {
            // The expected text drops the head, the comment and every tag, turns &nbsp; into a
            // space, joins table cells with spaces, and ends a line after the heading, paragraph,
            // row, list item and br.
            assertEquals("Title\n One two\na b \nitem\nline\nnext\n", Confirmation.getMailTemplateTxt("markup", "en"));
        } finally {
            // Cleared so that other tests read templates from the default folder again.
            System.clearProperty("iam.path");
        }
    }
}
