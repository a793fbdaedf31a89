/*
 * Records one HTTP exchange through a Builder. The request's URL and JSON body are fixed when the
 * Builder is made, and each with-method sets one more field and returns the Builder for chaining.
 * Fields that are never set keep Java's defaults, 0 for the ints and null for the rest. Only the
 * status code, body and message can be read back; the URL, request JSON, length and headers appear
 * only in toString.
 */
package com.talrator.mysdk.core.net;

import java.net.URL;
import java.util.List;
import java.util.Map;

/**
 * Result of one HttpCaller request. A request that failed before an answer keeps status 0 and a
 * null body and message.
 */
public class HttpResponse {

    private final URL url;
    private final String json;
    private final int statusCode;
    private final int contentLength;
    private final Map<String, List<String>> headerFields;
    private final String responseBody;
    private final String message;

    /**
     * The constructor copies the Builder's values, so changing the Builder afterwards leaves a
     * built response as it is; the header map itself is shared by reference.
     */
    private HttpResponse(Builder builder) {
        this.url = builder.url;
        this.json = builder.json;
        this.statusCode = builder.statusCode;
        this.contentLength = builder.contentLength;
        this.headerFields = builder.headerFields;
        this.responseBody = builder.responseBody;
        this.message = builder.message;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getResponseBody() {
        return responseBody;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return "HttpResponse{" +
                "url=" + url +
                ", json='" + json + '\'' +
                ", statusCode=" + statusCode +
                ", contentLength=" + contentLength +
                ", headerFields=" + headerFields +
                ", responseBody='" + responseBody + '\'' +
                ", message='" + message + '\'' +
                '}';
    }

    public static class Builder {
        private final URL url;
        private final String json;
        private int statusCode;
        private int contentLength;
        private Map<String, List<String>> headerFields;
        private String responseBody;
        private String message;

        /**
         * The URL and the JSON body of the request this response answers.
         */
        public Builder(URL url, String json) {
            this.url = url;
            this.json = json;
        }

        public Builder withStatusCode(int statusCode) {
            this.statusCode = statusCode;
            return this;
        }

        public Builder withContentLength(int contentLength) {
            this.contentLength = contentLength;
            return this;
        }

        public Builder withHeaderFields(Map<String, List<String>> headerFields) {
            this.headerFields = headerFields;
            return this;
        }

        public Builder withResponseBody(String responseBody) {
            this.responseBody = responseBody;
            return this;
        }

        public Builder withMessage(String message) {
            this.message = message;
            return this;
        }

        /**
         * build may be called more than once, and each call takes a snapshot of the Builder's
         * current values.
         */
        public HttpResponse build() {
            return new HttpResponse(this);
        }
    }
}
