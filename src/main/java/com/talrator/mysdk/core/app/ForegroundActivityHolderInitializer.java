package com.talrator.mysdk.core.app;

import android.app.Application;
import android.content.Context;

import androidx.annotation.NonNull;

import com.talrator.mysdk.core.plugin.Initializer;

import java.util.ArrayList;
import java.util.List;

/**
 * Starts ForegroundActivityExecutor's tracking of the resumed activity, which the SDK's dialogs
 * and overlays are shown in.
 */
public class ForegroundActivityHolderInitializer implements Initializer<ForegroundActivityExecutor> {

    @NonNull
    @Override
    public ForegroundActivityExecutor create(@NonNull Context context) {
        ForegroundActivityExecutor.INSTANCE.init((Application) context.getApplicationContext());
        return ForegroundActivityExecutor.INSTANCE;
    }

    @NonNull
    @Override
    public List<Class<? extends Initializer<?>>> dependencies() {
        return new ArrayList<>();
    }
}
