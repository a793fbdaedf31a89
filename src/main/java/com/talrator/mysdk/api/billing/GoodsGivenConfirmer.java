/*
 * Confirms to the backend that the goods for payInfo were given.
 */
package com.talrator.mysdk.api.billing;

public interface GoodsGivenConfirmer {
    void confirmGoodsGiven(PayInfo payInfo, GoodsConfirmResultCallback goodsConfirmResultCallback);
}
