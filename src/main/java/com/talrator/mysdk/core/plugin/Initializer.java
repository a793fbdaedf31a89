package com.talrator.mysdk.core.plugin;

import android.content.Context;

import androidx.annotation.NonNull;

import java.util.List;

/**
 * A start-up step. AppStartup creates it through its no-argument constructor and runs
 * create() once per process, after the initializers listed by dependencies().
 */
public interface Initializer<T> {

    @NonNull
    T create(@NonNull Context context);

    @NonNull
    List<Class<? extends Initializer<?>>> dependencies();
}
