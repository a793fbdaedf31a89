/*
 * Writes the SDK's settings at start-up through one SharedPreferences editor. It writes manifest
 * meta-data for the listed keys, then the game's version code and name, then the SDK version, then
 * the one-time ids. All writes are applied together at the end. The method returns the Settings
 * singleton it initialized, so getPrefs() is usable afterwards.
 */
package com.talrator.mysdk.core.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import androidx.annotation.NonNull;

import com.talrator.mysdk.core.BuildConfig;
import com.talrator.mysdk.core.log.LogTag;
import com.talrator.mysdk.core.log.Logger;
import com.talrator.mysdk.core.plugin.Initializer;
import com.talrator.mysdk.core.util.MetaDataReader;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Fills Settings on every start from the manifest meta-data, the package info and BuildConfig.
 * The installation id, installation time and local player id are created on the first start only.
 */
public class SettingsInitializer implements Initializer<Settings> {

    private static final Logger logger = Logger.getLogger(SettingsInitializer.class);

    /**
     * Only these keys are read from meta-data; the other Config keys come from the package, from
     * BuildConfig or from a first-start value.
     */
    private static final Config[] META_DATA_CONFIGS = {
            Config.APP_ID, Config.MAIN_ACTIVITY, Config.CHANNEL_ID, Config.CUSTOMER_SUPPORT_ALLOWED,
            Config.IN_GAME_LOGIN_SUPPORTED, Config.ENABLE_ANALYTICS_SYSTEM, Config.MULTILOGIN_PP_CHECKBOX,
            Config.INIT_SERVICE_URL
    };

    @NonNull
    @Override
    public Settings create(@NonNull Context context) {
        Settings.INSTANCE.init(context);
        SharedPreferences prefs = Settings.INSTANCE.getPrefs();
        SharedPreferences.Editor editor = prefs.edit();

        // Absent meta-data leaves the setting as it is, so its default applies until set.
        for (Config config : META_DATA_CONFIGS) {
            String value = MetaDataReader.getString(context, config.key());
            if (value == null) {
                continue;
            }
            // The stored type follows the default. Boolean.parseBoolean turns "true" in any case
            // into true and anything else, such as "yes", into false; the remaining keys here all
            // have string defaults.
            if (config.defValue() instanceof Boolean) {
                editor.putBoolean(config.key(), Boolean.parseBoolean(value));
            } else {
                editor.putString(config.key(), value);
            }
        }

        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            editor.putInt(Config.GAME_VERSION_CODE.key(), packageInfo.versionCode);
            editor.putString(Config.GAME_VERSION_NAME.key(), packageInfo.versionName != null ? packageInfo.versionName : "");
        } catch (PackageManager.NameNotFoundException e) {
            // If the package info cannot be read, the version settings keep their earlier values,
            // or their defaults.
            logger.e(LogTag.COMMON, "Failed to read package info: " + e);
        }
        editor.putString(Config.MYSDK_VERSION.key(), BuildConfig.MYSDK_VERSION);

        // contains() checks what is already stored, not the pending editor, so these values
        // survive every later start.
        if (!prefs.contains(Config.INSTALLATION_ID.key())) {
            editor.putString(Config.INSTALLATION_ID.key(), UUID.randomUUID().toString());
        }
        if (!prefs.contains(Config.INSTALLATION_TIME.key())) {
            editor.putLong(Config.INSTALLATION_TIME.key(), System.currentTimeMillis());
        }
        if (!prefs.contains(Config.LOCAL_PLAYER_ID.key())) {
            editor.putString(Config.LOCAL_PLAYER_ID.key(), UUID.randomUUID().toString());
        }
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so the log below already shows the new values.
        editor.apply();

        logger.i(LogTag.COMMON, "Settings initialized: " + prefs.getAll());
        return Settings.INSTANCE;
    }

    @NonNull
    @Override
    public List<Class<? extends Initializer<?>>> dependencies() {
        // There are no dependencies, so AppStartup may run this before any other initializer.
        return new ArrayList<>();
    }
}
