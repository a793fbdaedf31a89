/*
 * Shows a title-less message dialog built from the option-dialog layout with a transparent window
 * background. It exposes the title, message and positive and negative buttons as public fields for
 * the caller to fill in and wire up. The fields are only assigned in onCreate, so they are null
 * until the dialog has been created or shown.
 */
package com.talrator.mysdk.core.app;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.talrator.mysdk.core.R;

public class CustomOptionDialog extends Dialog {

    private Context mContext;
    public TextView titleTextView;
    public TextView msgTextView;
    public Button positiveButton;
    public Button negativeButton;

    public CustomOptionDialog(@NonNull Context context) {
        super(context);
        mContext = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Requested before setContentView, since window features cannot be requested once content
        // is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.my_option_dialog);
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        titleTextView = findViewById(R.id.my_option_dialog_title);
        msgTextView = findViewById(R.id.my_option_dialog_msg);
        positiveButton = findViewById(R.id.my_option_dialog_positive_button);
        negativeButton = findViewById(R.id.my_option_dialog_negative_button);
    }

    /**
     * Looks the resource up in the app's own package. Returns 0 if nothing matches.
     */
    public int getResourceId(String resourceName, String resourceType) {
        String packageName = mContext.getPackageName();
        return mContext.getResources().getIdentifier(resourceName, resourceType, packageName);
    }
}
