/*
 * Sends one goods-confirm request through BillingService and reports the outcome to the game as a
 * single boolean. A backend answer is passed on as given, while a failed request is logged and
 * reported as false.
 */
package com.talrator.mysdk.core.billing;

import com.talrator.mysdk.api.billing.GoodsConfirmResultCallback;
import com.talrator.mysdk.core.log.LogTag;
import com.talrator.mysdk.core.log.Logger;
import com.talrator.mysdk.core.net.BillingService;
import com.talrator.mysdk.core.util.Callback;
import com.talrator.mysdk.core.util.ErrorResponse;

import org.json.JSONObject;

/**
 * Tells the backend that the game has given the goods of an order (goods_confirm) and passes
 * the outcome to the game's callback, which may be null.
 */
public class GoodsConfirmHandler {

    private static final Logger logger = Logger.getLogger(GoodsConfirmHandler.class);

    public void makeRequest(final String biller, final String orderId, JSONObject originalPayload, JSONObject vendorParams, final GoodsConfirmResultCallback callback) {
        logger.i(LogTag.BILLING, "Sending goods confirm for biller " + biller + ", order " + orderId);
        BillingService.INSTANCE.confirmGoods(biller, orderId, originalPayload, vendorParams, new Callback<Boolean, ErrorResponse>() {
            @Override
            public void onResponse(Boolean confirmed) {
                logger.i(LogTag.BILLING, "Goods confirm for order " + orderId + ": " + confirmed);
                if (callback != null) callback.onGoodsConfirmResult(confirmed);
            }

            @Override
            public void onFailure(ErrorResponse errorResponse) {
                logger.e(LogTag.BILLING, "Goods confirm failed for order " + orderId + ": " + errorResponse);
                // A failed request reaches the game the same way as a backend answer of false, so
                // the game can't tell the two apart; the ErrorResponse appears only in the log.
                if (callback != null) callback.onGoodsConfirmResult(false);
            }
        });
    }
}
