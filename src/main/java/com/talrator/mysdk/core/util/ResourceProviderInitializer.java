/*
 * Sets up the ResourceProvider singleton with the given context and returns it. It declares no
 * dependencies.
 */
package com.talrator.mysdk.core.util;

import android.content.Context;

import androidx.annotation.NonNull;

import com.talrator.mysdk.core.plugin.Initializer;

import java.util.ArrayList;
import java.util.List;

public class ResourceProviderInitializer implements Initializer<ResourceProvider> {

    @NonNull
    @Override
    public ResourceProvider create(@NonNull Context context) {
        // Must run before ResourceProvider.getString, whose context is null until then.
        ResourceProvider.INSTANCE.init(context);
        return ResourceProvider.INSTANCE;
    }

    @NonNull
    @Override
    public List<Class<? extends Initializer<?>>> dependencies() {
        return new ArrayList<>();
    }
}
