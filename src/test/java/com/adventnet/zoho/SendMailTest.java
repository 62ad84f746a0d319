/*
 * Each test calls SendMail.DO and waits for the mail in the fixture's outbox, checking the written
 * format, the inline logo, a partner's sender address and read-only mode.
 */
package com.adventnet.zoho;

import com.adventnet.iam.servlet.IamFixture;
import com.adventnet.iam.standin.Store;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** SendMail.DO queues a mail for its consumer thread, which hands it to the identity service's mail sender. */
public class SendMailTest {

    @Rule
    public IamFixture iam = new IamFixture();

    @Test
    public void queuedMailReachesTheSenderWithTheLogoInline() throws Exception {
        File logo = iam.newFile("tpl_logo.gif");
        // Six bytes are 48 bits, or 8 groups of 6, which is why the logo appears below as 8 Base64
        // characters.
        Files.write(logo.toPath(), new byte[]{'G', 'I', 'F', '8', '9', 'a'});
        SendMail.logo_path = logo.getPath();
        SendMail.DO("admin@localhost", "ann@example.com", "Hello", "<p>Hi</p>", "Hi", "UTF-8", true, "CONFIRM_EMAIL", "PERSONAL");
        String mail = iam.mail("To: ann@example.com");
        // This is the whole written mail: the headers in this order, an empty line, the text part,
        // and then the HTML part after its separator.
        assertEquals("From: admin@localhost\nTo: ann@example.com\nReply-To: admin@localhost\nSubject: Hello\nType: CONFIRM_EMAIL\nAccount-Type: PERSONAL\nService: system\n"
                + "Charset: UTF-8\nZuid: null\nInline-Images: [logo image/gif cid:23abc@pc27 (8 Base64 characters)]\n\nHi\n----- HTML -----\n<p>Hi</p>\n", mail);
    }

    @Test
    public void aPartnerSenderAddressIsTheMailsSender() throws Exception {
        // Once this partner is stored, bob's mail uses the partner's configured address as From
        // and Reply-To instead of the one passed in.
        Store.add("partners", new JSONObject("{\"partnerId\": 7, \"partnerName\": \"Acme\", \"configurations\": {\"iam.mail.from.emailid\": \"mail@acme.example\"}}"));
        SendMail.DO("admin@localhost", "bob@example.com", "Hello", "<p>Hi</p>", "Hi", "UTF-8", true, "CONFIRM_EMAIL", "PERSONAL");
        assertTrue(iam.mail("To: bob@example.com").startsWith("From: mail@acme.example\nTo: bob@example.com\nReply-To: mail@acme.example\n"));
    }

    @Test
    public void readOnlyModeQueuesNothing() throws Exception {
        // Mails asked for while iam.readonly is true are not written: once the second mail has
        // arrived, a count of one .txt file shows the first never was.
        System.setProperty("iam.readonly", "true");
        try {
            SendMail.DO("admin@localhost", "first@example.com", "First", "<p>1</p>", "UTF-8");
        } finally {
            System.clearProperty("iam.readonly");
        }
        SendMail.DO("admin@localhost", "second@example.com", "Second", "<p>2</p>", "UTF-8");
        iam.mail("To: second@example.com");
        assertEquals(1, iam.outbox.list((dir, name) -> name.endsWith(".txt")).length);
    }
}
