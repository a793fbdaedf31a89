package com.talrator.mysdk.core.features;

import android.content.Context;

import androidx.annotation.NonNull;

import com.talrator.mysdk.core.app.ForegroundActivityHolderInitializer;
import com.talrator.mysdk.core.features.privacypolicy.PrivacyPolicyManager;
import com.talrator.mysdk.core.features.promocode.PromoCodeHandlerManager;
import com.talrator.mysdk.core.log.LoggerInitializer;
import com.talrator.mysdk.core.plugin.Initializer;
import com.talrator.mysdk.core.settings.SettingsInitializer;
import com.talrator.mysdk.core.util.AppCloseInitializer;
import com.talrator.mysdk.core.util.ResourceProviderInitializer;

import java.util.ArrayList;
import java.util.List;

/**
 * Sets up the features: the promo code handler, and the privacy policy manager, which asks on the
 * first main-activity entry or, if the policy was accepted before, starts the server session.
 */
public class FeaturesInitializer implements Initializer<FeaturesInitializer> {

    @NonNull
    @Override
    public FeaturesInitializer create(@NonNull Context context) {
        PromoCodeHandlerManager.INSTANCE.init();
        PrivacyPolicyManager.INSTANCE.init(context);
        return this;
    }

    /**
     * Settings hold the acceptance and used promo codes; the dialogs need the strings and the
     * foreground activity; refusing the policy exits through App.
     */
    @NonNull
    @Override
    public List<Class<? extends Initializer<?>>> dependencies() {
        List<Class<? extends Initializer<?>>> dependencies = new ArrayList<>();
        dependencies.add(LoggerInitializer.class);
        dependencies.add(SettingsInitializer.class);
        dependencies.add(ResourceProviderInitializer.class);
        dependencies.add(AppCloseInitializer.class);
        dependencies.add(ForegroundActivityHolderInitializer.class);
        return dependencies;
    }
}
