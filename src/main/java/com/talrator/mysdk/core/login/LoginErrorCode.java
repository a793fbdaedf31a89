package com.talrator.mysdk.core.login;

/**
 * SDK login error codes. They sit apart from -1 (network and server errors) and from the codes
 * vendor SDKs report, which some login systems pass on unchanged.
 */
public enum LoginErrorCode {
    AUTHENTICATION_FAILED(10001),
    USER_CANCELLED(10002),
    TALRATOR_PLAYERID(10003),
    LOGIN_JSON_ERROR(10004),
    TIMED_OUT(10005),
    NETWORK_ERROR(10006),
    SDK_NOT_INIT(10007),
    MULTI_LOGIN_ERROR(10008);

    private final int errCode;

    LoginErrorCode(int errCode) {
        this.errCode = errCode;
    }

    public int getErrCode() {
        return errCode;
    }
}
