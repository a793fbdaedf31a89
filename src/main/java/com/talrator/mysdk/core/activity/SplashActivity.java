package com.talrator.mysdk.core.activity;

import android.app.Activity;
import android.content.Intent;

import com.talrator.mysdk.core.log.LogTag;
import com.talrator.mysdk.core.log.Logger;
import com.talrator.mysdk.core.settings.Config;
import com.talrator.mysdk.core.settings.Settings;

/**
 * Base of the launcher splash screens. Subclasses call moveToNextActivity() when they are done.
 */
public class SplashActivity extends Activity {

    private static final Logger logger = Logger.getLogger(SplashActivity.class);

    /**
     * Starts the game's main activity (the MAIN_ACTIVITY setting) and finishes the splash. Once
     * the splash is finishing, further calls do nothing, so the main activity starts only once.
     */
    public void moveToNextActivity() {
        if (isFinishing()) {
            return;
        }
        String mainActivityName = Settings.INSTANCE.getPrefs().getString(Config.MAIN_ACTIVITY.key(), "" + Config.MAIN_ACTIVITY.defValue());
        logger.i(LogTag.COMMON, "Splash done, starting " + mainActivityName);
        Intent intent = new Intent();
        intent.setClassName(this, mainActivityName);
        startActivity(intent);
        finish();
    }
}
