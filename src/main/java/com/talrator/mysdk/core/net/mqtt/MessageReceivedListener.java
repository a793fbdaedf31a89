package com.talrator.mysdk.core.net.mqtt;

public interface MessageReceivedListener {

    void onFailure(String error);

    /**
     * Gets the whole raw message as received.
     */
    void onMessageReceived(String message);
}
