/*
 * Runs a vendor login over MQTT and delivers a ServerLoginResult or an ErrorResponse. initialize()
 * must run first to pick up the shared MQTTService. getOrVerifyToken() then subscribes to this
 * client's player topic, and only after the subscription succeeds does it publish a vendor_login
 * request tagged with a fresh request id. The reply passed to the publish listener is checked
 * against that id and parsed into a player id, vendor parameters and verification data. A 10 s
 * timer on the main thread reports TIMED_OUT. Every other outcome cancels that timer before
 * reporting, and the reply handlers return early once it is cancelled.
 */
package com.talrator.mysdk.core.net;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import com.talrator.mysdk.api.security.Verification;
import com.talrator.mysdk.core.app.ForegroundActivityExecutor;
import com.talrator.mysdk.core.log.Logger;
import com.talrator.mysdk.core.login.LoginData;
import com.talrator.mysdk.core.login.LoginErrorCode;
import com.talrator.mysdk.core.login.ServerLoginResult;
import com.talrator.mysdk.core.net.mqtt.MQTTService;
import com.talrator.mysdk.core.net.mqtt.MessageReceivedListener;
import com.talrator.mysdk.core.net.mqtt.MqttServiceManager;
import com.talrator.mysdk.core.settings.Config;
import com.talrator.mysdk.core.settings.Settings;
import com.talrator.mysdk.core.util.Callback;
import com.talrator.mysdk.core.util.CancelableRunnable;
import com.talrator.mysdk.core.util.ErrorResponse;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public enum LoginService {
    INSTANCE;

    private final static Logger logger = Logger.getLogger(LoginService.class);

    /**
     * Milliseconds before timeoutRunnable fires. The limit covers subscribing, publishing and
     * waiting for the reply together.
     */
    private static final int SUBSCRIPTION_TIMEOUT_MS = 10000;

    private static final String LOG_TAG = "MySDK_Login";

    /**
     * Bound to the main looper, so the timeout task is posted to the main thread.
     */
    private final Handler handler;

    private MQTTService mqttService;

    /**
     * Set only by initialize().
     */
    private String sessionId;

    /**
     * False until initialize() runs. While it is false, getOrVerifyToken() fails at once with
     * AUTHENTICATION_FAILED.
     */
    private boolean initialized;

    LoginService() {
        this.handler = new Handler(Looper.getMainLooper());
        this.initialized = false;
    }

    /**
     * Can be called again to replace the session id and pick up the current MQTTService from
     * MqttServiceManager.
     */
    public void initialize(final Context context, String sessionId) {
        this.sessionId = sessionId;
        this.mqttService = MqttServiceManager.INSTANCE.get();
        this.initialized = true;
    }

    public void getOrVerifyToken(final LoginData loginData,
                                 final Callback<ServerLoginResult, ErrorResponse> callback) {

        // Returns before mqttService is touched, since it is still unset before initialize().
        if (!initialized) {
            logger.e(LOG_TAG, "LoginService, not initialized");
            callback.onFailure(new ErrorResponse(LoginErrorCode.AUTHENTICATION_FAILED.getErrCode(),
                    "vendor_login failed: LoginService has not been initialized!"));
            return;
        }

        // Fills the "players/%s" pattern with the MQTT client id, e.g. client "c1" gives
        // "players/c1".
        final String serverResponseTopic = String.format(Topic.PLAYER.getName(), mqttService.getClientId());
        // 32 hex characters. The same id goes into the request body and is passed to publish, and
        // the reply handler compares the reply's request_id against it.
        final String requestId = UUID.randomUUID().toString().replace("-", "");

        final CancelableRunnable timeoutRunnable = new CancelableRunnable(new Runnable() {
            @Override
            public void run() {
                // The TIMED_OUT failure is delivered through
                // ForegroundActivityExecutor.executeInActivity, not directly on the handler
                // thread.
                ForegroundActivityExecutor.INSTANCE.executeInActivity(new ForegroundActivityExecutor.Task() {
                    @Override
                    public void execute(Activity activity) {
                        callback.onFailure(new ErrorResponse(LoginErrorCode.TIMED_OUT.getErrCode(), "Timed out"));
                    }
                });
            }
        });
        // Armed before subscribing, so the limit also covers a subscription that never answers.
        this.handler.postDelayed(timeoutRunnable, SUBSCRIPTION_TIMEOUT_MS);

        mqttService.subscribe(
                serverResponseTopic,
                new Callback<String, ErrorResponse>() {
                    @Override
                    public void onResponse(String response) {
                        logger.i(LOG_TAG, "Subscribed to topic successfully: " + response);

                        // Another outcome may already have cancelled the timer, and in that case
                        // nothing is published.
                        if (timeoutRunnable.isCancelled()) {
                            return;
                        }

                        final JSONObject vendorPayloadJson = loginData.getVendorPayloadJson();
                        final String vendorName = loginData.getVendorName();
                        try {
                            // Falls back to the configured default, turned into a string, when no
                            // installation id is stored.
                            final String installationLong = Settings.INSTANCE.getPrefs().getString(Config.INSTALLATION_ID.key(),
                                    Config.INSTALLATION_ID.defValue() + "");

                            final JSONObject vendorLoginRequestJson = new JSONObject()
                                    .put("vendor", vendorName)
                                    .put("vendor_payload", vendorPayloadJson)
                                    .put("request_id", requestId)
                                    .put("installation_long", installationLong);

                            mqttService.publish(
                                    Topic.VENDOR_LOGIN.getName(),
                                    vendorLoginRequestJson.toString(),
                                    requestId,
                                    new MessageReceivedListener() {
                                        @Override
                                        public void onFailure(String error) {
                                            logger.e(LOG_TAG, "onFailure() error: " + error);
                                            // Transport errors are ignored once the attempt has
                                            // already ended.
                                            if (timeoutRunnable.isCancelled()) {
                                                return;
                                            }
                                            timeoutRunnable.cancel();
                                            callback.onFailure(new ErrorResponse(LoginErrorCode.NETWORK_ERROR.getErrCode(), error));
                                        }

                                        @Override
                                        public void onMessageReceived(String message) {
                                            logger.i(LOG_TAG, "Received message " + message);

                                            if (timeoutRunnable.isCancelled()) {
                                                return;
                                            }

                                            // Cancelled before parsing, so after the first message
                                            // gets past the check above, later messages return at
                                            // the top.
                                            timeoutRunnable.cancel();

                                            try {
                                                final JSONObject jsonResponse = new JSONObject(message);
                                                // request_id and payload are both read before the
                                                // ids are compared, so a message missing either one
                                                // ends in AUTHENTICATION_FAILED.
                                                final String requestIdInResponseJson = jsonResponse.getString("request_id");
                                                final JSONObject payload = jsonResponse.getJSONObject("payload");

                                                if (requestIdInResponseJson.equals(requestId)) {
                                                    // optString returns "" for a missing event_type, so
                                                    // only an explicit "error" takes this branch, which
                                                    // passes the raw message on with code -1.
                                                    if ("error".equals(jsonResponse.optString("event_type"))) {
                                                        logger.e(LOG_TAG, "Error json received");
                                                        callback.onFailure(new ErrorResponse(-1, message));
                                                    } else if (payload.getBoolean("success")) {
                                                        final String playerId = payload.getString("talrator_player_id");

                                                        final JSONObject vendorParams = payload.getJSONObject("vendor_params");
                                                        final JSONObject verificationDataJson = payload.getJSONObject("verification_data");

                                                        // kid, payload and signature are all required, and
                                                        // any missing one throws into the catch below.
                                                        final String kid = verificationDataJson.getString("kid");
                                                        final String verificationPayload = verificationDataJson.getString("payload");
                                                        final String signature = verificationDataJson.getString("signature");

                                                        final Verification verificationData = new Verification(kid, verificationPayload, signature);

                                                        final ServerLoginResult result = new ServerLoginResult(
                                                                playerId,
                                                                vendorParams,
                                                                verificationData);

                                                        callback.onResponse(result);
                                                    } else {
                                                        logger.e(LOG_TAG, "Json response is not successful");
                                                        callback.onFailure(new ErrorResponse(LoginErrorCode.AUTHENTICATION_FAILED.getErrCode(), "Json response is not successful"));
                                                    }

                                                } else {
                                                    logger.e(LOG_TAG, "requestId in response json is not same as requestId in request json");
                                                }

                                            } catch (JSONException e) {
                                                logger.e(LOG_TAG, "vendor_login failed:" + e.toString());
                                                callback.onFailure(new ErrorResponse(LoginErrorCode.AUTHENTICATION_FAILED.getErrCode(), "vendor_login failed to parse response JSON: " + e.toString()));
                                            }
                                        }
                                    },
                                    new Callback<Void, ErrorResponse>() {
                                        @Override
                                        public void onResponse(Void response) {
                                            logger.i(LOG_TAG, "vendor_login: publish successfully");
                                        }

                                        @Override
                                        public void onFailure(ErrorResponse error) {
                                            logger.e(LOG_TAG, "vendor_login failed:" + error.toString());
                                            // A failed publish also ends the attempt, passing the
                                            // MQTT error on unchanged.
                                            timeoutRunnable.cancel();
                                            callback.onFailure(error);
                                        }
                                    });

                        } catch (JSONException e) {
                            logger.e(LOG_TAG, e.toString());
                            // Building the request failed, so the timer is cancelled and the
                            // attempt ends with AUTHENTICATION_FAILED before anything is
                            // published.
                            timeoutRunnable.cancel();
                            callback.onFailure(new ErrorResponse(LoginErrorCode.AUTHENTICATION_FAILED.getErrCode(), "Failed to create login verification request json: " + e.toString()));
                        }
                    }

                    @Override
                    public void onFailure(ErrorResponse error) {
                        logger.e(LOG_TAG, "vendor_login failed:" + error.toString());
                        // A subscription failure ends the attempt before anything is published,
                        // passing the error on unchanged.
                        timeoutRunnable.cancel();
                        callback.onFailure(error);
                    }
                });
    }

    /**
     * The payload's detail field holds JSON as a string, so it is parsed a second time before
     * being wrapped in ErrorEventPayload. kind, request_id and event_type are required at the top
     * level, and a missing one throws JSONException to the caller.
     */
    @NonNull
    private BackendEvent<ErrorEventPayload> parseErrorJSON(JSONObject jsonResponse) throws JSONException {
        // Extract payload JSON info

        final JSONObject payload = jsonResponse.getJSONObject("payload");
        final JSONObject detail = new JSONObject(payload.getString("detail"));

        ErrorEventPayload payloadPojo = new ErrorEventPayload(detail);

        return new BackendEvent<>(
                jsonResponse.getString("kind"),
                jsonResponse.getString("request_id"),
                jsonResponse.getString("event_type"),
                payloadPojo);
    }

    /**
     * VENDOR_LOGIN is used as it stands, while PLAYER is a String.format pattern that takes one
     * argument, the client id.
     */
    private enum Topic {
        VENDOR_LOGIN("vendor_login"),
        PLAYER("players/%s");

        private final String name;

        Topic(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }
}
