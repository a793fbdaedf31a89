/*
 * Enum singleton that holds the one DefaultMQTTService; only the first init call creates it, using
 * the application context, and get returns null until then.
 */
package com.talrator.mysdk.core.net.mqtt;

import android.content.Context;

import java.util.List;

public enum MqttServiceManager {
    INSTANCE;

    private DefaultMQTTService mService = null;

    public void init(Context context, List<String> brokerAddresses) {
        if (mService == null) {
            mService = new DefaultMQTTService();
            mService.init(context.getApplicationContext(), brokerAddresses);
        }
    }

    public MQTTService get() {
        return mService;
    }
}
