/*
 * Singleton that turns analytics events into JSON POST requests. notifyEvent either queues an
 * event or sends it at once, stamped with ServerTime.getUTC(). onSessionStarted stores the session
 * id and url, then flushes the queue. Both are synchronized, so the queue and the session fields
 * change under one lock, and an event cannot slip in between the url check and the flush.
 */
package com.talrator.mysdk.core.analytics;

import com.talrator.mysdk.api.analytics.AnalyticsEvent;
import com.talrator.mysdk.core.log.LogTag;
import com.talrator.mysdk.core.log.Logger;
import com.talrator.mysdk.core.net.HttpCaller;
import com.talrator.mysdk.core.net.HttpResponse;
import com.talrator.mysdk.core.settings.ServerTime;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends analytics events to the url of the server session. Events notified before the session
 * starts are kept and sent, in order, once it does.
 */
public enum AnalyticsManager {

    INSTANCE;

    private static final Logger logger = Logger.getLogger(AnalyticsManager.class);

    /**
     * Used as both the connect and the read timeout of every event request.
     */
    private static final int REQUEST_TIMEOUT = 5000;

    private final List<AnalyticsEvent> pendingEvents = new ArrayList<>();

    private String sessionId;
    private String url;

    public synchronized void notifyEvent(AnalyticsEvent event) {
        logger.i(LogTag.ANALYTICS, "notifyEvent: " + event);
        // A null url means no session has started yet, since onSessionStarted is the only writer
        // of url; until then the event waits in pendingEvents.
        if (url == null) {
            pendingEvents.add(event);
            return;
        }
        send(event, ServerTime.getUTC());
    }

    /**
     * Kept events are sent with the session's server timestamp.
     */
    public synchronized void onSessionStarted(String sessionId, String url, long serverTimestamp) {
        logger.i(LogTag.ANALYTICS, "onSessionStarted: " + sessionId + ", " + url + ", pending events: " + pendingEvents.size());
        this.sessionId = sessionId;
        this.url = url;
        // Every queued event gets the same serverTimestamp, not the time it was notified; for
        // example, two events queued a minute apart carry one timestamp.
        for (AnalyticsEvent event : pendingEvents) {
            send(event, serverTimestamp);
        }
        // Cleared only after the loop, because removing during iteration would throw
        // ConcurrentModificationException; a later session start does not resend these events.
        pendingEvents.clear();
    }

    /**
     * Body: {"session_id", "name", "source", "params" (object), "timestamp"}. HttpCaller sends it
     * on its background thread; a failure is only logged.
     */
    private void send(final AnalyticsEvent event, long timestamp) {
        try {
            // Null params become an empty object, so the body always has a params field.
            final JSONObject json = new JSONObject()
                    .put("session_id", sessionId)
                    .put("name", event.getName())
                    .put("source", event.getSource())
                    .put("params", event.getParams() != null ? new JSONObject(event.getParams()) : new JSONObject())
                    .put("timestamp", timestamp);

            new HttpCaller.Builder(new URL(url))
                    .withRequestMethod(HttpCaller.RequestMethod.POST)
                    .withConnectTimeout(REQUEST_TIMEOUT)
                    .withReadTimeout(REQUEST_TIMEOUT)
                    .withJSON(json.toString())
                    .withHttpResponseListener(new HttpCaller.HttpResponseListener() {
                        @Override
                        public void onHttpResponse(HttpResponse response) {
                            // Any status outside 200-299 is only logged, for example 304 or 500,
                            // while 204 passes; the event is not retried or queued again.
                            if (response.getStatusCode() < 200 || response.getStatusCode() >= 300) {
                                logger.e(LogTag.ANALYTICS, "Failed to send event " + event.getName() + ": "
                                        + response.getStatusCode() + " " + response.getMessage());
                            }
                        }
                    })
                    .build()
                    .makeRequest();
        } catch (MalformedURLException | JSONException e) {
            // A malformed url or an unencodable params value drops the event after this log entry.
            logger.e(LogTag.ANALYTICS, "Failed to send event " + event.getName() + ": " + e);
        }
    }
}
