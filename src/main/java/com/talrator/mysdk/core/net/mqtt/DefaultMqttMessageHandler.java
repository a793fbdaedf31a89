/*
 * Matches incoming MQTT message strings to one-shot listeners held in two maps: request listeners
 * keyed by request id and push listeners keyed by order id. handle tries the request map first,
 * using the message's request_id, and falls back to the push map only when that match fails. Push
 * messages match only for the payment-confirmation event, whose nested base64 payload carries the
 * receipt_id used as the order id. A matched listener is removed before it is called, and reset
 * fails and clears every listener in both maps.
 */
package com.talrator.mysdk.core.net.mqtt;

import android.util.Base64;

import androidx.annotation.NonNull;

import com.talrator.mysdk.core.log.Logger;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class DefaultMqttMessageHandler implements MqttMessageHandler  {

    private static final Logger logger = Logger.getLogger(DefaultMqttMessageHandler.class);
    /**
     * Filled by publish after a successful send; each entry is removed by its first reply or by
     * reset.
     */
    private final Map<String, MessageReceivedListener> mRequestListeners = new HashMap<>();
    /**
     * The topic passed to add or remove is not stored, so the same order id under two topics
     * shares one entry, and the later listener replaces the earlier one.
     */
    private final Map<String, MessageReceivedListener> mPushMessageListeners = new HashMap<>();

    public DefaultMqttMessageHandler() {
    }

    @Override
    public void handle(@NonNull String message) {
        // A message without request_id makes handleRequestMessage throw and log an error before
        // the push path is tried, so push messages log that error too.
        if (!handleRequestMessage(message) && !handlePushMessage(message)) {
            logger.w("MySDK_Common","handle() message isn't handled");
        }
    }

    @Override
    public void reset(String error) {
        logger.i("MySDK_Common","reset() request listeners:" + mRequestListeners.size() + " push message listeners:" + mPushMessageListeners.size());

        // Listeners hear of the failure before both maps are cleared.
        for (MessageReceivedListener listener : mRequestListeners.values()) {
            listener.onFailure(error);
        }

        for (MessageReceivedListener listener : mPushMessageListeners.values()) {
            listener.onFailure(error);
        }

        mRequestListeners.clear();
        mPushMessageListeners.clear();
    }

    @Override
    public void removePushMessageListener(String topic, String orderId) {
        mPushMessageListeners.remove(orderId);
    }

    @Override
    public void addRequestListener(@NonNull String requestId, @NonNull MessageReceivedListener listener) {
        mRequestListeners.put(requestId, listener);
    }

    @Override
    public void addPushMessageListener(@NonNull String topic, @NonNull String orderId, @NonNull MessageReceivedListener listener) {
        mPushMessageListeners.put(orderId, listener);
    }

    private boolean handleRequestMessage(String message) {
        try {
            JSONObject jsonObject = new JSONObject(message);
            String requestId = jsonObject.getString("request_id");

            // remove both looks up and unregisters, so a second reply with the same request id
            // finds no listener.
            MessageReceivedListener listener = mRequestListeners.remove(requestId);

            if (listener != null) {
                listener.onMessageReceived(message);
                return true;
            } else {
                logger.w("MySDK_Common","handleRequestMessage() Warning! no listener found for request: " + requestId + " ignoring");
                return false;
            }
        } catch (Exception e) {
            logger.e("MySDK_Common","handleRequestMessage() Exception: " + e.getMessage());
        }

        return false;
    }

    private boolean handlePushMessage(String message) {
        try {
            JSONObject jsonObject = new JSONObject(message);

            String eventType = jsonObject.getString("event_type");

            if (eventType.equals("payment-confirmation")) {
                String base64Payload = jsonObject.getJSONObject("payload").getString("payload");
                // Decoded with Base64.DEFAULT and made into a string with the platform default
                // charset. Example: an inner JSON of {"receipt_id":"R1"} selects the listener
                // registered for order id R1.
                String decodedPayload = new String(Base64.decode(base64Payload, Base64.DEFAULT));
                logger.i("MySDK_Common","handlePushMessage() decoded payload: " + decodedPayload);

                jsonObject = new JSONObject(decodedPayload);
                String orderId = jsonObject.getString("receipt_id");

                if(orderId != null) {
                    MessageReceivedListener listener = mPushMessageListeners.remove(orderId);
                    if (listener != null) {
                        // The listener receives the original outer message, not the decoded inner
                        // payload.
                        listener.onMessageReceived(message);
                        return true;
                    } else {
                        logger.w("MySDK_Common","handlePushMessage() Warning! no listener found for order: " + orderId + " ignoring");
                        return false;
                    }
                }
            }
        } catch (Exception e) {
            logger.e("MySDK_Common","handlePushMessage() Exception: " + e.getMessage());
        }
        return false;
    }
}
