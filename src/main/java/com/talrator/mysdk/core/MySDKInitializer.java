/*
 * Acts as the top-level SDK initializer. create casts the context to Application, registers a
 * lifecycle listener, initializes MainActivityExecutor with the configured main-activity class
 * name, and returns an empty token. dependencies returns the initializers this one declares it
 * depends on: logger, settings, app close, foreground-activity holder, anti-addiction, resource
 * provider and features. The listener watches every created activity until the configured main
 * activity appears. At that point it unregisters itself and posts a sticky
 * MainActivityEnteredEvent.
 */
package com.talrator.mysdk.core;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.talrator.mysdk.core.antiaddiction.AntiAddictionInitializer;
import com.talrator.mysdk.core.app.ForegroundActivityHolderInitializer;
import com.talrator.mysdk.core.app.MainActivityExecutor;
import com.talrator.mysdk.core.events.MainActivityEnteredEvent;
import com.talrator.mysdk.core.features.FeaturesInitializer;
import com.talrator.mysdk.core.log.LoggerInitializer;
import com.talrator.mysdk.core.plugin.Initializer;
import com.talrator.mysdk.core.settings.Config;
import com.talrator.mysdk.core.settings.Settings;
import com.talrator.mysdk.core.settings.SettingsInitializer;
import com.talrator.mysdk.core.util.AppCloseInitializer;
import com.talrator.mysdk.core.util.ResourceProviderInitializer;
import com.talrator.mysdk.core.util.eventbus.EventBus;

import java.util.ArrayList;
import java.util.List;

public class MySDKInitializer implements Initializer<MySDKInitializer.MySDKInitializedToken> {

    @NonNull
    @Override
    public MySDKInitializedToken create(@NonNull Context context) {
        // The context must be the Application itself. Any other Context makes this cast throw
        // ClassCastException.
        Application application = (Application) context;
        application.registerActivityLifecycleCallbacks(new MainActivityOnCreateListener());

        // Reads the name from Settings, which is listed among the dependencies. The default is
        // converted to a String by the empty-string concatenation.
        String mainActivityName = Settings.INSTANCE.getPrefs().getString(Config.MAIN_ACTIVITY.key(), ""+Config.MAIN_ACTIVITY.defValue());
        MainActivityExecutor.INSTANCE.init(application, mainActivityName);
        return new MySDKInitializedToken();
    }

    @NonNull
    @Override
    public List<Class<? extends Initializer<?>>> dependencies() {
        // The list holds the classes in this fixed order, and a new list is built on each call.
        List<Class<? extends Initializer<?>>> result = new ArrayList<>();
        result.add(LoggerInitializer.class);
        result.add(SettingsInitializer.class);
        result.add(AppCloseInitializer.class);
        result.add(ForegroundActivityHolderInitializer.class);
        result.add(AntiAddictionInitializer.class);
        result.add(ResourceProviderInitializer.class);
        result.add(FeaturesInitializer.class);
        return result;
    }

    private static class MainActivityOnCreateListener implements Application.ActivityLifecycleCallbacks {

        @Override
        public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {
            String mainActivityName = Settings.INSTANCE.getPrefs().getString(Config.MAIN_ACTIVITY.key(), ""+Config.MAIN_ACTIVITY.defValue());
            // Matching uses the exact fully qualified class name. For example,
            // "com.example.MainActivity" matches only that class, not a subclass or an activity
            // with a similar name.
            if(activity.getClass().getName().equals(mainActivityName)) {
                // Unregistering on the first match means the event is posted at most once per
                // registration. A later re-creation of the main activity, such as after rotation,
                // does not post it again.
                activity.getApplication().unregisterActivityLifecycleCallbacks(this);

                //post sticky so that subscribers registering later on still receive the event
                EventBus.getDefault().postSticky(new MainActivityEnteredEvent());
            }
        }

        @Override
        public void onActivityStarted(@NonNull Activity activity) {

        }

        @Override
        public void onActivityResumed(@NonNull Activity activity) {

        }

        @Override
        public void onActivityPaused(@NonNull Activity activity) {

        }

        @Override
        public void onActivityStopped(@NonNull Activity activity) {

        }

        @Override
        public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {

        }

        @Override
        public void onActivityDestroyed(@NonNull Activity activity) {

        }
    }

    /**
     * The token carries no data. Returning it only signals that create finished.
     */
    public static class MySDKInitializedToken {

    }
}
