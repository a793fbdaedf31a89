/*
 * Runs one request and reply with the backend over the shared MQTT session. send starts a
 * ten-second timer on the main thread and subscribes to the player's topic. It then adds a
 * request_id to the request, publishes it and turns the reply into a payload or an ErrorResponse.
 * Every path, the timer included, ends in a Request object, whose first outcome wins while later
 * ones are dropped, so the caller's callback runs once.
 */
package com.talrator.mysdk.core.net;

import android.os.Handler;
import android.os.Looper;

import com.talrator.mysdk.core.log.LogTag;
import com.talrator.mysdk.core.log.Logger;
import com.talrator.mysdk.core.net.mqtt.MQTTService;
import com.talrator.mysdk.core.net.mqtt.MessageReceivedListener;
import com.talrator.mysdk.core.net.mqtt.MqttServiceManager;
import com.talrator.mysdk.core.util.Callback;
import com.talrator.mysdk.core.util.ErrorResponse;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One request/reply with the backend over MQTT, the way LoginService does it: subscribe to
 * players/<client id>, publish the request with a request_id, wait for the matching reply.
 * The callback gets the reply's payload, or exactly one failure (no session, MQTT error, error
 * reply with the code and text of its detail, timeout).
 */
public final class BackendRequest {

    private static final Logger logger = Logger.getLogger(BackendRequest.class);

    /**
     * Covers subscribe, publish and reply together.
     */
    private static final int TIMEOUT_MS = 10000;

    private static final String PLAYER_TOPIC = "players/%s";

    /**
     * Posting to the main looper makes the timeout run on the main thread, and finish() removes
     * the pending timer through this same handler.
     */
    private static final Handler handler = new Handler(Looper.getMainLooper());

    private BackendRequest() {

    }

    /**
     * request holds the topic's fields; request_id is added here.
     */
    public static void send(final String topic, final JSONObject request, final Callback<JSONObject, ErrorResponse> callback) {
        final MQTTService mqttService = MqttServiceManager.INSTANCE.get();
        // Without a session the call fails at once and no timer is started, so nothing else fires
        // for this request.
        if (mqttService == null) {
            callback.onFailure(new ErrorResponse(-1, topic + ": no server session"));
            return;
        }

        // Dropping the dashes leaves a 32-character hex id, which publish gets so that the reply
        // can be matched to this request.
        final String requestId = UUID.randomUUID().toString().replace("-", "");
        final Request pending = new Request(callback);
        // The timer starts before subscribing, so a subscribe or publish that never answers still
        // ends in a timeout after 10000 ms.
        handler.postDelayed(pending, TIMEOUT_MS);

        // With a client id of, say, abc, the reply topic is players/abc.
        mqttService.subscribe(String.format(PLAYER_TOPIC, mqttService.getClientId()), new Callback<String, ErrorResponse>() {
            @Override
            public void onResponse(String subscribedTopic) {
                // If the timer or an earlier failure has already finished the request, nothing is
                // published.
                if (pending.finished) {
                    return;
                }
                try {
                    // The id is written into the caller's own JSONObject, which is then serialized
                    // for publishing.
                    request.put("request_id", requestId);
                } catch (JSONException e) {
                    pending.fail(new ErrorResponse(-1, topic + ": " + e));
                    return;
                }
                logger.i(LogTag.COMMON, "Sending " + topic + " request " + requestId);
                mqttService.publish(topic, request.toString(), requestId, new MessageReceivedListener() {
                    @Override
                    public void onFailure(String error) {
                        pending.fail(new ErrorResponse(-1, topic + ": " + error));
                    }

                    @Override
                    public void onMessageReceived(String message) {
                        logger.i(LogTag.COMMON, "Received " + topic + " reply " + message);
                        try {
                            JSONObject reply = new JSONObject(message);
                            // An absent detail gives an empty string, which new JSONObject
                            // rejects, so such an error reply ends as a parse failure.
                            if ("error".equals(reply.optString("event_type"))) {
                                // detail is a JSON string: {"code":N,"errors":"text"}
                                JSONObject detail = new JSONObject(reply.getJSONObject("payload").optString("detail"));
                                // A detail without code fails with -1, and one without errors uses
                                // the whole raw reply as the message.
                                pending.fail(new ErrorResponse(detail.optInt("code", -1), detail.optString("errors", message)));
                            } else {
                                pending.succeed(reply.getJSONObject("payload"));
                            }
                        } catch (JSONException e) {
                            pending.fail(new ErrorResponse(-1, topic + ": cannot parse reply: " + e));
                        }
                    }
                }, new Callback<Void, ErrorResponse>() {
                    @Override
                    public void onResponse(Void response) {
                        logger.i(LogTag.COMMON, topic + ": published");
                    }

                    @Override
                    public void onFailure(ErrorResponse error) {
                        pending.fail(error);
                    }
                });
            }

            @Override
            public void onFailure(ErrorResponse error) {
                pending.fail(error);
            }
        });
    }

    /**
     * Delivers the first outcome only; running it is the timeout.
     */
    private static class Request implements Runnable {

        private final Callback<JSONObject, ErrorResponse> callback;

        /**
         * volatile lets the subscribe callback read the flag without taking the lock.
         */
        private volatile boolean finished = false;

        Request(Callback<JSONObject, ErrorResponse> callback) {
            this.callback = callback;
        }

        @Override
        public void run() {
            fail(new ErrorResponse(-1, "Timed out"));
        }

        void succeed(JSONObject payload) {
            if (finish()) {
                callback.onResponse(payload);
            }
        }

        void fail(ErrorResponse error) {
            if (finish()) {
                callback.onFailure(error);
            }
        }

        /**
         * Synchronized so that a reply and the timer racing on different threads cannot both win;
         * the winner also cancels the timer.
         */
        private synchronized boolean finish() {
            if (finished) {
                return false;
            }
            finished = true;
            handler.removeCallbacks(this);
            return true;
        }
    }
}
