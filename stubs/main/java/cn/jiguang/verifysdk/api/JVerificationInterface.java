// A stand-in for the JVerification SDK (JIGUANG one-tap sign-in service); not the real SDK.
// init succeeds (8000), preLogin answers 7000 and loginAuth succeeds (6000) with a fresh token.
// Results arrive later on the main thread, as the real SDK's do.
package cn.jiguang.verifysdk.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.UUID;

public class JVerificationInterface {

    private static final String TAG = "JVerification";

    private static boolean debugMode = false;
    private static boolean initSuccess = false;

    public static void setDebugMode(boolean debug) {
        debugMode = debug;
    }

    public static void init(Context context, int timeout, final RequestCallback<String> callback) {
        post(new Runnable() {
            @Override
            public void run() {
                initSuccess = true;
                log("init success");
                callback.onResult(8000, "init success");
            }
        });
    }

    public static boolean isInitSuccess() {
        return initSuccess;
    }

    /**
     * Always true here; the real SDK checks whether the network environment allows verification.
     */
    public static boolean checkVerifyEnable(Context context) {
        return true;
    }

    public static void preLogin(Context context, int timeout, final PreLoginListener listener) {
        post(new Runnable() {
            @Override
            public void run() {
                log("preLogin success");
                listener.onResult(7000, "preLogin success");
            }
        });
    }

    public static void setCustomUIWithConfig(JVerifyUIConfig uiConfig) {
    }

    /**
     * No authorization page is shown, unlike the real SDK, where the user must confirm on one;
     * settings are ignored.
     */
    public static void loginAuth(Context context, LoginSettings settings, final VerifyListener listener) {
        final String token = "jv-" + UUID.randomUUID();
        post(new Runnable() {
            @Override
            public void run() {
                log("loginAuth success");
                listener.onResult(6000, token, "CM");
            }
        });
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    private static void log(String msg) {
        if (debugMode) {
            Log.d(TAG, msg);
        }
    }
}
