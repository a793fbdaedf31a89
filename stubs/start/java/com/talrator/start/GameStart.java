// The start: the SDK run as a game runs it, Robolectric being the Android host. This plays only Android (launcher,
// permissions, lifecycles), the game (its SDK calls) and the WeChat app (its replies, sent with the WeChat SDK's own
// classes); the SDK's own classes do the work, against the backend stand-in on 127.0.0.1. Each step prints its
// real result after the SDK log lines that led to it.
// Run: mvn -B test -Dtest=GameStart -Dsurefire.failIfNoSpecifiedTests=false
package com.talrator.start;

import static com.talrator.mysdk.SdkTestSupport.advance;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.talrator.backend.BackendStandIn;
import com.talrator.mysdk.SdkTestSupport;
import com.talrator.mysdk.api.billing.BillingResult;
import com.talrator.mysdk.api.billing.PayInfo;
import com.talrator.mysdk.api.login.LoginState;
import com.talrator.mysdk.api.security.Verification;
import com.talrator.mysdk.core.app.CustomMultiActionsDialog;
import com.talrator.mysdk.core.app.CustomOptionDialog;
import com.talrator.mysdk.core.billing.BillerManager;
import com.talrator.mysdk.core.features.privacypolicy.PrivacyPolicyManager;
import com.talrator.mysdk.core.login.LoginManager;
import com.talrator.mysdk.core.plugin.AppStartup;
import com.talrator.mysdk.core.settings.Config;
import com.talrator.mysdk.core.settings.SessionInitManager;
import com.talrator.mysdk.core.settings.Settings;
import com.talrator.plugins.tencent.ads.TencentSplashAd;
import com.quavavex.diggy.cn.mg.GameMainActivity;
import com.quavavex.diggy.cn.mg.wxapi.WXEntryActivity;
import com.quavavex.diggy.cn.mg.wxapi.WXPayEntryActivity;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.modelpay.PayResp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class GameStart {

    /** INFO lines of these tags (start-up, HTTP, MQTT, task queue, analytics) are left out. */
    private static final List<String> QUIET = List.of("MySDK_Common", "MySDK_Analytics");

    private final Application app = RuntimeEnvironment.getApplication();
    private final AtomicReference<LoginState> login = new AtomicReference<>();
    private ActivityController<GameMainActivity> main;
    private BackendStandIn backend;
    private int logged = ShadowLog.getLogs().size();

    @Test
    public void run() throws Exception {
        List<String> plugins = new ArrayList<>();
        AppStartup.INSTANCE.getInitialized().forEach(c -> plugins.add(c.getSimpleName()));
        say("Android created " + app.getClass().getSimpleName() + " from the manifest; plugins started: " + plugins);
        backend = SdkTestSupport.startBackend();
        say("backend stand-in: init_service_url " + Settings.INSTANCE.getPrefs().getString(Config.INIT_SERVICE_URL.key(), "")
                + ", MQTT broker " + backend.getBrokerAddress());

        // Both runtime permissions are granted outright, with no request dialog shown to the
        // player as on a device.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_FINE_LOCATION);
        var launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        var splash = Robolectric.buildActivity(TencentSplashAd.class, launch).setup();
        advance(0);
        ViewGroup content = splash.get().findViewById(android.R.id.content);
        say("launcher " + launch.getComponent().getShortClassName() + " opened; ad view on screen "
                + content.getChildAt(content.getChildCount() - 1).isShown());
        advance(1000);
        var next = shadowOf(app).getNextStartedActivity();
        say("ad over: splash finishing " + splash.get().isFinishing() + ", started " + next.getComponent().getShortClassName());
        splash.pause();
        main = Robolectric.buildActivity(GameMainActivity.class, next).setup();
        splash.stop().destroy();

        var policy = dialog(CustomOptionDialog.class);
        say("privacy policy dialog \"" + policy.titleTextView.getText() + "\": pressing \"" + policy.positiveButton.getText() + "\"");
        click(policy.positiveButton);
        until(() -> SessionInitManager.INSTANCE.getState() == SessionInitManager.State.INITIALIZED);
        say("privacy policy accepted " + PrivacyPolicyManager.INSTANCE.isAccepted() + "; server session "
                + SessionInitManager.INSTANCE.getState() + ", id " + SessionInitManager.INSTANCE.getSessionId());

        LoginManager.INSTANCE.registerLoginStateListener(login::set);
        var choice = loginDialog();
        click(choice.cancelBtn);
        until(() -> login.get() != null);
        var info = LoginManager.INSTANCE.getLoginInfo();
        say("skip = local login: " + info.getLoginState() + ", player " + info.getPlayerID() + " (local player id "
                + Settings.INSTANCE.getPrefs().getString(Config.LOCAL_PLAYER_ID.key(), "") + ")");
        logout();

        SdkTestSupport.installWeChat();
        click(loginDialog().loginBtn1);
        var toWeChat = shadowOf(app).getNextStartedActivity();
        var auth = new SendAuth.Req(toWeChat.getExtras());
        say("WeChat button: the SDK opened " + toWeChat.getComponent().getClassName() + " with SendAuth " + auth.scope);
        var authResp = new SendAuth.Resp();
        // The authorization code is a fixed string set here, whereas the WeChat app issues its own
        // code after the player agrees.
        authResp.code = "wx-auth-code-1";
        authResp.state = auth.state;
        weChatReplies(authResp, WXEntryActivity.class);
        until(() -> login.get() != null);
        info = LoginManager.INSTANCE.getLoginInfo();
        say("WeChat login: " + info.getLoginState() + " via " + info.getVendorName() + ", player " + info.getPlayerID()
                + " (backend's id for the code " + BackendStandIn.playerIdFor("wechat3", authResp.code) + "), " + verified(info.getVerification()));

        var result = new AtomicReference<BillingResult>();
        BillerManager.INSTANCE.registerPayCallback(result::set);
        BillerManager.INSTANCE.doBilling(new PayInfo.Builder("gems_60", "60 gems", "A pouch of 60 gems", 600).withCustomID("chest-7").build());
        until(() -> shadowOf(app).peekNextStartedActivity() != null || result.get() != null);
        toWeChat = shadowOf(app).getNextStartedActivity();
        if (toWeChat == null) throw new AssertionError("purchase ended: " + result.get());
        var pay = new PayReq();
        pay.fromBundle(toWeChat.getExtras());
        ViewGroup screen = main.get().findViewById(android.R.id.content);
        say("doBilling: the SDK opened " + toWeChat.getComponent().getClassName() + ", prepay id " + pay.prepayId
                + ", order " + pay.extData + ", loading overlay " + (screen.getChildCount() > 1));
        backend.markPaid(pay.extData);
        say("payment provider's notice: the backend marked order " + pay.extData + " paid");
        // The player is still in WeChat when the backend's push reaches the SDK.
        long back = System.currentTimeMillis() + 500;
        until(() -> System.currentTimeMillis() > back);
        var payResp = new PayResp();
        payResp.prepayId = pay.prepayId;
        payResp.extData = pay.extData;
        weChatReplies(payResp, WXPayEntryActivity.class);
        until(() -> result.get() != null);
        advance(0);
        var paid = result.get();
        var order = paid.getPayInfo().getOrderID();
        say("PayCallback: " + paid.getResultCode() + ", order " + order + ", " + paid.getPayInfo().getIAPInfo().getName()
                + ", " + verified(paid.getVerification()) + ", loading overlay " + (screen.getChildCount() > 1));
        var confirmed = new AtomicReference<Boolean>();
        paid.confirmGoodsGiven(confirmed::set);
        until(() -> confirmed.get() != null);
        say("goods given, confirmed " + confirmed.get() + " (backend: consumed " + backend.isConsumed(order)
                + ", goods confirmations " + backend.getGoodsConfirmCount(order) + ")");
        logout();
        backend.stop();
    }

    /** The game asks for a login; the player ticks the dialog's checkbox. */
    private CustomMultiActionsDialog loginDialog() {
        LoginManager.INSTANCE.doLogin();
        var dialog = dialog(CustomMultiActionsDialog.class);
        List<String> buttons = new ArrayList<>();
        for (Button button : dialog.getButtons()) {
            if (button.getVisibility() == View.VISIBLE) {
                buttons.add(app.getResources().getResourceEntryName(shadowOf(button.getBackground()).getCreatedFromResId()));
            }
        }
        say("multi-login dialog \"" + dialog.titleTextView.getText() + "\": buttons " + buttons + ", skip \""
                + dialog.cancelBtn.getText() + "\", checkbox \"" + dialog.checkBoxText.getText() + "\"");
        click(dialog.checkBox);
        return dialog;
    }

    private void logout() {
        login.set(null);
        LoginManager.INSTANCE.doLogout();
        var dialog = dialog(CustomOptionDialog.class);
        say("logout dialog \"" + dialog.msgTextView.getText() + "\": pressing \"" + dialog.negativeButton.getText() + "\"");
        click(dialog.negativeButton);
        until(() -> login.get() != null);
        say("logout: " + login.get() + ", login state now " + LoginManager.INSTANCE.getLoginInfo().getLoginState());
        login.set(null);
    }

    private String verified(Verification v) {
        return v == null ? "no verification" : "verification " + v.getKid() + " valid " + SdkTestSupport.verified(backend, v);
    }

    /** The WeChat app replies; Android shows the entry activity over the game, then goes back. */
    private void weChatReplies(BaseResp resp, Class<? extends Activity> entry) {
        main.pause();
        Activity reply = SdkTestSupport.weChatReplies(resp, entry);
        say("the WeChat app replied errCode " + resp.errCode + " to " + entry.getSimpleName() + ", finishing " + reply.isFinishing());
        main.resume();
    }

    /** A tap; Android then runs what it queued. */
    private static void click(View view) {
        // performClick runs the click handling directly, without the touch events that a real tap
        // dispatches first.
        view.performClick();
        advance(0);
    }

    private <T extends Dialog> T dialog(Class<T> type) {
        until(() -> type.isInstance(ShadowDialog.getLatestDialog()) && ShadowDialog.getLatestDialog().isShowing());
        return type.cast(ShadowDialog.getLatestDialog());
    }

    private void until(BooleanSupplier done) {
        long deadline = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                say("no result in 20 s");
                throw new AssertionError("no result in 20 s");
            }
            advance(50);
            LockSupport.parkNanos(20_000_000);
        }
    }

    private void say(String line) {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogs();
        for (; logged < logs.size(); logged++) {
            ShadowLog.LogItem item = logs.get(logged);
            if (item.tag.startsWith("MySDK_") && (item.type >= Log.WARN || !QUIET.contains(item.tag))) {
                System.out.println("    " + item.tag + " " + item.msg);
            }
        }
        System.out.println("[start] " + line);
    }
}
