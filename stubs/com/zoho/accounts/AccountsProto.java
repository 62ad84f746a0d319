/*
 * Stand-in for the identity service's account messages (host program code, not rebuilt here):
 * each message is a record of the store; a builder sets only the fields named, and a field never
 * set reads "" (or 0, false).
 */
package com.zoho.accounts;

import org.json.JSONObject;

public class AccountsProto {

    /** A message over one JSON record. */
    public static class Message {

        public final JSONObject json;

        public Message(JSONObject json) {
            this.json = json;
        }

        String text(String key) {
            return json.has(key) ? String.valueOf(json.get(key)) : "";
        }

        /** Copies this message's fields into the record. */
        void setFieldsOf(JSONObject record) {
            json.keySet().forEach(key -> record.put(key, json.get(key)));
        }
    }

    /** Sets the named fields of a new message. */
    static class Fields<B> {

        final JSONObject json = new JSONObject();

        @SuppressWarnings("unchecked")
        B set(String key, Object value) {
            json.put(key, value);
            return (B) this;
        }
    }

    public static class Account extends Message {

        public Account(JSONObject json) {
            super(json);
        }

        public String getAccountType() {
            return text("accountType");
        }

        public static class Digest extends Message {

            public Digest(JSONObject json) {
                super(json);
            }

            public String getDigest() {
                return text("digest");
            }

            public String getZid() {
                return text("zid");
            }

            public String getArgsData() {
                return text("argsData");
            }

            public String getServiceUrl() {
                return text("serviceUrl");
            }

            public String getAppName() {
                return text("appName");
            }

            public long getExpiryTime() {
                return json.optLong("expiryTime");
            }

            public boolean getIsValidated() {
                return json.optBoolean("isValidated");
            }

            public static Builder newBuilder() {
                return new Builder();
            }

            public static class Builder extends Fields<Builder> {

                public Builder setZid(String zid) { return set("zid", zid); }
                public Builder setZidType(String zidType) { return set("zidType", zidType); }
                public Builder setEmailId(String emailId) { return set("emailId", emailId); }
                public Builder setServiceUrl(String serviceUrl) { return set("serviceUrl", serviceUrl); }
                public Builder setDigestType(String digestType) { return set("digestType", digestType); }
                public Builder setArgsData(String argsData) { return set("argsData", argsData); }
                public Builder setExpiryTime(long expiryTime) { return set("expiryTime", expiryTime); }
                public Builder setIsValidated(boolean isValidated) { return set("isValidated", isValidated); }

                /**
                 * The digest wraps the builder's own JSON object rather than a copy, so setting a
                 * field on the builder after build() changes the built digest too, unlike a
                 * protobuf build(), which returns a fixed copy.
                 */
                public Digest build() {
                    return new Digest(json);
                }
            }
        }

        public static class Invitation extends Message {

            public Invitation(JSONObject json) {
                super(json);
            }

            public String getArgsData() {
                return text("argsData");
            }
        }

        public static class User extends Message {

            public User(JSONObject json) {
                super(json);
            }

            public static Builder newBuilder() {
                return new Builder();
            }

            public static class Builder extends Fields<Builder> {

                public Builder setUserRole(int userRole) { return set("userRole", userRole); }

                public User build() {
                    return new User(json);
                }
            }
        }

        public static class AppAccount extends Message {

            public AppAccount(JSONObject json) {
                super(json);
            }

            public String getAppName() {
                return text("appName");
            }

            public static class AppAccountService {

                public static class AccountMember extends Message {

                    public AccountMember(JSONObject json) {
                        super(json);
                    }

                    public static Builder newBuilder() {
                        return new Builder();
                    }

                    public static class Builder extends Fields<Builder> {

                        public Builder setZid(String zid) { return set("zid", zid); }
                        public Builder setZarid(String zarid) { return set("zarid", zarid); }
                        public Builder setZidType(String zidType) { return set("zidType", zidType); }

                        public AccountMember build() {
                            return new AccountMember(json);
                        }
                    }
                }
            }
        }
    }
}
