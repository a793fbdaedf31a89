/*
 * Builds a one-button CustomMsgDialog on the given activity showing a fixed title and the text
 * from Features.CustomerSupport, closed by its confirm button.
 */
package com.talrator.mysdk.core.features.support;

import android.app.Activity;
import android.view.View;

import com.talrator.mysdk.api.Features;
import com.talrator.mysdk.core.R;
import com.talrator.mysdk.core.app.CustomMsgDialog;
import com.talrator.mysdk.core.util.ResourceProvider;

/**
 * Shows the customer support text (with the app id) for the player to quote.
 */
public class CustomerSupportDialog {

    private final Activity activity;

    public CustomerSupportDialog(Activity activity) {
        this.activity = activity;
    }

    /**
     * Must be called on the UI thread.
     */
    public void show() {
        // Each call creates a new dialog; the fields are set after show(), the same order the
        // promo code result dialog uses.
        final CustomMsgDialog dialog = new CustomMsgDialog(activity);
        dialog.show();
        dialog.titleTextView.setText(ResourceProvider.INSTANCE.getString(R.string.features_customer_support_title));
        dialog.msgTextView.setText(Features.CustomerSupport.getCustomerSupportText());
        dialog.confirmBtn.setText(ResourceProvider.INSTANCE.getString(R.string.features_dialog_close));
        dialog.confirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing only dismisses; nothing is reported back.
                dialog.dismiss();
            }
        });
    }
}
