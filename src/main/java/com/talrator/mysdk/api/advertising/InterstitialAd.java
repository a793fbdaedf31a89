package com.talrator.mysdk.api.advertising;

public interface InterstitialAd {

    void show();

    boolean isLoaded();

    /**
     * Replaces the listener that hears what the shown ad does; null stops the notifications.
     */
    void setInterstitialAdListener(InterstitialAdListener listener);
}
