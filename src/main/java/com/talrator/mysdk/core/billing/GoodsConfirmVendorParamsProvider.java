package com.talrator.mysdk.core.billing;

import com.talrator.mysdk.api.billing.PayInfo;

import org.json.JSONObject;

/**
 * Supplies a biller's extra parameters for the goods-confirm request
 * (BillerManager.registerGoodsConfirmVendorParamsProvider).
 */
public interface GoodsConfirmVendorParamsProvider {
    JSONObject getGoodsConfirmVendorParams(PayInfo payInfo);
}
