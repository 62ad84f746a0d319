/*
 * Runs the Confirmation servlet through IamFixture.Call for each path. For every call it checks
 * the view forwarded to, the cause attribute set or the text written, and then reads the store
 * back to see what changed.
 */
package com.adventnet.iam.servlet;

import com.adventnet.iam.IAMException;
import com.adventnet.iam.Org;
import com.adventnet.iam.internal.Util;
import com.adventnet.iam.servlet.IamFixture.Call;

import org.junit.Rule;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The servlet paths /confirm, /oia, /oir, /noia and /noir against the test store. */
public class ConfirmationTest {

    @Rule
    public IamFixture iam = new IamFixture();

    /**
     * A page outcome is a forward plus a cause attribute, and a null cause means the page was
     * shown with no cause set.
     */
    private static void assertShows(String view, Object cause, Call call) {
        assertEquals(view, call.forward);
        assertEquals(cause, call.attributes.get("cause"));
    }

    @Test
    public void confirmLinkConfirmsTheAddressOnce() throws Exception {
        assertShows("/ui/unauth/confirm.jsp", "ACCOUNT_INVITATION_ACCEPTED", new Call("/confirm", "DIGEST", "c-ann"));
        assertTrue(Util.USERAPI.getEmail("ann@example.com").isConfirmed());
        // Using the same digest a second time gives ACCOUNT_ALREADY_CONFRIMED, and a call with no
        // DIGEST at all gives INVALID_CONFIRMATION.
        assertShows("/ui/unauth/confirm.jsp", "ACCOUNT_ALREADY_CONFRIMED", new Call("/confirm", "DIGEST", "c-ann"));
        assertShows("/ui/unauth/confirm.jsp", "INVALID_CONFIRMATION", new Call("/confirm"));
    }

    @Test
    public void confirmRefusesAnExpiredDigestAndOneOfAnotherType() throws Exception {
        assertShows("/ui/unauth/confirm.jsp", "INVALID_CONFIRMATION", new Call("/confirm", "DIGEST", "c-old"));
        assertFalse(Util.USERAPI.getEmail("ann2@example.com").isConfirmed());
        // o-bob is a digest used by /oia, and /confirm refuses it.
        assertShows("/ui/unauth/confirm.jsp", "INVALID_CONFIRMATION", new Call("/confirm", "DIGEST", "o-bob"));
    }

    @Test
    public void confirmAsksForThePasswordWhenSetSo() throws Exception {
        // With this property set, the first call only shows the page and the password then
        // decides: a wrong one writes INVALID_PASSWORD and leaves the address unconfirmed, while
        // pw1 confirms it.
        System.setProperty("accounts.verification.with.password", "true");
        try {
            assertShows("/ui/unauth/confirm.jsp", null, new Call("/confirm", "DIGEST", "c-ann"));
            assertEquals("INVALID_PASSWORD", new Call("/confirm", "DIGEST", "c-ann", "PASSWORD", "wrong").written.toString().trim());
            assertFalse(Util.USERAPI.getEmail("ann@example.com").isConfirmed());
            assertEquals("SUCCESS_CONFIRMATION", new Call("/confirm", "DIGEST", "c-ann", "PASSWORD", "pw1").written.toString().trim());
            assertTrue(Util.USERAPI.getEmail("ann@example.com").isConfirmed());
        } finally {
            // Cleared so the other tests confirm without a password.
            System.clearProperty("accounts.verification.with.password");
        }
    }

    @Test
    public void existingUserAcceptsOrRejectsWithHisPassword() throws Exception {
        // /oia without PASSWORD shows the invite page, and only the right password accepts, which
        // moves bob into org 10.
        assertShows("/ui/unauth/orguserinvite.jsp", null, new Call("/oia", "DIGEST", "o-bob"));
        assertEquals("INVALID_PASSWORD", new Call("/oia", "DIGEST", "o-bob", "PASSWORD", "wrong").written.toString().trim());
        assertEquals("SUCCESS_ACCEPT_ORG_INVITATION", new Call("/oia", "DIGEST", "o-bob", "PASSWORD", "pw2").written.toString().trim());
        assertEquals(10, Util.USERAPI.getUser("bob@example.com").getZOID());
        // An accepted invitation cannot be used again: the page shows INVALID_INVITATION and
        // nothing redirects.
        Call again = new Call("/oia", "DIGEST", "o-bob", "PASSWORD", "pw2");
        assertShows("/ui/unauth/orguserinvite.jsp", "INVALID_INVITATION", again);
        assertNull(again.redirect);

        // Rejecting through /oir with dan's password sets the invitation's status to 2.
        assertEquals("SUCCESS_REJECT_ORG_INVITATION", new Call("/oir", "DIGEST", "o-dan", "PASSWORD", "pw4").written.toString().trim());
        assertEquals(2, Util.ORGAPI.getUserInvitation(10, "dan@example.com").getStatus());
    }

    @Test
    public void acceptStopsAtTheUserLimitAndAtAnotherOrg() throws Exception {
        // Accepting into a full org forwards with O116 and gives the page the org's name and
        // contact.
        Call full = new Call("/oia", "DIGEST", "o-bob30", "PASSWORD", "pw2");
        assertShows("/ui/unauth/orguserinvite.jsp", IAMException.IAMErrorCode.O116, full);
        assertEquals("Full Org", full.attributes.get("ORG"));
        assertEquals("eve@example.com", full.attributes.get("ORG_CONTACT"));

        // dan is in org 20, so accepting org 10's invitation fails with O113, the page gets his
        // current org and flags, and his ZOID stays 20.
        Call other = new Call("/oia", "DIGEST", "o-dan", "PASSWORD", "pw4");
        assertShows("/ui/unauth/orguserinvite.jsp", IAMException.IAMErrorCode.O113, other);
        assertEquals("Twenty Org", ((Org) other.attributes.get("currentOrg")).getDisplayName());
        assertEquals(true, other.attributes.get("isorgcontact"));
        assertEquals(true, other.attributes.get("isSingleOrgUser"));
        assertEquals(20, Util.USERAPI.getUser("dan@example.com").getZOID());
    }

    @Test
    public void newAddressAcceptsToRegisterOrRejects() throws Exception {
        // An invitation to an address with no account forwards to /register with the address and
        // the inviting org's ZOID as a Long.
        Call accept = new Call("/noia", "DIGEST", "n-new");
        assertEquals("/register", accept.forward);
        assertEquals("new@example.com", accept.attributes.get("EMAIL_ID"));
        assertEquals(10L, accept.attributes.get("INVITE_ZOID"));

        // Rejecting it shows the success cause and sets the invitation's status to 2, as for an
        // existing user.
        Call reject = new Call("/noir", "DIGEST", "n-new");
        assertShows("/ui/unauth/orguserinvite.jsp", "SUCCESS_REJECT_ORG_INVITATION", reject);
        assertEquals("new@example.com", reject.attributes.get("INVITE_EMAIL"));
        assertEquals(2, Util.ORGAPI.getUserInvitation(10, "new@example.com").getStatus());
    }
}
