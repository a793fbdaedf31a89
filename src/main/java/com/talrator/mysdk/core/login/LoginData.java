/*
 * Immutable holder built through its nested Builder. Each with-method stores one value and returns
 * the builder for chaining, and build copies the builder's current values into a new LoginData.
 * Nothing is checked, so any combination of fields, including none, builds.
 */
package com.talrator.mysdk.core.login;

import androidx.annotation.Nullable;

import org.json.JSONObject;

/**
 * What a login system hands to LoginManager. Every field is optional: a vendor login carries a
 * payload and token but no player ID, a local login carries the player ID.
 */
public class LoginData {

    private final String playerId;
    private final String vendorName;
    /**
     * Held by reference, not copied, so later changes to the JSONObject passed to the builder show
     * through this getter.
     */
    private final JSONObject vendorPayloadJson;
    private final String authToken;
    private final UserData userData;

    private LoginData(Builder builder) {
        this.playerId = builder.playerId;
        this.vendorName = builder.vendorName;
        this.vendorPayloadJson = builder.vendorPayloadJson;
        this.authToken = builder.authToken;
        this.userData = builder.userData;
    }

    @Nullable
    public String getPlayerId() {
        return playerId;
    }

    @Nullable
    public String getVendorName() {
        return vendorName;
    }

    @Nullable
    public JSONObject getVendorPayloadJson() {
        return vendorPayloadJson;
    }

    @Nullable
    public String getAuthToken() {
        return authToken;
    }

    @Nullable
    public UserData getUserData() {
        return userData;
    }

    /**
     * The auth token is left out.
     */
    @Override
    public String toString() {
        // The vendor payload is left out as well, and fields that are null print as null.
        return "LoginData{" +
                "playerId='" + playerId + '\'' +
                ", vendorName='" + vendorName + '\'' +
                ", userData=" + userData +
                '}';
    }

    /**
     * A builder can be reused: each build takes the values set at that moment, and calling a
     * with-method again overwrites the earlier value.
     */
    public static class Builder {
        private String playerId;
        private String vendorName;
        private JSONObject vendorPayloadJson;
        private String authToken;
        private UserData userData;

        public Builder withPlayerId(String playerId) {
            this.playerId = playerId;
            return this;
        }

        public Builder withVendorName(String vendorName) {
            this.vendorName = vendorName;
            return this;
        }

        public Builder withVendorPayloadJson(JSONObject vendorPayloadJson) {
            this.vendorPayloadJson = vendorPayloadJson;
            return this;
        }

        public Builder withAuthToken(String authToken) {
            this.authToken = authToken;
            return this;
        }

        public Builder withUserData(UserData userData) {
            this.userData = userData;
            return this;
        }

        /**
         * Fields that were never set stay null in the result.
         */
        public LoginData build() {
            return new LoginData(this);
        }
    }
}
