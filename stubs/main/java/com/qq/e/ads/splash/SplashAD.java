// A stand-in for the Tencent ads SDK (GDT / Youlianghui); not the real SDK.
// The ad loads, is shown as a plain coloured view in the container and is dismissed after
// SHOW_MILLIS; an empty position id gives no ad. Callbacks arrive on the main thread.
package com.qq.e.ads.splash;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.qq.e.comm.util.AdError;

import java.util.Collections;
import java.util.Map;

public class SplashAD {

    private static final long SHOW_MILLIS = 1000;
    private static final long EXPIRE_MILLIS = 30 * 60 * 1000;

    private final Activity activity;
    private final String posId;
    private final SplashADListener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private ViewGroup container;
    private boolean loaded = false;
    private boolean shown = false;

    /**
     * fetchDelay is ignored here; in the Tencent SDK it limits how long the ad fetch may wait.
     */
    public SplashAD(Activity activity, String posId, SplashADListener listener, int fetchDelay) {
        this.activity = activity;
        this.posId = posId;
        this.listener = listener;
    }

    public void fetchAdOnly() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (TextUtils.isEmpty(posId)) {
                    listener.onNoAD(new AdError(4001, "position id is empty"));
                    return;
                }
                loaded = true;
                listener.onADLoaded(SystemClock.elapsedRealtime() + EXPIRE_MILLIS);
                if (container != null) {
                    present();
                }
            }
        });
    }

    public void showAd(ViewGroup container) {
        this.container = container;
        if (loaded) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    present();
                }
            });
        }
    }

    public Map<String, String> getExtraInfo() {
        return Collections.emptyMap();
    }

    private void present() {
        if (shown) {
            return;
        }
        shown = true;
        final View adView = new View(activity);
        adView.setBackgroundColor(Color.rgb(255, 152, 0));
        container.addView(adView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        listener.onADPresent();
        listener.onADExposure();
        // onADTick fires once with the full time, while the real SDK calls it repeatedly as the
        // countdown runs.
        listener.onADTick(SHOW_MILLIS);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                container.removeView(adView);
                listener.onADDismissed();
            }
        }, SHOW_MILLIS);
    }
}
