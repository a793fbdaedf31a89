/*
 * Covers two things: the open-purchase reconciliation that BillerManager runs for a registered
 * biller, and the bookkeeping in OpenPurchaseStorage. In the first test a store biller reports two
 * paid orders. One is already marked goods-given in storage. The backend keeps the other hidden
 * until the SDK reports it. Starting a session runs the check, and the test expects only the
 * unknown order to reach the pay callback, while every reported purchase gets its consumer called.
 * The second test writes entries directly, including raw malformed preferences, and checks which
 * ones are listed.
 */
package com.talrator.mysdk.core.billing;

import static com.talrator.mysdk.SdkTestSupport.advance;
import static com.talrator.mysdk.SdkTestSupport.app;
import static com.talrator.mysdk.SdkTestSupport.startBackend;
import static com.talrator.mysdk.SdkTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.talrator.backend.BackendStandIn;
import com.talrator.mysdk.api.billing.BillingResult;
import com.talrator.mysdk.api.billing.PayInfo;
import com.talrator.mysdk.api.billing.ResultCode;
import com.talrator.mysdk.core.settings.SessionInitManager;
import com.talrator.mysdk.core.util.Callback;
import com.talrator.mysdk.core.util.ErrorResponse;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** BillerManager's check of the open purchases a biller reports, and OpenPurchaseStorage. */
@RunWith(RobolectricTestRunner.class)
public class OpenPurchaseRulesTest {

    @Test
    public void unknownOrderIsReportedAndRetriedAndGivenGoodsAreOnlyConsumed() throws Exception {
        BackendStandIn backend = startBackend();
        String given = paidOrder(backend);
        String unknown = paidOrder(backend);
        // Until the SDK reports this order, the backend treats it as unknown, so the first wait
        // below proves the check reported it as SUCCESS.
        backend.hideUntilReported(unknown);
        // Marked as given before the biller is registered, so the check should recognise it as
        // already delivered and not hand it to the game again.
        new OpenPurchaseStorage(app()).setOpenPurchaseGoodsGiven("store", given);
        List<String> consumed = new ArrayList<>();
        // The biller reports both ids as open, in the order given.
        BillerManager.INSTANCE.registerBiller(new StoreBiller(consumed, given, unknown), app());
        List<BillingResult> results = new ArrayList<>();
        BillerManager.INSTANCE.registerPayCallback(results::add);

        // Starting the session is what triggers the check of the registered billers' open
        // purchases.
        SessionInitManager.INSTANCE.initializeSession(app());
        waitFor(() -> "SUCCESS".equals(backend.getReportedResult(unknown)));
        waitFor(() -> {
            // Each poll moves the clock forward by 200 ms, so delayed steps of the delivery can
            // run while waiting.
            advance(200);
            return !results.isEmpty();
        });
        // Exactly one delivery: the order marked as given is not passed to the game.
        assertEquals(1, results.size());
        assertEquals(ResultCode.SUCCESS, results.get(0).getResultCode());
        assertEquals(unknown, results.get(0).getPayInfo().getOrderID());
        results.get(0).confirmGoodsGiven(null);
        // Both consumers were called with true, the given one first. So the given order is
        // finished at the biller without a new delivery, and the unknown one is finished once its
        // goods are confirmed.
        assertEquals(Arrays.asList(given + " true", unknown + " true"), consumed);
        waitFor(() -> backend.isConsumed(unknown) && backend.getGoodsConfirmCount(unknown) == 1);
        // For the given order only the biller-side consumer ran; the backend never records it as
        // consumed.
        assertFalse(backend.isConsumed(given));
        backend.stop();
    }

    @Test
    public void storageListsOnlyPurchasesWhoseGoodsAreNotGiven() {
        OpenPurchaseStorage storage = new OpenPurchaseStorage(app());
        storage.saveOpenPurchase(new OpenPurchaseStorage.OpenPurchase("o1", "wechat3"));
        storage.saveOpenPurchase(new OpenPurchaseStorage.OpenPurchase("o2", "wechat3"));
        storage.setOpenPurchaseGoodsGiven("wechat3", "o2");
        // Raw values in the same preferences file: o3 is an empty JSON object and o4 is malformed.
        // They test how getOpenPurchases copes with entries it did not write.
        app().getSharedPreferences("open_purchases", 0).edit().putString("o3", "{}").putString("o4", "{bad").commit();

        List<OpenPurchaseStorage.OpenPurchase> open = storage.getOpenPurchases();
        // Two entries are expected: o1, and one raw entry whose biller reads as empty. o2 is left
        // out because its goods are given.
        assertEquals(2, open.size());
        for (OpenPurchaseStorage.OpenPurchase purchase : open) {
            assertEquals(purchase.getReceiptId().equals("o1") ? "wechat3" : "", purchase.getBiller());
        }
        assertTrue(storage.checkOpenPurchaseGoodsGivenStatus("o2"));
        assertFalse(storage.checkOpenPurchaseGoodsGivenStatus("o1"));
        // Removing o2 also drops its goods-given flag, so the status check falls back to false.
        storage.removeOpenPurchase("o2");
        assertFalse(storage.checkOpenPurchaseGoodsGivenStatus("o2"));
    }

    /**
     * Creates a 600 fen store order and marks it paid with no push, so only the biller's
     * open-purchase report can bring it to the SDK.
     */
    private static String paidOrder(BackendStandIn backend) throws Exception {
        String orderId = backend.prepareOrder(new JSONObject().put("biller", "store").put("iap_id", "gems").put("amount_fen", 600));
        backend.markPaidWithoutPush(orderId);
        return orderId;
    }

    /** A store biller that holds paid purchases the app never finished: it reports them as open. */
    private static class StoreBiller implements Biller {
        /**
         * Shared with the test, which records one "receiptId goodsGiven" string each time a
         * consumer runs.
         */
        private final List<String> consumed;
        private final String[] receiptIds;

        StoreBiller(List<String> consumed, String... receiptIds) {
            this.consumed = consumed;
            this.receiptIds = receiptIds;
        }

        @Override
        public String getBillerName() {
            return "store";
        }

        @Override
        public void initialize(InitialPayInfo payInfo, Callback<PaymentInitialization, ErrorResponse> callback) {
        }

        @Override
        public void doBilling(PreparedPayInfo preparedPayInfo, Callback<BillerPurchaseResult, ErrorResponse> callback) {
        }

        /**
         * Left empty: the consumption this test records goes through each OpenPurchaseResult's
         * consumer instead.
         */
        @Override
        public void consume(boolean consume, PayInfo payInfo, Callback<PayInfo, ErrorResponse> callback) {
        }

        @Override
        public void checkOpenPurchases(Callback<List<OpenPurchaseResult>, ErrorResponse> callback) {
            List<OpenPurchaseResult> open = new ArrayList<>();
            for (final String receiptId : receiptIds) {
                // One SUCCESS result per receipt id, under the same biller name "store"; receiptId
                // is final so the consumer lambda can capture it.
                open.add(new OpenPurchaseResult.Builder("store", receiptId, ResultCode.SUCCESS, null)
                        .withConsumer(goodsGiven -> consumed.add(receiptId + " " + goodsGiven)).build());
            }
            // Answers synchronously, inside the checkOpenPurchases call.
            callback.onResponse(open);
        }
    }
}
