package com.talrator.mysdk.core.billing;

import com.talrator.mysdk.api.billing.PayInfo;

import org.json.JSONObject;

/**
 * A purchase the backend has prepared: getOrderID() is the backend's order id and getResult()
 * the vendor parameters the biller opens its payment flow with.
 */
public class PreparedPayInfo extends PayInfo {

    private final JSONObject result;

    public PreparedPayInfo(PayInfo payInfo, String orderID, JSONObject result) {
        super(orderID, payInfo.getIAPInfo(), payInfo.getCustomID());
        this.result = result;
    }

    public JSONObject getResult() {
        return result;
    }

    @Override
    public String toString() {
        return "PreparedPayInfo{" +
                "result=" + result +
                ", " + super.toString() +
                '}';
    }
}
