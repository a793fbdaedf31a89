package com.talrator.mysdk.core.billing;

/**
 * Error codes of billing requests to the backend.
 */
public enum BillingErrorCode {
    NOT_INITIALIZED(3001),
    NETWORK_ERROR(3003),
    JSON_ERROR(3004),
    /**
     * The backend does not know the order (error detail code 404).
     */
    UNKNOWN_ORDER(3006);

    private final int errCode;

    BillingErrorCode(int errCode) {
        this.errCode = errCode;
    }

    public int getErrCode() {
        return errCode;
    }
}
