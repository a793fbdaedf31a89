package com.talrator.mysdk.api.features.promocode;

/**
 * Checks promo codes and keeps the ones the game has already redeemed.
 */
public interface PromoCodeHandler {

    /**
     * The callback receives VALID or the reason the code cannot be redeemed.
     */
    void checkPromoCode(String promoCode, PromoCodeCheckCallback callback);

    /**
     * Called by the game once it has given the reward for a code, so the code is not redeemed
     * again.
     */
    void setPromoCodeUsed(String promoCode);

    interface PromoCodeCheckCallback {
        void onPromoCodeChecked(String promoCode, ResultCode resultCode);
    }
}
