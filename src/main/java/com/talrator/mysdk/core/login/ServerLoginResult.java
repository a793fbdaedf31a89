/*
 * Carries one answer of the backend to a vendor login: the SDK player id, the vendor parameters
 * and the verification. The constructor sets each of them once, and a getter hands each back
 * unchanged.
 */
package com.talrator.mysdk.core.login;

import com.talrator.mysdk.api.security.Verification;

import org.json.JSONObject;

/**
 * The backend's answer to vendor_login.
 */
public class ServerLoginResult {

    private final String playerId;
    private final JSONObject vendorParams;
    private final Verification verification;

    public ServerLoginResult(String playerId, JSONObject vendorParams, Verification verification) {
        this.playerId = playerId;
        this.vendorParams = vendorParams;
        this.verification = verification;
    }

    /**
     * Returns the id exactly as it was passed in; nothing checks it, so a null given to the
     * constructor comes back as null.
     */
    public String getTalraTorPlayerID() {
        return playerId;
    }

    public JSONObject getVendorParam() {
        return vendorParams;
    }

    public Verification getVerification() {
        return verification;
    }

    @Override
    public String toString() {
        return "ServerLoginResult{" +
                "playerId='" + playerId + '\'' +
                ", vendorParams=" + vendorParams +
                ", verification=" + verification +
                '}';
    }
}
