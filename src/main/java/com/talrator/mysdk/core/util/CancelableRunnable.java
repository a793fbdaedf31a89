package com.talrator.mysdk.core.util;

/**
 * Runs the wrapped runnable at most once, and not at all after cancel(). Running it also counts
 * as cancelled, so a result that arrives after a timeout has fired is seen as already delivered.
 */
public class CancelableRunnable implements Runnable {

    private final Runnable runnable;
    private volatile boolean cancelled = false;

    public CancelableRunnable(Runnable runnable) {
        this.runnable = runnable;
    }

    @Override
    public void run() {
        synchronized (this) {
            if (cancelled) {
                return;
            }
            cancelled = true;
        }
        runnable.run();
    }

    public synchronized void cancel() {
        cancelled = true;
    }

    public boolean isCancelled() {
        return cancelled;
    }
}
