/*
 * Stand-in for the identity service's mail sender (host program code, not rebuilt here): it
 * writes each mail as one readable UTF-8 file into the folder named by the system property
 * iam.mail.outbox (default <server home>/mail-outbox).
 */
package com.zoho.accounts.internal;

import com.zoho.accounts.internal.util.Util;
import com.zoho.accounts.mail.MailContent;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

public class AccountsSetup {

    private static final AccountsSetup INSTANCE = new AccountsSetup();

    /** How many mails this process has written. */
    public volatile int sent;

    public static AccountsSetup getInstance() {
        return INSTANCE;
    }

    public synchronized void sendMail(MailContent mail) throws IOException {
        Path outbox = Paths.get(System.getProperty("iam.mail.outbox", Util.getServerHome() + "/mail-outbox"));
        Files.createDirectories(outbox);
        Path temp = Files.createTempFile(outbox, System.currentTimeMillis() + "-", ".tmp");
        Files.write(temp, mail.toString().getBytes(StandardCharsets.UTF_8));
        Files.move(temp, outbox.resolve(temp.getFileName().toString().replace(".tmp", ".txt")), StandardCopyOption.ATOMIC_MOVE);
        sent++;
    }
}
