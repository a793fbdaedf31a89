/*
 * Immutable record of how a biller's payment flow ended: the biller name, the PayInfo it was
 * started for, a ResultCode, and an optional message and vendor payload. It is made only through
 * Builder: the Builder constructor takes the three required values, the with-methods add the
 * optional two, and build copies everything into the private constructor.
 */
package com.talrator.mysdk.core.billing;

import com.talrator.mysdk.api.billing.PayInfo;
import com.talrator.mysdk.api.billing.ResultCode;

import org.json.JSONObject;

/**
 * What the biller's payment flow ended with, before the backend has confirmed anything.
 */
public class BillerPurchaseResult {

    private final String biller;
    private final PayInfo payInfo;
    private final ResultCode resultCode;
    private final String message;
    /**
     * Null unless the builder's withVendorPayload was called; the JSONObject is kept as given, so
     * later changes made to it show through here.
     */
    private final JSONObject vendorPayload;

    private BillerPurchaseResult(Builder builder) {
        this.biller = builder.biller;
        this.payInfo = builder.payInfo;
        this.resultCode = builder.resultCode;
        this.message = builder.message;
        this.vendorPayload = builder.vendorPayload;
    }

    public String getBiller() {
        return biller;
    }

    public PayInfo getPayInfo() {
        return payInfo;
    }

    public ResultCode getResultCode() {
        return resultCode;
    }

    public JSONObject getVendorPayload() {
        return vendorPayload;
    }

    /**
     * Used for logging; an unset message prints as 'null' and an unset payload as null.
     */
    @Override
    public String toString() {
        return "BillerPurchaseResult{" +
                "biller='" + biller + '\'' +
                ", payInfo=" + payInfo +
                ", resultCode=" + resultCode +
                ", message='" + message + '\'' +
                ", vendorPayload=" + vendorPayload +
                '}';
    }

    public static class Builder {
        private final String biller;
        private final PayInfo payInfo;
        private final ResultCode resultCode;
        private String message;
        private JSONObject vendorPayload;

        /**
         * Biller, payInfo and resultCode are fixed here and none of them is checked for null.
         */
        public Builder(String biller, PayInfo payInfo, ResultCode resultCode) {
            this.biller = biller;
            this.payInfo = payInfo;
            this.resultCode = resultCode;
        }

        public Builder withMessage(String message) {
            this.message = message;
            return this;
        }

        public Builder withVendorPayload(JSONObject vendorPayload) {
            this.vendorPayload = vendorPayload;
            return this;
        }

        public BillerPurchaseResult build() {
            return new BillerPurchaseResult(this);
        }
    }
}
