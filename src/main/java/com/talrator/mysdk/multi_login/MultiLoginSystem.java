/*
 * Picks one of several configured login plugins, remembers the choice in private shared
 * preferences, and forwards the LoginSystem calls to the picked plugin's login system. doLogin
 * reads the stored choice. A stored plugin name leads to handleLogin, which loads that plugin's
 * initializer by reflection the first time, caches its LoginSystem in loginSystems under mKey, and
 * calls its doLogin. Otherwise a dialog in the foreground activity lets the user pick a plugin or
 * skip. Skipping builds LoginData from a locally stored player id. mKey is the shared state that
 * every delegating method looks up, so those methods do nothing until a plugin is cached under
 * that key.
 */
package com.talrator.mysdk.multi_login;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.talrator.mysdk.api.analytics.AnalyticsEvent;
import com.talrator.mysdk.api.login.LoginStateListener;
import com.talrator.mysdk.core.analytics.AnalyticsManager;
import com.talrator.mysdk.core.antiaddiction.AntiAddictionSessionEvent;
import com.talrator.mysdk.core.app.CustomMultiActionsDialog;
import com.talrator.mysdk.core.app.CustomOptionDialog;
import com.talrator.mysdk.core.app.ForegroundActivityExecutor;
import com.talrator.mysdk.core.features.privacypolicy.PrivacyPolicyContent;
import com.talrator.mysdk.core.log.Logger;
import com.talrator.mysdk.core.login.LoginData;
import com.talrator.mysdk.core.login.LoginErrorCode;
import com.talrator.mysdk.core.login.LoginSystem;
import com.talrator.mysdk.core.login.LogoutCallback;
import com.talrator.mysdk.core.login.UserData;
import com.talrator.mysdk.core.plugin.AppStartup;
import com.talrator.mysdk.core.plugin.Initializer;
import com.talrator.mysdk.core.plugin.LoginPlugin;
import com.talrator.mysdk.core.settings.Config;
import com.talrator.mysdk.core.settings.Settings;
import com.talrator.mysdk.core.util.Callback;
import com.talrator.mysdk.core.util.ErrorResponse;
import com.talrator.mysdk.core.util.ResourceProvider;
import com.talrator.mysdk.core.util.eventbus.EventBus;
import com.talrator.mysdk.core.util.eventbus.Subscribe;

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class MultiLoginSystem implements LoginSystem {
    private static final Logger logger = Logger.getLogger(MultiLoginSystem.class);
    private static final String TAG = "MySDK_Login";
    private static final String MULTI_LOGIN_PREF_FILE = "multi_login_pref";
    /**
     * Preference key for the last chosen platform. Its value is a configured plugin name, "local"
     * after a confirmed skip, or the default marker below.
     */
    private static final String MULTI_LOGIN_PREF_KEY = "multi_login_platform_key";
    /**
     * Marker meaning no platform is chosen. setPreferredPlatform also writes it in place of an
     * empty string, so the stored value is never empty.
     */
    public static final String MULTI_LOGIN_PREF_DEFAULT_PLATFORM = "multi_login_platform_none";

    /**
     * Login systems created by plugins, keyed by the mKey value at the time initPlugin ran. It is
     * filled lazily on the first login with each plugin and nothing in this class removes entries.
     */
    private final Map<String, LoginSystem> loginSystems = new HashMap<>();
    private final Context mContext;
    private final MultiLoginInit.MultiLoginConfig mMultiLoginConfig;
    /**
     * The platform in use. It comes from preferences in doLogin or from a dialog button, and it
     * must be set before handleLogin because initPlugin caches the plugin's system under it.
     */
    private String mKey = "";
    /**
     * LoginData from the skipped/local path, or an empty build after any failure. getLoginData
     * returns it only when no plugin system is cached for mKey.
     */
    private LoginData loginData = null;
    /**
     * Non-null only while the login dialog is showing. It stops a second dialog from opening and
     * is cleared by the dismiss listener.
     */
    private CustomMultiActionsDialog multiLoginDialog = null;
    private CustomOptionDialog logoutDialog = null;
    /**
     * Callback from the latest doLogin. handleLoginSuccess and handleLoginFailure report to it,
     * and each doLogin call replaces it.
     */
    private Callback<LoginData, ErrorResponse> mCallback = null;
    private PrivacyPolicyContent ppContent;

    public MultiLoginSystem(@NonNull Context context, MultiLoginInit.MultiLoginConfig multiLoginConfig) {
        mContext = context;
        mMultiLoginConfig = multiLoginConfig;
    }

    /**
     * Receives the anti-addiction result after a skipped login. Success stores "local", so the
     * next doLogin skips the dialog. Failure stores the default marker, so the dialog appears
     * again.
     */
    public void onAntiAddictionSessionStarted(boolean success) {
        logger.i(TAG, "onAntiAddictionSessionStarted() success=" + success);
        if (success)
            setPreferredPlatform("local");
        else
            setPreferredPlatform(MULTI_LOGIN_PREF_DEFAULT_PLATFORM);
    }

    /**
     * Logout always goes through the confirmation dialog, and the caller's result comes from that
     * dialog's buttons.
     */
    @Override
    public void doLogout(LogoutCallback callback) {
        logger.i(TAG, "doLogout() - IN");
        showLogoutDialog(callback);
    }

    @Override
    public void doLogin(Callback<LoginData, ErrorResponse> callback) {
        AnalyticsManager.INSTANCE.notifyEvent(new AnalyticsEvent("LOGIN", "user", new HashMap<String, Object>() {{
            put("state", "MultiLoginSystem-step");
            put("reason", "Entering MultiLoginSystem");
        }}));

        // Example: if "local" is stored and the foreground activity is the main activity, mKey is
        // reset to the default marker and the dialog is shown. If "local" is stored and another
        // activity is in front, the skip path runs with no dialog.
        mKey = getPreferredLoginPlatform();
        logger.i(TAG, "doLogin() preferred login=" + mKey);
        mCallback = callback;
        if (isLaunchedFromMainActivity()) {
            AnalyticsManager.INSTANCE.notifyEvent(new AnalyticsEvent("LOGIN", "mysdk", new HashMap<String, Object>() {{
                put("state", "MultiLoginSystem-step");
                put("reason", "Launched From MainActivity");
            }}));
            if (mKey.compareTo("local") == 0) {
                // A stored "local" choice is reset on launch from the main activity,
                // so if something goes wrong this is recoverable:
                // user will be asked again what to do
                mKey = MULTI_LOGIN_PREF_DEFAULT_PLATFORM;
                setPreferredPlatform(MULTI_LOGIN_PREF_DEFAULT_PLATFORM);
            } else if (mKey.compareTo(MULTI_LOGIN_PREF_DEFAULT_PLATFORM) != 0)
                logger.e(TAG, "doLogin() ERROR! Already logged in");
        }
        if (mKey.compareTo("local") == 0) {
            handleLoginSkipped();
            return;
        }

        // initClass stays empty when mKey is the default marker or names no plugin in the current
        // config. Both cases fall through to the dialog.
        String initClass = "";
        if (mKey.compareTo(MULTI_LOGIN_PREF_DEFAULT_PLATFORM) != 0) {
            for (MultiLoginInit.MultiLoginPlugin plugin : mMultiLoginConfig.getPlugins()) {
                String opt = plugin.getName();
                if (mKey.compareTo(opt) == 0) {
                    initClass = plugin.getInitializer();
                    break;
                }
            }
        }

        // The dialog opens for an empty key or an unmatched key. Otherwise handleLogin reuses the
        // cached system or loads the plugin.
        if (mKey.isEmpty() || initClass.isEmpty())
            showLoginDialog();
        else
            handleLogin(initClass);
    }

    @Override
    public UserData parseVendorParams(JSONObject params) throws JSONException {
        // Until a plugin is cached for mKey, which includes the whole local path, this returns a
        // UserData built with -1.
        LoginSystem loginSystem = loginSystems.get(mKey);
        return loginSystem != null ? loginSystem.parseVendorParams(params) : new UserData(-1);
    }

    @Override
    public LoginData getLoginData() {
        // No plugin is ever cached under "local", so a skipped login returns the loginData field
        // built in handleLoginSkipped.
        LoginSystem loginSystem = loginSystems.get(mKey);
        return loginSystem != null ? loginSystem.getLoginData() : loginData;
    }

    @Override
    public void registerBackgroundLoginStateChangeListener(LoginStateListener listener) {
        // A listener passed while no plugin is cached is dropped, not queued for a later plugin.
        LoginSystem loginSystem = loginSystems.get(mKey);
        if (loginSystem != null) loginSystem.registerBackgroundLoginStateChangeListener(listener);
    }

    @Override
    public void unregisterBackgroundLoginStateChangeListener(LoginStateListener listener) {
        LoginSystem loginSystem = loginSystems.get(mKey);
        if (loginSystem != null) loginSystem.unregisterBackgroundLoginStateChangeListener(listener);
    }

    @Override
    public boolean needToVerifyLogin() {
        LoginSystem loginSystem = loginSystems.get(mKey);
        return loginSystem != null && loginSystem.needToVerifyLogin();
    }

    /**
     * While a logout dialog is already showing, the new call returns at once and its callback is
     * not called.
     */
    private void showLogoutDialog(final LogoutCallback logoutCallback) {
        if (logoutDialog != null)
            return;
        // The dialog is built inside the task that runs for the foreground activity, so the
        // logoutDialog field is assigned only there.
        ForegroundActivityExecutor.INSTANCE.executeInActivity(new ForegroundActivityExecutor.Task() {
            @Override
            public void execute(Activity activity) {
                logoutDialog = new CustomOptionDialog(activity);
                logoutDialog.setCancelable(true);
                logoutDialog.show();
                logoutDialog.titleTextView.setText(R.string.my_multilogin_dialog_logout_title);
                logoutDialog.msgTextView.setText(R.string.my_multilogin_dialog_logout_msg);
                logoutDialog.negativeButton.setText(R.string.my_multilogin_dialog_logout_button_text);
                logoutDialog.negativeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        logoutDialog.dismiss();
                        // Logout is delegated to the plugin cached under mKey.
                        LoginSystem loginSystem = loginSystems.get(mKey);
                        if (loginSystem != null) {
                            loginSystem.doLogout(new LogoutCallback() {
                                @Override
                                public void onResponse(int statusCode) {
                                    // Only status 0 or 1 clears the stored platform and writes a
                                    // new random local player id, so a later skipped login gets a
                                    // fresh id. Other codes leave both untouched.
                                    if (statusCode == 0 || statusCode == 1) {
                                        setPreferredPlatform(MULTI_LOGIN_PREF_DEFAULT_PLATFORM);
                                        Settings.INSTANCE.getPrefs().edit().putString(Config.LOCAL_PLAYER_ID.key(), UUID.randomUUID().toString()).apply();
                                        logger.i(TAG, "LocalPlayerId reset!");
                                    }
                                    // The plugin's status reaches the caller unchanged, one second
                                    // later, on the main thread.
                                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            logoutCallback.onResponse(statusCode);
                                        }
                                    }, 1000);
                                }
                            });
                        } else {
                            logger.e(TAG, "showLogoutDialog() ERROR! no login system found!");
                            // With no plugin cached (for example after a skipped login), the
                            // caller gets 3 at once and neither the platform nor the player id is
                            // reset.
                            logoutCallback.onResponse(3);
                        }
                    }
                });
                logoutDialog.positiveButton.setText(R.string.my_multilogin_dialog_logout_cancel_button_text);
                logoutDialog.positiveButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        logoutDialog.dismiss();
                        // The cancel button reports 2. A back press or outside touch reports 2
                        // through the cancel listener below.
                        logoutCallback.onResponse(2);
                    }
                });
                logoutDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        logoutCallback.onResponse(2);
                    }
                });
                logoutDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // Clearing the field lets the next showLogoutDialog build a new dialog.
                        logoutDialog = null;
                    }
                });
            }
        });
    }

    @Override
    public boolean reloginIfTokenExpired(ErrorResponse errorResponse) {
        LoginSystem loginSystem = loginSystems.get(mKey);
        boolean relogin = false;
        if (loginSystem != null) relogin = loginSystem.reloginIfTokenExpired(errorResponse);
        if (!relogin)
            setPreferredPlatform(MULTI_LOGIN_PREF_DEFAULT_PLATFORM);
        return relogin;
    }

    /**
     * Returns at once if the dialog is already showing; the new request shares the result of the
     * open dialog through mCallback.
     */
    private void showLoginDialog() {
        if (multiLoginDialog != null) {
            return;
        }

        AnalyticsManager.INSTANCE.notifyEvent(new AnalyticsEvent("LOGIN", "user", new HashMap<String, Object>() {{
            put("state", "MultiLoginSystem-step");
            put("reason", "Show dialog");
        }}));

        ForegroundActivityExecutor.INSTANCE.executeInActivity(new ForegroundActivityExecutor.Task() {
            @Override
            public void execute(Activity activity) {
                multiLoginDialog = new CustomMultiActionsDialog(activity);
                // Back or outside touch can close the dialog only when the main activity is in
                // front. Elsewhere the user must pick a plugin or skip.
                multiLoginDialog.setCancelable(isLaunchedFromMainActivity());
                multiLoginDialog.show();
                multiLoginDialog.titleTextView.setText(R.string.my_multilogin_dialog_title);

                // Buttons are filled in config order, so button i gets plugin i. Example: 4
                // buttons and 2 plugins gives buttons 0 and 1 shown and buttons 2 and 3 GONE.
                // Plugins beyond the button count get no button.
                Button[] buttons = multiLoginDialog.getButtons();
                int idx = 0;
                List<MultiLoginInit.MultiLoginPlugin> plugins = mMultiLoginConfig.getPlugins();

                for (Button btn : buttons) {
                    if (idx < plugins.size()) {
                        MultiLoginInit.MultiLoginPlugin plugin = plugins.get(idx);
                        idx++;
                        final String name = plugin.getName();
                        final String className = plugin.getInitializer();

                        // The background drawable is looked up by the name string given in the
                        // plugin's config.
                        int buttonRes = multiLoginDialog.getResourceId(plugin.getDrawableResIdStr(), "drawable");
                        btn.setBackgroundResource(buttonRes);
                        btn.setVisibility(View.VISIBLE);
                        btn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // A choice goes ahead only with the checkbox ticked. Otherwise a
                                // toast is shown and the dialog stays open.
                                if (multiLoginDialog.checkBox.isChecked()) {
                                    AnalyticsManager.INSTANCE.notifyEvent(new AnalyticsEvent("LOGIN", "user", new HashMap<String, Object>() {{
                                        put("state", "MultiLoginSystem-step");
                                        put("reason", "User selected login type " + name);
                                    }}));

                                    multiLoginDialog.dismiss();
                                    // mKey is set before handleLogin so that initPlugin caches the
                                    // system under this name and a later success stores it.
                                    mKey = name;
                                    handleLogin(className);
                                } else {
                                    showAlertIfCheckboxNotAccepted(activity);
                                }
                            }
                        });
                    } else {
                        btn.setVisibility(View.GONE);
                    }
                }
                MultiLoginInit.Cancelable cancelable = mMultiLoginConfig.getCancelable();
                // The skip button appears only when the config string equals "true" exactly,
                // matched case-sensitively.
                if (cancelable.getEnabled().compareTo("true") == 0) {
                    int resId = multiLoginDialog.getResourceId(cancelable.getStringResIdStr(), "string");
                    multiLoginDialog.cancelBtn.setText(resId);
                    multiLoginDialog.cancelBtn.setVisibility(View.VISIBLE);
                    multiLoginDialog.cancelBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (multiLoginDialog.checkBox.isChecked()) {
                                logger.i(TAG, "onClick() user has skipped login");
                                AnalyticsManager.INSTANCE.notifyEvent(new AnalyticsEvent("LOGIN", "user", new HashMap<String, Object>() {{
                                    put("state", "MultiLoginSystem-step");
                                    put("reason", "User skipped login");
                                }}));

                                multiLoginDialog.dismiss();
                                // mKey is still the value from doLogin here, normally the default
                                // marker, so handleLoginSkipped registers the anti-addiction
                                // listener.
                                handleLoginSkipped();
                            } else {
                                showAlertIfCheckboxNotAccepted(activity);
                            }
                        }
                    });
                } else {
                    multiLoginDialog.cancelBtn.setVisibility(View.GONE);
                }

                // When the setting is off, the checkbox and its text are made invisible rather
                // than gone, so the layout keeps their space, and the checkbox counts as ticked.
                boolean pp_show_checkbox = Settings.INSTANCE.getPrefs().getBoolean(Config.MULTILOGIN_PP_CHECKBOX.key(), (Boolean) Config.MULTILOGIN_PP_CHECKBOX.defValue());
                if (!pp_show_checkbox) {
                    multiLoginDialog.checkBox.setChecked(true);
                    multiLoginDialog.checkBox.setVisibility(View.INVISIBLE);
                    multiLoginDialog.checkBoxText.setVisibility(View.INVISIBLE);
                } else {
                    // Kept in a field so the two span click handlers below can open its popups.
                    ppContent = new PrivacyPolicyContent();
                    String checkboxText = ResourceProvider.INSTANCE.getString(R.string.my_multilogin_dialog_login_pp_checkbox);
                    SpannableString pptc = new SpannableString(checkboxText);

                    ClickableSpan privacyPolicySpan = new ClickableSpan() {
                        @Override
                        public void onClick(View textView) {
                            Runnable myRunnable = new Runnable() {
                                public void run() {
                                    ppContent.showPrivacyPolicyPopup(activity);
                                }
                            };
                            // The popup is opened through runOnUiThread of the activity that hosts
                            // the dialog.
                            activity.runOnUiThread(myRunnable);
                        }
                    };

                    ClickableSpan termsOfUseSpan = new ClickableSpan() {
                        @Override
                        public void onClick(View textView) {
                            Runnable myRunnable = new Runnable() {
                                public void run() {
                                    ppContent.showTermsOfUsePopup(activity);
                                }
                            };
                            activity.runOnUiThread(myRunnable);
                        }
                    };
                    // The spans use fixed character offsets into the localized resource string:
                    // one pair for English and one for every other language. If the text changes,
                    // the offsets must change with it, because setSpan throws
                    // IndexOutOfBoundsException when an end offset passes the string length.
                    String language = Locale.getDefault().getLanguage();
                    if (language.equals("en")) {
                        pptc.setSpan(termsOfUseSpan, 22, 36, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        pptc.setSpan(privacyPolicySpan, 39, 55, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    } else {
                        pptc.setSpan(termsOfUseSpan, 7, 13, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        pptc.setSpan(privacyPolicySpan, 14, 20, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                    multiLoginDialog.checkBoxText.setText(pptc);
                    // Without LinkMovementMethod the ClickableSpans receive no taps.
                    multiLoginDialog.checkBoxText.setMovementMethod(LinkMovementMethod.getInstance());
                }

                multiLoginDialog.checkBox.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        logger.i(TAG, "MultiLoginSystem checkbox clicked:" + multiLoginDialog.checkBox.isChecked());
                    }
                });
                // Cancel by back press or outside touch is only possible from the main activity.
                // It reports USER_CANCELLED and also resets the stored platform through
                // handleLoginFailure.
                multiLoginDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {

                        AnalyticsManager.INSTANCE.notifyEvent(new AnalyticsEvent("LOGIN", "user", new HashMap<String, Object>() {{
                            put("state", "MultiLoginSystem-step");
                            put("reason", "User cancelled login");
                        }}));

                        handleLoginFailure(new ErrorResponse(LoginErrorCode.USER_CANCELLED.getErrCode(), "User cancelled login"));
                    }
                });
                multiLoginDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        multiLoginDialog = null;
                    }
                });
            }
        });
    }

    /**
     * Shows a short toast from the activity hosting the dialog. The dialog stays open.
     */
    private void showAlertIfCheckboxNotAccepted(Activity activity) {
        logger.i(TAG, "MultiLoginSystem checkbox not accepted");
        Toast toast = Toast.makeText(activity, R.string.my_pp_dialog_text_check_box_flag, Toast.LENGTH_SHORT);
        toast.show();
    }

    /**
     * Recursively sets up a plugin class and its dependencies. A LoginPlugin gets
     * createLoginSystem before its dependencies are set up, and its system is cached at the end.
     * Any other Initializer is created after its dependencies, unless AppStartup already lists a
     * class with the same name.
     */
    @SuppressWarnings("unchecked")
    private void initPlugin(@NonNull Class<?> clazz) throws IllegalAccessException, InstantiationException, InvocationTargetException, NoSuchMethodException {
        // Needs an accessible no-argument constructor. Reflection exceptions propagate to the
        // catch in handleLogin.
        Initializer<?> pluginObj = (Initializer<?>) clazz.getDeclaredConstructor().newInstance();
        if (LoginPlugin.class.isAssignableFrom(clazz))
            ((LoginPlugin<?>) pluginObj).createLoginSystem(mContext);
        // Dependencies go through this same method, so nested dependencies are handled
        // depth-first.
        for (Class<? extends Initializer<?>> clz : pluginObj.dependencies()) {
            initPlugin(clz);
        }
        if (!LoginPlugin.class.isAssignableFrom(clazz)) {
            boolean initialized = false;
            // Already-initialized classes are matched by fully qualified class name.
            for (Class<? extends Initializer<?>> initializer : AppStartup.INSTANCE.getInitialized()) {
                String thisName = pluginObj.getClass().getName();
                String testName = initializer.getName();
                if (testName.compareTo(thisName) == 0) {
                    logger.i(TAG, "initPlugin() class: " + initializer.getName() + " already initialized");
                    initialized = true;
                    break;
                }
            }
            if (!initialized) {
                logger.i(TAG, "initPlugin() initializing class: " + pluginObj.getClass().getName());
                pluginObj.create(mContext);
            }
        } else {
            LoginSystem loginSystem = ((LoginPlugin<?>) pluginObj).getLoginSystem();
            // Caching under mKey is why mKey must hold the chosen plugin name before handleLogin
            // runs.
            loginSystems.put(mKey, loginSystem);
        }
    }

    /**
     * Returns true once doLogin has been forwarded to the cached system; its result later arrives
     * at handleLoginSuccess or handleLoginFailure. Returns false, with nothing called, when no
     * system is cached for mKey.
     */
    private boolean callLoginSubsystem() {
        LoginSystem loginSystem = loginSystems.get(mKey);
        if (loginSystem != null) {
            AnalyticsManager.INSTANCE.notifyEvent(new AnalyticsEvent("LOGIN", "mysdk", new HashMap<String, Object>() {{
                put("state", "MultiLoginSystem-step");
                put("reason", "Requesting login from login system");
            }}));

            loginSystem.doLogin(new Callback<LoginData, ErrorResponse>() {
                @Override
                public void onResponse(LoginData loginData) {
                    AnalyticsManager.INSTANCE.notifyEvent(new AnalyticsEvent("LOGIN", "mysdk", new HashMap<String, Object>() {{
                        put("state", "MultiLoginSystem-step");
                        put("reason", "Login success from login system");
                    }}));

                    handleLoginSuccess(loginData);
                }

                @Override
                public void onFailure(ErrorResponse errorResponse) {
                    AnalyticsManager.INSTANCE.notifyEvent(new AnalyticsEvent("LOGIN", "mysdk", new HashMap<String, Object>() {{
                        put("state", "MultiLoginSystem-step");
                        put("reason", "Login failure from login system");
                    }}));

                    handleLoginFailure(errorResponse);
                }
            });
            return true;
        }

        return false;
    }

    private void handleLogin(String className) {
        // Later logins with the same key reuse the cached system and skip reflection.
        if (callLoginSubsystem()) {
            logger.i(TAG, "handleLogin() Started login with option: " + mKey);
            return;
        }
        logger.i(TAG, "handleLogin() for option: " + mKey);

        // first time we get here and loginSystem is not instantiated
        try {
            // If the configured class is not an Initializer it is not set up, so the second
            // callLoginSubsystem finds nothing and the login fails with MULTI_LOGIN_ERROR.
            Class<?> clz = Class.forName(className);
            if (Initializer.class.isAssignableFrom(clz))
                initPlugin(clz);
            if (callLoginSubsystem())
                logger.i(TAG, "handleLogin() started login with option: " + mKey);
            else {
                logger.e("MySDK_Common", "handleLogin() failed to call " + className + " login plugin");
                handleLoginFailure(new ErrorResponse(LoginErrorCode.MULTI_LOGIN_ERROR.getErrCode(), "Failed to call " + className + " plugin"));
            }
            return;
        } catch (Exception e) {
            logger.e("MySDK_Common", "handleLogin() exception: " + e);
            handleLoginFailure(new ErrorResponse(LoginErrorCode.MULTI_LOGIN_ERROR.getErrCode(), "Exception : " + e.getMessage()));
        }
    }

    private void handleLoginSkipped() {
        try {
            // The local player id falls back to the config default when none is stored. Logout
            // with status 0 or 1 replaces it with a new UUID.
            String id = Settings.INSTANCE.getPrefs().getString(Config.LOCAL_PLAYER_ID.key(), "" + Config.LOCAL_PLAYER_ID.defValue());
            // The local LoginData has vendor name "local" and a JSON payload holding the same id
            // under talrator_player_id.
            loginData = new LoginData.Builder().withPlayerId(id).withVendorName("local").withVendorPayloadJson(new JSONObject().put("talrator_player_id", id)).build();

            // Listen for the anti-addiction session result to store the preferred platform afterwards
            if (mKey.isEmpty() || mKey.compareTo(MULTI_LOGIN_PREF_DEFAULT_PLATFORM) == 0) {
                // When "local" was already stored and reused, no listener is registered. Each
                // listener handles only its first event, and the delayed unregister removes it.
                EventBus.getDefault().register(new MultiLoginAntiAddictionSessionListener(this));
            }

            // handleLoginSuccess stores mKey, which here is the default marker or "local". On a
            // dialog skip, "local" is therefore written only later, by the listener.
            handleLoginSuccess(loginData);
        } catch (JSONException e) {
            // Only the JSONObject.put call can throw here; the failure is reported as
            // AUTHENTICATION_FAILED.
            handleLoginFailure(new ErrorResponse(LoginErrorCode.AUTHENTICATION_FAILED.getErrCode(), "Exception while adding talrator_player_id JSON: " + e));
        }
    }

    private void handleLoginSuccess(LoginData data) {
        // Storing mKey on success is what lets the next doLogin go straight to the same plugin.
        setPreferredPlatform(mKey);
        if (mCallback != null)
            mCallback.onResponse(data);
    }

    private void handleLoginFailure(@NonNull ErrorResponse errorResponse) {
        logger.i(TAG, "handleLoginFailure() error code=" + errorResponse.getErrCode() + " message=" + errorResponse.getErrMsg());
        // After a failure, getLoginData returns this empty build whenever no plugin is cached for
        // mKey.
        loginData = new LoginData.Builder().build();
        setPreferredPlatform(MULTI_LOGIN_PREF_DEFAULT_PLATFORM);
        if (mCallback != null)
            mCallback.onFailure(errorResponse);
    }

    @SuppressWarnings("ConstantConditions")
    private boolean isLaunchedFromMainActivity() {
        boolean result = false;
        Activity activity = ForegroundActivityExecutor.INSTANCE.getActivity();
        if (activity != null) {
            String mainClassName = Settings.INSTANCE.getPrefs().getString(Config.MAIN_ACTIVITY.key(), "" + Config.MAIN_ACTIVITY.defValue());
            result = activity.getClass().getName().compareTo(mainClassName) == 0;
        }
        return result;
    }

    private String getPreferredLoginPlatform() {
        SharedPreferences pref = mContext.getSharedPreferences(MULTI_LOGIN_PREF_FILE, Activity.MODE_PRIVATE);
        String result;
        try {
            result = pref.getString(MULTI_LOGIN_PREF_KEY, MULTI_LOGIN_PREF_DEFAULT_PLATFORM);
            logger.i(TAG, "getPreferredLoginPlatform() platform=" + result);
        } catch (ClassCastException e) {
            result = MULTI_LOGIN_PREF_DEFAULT_PLATFORM;
        }
        return result;
    }

    private void setPreferredPlatform(@NonNull String platform) {
        logger.i(TAG, "setPreferredPlatform() platform=" + platform);
        SharedPreferences pref = mContext.getSharedPreferences(MULTI_LOGIN_PREF_FILE, Activity.MODE_PRIVATE);
        SharedPreferences.Editor edit = pref.edit();
        edit.putString(MULTI_LOGIN_PREF_KEY, platform.isEmpty() ? MULTI_LOGIN_PREF_DEFAULT_PLATFORM : platform);
        edit.apply();
    }

    /**
     * Bridges one EventBus anti-addiction event back to the MultiLoginSystem that registered it.
     * It holds that instance until the first event arrives.
     */
    public static class MultiLoginAntiAddictionSessionListener {
        private MultiLoginSystem mMultiLogin = null;

        public MultiLoginAntiAddictionSessionListener(MultiLoginSystem multiLogin) {
            mMultiLogin = multiLogin;
        }

        @Subscribe
        public void onAntiAddictionSessionStarted(@NonNull final AntiAddictionSessionEvent event) {
            // After the first event the reference is cleared, so any further event delivered
            // before the delayed unregister is ignored.
            if (mMultiLogin == null)
                return;
            // Unregistering is posted to the main thread one second later instead of happening
            // inside this handler; the reference is cleared at once instead.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    EventBus.getDefault().unregister(MultiLoginAntiAddictionSessionListener.this);
                }
            }, 1000);
            mMultiLogin.onAntiAddictionSessionStarted(event.getSuccess());
            mMultiLogin = null;
        }
    }
}
