/*
 * Receives what a shown interstitial ad does: an error, being shown, a click, or being closed.
 */
package com.talrator.mysdk.api.advertising;

public interface InterstitialAdListener {

    void onError(int errorCode, String errorMessage);

    void onShown();

    void onClicked();

    void onClosed();
}
