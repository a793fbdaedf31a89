package com.talrator.mysdk.api;

import android.os.Process;

import com.talrator.mysdk.core.util.AppCloseInitializer;

public final class App {

    private App() {
    }

    /**
     * Finishes the open activities and ends the process.
     */
    public static void exitApp() {
        AppCloseInitializer.finishOpenActivities();
        Process.killProcess(Process.myPid());
        System.exit(0);
    }
}
