package com.talrator.mysdk.core.antiaddiction;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.talrator.mysdk.core.app.ForegroundActivityExecutor;
import com.talrator.mysdk.core.log.LogTag;
import com.talrator.mysdk.core.log.Logger;
import com.talrator.mysdk.core.login.LoginData;
import com.talrator.mysdk.core.login.LoginManager;
import com.talrator.mysdk.core.util.Callback;
import com.talrator.mysdk.core.util.ErrorResponse;
import com.talrator.mysdk.core.util.eventbus.EventBus;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Limits of the logged-in player, after the common rules for minors: under 8 no payments; 8-15 at
 * most 5000 fen a payment and 20000 fen a month; 16-17 at most 10000 fen a payment and 40000 fen
 * a month; under 18 one hour of play a day. An adult, or a player whose age is unknown, has no
 * limits. Money spent (per month) and time played (per day, counted while an activity is resumed)
 * are kept per player in private preferences.
 */
public enum AntiAddictionManager {

    INSTANCE;

    private static final Logger logger = Logger.getLogger(AntiAddictionManager.class);

    private static final String PREF_FILE = "mysdk_antiaddiction";

    private static final int ADULT_AGE = 18;
    private static final long MINOR_DAILY_PLAY_TIME_MS = 60 * 60 * 1000L;

    private SharedPreferences prefs;

    /**
     * Player and age of the last session; age -1 until a session with a known age starts.
     */
    private String playerId;
    private int age = -1;

    /**
     * Start of the play time not stored yet, 0 while not counting.
     */
    private long countingSinceMs = 0;

    public void init(Context context) {
        prefs = context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
        ((Application) context.getApplicationContext()).registerActivityLifecycleCallbacks(new PlayTimeCounter());
    }

    /**
     * Answers true when the player may play. A minor whose play time today is used up may not.
     * The same result is posted as an AntiAddictionSessionEvent.
     */
    public void startAntiAddictionSession(LoginData loginData, Callback<Boolean, ErrorResponse> callback) {
        if (prefs == null || loginData == null) {
            logger.e(LogTag.ANTIADDICTION, "startAntiAddictionSession: not initialized or no login data");
            EventBus.getDefault().post(new AntiAddictionSessionEvent(false));
            callback.onFailure(new ErrorResponse(-1, "AntiAddictionManager not initialized or no login data"));
            return;
        }

        // The previous player's time is stored before the player changes.
        storePlayTime();
        playerId = findPlayerId(loginData);
        age = loginData.getUserData() != null ? loginData.getUserData().getAge() : -1;
        countingSinceMs = System.currentTimeMillis();

        final boolean mayPlay = getRemainingPlayTime() > 0;
        logger.i(LogTag.ANTIADDICTION, "Session started, player=" + playerId + ", age=" + age + ", mayPlay=" + mayPlay);

        EventBus.getDefault().post(new AntiAddictionSessionEvent(mayPlay));
        callback.onResponse(mayPlay);
    }

    public int getRemainingBalanceInFens() {
        if (!isAgeLimited()) {
            return Integer.MAX_VALUE;
        }
        return Math.max(0, getMonthlyLimitInFens() - prefs.getInt(spentKey(), 0));
    }

    public int getUserMaxSinglePaymentAmountInFens() {
        if (!isAgeLimited()) {
            return Integer.MAX_VALUE;
        }
        if (age < 8) {
            return 0;
        }
        return age < 16 ? 5000 : 10000;
    }

    /**
     * Lowers the remaining balance of an age-limited player for this month.
     */
    public void registerPurchase(int amountFen, String name, String customId, String desc) {
        logger.i(LogTag.ANTIADDICTION, "registerPurchase: " + amountFen + " fen, name=" + name
                + ", customId=" + customId + ", desc=" + desc);
        if (!isAgeLimited()) {
            return;
        }
        final String key = spentKey();
        prefs.edit().putInt(key, prefs.getInt(key, 0) + amountFen).apply();
    }

    /**
     * Play time left today in seconds; Long.MAX_VALUE when not limited.
     */
    public long getRemainingPlayTime() {
        if (!isAgeLimited()) {
            return Long.MAX_VALUE;
        }
        long played = prefs.getLong(playedKey(), 0);
        if (countingSinceMs > 0) {
            played += System.currentTimeMillis() - countingSinceMs;
        }
        return Math.max(0, MINOR_DAILY_PLAY_TIME_MS - played) / 1000;
    }

    /**
     * Tells an age-limited player the limits in a toast.
     */
    public void onStoreEntered() {
        logger.i(LogTag.ANTIADDICTION, "onStoreEntered()");
        if (!isAgeLimited()) {
            return;
        }
        final String single = String.format(Locale.US, "%.2f", getUserMaxSinglePaymentAmountInFens() / 100.0);
        final String balance = String.format(Locale.US, "%.2f", getRemainingBalanceInFens() / 100.0);
        final long minutes = getRemainingPlayTime() / 60;
        final String text = Locale.getDefault().getLanguage().equals("zh")
                ? "防沉迷提示：单笔充值上限" + single + "元，本月剩余可充值" + balance + "元，今日剩余游戏时间" + minutes + "分钟。"
                : "Anti-addiction limits: at most " + single + " yuan per payment, " + balance
                        + " yuan left this month, " + minutes + " minutes of play left today.";

        ForegroundActivityExecutor.INSTANCE.executeInActivity(new ForegroundActivityExecutor.Task() {
            @Override
            public void execute(final Activity activity) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(activity, text, Toast.LENGTH_LONG).show();
                    }
                });
            }
        });
    }

    private boolean isAgeLimited() {
        return prefs != null && playerId != null && age > 0 && age < ADULT_AGE;
    }

    private int getMonthlyLimitInFens() {
        if (age < 8) {
            return 0;
        }
        return age < 16 ? 20000 : 40000;
    }

    private String findPlayerId(LoginData loginData) {
        if (loginData.getPlayerId() != null && !loginData.getPlayerId().isEmpty()) {
            return loginData.getPlayerId();
        }
        // Logins verified on the server carry the server's player ID only in the login info.
        final String loginInfoPlayerId = LoginManager.INSTANCE.getLoginInfo().getPlayerID();
        return loginInfoPlayerId != null ? loginInfoPlayerId : "";
    }

    private String spentKey() {
        return "spent_" + playerId + "_" + new SimpleDateFormat("yyyyMM", Locale.US).format(new Date());
    }

    private String playedKey() {
        return "played_ms_" + playerId + "_" + new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
    }

    private void storePlayTime() {
        if (countingSinceMs > 0 && isAgeLimited()) {
            final String key = playedKey();
            prefs.edit().putLong(key, prefs.getLong(key, 0) + System.currentTimeMillis() - countingSinceMs).apply();
        }
        countingSinceMs = 0;
    }

    private class PlayTimeCounter implements Application.ActivityLifecycleCallbacks {

        @Override
        public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {
        }

        @Override
        public void onActivityStarted(@NonNull Activity activity) {
        }

        @Override
        public void onActivityResumed(@NonNull Activity activity) {
            if (playerId != null && countingSinceMs == 0) {
                countingSinceMs = System.currentTimeMillis();
            }
        }

        @Override
        public void onActivityPaused(@NonNull Activity activity) {
            storePlayTime();
        }

        @Override
        public void onActivityStopped(@NonNull Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(@NonNull Activity activity) {
        }
    }
}
