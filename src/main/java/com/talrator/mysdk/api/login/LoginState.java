/*
 * States a login or logout attempt can end in.
 */
package com.talrator.mysdk.api.login;

public enum LoginState {
    LOGGED_IN,
    LOGGED_OUT,
    LOGIN_CANCELED,
    LOGIN_FAILED,
    LOGOUT_RESTART,
    LOGOUT_CANCELED,
    LOGOUT_FAILED
}
