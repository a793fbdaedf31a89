/*
 * Immutable snapshot of one login outcome, built with LoginInfo.Builder. Only the state is
 * required. Each optional part is set by a with-method that returns the same builder, so calls
 * chain before build(). Getters return exactly what the builder held at build time.
 */
package com.talrator.mysdk.api.login;

import androidx.annotation.Nullable;

import com.talrator.mysdk.api.security.Verification;

/**
 * What the game learns about the current login. Player ID, verification and vendor name are null
 * unless the login path set them.
 */
public class LoginInfo {

    private final LoginState loginState;
    private final String playerID;
    private final Verification verification;
    private final String vendorName;

    /**
     * Copies the builder's values, so later with-calls on the same builder do not change this
     * instance.
     */
    private LoginInfo(Builder builder) {
        this.loginState = builder.loginState;
        this.playerID = builder.playerID;
        this.verification = builder.verification;
        this.vendorName = builder.vendorName;
    }

    public LoginState getLoginState() {
        return loginState;
    }

    /**
     * AntiAddictionManager falls back to this ID when the login data carries no player ID of its
     * own.
     */
    @Nullable
    public String getPlayerID() {
        return playerID;
    }

    /**
     * Server-signed proof of the login; null for a local login.
     */
    @Nullable
    public Verification getVerification() {
        return verification;
    }

    @Nullable
    public String getVendorName() {
        return vendorName;
    }

    @Override
    public String toString() {
        return "LoginInfo{" +
                "loginState=" + loginState +
                ", playerID='" + playerID + '\'' +
                ", verification=" + verification +
                ", vendorName='" + vendorName + '\'' +
                '}';
    }

    /**
     * Any field left unset stays null, which the Nullable getters then return.
     */
    public static class Builder {
        private final LoginState loginState;
        private String playerID;
        private Verification verification;
        private String vendorName;

        /**
         * The only value every LoginInfo carries; it is not checked for null.
         */
        public Builder(LoginState loginState) {
            this.loginState = loginState;
        }

        public Builder withPlayerID(String playerID) {
            this.playerID = playerID;
            return this;
        }

        public Builder withVerification(Verification verification) {
            this.verification = verification;
            return this;
        }

        public Builder withVendorName(String vendorName) {
            this.vendorName = vendorName;
            return this;
        }

        /**
         * Each call makes a new LoginInfo from the builder's current values, so one builder can
         * produce several.
         */
        public LoginInfo build() {
            return new LoginInfo(this);
        }
    }
}
