package com.talrator.mysdk.core.advertising;

import com.talrator.mysdk.api.advertising.InterstitialAd;
import com.talrator.mysdk.api.advertising.InterstitialAdListener;

/**
 * Holds the game's listener. Subclasses call `listener` without checking it: until the game sets
 * one, and after it sets null, it is a listener that does nothing.
 */
public abstract class AbstractInterstitialAd implements InterstitialAd {

    private static final InterstitialAdListener NO_OP_LISTENER = new InterstitialAdListener() {
        @Override
        public void onError(int errorCode, String errorMessage) {
        }

        @Override
        public void onShown() {
        }

        @Override
        public void onClicked() {
        }

        @Override
        public void onClosed() {
        }
    };

    protected InterstitialAdListener listener = NO_OP_LISTENER;

    @Override
    public void setInterstitialAdListener(InterstitialAdListener listener) {
        this.listener = listener != null ? listener : NO_OP_LISTENER;
    }
}
