package com.talrator.mysdk.core.billing;

import com.talrator.mysdk.api.billing.PayInfo;
import com.talrator.mysdk.core.util.Callback;
import com.talrator.mysdk.core.util.ErrorResponse;

import java.util.List;

/**
 * A payment provider's side of a purchase, registered with BillerManager.registerBiller.
 */
public interface Biller {

    String getBillerName();

    /**
     * Builds the vendor payload the backend needs to prepare the order.
     */
    void initialize(InitialPayInfo payInfo, Callback<PaymentInitialization, ErrorResponse> callback);

    /**
     * Opens the provider's payment flow for the prepared order.
     */
    void doBilling(PreparedPayInfo preparedPayInfo, Callback<BillerPurchaseResult, ErrorResponse> callback);

    void consume(boolean consume, PayInfo payInfo, Callback<PayInfo, ErrorResponse> callback);

    /**
     * Purchases the provider still holds open (paid but not consumed).
     */
    void checkOpenPurchases(Callback<List<OpenPurchaseResult>, ErrorResponse> callback);
}
