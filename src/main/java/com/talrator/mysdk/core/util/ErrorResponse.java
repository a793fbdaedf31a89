/*
 * Holds an error code and a message, both fixed at construction, and prints them in toString.
 */
package com.talrator.mysdk.core.util;

import androidx.annotation.NonNull;

public class ErrorResponse {

    private final int errCode;
    private final String errMsg;

    public ErrorResponse(int errCode, String errMsg) {
        this.errCode = errCode;
        this.errMsg = errMsg;
    }

    public int getErrCode() {
        return errCode;
    }

    public String getErrMsg() {
        return errMsg;
    }

    @NonNull
    @Override
    public String toString() {
        // A null errMsg prints as errMsg='null'.
        return "ErrorResponse{" +
                "errCode=" + errCode +
                ", errMsg='" + errMsg + '\'' +
                '}';
    }
}
