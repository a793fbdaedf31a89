/*
 * Inflates a title-less dialog from the multi-actions layout with a transparent window background.
 * It exposes the title, three action buttons, a cancel button and a checkbox with its label as
 * public fields, so callers can set text and listeners on them. The fields are only assigned in
 * onCreate, so they stay null until the dialog has been created or shown.
 */
package com.talrator.mysdk.core.app;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.talrator.mysdk.core.R;

public class CustomMultiActionsDialog extends Dialog {

    private Context mContext;
    public TextView titleTextView;
    public Button loginBtn1;
    public Button loginBtn2;
    public Button loginBtn3;
    public Button cancelBtn;
    public CheckBox checkBox;
    public TextView checkBoxText;

    public CustomMultiActionsDialog(@NonNull Context context) {
        super(context);
        mContext = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must come before setContentView, because a window feature cannot be requested once
        // content has been set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.my_multi_actions_dialog);
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        titleTextView = findViewById(R.id.my_multi_actions_title);
        loginBtn1 = findViewById(R.id.my_multi_actions_btn1);
        loginBtn2 = findViewById(R.id.my_multi_actions_btn2);
        loginBtn3 = findViewById(R.id.my_multi_actions_btn3);
        cancelBtn = findViewById(R.id.my_multi_actions_btn);
        checkBox = findViewById(R.id.my_checkbox);
        checkBoxText = findViewById(R.id.my_textview);
    }

    /**
     * Builds a new array on each call holding the three action buttons in order 1, 2, 3, without
     * the cancel button. Entries are null before onCreate has run.
     */
    public Button[] getButtons(){
        return new Button[] {loginBtn1,loginBtn2,loginBtn3};
    }

    /**
     * Looks the resource up in the app's own package. Returns 0 when no such resource exists.
     */
    public int getResourceId(String resourceName, String resourceType) {
        String packageName = mContext.getPackageName();
        return mContext.getResources().getIdentifier(resourceName, resourceType, packageName);
    }
}
