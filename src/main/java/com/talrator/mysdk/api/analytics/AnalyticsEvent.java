/*
 * Immutable value for one analytics event. AnalyticsManager writes the name, source and params
 * into the JSON body it posts.
 */
package com.talrator.mysdk.api.analytics;

import java.util.Map;

public class AnalyticsEvent {

    private final String name;
    private final String source;
    /**
     * Kept as passed, with no copy, so later changes by the caller show through; null is allowed,
     * and AnalyticsManager then sends an empty object.
     */
    private final Map<String, Object> params;

    public AnalyticsEvent(String name, String source, Map<String, Object> params) {
        this.name = name;
        this.source = source;
        this.params = params;
    }

    public String getName() {
        return name;
    }

    public String getSource() {
        return source;
    }

    public Map<String, Object> getParams() {
        return params;
    }

    @Override
    public String toString() {
        return "AnalyticsEvent{" +
                "name='" + name + '\'' +
                ", source='" + source + '\'' +
                ", params=" + params +
                '}';
    }
}
