package com.talrator.mysdk.core.billing;

import com.talrator.mysdk.api.billing.PayInfo;
import com.talrator.mysdk.api.security.Verification;

/**
 * The backend's word on an order, from the payment-confirmation push or a status request.
 * Status code 0 means paid; only then is there a Verification.
 */
public class ServerPurchaseResult {

    private final PayInfo payInfo;
    private final int statusCode;
    private final Verification verification;

    public ServerPurchaseResult(PayInfo payInfo, int statusCode, Verification verification) {
        this.payInfo = payInfo;
        this.statusCode = statusCode;
        this.verification = verification;
    }

    /**
     * getOrderID() is the backend order id (the receipt id).
     */
    public PayInfo getPayInfo() {
        return payInfo;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public Verification getVerification() {
        return verification;
    }

    @Override
    public String toString() {
        return "ServerPurchaseResult{" +
                "payInfo=" + payInfo +
                ", statusCode=" + statusCode +
                ", verification=" + verification +
                '}';
    }
}
