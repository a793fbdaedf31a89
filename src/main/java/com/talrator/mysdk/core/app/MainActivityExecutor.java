/*
 * Runs callbacks against one activity class, named by its canonical class name in init, and queues
 * them while no instance of that class is active. Creation or resume of that class marks it
 * active; creation also records the instance in a weak reference. Resume drains the queue into the
 * resumed instance. Pause clears the flag for any instance, while stop and destroy clear it only
 * for the tracked instance, and destroy also drops the reference. executeInMainActivity runs a
 * task immediately only when the flag is set and the reference still resolves.
 */
package com.talrator.mysdk.core.app;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.talrator.mysdk.core.log.Logger;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public enum MainActivityExecutor {

    INSTANCE;

    private static final Logger logger = Logger.getLogger(MainActivityExecutor.class);

    private boolean isActive = false;

    private WeakReference<Activity> actRef;

    /**
     * mainActivityClassName is matched against getCanonicalName, so it must be in dotted form; a
     * nested class uses a dot, not a dollar sign. If no activity ever matches, every task stays
     * queued.
     */
    public void init(Application application, final String mainActivityClassName) {
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {
                if (activity.getClass().getCanonicalName().equals(mainActivityClassName)) {
                    logger.i("MySDK_Common", "onCreate, tasks: " + pendingTasks);
                    // Marking the activity active at creation lets tasks run directly between
                    // onCreate and the first onResume.
                    isActive = true;
                    actRef = new WeakReference<>(activity);
                }
            }

            @Override
            public void onActivityStarted(@NonNull Activity activity) {

            }

            @Override
            public void onActivityResumed(@NonNull Activity activity) {
                if (activity.getClass().getCanonicalName().equals(mainActivityClassName)) {
                    logger.i("MySDK_Common", "onResume, tasks: " + pendingTasks);
                    isActive = true;
                    // Drains a copy of the queue so tasks may enqueue more through
                    // executeInMainActivity without breaking iteration. isActive is rechecked each
                    // time, so tasks left when it turns false wait for the next resume.
                    final Iterator<Task> it = new ArrayList<>(pendingTasks).iterator();
                    int i = 0;
                    final int count = pendingTasks.size();
                    while (it.hasNext()) {
                        Task task = it.next();
                        if (isActive) {
                            logger.i("MySDK_Common", "Executing task " + i + " of " + count);
                            // Queued tasks run on the resumed instance passed in here, not on
                            // actRef, which holds the instance recorded at creation.
                            task.execute(activity);
                            pendingTasks.remove(task);
                            i++;
                        }
                    }
                }

            }

            @Override
            public void onActivityPaused(@NonNull Activity activity) {
                if (activity.getClass().getCanonicalName().equals(mainActivityClassName)) {
                    // Any instance of the class pausing clears the flag, without the instance
                    // check used in stop and destroy.
                    isActive = false;
                }
            }

            @Override
            public void onActivityStopped(@NonNull Activity activity) {
                // An older instance that stops after a newer one was created leaves the flag alone.
                final Activity current = actRef != null ? actRef.get() : null;
                if (activity.getClass().getCanonicalName().equals(mainActivityClassName) && (current == null || current == activity)) {
                    isActive = false;
                }
            }

            @Override
            public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {

            }

            @Override
            public void onActivityDestroyed(@NonNull Activity activity) {
                // Dropping the reference makes later tasks queue until the next main activity
                // instance is created and resumed. An older instance leaves the newer one's alone.
                final Activity current = actRef != null ? actRef.get() : null;
                if (activity.getClass().getCanonicalName().equals(mainActivityClassName) && (current == null || current == activity)) {
                    isActive = false;
                    actRef = null;
                }
            }
        });
    }

    /**
     * Tasks submitted while inactive, kept in submission order and run in that order by the next
     * resume of the class.
     */
    private final List<Task> pendingTasks = new ArrayList<>();

    public void executeInMainActivity(Task actTask) {
        logger.i("MySDK_Common", "Attempting to execute task " + actTask);
        if (isActive) {
            // Unlike the foreground executor, this path does not check isFinishing, so a finishing
            // main activity still receives the task.
            if (actRef != null && actRef.get() != null) {
                actTask.execute(actRef.get());
                logger.i("MySDK_Common", "Task " + actTask + " executed");
            } else {
                logger.e("MySDK_Common", "Cannot execute task, main activity reference was null, putting to task queue");
                pendingTasks.add(actTask);
            }
        } else {
            logger.i("MySDK_Common", "Main activity not active, putting to task queue");
            pendingTasks.add(actTask);
        }
    }

    public interface Task {
        void execute(Activity act);
    }

}
