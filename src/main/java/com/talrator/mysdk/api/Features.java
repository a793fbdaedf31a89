/*
 * Static entry points for the SDK's optional features, grouped into nested classes that cannot be
 * instantiated: promo codes, text validation, social sharing, privacy policy, customer support and
 * game events. Most methods hand work to a core singleton such as PromoCodeHandlerManager,
 * PrivacyPolicyManager, AntiAddictionManager, Settings or ResourceProvider, so their results
 * depend on what those singletons hold at call time. Anything that touches the UI or calls back
 * into app code is routed through MainActivityExecutor and then runOnUiThread on the activity it
 * supplies. Text validation also converts the validator's result codes into the public
 * TextValidationResult codes. The shared logger is used only by the pause notification.
 */
package com.talrator.mysdk.api;

import android.app.Activity;
import android.graphics.Bitmap;
import android.net.Uri;

import com.talrator.mysdk.api.features.privacypolicy.InternalPostPrivacyPolicyProcessListener;
import com.talrator.mysdk.api.features.privacypolicy.PostPrivacyPolicyProcessListener;
import com.talrator.mysdk.api.features.promocode.PromoCodeDialog;
import com.talrator.mysdk.api.features.promocode.PromoCodeHandler;
import com.talrator.mysdk.api.features.promocode.ResultCode;
import com.talrator.mysdk.api.features.textvalidation.TextValidationCallback;
import com.talrator.mysdk.api.features.textvalidation.TextValidationResult;
import com.talrator.mysdk.core.antiaddiction.AntiAddictionManager;
import com.talrator.mysdk.core.app.ForegroundActivityExecutor;
import com.talrator.mysdk.core.app.MainActivityExecutor;
import com.talrator.mysdk.core.features.privacypolicy.PrivacyPolicyManager;
import com.talrator.mysdk.core.features.promocode.DefaultPromoCodeDialog;
import com.talrator.mysdk.core.features.promocode.PromoCodeHandlerManager;
import com.talrator.mysdk.core.features.social.DefaultPictureSharer;
import com.talrator.mysdk.core.features.support.CustomerSupportDialog;
import com.talrator.mysdk.core.features.wordsapi.WordValidationCallback;
import com.talrator.mysdk.core.features.wordsapi.WordValidationResult;
import com.talrator.mysdk.core.features.wordsapi.WordValidatorImpl;
import com.talrator.mysdk.core.log.Logger;
import com.talrator.mysdk.core.settings.Config;
import com.talrator.mysdk.core.settings.Settings;
import com.talrator.mysdk.core.util.ResourceProvider;

public class Features {

    /**
     * Shared by all nested classes, but only GameEvents.onGamePaused writes to it.
     */
    private static final Logger log = Logger.getLogger(Features.class);

    /**
     * The constructor is private, so Features only groups static members; each nested class blocks
     * instantiation the same way.
     */
    private Features() {

    }

    public static class PromoCode {

        private PromoCode() {

        }

        /**
         * Builds a new DefaultPromoCodeDialog on each call, bound to whatever handler the manager
         * returns at that moment, so a handler swapped later is not seen by dialogs already
         * created.
         */
        public static PromoCodeDialog getDefaultPromoCodeDialog() {
            return new DefaultPromoCodeDialog(getPromoCodeHandler());
        }

        /**
         * Both the dialog factory and setPromoCodeUsed fetch the handler through here, so all
         * promo-code calls go to the manager's current instance.
         */
        public static PromoCodeHandler getPromoCodeHandler() {
            return PromoCodeHandlerManager.INSTANCE.get();
        }

        public static void setPromoCodeUsed(String promoCode) {
            getPromoCodeHandler().setPromoCodeUsed(promoCode);
        }

        /**
         * Picks a localized title: VALID gets the success title, the seven failure codes share one
         * error title, and CANCELLED or any other value gets an empty string. Switching on a null
         * resultCode throws NullPointerException before any case is tried.
         */
        public static String getPromoCodeDialogTitleForResultCode(ResultCode resultCode) {
            switch(resultCode) {
                case VALID:
                    return ResourceProvider.INSTANCE.getString(com.talrator.mysdk.core.R.string.my_label_promocode_dialog_success_title);
                case EMPTY_CODE:
                case INVALID:
                case ALREADY_USED:
                case PROMO_OVER:
                case MAX_USES_REACHED:
                case LOCAL_CHECK_FAIL:
                case CHECK_FAIL:
                    return ResourceProvider.INSTANCE.getString(com.talrator.mysdk.core.R.string.my_label_promocode_dialog_error_title);
                case CANCELLED:
                default:
                    return "";
            }
        }

        /**
         * Unlike the title, CANCELLED has its own text here. LOCAL_CHECK_FAIL and CHECK_FAIL map
         * to the same check-failed string, so a caller cannot tell them apart from the text alone.
         * Any unlisted code returns an empty string.
         */
        public static String getPromoCodeDialogTextForResultCode(ResultCode resultCode) {
            switch(resultCode) {
                case VALID:
                    return ResourceProvider.INSTANCE.getString(com.talrator.mysdk.core.R.string.my_label_promocode_dialog_success_text);
                case CANCELLED:
                    return ResourceProvider.INSTANCE.getString(com.talrator.mysdk.core.R.string.my_label_promocode_dialog_cancel_text);
                case EMPTY_CODE:
                    return ResourceProvider.INSTANCE.getString(com.talrator.mysdk.core.R.string.my_label_promocode_dialog_error_empty_code_text);
                case INVALID:
                    return ResourceProvider.INSTANCE.getString(com.talrator.mysdk.core.R.string.my_label_promocode_dialog_error_invalid_code_text);
                case ALREADY_USED:
                    return ResourceProvider.INSTANCE.getString(com.talrator.mysdk.core.R.string.my_label_promocode_dialog_error_code_used_text);
                case PROMO_OVER:
                    return ResourceProvider.INSTANCE.getString(com.talrator.mysdk.core.R.string.my_label_promocode_dialog_error_promo_over_text);
                case MAX_USES_REACHED:
                    return ResourceProvider.INSTANCE.getString(com.talrator.mysdk.core.R.string.my_label_promocode_dialog_error_max_uses_reached);
                case LOCAL_CHECK_FAIL:
                    return ResourceProvider.INSTANCE.getString(com.talrator.mysdk.core.R.string.my_label_promocode_dialog_error_check_failed_text);
                case CHECK_FAIL:
                    return ResourceProvider.INSTANCE.getString(com.talrator.mysdk.core.R.string.my_label_promocode_dialog_error_check_failed_text);
                default:
                    return "";
            }
        }
    }

    public static class TextValidation {

        private TextValidation() {

        }

        /**
         * A fresh WordValidatorImpl is created for each call. This method does not call the
         * callback itself: the result first passes through the validator's callback, then through
         * MainActivityExecutor, and finally onto the UI thread.
         */
        public static void validateText(String text, final TextValidationCallback callback) {
            WordValidatorImpl wordValidator = new WordValidatorImpl();

            wordValidator.validateWord(text, new WordValidationCallback() {
                @Override
                public void onValidationResult(WordValidationResult wordValidationResult) {
                    TextValidationResult.ResultCode resultCode;
                    // The comparison uses the numeric codes, not enum identity. For example, a
                    // NOT_VALID result becomes INVALID. Any code other than VALID or NOT_VALID,
                    // such as a failed check, becomes CHECK_FAILED.
                    if (wordValidationResult.getResultCode().getCode() == WordValidationResult.ResultCode.VALID.getCode()) {
                        resultCode = TextValidationResult.ResultCode.VALID;
                    } else if (wordValidationResult.getResultCode().getCode() == WordValidationResult.ResultCode.NOT_VALID.getCode()) {
                        resultCode = TextValidationResult.ResultCode.INVALID;
                    } else {
                        resultCode = TextValidationResult.ResultCode.CHECK_FAILED;
                    }

                    // The word placed in the result is the one the validator reports back, not the
                    // text argument passed in.
                    final TextValidationResult textValidationResult = new TextValidationResult(resultCode, wordValidationResult.getWord());

                    // When the callback fires is left to executeInMainActivity, which supplies the
                    // activity used for the UI-thread hop below.
                    MainActivityExecutor.INSTANCE.executeInMainActivity(new MainActivityExecutor.Task() {
                        @Override
                        public void execute(final Activity activity) {
                            activity.runOnUiThread(new Runnable() { // Ensure execution on UI thread
                                @Override
                                public void run() {
                                    callback.onTextValidation(textValidationResult);
                                }
                            });
                        }
                    });
                }
            });
        }

    }

    public static class Social {

        private Social() {

        }

        /**
         * Uri.parse does not validate its input, so the imagePath string reaches the sharer as
         * whatever Uri it parses to. A new sharer is created on every call.
         */
        public static void shareTextAndPicture(String text, String imagePath) {
            DefaultPictureSharer pictureSharer = new DefaultPictureSharer();
            pictureSharer.sharePicture(Uri.parse(imagePath), text);
        }

        /**
         * This overload passes the Bitmap straight to a new sharer, with no URI conversion.
         */
        public static void shareTextAndPicture(String text, Bitmap bitmap) {
            DefaultPictureSharer pictureSharer = new DefaultPictureSharer();
            pictureSharer.sharePicture(bitmap, text);
        }

    }

    public static class PrivacyPolicy {

        private PrivacyPolicy() {

        }

        /**
         * Both building and showing the dialog happen on the UI thread of the activity supplied by
         * MainActivityExecutor. If the user refuses, App.exitApp is called. Accepting triggers
         * nothing in this listener.
         */
        public static void showPrivacyPolicyDialog() {
            MainActivityExecutor.INSTANCE.executeInMainActivity(new MainActivityExecutor.Task() {
                @Override
                public void execute(final Activity activity) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The name is fully qualified because the enclosing nested class is
                            // also called PrivacyPolicy and would otherwise shadow the core class.
                            com.talrator.mysdk.core.features.privacypolicy.PrivacyPolicy privacyPolicy =
                                    new com.talrator.mysdk.core.features.privacypolicy.PrivacyPolicy(new InternalPostPrivacyPolicyProcessListener() {
                                        @Override
                                        public void onPPAccepted() {

                                        }

                                        @Override
                                        public void onPPRefused() {
                                            App.exitApp();
                                        }
                                    });

                            privacyPolicy.showPrivacyPolicyDialog(activity);
                        }
                    });
                }
            });

        }

        /**
         * Registers to receive a notification once the privacy policy was processed.
         */
        public static void registerPostPrivacyPolicyProcessListener(PostPrivacyPolicyProcessListener listener) {
            // Registration is held by PrivacyPolicyManager, not by this class, so a listener stays
            // registered until it is unregistered through the matching method.
            PrivacyPolicyManager.INSTANCE.registerPostPrivacyPolicyProcessListener(listener);
        }

        /**
         * Unregisters from receiving a notification once the privacy policy was processed.
         */
        public static void unregisterPostPrivacyPolicyProcessListener(PostPrivacyPolicyProcessListener listener) {
            PrivacyPolicyManager.INSTANCE.unregisterPostPrivacyPolicyProcessListener(listener);
        }

    }

    public static class CustomerSupport {

        private CustomerSupport() {

        }

        /**
         * Returns whether customer support is allowed according to
         * the current configuration or not.
         */
        public static boolean isCustomerSupportAllowed() {
            // Reads the stored flag. If no value was ever stored, it falls back to the Config
            // default, which is cast to Boolean.
            return Settings.INSTANCE.getPrefs().getBoolean(Config.CUSTOMER_SUPPORT_ALLOWED.key(), (Boolean) Config.CUSTOMER_SUPPORT_ALLOWED.defValue());
        }

        /**
         * Returns the customer-support-text that can be shown in the app,
         * e.g. so that the user can provide it for requesting support.
         */
        public static String getCustomerSupportText()
        {
            // The localized template is filled with the stored app id. Concatenating with an empty
            // string turns the default into a String whatever its declared type, so the argument
            // is never a non-String object.
            return String.format(
                    ResourceProvider.INSTANCE.getString(R.string.my_customer_support_info),
                    Settings.INSTANCE.getPrefs().getString(Config.APP_ID.key(), ""+Config.APP_ID.defValue()));
        }

        /**
         * Shows the default CustomerSupport-Dialog over the game
         */
        public static void showCustomerSupporDialog() {
            // The dialog uses the activity held by ForegroundActivityExecutor, not the activity
            // passed to execute(). It therefore attaches to whatever activity that holder returns.
            MainActivityExecutor.INSTANCE.executeInMainActivity(new MainActivityExecutor.Task() {
                @Override
                public void execute(final Activity activity) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            CustomerSupportDialog dialog = new CustomerSupportDialog(ForegroundActivityExecutor.INSTANCE.getActivity());
                            // show() runs inside the runOnUiThread block, so the dialog is created
                            // and displayed on the UI thread even when the caller is on a
                            // background thread.
                            dialog.show();
                        }
                    });
                }
            });
        }

    }

    public static class GameEvents {

        private GameEvents() {

        }

        /**
         * Passes the store-entry event straight to the anti-addiction manager.
         */
        public static void onStoreEntered() {
            AntiAddictionManager.INSTANCE.onStoreEntered();
        }

        /**
         * This only writes a log entry with the tag "MySDK_Common". It does not pause anything or
         * change any SDK state.
         */
        public static void onGamePaused() {
            log.i("MySDK_Common","Pause notification received.");
        }

    }

}
