/*
 * Logs one line at creation with the SDK version, the build type and the host package name, and
 * returns itself as the created value.
 */
package com.talrator.mysdk.core.log;

import android.content.Context;

import androidx.annotation.NonNull;

import com.talrator.mysdk.core.BuildConfig;
import com.talrator.mysdk.core.plugin.Initializer;

import java.util.ArrayList;
import java.util.List;

/**
 * Logging needs no setup; this records the SDK version at start-up.
 */
public class LoggerInitializer implements Initializer<LoggerInitializer> {

    private static final Logger logger = Logger.getLogger(LoggerInitializer.class);

    @NonNull
    @Override
    public LoggerInitializer create(@NonNull Context context) {
        logger.i(LogTag.COMMON, "MySDK " + BuildConfig.MYSDK_VERSION + " (" + BuildConfig.BUILD_TYPE + ") in " + context.getPackageName());
        return this;
    }

    @NonNull
    @Override
    public List<Class<? extends Initializer<?>>> dependencies() {
        // Returns a fresh empty list, so this initializer names no other initializer it needs
        // first.
        return new ArrayList<>();
    }
}
