// A stand-in for the Tencent ads SDK (GDT / Youlianghui); not the real SDK.
// loadAD delivers an ad (onADReceive) unless the position id is empty (onNoAD); the ad shown by
// showAsPopupWindow is opened and exposed, then closed after SHOW_MILLIS. It has no view of its
// own. Callbacks arrive on the main thread.
package com.qq.e.ads.interstitial2;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.qq.e.ads.cfg.VideoOption;
import com.qq.e.comm.util.AdError;

public class UnifiedInterstitialAD {

    private static final long SHOW_MILLIS = 1000;

    private final String posId;
    private final UnifiedInterstitialADListener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean valid = false;

    public UnifiedInterstitialAD(Activity activity, String posId, UnifiedInterstitialADListener listener) {
        this.posId = posId;
        this.listener = listener;
    }

    public void setVideoOption(VideoOption videoOption) {
    }

    public void loadAD() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (TextUtils.isEmpty(posId)) {
                    listener.onNoAD(new AdError(4001, "position id is empty"));
                    return;
                }
                valid = true;
                listener.onADReceive();
            }
        });
    }

    public boolean isValid() {
        return valid;
    }

    public void showAsPopupWindow() {
        if (!valid) {
            return;
        }
        // An ad is shown once.
        valid = false;
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onADOpened();
                listener.onADExposure();
            }
        });
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                listener.onADClosed();
            }
        }, SHOW_MILLIS);
    }
}
