package com.talrator.mysdk.core.billing;

import com.talrator.mysdk.api.billing.ResultCode;

import org.json.JSONObject;

/**
 * A purchase reported to the backend: right after the biller flow ends, or when a biller's
 * checkOpenPurchases finds one still open. A biller that holds open purchases sets a consumer,
 * which BillerManager calls with true once the goods are given and with false when the backend
 * says the purchase was not paid.
 */
public class OpenPurchaseResult {

    public interface Consumer {
        void consume(boolean goodsGiven);
    }

    private final String biller;
    private final String receiptId;
    private final ResultCode resultCode;
    private final JSONObject vendorPayload;
    private final Consumer consumer;

    private OpenPurchaseResult(Builder builder) {
        this.biller = builder.biller;
        this.receiptId = builder.receiptId;
        this.resultCode = builder.resultCode;
        this.vendorPayload = builder.vendorPayload;
        this.consumer = builder.consumer;
    }

    public String getBiller() {
        return biller;
    }

    public String getReceiptId() {
        return receiptId;
    }

    public ResultCode getResultCode() {
        return resultCode;
    }

    public JSONObject getVendorPayload() {
        return vendorPayload;
    }

    /**
     * Never null: without a consumer set, consuming does nothing.
     */
    public Consumer getConsumer() {
        return consumer;
    }

    @Override
    public String toString() {
        return "OpenPurchaseResult{" +
                "biller='" + biller + '\'' +
                ", receiptId='" + receiptId + '\'' +
                ", resultCode=" + resultCode +
                ", vendorPayload=" + vendorPayload +
                '}';
    }

    public static class Builder {
        private final String biller;
        private final String receiptId;
        private final ResultCode resultCode;
        private final JSONObject vendorPayload;
        private Consumer consumer = new Consumer() {
            @Override
            public void consume(boolean goodsGiven) {
            }
        };

        public Builder(String biller, String receiptId, ResultCode resultCode, JSONObject vendorPayload) {
            this.biller = biller;
            this.receiptId = receiptId;
            this.resultCode = resultCode;
            this.vendorPayload = vendorPayload;
        }

        public Builder withConsumer(Consumer consumer) {
            this.consumer = consumer;
            return this;
        }

        public OpenPurchaseResult build() {
            return new OpenPurchaseResult(this);
        }
    }
}
