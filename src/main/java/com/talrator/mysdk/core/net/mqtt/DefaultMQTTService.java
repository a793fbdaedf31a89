/*
 * Keeps one Paho Android MQTT client, connects it lazily, and passes incoming payloads to a
 * DefaultMqttMessageHandler that matches them to waiting listeners. init makes a client id once
 * and builds the client from broker addresses; publish and subscribe connect first when needed and
 * then call themselves again from the connect success listener. On connection loss the cached
 * topic list and every handler listener are dropped. reconnect then fetches a fresh broker list
 * over HTTP and builds a new client with the same id, which stays unconnected until the next
 * publish or subscribe. While that fetch runs, connect fails at once.
 */
package com.talrator.mysdk.core.net.mqtt;

import android.content.Context;

import com.talrator.mysdk.core.log.Logger;
import com.talrator.mysdk.core.net.HttpCaller;
import com.talrator.mysdk.core.net.HttpResponse;
import com.talrator.mysdk.core.net.InitService;
import com.talrator.mysdk.core.util.Callback;
import com.talrator.mysdk.core.util.ErrorResponse;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.eclipse.paho.android.service.MqttAndroidClient;
import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.json.JSONArray;
import org.json.JSONObject;

public class DefaultMQTTService implements MQTTService {

    private static final Logger logger = Logger.getLogger(DefaultMQTTService.class);

    /**
     * Replaced by createClient after each successful broker refetch, so init must run before
     * publish, subscribe, unsubscribe, getClientId or shutdown, which all read it.
     */
    private MqttAndroidClient client;
    private MqttConnectOptions options;
    /**
     * Topics confirmed as subscribed on the current connection; subscribe skips the broker for
     * these, and connectionLost empties the list so they are subscribed again later.
     */
    private final List<String> mTopics = new ArrayList<>();
    /**
     * Shared by every client this service builds; on connection loss, reset fails all of its
     * listeners and clears them.
     */
    private final MqttMessageHandler mMqttMessageHandler = new DefaultMqttMessageHandler();
    private final List<String> serverUrls = new ArrayList<>();
    private Context mContext;
    /**
     * Set from the start of reconnect until the broker fetch reports back, success or failure;
     * connect fails fast while it is set.
     */
    private boolean mReconnecting = false;
    /**
     * Generated once in init and reused by every client createClient builds, so getClientId
     * returns the same value across reconnects.
     */
    private String mClientId = null;

    /**
     * Needs a non-empty address list, because createClient uses the first entry as the client's
     * URI; the context is kept for building later clients.
     */
    public void init(Context context, List<String> brokerAddresses) {
        mContext = context;
        mClientId = UUID.randomUUID().toString();
        createClient(brokerAddresses);
    }

    private void createClient(List<String> brokerAddresses) {
        if (client != null) {
            // Drops the old connection before its client is replaced; it does nothing if the
            // connection is already down, as after connectionLost.
            disconnect();
            // The replaced client gives up its service binding and receivers. It is not closed:
            // a new client with the same broker and id shares its connection in the service.
            client.unregisterResources();
            client = null;
        }
        // Cleared so that a refetched list replaces the previous URIs instead of extending them.
        serverUrls.clear();
        for(String address : brokerAddresses){
            serverUrls.add("tcp://" + address);
        }
        options = new MqttConnectOptions();
        options.setServerURIs(serverUrls.toArray(new String[0]));
        // Throws if the address list was empty; reconnect checks the size before it calls here.
        client = new MqttAndroidClient(mContext, serverUrls.get(0), mClientId);
        client.setCallback(new MqttCallbackExtended() {
            @Override
            public void connectComplete(boolean reconnect, String url) {
                logger.i("MySDK_Common", "connectComplete: " + reconnect + ", " + url);
            }

            @Override
            public void connectionLost(Throwable throwable) {
                logger.e("MySDK_Common", "Connection lost: " + throwable);
                // Cleared so that later subscribe calls go to the broker again instead of trusting
                // entries from the lost connection.
                mTopics.clear();
                // Every pending request and push listener receives this error and is removed.
                mMqttMessageHandler.reset("MQTT broker connection error");
                // Only fetches new addresses and builds a new client; the actual connect happens
                // on the next publish or subscribe.
                reconnect();
            }

            @Override
            public void messageArrived(String topic, MqttMessage message) throws Exception {
                logger.i("MySDK_Common", "Message arrived:\n\tTopic: " + topic + "\n\tMessage: " + message);
                // The payload bytes become a string through the platform default charset, while
                // publish encodes with UTF-8.
                mMqttMessageHandler.handle(new String(message.getPayload()));
            }

            @Override
            public void deliveryComplete(IMqttDeliveryToken token) {
                logger.i("MySDK_Common", "Delivery complete");
            }
        });
        logger.i("MySDK_Common", "Created new MQTT client with ID: " + mClientId);
    }

    @Override
    public void shutdown() {
        // Paho's disconnect already drops the connection from its service; only one it still holds is closed.
        if (client.isConnected()) {
            disconnect();
        } else {
            client.close();
        }
        client.unregisterResources();
    }

    @Override
    public String getClientId() {
        // Equals mClientId, which stays the same when the client is rebuilt.
        return client.getClientId();
    }

    @Override
    public void removePushMessageListener(String topic, String orderId) {
        mMqttMessageHandler.removePushMessageListener(topic, orderId);
    }

    @Override
    public void addPushMessageListener(String topic, String orderId, MessageReceivedListener listener) {
        // A null listener is dropped here, so the handler never stores one.
        if (listener != null) {
            mMqttMessageHandler.addPushMessageListener(topic, orderId, listener);
        }
    }

    @Override
    public void publish(final String topic, final String message, final String requestId,
                        final MessageReceivedListener listener,
                        final Callback<Void, ErrorResponse> successCallback) {
        // When not connected, connect first and rerun this same publish on success. A failed
        // connect, including one refused during a broker refetch, reaches successCallback with
        // code -1.
        if (!client.isConnected()) {
            connect(new IMqttActionListener() {
                @Override
                public void onSuccess(IMqttToken asyncActionToken) {
                    publish(topic, message, requestId, listener, successCallback);
                }

                @Override
                public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                    logger.e("MySDK_Common", "Connection failed: " + exception);
                    successCallback.onFailure(new ErrorResponse(-1, exception.toString()));
                }
            });
            return;
        }

        try {
            logger.i("MySDK_Common", String.format("Publishing message to topic %s:\n%s", topic, message));
            // The message is sent as UTF-8 bytes with MqttMessage's default QoS and retain
            // settings.
            client.publish(topic, new MqttMessage(message.getBytes(StandardCharsets.UTF_8)), null, new IMqttActionListener() {
                @Override
                public void onSuccess(IMqttToken asyncActionToken) {
                    logger.i("MySDK_Common", "Successfully published to topic: " + topic);
                    // The reply listener is keyed by requestId and registered only after the
                    // broker accepted the publish, so a failed publish leaves nothing in the
                    // handler.
                    if (listener != null) {
                        mMqttMessageHandler.addRequestListener(requestId, listener);
                    }
                    successCallback.onResponse(null);
                }

                @Override
                public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                    logger.e("MySDK_Common", "Failed to publish to topic: " + topic + " error: " + exception.getMessage());
                    successCallback.onFailure(new ErrorResponse(-1, exception.getMessage()));
                }
            });
        } catch (MqttException e) {
            // Thrown by the client before any token exists; it is reported the same way as an
            // asynchronous failure.
            successCallback.onFailure(new ErrorResponse(-1, e.toString()));
        }
    }

    @Override
    public void subscribe(final String topic, final Callback<String, ErrorResponse> successCallback) {
        // As in publish, a missing connection triggers connect, and this subscribe is rerun from
        // its success listener.
        if (!client.isConnected()) {
            logger.e("MySDK_Common", "Client disconnected, reconnecting and retrying subscription");
            connect(new IMqttActionListener() {
                @Override
                public void onSuccess(IMqttToken asyncActionToken) {
                    subscribe(topic, successCallback);
                }

                @Override
                public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                    successCallback.onFailure(new ErrorResponse(-1, String.format("Failed to subscribe to topic %s: %s", topic, exception)));
                }
            });
            return;
        }

        try {
            // A topic that is already confirmed is answered at once, with no broker round trip.
            // mTopics is filled only in the success callback, so two overlapping calls for a new
            // topic both go to the broker.
            if (mTopics.contains(topic)) {
                logger.i("MySDK_Common","Already subscribed to topic: " + topic);
                successCallback.onResponse(topic);
                return;
            }
            logger.i("MySDK_Common", "Subscribing to topic: " + topic);
            // Subscribes at QoS 0.
            client.subscribe(topic, 0, null, new IMqttActionListener() {
                @Override
                public void onSuccess(IMqttToken asyncActionToken) {
                    logger.i("MySDK_Common", "Successfully subscribed to topic: " + topic);
                    mTopics.add(topic);
                    successCallback.onResponse(topic);
                }

                @Override
                public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                    logger.e("MySDK_Common","Failed to subscribe to topic: " + topic + " error: " + exception.getMessage());
                    successCallback.onFailure(new ErrorResponse(-1, String.format("Failed to subscribe to topic %s: %s", topic, exception.getMessage())));
                }
            });
        } catch (MqttException e) {
            successCallback.onFailure(new ErrorResponse(-1, String.format("Failed to subscribe to topic %s: %s", topic, e)));
        }
    }

    @Override
    public void unsubscribe(String topic) {
        // Only topics that this service recorded as subscribed are sent to the broker.
        if (!mTopics.contains(topic)) {
            logger.e("MySDK_Common","unsubscribe() Error! not subscribed to topic: " + topic);
            return;
        }

        if (client.isConnected()) {
            try {
                // The call returns a token without waiting, and the topic is removed from mTopics
                // right away rather than when the broker confirms.
                client.unsubscribe(topic);
                mTopics.remove(topic);
            } catch (Exception e) {
                logger.e("MySDK_Common", "unsubscribe() Failed to unsubscribe from topic: " + topic + " error: " + e.getMessage());
            }
        } else {
            // When disconnected, the topic stays in mTopics.
            logger.e("MySDK_Common","unsubscribe() Error! client isn't connected");
        }

    }

    /**
     * Wraps client.connect with the stored options and forwards the result to the caller's
     * listener; an exception thrown before connecting reaches that listener with a null token.
     */
    private void connect(final IMqttActionListener listener) {
        if (mReconnecting) {
            // Fails fast with a null token while reconnect's broker fetch is still running.
            listener.onFailure(null, new Throwable("Reconnecting to MQTT broker..."));
            return;
        }

        try {
            client.connect(options, null, new IMqttActionListener() {
                @Override
                public void onSuccess(IMqttToken asyncActionToken) {
                    logger.i("MySDK_Common", "Connection successful!");
                    listener.onSuccess(asyncActionToken);
                }

                @Override
                public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                    logger.e("MySDK_Common", "Connection failure: " + exception);
                    listener.onFailure(asyncActionToken, exception);
                }
            });
        } catch (MqttException e) {
            listener.onFailure(null, e);
        }
    }

    /**
     * Only a connected client is disconnected; a thrown MqttException is printed and not passed
     * on.
     */
    private void disconnect() {
        if (client.isConnected()) {
            try {
                logger.i("MySDK_Common", "Disconnecting");
                client.disconnect();
            } catch (MqttException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The flag is cleared on every outcome, including an empty list, so connect works again once
     * the fetch finishes. When no new client is built, the old one stays in place.
     */
    private void reconnect()  {
        mReconnecting = true;
        BrokerAddressFetcher.fetch(new BrokerAddressFetcher.Callback() {
            @Override
            public void onSuccess(List<String> brokerAddresses) {
                mReconnecting = false;
                // An empty list would make createClient fail on its first entry, so that case is
                // only logged.
                if(brokerAddresses.size() > 0){
                    createClient(brokerAddresses);
                } else {
                    logger.e("MySDK_Common","reconnect() onSuccess() empty result for broker addresses returned");
                }
            }

            @Override
            public void onFailure(int errorCode, String errorMessage) {
                mReconnecting = false;
                logger.e("MySDK_Common","reconnect() onFailure() code : " + errorCode + " message: " + errorMessage);
            }
        });
    }

    /**
     * Runs a single GET for the broker list on a fresh single-thread executor and reports through
     * its own callback interface; errors with no HTTP status are reported as -1.
     */
    private static class BrokerAddressFetcher {
        private interface Callback {
            void onSuccess(List<String> brokerAddresses);

            void onFailure(int code, String message);
        }

        public static void fetch(Callback callback) {
            ExecutorService executor = Executors.newSingleThreadExecutor();
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        String baseUrl = InitService.INSTANCE.getBaseUrl();
                        URL url = new URL(baseUrl + "/api/v1/settings/brokers");
                        new HttpCaller.Builder(url)
                                .withRequestMethod(HttpCaller.RequestMethod.GET)
                                .withHttpResponseListener(new HttpCaller.HttpResponseListener() {
                                    @Override
                                    public void onHttpResponse(HttpResponse httpResponse) {
                                        // Any status other than 200, including other 2xx codes, is
                                        // passed on with that status code and message.
                                        if (httpResponse.getStatusCode() != 200) {
                                            callback.onFailure(httpResponse.getStatusCode(), httpResponse.getMessage());
                                            return;
                                        }

                                        try{
                                            // Expects a body such as
                                            // {"broker_addresses":["broker-a:1883","broker-b:1883"]},
                                            // which yields the list [broker-a:1883,
                                            // broker-b:1883]; a body that is not JSON, or has no
                                            // such key, ends in onFailure with -1.
                                            JSONObject dataJSON = new JSONObject(httpResponse.getResponseBody());
                                            JSONArray jsonArray = dataJSON.getJSONArray("broker_addresses");
                                            List<String> brokerAddresses = new ArrayList<>();

                                            for(int i = 0;i < jsonArray.length();i++){
                                                brokerAddresses.add(jsonArray.getString(i));
                                            }

                                            callback.onSuccess(brokerAddresses);

                                        } catch (Exception e){
                                            callback.onFailure(-1, "Result data exception :" + e.getMessage());
                                        }


                                    }
                                })
                                .build()
                                .makeRequest();
                    } catch (Exception e) {
                        // Covers a malformed URL and any failure while building or starting the
                        // request.
                        callback.onFailure(-1, "Exception: " + e.getMessage());
                    }
                }
            });
            // The thread ends once the fetch has run.
            executor.shutdown();
        }
    }
}
