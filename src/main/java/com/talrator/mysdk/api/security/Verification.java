/*
 * Immutable triple of key id, payload and signature, handed to the game inside LoginInfo and
 * BillingResult.
 */
package com.talrator.mysdk.api.security;

/**
 * Server-signed proof for the game: the payload signed with the key named by kid.
 */
public class Verification {

    private final String kid;
    private final String payload;
    private final String signature;

    /**
     * All three strings are stored as given. Nothing here checks the signature against the payload
     * or the key.
     */
    public Verification(String kid, String payload, String signature) {
        this.kid = kid;
        this.payload = payload;
        this.signature = signature;
    }

    public String getKid() {
        return kid;
    }

    public String getPayload() {
        return payload;
    }

    public String getSignature() {
        return signature;
    }

    /**
     * Includes the full payload and signature, so logging this object writes the whole proof to
     * the log.
     */
    @Override
    public String toString() {
        return "Verification{" +
                "kid='" + kid + '\'' +
                ", payload='" + payload + '\'' +
                ", signature='" + signature + '\'' +
                '}';
    }
}
