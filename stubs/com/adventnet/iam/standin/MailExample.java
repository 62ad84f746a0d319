/*
 * The identity service's side of the mail calls (host program code, not rebuilt here): it asks
 * for one mail to an address of the store, waits until SendMail has handed it to the mail
 * sender, and exits (0 when the mail is written).
 *   send <address>            Confirmation.SEND
 *   confirm <address> <type>  Confirmation.sendConfirmation (0 resend, 1 edited, other added)
 *   close <address>           Confirmation.sendCloseAccountNotification
 */
package com.adventnet.iam.standin;

import com.adventnet.iam.User;
import com.adventnet.iam.internal.Util;
import com.adventnet.iam.servlet.Confirmation;
import com.adventnet.zoho.SendMail;
import com.zoho.accounts.internal.AccountsSetup;

public class MailExample {

    public static void main(String[] args) throws InterruptedException {
        String address = args[1];
        User user = Util.USERAPI.getUser(address);
        boolean asked;
        if ("send".equals(args[0])) {
            asked = Confirmation.SEND(address, null, "127.0.0.1");
        } else if ("confirm".equals(args[0])) {
            asked = Confirmation.sendConfirmation(address, user, null, "127.0.0.1", null, Integer.parseInt(args[2]));
        } else {
            asked = Confirmation.sendCloseAccountNotification(user != null ? user.getDisplayName() : address, address, null, null);
        }
        long deadline = System.currentTimeMillis() + 30000;
        while (asked && (SendMail.getQueueSize() > 0 || AccountsSetup.getInstance().sent == 0) && System.currentTimeMillis() < deadline) {
            Thread.sleep(100);
        }
        boolean written = asked && AccountsSetup.getInstance().sent > 0;
        System.out.println(written ? "Mail to " + address + " written" : "No mail to " + address);
        System.exit(written ? 0 : 1);
    }
}
