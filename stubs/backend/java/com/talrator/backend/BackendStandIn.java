/*
 * Answers an SDK from inside the process through two servers: an HTTP server on an ephemeral port
 * that serves the session, broker-list, analytics and crash paths, and a Moquette broker whose
 * interceptor sees each publish. A publish from any client other than PUBLISHER on a topic outside
 * players/ goes to a single-thread scheduler, which runs onRequest after REPLY_DELAY_MS. onRequest
 * parses the JSON, lets the synchronized answer method pick a branch by topic, and publishes the
 * result wrapped by envelope on players/<client id>, or an "error" envelope when answer throws
 * RequestError. A body that is not JSON gets no reply, only a log line. Orders, promo codes,
 * banned words and expired tokens sit in collections guarded by this object's lock, which the test
 * controls read and change. start must run before getInitServiceUrl or dropClients.
 */
package com.talrator.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import io.moquette.broker.ClientDescriptor;
import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;
import io.moquette.interception.AbstractInterceptHandler;
import io.moquette.interception.InterceptHandler;
import io.moquette.interception.messages.InterceptPublishMessage;
import io.netty.buffer.Unpooled;
import io.netty.handler.codec.mqtt.MqttMessageBuilders;
import io.netty.handler.codec.mqtt.MqttQoS;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the game's backend (the game's server), used by the tests and the start example. It runs
 * in-process on 127.0.0.1: the init service over HTTP (sessions, broker list, analytics and crash
 * endpoints), an MQTT broker (Moquette), and the server side of every request the SDK publishes, answered on
 * "players/&lt;client id&gt;" in the form LoginService and DefaultMqttMessageHandler read. Answers are built from
 * the requests; orders stay unpaid until a test calls markPaid. Verification data is signed with an HMAC key
 * made at start.
 */
public class BackendStandIn {

    private static final String KID = "standin-1";
    private static final String PUBLISHER = "stand-in";
    /** The client registers its reply listener when its publish is acknowledged; replies wait a moment for that. */
    private static final long REPLY_DELAY_MS = 100;

    private HttpServer http;
    private Server broker;
    private ScheduledExecutorService replier;
    private byte[] key;
    private int mqttPort;

    private volatile boolean brokersAvailable = true;
    private volatile boolean initFailing = false;
    private volatile boolean silent = false;
    private int sessionInitCount;
    private int brokerFetchCount;
    private final List<String> sessionRequests = new ArrayList<>();
    private final List<String> analyticsBodies = new ArrayList<>();
    private final List<String> crashBodies = new ArrayList<>();

    private final Set<String> expiredTokens = new HashSet<>();
    private final Map<String, String> promoCodes = new HashMap<>();
    private final Set<String> usedPromoCodes = new HashSet<>();
    private final List<String> bannedWords = new ArrayList<>();
    private final Map<String, Order> orders = new LinkedHashMap<>();
    private final Set<String> unreported = new HashSet<>();

    private static class Order {
        final String id;
        final String clientId;
        final JSONObject request;
        String reportedResult;
        boolean paid;
        boolean consumed;
        int goodsConfirmCount;

        Order(String id, String clientId, JSONObject request) {
            this.id = id;
            this.clientId = clientId;
            this.request = request;
        }
    }

    /** An error reply: payload.detail = {"code":code,"errors":message} as a JSON string. */
    private static class RequestError extends Exception {
        final int code;

        RequestError(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    public synchronized void start() throws IOException {
        key = new byte[32];
        new SecureRandom().nextBytes(key);
        replier = Executors.newSingleThreadScheduledExecutor();

        mqttPort = freePort();
        Properties p = new Properties();
        p.setProperty("host", "127.0.0.1");
        p.setProperty("port", String.valueOf(mqttPort));
        p.setProperty("websocket_port", "disabled");
        p.setProperty("allow_anonymous", "true");
        p.setProperty("persistence_enabled", "false");
        p.setProperty("telemetry_enabled", "false");
        p.setProperty("netty.epoll", "false");
        broker = new Server();
        broker.startServer(new MemoryConfig(p), Collections.<InterceptHandler>singletonList(new AbstractInterceptHandler() {
            @Override
            public String getID() {
                return "backend-stand-in";
            }

            @Override
            public void onSessionLoopError(Throwable error) {
                System.err.println("BackendStandIn: broker session loop error: " + error);
            }

            @Override
            public void onPublish(InterceptPublishMessage msg) {
                final String clientId = msg.getClientID();
                final String topic = msg.getTopicName();
                final String body = msg.getPayload().toString(StandardCharsets.UTF_8);
                super.onPublish(msg);
                if (!PUBLISHER.equals(clientId) && !topic.startsWith("players/")) {
                    replier.schedule(new Runnable() {
                        @Override
                        public void run() {
                            onRequest(clientId, topic, body);
                        }
                    }, REPLY_DELAY_MS, TimeUnit.MILLISECONDS);
                }
            }
        }));

        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        http.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    onHttp(exchange);
                } catch (Exception e) {
                    respond(exchange, 500, "{\"error\":" + JSONObject.quote(e.toString()) + "}");
                }
            }
        });
        http.start();
    }

    public void stop() {
        if (http != null) http.stop(0);
        if (broker != null) broker.stopServer();
        if (replier != null) replier.shutdownNow();
        http = null;
        broker = null;
        replier = null;
    }

    /** The SDK's init_service_url setting. */
    public String getInitServiceUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    /** As the init service lists it: DefaultMQTTService puts "tcp://" in front of each address. */
    public String getBrokerAddress() {
        return "127.0.0.1:" + mqttPort;
    }

    // ---- HTTP: init service, analytics, crash reports ----

    private void onHttp(HttpExchange exchange) throws IOException, JSONException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        String body = readAll(exchange.getRequestBody());
        if ("POST".equals(method) && "/api/v2/sessions/".equals(path)) {
            synchronized (this) {
                sessionInitCount++;
                sessionRequests.add(body);
            }
            if (initFailing) {
                respond(exchange, 500, "{\"error\":\"init failing\"}");
                return;
            }
            new JSONObject(body); // a request that is not JSON fails with 500
            JSONObject json = new JSONObject()
                    .put("session_id", UUID.randomUUID().toString())
                    .put("broker_addresses", brokerList())
                    .put("server_timestamp", System.currentTimeMillis())
                    .put("analytics_url", getInitServiceUrl());
            respond(exchange, 200, json.toString());
        } else if ("GET".equals(method) && "/api/v1/settings/brokers".equals(path)) {
            synchronized (this) {
                brokerFetchCount++;
            }
            if (initFailing) {
                respond(exchange, 500, "{\"error\":\"init failing\"}");
                return;
            }
            respond(exchange, 200, new JSONObject().put("broker_addresses", brokerList()).toString());
        } else if ("POST".equals(method) && "/api/v1/analytics/new".equals(path)) {
            synchronized (this) {
                analyticsBodies.add(body);
            }
            respond(exchange, 200, "{}");
        } else if ("POST".equals(method) && "/api/v1/crash/new".equals(path)) {
            synchronized (this) {
                crashBodies.add(body);
            }
            respond(exchange, 200, "{}");
        } else {
            respond(exchange, 404, "{\"error\":\"not found\"}");
        }
    }

    private JSONArray brokerList() {
        JSONArray list = new JSONArray();
        if (brokersAvailable) list.put(getBrokerAddress());
        return list;
    }

    private static void respond(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    // ---- MQTT: the server side of each request ----

    private void onRequest(String clientId, String topic, String body) {
        if (silent) return;
        String requestId = "";
        try {
            JSONObject request = new JSONObject(body);
            requestId = request.optString("request_id");
            JSONObject payload;
            try {
                payload = answer(clientId, topic, request);
            } catch (RequestError e) {
                String detail = new JSONObject().put("code", e.code).put("errors", e.getMessage()).toString();
                send(clientId, envelope(requestId, "error", new JSONObject().put("detail", detail)));
                return;
            }
            send(clientId, envelope(requestId, topic, payload));
        } catch (JSONException e) {
            System.err.println("BackendStandIn: bad request on " + topic + ": " + e);
        }
    }

    private synchronized JSONObject answer(String clientId, String topic, JSONObject req) throws JSONException, RequestError {
        switch (topic) {
            case "vendor_login":
                return vendorLogin(req);
            case "purchase_prepare": {
                String orderId = "o-" + UUID.randomUUID().toString().replace("-", "");
                orders.put(orderId, new Order(orderId, clientId, req));
                return new JSONObject().put("order_id", orderId).put("vendor_result", vendorResult(orderId, req));
            }
            case "purchase_report": {
                unreported.remove(req.optString("receipt_id", req.optString("order_id")));
                Order order = order(req.optString("receipt_id", req.optString("order_id")));
                order.reportedResult = req.optString("result_code");
                return new JSONObject().put("receipt_id", order.id).put("reported", true);
            }
            case "purchase_status": {
                Order order = order(req.optString("order_id", req.optString("receipt_id")));
                JSONObject payload = orderInfo(order);
                if (order.paid) {
                    payload.put("status_code", 0).put("verification_data", verificationFor(order));
                } else if ("FAILED".equals(order.reportedResult) || "CANCELED".equals(order.reportedResult)) {
                    payload.put("status_code", 2);
                } else {
                    payload.put("status_code", 1);
                }
                return payload;
            }
            case "purchase_consume": {
                Order order = order(req.optString("receipt_id", req.optString("order_id")));
                order.consumed = true;
                return new JSONObject().put("receipt_id", order.id).put("consumed", true);
            }
            case "goods_confirm": {
                Order order = order(req.optString("order_id", req.optString("receipt_id")));
                order.goodsConfirmCount++;
                return new JSONObject().put("order_id", order.id).put("confirmed", true);
            }
            case "promo_code_check": {
                String code = req.getString("code");
                String result = promoCodes.containsKey(code) ? promoCodes.get(code) : "INVALID";
                if ("VALID".equals(result) && !usedPromoCodes.add(code + "\n" + req.optString("player_id"))) {
                    result = "ALREADY_USED";
                }
                return new JSONObject().put("code", code).put("result", result);
            }
            case "text_validation": {
                String text = req.getString("text");
                String found = "";
                for (String word : bannedWords) {
                    if (text.toLowerCase(Locale.ROOT).contains(word.toLowerCase(Locale.ROOT))) {
                        found = word;
                        break;
                    }
                }
                return new JSONObject().put("text", text).put("valid", found.isEmpty()).put("word", found);
            }
            default:
                throw new RequestError(400, "unknown request topic " + topic);
        }
    }

    private JSONObject vendorLogin(JSONObject req) throws JSONException, RequestError {
        String vendor = req.optString("vendor");
        JSONObject vendorPayload = req.optJSONObject("vendor_payload");
        String credential = vendorPayload == null ? "" : vendorPayload.optString("login_token", vendorPayload.optString("code"));
        if (vendor.isEmpty() || credential.isEmpty()) {
            throw new RequestError(400, "vendor or credential (vendor_payload.login_token / code) missing");
        }
        if (expiredTokens.contains(credential)) {
            // Aurora's own result code for a token issue, embedded the way AuroraLoginSystem finds it.
            throw new RequestError(401, "token expired {\"code\":9003}");
        }
        String playerId = playerIdFor(vendor, credential);
        JSONObject claims = new JSONObject()
                .put("player_id", playerId)
                .put("vendor", vendor)
                .put("iat", System.currentTimeMillis() / 1000);
        return new JSONObject()
                .put("success", true)
                .put("talrator_player_id", playerId)
                .put("vendor_params", new JSONObject().put("vendor", vendor))
                .put("verification_data", sign(claims));
    }

    /** The WeChat pay parameters under the names WeChatBiller reads; appid/mchid come from vendor_payload if sent. */
    private JSONObject vendorResult(String orderId, JSONObject req) throws JSONException {
        JSONObject result = new JSONObject();
        if (!"wechat3".equals(req.optString("biller"))) return result;
        JSONObject vendorPayload = req.optJSONObject("vendor_payload");
        String appId = vendorPayload != null ? vendorPayload.optString("appid", "wx-standin-app") : "wx-standin-app";
        String partnerId = vendorPayload != null ? vendorPayload.optString("mchid", "standin-mch") : "standin-mch";
        String prepayId = "wx-prepay-" + orderId;
        byte[] nonce = new byte[16];
        new SecureRandom().nextBytes(nonce);
        String nonceStr = hex(nonce);
        String timestamp = String.valueOf(System.currentTimeMillis() / 1000);
        String packageValue = "Sign=WXPay";
        String signed = "appid=" + appId + "&noncestr=" + nonceStr + "&package=" + packageValue
                + "&partnerid=" + partnerId + "&prepayid=" + prepayId + "&timestamp=" + timestamp;
        return result.put("app_id", appId)
                .put("partner_id", partnerId)
                .put("prepay_id", prepayId)
                .put("package", packageValue)
                .put("nonce_str", nonceStr)
                .put("timestamp", timestamp)
                .put("signature", hmac(signed));
    }

    private Order order(String orderId) throws RequestError {
        Order order = unreported.contains(orderId) ? null : orders.get(orderId);
        if (order == null) throw new RequestError(404, "unknown order " + orderId);
        return order;
    }

    /** receipt_id and the item as prepared, so a client that only kept the order id can rebuild its PayInfo. */
    private static JSONObject orderInfo(Order order) throws JSONException {
        JSONObject info = new JSONObject().put("receipt_id", order.id);
        for (String field : new String[]{"biller", "player_id", "iap_id", "name", "desc", "amount_fen", "custom_id"}) {
            if (order.request.has(field)) info.put(field, order.request.get(field));
        }
        return info;
    }

    private JSONObject verificationFor(Order order) throws JSONException {
        return sign(new JSONObject()
                .put("order_id", order.id)
                .put("player_id", order.request.optString("player_id"))
                .put("iap_id", order.request.optString("iap_id"))
                .put("amount_fen", order.request.optInt("amount_fen"))
                .put("iat", System.currentTimeMillis() / 1000));
    }

    private static JSONObject envelope(String requestId, String eventType, JSONObject payload) throws JSONException {
        return new JSONObject()
                .put("kind", "response")
                .put("request_id", requestId)
                .put("event_type", eventType)
                .put("payload", payload);
    }

    private void send(String clientId, JSONObject message) {
        Server server = broker;
        if (server == null) return;
        server.internalPublish(MqttMessageBuilders.publish()
                .topicName("players/" + clientId)
                .retained(false)
                .qos(MqttQoS.AT_MOST_ONCE)
                .payload(Unpooled.copiedBuffer(message.toString(), StandardCharsets.UTF_8))
                .build(), PUBLISHER);
    }

    // ---- signing ----

    /** {kid, payload = Base64 of the JSON claims, signature = Base64 HMAC-SHA256 of that payload string}. */
    private JSONObject sign(JSONObject claims) throws JSONException {
        String payload = Base64.getEncoder().encodeToString(claims.toString().getBytes(StandardCharsets.UTF_8));
        return new JSONObject().put("kid", KID).put("payload", payload).put("signature", hmac(payload));
    }

    /** True when the three parts are verification data this stand-in signed. */
    public boolean verify(String kid, String payload, String signature) {
        return KID.equals(kid) && hmac(payload).equals(signature);
    }

    private String hmac(String data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            return Base64.getEncoder().encodeToString(mac.doFinal(data.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The player id vendor_login answers for this vendor and credential (Aurora login_token, WeChat code). */
    public static String playerIdFor(String vendor, String credential) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest((vendor + ":" + credential).getBytes(StandardCharsets.UTF_8));
            return "p-" + hex(digest).substring(0, 12);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- test controls ----

    public void setBrokersAvailable(boolean available) {
        brokersAvailable = available;
    }

    public void setInitFailing(boolean failing) {
        initFailing = failing;
    }

    /** Stop (true) or resume answering MQTT requests. */
    public void setSilent(boolean silent) {
        this.silent = silent;
    }

    public synchronized int getSessionInitCount() {
        return sessionInitCount;
    }

    public synchronized int getBrokerFetchCount() {
        return brokerFetchCount;
    }

    /** Bodies of POST /api/v2/sessions/ in arrival order. */
    public synchronized List<String> getSessionRequests() {
        return new ArrayList<>(sessionRequests);
    }

    public synchronized List<String> getAnalyticsBodies() {
        return new ArrayList<>(analyticsBodies);
    }

    public synchronized List<String> getCrashBodies() {
        return new ArrayList<>(crashBodies);
    }

    /** vendor_login with this credential (e.g. an Aurora login_token) gets the 9003 error from now on. */
    public synchronized void expireToken(String token) {
        expiredTokens.add(token);
    }

    /** result: VALID, ALREADY_USED, PROMO_OVER or MAX_USES_REACHED. */
    public synchronized void addPromoCode(String code, String result) {
        promoCodes.put(code, result);
    }

    public synchronized void addBannedWord(String word) {
        bannedWords.add(word);
    }

    public synchronized List<String> getOrderIds() {
        return new ArrayList<>(orders.keySet());
    }

    /** The purchase_report result_code last reported for the order, or null. */
    public synchronized String getReportedResult(String orderId) {
        Order order = orders.get(orderId);
        return order == null ? null : order.reportedResult;
    }

    public synchronized boolean isConsumed(String orderId) {
        Order order = orders.get(orderId);
        return order != null && order.consumed;
    }

    public synchronized int getGoodsConfirmCount(String orderId) {
        Order order = orders.get(orderId);
        return order == null ? 0 : order.goodsConfirmCount;
    }

    /** Marks the order paid and pushes the payment confirmation to the client that prepared it. */
    public void markPaid(String orderId) {
        JSONObject push;
        String clientId;
        synchronized (this) {
            Order order = orders.get(orderId);
            if (order == null) throw new IllegalArgumentException("unknown order " + orderId);
            order.paid = true;
            clientId = order.clientId;
            try {
                JSONObject confirmation = orderInfo(order)
                        .put("status_code", 0)
                        .put("verification_data", verificationFor(order));
                String encoded = Base64.getEncoder().encodeToString(confirmation.toString().getBytes(StandardCharsets.UTF_8));
                push = new JSONObject()
                        .put("kind", "push")
                        .put("event_type", "payment-confirmation")
                        .put("payload", new JSONObject().put("payload", encoded));
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
        send(clientId, push);
    }

    /** Prepares an order as asked by a client that is gone (an earlier run of the app); returns its id. */
    public synchronized String prepareOrder(JSONObject request) throws Exception {
        return answer("earlier-run", "purchase_prepare", request).getString("order_id");
    }

    /** Marks the order paid without the push (as if the push got lost): only status requests tell. */
    public synchronized void markPaidWithoutPush(String orderId) {
        orders.get(orderId).paid = true;
    }

    /** The order stays unknown (404) until a client reports it, as for a payment the backend never heard of. */
    public synchronized void hideUntilReported(String orderId) {
        unreported.add(orderId);
    }

    /** Disconnects every connected MQTT client (the SDK then sees a lost connection). */
    public void dropClients() {
        for (ClientDescriptor client : broker.listConnectedClients()) {
            broker.disconnectClient(client.getClientID());
        }
    }

    // ---- helpers ----

    private static int freePort() throws IOException {
        ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        try {
            return socket.getLocalPort();
        } finally {
            socket.close();
        }
    }

    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) out.write(buffer, 0, n);
        in.close();
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) sb.append(String.format("%02x", b));
        return sb.toString();
    }
}
