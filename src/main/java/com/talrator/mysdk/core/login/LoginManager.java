/*
 * Runs the player login flow and tells registered listeners how it ends. doLogin asks the current
 * LoginSystem for login data. If that system needs verification, the data goes to the login server
 * first; otherwise the local player ID is used. On both paths loginInfo becomes LOGGED_IN and an
 * anti-addiction session starts, and its result decides between reporting success, showing an
 * underage dialog that quits the app, or resetting to LOGGED_OUT and reporting failure. Each step
 * also sends a LOGIN or ANTIADDICTION analytics event, and doLogout maps the login system's status
 * code to a logout state.
 */
package com.talrator.mysdk.core.login;

import android.app.Activity;
import android.view.View;

import com.talrator.mysdk.api.analytics.AnalyticsEvent;
import com.talrator.mysdk.api.login.LoginInfo;
import com.talrator.mysdk.api.login.LoginState;
import com.talrator.mysdk.api.login.LoginStateListener;
import com.talrator.mysdk.core.R;
import com.talrator.mysdk.core.analytics.AnalyticsManager;
import com.talrator.mysdk.core.antiaddiction.AntiAddictionManager;
import com.talrator.mysdk.core.app.CustomMsgDialog;
import com.talrator.mysdk.core.app.ForegroundActivityExecutor;
import com.talrator.mysdk.core.log.LogTag;
import com.talrator.mysdk.core.log.Logger;
import com.talrator.mysdk.core.net.LoginService;
import com.talrator.mysdk.core.settings.Config;
import com.talrator.mysdk.core.settings.Settings;
import com.talrator.mysdk.core.util.Callback;
import com.talrator.mysdk.core.util.ErrorResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;

public enum LoginManager {

    INSTANCE;

    private static final Logger logger = Logger.getLogger(LoginManager.class);

    /**
     * Defaults to DefaultLoginSystem, so login works locally without server verification until
     * another system is set.
     */
    private LoginSystem loginSystem = new DefaultLoginSystem();
    /**
     * The current login result returned by getLoginInfo. It starts as LOGGED_OUT and is replaced
     * with a newly built instance at each change of state.
     */
    private LoginInfo loginInfo = new LoginInfo.Builder(LoginState.LOGGED_OUT).build();
    /**
     * A plain list, so registering the same listener twice makes it hear each change twice, and
     * each unregister call removes only one copy.
     */
    private final List<LoginStateListener> listeners = new ArrayList<>();

    /**
     * Listeners that were already registered went only to the previous system. Set the login
     * system before registering listeners if the listeners should hear that system's background
     * state changes.
     */
    public void setLoginSystem(final LoginSystem loginSystem) {
        this.loginSystem = loginSystem;
    }

    public LoginInfo getLoginInfo() {
        return loginInfo;
    }

    /**
     * The listener is kept here for the state changes this class reports, and is also passed to
     * the login system for changes it detects on its own.
     */
    public void registerLoginStateListener(final LoginStateListener loginStateListener) {
        listeners.add(loginStateListener);
        loginSystem.registerBackgroundLoginStateChangeListener(loginStateListener);
    }

    public void unregisterLoginStateListener(final LoginStateListener loginStateListener) {
        listeners.remove(loginStateListener);
        loginSystem.unregisterBackgroundLoginStateChangeListener(loginStateListener);
    }

    /**
     * Reports loginInfo's current state. On both login paths, callers set that state to LOGGED_IN
     * before the anti-addiction session that leads here.
     */
    private void handleLoginSuccess() {
        for (LoginStateListener loginStateListener : listeners) {
            loginStateListener.onLoginStateChanged(loginInfo.getLoginState());
        }
    }

    /**
     * Maps the error to a state: the USER_CANCELLED code gives LOGIN_CANCELED and any other code
     * gives LOGIN_FAILED. loginInfo is not changed here, so callers that had already set LOGGED_IN
     * reset it themselves before calling this.
     */
    private void handleLoginFailure(ErrorResponse errorResponse) {
        logger.e(LogTag.LOGIN, "LoginManager: login failed: " + errorResponse);
        final LoginState state;
        if (errorResponse.getErrCode() == LoginErrorCode.USER_CANCELLED.getErrCode()) {
            state = LoginState.LOGIN_CANCELED;
        } else {
            state = LoginState.LOGIN_FAILED;
        }
        for (LoginStateListener loginStateListener : listeners) {
            loginStateListener.onLoginStateChanged(state);
        }
    }

    /**
     * Shows the underage notice on the UI thread of the foreground activity. Its confirm button
     * closes the dialog and ends the process, so login never completes for that player.
     */
    private void showUnderageDialog() {
        ForegroundActivityExecutor.INSTANCE.executeInActivity(new ForegroundActivityExecutor.Task() {
            @Override
            public void execute(final Activity activity) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        final CustomMsgDialog underAgeNotAllowedDialog = new CustomMsgDialog(activity);
                        underAgeNotAllowedDialog.show();
                        underAgeNotAllowedDialog.titleTextView.setText(R.string.my_aa_dialog_msg_underage_not_allowed_title);
                        underAgeNotAllowedDialog.msgTextView.setText(R.string.my_aa_dialog_msg_underage_not_allowed_body);
                        underAgeNotAllowedDialog.confirmBtn.setText(R.string.my_aa_dislog_msg_underage_not_allowed_button);
                        underAgeNotAllowedDialog.confirmBtn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(final View v) {
                                // underage players may not continue, so the app exits
                                underAgeNotAllowedDialog.dismiss();
                                System.exit(0);
                            }
                        });
                    }
                });
            }
        });
    }

    /**
     * The LOGIN success event is sent first, because the login itself has succeeded by now; then
     * the login data goes to AntiAddictionManager. A true result reports success to listeners, and
     * false shows the underage dialog without telling listeners. An error resets loginInfo to
     * LOGGED_OUT and reports failure.
     */
    private void startAntiAddictionSession(final LoginData loginData) {
        logger.i(LogTag.ANTIADDICTION, "LoginManager: startAntiAddictionSession()");
        // Notify Analytics
        AnalyticsManager.INSTANCE.notifyEvent(
                new AnalyticsEvent(
                        "LOGIN",
                        "mysdk",
                        new HashMap<String, Object>() {{
                            put("state", "success");
                        }}
                ));
        AntiAddictionManager.INSTANCE.startAntiAddictionSession(
                loginData,
                new Callback<Boolean, ErrorResponse>() {
                    @Override
                    public void onResponse(Boolean success) {
                        logger.i(LogTag.ANTIADDICTION, "startAntiAddictionSession onResponse(), success:"+ success);
                        // A false result is treated as the age limit, which is why the analytics
                        // reason is fixed to age-limit.
                        if (success) {
                            AnalyticsManager.INSTANCE.notifyEvent(
                                    new AnalyticsEvent(
                                            "ANTIADDICTION",
                                            "mysdk",
                                            new HashMap<String, Object>() {{
                                                put("state", "success");
                                            }}
                                    ));
                            handleLoginSuccess();
                        } else {
                            AnalyticsManager.INSTANCE.notifyEvent(
                                    new AnalyticsEvent(
                                            "ANTIADDICTION",
                                            "mysdk",
                                            new HashMap<String, Object>() {{
                                                put("state", "failure");
                                                put("reason", "age-limit");
                                            }}
                                    ));
                            showUnderageDialog();
                        }

                    }

                    @Override
                    public void onFailure(ErrorResponse errorResponse) {
                        logger.e(LogTag.ANTIADDICTION, "startAntiAddictionSession failed: " + errorResponse);
                        AnalyticsManager.INSTANCE.notifyEvent(
                                new AnalyticsEvent(
                                        "ANTIADDICTION",
                                        "mysdk",
                                        new HashMap<String, Object>() {{
                                            put("state", "failure");
                                            // The reason joins the error code and message with a
                                            // space, for example "3 timeout" for code 3 with the
                                            // message timeout.
                                            put("reason", errorResponse.getErrCode() + " " + errorResponse.getErrMsg());
                                        }}
                                ));
                        loginInfo = new LoginInfo.Builder(LoginState.LOGGED_OUT).build();
                        handleLoginFailure(errorResponse);
                    }

                }
        );
    }

    /**
     * Sends the login data to LoginService and checks the reply. A missing or empty player ID
     * fails with TALRATOR_PLAYERID, and a JSON error in the vendor parameters fails with
     * LOGIN_JSON_ERROR. Otherwise loginInfo stores the server's player ID and verification, and
     * the anti-addiction session starts.
     */
    private void getOrVerifyToken(final LoginData data) {
        logger.i(LogTag.LOGIN, "LoginManager: getOrVerifyToken()");

        LoginService.INSTANCE.getOrVerifyToken(
                data,
                new Callback<ServerLoginResult, ErrorResponse>() {

                    @Override
                    public void onResponse(ServerLoginResult serverLoginResult) {

                        logger.i(LogTag.LOGIN, "Server login result, player ID: " +
                                serverLoginResult.getTalraTorPlayerID());
                        try {
                            // check first, if we can successfully get an TalraTor playerID from the server
                            if(serverLoginResult.getTalraTorPlayerID() == null || serverLoginResult.getTalraTorPlayerID().isEmpty()) {
                                logger.e(LogTag.LOGIN, "getOrVerifyToken failed: error with Talrator PlayerID in ServerLoginResult");
                                // Notify Analytics
                                AnalyticsManager.INSTANCE.notifyEvent(
                                        new AnalyticsEvent(
                                                "LOGIN",
                                                "mysdk",
                                                new HashMap<String, Object>() {{
                                                    put("state", "failure");
                                                    put("reason", "talrator_playerid_serverLoginResult");
                                                }}
                                        ));
                                handleLoginFailure(new ErrorResponse(LoginErrorCode.TALRATOR_PLAYERID.getErrCode(),
                                        "error with Talrator PlayerID in ServerLoginResult"));
                                return;
                            }

                            // loginInfo becomes LOGGED_IN here, before the anti-addiction result
                            // is known. A failure below sets it back to LOGGED_OUT.
                            loginInfo = new LoginInfo.Builder(LoginState.LOGGED_IN)
                                    .withPlayerID(serverLoginResult.getTalraTorPlayerID())
                                    .withVerification(serverLoginResult.getVerification())
                                    .withVendorName(data.getVendorName())
                                    .build();

                            // parseVendorParams may throw JSONException, which is why this step
                            // sits inside the try whose catch resets loginInfo to LOGGED_OUT.
                            UserData userData = loginSystem.parseVendorParams(serverLoginResult.getVendorParam());
                            // attach the user data only when it carries a valid age
                            LoginData loginDataWithUserData = userData != null && userData.getAge() > 0
                                    ? new LoginData.Builder()
                                        .withUserData(userData)
                                        .withAuthToken(data.getAuthToken())
                                        .withPlayerId(data.getPlayerId())
                                        .withVendorPayloadJson(data.getVendorPayloadJson())
                                        .withVendorName(data.getVendorName())
                                        .build()
                                    : data;

                            startAntiAddictionSession(loginDataWithUserData);

                        } catch (JSONException e) {
                            logger.e(LogTag.LOGIN, "LoginSystem - parseVendorParams failed: " + e);
                            AnalyticsManager.INSTANCE.notifyEvent(
                                    new AnalyticsEvent(
                                            "LOGIN",
                                            "mysdk",
                                            new HashMap<String, Object>() {{
                                                put("state", "failure");
                                                put("reason", "vendor-params");
                                            }}
                                    ));
                            loginInfo = new LoginInfo.Builder(LoginState.LOGGED_OUT).build();
                            handleLoginFailure(new ErrorResponse(LoginErrorCode.LOGIN_JSON_ERROR.getErrCode(), e.getMessage()));
                        }
                    }

                    @Override
                    public void onFailure(ErrorResponse errorResponse) {
                        logger.e(LogTag.LOGIN, "LoginService - getOrVerifyToken failed: " +
                                errorResponse.toString());
                        // Notify Analytics
                        AnalyticsManager.INSTANCE.notifyEvent(
                                new AnalyticsEvent(
                                        "LOGIN",
                                        "mysdk",
                                        new HashMap<String, Object>() {{
                                            put("state", "failure");
                                            put("reason", "login-service");
                                        }}
                                ));
                        // If the login system reports that it will handle the expired token
                        // itself, listeners are not told of a failure here, and loginInfo stays as
                        // it was.
                        if (!loginSystem.reloginIfTokenExpired(errorResponse)) {
                            handleLoginFailure(errorResponse);
                        }
                    }
                }
        );
    }

    /**
     * Entry point for login. The outcome reaches callers only through the registered listeners,
     * not through a return value.
     */
    public void doLogin() {
        logger.i(LogTag.LOGIN, "LoginManager: doLogin()");
        // Notify Analytics
        AnalyticsManager.INSTANCE.notifyEvent(
                new AnalyticsEvent(
                        "LOGIN",
                        "mysdk",
                        new HashMap<String, Object>() {{
                            put("state", "start");
                        }}
                ));
        loginSystem.doLogin(new Callback<LoginData, ErrorResponse>() {
            @Override
            public void onResponse(LoginData data) {
                // A system that needs verification goes through the server. Otherwise the player
                // ID from the login data is used directly, after a check that it is not empty.
                if (loginSystem.needToVerifyLogin()) {
                    getOrVerifyToken(data);
                } else {
                    if (data.getPlayerId() == null || data.getPlayerId().isEmpty()) {
                        logger.e(LogTag.LOGIN, "doLogin failed: error with Talrator PlayerID in loginData");
                        // Notify Analytics
                        AnalyticsManager.INSTANCE.notifyEvent(
                                new AnalyticsEvent(
                                        "LOGIN",
                                        "mysdk",
                                        new HashMap<String, Object>() {{
                                            put("state", "failure");
                                            put("reason", "talrator_playerid_loginData");
                                        }}
                                ));
                        handleLoginFailure(new ErrorResponse(LoginErrorCode.TALRATOR_PLAYERID.getErrCode(),
                                "error with Talrator PlayerID in loginData"));
                        return;
                    }

                    // Unlike the server path, this path sets no verification value.
                    loginInfo = new LoginInfo.Builder(LoginState.LOGGED_IN)
                            .withPlayerID(data.getPlayerId()).withVendorName(data.getVendorName())
                            .build();
                    startAntiAddictionSession(data);
                }
            }

            @Override
            public void onFailure(ErrorResponse errorResponse) {
                logger.e(LogTag.LOGIN, "loginSystem - doLogin failed: " + errorResponse.toString());
                // Notify Analytics
                AnalyticsManager.INSTANCE.notifyEvent(
                        new AnalyticsEvent(
                                "LOGIN",
                                "mysdk",
                                new HashMap<String, Object>() {{
                                    put("state", "failure");
                                    put("reason", "login-system");
                                }}
                        ));
                handleLoginFailure(errorResponse);
            }
        });
    }

    /**
     * Passes the request to the login system and reports the mapped logout state to every
     * listener, whatever the status code.
     */
    public void doLogout() {
        logger.i(LogTag.LOGIN, "doLogout() - IN");
        loginSystem.doLogout(new LogoutCallback() {
            @Override
            public void onResponse(int statusCode) {
                logger.i(LogTag.LOGIN, "doLogout() onResponse() statusCode=" + statusCode);

                // 0: logged out, 1: restart, 2: cancelled, anything else: failed
                LoginState loginState = LoginState.LOGOUT_FAILED;
                if (statusCode == 0) {
                    loginState = LoginState.LOGGED_OUT;
                } else if (statusCode == 1) {
                    loginState = LoginState.LOGOUT_RESTART;
                } else if (statusCode == 2) {
                    loginState = LoginState.LOGOUT_CANCELED;
                }

                // Only a completed logout (0) or a restart (1) clears loginInfo. After a cancel
                // (2) or a failure, loginInfo keeps its previous value, although listeners still
                // receive LOGOUT_CANCELED or LOGOUT_FAILED.
                if(statusCode == 0 || statusCode == 1) {
                    loginInfo = new LoginInfo.Builder(LoginState.LOGGED_OUT).build();
                }

                for (LoginStateListener loginStateListener : listeners) {
                    loginStateListener.onLoginStateChanged(loginState);
                }
            }
        });
    }

    /**
     * Reads the flag from the settings preferences and falls back to the config default, which
     * must be a Boolean for the cast to work.
     */
    public boolean isInGameLoginSupported() {
        return Settings.INSTANCE.getPrefs().getBoolean(
                Config.IN_GAME_LOGIN_SUPPORTED.key(),
                (Boolean)Config.IN_GAME_LOGIN_SUPPORTED.defValue()
        );
    }
}
