/*
 * Connects the SDK's Biller contract to WeChat Pay through the WeChat open SDK. initialize checks
 * the shared WeChatInit API and the installed app, then returns a vendor payload built from
 * manifest meta-data and the requested item. doBilling turns the prepared result into a PayReq,
 * records the purchase under its order ID and sends it. The outcome arrives as a
 * WXPayResponseEvent on the default EventBus, where it is matched by order ID and mapped to a
 * ResultCode. A lifecycle hook reports a cancel if the main activity resumes while a payment is
 * still marked as launched.
 */
package com.talrator.plugins.wechat.billing;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.talrator.mysdk.api.billing.PayInfo;
import com.talrator.mysdk.api.billing.ResultCode;
import com.talrator.mysdk.core.app.ForegroundActivityExecutor;
import com.talrator.mysdk.core.billing.Biller;
import com.talrator.mysdk.core.billing.BillerPurchaseResult;
import com.talrator.mysdk.core.billing.InitialPayInfo;
import com.talrator.mysdk.core.billing.OpenPurchaseResult;
import com.talrator.mysdk.core.billing.PaymentInitialization;
import com.talrator.mysdk.core.billing.PreparedPayInfo;
import com.talrator.mysdk.core.log.Logger;
import com.talrator.mysdk.core.settings.Config;
import com.talrator.mysdk.core.settings.Settings;
import com.talrator.mysdk.core.util.Callback;
import com.talrator.mysdk.core.util.ErrorResponse;
import com.talrator.mysdk.core.util.MetaDataReader;
import com.talrator.mysdk.core.util.eventbus.EventBus;
import com.talrator.mysdk.core.util.eventbus.Subscribe;
import com.talrator.plugins.wechat.WeChatInit;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class WeChatBiller implements Biller {

    /**
     * Keyed by order ID. Entries are added in doBilling and removed only when a pay response with
     * the same extData arrives.
     */
    private final Map<String, PendingPurchase> orderIdToPendingPurchaseMap = new HashMap<>();
    private final Context context;
    private final String appId;
    private final String mchId;
    private static final String BILLER_NAME = "wechat3";
    private static final Logger logger = Logger.getLogger(WeChatBiller.class);
    /**
     * The purchase from the latest doBilling call. The resume hook reports its cancel through this
     * field because that path has no order ID to look up.
     */
    private PendingPurchase lastPendingPurchase;
    /**
     * Set after a successful sendReq and cleared by either the pay response or a resume of the
     * main activity, so a resume only reports a cancel while a payment is open.
     */
    private boolean weChatBillingLaunched = false;

    /**
     * Pairs the prepared pay info with the caller's callback, so the result is built from the same
     * info and delivered to the right caller.
     */
    private static class PendingPurchase {

        private final PreparedPayInfo payInfo;
        private final Callback<BillerPurchaseResult, ErrorResponse> callback;

        public PendingPurchase(PreparedPayInfo payInfo, Callback<BillerPurchaseResult, ErrorResponse> callback) {
            this.payInfo = payInfo;
            this.callback = callback;
        }

        public PreparedPayInfo getPayInfo() {
            return payInfo;
        }

        public Callback<BillerPurchaseResult, ErrorResponse> getCallback() {
            return callback;
        }

        @Override
        public String toString() {
            return "PendingPurchase{" +
                    "payInfo=" + payInfo +
                    '}';
        }
    }

    /**
     * The passed context must itself be an Application because it is cast to register the
     * lifecycle hook; only its application context is kept.
     */
    public WeChatBiller(final Context context) {
        this.context = context.getApplicationContext();
        appId = MetaDataReader.getString(context, "wechat_app_id");
        mchId = MetaDataReader.getString(context, "wechat_mch_id");
        // Registering here lets onWXPayResponseEvent receive pay responses.
        EventBus.getDefault().register(this);

        ((Application) context).registerActivityLifecycleCallbacks(new WeChatBillerLifecycleCallbacks());
    }

    private class WeChatBillerLifecycleCallbacks implements Application.ActivityLifecycleCallbacks {
        @Override
        public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {
        }

        @Override
        public void onActivityStarted(@NonNull Activity activity) {
        }

        @Override
        public void onActivityResumed(@NonNull Activity activity) {
            //check, if main activity is the one we came back to

            final String className = Settings.INSTANCE.getPrefs().getString(Config.MAIN_ACTIVITY.key(), Config.MAIN_ACTIVITY.defValue() + "");

            // The main activity's class name comes from settings, falling back to
            // Config.MAIN_ACTIVITY's default, and is compared with the canonical name of the
            // resumed activity.
            if (className != null &&
                    className.equals(activity.getClass().getCanonicalName())) {

                //if the wechat billing was launched, we'll trigger its cancellation

                if (weChatBillingLaunched) {
                    // Coming back to the main activity while the flag is still set counts as the
                    // user leaving WeChat. The last pending purchase therefore gets a CANCELED
                    // result with the message "user cancelled", and the flag is cleared so a later
                    // resume does not repeat it.
                    PayInfo payInfo = new PayInfo.Builder(lastPendingPurchase.getPayInfo()).build();

                    BillerPurchaseResult result = new BillerPurchaseResult.Builder(BILLER_NAME,
                            payInfo, ResultCode.CANCELED).withMessage("user cancelled").build();

                    lastPendingPurchase.getCallback().onResponse(result);

                    weChatBillingLaunched = false;
                }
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

    @Override
    public void initialize(final InitialPayInfo payInfo, final Callback<PaymentInitialization, ErrorResponse> callback) {

        // If the shared WeChat API is not ready, it is initialized first and this method re-enters
        // with the same arguments on success. An init failure goes straight to the caller, and the
        // return ends this pass.
        if (!WeChatInit.isInitialized()) {
            WeChatInit.initialize(context, new Callback<IWXAPI, ErrorResponse>() {
                @Override
                public void onResponse(final IWXAPI result) {
                    initialize(payInfo, callback);
                }

                @Override
                public void onFailure(final ErrorResponse error) {
                    callback.onFailure(error);
                }
            });

            return;
        }

        // Without the WeChat app installed the payment cannot start, so the user sees a short
        // toast and the caller gets error -1.
        if (WeChatInit.getWXApi().isWXAppInstalled()) {
            try {
                // The payload holds appid and mchid from meta-data, the IAP description,
                // out_trade_no set to the request ID, and an amount object whose total comes from
                // getAmountFen and whose currency is fixed to CNY. Any JSONException from put is
                // reported as error -1.
                JSONObject vendorPayload = new JSONObject().put("appid", appId).put("mchid", mchId).put("description", payInfo.getIAPInfo().getDesc()).put("out_trade_no", payInfo.getRequestID()).put("notify_url", "").put("amount", new JSONObject().put("total", payInfo.getIAPInfo().getAmountFen()).put("currency", "CNY"));

                PaymentInitialization preparedPayInfo = new PaymentInitialization.Builder(BILLER_NAME, payInfo).withVendorPayload(vendorPayload).build();

                callback.onResponse(preparedPayInfo);
            } catch (JSONException e) {
                callback.onFailure(new ErrorResponse(-1, "Failed to create vendor payload JSON: " + e));
            }
        } else {
            logger.e("MySDK_Billing", "WXApp not installed!");

            // The toast runs on the UI thread of the activity the executor supplies. The failure
            // callback below does not wait for it.
            ForegroundActivityExecutor.INSTANCE.executeInActivity(new ForegroundActivityExecutor.Task() {
                @Override
                public void execute(final Activity activity) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(activity, com.talrator.mysdk.core.R.string.my_billing_wechat_not_install_text, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            });

            callback.onFailure(new ErrorResponse(-1, "WXApp not installed!"));
        }
    }

    @Override
    public void doBilling(final PreparedPayInfo preparedPayInfo, final Callback<BillerPurchaseResult, ErrorResponse> callback) {

        try {
            logger.i("MySDK_Billing", "doBilling, preparedPayInfo: " + preparedPayInfo);

            // The prepared result uses different keys from the payload built in initialize. If any
            // key is missing, JSONException is thrown before anything is recorded, so no pending
            // entry or launch flag is left behind.
            final JSONObject vendorPayload = preparedPayInfo.getResult();

            logger.i("MySDK_Billing", "Payload: " + vendorPayload);

            final PayReq payReq = new PayReq();
            payReq.appId = vendorPayload.getString("app_id");
            payReq.partnerId = vendorPayload.getString("partner_id");
            payReq.prepayId = vendorPayload.getString("prepay_id");
            payReq.packageValue = vendorPayload.getString("package");
            payReq.nonceStr = vendorPayload.getString("nonce_str");
            payReq.timeStamp = vendorPayload.getString("timestamp");
            payReq.sign = vendorPayload.getString("signature");
            // extData carries the order ID through WeChat and back in PayResp.extData, which is
            // how onWXPayResponseEvent finds the purchase.
            payReq.extData = preparedPayInfo.getOrderID();

            logger.i("MySDK_Billing", "Trying to launch wechat billing with payreq: " + payReq);

            // The purchase is recorded before sendReq, so it is already in the map when a response
            // is matched. A second call with the same order ID replaces the earlier entry.
            lastPendingPurchase = new PendingPurchase(preparedPayInfo, callback);
            orderIdToPendingPurchaseMap.put(preparedPayInfo.getOrderID(), lastPendingPurchase);

            // If sendReq returns false, the callback fails at once. The flag stays false, so a
            // resume will not also report a cancel, but the map entry remains.
            if (WeChatInit.getWXApi().sendReq(payReq)) {
                logger.i("MySDK_Billing", "Payreq sent successfully");

                weChatBillingLaunched = true;
            } else {
                logger.e("MySDK_Billing", "Failed to send payreq");
                callback.onFailure(new ErrorResponse(-1, "Failed to send payreq"));
            }
        } catch (JSONException e) {
            logger.e("MySDK_Billing", "Failed to parse vendor payload JSON: " + e);
            callback.onFailure(new ErrorResponse(-1, "Failed to parse vendor payload JSON: " + e));
        }
    }

    /**
     * Nothing is consumed with WeChat; the pay info is echoed back whatever the consume flag is.
     */
    @Override
    public void consume(final boolean consume, final PayInfo payInfo, final Callback<PayInfo, ErrorResponse> callback) {
        callback.onResponse(payInfo);
    }

    /**
     * No purchases are queried, so callers always receive an empty list.
     */
    @Override
    public void checkOpenPurchases(final Callback<List<OpenPurchaseResult>, ErrorResponse> callback) {
        callback.onResponse(Collections.emptyList());
    }

    @Subscribe
    public void onWXPayResponseEvent(WXPayResponseEvent event) {

        // The flag is cleared before matching, even for an unknown order, so a later resume does
        // not report a cancel.
        weChatBillingLaunched = false;
        
        PayResp payResp = event.getPayResp();
        String orderId = payResp.extData;

        logger.i("MySDK_Billing", String.format("Checking if orderid %s exists in pending purchases: %s", orderId, orderIdToPendingPurchaseMap.keySet()));

        // A response whose extData is not a recorded order ID is logged and dropped without any
        // callback.
        if (orderIdToPendingPurchaseMap.containsKey(orderId)) {
            logger.i("MySDK_Billing", "OrderID exists in pending purchases");
        } else {
            logger.e("MySDK_Billing", String.format("OrderID %s was not found in pending purchases!", orderId));
            return;
        }

        // Removing the entry means a duplicate response for the same order is dropped by the check
        // above.
        PendingPurchase pendingPurchase = orderIdToPendingPurchaseMap.remove(orderId);

        // Any errCode not listed below keeps UNKNOWN. For example, ERR_USER_CANCEL becomes
        // CANCELED, ERR_OK becomes SUCCESS, and the ban, unsupported, auth-denied, send-failed and
        // common errors all become FAILED.
        ResultCode resultCode = ResultCode.UNKNOWN;

        switch (payResp.errCode) {
            case BaseResp.ErrCode.ERR_BAN:
                logger.e("MySDK_Billing", "<WXPayEntryActivity.onResp> User has been banned!");
                resultCode = ResultCode.FAILED;
                break;
            case BaseResp.ErrCode.ERR_UNSUPPORT:
                logger.e("MySDK_Billing", "<WXPayEntryActivity.onResp> WeChat App unsupport this action!");
                resultCode = ResultCode.FAILED;
                break;
            case BaseResp.ErrCode.ERR_AUTH_DENIED:
                logger.e("MySDK_Billing", "<WXPayEntryActivity.onResp> User authentication failed!");
                resultCode = ResultCode.FAILED;
                break;
            case BaseResp.ErrCode.ERR_SENT_FAILED:
                logger.e("MySDK_Billing", "<WXPayEntryActivity.onResp> Sent to WeChat app failed!");
                resultCode = ResultCode.FAILED;
                break;
            case BaseResp.ErrCode.ERR_USER_CANCEL:
                logger.e("MySDK_Billing", "<WXPayEntryActivity.onResp> user cancelled!");
                resultCode = ResultCode.CANCELED;
                break;
            case BaseResp.ErrCode.ERR_COMM:
                logger.e("MySDK_Billing", "<WXPayEntryActivity.onResp> payment error!" + payResp.transaction + " " + payResp.openId);
                resultCode = ResultCode.FAILED;
                break;
            case BaseResp.ErrCode.ERR_OK:
                logger.i("MySDK_Billing", "<WXPayEntryActivity.onResp> payment successful!");
                resultCode = ResultCode.SUCCESS;
                break;
            default:
                logger.e("MySDK_Billing", "<WXPayEntryActivity.onResp>unknown code " + payResp.errCode);
                break;
        }

        PayInfo payInfo = new PayInfo.Builder(pendingPurchase.getPayInfo())
                .build();

        // The result is built from the pay info saved in doBilling, with WeChat's errStr as its
        // message.
        BillerPurchaseResult result = new BillerPurchaseResult.Builder(BILLER_NAME, payInfo, resultCode)
                .withMessage(payResp.errStr)
                .build();

        pendingPurchase.getCallback().onResponse(result);
    }

    @Override
    public String getBillerName() {
        return BILLER_NAME;
    }
}
