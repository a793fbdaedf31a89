package com.talrator.mysdk.core.net.mqtt;

import androidx.annotation.NonNull;

/**
 * Routes incoming MQTT messages to the listener of the request they answer, or of the order a
 * push is about.
 */
public interface MqttMessageHandler {

    void handle(@NonNull String message);

    /**
     * Fails every waiting listener with the error and forgets them all.
     */
    void reset(String error);

    void removePushMessageListener(String topic, String orderId);

    void addRequestListener(@NonNull String requestId, @NonNull MessageReceivedListener listener);

    void addPushMessageListener(@NonNull String topic, @NonNull String orderId, @NonNull MessageReceivedListener listener);
}
