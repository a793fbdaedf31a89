/*
 * Wraps one unified interstitial from the Tencent ad library behind the SDK's interstitial and
 * provider interfaces, and keeps a three-step load state that the library callbacks move forward.
 * The constructor starts the first load. onADReceive marks the ad loaded and tells the ready
 * listener, and show() pops it up on the main thread. A failed load, or a show without a loaded
 * ad, reports the error, resets the state and retries after one minute. Closing an ad resets the
 * state and preloads the next one.
 */
package com.talrator.plugins.tencent.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import com.talrator.mysdk.api.advertising.AdReadyListener;
import com.talrator.mysdk.api.advertising.InterstitialAd;
import com.talrator.mysdk.core.advertising.AbstractInterstitialAd;
import com.talrator.mysdk.core.advertising.AdProvider;
import com.talrator.mysdk.core.app.ForegroundActivityExecutor;
import com.talrator.mysdk.core.log.Logger;
import com.qq.e.ads.cfg.VideoOption;
import com.qq.e.ads.interstitial2.UnifiedInterstitialAD;
import com.qq.e.ads.interstitial2.UnifiedInterstitialADListener;
import com.qq.e.comm.util.AdError;

import java.util.Locale;

public class TencentInterstitial extends AbstractInterstitialAd implements AdProvider<InterstitialAd>, UnifiedInterstitialADListener {

    private static final Logger log = Logger.getLogger(TencentInterstitial.class);

    /**
     * Set late by setAdReadyListener and null until then, which is why onADReceive checks it
     * before the call.
     */
    private AdReadyListener<InterstitialAd> adReadyListener;

    private final UnifiedInterstitialAD iad;

    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * loadIAD moves this from NOT_LOADED to LOADING, onADReceive moves it to LOADED, and onNoAD
     * and onADClosed set it back to NOT_LOADED.
     */
    private State state = State.NOT_LOADED;

    public TencentInterstitial(@NonNull String appId) {
        // Binds the ad to the current foreground activity at construction and registers this
        // object for all library callbacks.
        iad = new UnifiedInterstitialAD(getActivity(), appId, this);
        iad.setVideoOption(getVideoOption());
        loadIAD();
    }

    private void loadIAD() {
        // A call while LOADING or LOADED is ignored, so the retry timer and the close preload
        // never start a second request.
        if (state == State.NOT_LOADED) {
            log.i("MySDK_Ads", "Going to load ad");
            state = State.LOADING;
            iad.loadAD();
        }
    }

    private VideoOption getVideoOption() {
        VideoOption.Builder builder = new VideoOption.Builder();
        return builder.build();

    }

    private Activity getActivity() {
        return ForegroundActivityExecutor.INSTANCE.getActivity();
    }

    @Override
    public void show() {
        // Needs both the library's own validity check and the local LOADED state, otherwise the
        // error path below runs.
        if (iad != null && iad.isValid() && state == State.LOADED) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    iad.showAsPopupWindow();
                }
            });
        } else {
            // Uses -1 as the error code, which onNoAD passes on to the listener before it
            // schedules a reload one minute later.
            onNoAD(new AdError(-1, "Ad is not loaded or is not valid"));
        }
    }

    @Override
    public boolean isLoaded() {
        return state == State.LOADED;
    }

    @Override
    public void setAdReadyListener(AdReadyListener<InterstitialAd> adReadyListener) {
        this.adReadyListener = adReadyListener;
        // A listener set after the ad has loaded is told at once, because onADReceive has already
        // run.
        if (isLoaded()) {
            this.adReadyListener.onAdReady(this);
        }
    }

    @Override
    public void onADReceive() {
        log.i("MySDK_Ads","onADReceived");
        this.state = State.LOADED;

        if (adReadyListener != null) {
            adReadyListener.onAdReady(this);
        }
    }

    @Override
    public void onVideoCached() {
        log.i("MySDK_Ads","onVideoCached");
        // Not relevant for Interstitial
    }

    @Override
    public void onNoAD(AdError adError) {
        // The delay below, 60 * 1000 ms, is the one minute named in this message.
        String message = String.format(
                Locale.getDefault(),
                "onNoAD(%d, %s), going to request new ad in 1 min",
                adError.getErrorCode(),
                adError.getErrorMsg()
        );
        log.e("MySDK_Ads",message);

        // listener is inherited from the base class, and it receives the error before the state is
        // reset.
        listener.onError(adError.getErrorCode(), adError.getErrorMsg());
        state = State.NOT_LOADED;

        // Posted to the main looper, so a call from a thread without a looper still retries.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                loadIAD();
            }
        }, 60 * 1000);
    }

    @Override
    public void onADOpened() {
        log.i("MySDK_Ads","onADOpened");
        listener.onShown();
    }

    @Override
    public void onADExposure() {
        log.i("MySDK_Ads","onADExposure");
        // No event for ad exposure
    }

    @Override
    public void onADClicked() {
        log.i("MySDK_Ads","onADClicked");
        listener.onClicked();
    }

    @Override
    public void onRenderSuccess() {
        // Not relevant for Interstitial
    }

    @Override
    public void onRenderFail() {
        // Not relevant for Interstitial
    }

    @Override
    public void onADLeftApplication() {
        log.i("MySDK_Ads","onADLeftApplication");
        // No event for left application
    }

    @Override
    public void onADClosed() {
        log.i("MySDK_Ads","onADClosed");
        // Reset before loadIAD so that the state guard does not skip the preload.
        state = State.NOT_LOADED;
        listener.onClosed();
        // preload next ad
        loadIAD();
    }

    enum State {
        NOT_LOADED,
        LOADING,
        LOADED
    }
}
