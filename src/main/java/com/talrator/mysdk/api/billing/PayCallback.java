package com.talrator.mysdk.api.billing;

/**
 * Registered by the game (BillerManager.registerPayCallback); gets every billing result on the
 * main thread, including open purchases delivered after a restart.
 */
public interface PayCallback {
    void onBillingResult(BillingResult billingResult);
}
