/*
 * Login system used when no other is set: it logs the player in locally with the player ID kept in
 * settings, without server verification. The ID goes into both the player ID and a vendor JSON
 * payload. Logout always reports status 0, listener registration does nothing, and vendor
 * parameters parse to a user with age -1.
 */
package com.talrator.mysdk.core.login;

import androidx.annotation.Nullable;

import com.talrator.mysdk.api.login.LoginStateListener;
import com.talrator.mysdk.core.log.Logger;
import com.talrator.mysdk.core.settings.Config;
import com.talrator.mysdk.core.settings.Settings;
import com.talrator.mysdk.core.util.Callback;
import com.talrator.mysdk.core.util.ErrorResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class DefaultLoginSystem implements LoginSystem {

    private static final Logger logger = Logger.getLogger(DefaultLoginSystem.class);

    /**
     * Starts as an empty LoginData and is replaced after each successful doLogin.
     */
    private LoginData loginData = new LoginData.Builder().build();

    @Override
    @Nullable
    public LoginData getLoginData() {
        return loginData;
    }

    @Override
    public void doLogout(final LogoutCallback callback) {
        // 0: logged out
        callback.onResponse(0);
    }

    @Override
    public boolean needToVerifyLogin() {
        // Returning false makes LoginManager skip server token verification and use the local
        // player ID directly.
        return false;
    }

    @Override
    public void doLogin(final Callback<LoginData, ErrorResponse> callback) {
        try {
            String playerId = Settings.INSTANCE.getPrefs().getString(
                    Config.LOCAL_PLAYER_ID.key(),
                    "" + Config.LOCAL_PLAYER_ID.defValue());
            loginData = new LoginData.Builder().withPlayerId(playerId)
                    .withVendorPayloadJson(new JSONObject().put("talrator_player_id", playerId)).build();
            callback.onResponse(loginData);
        } catch(JSONException e) {
            callback.onFailure(new ErrorResponse(LoginErrorCode.AUTHENTICATION_FAILED.getErrCode(),
                            "exception while adding talrator_player_id JSON: " + e));
        }
    }

    @Override
    public UserData parseVendorParams(JSONObject vendorParams) {
        // An age of -1 fails LoginManager's age > 0 check, so no user data is ever attached from
        // this system.
        return new UserData(-1);
    }


    @Override
    public boolean reloginIfTokenExpired(ErrorResponse error) {
        return false;
    }

    @Override
    public void registerBackgroundLoginStateChangeListener(final LoginStateListener listener) {

    }

    @Override
    public void unregisterBackgroundLoginStateChangeListener(final LoginStateListener listener) {

    }
}
