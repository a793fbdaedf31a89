/*
 * Declares the MQTT operations the SDK uses: shutdown, topic subscription, publishing with an
 * optional reply listener tied to a request id, and push listeners registered per topic and order
 * id.
 */
package com.talrator.mysdk.core.net.mqtt;

import com.talrator.mysdk.core.util.Callback;
import com.talrator.mysdk.core.util.ErrorResponse;

public interface MQTTService {
    String getClientId();

    void shutdown();
    void removePushMessageListener(String topic, String orderId);
    void addPushMessageListener(String topic, String orderId, MessageReceivedListener listener);
    void publish(String topic, String message, String requestId, MessageReceivedListener listener, final Callback<Void, ErrorResponse> successCallback);
    void subscribe(String topic, final Callback<String, ErrorResponse> successCallback);
    void unsubscribe(String topic);
}
