/*
 * Sets up the Jiguang verification SDK in two stages. create only switches the SDK's debug mode
 * from the aurora_debug meta-data flag. initialize, called later on demand, starts the SDK and on
 * success chains into preLogin, and the outcome is reported through one callback. The static
 * initialized flag is shared across instances and lets callers skip initialize once it has
 * succeeded.
 */
package com.talrator.plugins.aurora;

import android.content.Context;

import androidx.annotation.NonNull;

import cn.jiguang.verifysdk.api.JVerificationInterface;
import cn.jiguang.verifysdk.api.PreLoginListener;
import cn.jiguang.verifysdk.api.RequestCallback;

import com.talrator.mysdk.core.app.ForegroundActivityHolderInitializer;
import com.talrator.mysdk.core.log.Logger;
import com.talrator.mysdk.core.plugin.Initializer;
import com.talrator.mysdk.core.util.Callback;
import com.talrator.mysdk.core.util.ErrorResponse;
import com.talrator.mysdk.core.util.MetaDataReader;

import java.util.ArrayList;
import java.util.List;

public class AuroraInit implements Initializer<AuroraInit> {
    private static final int AURORA_INIT_SUCCESS = 8000;
    private final static Logger logger = Logger.getLogger(AuroraInit.class);
    /**
     * Set only when init reports AURORA_INIT_SUCCESS and never cleared, so it stays true even if
     * the following preLogin check fails.
     */
    private static boolean initialized = false;

    @Override
    @NonNull public AuroraInit create(@NonNull final Context context) {
        // Defaults to false when the meta-data entry is absent.
        boolean aurora_debug = MetaDataReader.getBoolean(context, "aurora_debug", false);
        logger.i("MySDK_Login",  "AuroraInit, aurora_debug:" + (aurora_debug ? "yes" : "no"));
        JVerificationInterface.setDebugMode(aurora_debug);
        return this;
    }

    public static boolean isInitialized() {
        return initialized;
    }

    public static void initialize(Context context, Callback<Void, ErrorResponse> callback) {
        JVerificationInterface.init(context, 5000, new RequestCallback<String>() {
            @Override
            public void onResult(int code, String result) {
                logger.i("MySDK_Login", "Aurora Init onResult: code = " + code + ",msg = " + result);
                // Only code 8000 counts as success. Any other code goes straight to onFailure, and
                // preLogin is not attempted.
                if (code == AURORA_INIT_SUCCESS) {
                    initialized = true;
                    preLogin(context, callback);
                } else {
                    callback.onFailure(new ErrorResponse(code, "Aurora init error, msg: " + result));
                }
            }
        });
    }

    public static void preLogin(Context context, Callback<Void, ErrorResponse> callback) {
        if (JVerificationInterface.checkVerifyEnable(context)) {
            JVerificationInterface.preLogin(context, 5000, new PreLoginListener() {
                @Override
                public void onResult(int code, String msg) {
                    logger.i("MySDK_Login", "Aurora preLogin, code:" + code + ",msg:" + msg);
                    // Reports success whatever code preLogin returned; the code is only logged.
                    callback.onResponse(null);
                }
            });
        } else {
            logger.w("MySDK_Login", "Aurora preLogin, network env not ok for preLogin");
            // The value -1 marks this local environment check; it is not a code returned by the
            // SDK.
            callback.onFailure(new ErrorResponse(-1, "Aurora preLogin, network env not ok for preLogin"));
        }
    }

    @Override
    @NonNull public List<Class<? extends Initializer<?>>> dependencies() {
        List<Class<? extends Initializer<?>>> dependencies = new ArrayList<>();
        dependencies.add(ForegroundActivityHolderInitializer.class);
        return dependencies;
    }
}
