package com.talrator.mysdk.core.log;

import android.util.Log;

/**
 * Writes to android.util.Log under the given tag (see LogTag), each message prefixed with the
 * simple name of the class the logger belongs to.
 */
public class Logger {

    private final String prefix;

    private Logger(Class<?> clazz) {
        this.prefix = "[" + clazz.getSimpleName() + "] ";
    }

    public static Logger getLogger(Class<?> clazz) {
        return new Logger(clazz);
    }

    public void i(String tag, String msg) {
        Log.i(tag, prefix + msg);
    }

    public void w(String tag, String msg) {
        Log.w(tag, prefix + msg);
    }

    public void e(String tag, String msg) {
        Log.e(tag, prefix + msg);
    }
}
