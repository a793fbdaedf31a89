/*
 * Checks that an order paid while the app was not running is delivered when the player next enters
 * the game, and that it is not delivered a second time. The order is paid at the backend with no
 * push and is saved as open in OpenPurchaseStorage. Entering the game should then report it
 * through the pay callback, verified, and after confirmGoodsGiven it should be consumed once.
 * Methods run in name order and share the static backend, order id and result list, so b_ depends
 * on what a_ left behind.
 */
package com.talrator.mysdk.core.billing;

import static com.talrator.mysdk.SdkTestSupport.app;
import static com.talrator.mysdk.SdkTestSupport.enterAndAccept;
import static com.talrator.mysdk.SdkTestSupport.startBackend;
import static com.talrator.mysdk.SdkTestSupport.verified;
import static com.talrator.mysdk.SdkTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.talrator.backend.BackendStandIn;
import com.talrator.mysdk.api.billing.BillingResult;
import com.talrator.mysdk.api.billing.PayInfo;
import com.talrator.mysdk.api.billing.ResultCode;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** Job 9: an order paid while the app was dead is delivered at the next start, and only once. */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OpenPurchaseAtStartTest {

    /**
     * Filled by the pay callback that a_ registers; it is static so b_ still sees a_'s delivery at
     * index 0 and expects its own payment at index 1.
     */
    private static final List<BillingResult> results = new ArrayList<>();
    private static BackendStandIn backend;
    private static String orderId;

    @AfterClass
    public static void stopBackend() {
        backend.stop();
    }

    @Test
    public void a_orderPaidWhileTheAppWasDeadIsDeliveredAtStart() throws Exception {
        backend = startBackend();
        // A 600 fen order for the wechat3 biller; marking it paid without a push means nothing
        // tells the SDK about it except the stored open purchase.
        orderId = backend.prepareOrder(new JSONObject().put("biller", "wechat3").put("iap_id", "gems")
                .put("name", "Gems").put("amount_fen", 600));
        backend.markPaidWithoutPush(orderId);
        // Records the order as open under wechat3 before the game starts; this entry is what the
        // check at entry has to find.
        new OpenPurchaseStorage(app()).saveOpenPurchase(new OpenPurchaseStorage.OpenPurchase(orderId, "wechat3"));

        // Registered before entering, because the delivery happens during entry and would
        // otherwise reach no callback.
        BillerManager.INSTANCE.registerPayCallback(results::add);
        enterAndAccept();
        waitFor(() -> !results.isEmpty());
        BillingResult result = results.get(0);
        assertEquals(ResultCode.SUCCESS, result.getResultCode());
        assertEquals(orderId, result.getPayInfo().getOrderID());
        assertEquals(600, result.getPayInfo().getIAPInfo().getAmountFen());
        assertTrue(verified(backend, result.getVerification()));
        // Confirming with a null callback must still reach the backend: the wait below needs the
        // order consumed and exactly one goods confirmation.
        result.confirmGoodsGiven(null);
        waitFor(() -> backend.isConsumed(orderId) && backend.getGoodsConfirmCount(orderId) == 1);
    }

    @Test
    public void b_goodsGivenAreNotDeliveredAgainBeforeTheNextPayment() {
        // A fresh payment runs the open-purchase check again; the confirmed order must not come
        // back as a second SUCCESS.
        BillerManager.INSTANCE.doBilling(new PayInfo.Builder("gems", "Gems", "A bag of gems", 600).build());
        waitFor(() -> results.size() > 1);
        // WeChat is missing in this run, so the new payment fails after the open-purchase check.
        assertEquals(ResultCode.FAILED, results.get(1).getResultCode());
    }
}
