/*
 * Runs callbacks against whichever activity is in the foreground, queuing them until one is. init
 * registers lifecycle callbacks that record the most recently resumed activity in a weak reference
 * and keep an isActive flag. Resume sets the flag and drains the queue; pause, stop or destroy of
 * the tracked activity clears it. executeInActivity runs a task at once only when the flag is set
 * and the tracked activity is still reachable and not finishing; otherwise it adds the task to
 * pendingTasks. No locking guards the fields, which the lifecycle callbacks touch on the main
 * thread.
 */
package com.talrator.mysdk.core.app;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.talrator.mysdk.core.log.Logger;
import com.talrator.mysdk.core.settings.Config;
import com.talrator.mysdk.core.settings.Settings;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public enum ForegroundActivityExecutor {

    INSTANCE;

    private static final Logger logger = Logger.getLogger(ForegroundActivityExecutor.class);

    /**
     * Until init has run and some activity has resumed, this stays false and every submitted task
     * is queued.
     */
    private boolean isActive = false;

    /**
     * Weak, so the executor does not keep a finished activity from being collected; get() may
     * return null at any point.
     */
    private WeakReference<Activity> actRef;

    public void init(Application application) {
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(@NonNull Activity activity) {
            }

            @Override
            public void onActivityResumed(@NonNull Activity activity) {
                logger.i("MySDK_Common", "Activity switched to " + activity.getClass().getCanonicalName());
                logger.i("MySDK_Common", "onResume, tasks: " + pendingTasks);
                actRef = new WeakReference<>(activity);
                isActive = true;
                // Iterates a copy so tasks can add to pendingTasks, for example by calling
                // executeInActivity, without a ConcurrentModificationException. count is the queue
                // size when the drain began.
                final Iterator<Task> it = new ArrayList<>(pendingTasks).iterator();
                int i = 0;
                final int count = pendingTasks.size();
                while (it.hasNext()) {
                    Task task = it.next();
                    // Rechecked for every task, so if a task finishes the activity or a pause
                    // clears the flag, the rest stay queued for the next resume. With three queued
                    // tasks where the first calls finish(), only that one runs and is removed.
                    if (isActive && !activity.isFinishing()) {
                        logger.i("MySDK_Common", "Executing task " + i + " of " + count + " in activity " + activity.getClass().getCanonicalName());
                        task.execute(activity);
                        pendingTasks.remove(task);
                        i++;
                    }
                }
            }

            @Override
            public void onActivityPaused(@NonNull Activity activity) {
                final Activity currentActivity = actRef != null ? actRef.get() : null;
                // Matches by class name rather than by instance, so pausing any instance of the
                // tracked class clears the flag.
                if (currentActivity == null || activity.getClass().getName().equals(currentActivity.getClass().getName())) {
                    isActive = false;
                }
            }

            @Override
            public void onActivityStopped(@NonNull Activity activity) {
                // Compares instances: an older instance of the same class that stops after the
                // new one resumed leaves the flag set.
                final Activity currentActivity = actRef != null ? actRef.get() : null;
                if (currentActivity == null || activity == currentActivity) {
                    isActive = false;
                }
            }

            @Override
            public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(@NonNull Activity activity) {
                final Activity currentActivity = actRef != null ? actRef.get() : null;
                if (currentActivity == null || activity == currentActivity) {
                    isActive = false;
                }
            }
        });
    }

    /**
     * Tasks waiting for an active activity, kept in submission order and run in that order on the
     * next resume.
     */
    private final List<Task> pendingTasks = new ArrayList<>();

    public void executeInActivity(Task actTask) {
        logger.i("MySDK_Common", "Attempting to execute task " + actTask);
        if (isActive) {
            if (actRef != null) {
                final Activity act = actRef.get();
                // A collected or finishing activity is treated like an inactive one: the task is
                // queued instead of run.
                if (act != null && !act.isFinishing()) {
                    logger.i("MySDK_Common", "Executing task " + actTask + " in activity " + act.getClass().getCanonicalName());
                    actTask.execute(act);
                    logger.i("MySDK_Common", "Task " + actTask + " executed");
                } else {
                    logger.e("MySDK_Common", "Current activity reference was null or was finishing, putting to task queue");
                    pendingTasks.add(actTask);
                }
            } else {
                logger.e("MySDK_Common", "Current activity reference was null, putting to task queue");
                pendingTasks.add(actTask);
            }
        } else {
            logger.i("MySDK_Common", "Current activity not active, putting to task queue");
            pendingTasks.add(actTask);
        }
    }

    public Activity getActivity(){
        return actRef!=null ? actRef.get() : null;
    }

    public boolean isForegroundMySplashActivity(){
        Activity act = getActivity();
        return act!=null && act.getClass().getSimpleName().equals("MySplashActivity");
    }

    public boolean isForegroundMainActivity(){
        Activity act = getActivity();
        if (act != null) {
            // Compares getName against the stored main activity setting, falling back to the
            // configured default, turned into a string, when the preference is absent.
            final String mainActivityName = Settings.INSTANCE.getPrefs().getString(Config.MAIN_ACTIVITY.key(), "" + Config.MAIN_ACTIVITY.defValue());
            return act.getClass().getName().compareTo(mainActivityName) == 0;
        }
        return false;
    }

    public interface Task {
        void execute(Activity act);
    }
}
