/*
 * Stand-in for the identity service's mail (host program code, not rebuilt here): its
 * toString() is the readable form the mail sender writes.
 */
package com.zoho.accounts.mail;

import java.util.Arrays;

public class MailContent {

    private final String from;
    private final String to;
    private final String subject;
    private final String html;
    private final String text;
    private final String replyTo;
    private final String mailType;
    private final String service;
    private final String accountType;
    private final String charset;
    private final String zuid;
    private InlineImage[] inlineImages = new InlineImage[0];

    /**
     * The cc and bcc arguments are accepted but never stored, so the written mail lists no copy
     * recipients, though a real mail would also go to them.
     */
    public MailContent(String from, String to, String subject, String html, String text, String replyTo, String mailType, String service, String accountType, String charset, String zuid, String cc, String bcc) {
        this.from = from;
        this.to = to;
        this.subject = subject;
        this.html = html;
        this.text = text;
        this.replyTo = replyTo;
        this.mailType = mailType;
        this.service = service;
        this.accountType = accountType;
        this.charset = charset;
        this.zuid = zuid;
    }

    public void setInlineImages(InlineImage... inlineImages) {
        this.inlineImages = inlineImages;
    }

    @Override
    public String toString() {
        return "From: " + from + "\nTo: " + to + "\nReply-To: " + replyTo + "\nSubject: " + subject + "\nType: " + mailType + "\nAccount-Type: " + accountType
                + "\nService: " + service + "\nCharset: " + charset + "\nZuid: " + zuid + "\nInline-Images: " + Arrays.toString(inlineImages)
                + "\n\n" + text + "\n----- HTML -----\n" + html + "\n";
    }
}
