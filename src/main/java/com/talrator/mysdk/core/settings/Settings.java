package com.talrator.mysdk.core.settings;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's settings store, keyed by Config. getPrefs() is null until SettingsInitializer has run.
 */
public enum Settings {
    INSTANCE;

    private static final String PREFS_NAME = "mysdk_settings";

    private SharedPreferences prefs;

    public void init(Context context) {
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public SharedPreferences getPrefs() {
        return prefs;
    }
}
