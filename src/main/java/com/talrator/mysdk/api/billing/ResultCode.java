/*
 * Outcome codes of a payment, read from BillingResult.getResultCode().
 */
package com.talrator.mysdk.api.billing;

public enum ResultCode {
    SUCCESS,
    FAILED,
    CANCELED,
    UNKNOWN
}
