package com.talrator.mysdk.core.billing;

/**
 * Told when a payment starts and when it finishes, whatever its outcome.
 */
public interface PaymentProcessListener {
    void onStart();

    void onFinish();
}
