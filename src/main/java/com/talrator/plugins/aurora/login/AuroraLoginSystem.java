/*
 * Carries out one-tap phone login through the Jiguang verification SDK and reports the result as
 * LoginData. doLogin first reuses a token cached in private SharedPreferences. Without one, it
 * initializes the SDK if needed, shows the authorization page through loginAuth, and waits for
 * onResult, which caches the token and answers the callback stored in mCallback. onResult,
 * handleLoginFailure and reloginIfTokenExpired all read mCallback, so doLogin must run first for
 * them to report anything. reloginIfTokenExpired clears the cache and restarts doLogin when an
 * error message carries the token-issue code.
 */
package com.talrator.plugins.aurora.login;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;

import cn.jiguang.verifysdk.api.AuthPageEventListener;
import cn.jiguang.verifysdk.api.JVerificationInterface;
import cn.jiguang.verifysdk.api.JVerifyUIConfig;
import cn.jiguang.verifysdk.api.LoginSettings;
import cn.jiguang.verifysdk.api.VerifyListener;

import com.talrator.mysdk.api.analytics.AnalyticsEvent;
import com.talrator.mysdk.api.login.LoginStateListener;
import com.talrator.mysdk.core.analytics.AnalyticsManager;
import com.talrator.mysdk.core.log.Logger;
import com.talrator.mysdk.core.login.LoginData;
import com.talrator.mysdk.core.login.LoginErrorCode;
import com.talrator.mysdk.core.login.LoginSystem;
import com.talrator.mysdk.core.login.LogoutCallback;
import com.talrator.mysdk.core.login.UserData;
import com.talrator.mysdk.core.settings.Config;
import com.talrator.mysdk.core.settings.Settings;
import com.talrator.mysdk.core.util.Callback;
import com.talrator.mysdk.core.util.ErrorResponse;
import com.talrator.plugins.aurora.AuroraInit;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class AuroraLoginSystem extends AuthPageEventListener implements LoginSystem, VerifyListener {

	private final static Logger logger = Logger.getLogger(AuroraLoginSystem.class);

	private static final int AURORA_RESULT_SUCCESS = 6000;
	private static final int AURORA_RESULT_ERROR_TOKEN_ISSUE = 9003;

	private static final String VENDOR_NAME = "aurora";
	private static final String PREFERENCE_NAME = "aurora_login";
	private static final String PREFERENCE_KEY_LOGIN_TOKEN = "aurora_login_token";

	private static final String PAYLOAD_KEY_APP = "app";
	private static final String PAYLOAD_KEY_LOGIN_TOKEN = "login_token";

	/**
	 * Replaced on each success or cache hit, and with an empty LoginData on each failure, so
	 * getLoginData reflects the latest attempt.
	 */
	private LoginData loginData;
	private Callback<LoginData, ErrorResponse> mCallback;
	private Context mContext;

	public AuroraLoginSystem(@NonNull Context context) {
		this.mContext = context;
	}

	@Override
	public void registerBackgroundLoginStateChangeListener(LoginStateListener listener) {
		// Unused
	}

	@Override
	public void unregisterBackgroundLoginStateChangeListener(LoginStateListener listener) {
		// Unused
	}

	@Override
	public UserData parseVendorParams(JSONObject jobject) throws JSONException {
		// Ignores the given JSON and returns UserData built with -1.
		return new UserData(-1);
	}

	@Override
	public void doLogout(LogoutCallback logoutCallback) {
		// Reports 1 at once; the cached token in preferences is left in place.
		logoutCallback.onResponse(1);
	}

	@Override
	public void doLogin(Callback<LoginData, ErrorResponse> loginCallback) {
		logger.i("MySDK_Login", "AuroraLoginSystem doLogin");

		AnalyticsManager.INSTANCE.notifyEvent(new AnalyticsEvent("LOGIN", "mysdk",
				new HashMap<String, Object>() {{
					put("state", "AuroraLoginSystem-step");
					put("reason", "start login");
				}}));

		// Stored before any other work so that the asynchronous onResult and handleLoginFailure
		// can reach the same callback later.
		mCallback = loginCallback;

		String cachedLoginToken = fetchLoginToken();
		// fetchLoginToken returns an empty string when nothing is saved, and reloginIfTokenExpired
		// writes an empty string to clear the cache. The isEmpty test therefore sends both cases
		// to a fresh login.
		if (cachedLoginToken != null && !cachedLoginToken.isEmpty()) {
			AnalyticsManager.INSTANCE.notifyEvent(new AnalyticsEvent("LOGIN", "mysdk",
					new HashMap<String, Object>() {{
						put("state", "AuroraLoginSystem-step");
						put("reason", "login token found");
					}}));
			// A cached token is returned directly, without contacting the SDK or checking the
			// token in any way.
			loginData = packLoginData(cachedLoginToken);
			loginCallback.onResponse(loginData);
		} else {
			if (AuroraInit.isInitialized()) {
				doLoginAfterInit(loginCallback);
			} else {
				// On success this callback arrives after AuroraInit's preLogin step. Any init or
				// environment failure is forwarded unchanged.
				AuroraInit.initialize(mContext, new Callback<Void, ErrorResponse>() {
					@Override
					public void onResponse(Void result) {
						doLoginAfterInit(loginCallback);
					}

					@Override
					public void onFailure(ErrorResponse errorResponse) {
						loginCallback.onFailure(errorResponse);
					}
				});
			}
		}
	}

	private void doLoginAfterInit(Callback<LoginData, ErrorResponse> loginCallback) {
		// Checks the SDK state directly rather than relying on AuroraInit's flag. checkVerify is
		// computed even when isInited is false, but it is used only when init succeeded.
		boolean isInited = JVerificationInterface.isInitSuccess();
		boolean checkVerify = JVerificationInterface.checkVerifyEnable(mContext);
		if (isInited) {
			if (checkVerify) {
				logger.i("MySDK_Login", "AuroraLoginSystem doLogin, Init & env are ok, start to loginAuth");
				AnalyticsManager.INSTANCE.notifyEvent(new AnalyticsEvent("LOGIN", "mysdk",
						new HashMap<String, Object>() {{
							put("state", "AuroraLoginSystem-step");
							put("reason", "env ok");
						}}));
				// The custom page config is installed before every loginAuth call.
				setCustomUIConfig(true);
				LoginSettings settings = new LoginSettings();
				settings.setAutoFinish(true);
				settings.setTimeout(10000);
				// This object serves as both the page-event listener and the VerifyListener, so
				// the outcome comes back through onResult.
				settings.setAuthPageEventListener(this);

				JVerificationInterface.loginAuth(mContext, settings, this);
				// Waits to receive the callback result
			} else {
				logger.e("MySDK_Login", "AuroraLoginSystem, network env not ok for loginAuth");
				AnalyticsManager.INSTANCE.notifyEvent(new AnalyticsEvent("LOGIN", "mysdk",
						new HashMap<String, Object>() {{
							put("state", "AuroraLoginSystem-step");
							put("reason", "Aurora network env not ok");
						}}));
				// Failures here go through handleLoginFailure, which uses mCallback; doLogin has
				// already set mCallback to this same loginCallback.
				handleLoginFailure(LoginErrorCode.NETWORK_ERROR.getErrCode(), "Network not supported for Verification");
			}
		} else {
			logger.e("MySDK_Login", "AuroraLoginSystem doLogin, Aurora SDK not initialized");
			AnalyticsManager.INSTANCE.notifyEvent(new AnalyticsEvent("LOGIN", "mysdk",
					new HashMap<String, Object>() {{
						put("state", "AuroraLoginSystem-step");
						put("reason", "Aurora Init Not Success");
					}}));
			handleLoginFailure(LoginErrorCode.SDK_NOT_INIT.getErrCode(), "Aurora SDK not initialized");
		}
	}

	@Override
	public LoginData getLoginData() {
		return loginData;
	}

	@Override
	public boolean reloginIfTokenExpired(ErrorResponse errorResponse) {
		logger.i("MySDK_Login", "reloginIfTokenExpired:" + errorResponse);

		try {
			// Expects errMsg to be JSON whose payload.detail is itself a JSON string holding an
			// errors string. A missing layer throws JSONException, and the method then returns
			// false.
			JSONObject reason = new JSONObject(errorResponse.getErrMsg());
			JSONObject reason_payload = reason.getJSONObject("payload");
			JSONObject payload_detail = new JSONObject(reason_payload.getString("detail"));
			String errors = payload_detail.getString("errors");
			// Cuts from the first { through the first }, so only a flat object is read. For errors
			// [{"code":9003}] this yields {"code":9003}. With no {, indexOf gives -1 and substring
			// throws, which is caught below.
			String errorJson = errors.substring(errors.indexOf("{"), errors.indexOf("}") + 1);
			JSONObject error = new JSONObject(errorJson);
			int code = error.getInt("code");
			if (code == AURORA_RESULT_ERROR_TOKEN_ISSUE) {
				// CleanUp Login token cache
				SharedPreferences sPref = mContext.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = sPref.edit();
				// Writes an empty string rather than removing the key, and doLogin treats an empty
				// value the same as an absent one.
				editor.putString(PREFERENCE_KEY_LOGIN_TOKEN, "");
				editor.apply();
				// Without a stored callback, the cache is still cleared but the method returns
				// false.
				if (mCallback != null) {
					// trigger relogin process
					doLogin(mCallback);
					return true;
				}
			}
		} catch (JSONException | StringIndexOutOfBoundsException e) {
			logger.e("MySDK_Login", "AuroraLoginSystem reloginIfTokenExpired error: " + e);
		}
		return false;
	}

	@Override
	public boolean needToVerifyLogin() {
		return true;
	}

	@Override
	public void onEvent(int i, String s) {
		// Nothing to do here
	}

	@Override
	public void onResult(int resultCode, String loginToken, String operator) { // Login Result Callback
		logger.i("MySDK_Login","onResult, code:" + resultCode + ",operator:" + operator);

		// Only 6000 counts as success. For any other code, the second argument is passed on as the
		// error message.
		if (resultCode == AURORA_RESULT_SUCCESS) {
			AnalyticsManager.INSTANCE.notifyEvent(new AnalyticsEvent("LOGIN", "mysdk",
					new HashMap<String, Object>() {{
						put("state", "AuroraLoginSystem-step");
						put("reason", "Aurora onResult SUCCESS");
					}}));
			saveLoginToken(loginToken);
			loginData = packLoginData(loginToken);
			if (mCallback != null) {
				mCallback.onResponse(loginData);
			}
		} else {
			AnalyticsManager.INSTANCE.notifyEvent(new AnalyticsEvent("LOGIN", "mysdk",
					new HashMap<String, Object>() {{
						put("state", "AuroraLoginSystem-step");
						put("reason", "Aurora onResult fail, resultCode-" + resultCode);
					}}));
			handleLoginFailure(resultCode, loginToken);
		}
	}

	private void handleLoginFailure(int resultCode, String message) {
		// An empty LoginData replaces any earlier result, so getLoginData does not keep returning
		// the previous token after a failure.
		loginData = new LoginData.Builder().build();
		if (mCallback != null) {
			mCallback.onFailure(new ErrorResponse(resultCode, message));
		}
	}

	private void setCustomUIConfig(boolean isHorizontal){
		// Applies a dialog-style authorization page, with the layout values passed unchanged to
		// the SDK's UI builder.
		JVerifyUIConfig uiConfig = new JVerifyUIConfig.Builder().setDialogTheme(230, 299, 0, 0, false)
				.setNavText("一键登录").setLogoOffsetY(30).setLogoWidth(70).setLogoHeight(70)
				.setNumFieldOffsetY(120).setSloganOffsetY(150).setLogBtnOffsetY(190)
				.setLogBtnWidth(200).setPrivacyOffsetX(20).setPrivacyOffsetY(20)
				.setPrivacyCheckboxSize(13).setPrivacyTextSize(10)
				.setPrivacyTextBold(true).build();
		JVerificationInterface.setCustomUIWithConfig(uiConfig);
	}

	private LoginData packLoginData(String loginToken) {
		JSONObject vendorPayload = new JSONObject();
		// The default is turned into a string with + "" because getString takes a String default.
		String appId = Settings.INSTANCE.getPrefs().getString(Config.APP_ID.key(), Config.APP_ID.defValue() + "");

		// If a put fails, the error is only logged and the LoginData is built with whatever the
		// payload holds.
		try {
			vendorPayload.put(PAYLOAD_KEY_LOGIN_TOKEN, loginToken);
			vendorPayload.put(PAYLOAD_KEY_APP, appId);
		} catch (JSONException e) {
			logger.e("MySDK_Login","AuroraLoginSystem, exception while creating vendorPayload:" + e);
		}

		// Also stores the result in the loginData field, so getLoginData returns this same object.
		loginData = new LoginData.Builder()
				.withVendorName(VENDOR_NAME)
				.withAuthToken(loginToken)
				.withVendorPayloadJson(vendorPayload)
				.build();

		return loginData;
	}

	private void saveLoginToken(String loginToken) {
		SharedPreferences sPref = mContext.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sPref.edit();
		editor.putString(PREFERENCE_KEY_LOGIN_TOKEN, loginToken);
		editor.apply();
	}

	private String fetchLoginToken() {
		SharedPreferences sPref = mContext.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
		return sPref.getString(PREFERENCE_KEY_LOGIN_TOKEN, "");
	}
}
