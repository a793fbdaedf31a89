package com.talrator.mysdk.core.login;

public interface LogoutCallback {

    /**
     * 0: logged out, 1: restart, 2: cancelled, anything else: failed.
     */
    void onResponse(int statusCode);
}
