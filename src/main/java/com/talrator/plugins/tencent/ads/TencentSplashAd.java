/*
 * Splash screen activity that, once the two runtime permissions it checks are held, fetches a
 * Tencent splash ad into the window's content view. It moves to the next activity when the ad is
 * dismissed or fails, and a missing permission skips the ad and moves on at once. The canJump and
 * resumed flags tie dismissal to the activity lifecycle, so the screen never leaves while paused
 * and leaves on the next onResume instead. When no ad arrives, the move is delayed so the splash
 * stays up at least minSplashTimeWhenNoAD milliseconds from the fetch.
 */
package com.talrator.plugins.tencent.ads;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.ViewGroup;

import androidx.annotation.Nullable;

import com.talrator.mysdk.core.activity.SplashActivity;
import com.talrator.mysdk.core.log.Logger;
import com.talrator.mysdk.core.util.MetaDataReader;
import com.qq.e.ads.splash.SplashAD;
import com.qq.e.ads.splash.SplashADListener;
import com.qq.e.comm.util.AdError;

import java.util.ArrayList;
import java.util.List;

public class TencentSplashAd extends SplashActivity implements SplashADListener {

    private static final Logger logger = Logger.getLogger(TencentSplashAd.class);

    private SplashAD splashAD;
    private ViewGroup ad_container;
    /**
     * Set at each fetch, and onNoAD measures elapsed time from here.
     */
    private long fetchSplashADTime = 0;
    private int minSplashTimeWhenNoAD = 2000;
    /**
     * True means the next call to next() leaves; onADDismissed and onResume show how it works
     * together with resumed.
     */
    public boolean canJump = false;
    private boolean resumed = false;
    private Handler handler = new Handler(Looper.getMainLooper());

    private static final String SKIP_TEXT = "点击跳过 %d";

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tencent_splash_ad);
        // The ad is drawn into the window's content view, which holds the layout set just above.
        ad_container = getWindow().getDecorView().findViewById(android.R.id.content);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            List<String> lackingPermissions = checkPermissionAndReturnLacking();
            // 缺少权限时, 进入App首页, App可能会出现异常, 建议开发者适配逻辑
            if (lackingPermissions.size() == 0) {
                fetchSplashAD(this, 0);
            } else {
                logger.e("MySDK_Ads", "Cannot show splash, user has not granted permissions: " + lackingPermissions);
                move();
            }
        } else {
            // Android 6.0以前, 不用处理运行时权限
            fetchSplashAD(this, 0);
        }

    }

    private void fetchSplashAD(Activity activity, int fetchDelay) {
        fetchSplashADTime = System.currentTimeMillis();
        splashAD = new SplashAD(activity, getPosId(), this, fetchDelay);
        splashAD.fetchAdOnly();
        splashAD.showAd(ad_container);

    }

    private String getPosId() {
        // The placement id comes from the ads_splash_id meta-data value.
        return MetaDataReader.getString(this, "ads_splash_id");
    }

    @TargetApi(Build.VERSION_CODES.M)
    private List<String> checkPermissionAndReturnLacking(){
        // Returns an empty list when both permissions are granted, and onCreate shows the ad only
        // in that case.
        List<String> lackingPermissions = new ArrayList<String>();
        if (checkSelfPermission(Manifest.permission.READ_PHONE_STATE)
                != PackageManager.PERMISSION_GRANTED) {
            lackingPermissions.add(Manifest.permission.READ_PHONE_STATE);
        }
        if(checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED){
            lackingPermissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
        }

        return lackingPermissions;
    }

    @Override
    public void onADPresent() {
        logger.i("MySDK_Ads", "SplashADPresent");
    }

    @Override
    public void onADClicked() {
        logger.i("MySDK_Ads", "SplashADClicked clickUrl: " + (splashAD.getExtraInfo() != null ? splashAD.getExtraInfo().get("clickUrl") : ""));
    }

    @Override
    public void onADTick(long millisUntilFinished) {
        logger.i("MySDK_Ads", "SplashADTick " + millisUntilFinished + "ms");
    }

    @Override
    public void onADExposure() {
        logger.i("MySDK_Ads", "SplashADExposure");
        // No need for handling this event
    }

    @Override
    public void onADLoaded(long loadTime) {
        logger.i("MySDK_Ads", "SplashADLoaded");
        canJump = false;
    }

    @Override
    public void onADDismissed() {
        logger.i("MySDK_Ads", "SplashADDismissed");
        // Leaves at once while resumed. While paused, next() only arms the flag and onResume
        // leaves.
        canJump = resumed;
        next();
    }

    /**
     * 如果广告无效, 则跳转至主页
     */
    @Override
    public void onNoAD(AdError error) {
        logger.i("MySDK_Ads", String.format("LoadSplashADFail, eCode=%d, errorMsg=%s", error.getErrorCode(), error.getErrorMsg()));
        /**
         * 为防止无广告时造成视觉上类似于“闪退”的情况，设定无广告时页面跳转根据需要延迟一定时间，
         * 延时逻辑是从拉取广告开始算起最少延时minSplashTimeWhenNoAD才进行跳转
         */
        long elapsed = System.currentTimeMillis() - fetchSplashADTime;
        // Example: a failure 500 ms after the fetch waits 1500 ms more, while one at exactly 2000
        // ms or at 2500 ms moves at once.
        long delay = elapsed > minSplashTimeWhenNoAD ? 0 : minSplashTimeWhenNoAD - elapsed;
        handler.postDelayed(
                new Runnable() {
                    @Override
                    public void run() {
                        move();
                    }
                },
                delay
        );
    }

    private void move() {
        moveToNextActivity();
    }

    private void next() {
        // Two calls are needed to leave, because the first only arms the flag.
        if (canJump) {
            move();
        } else {
            canJump = true;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Clearing both flags means a dismissal during pause only arms canJump and does not leave.
        resumed = false;
        canJump = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        // Trace: pausing and then dismissing sets canJump false, then true in next(), so it is
        // true here and next() leaves.
        if (canJump) {
            next();
        }
        // Left true after each resume; onADDismissed overwrites it with resumed before it calls
        // next().
        canJump = true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops any pending delayed move from onNoAD so it cannot start the next activity after
        // destruction.
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Back and Home keys are swallowed while the splash is shown.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK ||
                keyCode == KeyEvent.KEYCODE_HOME) {
            return true;
        }
        // Other keys get the default handling.
        return super.onKeyDown(keyCode, event);
    }
}
