package com.talrator.mysdk.api;

import android.os.Process;

import com.talrator.mysdk.core.util.AppCloseInitializer;

public final class App {

    /**
     * Ends the process. Tests replace it so that exitApp() does not end the JVM.
     */
    static Runnable processEnder = new Runnable() {
        @Override
        public void run() {
            Process.killProcess(Process.myPid());
            System.exit(0);
        }
    };

    private App() {
    }

    /**
     * Finishes the open activities and ends the process.
     */
    public static void exitApp() {
        AppCloseInitializer.finishOpenActivities();
        processEnder.run();
    }
}
