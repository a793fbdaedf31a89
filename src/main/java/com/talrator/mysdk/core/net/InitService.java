/*
 * Asks a backend to open a session and turns the JSON reply into a SessionInitResponse.
 * initializeSession() builds the URL from the stored base URL and the sessions path. It serializes
 * a SessionInitRequest into a JSON body and sends it as a POST through HttpCaller, with 5 s
 * connect and read timeouts. The reply is handled on the main thread. Only status 200 with all
 * required fields leads to onResponse; other statuses, parse errors and URL errors lead to
 * onFailure. The enum's single constant is the shared instance.
 */
package com.talrator.mysdk.core.net;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.talrator.mysdk.core.log.Logger;
import com.talrator.mysdk.core.settings.Config;
import com.talrator.mysdk.core.settings.Settings;
import com.talrator.mysdk.core.util.Callback;
import com.talrator.mysdk.core.util.ErrorResponse;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public enum InitService {
    INSTANCE;

    private final static Logger logger = Logger.getLogger(InitService.class);
    /**
     * Read once when the enum is first used and never refreshed, so Settings must be ready by
     * then, and later preference changes are not seen.
     */
    private final String baseUrl;

    /**
     * Milliseconds, used for both the connect timeout and the read timeout.
     */
    private static final int REQUEST_TIMEOUT = 5000;

    InitService() {
        // Concatenating with "" turns the default value into a String whatever its declared type.
        this.baseUrl = Settings.INSTANCE.getPrefs().getString(Config.INIT_SERVICE_URL.key(), "" + Config.INIT_SERVICE_URL.defValue());
    }

    /**
     * Paths are appended to baseUrl as they are, without adding or removing slashes.
     */
    enum Endpoint {
        SESSIONS("/api/v2/sessions/");

        private final String endpoint;

        Endpoint(String endpoint) {
            this.endpoint = endpoint;
        }

        public String get() {
            return endpoint;
        }
    }

    /**
     * Immutable data that becomes the POST body. In initializeSession() each getter maps to one
     * snake_case JSON key, e.g. appVerCode to "app_ver_code".
     */
    public static class SessionInitRequest {
        private final String installationLong;
        private final long installationTime;
        private final String app;
        private final int appVerCode;
        private final String appVerName;
        private final String mysdkVersion;
        private final String channelId;

        public SessionInitRequest(String installationLong, long installationTime, String app,
                                  int appVerCode, String appVerName, String mysdkVersion,
                                  String channelId) {
            this.installationLong = installationLong;
            this.installationTime = installationTime;
            this.app = app;
            this.appVerCode = appVerCode;
            this.appVerName = appVerName;
            this.mysdkVersion = mysdkVersion;
            this.channelId = channelId;
        }

        public String getInstallationLong() {
            return installationLong;
        }

        public long getInstallationTime() {
            return installationTime;
        }

        public String getApp() {
            return app;
        }

        public int getAppVerCode() {
            return appVerCode;
        }

        public String getAppVerName() {
            return appVerName;
        }

        public String getMysdkVersion() {
            return mysdkVersion;
        }

        public String getChannelId(){ return channelId; }

        @Override
        public String toString() {
            return "SessionInitRequest{" +
                    "installationLong='" + installationLong + '\'' +
                    ", installationTime=" + installationTime +
                    ", app='" + app + '\'' +
                    ", appVerCode=" + appVerCode +
                    ", appVerName='" + appVerName + '\'' +
                    ", mysdkVersion='" + mysdkVersion + '\'' +
                    ", channelId='" + channelId + '\'' +
                    '}';
        }
    }

    /**
     * Result of a successful session call. The broker list is copied on construction and on every
     * get, so callers cannot change the stored list. analyticsUrl is the only mutable field and
     * stays null unless the reply had a non-null analytics_url.
     */
    public static class SessionInitResponse {
        private final String sessionId;
        private final List<String> brokerAddresses;
        private final long serverTimestamp;

        private String analyticsUrl;

        public SessionInitResponse(String sessionId, List<String> brokerAddresses, long serverTimestamp) {
            this.sessionId = sessionId;
            // The ArrayList copy constructor throws NullPointerException if brokerAddresses is
            // null.
            this.brokerAddresses = new ArrayList<>(brokerAddresses);
            this.serverTimestamp = serverTimestamp;
        }

        public String getSessionId() {
            return sessionId;
        }

        public List<String> getBrokerAddresses() {
            return new ArrayList<>(brokerAddresses);
        }

        public long getServerTimestamp() {
            return serverTimestamp;
        }

        @Nullable
        public String getAnalyticsUrl() {
            return analyticsUrl;
        }

        public void setAnalyticsUrl(String analyticsUrl) {
            this.analyticsUrl = analyticsUrl;
        }

        @NonNull
        @Override
        public String toString() {
            return "SessionInitResponse{" +
                    "sessionId='" + sessionId + '\'' +
                    ", brokerAddresses=" + brokerAddresses +
                    ", serverTimestamp=" + serverTimestamp +
                    ", analyticsUrl='" + analyticsUrl + '\'' +
                    '}';
        }
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    /**
     * Returns at once. The setup is posted to the main thread, the HTTP exchange runs on
     * HttpCaller's background thread, and the callback methods run back on the main thread.
     */
    public void initializeSession(final SessionInitRequest request,
                                  final Callback<SessionInitResponse, ErrorResponse> callback) {
        Handler h = new Handler(Looper.getMainLooper());
        h.post(new Runnable() {
            @Override
            public void run() {
                try {
                    // A malformed base URL is caught below and reported with code -1 before any
                    // network call is made.
                    URL url = new URL(baseUrl + Endpoint.SESSIONS.get());
                    JSONObject json = new JSONObject()
                            .put("installation_long", request.getInstallationLong())
                            .put("installation_time", request.getInstallationTime())
                            .put("app", request.getApp())
                            .put("app_ver_code", request.getAppVerCode())
                            .put("app_ver_name", request.getAppVerName())
                            .put("mysdk_version", request.getMysdkVersion())
                            .put("channel_id", request.getChannelId());

                    HttpCaller httpCaller = new HttpCaller.Builder(url)
                            .withRequestMethod(HttpCaller.RequestMethod.POST)
                            .withConnectTimeout(REQUEST_TIMEOUT)
                            .withReadTimeout(REQUEST_TIMEOUT)
                            .withJSON(json.toString())
                            .withHttpResponseListener(new HttpCaller.HttpResponseListener() {
                                @Override
                                public void onHttpResponse(HttpResponse response) {
                                    // Only 200 counts as success. Any other code, including other
                                    // 2xx codes, goes to onFailure with that code and the response
                                    // message.
                                    if (response.getStatusCode() == 200) {
                                        try {
                                            // A body that is not a JSON object, or a missing or
                                            // wrongly typed session_id, broker_addresses or
                                            // server_timestamp, throws JSONException and ends in
                                            // onFailure with code -1.
                                            JSONObject jsonResponse = new JSONObject(response.getResponseBody());

                                            String sessionId = jsonResponse.getString("session_id");

                                            JSONArray brokerAddressesArray = jsonResponse.getJSONArray("broker_addresses");
                                            List<String> brokerAddresses = new ArrayList<>();
                                            // Each element is read with getString, so ["a","b"]
                                            // gives a two-element list and an empty array gives an
                                            // empty list.
                                            for (int i = 0, size = brokerAddressesArray.length(); i < size; i++) {
                                                brokerAddresses.add(brokerAddressesArray.getString(i));
                                            }

                                            long serverTimestamp = jsonResponse.getLong("server_timestamp");

                                            SessionInitResponse initResponse = new SessionInitResponse(
                                                    sessionId, brokerAddresses, serverTimestamp);

                                            // The field is optional. If it is absent or null,
                                            // getAnalyticsUrl() returns null.
                                            if (!jsonResponse.isNull("analytics_url")) {
                                                initResponse.setAnalyticsUrl(jsonResponse.getString("analytics_url"));
                                            }

                                            callback.onResponse(initResponse);
                                        } catch (JSONException e) {
                                            callback.onFailure(new ErrorResponse(-1, e.getMessage()));
                                        }
                                    } else {
                                        callback.onFailure(new ErrorResponse(response.getStatusCode(), response.getMessage()));
                                    }
                                }
                            })
                            .build();

                    httpCaller.makeRequest();

                } catch (MalformedURLException | JSONException e) {
                    // URL or request-JSON errors are reported with code -1 and the exception text,
                    // and no request is sent.
                    callback.onFailure(new ErrorResponse(-1, e.toString()));
                }
            }
        });
    }


}
