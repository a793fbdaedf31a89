/*
 * Runs in-app purchases through a single enum instance, coordinating pluggable Biller
 * implementations, the backend BillingService, local open-purchase storage and the game's
 * PayCallback. initialize, registerBiller and registerPayCallback each try to start a one-time
 * recovery pass over unfinished purchases, which runs only once storage, a callback and at least
 * one biller are all present. doBilling builds an order, picks a biller and chains asynchronous
 * steps: the recovery check, a spending-limit check, biller initialization, backend preparation, a
 * confirmation subscription, the biller's payment flow, result reporting and a backend status
 * lookup. Every outcome reaches the game through postBillingResult on the main thread. Successful
 * results carry a GoodsGivenConfirmer that consumes the purchase and reports delivery once the
 * game calls it.
 */
package com.talrator.mysdk.core.billing;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import com.talrator.mysdk.api.billing.BillingResult;
import com.talrator.mysdk.api.billing.GoodsConfirmResultCallback;
import com.talrator.mysdk.api.billing.GoodsGivenConfirmer;
import com.talrator.mysdk.api.billing.PayCallback;
import com.talrator.mysdk.api.billing.PayInfo;
import com.talrator.mysdk.api.billing.ResultCode;
import com.talrator.mysdk.core.antiaddiction.AntiAddictionManager;
import com.talrator.mysdk.core.log.Logger;
import com.talrator.mysdk.core.login.LoginManager;
import com.talrator.mysdk.core.net.BillingService;
import com.talrator.mysdk.core.settings.ServerTime;
import com.talrator.mysdk.core.util.Callback;
import com.talrator.mysdk.core.util.ErrorResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

/**
 * Handles everything related to IAP purchases
 * <p>
 * Basically, this:
 * <p>
 * 1. initialize() and registerBiller() -> Creates objects necessary for future communication and starts to check open purchases
 * 2. registerPayCallback() -> starts to verify open purchases only if all 3 required variables are set
 * 3. doBilling() -> starts the purchase process: preparing the billing via backend, starting the SDK-side flow, reporting throughout, etc.
 */
public enum BillerManager {

    /**
     * The only instance, so every field below is shared process-wide by all callers and all
     * pending callbacks.
     */
    INSTANCE;

    private static final Logger logger = Logger.getLogger(BillerManager.class);

    /**
     * Bound to the main looper; postBillingResult and the delayed unknown-order retry both run
     * through it, so the game's PayCallback is invoked on the main thread whichever thread the
     * biller or network callback used.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    // Stores currently open purchases
    private OpenPurchaseStorage openPurchaseStorage = null;

    // Receives the billing results
    private PayCallback payCallback = null;

    // Represents the active billers that this SDK supports.
    private final List<Biller> billers = new ArrayList<>();

    // Received results of payments
    private final Map<String, ServerPurchaseResult> purchaseResults = new HashMap<>();

    // List to keep track of checking back previous unfinished purchase requests
    private final Map<Biller, List<OpenPaymentCheckCallback>> openPurchaseChecks = new HashMap<>();

    // Handles reporting of goods confirm events to server
    private final GoodsConfirmHandler goodsConfirmHandler = new GoodsConfirmHandler();

    // Handles vendor-specific goods confirm parameters
    private final Map<String, GoodsConfirmVendorParamsProvider> goodsConfirmVendorParamsProvidersForBillers = new HashMap<>();

    // Designates the logic that occurs after payment start and finish
    private final PaymentProcessListener paymentProcessListener = new LoadingDialogPaymentProcessListener();

    // Handles choosing billers
    private final BillingPicker billingPicker = new PickFirstBillingPicker();

    /**
     * Signals that one asynchronous step is done whatever its outcome; the checks use it to run
     * purchases strictly one after another.
     */
    private interface OpenPaymentCheckCallback {
        void onComplete();
    }

    /**
     * Set as soon as the launch pass is started, not when it finishes, so later registrations do
     * not start a second pass; checks started by doBilling ignore this flag.
     */
    private boolean openPurchasesCheckedAfterLaunch = false;

    /**
     * Must be called once before doing anything else
     *
     * @param context application context
     */
    public void initialize(@NonNull Context context) {
        // Storage must exist before the check attempt because isInitialized requires it; calling
        // initialize again replaces it with a new instance.
        openPurchaseStorage = new OpenPurchaseStorage(context);
        // Starts the launch pass only if the pay callback and a biller are already registered;
        // otherwise a later registration starts it.
        startCheckOpenPurchases();
    }

    /**
     * Register a biller implementation.
     *
     * @param biller  biller implementation object
     * @param context context
     */
    public void registerBiller(@NonNull Biller biller, @NonNull Context context) {
        // A biller added after the launch pass has started is not covered by it; its open
        // purchases are checked only when a later doBilling picks it.
        billers.add(biller);
        startCheckOpenPurchases();
    }

    /**
     * Unregister a biller
     *
     * @param biller biller implementation object
     */
    public void unregisterBiller(@NonNull Biller biller) {
        // Entries already in openPurchaseChecks for this biller are left in place.
        billers.remove(biller);
    }

    /**
     * Register listener callback.
     *
     * @param callback callback
     */
    public void registerPayCallback(PayCallback callback) {
        // Replaces any earlier callback; passing null makes isInitialized false, so doBilling then
        // does nothing.
        payCallback = callback;
        startCheckOpenPurchases();
    }

    /**
     * Register goods confirm vendor params callback.
     *
     * @param billerName billerName
     * @param callback   callback
     */
    public void registerGoodsConfirmVendorParamsProvider(String billerName, GoodsConfirmVendorParamsProvider callback) {
        // A second provider for the same biller name replaces the first.
        goodsConfirmVendorParamsProvidersForBillers.put(billerName, callback);
    }

    /**
     * Checks that storage, pay callback and at least one biller are set.
     *
     * @return true if initialized, false if not
     */
    private boolean isInitialized() {
        // All three must hold; for example, with storage and a biller but no pay callback this
        // returns false and doBilling silently returns.
        return openPurchaseStorage != null && payCallback != null && billers.size() > 0;
    }

    /**
     * Let's launch initial checking of any open purchases that haven't finished successfully
     */
    private void startCheckOpenPurchases() {
        // The flag is only set inside this branch, so calls made before all three requirements
        // hold do not use up the one-time pass.
        if (isInitialized() && !openPurchasesCheckedAfterLaunch) {
            // Each biller gets its own check; completion here is only logged.
            for (final Biller biller : billers) {
                checkOpenPurchases(biller, new OpenPaymentCheckCallback() {
                    @Override
                    public void onComplete() {
                        logger.i("MySDK_Billing", "Finished checking open purchases for biller: " + biller.getBillerName());
                    }
                });
            }
            // Set right after the checks are launched, while they may still be running.
            openPurchasesCheckedAfterLaunch = true;
        }
    }

    /**
     * Begins a purchase flow
     *
     * @param payInfo IAPInfo, basically
     */
    public void doBilling(PayInfo payInfo) {
        // When not initialized, nothing is started and no result is posted to the game.
        if (isInitialized()) {

            // A random UUID string is 36 characters with four hyphens; removing them leaves a
            // 32-character hex order ID.
            String orderID = UUID.randomUUID().toString().replace("-", "");
            // The player ID is taken from the current login.
            String playerID = LoginManager.INSTANCE.getLoginInfo().getPlayerID();

            InitialPayInfo initialPayInfo = new InitialPayInfo.Builder(
                    payInfo, orderID, getTimeStamp(), playerID
            ).build();

            // Choice of biller is delegated to billingPicker, which receives the full registered
            // list.
            Biller myBiller = billingPicker.pickBiller(billers);
            launchPaymentProcess(myBiller, initialPayInfo);
        }
    }

    /**
     * Starts the payment process
     *
     * @param selectedBiller  the biller that will be used to process this payment
     * @param initialPayInfo basically, the details of what to buy
     */
    private void launchPaymentProcess(final Biller selectedBiller, final InitialPayInfo initialPayInfo) {
        // Every branch of the chain below ends in finishPaymentProcess, so the onStart here is
        // always matched by one onFinish once the chain completes.
        logger.i("MySDK_Billing", "Starting payment process:" + initialPayInfo.toString());
        paymentProcessListener.onStart();
        // Recovery for the chosen biller runs before the new payment; if a check is already
        // running, this callback is queued and the payment waits until that check finishes.
        checkOpenPurchases(selectedBiller, new OpenPaymentCheckCallback() {
            @Override
            public void onComplete() {
                // Both limits must cover the price; for example, with an amount of 600, a
                // remaining balance of 1000 and a single-payment maximum of 500, the check fails
                // because 500 is below 600.
                if (AntiAddictionManager.INSTANCE.getRemainingBalanceInFens() >= initialPayInfo.getIAPInfo().getAmountFen() && AntiAddictionManager.INSTANCE.getUserMaxSinglePaymentAmountInFens() >= initialPayInfo.getIAPInfo().getAmountFen()) {
                    logger.i("MySDK_Billing", "Initializing payment on biller side: " + initialPayInfo);
                    // The biller produces the PaymentInitialization sent to the backend; its
                    // biller name is later used for storage and backend consumption.
                    selectedBiller.initialize(initialPayInfo, new Callback<PaymentInitialization, ErrorResponse>() {
                        @Override
                        public void onResponse(PaymentInitialization paymentInitialization) {
                            logger.i("MySDK_Billing", "Preparing payment: " + initialPayInfo);
                            // From here on, the order ID from preparedPayInfo keys
                            // purchaseResults, the stored open purchase and every status query.
                            BillingService.INSTANCE.preparePurchase(paymentInitialization, new Callback<PreparedPayInfo, ErrorResponse>() {
                                @Override
                                public void onResponse(PreparedPayInfo preparedPayInfo) {
                                    logger.i("MySDK_Billing", "Payment prepared: " + preparedPayInfo.toString());
                                    // The confirmation subscription is registered before the
                                    // biller's payment flow opens, so a push arriving during
                                    // payment is already stored in purchaseResults; this callback
                                    // only stores and never advances the flow.
                                    BillingService.INSTANCE.requestPaymentConfirmation(preparedPayInfo.getOrderID(), new Callback<ServerPurchaseResult, ErrorResponse>() {
                                        @Override
                                        public void onResponse(ServerPurchaseResult data) {
                                            logger.i("MySDK_Billing", "Received payment confirmation push message: " + data.toString());
                                            purchaseResults.put(data.getPayInfo().getOrderID(), data);
                                        }

                                        @Override
                                        public void onFailure(ErrorResponse errorResponse) {
                                            logger.e("MySDK_Billing", "Failed to receive payment confirmation: " + errorResponse);
                                        }
                                    });
                                    // Persisted before the biller's payment flow opens, so an
                                    // order interrupted mid-payment is still found by
                                    // checkLocalOpenPurchases on a later recovery pass.
                                    openPurchaseStorage.saveOpenPurchase(new OpenPurchaseStorage.OpenPurchase(
                                            preparedPayInfo.getOrderID(),
                                            paymentInitialization.getBillerName()
                                    ));
                                    logger.i("MySDK_Billing", "Opening biller payment");
                                    // Payment initialized, launching payment on biller side
                                    selectedBiller.doBilling(preparedPayInfo, new Callback<BillerPurchaseResult, ErrorResponse>() {
                                        @Override
                                        public void onResponse(final BillerPurchaseResult billerPurchaseResult) {
                                            logger.i("MySDK_Billing", "Biller payment result: " + billerPurchaseResult.toString());
                                            // Payment action finished, reporting to server to send notification
                                            OpenPurchaseResult openPurchaseResult =
                                                    new OpenPurchaseResult.Builder(
                                                            billerPurchaseResult.getBiller(),
                                                            billerPurchaseResult.getPayInfo().getOrderID(),
                                                            billerPurchaseResult.getResultCode(),
                                                            billerPurchaseResult.getVendorPayload()
                                                    ).build();

                                            logger.i("MySDK_Billing", "Sending paymentResultReport: " + openPurchaseResult.toString());
                                            // Fire-and-forget: the steps after this call run
                                            // immediately and are not affected by whether the
                                            // report succeeds.
                                            BillingService.INSTANCE.reportPaymentResult(openPurchaseResult, new Callback<OpenPurchaseResult, ErrorResponse>() {
                                                @Override
                                                public void onResponse(OpenPurchaseResult data) {
                                                    logger.i("MySDK_Billing", "Reported payment successfully");
                                                }

                                                @Override
                                                public void onFailure(ErrorResponse errorResponse) {
                                                    logger.e("MySDK_Billing", "Failed to report payment: " + errorResponse);
                                                }
                                            });

                                            // On biller success a pushed backend result is
                                            // preferred; if none has arrived yet, the status is
                                            // fetched once directly.
                                            if (billerPurchaseResult.getResultCode() == ResultCode.SUCCESS) {
                                                // Removing rather than reading keeps the map from
                                                // holding entries for orders that are already
                                                // handled.
                                                final ServerPurchaseResult serverPurchaseResult = purchaseResults.remove(preparedPayInfo.getOrderID());
                                                if (serverPurchaseResult != null) {
                                                    handlePaymentConfirmation(selectedBiller, paymentInitialization, billerPurchaseResult, serverPurchaseResult);
                                                } else {
                                                    // The push subscription for this order is cancelled
                                                    // and the backend status is requested directly
                                                    // instead.
                                                    BillingService.INSTANCE.cancelPaymentConfirmation(preparedPayInfo.getOrderID());
                                                    BillingService.INSTANCE.requestPurchaseStatus(preparedPayInfo.getOrderID(), new Callback<ServerPurchaseResult, ErrorResponse>() {
                                                        @Override
                                                        public void onResponse(ServerPurchaseResult data) {
                                                            logger.i("MySDK_Billing", "Received purchase status: " + data.toString());
                                                            handlePaymentConfirmation(selectedBiller, paymentInitialization, billerPurchaseResult, data);
                                                        }

                                                        @Override
                                                        public void onFailure(ErrorResponse errorResponse) {
                                                            logger.e("MySDK_Billing", "Failed to receive purchase status: " + errorResponse);
                                                            // The stored open purchase is not removed on this
                                                            // failure, so a later recovery pass can still query
                                                            // it; the game receives FAILED with the prepared
                                                            // info.
                                                            finishPaymentProcess();
                                                            postBillingResult(new BillingResult.Builder(ResultCode.FAILED, preparedPayInfo).build());
                                                        }
                                                    });
                                                }
                                            } else {
                                                // On a non-success biller result any pushed backend
                                                // result is discarded, the purchase is consumed as
                                                // not granted, and the stored record is removed
                                                // without waiting for the consume to finish.
                                                purchaseResults.remove(preparedPayInfo.getOrderID());
                                                selectedBiller.consume(false, billerPurchaseResult.getPayInfo(), new Callback<PayInfo, ErrorResponse>() {
                                                    @Override
                                                    public void onResponse(PayInfo data) {
                                                        logger.i("MySDK_Billing", "Successfully consumed purchase " + data);
                                                    }

                                                    @Override
                                                    public void onFailure(ErrorResponse errorResponse) {
                                                        logger.e("MySDK_Billing", "Failed to consume purchase " + billerPurchaseResult.getPayInfo() + ": " + errorResponse);
                                                    }
                                                });
                                                openPurchaseStorage.removeOpenPurchase(billerPurchaseResult.getPayInfo().getOrderID());
                                                finishPaymentProcess();
                                                // Only CANCELED is passed through; every other
                                                // non-success code reaches the game as FAILED.
                                                ResultCode resultCode = billerPurchaseResult.getResultCode() == ResultCode.CANCELED ? ResultCode.CANCELED : ResultCode.FAILED;
                                                BillingResult billingResult = new BillingResult.Builder(resultCode, billerPurchaseResult.getPayInfo()).build();
                                                postBillingResult(billingResult);
                                            }
                                        }

                                        @Override
                                        public void onFailure(ErrorResponse errorResponse) {
                                            logger.e("MySDK_Billing", "Billing failed: " + errorResponse);
                                            // A biller error drops the stored order and reports
                                            // FAILED using the prepared info, since no biller
                                            // result exists.
                                            openPurchaseStorage.removeOpenPurchase(preparedPayInfo.getOrderID());
                                            finishPaymentProcess();
                                            postBillingResult(new BillingResult.Builder(ResultCode.FAILED, preparedPayInfo).build());
                                        }
                                    });
                                }

                                @Override
                                public void onFailure(ErrorResponse errorResponse) {
                                    logger.e("MySDK_Billing", "Payment preparation failed: " + errorResponse.toString() + "\nPaymentPrepareInfo: " + paymentInitialization.toString());
                                    // Preparation failed, so no open purchase has been stored yet;
                                    // the result is built from initialPayInfo because no prepared
                                    // info exists.
                                    BillingResult billingResult = new BillingResult.Builder(ResultCode.FAILED, initialPayInfo).build();
                                    finishPaymentProcess();
                                    postBillingResult(billingResult);
                                }
                            });
                        }

                        @Override
                        public void onFailure(ErrorResponse errorResponse) {
                            // Biller initialization failure ends the flow with FAILED; the error
                            // itself is not logged here.
                            BillingResult billingResult = new BillingResult.Builder(ResultCode.FAILED, initialPayInfo).build();
                            finishPaymentProcess();
                            postBillingResult(billingResult);
                        }
                    });
                } else {
                    // Limits not met: no biller or backend call is made for this payment.
                    logger.w("MySDK_Billing", "User not eligible to make payment");
                    BillingResult billingResult = new BillingResult.Builder(ResultCode.FAILED, initialPayInfo).build();
                    finishPaymentProcess();
                    postBillingResult(billingResult);
                }
            }
        });
    }

    /**
     * The finish line where we take the results from:
     * <ul>
     * <li>biller: result returned by user/store client (SDK)</li>
     * <li>serverPurchaseResult: result returned by the backend</li>
     * </ul>
     * and give these to the game.
     * <p>
     * If the backend status is not successful, the purchase is consumed as failed,
     * removed from the open purchases once consumed, and a failed result is posted.
     * </p>
     *
     * @param biller                the biller whose details will be used here
     * @param paymentInitialization paymentInitialization object
     * @param billerPurchaseResult  billerPurchaseResult object provided by biller
     * @param serverPurchaseResult  result returned by the backend
     */
    private void handlePaymentConfirmation(
            final Biller biller,
            final PaymentInitialization paymentInitialization,
            final BillerPurchaseResult billerPurchaseResult,
            final ServerPurchaseResult serverPurchaseResult
    ) {
        logger.i("MySDK_Billing", "The payment results are in!\nSDK result: " + billerPurchaseResult.toString() + "\nBackend result: " + serverPurchaseResult.toString());

        // The loading state is finished before either branch posts a result, so the game never
        // sees a result while the process is still marked as running.
        finishPaymentProcess();

        // Status code 0 is treated as backend success; any other value takes the failure branch.
        if (serverPurchaseResult.getStatusCode() == 0) {
            // Nothing is consumed yet: the purchase stays open and stored until the game calls
            // confirmGoodsGiven on the confirmer attached to this result.
            BillingResult billingResult = new BillingResult.Builder(ResultCode.SUCCESS, billerPurchaseResult.getPayInfo())
                    .withVerification(serverPurchaseResult.getVerification())
                    .withGoodsGivenConfirmer(new GoodsGivenConfirmer() {
                        @Override
                        public void confirmGoodsGiven(final PayInfo payInfo, GoodsConfirmResultCallback goodsConfirmResultCallback) {
                            // The confirmer fires the biller consume, backend consume, local
                            // goods-given mark, spending registration and goods-confirm request
                            // one after another without waiting on any of them.
                            biller.consume(true, payInfo, new Callback<PayInfo, ErrorResponse>() {
                                @Override
                                public void onResponse(PayInfo data) {
                                    logger.i("MySDK_Billing", "doBilling(), successfully consumed purchase: " + data);
                                }

                                @Override
                                public void onFailure(ErrorResponse errorResponse) {
                                    logger.e("MySDK_Billing", "Confirming consume failed for orderId (" + payInfo.getOrderID() + ") : " + errorResponse);
                                }
                            });
                            BillingService.INSTANCE.consumePurchase(paymentInitialization.getBillerName(), payInfo.getOrderID());
                            // Marked as goods given rather than removed; the biller-side recovery
                            // check reads this mark to consume a purchase without posting it to
                            // the game again.
                            openPurchaseStorage.setOpenPurchaseGoodsGiven(paymentInitialization.getBillerName(), payInfo.getOrderID());
                            // The amount and item details come from the biller's result captured
                            // at payment time, not from the payInfo the game passes back.
                            AntiAddictionManager.INSTANCE.registerPurchase(billerPurchaseResult.getPayInfo().getIAPInfo().getAmountFen(), billerPurchaseResult.getPayInfo().getIAPInfo().getName(), billerPurchaseResult.getPayInfo().getCustomID(), billerPurchaseResult.getPayInfo().getIAPInfo().getDesc());
                            
                            GoodsConfirmVendorParamsProvider provider = goodsConfirmVendorParamsProvidersForBillers.get(biller.getBillerName());
                            // The original payload is always null here; vendor params are added
                            // only when a provider is registered under this biller's name.
                            sendGoodsConfirmRequest(biller.getBillerName(), payInfo.getOrderID(), null, (provider != null) ? provider.getGoodsConfirmVendorParams(payInfo) : null, goodsConfirmResultCallback);
                        }
                    }).build();
            postBillingResult(billingResult);
        } else {
            // Backend rejected the purchase: it is consumed as not granted, and the stored record
            // is removed only if that consume succeeds, so a failed consume leaves the order for a
            // later recovery pass.
            biller.consume(false, billerPurchaseResult.getPayInfo(), new Callback<PayInfo, ErrorResponse>() {
                @Override
                public void onResponse(PayInfo data) {
                    logger.i("MySDK_Billing", "Successfully consumed purchase " + data);
                    openPurchaseStorage.removeOpenPurchase(billerPurchaseResult.getPayInfo().getOrderID());
                }

                @Override
                public void onFailure(ErrorResponse errorResponse) {
                    logger.e("MySDK_Billing", "Failed to consume purchase " + billerPurchaseResult.getPayInfo() + ": " + errorResponse);
                }
            });
            // FAILED is posted at once, without waiting for the consume above.
            postBillingResult(new BillingResult.Builder(ResultCode.FAILED, billerPurchaseResult.getPayInfo()).build());
        }
    }

    /**
     * Stored purchases are checked one at a time, each next check starting from the previous one's
     * completion; an empty list completes immediately. With two stored orders A and B: check A,
     * then from A's completion check B, then from B's completion call the caller's callback.
     */
    private void checkLocalOpenPurchases(final OpenPaymentCheckCallback callback) {
        List<OpenPurchaseStorage.OpenPurchase> purchases = openPurchaseStorage.getOpenPurchases();
        logger.i("MySDK_Billing", "Locally stored open purchases: " + purchases.size());
        final Iterator<OpenPurchaseStorage.OpenPurchase> it = purchases.iterator();
        if (it.hasNext()) {
            checkLocalOpenPurchase(it.next(), new OpenPaymentCheckCallback() {
                @Override
                public void onComplete() {
                    // The anonymous callback passes itself as the completion of the next check, so
                    // one object carries the whole chain.
                    if (it.hasNext()) checkLocalOpenPurchase(it.next(), this);
                    else callback.onComplete();
                }
            });
        } else {
            callback.onComplete();
        }
    }

    /**
     * Queries the backend by receipt ID alone and calls the callback exactly once on every path; a
     * non-zero status leaves the stored record untouched and posts nothing.
     */
    private void checkLocalOpenPurchase(final OpenPurchaseStorage.OpenPurchase purchase, final OpenPaymentCheckCallback callback) {
        BillingService.INSTANCE.requestPurchaseStatus(purchase.getReceiptId(), new Callback<ServerPurchaseResult, ErrorResponse>() {
            @Override
            public void onResponse(ServerPurchaseResult data) {
                if (data.getStatusCode() == 0) {
                    logger.i("MySDK_Billing", "Open purchase deemed successful, sending result to game");
                    // The game receives SUCCESS with backend verification; consumption again waits
                    // for the game to confirm delivery.
                    final BillingResult billingResult = new BillingResult.Builder(ResultCode.SUCCESS, data.getPayInfo())
                            .withVerification(data.getVerification())
                            .withGoodsGivenConfirmer(new GoodsGivenConfirmer() {
                                @Override
                                public void confirmGoodsGiven(PayInfo payInfo, GoodsConfirmResultCallback goodsConfirmResultCallback) {
                                    // With an empty stored biller name there is no biller to
                                    // consume through, so the confirmer only removes the stored
                                    // record.
                                    if (!purchase.getBiller().isEmpty()) {
                                        // The stored biller name is matched against the registered
                                        // billers; if none matches, the confirmer does nothing and
                                        // goodsConfirmResultCallback is not called.
                                        for (Biller biller : billers) {
                                            if (biller.getBillerName().equals(purchase.getBiller())) {
                                                biller.consume(true, payInfo, new Callback<PayInfo, ErrorResponse>() {
                                                    @Override
                                                    public void onResponse(PayInfo data) {
                                                        logger.i("MySDK_Billing", "checkLocalOpenPurchase, successfully consumed purchase: " + data);
                                                    }

                                                    @Override
                                                    public void onFailure(ErrorResponse errorResponse) {
                                                        logger.e("MySDK_Billing", "Confirming consume failed for orderId (" + payInfo.getOrderID() + ") : " + errorResponse);
                                                    }
                                                });
                                                // Backend consumption and the goods-given mark use
                                                // the stored biller name and receipt ID rather than
                                                // the payInfo passed in.
                                                BillingService.INSTANCE.consumePurchase(purchase.getBiller(), purchase.getReceiptId());
                                                openPurchaseStorage.setOpenPurchaseGoodsGiven(purchase.getBiller(), purchase.getReceiptId());
                                                // Spending is registered from the backend's pay info
                                                // for this order.
                                                AntiAddictionManager.INSTANCE.registerPurchase(data.getPayInfo().getIAPInfo().getAmountFen(), data.getPayInfo().getIAPInfo().getName(), data.getPayInfo().getCustomID(), data.getPayInfo().getIAPInfo().getDesc());
                                                
                                                GoodsConfirmVendorParamsProvider provider = goodsConfirmVendorParamsProvidersForBillers.get(biller.getBillerName());
                                                sendGoodsConfirmRequest(biller.getBillerName(), payInfo.getOrderID(), null, (provider != null) ? provider.getGoodsConfirmVendorParams(payInfo) : null, goodsConfirmResultCallback);
                                                // Only the first biller with a matching name is
                                                // used.
                                                break;
                                            }
                                        }
                                    } else {
                                        // No biller recorded for this purchase: just remove it
                                        openPurchaseStorage.removeOpenPurchase(data.getPayInfo().getOrderID());
                                    }
                                }
                            }).build();
                    postBillingResult(billingResult);
                }
                // Completion is signalled right after posting, without waiting for the game to
                // confirm goods given.
                callback.onComplete();
            }

            @Override
            public void onFailure(ErrorResponse errorResponse) {
                logger.e("MySDK_Billing", "Failed to check open purchase " + purchase + ": " + errorResponse);
                callback.onComplete();
            }
        });
    }

    /**
     * The entry is removed before the callbacks run, so any callback that starts a new check for
     * this biller begins a fresh one instead of being queued onto the finished check.
     */
    private void notifyOpenPurchasesChecked(Biller biller) {
        List<OpenPaymentCheckCallback> callbacks = openPurchaseChecks.remove(biller);
        if (callbacks == null) return;
        for (OpenPaymentCheckCallback callback : callbacks) {
            callback.onComplete();
        }
    }

    /**
     * Returns whether a check was already running and, either way, enrolls the callback in that
     * biller's waiting list, skipping duplicates. First call for biller X: no key, list [cb1] is
     * created, false is returned and the caller runs the check. A second call during it: list
     * becomes [cb1, cb2], true is returned, and both run when the check ends.
     */
    private boolean isOpenPurchasesCheckActive(Biller biller, OpenPaymentCheckCallback callback) {
        boolean value = openPurchaseChecks.containsKey(biller);

        if (!value) {
            openPurchaseChecks.put(biller, new ArrayList<OpenPaymentCheckCallback>());
        }

        List<OpenPaymentCheckCallback> callbacks = openPurchaseChecks.get(biller);
        if (callbacks != null && !callbacks.contains(callback)) {
            callbacks.add(callback);
        }

        return value;
    }

    /**
     * Simple check for open purchases for given biller
     * <p>
     * Basically, the goal is to make sure that none of the previous purchases is lost.
     * Open purchases reported by the biller are checked first, then the locally stored ones.
     *
     * @param biller   biller
     * @param callback callback
     */
    private void checkOpenPurchases(final Biller biller, final OpenPaymentCheckCallback callback) {
        // Only the caller that found no active check runs it; later callers were queued by
        // isOpenPurchasesCheckActive.
        if (isOpenPurchasesCheckActive(biller, callback)) {
            logger.w("MySDK_Billing", "Open purchases check active, won't continue with new open purchase check");
            return;
        }

        logger.i("MySDK_Billing", "Going to check open purchases for biller: " + biller.getBillerName());

        // Purchases the biller itself still reports as open are checked first, then the locally
        // stored ones, and only then are waiting callbacks released.
        biller.checkOpenPurchases(new Callback<List<OpenPurchaseResult>, ErrorResponse>() {
            @Override
            public void onResponse(List<OpenPurchaseResult> openPurchaseResults) {
                logger.i("MySDK_Billing", "Biller " + biller.getClass().getSimpleName() + " reported open payments: " + openPurchaseResults);

                // Same one-at-a-time chaining as checkLocalOpenPurchases, with each entry allowed
                // one report-and-retry.
                final Iterator<OpenPurchaseResult> it = openPurchaseResults.iterator();
                if (it.hasNext()) {
                    checkOpenPurchase(openPurchaseStorage, it.next(), new OpenPaymentCheckCallback() {
                        @Override
                        public void onComplete() {
                            if (it.hasNext()) checkOpenPurchase(openPurchaseStorage, it.next(), this, true);
                            else checkLocalOpenPurchases(new OpenPaymentCheckCallback() {
                                @Override
                                public void onComplete() {
                                    notifyOpenPurchasesChecked(biller);
                                }
                            });
                        }
                    }, true);
                } else {
                    checkLocalOpenPurchases(new OpenPaymentCheckCallback() {
                        @Override
                        public void onComplete() {
                            notifyOpenPurchasesChecked(biller);
                        }
                    });
                }
            }

            @Override
            public void onFailure(ErrorResponse errorResponse) {
                logger.e("MySDK_Billing", "Failed to check open purchases: " + errorResponse);
                // If the biller cannot list its open purchases, the stored ones are not checked in
                // this pass either, but waiting callbacks are still released so a pending payment
                // can continue.
                notifyOpenPurchasesChecked(biller);
            }

            // Declared inside the anonymous callback so it can use the captured biller for the
            // backend query and the vendor-params lookup.
            private void checkOpenPurchase(final OpenPurchaseStorage storage, final OpenPurchaseResult openPurchase, final OpenPaymentCheckCallback openPaymentCheckCallback, final boolean reportAndRetry) {
                // A receipt already marked as goods given skips the backend and the game entirely
                // and is only consumed on the biller side, so goods are not granted twice.
                if (!storage.checkOpenPurchaseGoodsGivenStatus(openPurchase.getReceiptId())) {
                    // Unlike the local check, this status query includes the biller name along
                    // with the receipt ID.
                    BillingService.INSTANCE.requestPurchaseStatus(biller.getBillerName(), openPurchase.getReceiptId(), new Callback<ServerPurchaseResult, ErrorResponse>() {
                        @Override
                        public void onResponse(final ServerPurchaseResult data) {
                            logger.i("MySDK_Billing", "Received PaymentResultNotification: " + data);
                            if (data.getStatusCode() == 0) {
                                BillingResult billingResult = new BillingResult.Builder(ResultCode.SUCCESS, data.getPayInfo())
                                        .withVerification(data.getVerification())
                                        .withGoodsGivenConfirmer(new GoodsGivenConfirmer() {
                                            @Override
                                            public void confirmGoodsGiven(PayInfo info, GoodsConfirmResultCallback goodsConfirmResultCallback) {
                                                // Consumption here goes through the consumer
                                                // attached to the biller's open purchase, not
                                                // through Biller.consume.
                                                openPurchase.getConsumer().consume(true);
                                                BillingService.INSTANCE.consumePurchase(openPurchase.getBiller(), openPurchase.getReceiptId());
                                                storage.setOpenPurchaseGoodsGiven(openPurchase.getBiller(), openPurchase.getReceiptId());
                                                
                                                GoodsConfirmVendorParamsProvider provider = goodsConfirmVendorParamsProvidersForBillers.get(biller.getBillerName());
                                                sendGoodsConfirmRequest(biller.getBillerName(), info.getOrderID(), null, (provider != null) ? provider.getGoodsConfirmVendorParams(info) : null, goodsConfirmResultCallback);
                                                // Spending is registered from the backend's pay
                                                // info, after the goods-confirm request has been
                                                // sent.
                                                AntiAddictionManager.INSTANCE.registerPurchase(data.getPayInfo().getIAPInfo().getAmountFen(), data.getPayInfo().getIAPInfo().getName(), data.getPayInfo().getCustomID(), data.getPayInfo().getIAPInfo().getDesc());
                                            }
                                        }).build();
                                postBillingResult(billingResult);
                            } else {
                                // Backend did not confirm the purchase: it is consumed as not
                                // granted and nothing is posted to the game.
                                openPurchase.getConsumer().consume(false);
                            }
                            openPaymentCheckCallback.onComplete();
                        }

                        @Override
                        public void onFailure(ErrorResponse errorResponse) {
                            logger.e("MySDK_Billing", "Purchase status request failed: " + errorResponse);
                            // Only the unknown-order error triggers a report and retry; any other
                            // error skips the entry, leaving it for a later pass.
                            if (errorResponse.getErrCode() == BillingErrorCode.UNKNOWN_ORDER.getErrCode()) {
                                // The first attempt passes true and the retry passes false, so
                                // each entry gets at most one report and one retry. Unknown order,
                                // then report, then a 3000 ms wait, then unknown again: the entry
                                // is skipped.
                                if (reportAndRetry) {
                                    logger.e("MySDK_Billing", "Backend reported unknown-order, going to try reporting the payment and retry...");
                                    BillingService.INSTANCE.reportPaymentResult(openPurchase, new Callback<OpenPurchaseResult, ErrorResponse>() {
                                        @Override
                                        public void onResponse(OpenPurchaseResult data) {
                                            logger.i("MySDK_Billing", "Re-reporting unknown payment successful, retrying requesting purchase status...");
                                            // Retry once, without reporting again
                                            handler.postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    checkOpenPurchase(openPurchaseStorage, openPurchase, openPaymentCheckCallback, false);
                                                }
                                            }, 3000);
                                        }

                                        @Override
                                        public void onFailure(ErrorResponse errorResponse) {
                                            logger.e("MySDK_Billing", "Failed to re-report unknown order: " + errorResponse.toString());
                                            // The report failed, so the entry is skipped without a
                                            // retry and the chain moves on.
                                            openPaymentCheckCallback.onComplete();
                                        }
                                    });
                                } else {
                                    logger.e("MySDK_Billing", "Tried to report and still got unknown-order, skipping");
                                    openPaymentCheckCallback.onComplete();
                                }
                            } else {
                                logger.i("MySDK_Billing", "Not unknown-order, skipping");
                                openPaymentCheckCallback.onComplete();
                            }
                        }
                    });
                } else {
                    // Goods were already given for this receipt, so the biller is told to consume
                    // it as granted.
                    openPurchase.getConsumer().consume(true);
                    openPaymentCheckCallback.onComplete();
                }
            }
        });
    }

    /**
     * Finishes the payment progress in case of failure or success
     */
    private void finishPaymentProcess() {
        // Matches the onStart in launchPaymentProcess and is called once on each path that ends a
        // payment flow.
        paymentProcessListener.onFinish();
    }

    private long getTimeStamp() {
        // Returns -1 when server time is not yet initialized, so orders made before that carry -1
        // as their timestamp.
        return ServerTime.isInitialized() ? ServerTime.getUTC() : -1;
    }

    /**
     * Every result is delivered asynchronously on the main looper, even when the flow completes on
     * another thread.
     */
    private void postBillingResult(final BillingResult billingResult) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (payCallback != null) payCallback.onBillingResult(billingResult);
            }
        });
    }

    private void sendGoodsConfirmRequest(String billerName, String orderID, JSONObject originalPayload, JSONObject vendorParams, GoodsConfirmResultCallback callback) {
        // The original payload argument is null at every call in this class.
        goodsConfirmHandler.makeRequest(billerName, orderID, originalPayload, vendorParams, callback);
    }
}
