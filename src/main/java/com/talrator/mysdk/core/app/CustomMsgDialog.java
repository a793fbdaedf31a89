package com.talrator.mysdk.core.app;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.talrator.mysdk.core.R;

/**
 * One-button dialog with a title and a message. The public view fields are null until onCreate has
 * run on the first show().
 */
public class CustomMsgDialog extends Dialog {

    public TextView titleTextView;
    public TextView msgTextView;
    public Button confirmBtn;

    public CustomMsgDialog(@NonNull Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.my_msg_dialog);
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        titleTextView = findViewById(R.id.my_msg_dialog_title);
        msgTextView = findViewById(R.id.my_msg_dialog_msg);
        confirmBtn = findViewById(R.id.my_msg_dialog_confirm_button);
    }
}
