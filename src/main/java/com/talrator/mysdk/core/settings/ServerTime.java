package com.talrator.mysdk.core.settings;

import android.os.SystemClock;

/**
 * Server clock in milliseconds: the server timestamp received at session start plus the time
 * elapsed on this device since then (monotonic, unaffected by changes of the device clock).
 */
public final class ServerTime {

    private static volatile boolean initialized = false;
    private static long serverTimestamp;
    private static long elapsedAtInit;

    private ServerTime() {
    }

    /**
     * @param serverTimestamp the server's UTC time in milliseconds
     */
    public static synchronized void initialize(long serverTimestamp) {
        ServerTime.serverTimestamp = serverTimestamp;
        ServerTime.elapsedAtInit = SystemClock.elapsedRealtime();
        initialized = true;
    }

    public static boolean isInitialized() {
        return initialized;
    }

    /**
     * The server's UTC time now, in milliseconds. Meaningful only once isInitialized().
     */
    public static synchronized long getUTC() {
        return serverTimestamp + (SystemClock.elapsedRealtime() - elapsedAtInit);
    }
}
