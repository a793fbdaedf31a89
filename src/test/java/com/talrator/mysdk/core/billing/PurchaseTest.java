/*
 * Runs WeChat payments for a 12-year-old player against the backend. Methods run in name order and
 * share one session, backend and result queue. For each payment: doBilling starts it, awaitPayReq
 * rebuilds the PayReq from the intent sent to the WeChat package, the test sets the backend's
 * state, replyFromWeChat feeds a PayResp into the game's entry activity, and awaitResult takes the
 * next BillingResult. The cases are: success confirmed by push, cancel, a lost push made up by
 * polling, WeChat success for an unpaid order, an unanswered poll whose order arrives with the
 * next payment, and a price over the minor's single-payment limit.
 */
package com.talrator.mysdk.core.billing;

import static com.talrator.mysdk.SdkTestSupport.advance;
import static com.talrator.mysdk.SdkTestSupport.app;
import static com.talrator.mysdk.SdkTestSupport.enterAndAccept;
import static com.talrator.mysdk.SdkTestSupport.installWeChat;
import static com.talrator.mysdk.SdkTestSupport.startBackend;
import static com.talrator.mysdk.SdkTestSupport.verified;
import static com.talrator.mysdk.SdkTestSupport.waitFor;
import static com.talrator.mysdk.SdkTestSupport.weChatReplies;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;

import com.quavavex.diggy.cn.mg.wxapi.WXPayEntryActivity;
import com.talrator.mysdk.api.AntiAddiction;
import com.talrator.backend.BackendStandIn;
import com.talrator.mysdk.api.billing.BillingResult;
import com.talrator.mysdk.api.billing.PayInfo;
import com.talrator.mysdk.api.billing.ResultCode;
import com.talrator.mysdk.core.antiaddiction.AntiAddictionManager;
import com.talrator.mysdk.core.login.LoginData;
import com.talrator.mysdk.core.login.UserData;
import com.talrator.mysdk.core.util.Callback;
import com.talrator.mysdk.core.util.ErrorResponse;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.modelpay.PayResp;

import org.junit.AfterClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

/** Job 8: purchases with the WeChat biller, by a minor; the first method enters the game, the others reuse its session. */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PurchaseTest {

    /**
     * A FIFO queue fed by the callback registered in a_. awaitResult removes from the front, so
     * each method sees only its own results.
     */
    private static final List<BillingResult> results = new ArrayList<>();
    private static BackendStandIn backend;

    @AfterClass
    public static void stopBackend() {
        backend.stop();
    }

    @Test
    public void a_weChatPaymentConfirmedByPushGivesSuccessAndConfirmsGoods() throws Exception {
        backend = startBackend();
        // The activity's content view, whose child count shows whether the loading overlay is up.
        ViewGroup content = enterAndAccept().get().findViewById(android.R.id.content);
        installWeChat();
        // Age 12 puts the player under payment limits; the session callback's answer is not needed
        // here.
        AntiAddictionManager.INSTANCE.startAntiAddictionSession(new LoginData.Builder().withPlayerId("minor")
                .withUserData(new UserData(12)).build(), new Callback<Boolean, ErrorResponse>() {
            @Override
            public void onResponse(Boolean mayPlay) {
            }

            @Override
            public void onFailure(ErrorResponse errorResponse) {
            }
        });
        // Read before paying, so the charge can be seen to happen only once goods are confirmed.
        int balance = AntiAddiction.getRemainingBalance();
        BillerManager.INSTANCE.registerPayCallback(results::add);
        BillerManager.INSTANCE.doBilling(item(600));
        PayReq req = awaitPayReq();
        // While the payment is open, a second child (the overlay) sits on the content view; after
        // the result it is gone again (back to 1).
        assertEquals("loading overlay while paying", 2, content.getChildCount());
        // The order id travels in the PayReq's extData, which is how the test addresses the
        // backend's order.
        backend.markPaid(req.extData);
        // Waits until the SDK logs the confirmation push before WeChat replies, so the success
        // comes from the push path.
        waitFor(() -> ShadowLog.getLogsForTag("MySDK_Billing").stream().anyMatch(l -> l.msg.contains("confirmation push")));
        replyFromWeChat(req, 0);
        BillingResult result = awaitResult();
        assertEquals(ResultCode.SUCCESS, result.getResultCode());
        assertEquals(req.extData, result.getPayInfo().getOrderID());
        assertTrue(verified(backend, result.getVerification()));
        assertEquals(1, content.getChildCount());
        // The anti-addiction balance is charged only when goods are confirmed: unchanged here,
        // then 600 less below.
        assertEquals(balance, AntiAddiction.getRemainingBalance());
        result.confirmGoodsGiven(null);
        assertEquals(balance - 600, AntiAddiction.getRemainingBalance());
        // The backend must see the client's SUCCESS report, the consumption and exactly one goods
        // confirmation.
        waitFor(() -> "SUCCESS".equals(backend.getReportedResult(req.extData))
                && backend.isConsumed(req.extData) && backend.getGoodsConfirmCount(req.extData) == 1);
    }

    @Test
    public void b_cancelInWeChatIsCanceledAndReported() {
        installWeChat();
        BillerManager.INSTANCE.doBilling(item(600));
        PayReq req = awaitPayReq();
        replyFromWeChat(req, PayResp.ErrCode.ERR_USER_CANCEL);
        assertEquals(ResultCode.CANCELED, awaitResult().getResultCode());
        waitFor(() -> "CANCELED".equals(backend.getReportedResult(req.extData)));
    }

    @Test
    public void c_lostPushIsMadeUpByTheStatusPoll() {
        installWeChat();
        BillerManager.INSTANCE.doBilling(item(600));
        PayReq req = awaitPayReq();
        // Paid but not pushed, so the SUCCESS below can only come from the SDK polling the order
        // status.
        backend.markPaidWithoutPush(req.extData);
        replyFromWeChat(req, 0);
        BillingResult result = awaitResult();
        assertEquals(ResultCode.SUCCESS, result.getResultCode());
        assertTrue(verified(backend, result.getVerification()));
        // Confirmed so that the paid order does not stay open; e_ shows that an open paid order is
        // delivered before the next payment.
        result.confirmGoodsGiven(null);
    }

    @Test
    public void d_weChatSuccessForAnOrderTheBackendNeverPaidFails() {
        installWeChat();
        BillerManager.INSTANCE.doBilling(item(600));
        PayReq req = awaitPayReq();
        replyFromWeChat(req, 0);
        BillingResult result = awaitResult();
        // WeChat said success, but the backend never saw payment, so the result fails and has no
        // verification. The client's SUCCESS report is still recorded, while nothing is consumed
        // or confirmed.
        assertEquals(ResultCode.FAILED, result.getResultCode());
        assertNull(result.getVerification());
        waitFor(() -> "SUCCESS".equals(backend.getReportedResult(req.extData)));
        assertFalse(backend.isConsumed(req.extData));
        assertEquals(0, backend.getGoodsConfirmCount(req.extData));
    }

    @Test
    public void e_unansweredPollFailsAndTheNextPaymentDeliversTheOrderFirst() {
        installWeChat();
        BillerManager.INSTANCE.doBilling(item(600));
        PayReq req = awaitPayReq();
        // The backend stops answering; moving the clock 11 s lets the unanswered status poll give
        // up with FAILED.
        backend.setSilent(true);
        replyFromWeChat(req, 0);
        advance(11000);
        assertEquals(ResultCode.FAILED, awaitResult().getResultCode());
        backend.setSilent(false);
        // The order becomes paid after the failure, leaving it open at the backend.
        backend.markPaidWithoutPush(req.extData);

        // The next payment first delivers the old order as SUCCESS. Only after it is confirmed
        // does a new PayReq go out, for a different order id.
        BillerManager.INSTANCE.doBilling(item(600));
        BillingResult open = awaitResult();
        assertEquals(ResultCode.SUCCESS, open.getResultCode());
        assertEquals(req.extData, open.getPayInfo().getOrderID());
        open.confirmGoodsGiven(null);
        assertNotEquals(req.extData, awaitPayReq().extData);
    }

    @Test
    public void f_priceAboveTheAntiAddictionLimitFails() {
        int orders = backend.getOrderIds().size();
        // 5001 fen is one over the 5000 single-payment cap that LoginManagerTest expects for a
        // 12-year-old. The test expects a failure before any backend order is created, which the
        // unchanged order count confirms.
        BillerManager.INSTANCE.doBilling(item(5001));
        assertEquals(ResultCode.FAILED, awaitResult().getResultCode());
        assertEquals(orders, backend.getOrderIds().size());
    }

    private static PayInfo item(int amountFen) {
        return new PayInfo.Builder("gems", "Gems", "A bag of gems", amountFen).build();
    }

    private static BillingResult awaitResult() {
        waitFor(() -> !results.isEmpty());
        return results.remove(0);
    }

    /** The PayReq the WeChat SDK sent to the WeChat app. */
    private static PayReq awaitPayReq() {
        // Waits for the app to start an activity. Peeking leaves the intent in place, and
        // getNextStartedActivity then takes it.
        waitFor(() -> shadowOf(app()).peekNextStartedActivity() != null);
        Intent intent = shadowOf(app()).getNextStartedActivity();
        assertEquals("com.tencent.mm", intent.getComponent().getPackageName());
        PayReq req = new PayReq();
        // The WeChat SDK packs the request into the intent's extras, so fromBundle recovers
        // prepayId and extData.
        req.fromBundle(intent.getExtras());
        return req;
    }

    /** Plays the WeChat app: its PayResp to the game's WXPayEntryActivity, sent the way the SDK's channel sends. */
    private static void replyFromWeChat(PayReq req, int errCode) {
        PayResp resp = new PayResp();
        resp.errCode = errCode;
        // prepayId and extData are copied from the request so the SDK can match the reply to its
        // order.
        resp.prepayId = req.prepayId;
        resp.extData = req.extData;
        weChatReplies(resp, WXPayEntryActivity.class);
    }
}
