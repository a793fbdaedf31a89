/*
 * Runs one session handshake with the server and hands the result to the MQTT, billing, login,
 * server-time, crash and analytics components. initializeSession builds the request from stored
 * preferences and moves state from UNINITIALIZED to INITIALIZING. A successful response with
 * broker addresses sets INITIALIZED and notifies listeners. A failure or an empty broker list
 * returns state to UNINITIALIZED, so a later call can retry. Listeners registered after success
 * are called at once.
 */
package com.talrator.mysdk.core.settings;

import android.content.Context;

import androidx.annotation.Nullable;

import com.talrator.mysdk.core.analytics.AnalyticsManager;
import com.talrator.mysdk.core.billing.BillerManager;
import com.talrator.mysdk.core.crash.CrashManager;
import com.talrator.mysdk.core.log.Logger;
import com.talrator.mysdk.core.net.BillingService;
import com.talrator.mysdk.core.net.InitService;
import com.talrator.mysdk.core.net.LoginService;
import com.talrator.mysdk.core.net.mqtt.MQTTService;
import com.talrator.mysdk.core.net.mqtt.MqttServiceManager;
import com.talrator.mysdk.core.util.Callback;
import com.talrator.mysdk.core.util.ErrorResponse;

import java.util.ArrayList;
import java.util.List;

public enum SessionInitManager {

    INSTANCE;

    private static final Logger log = Logger.getLogger(SessionInitManager.class);

    public enum State {
        INITIALIZED, INITIALIZING, UNINITIALIZED
    }

    public interface SessionInitListener {
        void onSessionInit();
        void onFailure();
    }

    /**
     * Guards initializeSession: calls made while INITIALIZING or INITIALIZED do nothing.
     */
    private State state = State.UNINITIALIZED;

    /**
     * Set from every response that reaches onResponse, even one then rejected for having no
     * brokers; null before any response.
     */
    private String sessionId;

    /**
     * Listeners stay registered after notification and are called again on each later outcome, for
     * example onFailure, then onSessionInit after a retry.
     */
    private final List<SessionInitListener> listeners = new ArrayList<>();

    public void initializeSession(final Context context) {

        if (state == State.UNINITIALIZED) {
            state = State.INITIALIZING;

            // Each field falls back to its Config default when the preference is absent.
            InitService.SessionInitRequest request = new InitService.SessionInitRequest(
                    Settings.INSTANCE.getPrefs().getString(Config.INSTALLATION_ID.key(), Config.INSTALLATION_ID.defValue() + ""),
                    Settings.INSTANCE.getPrefs().getLong(Config.INSTALLATION_TIME.key(), (Long) Config.INSTALLATION_TIME.defValue()),
                    Settings.INSTANCE.getPrefs().getString(Config.APP_ID.key(), Config.APP_ID.defValue() + ""),
                    Settings.INSTANCE.getPrefs().getInt(Config.GAME_VERSION_CODE.key(), (Integer) Config.GAME_VERSION_CODE.defValue()),
                    Settings.INSTANCE.getPrefs().getString(Config.GAME_VERSION_NAME.key(), Config.GAME_VERSION_NAME.defValue() + ""),
                    Settings.INSTANCE.getPrefs().getString(Config.MYSDK_VERSION.key(), Config.MYSDK_VERSION.defValue() + ""),
                    Settings.INSTANCE.getPrefs().getString(Config.CHANNEL_ID.key(), Config.CHANNEL_ID.defValue() + "")
            );

            InitService.INSTANCE.initializeSession(request, new Callback<InitService.SessionInitResponse, ErrorResponse>() {
                @Override
                public void onResponse(InitService.SessionInitResponse response) {
                    log.i("MySDK_Common", "Received sessionInit data: " + response.toString());

                    sessionId = response.getSessionId();
                    
                    // An empty broker list counts as failure, and none of the services below are
                    // started.
                    if (!response.getBrokerAddresses().isEmpty()) {
                        /* Start MQTTService */
                        MqttServiceManager.INSTANCE.init(context, response.getBrokerAddresses());

                        /* Initialize BillingService */
                        BillingService.INSTANCE.initialize(context,response.getSessionId());
                        BillerManager.INSTANCE.initialize(context);

                        /* Initialize LoginService */
                        LoginService.INSTANCE.initialize(context, response.getSessionId());

                        ServerTime.initialize(response.getServerTimestamp());

                        if (response.getAnalyticsUrl() != null && !response.getAnalyticsUrl().isEmpty()) {
                            // The crash report URL is set whenever an analytics URL is present,
                            // whatever the ENABLE_ANALYTICS_SYSTEM preference checked next says.
                            CrashManager.INSTANCE.setCrashReportUrl(response.getAnalyticsUrl() + "/api/v1/crash/new");
                        }
                        
                        /* Initialize AnalyticsManager */
                        if(response.getAnalyticsUrl() != null && !response.getAnalyticsUrl().isEmpty()
                                && Settings.INSTANCE.getPrefs().getBoolean(Config.ENABLE_ANALYTICS_SYSTEM.key(), (Boolean) Config.ENABLE_ANALYTICS_SYSTEM.defValue())) {
                            AnalyticsManager.INSTANCE.onSessionStarted(
                                    response.getSessionId(),
                                    response.getAnalyticsUrl() + "/api/v1/analytics/new",
                                    response.getServerTimestamp()
                            );
                        }

                        // State becomes INITIALIZED only after every service above has started;
                        // listeners are then notified in registration order.
                        state = State.INITIALIZED;

                        for (SessionInitListener sl : listeners) {
                            sl.onSessionInit();
                        }

                    } else {
                        // Sends the missing-brokers case down the same onFailure path, with code
                        // -1, which resets state to UNINITIALIZED and notifies listeners of
                        // failure.
                        onFailure(new ErrorResponse(-1, "No broker urls received from server."));
                    }
                }

                @Override
                public void onFailure(ErrorResponse response) {
                    log.e("MySDK_Common", "Failed to initialize session: " + response.toString());
                    state = State.UNINITIALIZED;
                    
                    for (SessionInitListener sl : listeners) {
                        sl.onFailure();
                    }
                }
            });
        }
    }

    /**
     * A listener added while INITIALIZED is called immediately and also stays registered. One
     * added earlier waits for the outcome. Adding the same listener twice gives two calls per
     * event.
     */
    public void registerSessionInitListener(SessionInitListener listener) {
        listeners.add(listener);

        if (state == State.INITIALIZED) {
            listener.onSessionInit();
        }
    }

    public State getState() {
        return state;
    }

    @Nullable
    public String getSessionId() {
        return sessionId;
    }

    /**
     * Stops only the MQTT service, if the manager holds one. State and sessionId are left
     * unchanged, so after a successful session initializeSession still does nothing.
     */
    public void shutdownSession() {
        MQTTService mqttService = MqttServiceManager.INSTANCE.get();
        
        if (mqttService != null) {
            mqttService.shutdown();
        }
    }
}
