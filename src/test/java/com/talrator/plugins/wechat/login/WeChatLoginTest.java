/*
 * Drives a WeChat login under Robolectric against an in-process backend, in four rounds that share
 * one game activity, one backend and one recorded list of login states. A confirmed dialog click
 * starts WeChat. answerAsWeChat then reads the SendAuth request from the started intent and feeds
 * a reply back through WXEntryActivity while the game is stopped. The first round checks the
 * resulting player id and verification against the backend. Later rounds expect a user cancel, and
 * a return from WeChat with no reply, each to append LOGIN_CANCELED, and expect a removed WeChat
 * package to show the not-installed dialog. The rounds depend on their order, since each assert on
 * states counts the entries of every earlier round.
 */
package com.talrator.plugins.wechat.login;

import static com.talrator.mysdk.api.login.LoginState.LOGGED_IN;
import static com.talrator.mysdk.api.login.LoginState.LOGIN_CANCELED;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.quavavex.diggy.cn.mg.GameMainActivity;
import com.quavavex.diggy.cn.mg.wxapi.WXEntryActivity;
import com.talrator.backend.BackendStandIn;
import com.talrator.mysdk.SdkTestSupport;
import com.talrator.mysdk.api.login.LoginInfo;
import com.talrator.mysdk.api.login.LoginState;
import com.talrator.mysdk.core.R;
import com.talrator.mysdk.core.app.CustomMsgDialog;
import com.talrator.mysdk.core.app.CustomMultiActionsDialog;
import com.talrator.mysdk.core.login.LoginManager;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WeChatLoginTest {

    /** Plays WeChat: takes the SendAuth request the SDK started and answers WXEntryActivity as WeChat does. */
    private static void answerAsWeChat(ActivityController<GameMainActivity> game, int errCode, String code) {
        // Takes the next activity the app started, which must be in WeChat's package; its extras
        // carry the SendAuth request the SDK built.
        Intent sent = shadowOf(SdkTestSupport.app()).getNextStartedActivity();
        assertEquals("com.tencent.mm", sent.getComponent().getPackageName());
        SendAuth.Req req = new SendAuth.Req(sent.getExtras());
        assertEquals("snsapi_userinfo", req.scope);
        // The game goes to the background before the reply and comes back after it, as when the
        // user switches to WeChat and returns.
        game.pause().stop();
        SendAuth.Resp resp = new SendAuth.Resp();
        // Copies the request's state so the reply answers that request.
        resp.state = req.state;
        resp.errCode = errCode;
        resp.code = code;
        // The entry activity must already be finishing once it has handled the reply.
        assertTrue(SdkTestSupport.weChatReplies(resp, WXEntryActivity.class).isFinishing());
        game.restart().resume();
    }

    @Test
    public void sendAuthReplyLogsInOnTheServerCancelIsReportedAndMissingWeChatIsShown() throws Exception {
        BackendStandIn backend = SdkTestSupport.startBackend();
        SdkTestSupport.installWeChat();
        ActivityController<GameMainActivity> game = SdkTestSupport.enterAndAccept();
        // The list grows as login states are reported, so waitFor and the later asserts read it
        // live.
        List<LoginState> states = SdkTestSupport.loginStates();

        LoginManager.INSTANCE.doLogin();
        CustomMultiActionsDialog dialog = (CustomMultiActionsDialog) SdkTestSupport.latestDialog();
        dialog.checkBox.setChecked(true);
        dialog.loginBtn1.performClick();
        answerAsWeChat(game, BaseResp.ErrCode.ERR_OK, "wx-code-1");
        // waitFor rather than idle: the backend answers vendor_login on its own scheduler thread
        // after a delay.
        SdkTestSupport.waitFor(() -> states.size() == 1);
        LoginInfo info = LoginManager.INSTANCE.getLoginInfo();
        // The expected id is derived as the backend derives it from vendor and credential, so a
        // match shows the code reached vendor_login under vendor wechat3.
        assertEquals(BackendStandIn.playerIdFor("wechat3", "wx-code-1"), info.getPlayerID());
        assertTrue(SdkTestSupport.verified(backend, info.getVerification()));

        // No dialog round here: answerAsWeChat expects this doLogin to start WeChat straight away.
        LoginManager.INSTANCE.doLogin();
        answerAsWeChat(game, BaseResp.ErrCode.ERR_USER_CANCEL, null);
        SdkTestSupport.idle();
        assertEquals(asList(LOGGED_IN, LOGIN_CANCELED), states);

        // Back from WeChat without its reply.
        LoginManager.INSTANCE.doLogin();
        dialog = (CustomMultiActionsDialog) SdkTestSupport.latestDialog();
        dialog.checkBox.setChecked(true);
        dialog.loginBtn1.performClick();
        assertEquals("com.tencent.mm", shadowOf(SdkTestSupport.app()).getNextStartedActivity().getComponent().getPackageName());
        // Leaving for WeChat and returning with no WXEntryActivity reply must count as another
        // cancel.
        game.pause().stop();
        game.restart().resume();
        SdkTestSupport.idle();
        assertEquals(asList(LOGGED_IN, LOGIN_CANCELED, LOGIN_CANCELED), states);

        // With the package removed, the same dialog click must show the not-installed message
        // dialog instead of starting WeChat.
        shadowOf(SdkTestSupport.app().getPackageManager()).removePackage("com.tencent.mm");
        LoginManager.INSTANCE.doLogin();
        dialog = (CustomMultiActionsDialog) SdkTestSupport.latestDialog();
        dialog.checkBox.setChecked(true);
        dialog.loginBtn1.performClick();
        CustomMsgDialog missing = (CustomMsgDialog) SdkTestSupport.latestDialog();
        assertEquals(SdkTestSupport.app().getString(R.string.my_login_wechat_not_install_title),
                missing.titleTextView.getText().toString());
        backend.stop();
    }
}
