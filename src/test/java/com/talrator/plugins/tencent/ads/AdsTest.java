package com.talrator.plugins.tencent.ads;

import static com.talrator.mysdk.SdkTestSupport.advance;
import static com.talrator.mysdk.SdkTestSupport.app;
import static com.talrator.mysdk.SdkTestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.view.ViewGroup;

import com.quavavex.diggy.cn.mg.GameMainActivity;
import com.talrator.mysdk.api.advertising.InterstitialAd;
import com.talrator.mysdk.api.advertising.InterstitialAdListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executors;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {

    private final List<String> events = new ArrayList<>();

    /**
     * Grants permissions before building, since setup already takes the activity through to the
     * resumed state.
     */
    private TencentSplashAd splash(String... granted) {
        shadowOf(app()).grantPermissions(granted);
        return Robolectric.buildActivity(TencentSplashAd.class).setup().get();
    }

    /**
     * True only when the next started activity is GameMainActivity and the splash is finishing.
     */
    private static boolean movedToMain(TencentSplashAd splash) {
        Intent next = shadowOf(splash).getNextStartedActivity();
        return next != null && next.getComponent().getClassName().equals(GameMainActivity.class.getName()) && splash.isFinishing();
    }

    @Test
    public void splashShowsTheAdThenMovesToTheMainActivity() {
        TencentSplashAd splash = splash(Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_FINE_LOCATION);
        idle();
        ViewGroup content = splash.findViewById(android.R.id.content);
        assertEquals(2, content.getChildCount()); // the splash layout and the ad
        assertFalse(movedToMain(splash));
        // The ad keeps the splash in place until 1000 ms of scheduler time have passed.
        advance(1000);
        assertTrue(movedToMain(splash));
    }

    @Test
    public void splashAdDismissedWhilePausedMovesOnOnlyWhenResumed() {
        shadowOf(app()).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_FINE_LOCATION);
        ActivityController<TencentSplashAd> controller = Robolectric.buildActivity(TencentSplashAd.class).setup();
        idle();
        // When the ad time runs out while the activity is paused, nothing happens; resuming alone
        // then moves on without further clock time.
        controller.pause();
        advance(1000);
        assertFalse(movedToMain(controller.get()));
        controller.resume();
        assertTrue(movedToMain(controller.get()));
    }

    @Test
    public void splashWithoutAdMovesOnAfterTheMinimumTime() {
        // An empty ads_splash_id means no ad is loaded; the splash still stays past 1000 ms and
        // has moved on by 2000 ms.
        shadowOf(app().getPackageManager()).getInternalMutablePackageInfo(app().getPackageName()).applicationInfo.metaData.putString("ads_splash_id", "");
        TencentSplashAd splash = splash(Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_FINE_LOCATION);
        advance(1000);
        assertFalse(movedToMain(splash));
        advance(1000);
        assertTrue(movedToMain(splash));
    }

    @Test
    public void splashWithAPermissionMissingMovesOnAtOnce() {
        // Missing READ_PHONE_STATE alone makes the splash move on during setup, with no clock
        // advance.
        shadowOf(app()).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        TencentSplashAd splash = splash(Manifest.permission.ACCESS_FINE_LOCATION);
        assertTrue(movedToMain(splash));
    }

    private void listen(InterstitialAd ad) {
        ad.setInterstitialAdListener(new InterstitialAdListener() {
            @Override
            public void onError(int errorCode, String errorMessage) {
                events.add("error " + errorCode);
            }

            @Override
            public void onShown() {
                events.add("shown");
            }

            @Override
            public void onClicked() {
                events.add("clicked");
            }

            @Override
            public void onClosed() {
                events.add("closed");
            }
        });
    }

    @Test
    public void interstitialLoadsShowsForwardsEventsAndReloads() {
        // After idling the ad is loaded without any explicit load call.
        TencentInterstitial ad = new TencentInterstitial("1101152570");
        listen(ad);
        idle();
        assertTrue(ad.isLoaded());
        // Setting the ready listener on a loaded ad records the first "ready", and the reload
        // after "closed" records the second.
        ad.setAdReadyListener(ready -> events.add("ready"));
        ad.show();
        idle();
        ad.onADClicked();
        advance(1000);
        assertEquals(Arrays.asList("ready", "shown", "clicked", "closed", "ready"), events);
        assertTrue(ad.isLoaded());
    }

    @Test
    public void interstitialErrorsAreForwardedAndOneReloadFollowsAMinuteLater() throws Exception {
        // With an empty id, loading reports 4001 and show() on the unloaded ad reports -1. The
        // retry comes exactly 60000 ms later, so at 59999 ms only the first two errors are
        // recorded, and one more millisecond adds a second 4001.
        TencentInterstitial ad = new TencentInterstitial("");
        listen(ad);
        idle();
        ad.show();
        advance(59999);
        assertEquals(Arrays.asList("error 4001", "error -1"), events);
        advance(1);
        assertEquals(Arrays.asList("error 4001", "error -1", "error 4001"), events);
        assertFalse(ad.isLoaded());

        // show() from a thread without a looper.
        Executors.newSingleThreadExecutor().submit(ad::show).get();
        advance(60000);
        assertEquals(Arrays.asList("error 4001", "error -1", "error 4001", "error -1", "error 4001"), events);
    }
}
