package com.talrator.mysdk.core.features.privacypolicy;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.talrator.mysdk.api.App;
import com.talrator.mysdk.api.features.privacypolicy.InternalPostPrivacyPolicyProcessListener;
import com.talrator.mysdk.api.features.privacypolicy.PostPrivacyPolicyProcessListener;
import com.talrator.mysdk.core.app.MainActivityExecutor;
import com.talrator.mysdk.core.events.MainActivityEnteredEvent;
import com.talrator.mysdk.core.log.LogTag;
import com.talrator.mysdk.core.log.Logger;
import com.talrator.mysdk.core.settings.SessionInitManager;
import com.talrator.mysdk.core.settings.Settings;
import com.talrator.mysdk.core.util.eventbus.EventBus;
import com.talrator.mysdk.core.util.eventbus.Subscribe;

import java.util.ArrayList;
import java.util.List;

/**
 * Asks for the privacy policy on the first entry to the main activity and remembers the answer.
 * Until it is accepted nothing talks to the server: acceptance starts the server session and
 * tells the listeners (AppStartup's postponed plugins among them). A session start that fails is
 * tried again SESSION_RETRY_DELAY_MS later, until one succeeds.
 */
public enum PrivacyPolicyManager {

    INSTANCE;

    private static final Logger logger = Logger.getLogger(PrivacyPolicyManager.class);

    /**
     * Boolean in Settings' preferences, true once the player has accepted.
     */
    private static final String PREFS_KEY_PP_ACCEPTED = "privacy_policy_accepted";

    public static final long SESSION_RETRY_DELAY_MS = 30000;

    private final Handler handler = new Handler(Looper.getMainLooper());

    private final List<PostPrivacyPolicyProcessListener> listeners = new ArrayList<>();

    private Context context;

    /**
     * Called once by FeaturesInitializer, with Settings ready. If the policy was accepted before,
     * the server session starts now; otherwise the dialog waits for the main activity.
     */
    public void init(Context context) {
        this.context = context.getApplicationContext();
        SessionInitManager.INSTANCE.registerSessionInitListener(new SessionInitManager.SessionInitListener() {
            @Override
            public void onSessionInit() {
            }

            @Override
            public void onFailure() {
                logger.w(LogTag.PRIVACYPOLICY, "Session start failed, trying again in " + SESSION_RETRY_DELAY_MS + " ms");
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        SessionInitManager.INSTANCE.initializeSession(PrivacyPolicyManager.this.context);
                    }
                }, SESSION_RETRY_DELAY_MS);
            }
        });
        if (isAccepted()) {
            logger.i(LogTag.PRIVACYPOLICY, "Privacy policy accepted before, starting session");
            SessionInitManager.INSTANCE.initializeSession(this.context);
        } else {
            // MainActivityEnteredEvent is sticky, so this also works when the main activity was
            // entered before init.
            EventBus.getDefault().register(this);
        }
    }

    public boolean isAccepted() {
        return Settings.INSTANCE.getPrefs().getBoolean(PREFS_KEY_PP_ACCEPTED, false);
    }

    /**
     * Told at once if the policy was already accepted, otherwise on acceptance, in registration
     * order.
     */
    public void registerPostPrivacyPolicyProcessListener(PostPrivacyPolicyProcessListener listener) {
        if (isAccepted()) {
            listener.onPPAccepted();
        } else {
            listeners.add(listener);
        }
    }

    public void unregisterPostPrivacyPolicyProcessListener(PostPrivacyPolicyProcessListener listener) {
        listeners.remove(listener);
    }

    @Subscribe
    public void onMainActivityEntered(MainActivityEnteredEvent event) {
        EventBus.getDefault().unregister(this);
        if (isAccepted()) {
            return;
        }
        logger.i(LogTag.PRIVACYPOLICY, "Main activity entered, asking for privacy policy acceptance");
        // Runs once the main activity is resumed.
        MainActivityExecutor.INSTANCE.executeInMainActivity(new MainActivityExecutor.Task() {
            @Override
            public void execute(final Activity activity) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        new PrivacyPolicy(new InternalPostPrivacyPolicyProcessListener() {
                            @Override
                            public void onPPAccepted() {
                                onAccepted();
                            }

                            @Override
                            public void onPPRefused() {
                                App.exitApp();
                            }
                        }).showPrivacyPolicyDialog(activity);
                    }
                });
            }
        });
    }

    private void onAccepted() {
        Settings.INSTANCE.getPrefs().edit().putBoolean(PREFS_KEY_PP_ACCEPTED, true).apply();

        SessionInitManager.INSTANCE.initializeSession(context);

        // A copy, so a listener may unregister itself; the accepted ones are not kept.
        List<PostPrivacyPolicyProcessListener> toNotify = new ArrayList<>(listeners);
        listeners.clear();
        for (PostPrivacyPolicyProcessListener listener : toNotify) {
            listener.onPPAccepted();
        }
    }
}
