package com.talrator.mysdk.core.net;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.talrator.mysdk.api.billing.PayInfo;
import com.talrator.mysdk.api.security.Verification;
import com.talrator.mysdk.core.billing.BillingErrorCode;
import com.talrator.mysdk.core.billing.InitialPayInfo;
import com.talrator.mysdk.core.billing.OpenPurchaseResult;
import com.talrator.mysdk.core.billing.PaymentInitialization;
import com.talrator.mysdk.core.billing.PreparedPayInfo;
import com.talrator.mysdk.core.billing.ServerPurchaseResult;
import com.talrator.mysdk.core.log.LogTag;
import com.talrator.mysdk.core.log.Logger;
import com.talrator.mysdk.core.net.mqtt.MQTTService;
import com.talrator.mysdk.core.net.mqtt.MessageReceivedListener;
import com.talrator.mysdk.core.net.mqtt.MqttServiceManager;
import com.talrator.mysdk.core.util.Callback;
import com.talrator.mysdk.core.util.CancelableRunnable;
import com.talrator.mysdk.core.util.ErrorResponse;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Single instance that talks to the backend about purchases over MQTT, the way LoginService does:
 * subscribe to the player's topic, publish a request with a request_id, wait for the reply with
 * that id. Payment confirmations arrive as pushes routed by order id. initialize must run first.
 */
public enum BillingService {
    INSTANCE;

    private static final Logger logger = Logger.getLogger(BillingService.class);

    /**
     * Covers subscribe, publish and reply together, as in LoginService.
     */
    private static final int REQUEST_TIMEOUT_MS = 10000;

    /**
     * The backend's error detail code for an order it does not know.
     */
    private static final int UNKNOWN_ORDER_DETAIL_CODE = 404;

    private final Handler handler = new Handler(Looper.getMainLooper());

    private MQTTService mqttService;

    private String sessionId;

    private boolean initialized = false;

    /**
     * Turns a reply payload into the callback's result.
     */
    private interface ReplyParser<T> {
        T parse(JSONObject payload) throws JSONException;
    }

    public void initialize(final Context context, String sessionId) {
        this.sessionId = sessionId;
        this.mqttService = MqttServiceManager.INSTANCE.get();
        this.initialized = true;
    }

    public void preparePurchase(final PaymentInitialization paymentInitialization, final Callback<PreparedPayInfo, ErrorResponse> callback) {
        final InitialPayInfo payInfo = paymentInitialization.getInitialPayInfo();
        request(Topic.PURCHASE_PREPARE, new ReplyParser<PreparedPayInfo>() {
                    @Override
                    public PreparedPayInfo parse(JSONObject payload) throws JSONException {
                        return new PreparedPayInfo(payInfo, payload.getString("order_id"), payload.getJSONObject("vendor_result"));
                    }
                }, callback,
                "biller", paymentInitialization.getBillerName(),
                "player_id", payInfo.getPlayerId(),
                "request_ref", payInfo.getRequestID(),
                "timestamp", payInfo.getTimestamp(),
                "iap_id", payInfo.getIAPInfo().getId(),
                "name", payInfo.getIAPInfo().getName(),
                "desc", payInfo.getIAPInfo().getDesc(),
                "amount_fen", payInfo.getIAPInfo().getAmountFen(),
                "custom_id", payInfo.getCustomID(),
                "vendor_payload", orEmpty(paymentInitialization.getVendorPayload()));
    }

    /**
     * Waits, without a timeout, for the backend's payment-confirmation push for this order.
     * cancelPaymentConfirmation stops waiting; a lost broker connection fails the wait.
     */
    public void requestPaymentConfirmation(final String orderId, final Callback<ServerPurchaseResult, ErrorResponse> callback) {
        if (!initialized) {
            callback.onFailure(new ErrorResponse(BillingErrorCode.NOT_INITIALIZED.getErrCode(), "BillingService has not been initialized!"));
            return;
        }
        mqttService.addPushMessageListener(Topic.PAYMENT_CONFIRMATION.getName(), orderId, new MessageReceivedListener() {
            @Override
            public void onFailure(String error) {
                callback.onFailure(new ErrorResponse(BillingErrorCode.NETWORK_ERROR.getErrCode(), error));
            }

            @Override
            public void onMessageReceived(String message) {
                try {
                    final String base64Payload = new JSONObject(message).getJSONObject("payload").getString("payload");
                    final String decodedPayload = new String(Base64.decode(base64Payload, Base64.DEFAULT), StandardCharsets.UTF_8);
                    callback.onResponse(parseServerPurchaseResult(new JSONObject(decodedPayload)));
                } catch (JSONException | IllegalArgumentException e) {
                    logger.e(LogTag.BILLING, "Failed to parse payment confirmation: " + e);
                    callback.onFailure(new ErrorResponse(BillingErrorCode.JSON_ERROR.getErrCode(), "Failed to parse payment confirmation: " + e));
                }
            }
        });
    }

    public void cancelPaymentConfirmation(String orderId) {
        if (initialized) {
            mqttService.removePushMessageListener(Topic.PAYMENT_CONFIRMATION.getName(), orderId);
        }
    }

    /**
     * On success the callback gets back the reported purchase.
     */
    public void reportPaymentResult(final OpenPurchaseResult openPurchaseResult, final Callback<OpenPurchaseResult, ErrorResponse> callback) {
        request(Topic.PURCHASE_REPORT, new ReplyParser<OpenPurchaseResult>() {
                    @Override
                    public OpenPurchaseResult parse(JSONObject payload) {
                        return openPurchaseResult;
                    }
                }, callback,
                "biller", openPurchaseResult.getBiller(),
                "receipt_id", openPurchaseResult.getReceiptId(),
                "result_code", openPurchaseResult.getResultCode().name(),
                "vendor_payload", orEmpty(openPurchaseResult.getVendorPayload()));
    }

    public void requestPurchaseStatus(String orderId, Callback<ServerPurchaseResult, ErrorResponse> callback) {
        request(Topic.PURCHASE_STATUS, serverPurchaseResultParser, callback, "order_id", orderId);
    }

    public void requestPurchaseStatus(String biller, String receiptId, Callback<ServerPurchaseResult, ErrorResponse> callback) {
        request(Topic.PURCHASE_STATUS, serverPurchaseResultParser, callback, "order_id", receiptId, "biller", biller);
    }

    /**
     * Fire and forget: the outcome is only logged.
     */
    public void consumePurchase(final String biller, final String receiptId) {
        request(Topic.PURCHASE_CONSUME, new ReplyParser<Boolean>() {
                    @Override
                    public Boolean parse(JSONObject payload) {
                        return payload.optBoolean("consumed");
                    }
                }, new Callback<Boolean, ErrorResponse>() {
                    @Override
                    public void onResponse(Boolean consumed) {
                        logger.i(LogTag.BILLING, "Consumed purchase " + receiptId + " of " + biller + ": " + consumed);
                    }

                    @Override
                    public void onFailure(ErrorResponse errorResponse) {
                        logger.e(LogTag.BILLING, "Failed to consume purchase " + receiptId + " of " + biller + ": " + errorResponse);
                    }
                },
                "biller", biller,
                "receipt_id", receiptId);
    }

    /**
     * Asks the backend to confirm that the goods of an order were given (GoodsConfirmHandler).
     * The callback gets the reply's "confirmed".
     */
    public void confirmGoods(String biller, String orderId, JSONObject originalPayload, JSONObject vendorParams, Callback<Boolean, ErrorResponse> callback) {
        request(Topic.GOODS_CONFIRM, new ReplyParser<Boolean>() {
                    @Override
                    public Boolean parse(JSONObject payload) {
                        return payload.optBoolean("confirmed");
                    }
                }, callback,
                "biller", biller,
                "order_id", orderId,
                "original_payload", orEmpty(originalPayload),
                "vendor_params", orEmpty(vendorParams));
    }

    private final ReplyParser<ServerPurchaseResult> serverPurchaseResultParser = new ReplyParser<ServerPurchaseResult>() {
        @Override
        public ServerPurchaseResult parse(JSONObject payload) throws JSONException {
            return parseServerPurchaseResult(payload);
        }
    };

    /**
     * Reads receipt_id, status_code, verification_data (only when paid) and the order's item
     * (iap_id, name, desc, amount_fen, custom_id), as in a status reply or a decoded push.
     */
    private ServerPurchaseResult parseServerPurchaseResult(JSONObject json) throws JSONException {
        final PayInfo payInfo = new PayInfo.Builder(json.optString("iap_id"), json.optString("name"), json.optString("desc"), json.optInt("amount_fen"))
                .withCustomID(json.optString("custom_id", null))
                .withOrderID(json.getString("receipt_id"))
                .build();
        Verification verification = null;
        final JSONObject verificationDataJson = json.optJSONObject("verification_data");
        if (verificationDataJson != null) {
            verification = new Verification(
                    verificationDataJson.getString("kid"),
                    verificationDataJson.getString("payload"),
                    verificationDataJson.getString("signature"));
        }
        return new ServerPurchaseResult(payInfo, json.getInt("status_code"), verification);
    }

    private static JSONObject orEmpty(JSONObject json) {
        return json != null ? json : new JSONObject();
    }

    /**
     * The one request path of this service: subscribes to the player's topic, publishes the
     * fields (name, value pairs; null values are left out) with a fresh request_id and hands the
     * matching reply's payload to the parser. Error replies fail with UNKNOWN_ORDER for detail
     * code 404 and SERVER_ERROR otherwise. Exactly one of the callback's methods runs.
     */
    private <T> void request(final Topic topic, final ReplyParser<T> parser, final Callback<T, ErrorResponse> callback, final Object... fields) {
        if (!initialized) {
            logger.e(LogTag.BILLING, "BillingService, not initialized");
            callback.onFailure(new ErrorResponse(BillingErrorCode.NOT_INITIALIZED.getErrCode(),
                    topic.getName() + " failed: BillingService has not been initialized!"));
            return;
        }

        final String serverResponseTopic = String.format(Topic.PLAYER.getName(), mqttService.getClientId());
        final String requestId = UUID.randomUUID().toString().replace("-", "");

        // Once it has run, the timeout counts as cancelled too, so a later reply is ignored.
        final CancelableRunnable timeoutRunnable = new CancelableRunnable(new Runnable() {
            @Override
            public void run() {
                logger.e(LogTag.BILLING, topic.getName() + " timed out, request " + requestId);
                callback.onFailure(new ErrorResponse(BillingErrorCode.TIMED_OUT.getErrCode(), topic.getName() + " timed out"));
            }
        });
        handler.postDelayed(timeoutRunnable, REQUEST_TIMEOUT_MS);

        mqttService.subscribe(serverResponseTopic, new Callback<String, ErrorResponse>() {
            @Override
            public void onResponse(String response) {
                if (timeoutRunnable.isCancelled()) {
                    return;
                }

                final JSONObject requestJson = new JSONObject();
                try {
                    requestJson.put("request_id", requestId);
                    for (int i = 0; i + 1 < fields.length; i += 2) {
                        requestJson.put((String) fields[i], fields[i + 1]);
                    }
                } catch (JSONException e) {
                    fail(new ErrorResponse(BillingErrorCode.JSON_ERROR.getErrCode(), "Failed to create " + topic.getName() + " request json: " + e));
                    return;
                }

                mqttService.publish(topic.getName(), requestJson.toString(), requestId, new MessageReceivedListener() {
                    @Override
                    public void onFailure(String error) {
                        fail(new ErrorResponse(BillingErrorCode.NETWORK_ERROR.getErrCode(), error));
                    }

                    @Override
                    public void onMessageReceived(String message) {
                        logger.i(LogTag.BILLING, "Received message " + message);
                        if (timeoutRunnable.isCancelled()) {
                            return;
                        }
                        try {
                            final JSONObject jsonResponse = new JSONObject(message);
                            if (!requestId.equals(jsonResponse.getString("request_id"))) {
                                logger.e(LogTag.BILLING, "requestId in response json is not same as requestId in request json");
                                return;
                            }
                            final JSONObject payload = jsonResponse.getJSONObject("payload");
                            if ("error".equals(jsonResponse.optString("event_type"))) {
                                // detail is a JSON string: {"code":N,"errors":"text"}
                                final JSONObject detail = new JSONObject(payload.optString("detail"));
                                final int errCode = detail.optInt("code") == UNKNOWN_ORDER_DETAIL_CODE
                                        ? BillingErrorCode.UNKNOWN_ORDER.getErrCode()
                                        : BillingErrorCode.SERVER_ERROR.getErrCode();
                                fail(new ErrorResponse(errCode, detail.optString("errors", message)));
                                return;
                            }
                            final T result = parser.parse(payload);
                            timeoutRunnable.cancel();
                            callback.onResponse(result);
                        } catch (JSONException e) {
                            fail(new ErrorResponse(BillingErrorCode.JSON_ERROR.getErrCode(), topic.getName() + " failed to parse response JSON: " + e));
                        }
                    }
                }, new Callback<Void, ErrorResponse>() {
                    @Override
                    public void onResponse(Void response) {
                        logger.i(LogTag.BILLING, topic.getName() + ": publish successfully");
                    }

                    @Override
                    public void onFailure(ErrorResponse error) {
                        fail(error);
                    }
                });
            }

            @Override
            public void onFailure(ErrorResponse error) {
                fail(error);
            }

            private void fail(ErrorResponse error) {
                if (timeoutRunnable.isCancelled()) {
                    return;
                }
                timeoutRunnable.cancel();
                logger.e(LogTag.BILLING, topic.getName() + " failed: " + error);
                callback.onFailure(error);
            }
        });
    }

    private enum Topic {
        PURCHASE_PREPARE("purchase_prepare"),
        PURCHASE_REPORT("purchase_report"),
        PURCHASE_STATUS("purchase_status"),
        PURCHASE_CONSUME("purchase_consume"),
        GOODS_CONFIRM("goods_confirm"),
        PAYMENT_CONFIRMATION("payment-confirmation"),
        /**
         * Format pattern filled with the MQTT client id.
         */
        PLAYER("players/%s");

        private final String name;

        Topic(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }
}
