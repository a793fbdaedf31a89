/*
 * Holds the four parts of one backend message, each set once by the constructor, and the caller
 * picks the payload's type through T. There are no getters, so the parts are only read back in
 * toString, for logging.
 */
package com.talrator.mysdk.core.net;

/**
 * One message from the backend: {"kind", "request_id", "event_type", "payload"}.
 */
public class BackendEvent<T> {

    private final String kind;
    private final String requestId;
    private final String eventType;
    private final T payload;

    public BackendEvent(String kind, String requestId, String eventType, T payload) {
        this.kind = kind;
        this.requestId = requestId;
        this.eventType = eventType;
        this.payload = payload;
    }

    @Override
    public String toString() {
        return "BackendEvent{" +
                "kind='" + kind + '\'' +
                ", requestId='" + requestId + '\'' +
                ", eventType='" + eventType + '\'' +
                ", payload=" + payload +
                '}';
    }
}
