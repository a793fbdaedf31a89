package com.talrator.mysdk.api.billing;

/**
 * Told whether the backend accepted the goods-given confirmation.
 */
public interface GoodsConfirmResultCallback {
    void onGoodsConfirmResult(boolean success);
}
