/*
 * Stand-in for the identity service's account resources (host program code, not rebuilt here):
 * digests, accounts, invitations, users, app accounts and their members, over the store.
 * A digest's resource instance is its id encrypted with CryptoUtil, so the id comes back with
 * CryptoUtil.decrypt.
 */
package com.zoho.accounts;

import com.adventnet.iam.CryptoUtil;
import com.adventnet.iam.User;
import com.adventnet.iam.standin.Store;
import com.zoho.resource.Criteria;
import com.zoho.resource.ResourceException;

import java.util.UUID;

import org.json.JSONObject;

public class Accounts {

    public static class RESOURCE {

        public static class DIGEST {

            public static final String DIGEST_TYPE = "digestType";
        }
    }

    public static DigestURI getDigestURI(String owner) {
        return new DigestURI(null);
    }

    public static DigestURI getDigestURI(String owner, String digest) {
        return new DigestURI(digest);
    }

    public static AccountURI getAccountURI(String zaid) {
        return new AccountURI(zaid);
    }

    public static InvitationURI getInvitationURI(long zoid, String email) {
        return new InvitationURI(zoid, email);
    }

    /**
     * The zoid is dropped, so the user is matched by zuid alone across every stored user, whereas
     * the real resource addresses the user within that organization.
     */
    public static UserURI getUserURI(long zoid, long zuid) {
        return new UserURI(zuid);
    }

    public static AppAccountURI getAppAccountURI(long zoid, String zaaid) {
        return new AppAccountURI(zoid, zaaid);
    }

    public static AccountMemberURI getAccountMemberURI(long zoid, String zaaid, String appName) {
        return new AccountMemberURI(new AppAccountURI(zoid, zaaid));
    }

    public static class DigestURI {

        private final String digest;
        private Criteria criteria;

        DigestURI(String digest) {
            this.digest = digest;
        }

        /** Stores a new digest under a fresh id. */
        public DigestURI POST(AccountsProto.Account.Digest digest) throws ResourceException {
            String id = UUID.randomUUID().toString().replace("-", "");
            Store.add("digests", new JSONObject(digest.json.toString()).put("digest", id));
            return new DigestURI(id);
        }

        public String getResourceInstance() {
            return CryptoUtil.encrypt("iamsecret", digest);
        }

        /** Sets the fields the given digest has. */
        public void PUT(AccountsProto.Account.Digest changes) throws ResourceException {
            Store.change("digests", d -> d.getString("digest").equals(digest), changes::setFieldsOf);
        }

        public DigestURI getQueryString() {
            return this;
        }

        public DigestURI setCriteria(Criteria criteria) {
            this.criteria = criteria;
            return this;
        }

        public DigestURI build() {
            return this;
        }

        /** Removes the digest if it meets the criteria. */
        public void DELETE() throws ResourceException {
            Store.change("digests", d -> d.getString("digest").equals(digest) && (criteria == null || criteria.matches(d)), null);
        }
    }

    /** An account is a user's: ORG when he is in an org, else PERSONAL. */
    public static class AccountURI {

        private final String zaid;

        AccountURI(String zaid) {
            this.zaid = zaid;
        }

        public AccountsProto.Account GET() throws ResourceException {
            JSONObject user = Store.find("users", u -> new User(u).getZaid().equals(zaid));
            return user == null ? null : new AccountsProto.Account(new JSONObject().put("accountType", new User(user).isOrgUser() ? "ORG" : "PERSONAL"));
        }
    }

    public static class InvitationURI {

        private final long zoid;
        private final String email;

        InvitationURI(long zoid, String email) {
            this.zoid = zoid;
            this.email = email;
        }

        public AccountsProto.Account.Invitation GET() throws ResourceException {
            JSONObject invitation = Store.find("invitations", i -> i.getLong("zoid") == zoid && i.getString("email").equalsIgnoreCase(email));
            return invitation == null ? null : new AccountsProto.Account.Invitation(invitation);
        }
    }

    public static class UserURI {

        private final long zuid;

        UserURI(long zuid) {
            this.zuid = zuid;
        }

        /** Sets the fields the given user has (his role). */
        public void PUT(AccountsProto.Account.User changes) throws ResourceException {
            Store.change("users", u -> u.getLong("zuid") == zuid, changes::setFieldsOf);
        }
    }

    public static class AppAccountURI {

        private final long zoid;
        private final String zaaid;

        AppAccountURI(long zoid, String zaaid) {
            this.zoid = zoid;
            this.zaaid = zaaid;
        }

        boolean matches(JSONObject appAccount) {
            return appAccount.getLong("zoid") == zoid && appAccount.getString("zaaid").equals(zaaid);
        }

        public AccountsProto.Account.AppAccount GET() throws ResourceException {
            JSONObject appAccount = Store.find("appAccounts", this::matches);
            return appAccount == null ? null : new AccountsProto.Account.AppAccount(appAccount);
        }
    }

    public static class AccountMemberURI {

        private final AppAccountURI appAccount;

        AccountMemberURI(AppAccountURI appAccount) {
            this.appAccount = appAccount;
        }

        /** Adds the member to the app account's members. */
        public void POST(AccountsProto.Account.AppAccount.AppAccountService.AccountMember member) throws ResourceException {
            Store.change("appAccounts", appAccount::matches, a -> a.append("members", member.json));
        }
    }
}
