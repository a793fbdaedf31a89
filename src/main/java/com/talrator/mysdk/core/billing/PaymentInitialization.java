/*
 * Immutable result of Biller.initialize, built through Builder: the biller name and InitialPayInfo
 * are required, and the vendor payload is optional.
 */
package com.talrator.mysdk.core.billing;

import org.json.JSONObject;

/**
 * A biller's answer to initialize: which biller, what is bought, and the vendor payload sent to
 * the backend with the prepare request.
 */
public class PaymentInitialization {

    private final String billerName;
    private final InitialPayInfo initialPayInfo;
    /**
     * Null when the builder's withVendorPayload was never called; the JSONObject is held by
     * reference, not copied.
     */
    private final JSONObject vendorPayload;

    private PaymentInitialization(Builder builder) {
        this.billerName = builder.billerName;
        this.initialPayInfo = builder.initialPayInfo;
        this.vendorPayload = builder.vendorPayload;
    }

    public String getBillerName() {
        return billerName;
    }

    public InitialPayInfo getInitialPayInfo() {
        return initialPayInfo;
    }

    public JSONObject getVendorPayload() {
        return vendorPayload;
    }

    /**
     * For logs; it includes the whole InitialPayInfo, whose own toString adds the request id,
     * timestamp, player id and PayInfo fields.
     */
    @Override
    public String toString() {
        return "PaymentInitialization{" +
                "billerName='" + billerName + '\'' +
                ", initialPayInfo=" + initialPayInfo +
                ", vendorPayload=" + vendorPayload +
                '}';
    }

    public static class Builder {
        private final String billerName;
        private final InitialPayInfo initialPayInfo;
        private JSONObject vendorPayload;

        /**
         * Neither value is checked for null.
         */
        public Builder(String billerName, InitialPayInfo initialPayInfo) {
            this.billerName = billerName;
            this.initialPayInfo = initialPayInfo;
        }

        /**
         * Calling it again replaces the earlier payload, and passing null clears it.
         */
        public Builder withVendorPayload(JSONObject vendorPayload) {
            this.vendorPayload = vendorPayload;
            return this;
        }

        public PaymentInitialization build() {
            return new PaymentInitialization(this);
        }
    }
}
