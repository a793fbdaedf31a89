package com.talrator.mysdk.core.features.promocode;

import com.talrator.mysdk.api.features.promocode.PromoCodeHandler;

/**
 * Holds the promo code handler in use: DefaultPromoCodeHandler, set by FeaturesInitializer.
 */
public enum PromoCodeHandlerManager {

    INSTANCE;

    private PromoCodeHandler handler;

    public void init() {
        handler = new DefaultPromoCodeHandler();
    }

    public PromoCodeHandler get() {
        return handler;
    }
}
