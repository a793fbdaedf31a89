/*
 * Keeps a static list of the activities between their creation and their destruction. The list is
 * filled by lifecycle callbacks that create() registers on the Application, and
 * finishOpenActivities() finishes the activities still listed. Activities created before create()
 * runs are never listed. Every add, remove and copy of the list holds its lock, because callbacks
 * and callers can be on different threads.
 */
package com.talrator.mysdk.core.util;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.talrator.mysdk.core.plugin.Initializer;

import java.util.ArrayList;
import java.util.List;

/**
 * Tracks the activities that are created and not yet destroyed, so App.exitApp() can finish them.
 */
public class AppCloseInitializer implements Initializer<AppCloseInitializer> {

    /**
     * Static, so finishOpenActivities works without the instance. Each entry stays referenced
     * until onActivityDestroyed removes it.
     */
    private static final List<Activity> openActivities = new ArrayList<>();

    @NonNull
    @Override
    public AppCloseInitializer create(@NonNull Context context) {
        ((Application) context.getApplicationContext()).registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {
                synchronized (openActivities) {
                    openActivities.add(activity);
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
                synchronized (openActivities) {
                    openActivities.remove(activity);
                }
            }
        });
        // The initializer returns itself as the value it produced.
        return this;
    }

    @NonNull
    @Override
    public List<Class<? extends Initializer<?>>> dependencies() {
        // A new empty list, so no other initializer is declared as a dependency.
        return new ArrayList<>();
    }

    /**
     * Finishes every open activity, the most recently created first.
     */
    public static void finishOpenActivities() {
        List<Activity> activities;
        synchronized (openActivities) {
            // Copies the list under the lock and finishes the activities outside it. This way the
            // callbacks that remove entries cannot change the list while it is walked, and no lock
            // is held while activity code runs.
            activities = new ArrayList<>(openActivities);
        }
        for (int i = activities.size() - 1; i >= 0; i--) {
            // Skips activities that are already finishing, so no activity gets finish() twice.
            if (!activities.get(i).isFinishing()) {
                activities.get(i).finish();
            }
        }
    }
}
