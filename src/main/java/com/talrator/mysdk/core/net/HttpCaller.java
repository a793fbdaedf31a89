/*
 * Sends one JSON-oriented HTTP request per HttpCaller and passes the result to a listener. A
 * caller sets the URL, method, body, headers, timeouts and listener on Builder, calls build(),
 * then calls makeRequest(), which queues the exchange on a background thread shared by all
 * instances. On that thread the connection is opened and configured, and the body is written for
 * POST. The status, headers and body or error text are then copied into an HttpResponse.Builder,
 * and the connection is closed. The built HttpResponse goes to the listener on the main thread,
 * also after an IOException.
 */
package com.talrator.mysdk.core.net;

import android.os.Handler;
import android.os.Looper;

import com.talrator.mysdk.core.log.Logger;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public final class HttpCaller {
    private static final Logger log = Logger.getLogger(HttpCaller.class);
    private static final String logTag = "MySDK_Common";

    /**
     * One thread serves every instance, so requests run one at a time in the order makeRequest()
     * queued them, and a slow call delays every queued one.
     */
    private static final Executor executor = Executors.newSingleThreadExecutor();
    /**
     * Bound to the main looper, so onHttpResponse runs on the main thread and must not block it.
     */
    private static final Handler handler =  new Handler(Looper.getMainLooper());

    private final URL url;
    private final String json;
    private final RequestMethod requestMethod;
    private final Map<String,String> requestProperties;
    private final int connectTimeout;
    private final int readTimeout;

    private final HttpResponseListener listener;

    private HttpCaller(Builder builder) {
        this.url = builder.url;
        this.json = builder.json;
        this.requestMethod = builder.requestMethod;
        // Keeps the Builder's map by reference, so a Builder reused after build() shares its
        // headers with callers it built earlier.
        this.requestProperties = builder.requestProperties;
        this.connectTimeout = builder.connectTimeout;
        this.readTimeout = builder.readTimeout;
        this.listener = builder.listener;
    }

    @Override
    public String toString() {
        return "HttpCaller{" +
                "url=" + url +
                ", json='" + json + '\'' +
                ", requestMethod=" + requestMethod +
                ", requestProperties=" + requestProperties +
                ", connectTimeout=" + connectTimeout +
                ", readTimeout=" + readTimeout +
                '}';
    }

    public void makeRequest() {
        executor.execute(new Runnable() {
            
            @Override
            public void run() {

                // Created before the try so that a response exists even when connecting or reading
                // fails. In that case it holds only the URL, the body and whatever was set before
                // the exception.
                final HttpResponse.Builder builder = new HttpResponse.Builder(url, json);

                HttpURLConnection urlConnection = null;

                try {
                    urlConnection = (HttpURLConnection) url.openConnection();
                    urlConnection.setRequestMethod(requestMethod.name());
                    urlConnection.setDoInput(true);
                    // Only POST opens an output stream, so GET and HEAD send no body even when
                    // json is set.
                    urlConnection.setDoOutput(requestMethod == RequestMethod.POST);

                    urlConnection.setRequestProperty("Accept", "application/json");
                    urlConnection.setRequestProperty("Content-type", "application/json");
                    urlConnection.setRequestProperty("User-Agent", System.getProperty("http.agent"));

                    // These run after the fixed headers, and setRequestProperty replaces an
                    // existing value, so a caller-supplied Accept, Content-type or User-Agent
                    // wins.
                    for (Map.Entry<String, String> requestProperty : requestProperties.entrySet()) {
                        urlConnection.setRequestProperty(requestProperty.getKey(), requestProperty.getValue());
                    }

                    log.i(logTag, "User agent set to " + System.getProperty("http.agent"));

                    // A value of 0, the Builder default, means no time limit for
                    // HttpURLConnection.
                    urlConnection.setConnectTimeout(connectTimeout);
                    urlConnection.setReadTimeout(readTimeout);

                    log.i(logTag, "Current Connection timeout: " + urlConnection.getConnectTimeout());
                    log.i(logTag, "Current Socket timeout: " + urlConnection.getReadTimeout());

                    if (requestMethod == RequestMethod.POST) {
                        // Declares the exact byte count up front so the body is sent with a fixed
                        // length instead of chunked. It must match the bytes written below, e.g.
                        // "{}" gives 2; both use the platform default charset.
                        urlConnection.setFixedLengthStreamingMode(json.getBytes().length);

                        final OutputStream out = new BufferedOutputStream(urlConnection.getOutputStream());

                        out.write(json.getBytes());
                        out.flush();
                        out.close();
                    }

                    // Sends the request if it has not been sent yet and blocks until the status
                    // line arrives.
                    int responseCode = urlConnection.getResponseCode();
                    builder.withStatusCode(responseCode);
                    builder.withContentLength(urlConnection.getContentLength());
                    builder.withHeaderFields(urlConnection.getHeaderFields());

                    // Codes below 400 read the normal stream. Codes of 400 and above read the
                    // error stream, which may be null, and the body is then left unset.
                    if (responseCode < 400) {

                        final String responseBody = streamToString(urlConnection.getInputStream());
                        builder.withResponseBody(responseBody);

                        final InputStream errorStream = urlConnection.getErrorStream();
                        if (errorStream != null) {
                            builder.withMessage(streamToString(errorStream));
                        }
                    } else {
                        final InputStream errorStream = urlConnection.getErrorStream();
                        if (errorStream != null) {
                            final String errorResponse = streamToString(errorStream);
                            builder.withResponseBody(errorResponse);
                            builder.withMessage(errorResponse);
                        }
                    }
                } catch (IOException e) {
                    // Only the message is logged, and execution continues to the listener below
                    // with a partly filled response.
                    log.e(logTag, e.getMessage());
                } finally {
                    if (urlConnection != null) {
                        urlConnection.disconnect();
                    }
                }

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onHttpResponse(builder.build());
                    }
                });
            }
        });
    }

    public enum RequestMethod {
        GET, POST, HEAD
    }


    public interface HttpResponseListener {
        void onHttpResponse(HttpResponse response);
    }

    /**
     * Defaults are GET, an empty body, no extra headers, zero timeouts and a listener that ignores
     * the result, so only the URL has to be supplied.
     */
    public static class Builder {
        private URL url;
        private String json = "";
        private RequestMethod requestMethod = RequestMethod.GET;
        private final Map<String,String> requestProperties = new HashMap<>();
        private int connectTimeout = 0;
        private int readTimeout = 0;
        private HttpResponseListener listener = new HttpResponseListener() {
            @Override
            public void onHttpResponse(HttpResponse response) {
            }
        };

        public Builder(URL url) {
            this.url = url;
        }

        public Builder withURL(URL url) {
            this.url = url;
            return this;
        }

        public Builder withJSON(String json) {
            this.json = json;
            return this;
        }

        public Builder withRequestMethod(RequestMethod method) {
            this.requestMethod = method;
            return this;
        }

        /**
         * Merges into the headers already set, and a repeated key keeps the latest value.
         */
        public Builder withRequestProperties(Map<String,String> submittedHeaders) {
            this.requestProperties.putAll(submittedHeaders);
            return this;
        }

        public Builder withConnectTimeout(int timeoutMs) {
            this.connectTimeout = timeoutMs;
            return this;
        }

        public Builder withReadTimeout(int timeoutMs) {
            this.readTimeout = timeoutMs;
            return this;
        }

        public Builder withHttpResponseListener(HttpResponseListener listener) {
            this.listener = listener;
            return this;
        }

        public HttpCaller build() {
            return new HttpCaller(this);
        }
    }

    /**
     * Reads the stream line by line and joins the lines with no separator, so "a\nb" becomes "ab".
     * On a read error it logs and returns what was read so far, and it closes the stream in all
     * cases.
     */
    private static String streamToString(InputStream is) {
        final InputStreamReader isr = new InputStreamReader(is);
        final BufferedReader reader = new BufferedReader(isr);
        final StringBuilder builder = new StringBuilder();

        String inputString = "";
        try {
            while ((inputString = reader.readLine()) != null) {
                builder.append(inputString);
            }
        } catch (IOException e) {
            log.e(logTag, "Error in ConvertStreamToString");
        } catch (Exception e) {
            log.e(logTag, "Error in ConvertStreamToString");
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                log.e(logTag, "Error in ConvertStreamToString");
            } catch (Exception e) {
                log.e(logTag, "Error in ConvertStreamToString");
            }
        }
        return builder.toString();
    }
}
