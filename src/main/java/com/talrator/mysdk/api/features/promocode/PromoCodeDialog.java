package com.talrator.mysdk.api.features.promocode;

/**
 * Asks the player for a promo code over the foreground activity, checks it and shows the result.
 */
public interface PromoCodeDialog {

    void show(PromoCodeDialogListener listener);

    interface PromoCodeDialogListener {
        /**
         * promoCode is what the player entered, or null when the dialog was cancelled.
         */
        void onPromoCodeResult(String promoCode, ResultCode resultCode);
    }
}
