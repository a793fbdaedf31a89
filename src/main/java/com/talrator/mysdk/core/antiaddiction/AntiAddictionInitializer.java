/*
 * Startup initializer that prepares the AntiAddictionManager singleton with the context and
 * returns it, declaring that LoggerInitializer must run first.
 */
package com.talrator.mysdk.core.antiaddiction;

import android.content.Context;

import androidx.annotation.NonNull;

import com.talrator.mysdk.core.log.LoggerInitializer;
import com.talrator.mysdk.core.plugin.Initializer;

import java.util.ArrayList;
import java.util.List;

public class AntiAddictionInitializer implements Initializer<AntiAddictionManager> {

    @NonNull
    @Override
    public AntiAddictionManager create(@NonNull Context context) {
        // init loads the preferences and registers the play-time counter; until it runs, every
        // player counts as unlimited.
        AntiAddictionManager.INSTANCE.init(context);
        return AntiAddictionManager.INSTANCE;
    }

    @NonNull
    @Override
    public List<Class<? extends Initializer<?>>> dependencies() {
        List<Class<? extends Initializer<?>>> result = new ArrayList<>();
        result.add(LoggerInitializer.class);
        return result;
    }
}
