package com.talrator.plugins.wechat.login;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.talrator.mysdk.api.analytics.AnalyticsEvent;
import com.talrator.mysdk.api.login.LoginStateListener;
import com.talrator.mysdk.core.analytics.AnalyticsManager;
import com.talrator.mysdk.core.app.CustomMsgDialog;
import com.talrator.mysdk.core.app.ForegroundActivityExecutor;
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
import com.talrator.mysdk.core.util.MetaDataReader;
import com.talrator.mysdk.core.util.eventbus.EventBus;
import com.talrator.mysdk.core.util.eventbus.Subscribe;
import com.talrator.plugins.wechat.WeChatInit;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * WeChat login: sends a SendAuth request and reports the result to the pending callback, either
 * from the event-bus response or, without a response, when the login activity resumes again.
 */
public class WeChatLoginSystem implements LoginSystem {
	private static final Logger logger = Logger.getLogger(WeChatLoginSystem.class);

	private final String WECHAT_AUTH_STATE = "TalraTor_WeChat_SendAuth_Req_State";

	private LoginData loginData = new LoginData.Builder().build();
	private final Context mContext;

	/**
	 * Callback of the pending login request
	 */
	private Callback<LoginData, ErrorResponse> mCallback;

	private boolean weChatLoginLaunched = false;

	private boolean initialLoginActivityResumed = false;

	/**
	 * Registers for WeChat login events and activity lifecycle callbacks.
	 *
	 * @param context Application context
	 */
	public WeChatLoginSystem(Context context) {
		// Must run before any login so WeChat responses reach onWXLoginResponseEvent; the context
		// must be an Application or the cast below throws.
		EventBus.getDefault().register(this);
		mContext = context;
		((Application)mContext).registerActivityLifecycleCallbacks(new WeChatLoginSystemLifecycleCallbacks());
	}

	@Override
	public void doLogout(LogoutCallback logoutCallback) {
		//After logout execution, notify success and logout new status
		logoutCallback.onResponse(1);
	}

	@Override
	public boolean needToVerifyLogin() {
		return true;
	}

	@Override
	public void registerBackgroundLoginStateChangeListener(final LoginStateListener listener) {

	}

	@Override
	public void unregisterBackgroundLoginStateChangeListener(final LoginStateListener listener) {

	}

	@Override
	public boolean reloginIfTokenExpired(final ErrorResponse errorResponse) {
		return false;
	}

	/**
	 * doLogin function. This function will be called for client request.
	 */
	@Override
	public void doLogin(final Callback<LoginData, ErrorResponse> callback) {
		logger.i("MySDK_Login", "WeChatLoginSystem:doLogin");

		// The first call initializes WeChat and re-enters doLogin from the success callback; init
		// failure reports -1 and launches nothing.
		if (!WeChatInit.isInitialized()) {
			WeChatInit.initialize(mContext, new Callback<IWXAPI, ErrorResponse>() {
				@Override
				public void onResponse(IWXAPI iwxapi) {
					doLogin(callback);
				}

				@Override
				public void onFailure(ErrorResponse errorResponse) {
					callback.onFailure(new ErrorResponse(-1, "WeChat initialization failed"));
				}
			});
		} else {
			// Reset per attempt so a launch or resume left from an earlier attempt cannot report a
			// cancel for this one. A previous pending callback is replaced without being answered.
			// Called from the login activity in the foreground, its next resume is the return from
			// WeChat and is checked at once.
			weChatLoginLaunched = false;
			initialLoginActivityResumed = ForegroundActivityExecutor.INSTANCE.isForegroundMySplashActivity()
					|| ForegroundActivityExecutor.INSTANCE.isForegroundMainActivity();
			mCallback = callback;
			if (WeChatInit.getWXApi().isWXAppInstalled()){
				//Send event for invoking WeChat attempt
				AnalyticsManager.INSTANCE.notifyEvent(new AnalyticsEvent("LOGIN", "mysdk", new HashMap<String, Object>(){{
					put("state", "WeChatLoginSystem-step");
					put("reason", "Requesting WeChat login");
				}}));


				SendAuth.Req req = new SendAuth.Req();
				req.scope = "snsapi_userinfo";
				req.state = WECHAT_AUTH_STATE;
				WeChatInit.getWXApi().sendReq(req);

				// Set only after sendReq, so the resume check below never fires when WeChat was
				// not launched.
				weChatLoginLaunched = true;
			}
			else {
				logger.e("MySDK_Login", "WeChatLoginSystem: WeChat is not installed");

				//Send event that WeChat is not installed
				AnalyticsManager.INSTANCE.notifyEvent(new AnalyticsEvent("LOGIN", "mysdk", new HashMap<String, Object>(){{
					put("state", "WeChatLoginSystem-step");
					put("reason", "WeChatBeforeEnter-NotInstalled");
				}}));
				// Show notification that wechat is not installed
				ForegroundActivityExecutor.INSTANCE.executeInActivity(new ForegroundActivityExecutor.Task() {
					@Override
					public void execute(final Activity activity) {
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								final CustomMsgDialog wechatNotInstallDialog = new CustomMsgDialog(activity);
								wechatNotInstallDialog.show();

								wechatNotInstallDialog.titleTextView.setText(com.talrator.mysdk.core.R.string.my_login_wechat_not_install_title);
								wechatNotInstallDialog.msgTextView.setText(com.talrator.mysdk.core.R.string.my_login_wechat_not_install_text);
								wechatNotInstallDialog.confirmBtn.setText(com.talrator.mysdk.core.R.string.my_login_wechat_not_install_btn_exit_confirm);

								wechatNotInstallDialog.confirmBtn.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										wechatNotInstallDialog.dismiss();
										// Confirming ends the process; on this path the stored
										// callback is never answered.
										System.exit(0);
									}
								});
							}
						});
					}
				});
			}
		}
	}

	@Override
	public UserData parseVendorParams(final JSONObject vendorParamsJson) throws JSONException {
		// Ignores the JSON and always returns UserData(-1).
		return new UserData(-1);
	}

	/**
	 * Returns the login data of the last login attempt (empty after a failed attempt)
	 *
	 * @return LoginData
	 */
	@Override
	public LoginData getLoginData() {
		return this.loginData;
	}

	/**
	 * This is WeChat callback after log in with WeChat
	 * @param event WX api listener event, return authorization code when communication done
	 */
	@Subscribe
	public void onWXLoginResponseEvent(WXLoginResponseEvent event) {
		// Cleared first so a later resume of the login activity does not also report a cancel.
		weChatLoginLaunched = false;

		SendAuth.Resp resp = event.getResp();
		final int errCode = resp.errCode;
		String code = resp.code;

		//Send event for the WeChat response
		AnalyticsManager.INSTANCE.notifyEvent(new AnalyticsEvent("LOGIN", "mysdk", new HashMap<String, Object>(){{
			put("state", "WeChatLoginSystem-step");
			put("reason", "WeChatAfterEnter-BackWithWXResponse-"+errCode);
		}}));

		// Null only if no doLogin reached the launch step, so the response is logged and dropped.
		if (mCallback != null){
			switch (errCode) {
				case BaseResp.ErrCode.ERR_OK:
					try {
						// The payload pairs the app id with the one-time authorization code, which
						// also serves as the auth token.
						String appId = MetaDataReader.getString(mContext, "wechat_app_id");
						JSONObject json = new JSONObject()
								.put("appid", appId)
								.put("code", code);

						loginData = new LoginData.Builder()
								.withAuthToken(code)
								.withVendorPayloadJson(json)
								.withVendorName("wechat3")
								.build();

						mCallback.onResponse(loginData);
					} catch (JSONException e) {
						logger.e("MySDK_Login", e.toString());
						mCallback.onFailure(new ErrorResponse(LoginErrorCode.AUTHENTICATION_FAILED.getErrCode(),
								"vendor_login failed to request server JSON: " + e));
					}
					break;
				case BaseResp.ErrCode.ERR_USER_CANCEL:
					// Reset so getLoginData returns empty data after a failed attempt.
					loginData = new LoginData.Builder().build();
					mCallback.onFailure(new ErrorResponse(LoginErrorCode.USER_CANCELLED.getErrCode(),
							"WeChat Login failed: USER_CANCELLED"));
					break;
				default:
					loginData = new LoginData.Builder().build();
					mCallback.onFailure(new ErrorResponse(LoginErrorCode.AUTHENTICATION_FAILED.getErrCode(),
							"WeChat Login failed"));
					break;
			}
		}
		else{
			logger.e("MySDK_Login", "WeChat Login failed: callback is null");
		}

	}

	private class WeChatLoginSystemLifecycleCallbacks implements  Application.ActivityLifecycleCallbacks {

		@Override
		public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {

		}

		@Override
		public void onActivityStarted(@NonNull Activity activity) {

		}

		@Override
		public void onActivityResumed(@NonNull Activity activity) {
			String mainActivityName = Settings.INSTANCE.getPrefs().getString(Config.MAIN_ACTIVITY.key(), "" + Config.MAIN_ACTIVITY.defValue());
			// The login activity is matched as the splash activity by simple name or the
			// configured main activity by full class name.
			if (activity.getClass().getSimpleName().equals("MySplashActivity") || activity.getClass().getName().equals(mainActivityName)) {
				// Returning to the login activity while WeChat login is pending and without a response counts as cancel
				if (initialLoginActivityResumed && weChatLoginLaunched) {

					AnalyticsManager.INSTANCE.notifyEvent(new AnalyticsEvent("LOGIN", "mysdk", new HashMap<String, Object>(){{
						put("state", "WeChatLoginSystem-step");
						put("reason", "WeChatAfterEnter-BackWithoutWXResponse");
					}}));

					loginData = new LoginData.Builder().build();
					// mCallback is set here, since weChatLoginLaunched only becomes true after
					// doLogin stores it.
					mCallback.onFailure(new ErrorResponse(LoginErrorCode.USER_CANCELLED.getErrCode(),
							"WeChat Login failed: USER_CANCELLED"));
					// Cleared so a cancel is reported at most once per launch.
					weChatLoginLaunched = false;
				}

				// A matching resume after a doLogin made away from the login activity only arms
				// the check; a cancel can be reported from the next one on.
				initialLoginActivityResumed = true;
			}
		}

		@Override
		public void onActivityPaused(@NonNull Activity activity) {

		}

		@Override
		public void onActivityStopped(@NonNull Activity activity) {

		}

		@Override
		public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {

		}

		@Override
		public void onActivityDestroyed(@NonNull Activity activity) {

		}
	}

}
