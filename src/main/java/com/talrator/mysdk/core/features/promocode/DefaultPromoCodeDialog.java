/*
 * Shows a promo code prompt over the activity that ForegroundActivityExecutor hands over. It sends
 * the trimmed entry to the injected PromoCodeHandler and reports the outcome twice: first to the
 * caller's listener, then on screen in a CustomMsgDialog. All dialog work is posted with
 * runOnUiThread, both when the prompt is built and when the handler's callback arrives, so the
 * handler may answer from any thread. OK leads to onResult once the check answers. The cancel
 * button and a cancel by the back key both lead to CANCELLED.
 */
package com.talrator.mysdk.core.features.promocode;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;

import com.talrator.mysdk.api.Features;
import com.talrator.mysdk.api.features.promocode.PromoCodeDialog;
import com.talrator.mysdk.api.features.promocode.PromoCodeHandler;
import com.talrator.mysdk.api.features.promocode.ResultCode;
import com.talrator.mysdk.core.R;
import com.talrator.mysdk.core.app.CustomMsgDialog;
import com.talrator.mysdk.core.app.ForegroundActivityExecutor;
import com.talrator.mysdk.core.log.LogTag;
import com.talrator.mysdk.core.log.Logger;
import com.talrator.mysdk.core.util.ResourceProvider;

/**
 * Input dialog for a promo code over the foreground activity. OK checks the code with the
 * handler, cancel (or back) gives CANCELLED. The listener gets the result, then a dialog shows its
 * title and text.
 */
public class DefaultPromoCodeDialog implements PromoCodeDialog {

    private static final Logger logger = Logger.getLogger(DefaultPromoCodeDialog.class);

    /**
     * Set once in the constructor and used for every OK press; show() may be called many times
     * with the same handler.
     */
    private final PromoCodeHandler promoCodeHandler;

    public DefaultPromoCodeDialog(PromoCodeHandler promoCodeHandler) {
        this.promoCodeHandler = promoCodeHandler;
    }

    @Override
    public void show(final PromoCodeDialogListener listener) {
        // The task only supplies the activity to draw on; runOnUiThread moves the dialog building
        // onto that activity's UI thread, whatever thread execute runs on.
        ForegroundActivityExecutor.INSTANCE.executeInActivity(new ForegroundActivityExecutor.Task() {
            @Override
            public void execute(final Activity activity) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showInputDialog(activity, listener);
                    }
                });
            }
        });
    }

    private void showInputDialog(final Activity activity, final PromoCodeDialogListener listener) {
        final EditText input = new EditText(activity);
        input.setSingleLine(true);
        // The no-suggestions flag keeps the keyboard from offering dictionary words or autocorrect
        // while a code is typed.
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        input.setHint(ResourceProvider.INSTANCE.getString(R.string.features_promocode_dialog_hint));

        new AlertDialog.Builder(activity)
                .setTitle(ResourceProvider.INSTANCE.getString(R.string.features_promocode_dialog_title))
                .setView(input)
                .setPositiveButton(ResourceProvider.INSTANCE.getString(R.string.features_promocode_dialog_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Spaces around the entry are trimmed, so " ABC " is checked as "ABC"; an
                        // all-space entry becomes empty, which DefaultPromoCodeHandler answers
                        // with EMPTY_CODE.
                        String promoCode = input.getText().toString().trim();
                        logger.i(LogTag.COMMON, "Checking promo code " + promoCode);
                        // The prompt closes as soon as the button is pressed, and the result
                        // dialog appears only when this callback fires, so nothing is shown while
                        // the check runs.
                        promoCodeHandler.checkPromoCode(promoCode, new PromoCodeHandler.PromoCodeCheckCallback() {
                            @Override
                            public void onPromoCodeChecked(final String checkedCode, final ResultCode resultCode) {
                                // The callback may come from another thread, and onResult creates
                                // a dialog, so it is posted to the UI thread.
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The listener gets checkedCode, the code the handler
                                        // reports, not the local promoCode.
                                        onResult(activity, checkedCode, resultCode, listener);
                                    }
                                });
                            }
                        });
                    }
                })
                .setNegativeButton(ResourceProvider.INSTANCE.getString(R.string.features_promocode_dialog_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // No code was checked, so the listener gets null as the code.
                        onResult(activity, null, ResultCode.CANCELLED, listener);
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Reached by the back key or another cancel. A button press dismisses
                        // rather than cancels, so the cancel button does not also land here and
                        // CANCELLED is not sent twice.
                        onResult(activity, null, ResultCode.CANCELLED, listener);
                    }
                })
                .show();
    }

    /**
     * The listener is told first, then the result is shown; title and text come from
     * Features.PromoCode per result code, so every ResultCode, CANCELLED included, gets a result
     * dialog.
     */
    private void onResult(Activity activity, String promoCode, ResultCode resultCode, PromoCodeDialogListener listener) {
        logger.i(LogTag.COMMON, "Promo code dialog result: " + resultCode);
        listener.onPromoCodeResult(promoCode, resultCode);

        final CustomMsgDialog resultDialog = new CustomMsgDialog(activity);
        resultDialog.show();
        resultDialog.titleTextView.setText(Features.PromoCode.getPromoCodeDialogTitleForResultCode(resultCode));
        resultDialog.msgTextView.setText(Features.PromoCode.getPromoCodeDialogTextForResultCode(resultCode));
        resultDialog.confirmBtn.setText(ResourceProvider.INSTANCE.getString(R.string.features_dialog_close));
        // Closing only dismisses, because the result was already delivered to the listener above.
        resultDialog.confirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resultDialog.dismiss();
            }
        });
    }
}
