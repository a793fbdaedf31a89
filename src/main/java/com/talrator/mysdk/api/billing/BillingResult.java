package com.talrator.mysdk.api.billing;

import com.talrator.mysdk.api.security.Verification;

/**
 * The outcome of a payment as the game sees it. A SUCCESS result carries the server's
 * Verification; after giving the goods, the game calls confirmGoodsGiven, which consumes the
 * purchase and confirms it to the backend.
 */
public class BillingResult {

    private final ResultCode resultCode;
    private final PayInfo payInfo;
    private final Verification verification;
    private final GoodsGivenConfirmer goodsGivenConfirmer;

    private BillingResult(Builder builder) {
        this.resultCode = builder.resultCode;
        this.payInfo = builder.payInfo;
        this.verification = builder.verification;
        this.goodsGivenConfirmer = builder.goodsGivenConfirmer;
    }

    public ResultCode getResultCode() {
        return resultCode;
    }

    public PayInfo getPayInfo() {
        return payInfo;
    }

    /**
     * Null unless the result is SUCCESS.
     */
    public Verification getVerification() {
        return verification;
    }

    /**
     * Only SUCCESS results have a confirmer; for the others this does nothing.
     */
    public void confirmGoodsGiven(GoodsConfirmResultCallback goodsConfirmResultCallback) {
        if (goodsGivenConfirmer != null) {
            goodsGivenConfirmer.confirmGoodsGiven(payInfo, goodsConfirmResultCallback);
        }
    }

    @Override
    public String toString() {
        return "BillingResult{" +
                "resultCode=" + resultCode +
                ", payInfo=" + payInfo +
                ", verification=" + verification +
                '}';
    }

    public static class Builder {
        private final ResultCode resultCode;
        private final PayInfo payInfo;
        private Verification verification;
        private GoodsGivenConfirmer goodsGivenConfirmer;

        public Builder(ResultCode resultCode, PayInfo payInfo) {
            this.resultCode = resultCode;
            this.payInfo = payInfo;
        }

        public Builder withVerification(Verification verification) {
            this.verification = verification;
            return this;
        }

        public Builder withGoodsGivenConfirmer(GoodsGivenConfirmer goodsGivenConfirmer) {
            this.goodsGivenConfirmer = goodsGivenConfirmer;
            return this;
        }

        public BillingResult build() {
            return new BillingResult(this);
        }
    }
}
