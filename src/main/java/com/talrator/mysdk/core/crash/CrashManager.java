/*
 * Installs a default uncaught-exception handler that writes one JSON report per crash under the
 * app's files dir and then passes the exception to the handler that was set before.
 * setCrashReportUrl later posts each kept file to the given url and deletes it on a 2xx answer.
 * init must run first: until it does, crashDir is null and nothing is sent.
 */
package com.talrator.mysdk.core.crash;

import android.app.Application;

import com.talrator.mysdk.core.log.LogTag;
import com.talrator.mysdk.core.log.Logger;
import com.talrator.mysdk.core.net.HttpCaller;
import com.talrator.mysdk.core.net.HttpResponse;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * Keeps a report of every uncaught exception as a JSON file in files/mysdk_crash_reports/ and
 * sends the kept reports to the crash report url once the server session sets it.
 */
public enum CrashManager {

    INSTANCE;

    private static final Logger logger = Logger.getLogger(CrashManager.class);

    private static final String CRASH_DIR = "mysdk_crash_reports";
    private static final int REQUEST_TIMEOUT = 5000;

    private boolean initialized = false;
    private File crashDir;

    public boolean isInitialized() {
        return initialized;
    }

    /**
     * The report is written, then the exception goes on to the handler that was set before.
     */
    public void init(Application application) {
        crashDir = new File(application.getFilesDir(), CRASH_DIR);
        // Read before it is replaced, so the chain is kept; if init ran twice, the second handler
        // would wrap the first and each crash would be saved twice.
        final Thread.UncaughtExceptionHandler previousHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable throwable) {
                // Saving comes first because the previous handler commonly ends the process; when
                // no previous handler was set, the exception goes no further here.
                saveReport(thread, throwable);
                if (previousHandler != null) {
                    previousHandler.uncaughtException(thread, throwable);
                }
            }
        });
        initialized = true;
    }

    /**
     * Each kept report is posted as it was written and its file deleted once the server accepts it
     * (2xx); the others stay for the next session.
     */
    public void setCrashReportUrl(String crashReportUrl) {
        // listFiles gives null when the directory does not exist yet, for example before the first
        // crash, so there is then nothing to send.
        final File[] reports = crashDir != null ? crashDir.listFiles() : null;
        if (reports == null) {
            return;
        }
        for (final File report : reports) {
            try {
                // One request per file; a malformed url or an unreadable file throws IOException,
                // which is logged for that file while the loop goes on to the next.
                new HttpCaller.Builder(new URL(crashReportUrl))
                        .withRequestMethod(HttpCaller.RequestMethod.POST)
                        .withConnectTimeout(REQUEST_TIMEOUT)
                        .withReadTimeout(REQUEST_TIMEOUT)
                        .withJSON(readFile(report))
                        .withHttpResponseListener(new HttpCaller.HttpResponseListener() {
                            @Override
                            public void onHttpResponse(HttpResponse response) {
                                // Example: 204 deletes the file, while 301 or 500 keeps it for the
                                // next call.
                                if (response.getStatusCode() >= 200 && response.getStatusCode() < 300) {
                                    logger.i(LogTag.COMMON, "Crash report sent: " + report.getName());
                                    report.delete();
                                } else {
                                    logger.e(LogTag.COMMON, "Failed to send crash report " + report.getName() + ": "
                                            + response.getStatusCode() + " " + response.getMessage());
                                }
                            }
                        })
                        .build()
                        .makeRequest();
            } catch (IOException e) {
                logger.e(LogTag.COMMON, "Failed to send crash report " + report.getName() + ": " + e);
            }
        }
    }

    /**
     * Report: {"thread", "timestamp" (ms), "exception", "stack_trace"}.
     */
    private void saveReport(Thread thread, Throwable throwable) {
        try {
            final StringWriter stackTrace = new StringWriter();
            throwable.printStackTrace(new PrintWriter(stackTrace));
            // The same millisecond value is both the report's timestamp and part of its file name,
            // crash_<ms>.json.
            final long now = System.currentTimeMillis();
            final JSONObject report = new JSONObject()
                    .put("thread", thread.getName())
                    .put("timestamp", now)
                    .put("exception", throwable.toString())
                    .put("stack_trace", stackTrace.toString());

            // Created on demand; if this fails, opening the file throws and the catch below logs
            // it.
            crashDir.mkdirs();
            final OutputStream out = new FileOutputStream(new File(crashDir, "crash_" + now + ".json"));
            try {
                out.write(report.toString().getBytes(StandardCharsets.UTF_8));
            } finally {
                out.close();
            }
        } catch (Exception e) {
            logger.e(LogTag.COMMON, "Failed to keep crash report: " + e);
        }
    }

    private static String readFile(File file) throws IOException {
        final InputStream in = new FileInputStream(file);
        try {
            // The buffer is sized from the file length up front; the loop handles reads that
            // return fewer bytes and stops early if the file ends sooner.
            final byte[] bytes = new byte[(int) file.length()];
            int read = 0;
            while (read < bytes.length) {
                final int n = in.read(bytes, read, bytes.length - read);
                if (n < 0) {
                    break;
                }
                read += n;
            }
            // Only the bytes actually read are decoded, so a shortened file gives shorter text
            // rather than trailing zero bytes.
            return new String(bytes, 0, read, StandardCharsets.UTF_8);
        } finally {
            in.close();
        }
    }
}
