/*
 * Outcomes of checking or entering a promo code; only VALID redeems.
 */
package com.talrator.mysdk.api.features.promocode;

public enum ResultCode {
    VALID,
    CANCELLED,
    EMPTY_CODE,
    INVALID,
    ALREADY_USED,
    PROMO_OVER,
    MAX_USES_REACHED,
    LOCAL_CHECK_FAIL,
    CHECK_FAIL
}
