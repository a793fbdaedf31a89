/*
 * Contract between LoginManager and a login provider. The provider supplies login data, says
 * whether the server must verify it, parses vendor parameters into user data, logs out, and may
 * choose to log in again when a token expires.
 */
package com.talrator.mysdk.core.login;

import com.talrator.mysdk.api.login.LoginStateListener;
import com.talrator.mysdk.core.util.Callback;
import com.talrator.mysdk.core.util.ErrorResponse;

import org.json.JSONException;
import org.json.JSONObject;

public interface LoginSystem {

    void registerBackgroundLoginStateChangeListener(final LoginStateListener listener);

    void unregisterBackgroundLoginStateChangeListener(final LoginStateListener listener);

    boolean reloginIfTokenExpired(final ErrorResponse errorResponse);

    void doLogin(Callback<LoginData, ErrorResponse> callback);

    boolean needToVerifyLogin();

    UserData parseVendorParams(JSONObject vendorParams) throws JSONException;

    LoginData getLoginData();

    void doLogout(LogoutCallback callback);

}
