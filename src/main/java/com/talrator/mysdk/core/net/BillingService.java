/*
 * Talks to the backend about purchases over MQTT. Preparing, reporting, checking, consuming and
 * confirming goods all pass through request. request builds a JSON object from name and value
 * pairs, sends it with BackendRequest and parses the reply's payload. Payment confirmations come
 * as pushes instead: a listener is registered on the MQTT service under the order id until a
 * message arrives or cancelPaymentConfirmation removes it. Until initialize has run, every request
 * fails with NOT_INITIALIZED, except cancelPaymentConfirmation, which does nothing.
 */
package com.talrator.mysdk.core.net;

import android.content.Context;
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
import com.talrator.mysdk.core.util.ErrorResponse;

import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Single instance that talks to the backend about purchases through BackendRequest. Payment
 * confirmations arrive as pushes routed by order id. initialize must run first.
 */
public enum BillingService {
    INSTANCE;

    private static final Logger logger = Logger.getLogger(BillingService.class);

    /**
     * The backend's error detail code for an order it does not know.
     */
    private static final int UNKNOWN_ORDER_DETAIL_CODE = 404;

    /**
     * Taken from MqttServiceManager once, at initialize, and used only for push listeners;
     * request-reply calls go through BackendRequest, which looks up the session itself each time.
     */
    private MQTTService mqttService;

    /**
     * Set by initialize and never cleared; request, requestPaymentConfirmation and
     * cancelPaymentConfirmation check it.
     */
    private boolean initialized = false;

    /**
     * Turns a reply payload into the callback's result.
     */
    private interface ReplyParser<T> {
        T parse(JSONObject payload) throws JSONException;
    }

    public void initialize(final Context context, String sessionId) {
        this.mqttService = MqttServiceManager.INSTANCE.get();
        this.initialized = true;
    }

    public void preparePurchase(final PaymentInitialization paymentInitialization, final Callback<PreparedPayInfo, ErrorResponse> callback) {
        // The request carries the order's identity and item fields; a missing vendor payload is
        // sent as an empty JSON object rather than left out.
        final InitialPayInfo payInfo = paymentInitialization.getInitialPayInfo();
        request(Topic.PURCHASE_PREPARE, new ReplyParser<PreparedPayInfo>() {
                    @Override
                    public PreparedPayInfo parse(JSONObject payload) throws JSONException {
                        // Both order_id and vendor_result are required: a reply without either
                        // fails with JSON_ERROR through request.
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
        // The listener is keyed by the push topic and the order id, and cancelPaymentConfirmation
        // removes the same key.
        mqttService.addPushMessageListener(Topic.PAYMENT_CONFIRMATION.getName(), orderId, new MessageReceivedListener() {
            @Override
            public void onFailure(String error) {
                callback.onFailure(new ErrorResponse(BillingErrorCode.NETWORK_ERROR.getErrCode(), error));
            }

            @Override
            public void onMessageReceived(String message) {
                try {
                    // The purchase data sits Base64-encoded in payload.payload of the push and
                    // decodes to UTF-8 JSON, which is read like a status reply.
                    final String base64Payload = new JSONObject(message).getJSONObject("payload").getString("payload");
                    final String decodedPayload = new String(Base64.decode(base64Payload, Base64.DEFAULT), StandardCharsets.UTF_8);
                    callback.onResponse(parseServerPurchaseResult(new JSONObject(decodedPayload)));
                } catch (JSONException | IllegalArgumentException e) {
                    // Base64.decode throws IllegalArgumentException on bad input, so a malformed
                    // encoding fails with JSON_ERROR just like bad JSON.
                    logger.e(LogTag.BILLING, "Failed to parse payment confirmation: " + e);
                    callback.onFailure(new ErrorResponse(BillingErrorCode.JSON_ERROR.getErrCode(), "Failed to parse payment confirmation: " + e));
                }
            }
        });
    }

    public void cancelPaymentConfirmation(String orderId) {
        // Before initialize no listener can have been added, since requestPaymentConfirmation
        // checks the same flag, so there is nothing to remove.
        if (initialized) {
            mqttService.removePushMessageListener(Topic.PAYMENT_CONFIRMATION.getName(), orderId);
        }
    }

    /**
     * On success the callback gets back the reported purchase.
     */
    public void reportPaymentResult(final OpenPurchaseResult openPurchaseResult, final Callback<OpenPurchaseResult, ErrorResponse> callback) {
        // The reply payload is not read, so success hands back the same object that was reported;
        // its result code travels as the enum constant's name.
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
        // This overload sends the receipt id under order_id, with the biller added.
        request(Topic.PURCHASE_STATUS, serverPurchaseResultParser, callback, "order_id", receiptId, "biller", biller);
    }

    /**
     * Fire and forget: the outcome is only logged.
     */
    public void consumePurchase(final String biller, final String receiptId) {
        request(Topic.PURCHASE_CONSUME, new ReplyParser<Boolean>() {
                    @Override
                    public Boolean parse(JSONObject payload) {
                        // A reply without consumed reads as false.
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
                        // A reply without confirmed reads as false; a null original payload or
                        // null vendor params go as empty objects.
                        return payload.optBoolean("confirmed");
                    }
                }, callback,
                "biller", biller,
                "order_id", orderId,
                "original_payload", orEmpty(originalPayload),
                "vendor_params", orEmpty(vendorParams));
    }

    /**
     * Shared by both purchase-status overloads.
     */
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
        // The item fields are optional: missing strings become empty, a missing amount becomes 0
        // and a missing custom_id becomes null. receipt_id, used as the order id, and status_code
        // are required and throw JSONException when absent.
        final PayInfo payInfo = new PayInfo.Builder(json.optString("iap_id"), json.optString("name"), json.optString("desc"), json.optInt("amount_fen"))
                .withCustomID(json.optString("custom_id", null))
                .withOrderID(json.getString("receipt_id"))
                .build();
        Verification verification = null;
        final JSONObject verificationDataJson = json.optJSONObject("verification_data");
        // Without verification_data the result has a null verification; when it is present, kid,
        // payload and signature are all required.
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
     * The one request path of this service: publishes the fields (name, value pairs; null values
     * are left out) through BackendRequest and hands the reply's payload to the parser. An error
     * reply with detail code 404 fails with UNKNOWN_ORDER; other failures are passed on as they
     * are. Exactly one of the callback's methods runs.
     */
    private <T> void request(final Topic topic, final ReplyParser<T> parser, final Callback<T, ErrorResponse> callback, final Object... fields) {
        if (!initialized) {
            logger.e(LogTag.BILLING, "BillingService, not initialized");
            callback.onFailure(new ErrorResponse(BillingErrorCode.NOT_INITIALIZED.getErrCode(),
                    topic.getName() + " failed: BillingService has not been initialized!"));
            return;
        }

        final JSONObject requestJson = new JSONObject();
        try {
            // Fields are read as name, value pairs, and with an odd count the last name is
            // ignored; for example, five entries give two pairs, indexes 0-1 and 2-3.
            for (int i = 0; i + 1 < fields.length; i += 2) {
                requestJson.put((String) fields[i], fields[i + 1]);
            }
        } catch (JSONException e) {
            // put throws on, for example, a null name or a non-finite number, and the request then
            // fails before anything is sent.
            callback.onFailure(new ErrorResponse(BillingErrorCode.JSON_ERROR.getErrCode(), "Failed to create " + topic.getName() + " request json: " + e));
            return;
        }

        BackendRequest.send(topic.getName(), requestJson, new Callback<JSONObject, ErrorResponse>() {
            @Override
            public void onResponse(JSONObject payload) {
                final T result;
                try {
                    // A parse failure goes through this callback's own onFailure, so it is logged
                    // and mapped like any other failure.
                    result = parser.parse(payload);
                } catch (JSONException e) {
                    onFailure(new ErrorResponse(BillingErrorCode.JSON_ERROR.getErrCode(), topic.getName() + " failed to parse response JSON: " + e));
                    return;
                }
                callback.onResponse(result);
            }

            @Override
            public void onFailure(ErrorResponse error) {
                logger.e(LogTag.BILLING, topic.getName() + " failed: " + error);
                // The check looks only at the code, so a 404 from any source, not just an error
                // reply, is mapped, and its message is kept.
                callback.onFailure(error.getErrCode() == UNKNOWN_ORDER_DETAIL_CODE
                        ? new ErrorResponse(BillingErrorCode.UNKNOWN_ORDER.getErrCode(), error.getErrMsg())
                        : error);
            }
        });
    }

    /**
     * Backend topic names. The first five are request topics sent through BackendRequest, while
     * payment-confirmation, with its hyphen, is only a push topic for listeners.
     */
    private enum Topic {
        PURCHASE_PREPARE("purchase_prepare"),
        PURCHASE_REPORT("purchase_report"),
        PURCHASE_STATUS("purchase_status"),
        PURCHASE_CONSUME("purchase_consume"),
        GOODS_CONFIRM("goods_confirm"),
        PAYMENT_CONFIRMATION("payment-confirmation");

        private final String name;

        Topic(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }
}
