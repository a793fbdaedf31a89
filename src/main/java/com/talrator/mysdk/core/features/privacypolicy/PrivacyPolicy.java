/*
 * Builds and shows a non-cancelable two-button dialog whose message holds two tappable labels;
 * tapping a label opens the matching popup from PrivacyPolicyContent. Each button dismisses the
 * dialog and then calls the listener once. All texts come from ResourceProvider, and buildText
 * finds where the labels landed after formatting so that the spans cover them.
 */
package com.talrator.mysdk.core.features.privacypolicy;

import android.app.Activity;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;

import com.talrator.mysdk.api.features.privacypolicy.InternalPostPrivacyPolicyProcessListener;
import com.talrator.mysdk.core.R;
import com.talrator.mysdk.core.app.CustomOptionDialog;
import com.talrator.mysdk.core.log.LogTag;
import com.talrator.mysdk.core.log.Logger;
import com.talrator.mysdk.core.util.ResourceProvider;

/**
 * One privacy policy dialog: a text linking to the privacy policy and terms of use popups, and
 * accept / refuse buttons whose answer goes to the listener. It cannot be dismissed otherwise.
 */
public class PrivacyPolicy {

    private static final Logger logger = Logger.getLogger(PrivacyPolicy.class);

    private final InternalPostPrivacyPolicyProcessListener listener;

    /**
     * One content instance per dialog, shared by both link spans.
     */
    private final PrivacyPolicyContent content = new PrivacyPolicyContent();

    public PrivacyPolicy(InternalPostPrivacyPolicyProcessListener listener) {
        this.listener = listener;
    }

    /**
     * Must be called on the UI thread.
     */
    public void showPrivacyPolicyDialog(final Activity activity) {
        logger.i(LogTag.PRIVACYPOLICY, "Showing privacy policy dialog");
        final CustomOptionDialog dialog = new CustomOptionDialog(activity);
        dialog.setCancelable(false);
        dialog.show();

        dialog.titleTextView.setText(ResourceProvider.INSTANCE.getString(R.string.features_pp_dialog_title));
        dialog.msgTextView.setText(buildText(activity));
        // Without this movement method the TextView does not pass taps on to the ClickableSpans,
        // so the links would not open their popups.
        dialog.msgTextView.setMovementMethod(LinkMovementMethod.getInstance());

        dialog.positiveButton.setText(ResourceProvider.INSTANCE.getString(R.string.features_pp_dialog_accept));
        dialog.positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logger.i(LogTag.PRIVACYPOLICY, "Privacy policy accepted");
                // Dismissed before the listener runs, so a listener that exits the app or shows
                // more UI finds the dialog already gone.
                dialog.dismiss();
                listener.onPPAccepted();
            }
        });

        dialog.negativeButton.setText(ResourceProvider.INSTANCE.getString(R.string.features_pp_dialog_refuse));
        dialog.negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logger.i(LogTag.PRIVACYPOLICY, "Privacy policy refused");
                dialog.dismiss();
                listener.onPPRefused();
            }
        });
    }

    /**
     * The two link labels are inserted into the text, and their positions found there, so
     * translations may place them anywhere.
     */
    private SpannableString buildText(final Activity activity) {
        String privacyPolicyLabel = ResourceProvider.INSTANCE.getString(R.string.features_pp_link_privacy_policy);
        String termsOfUseLabel = ResourceProvider.INSTANCE.getString(R.string.features_pp_link_terms_of_use);
        // The dialog text resource is a format with two string slots, filled with the privacy
        // policy label first and the terms of use label second.
        String text = String.format(ResourceProvider.INSTANCE.getString(R.string.features_pp_dialog_text),
                privacyPolicyLabel, termsOfUseLabel);
        SpannableString spannable = new SpannableString(text);

        // The first occurrence is used: with the text "Accept our Privacy Policy and Terms of
        // Use." and the label "Privacy Policy", ppStart is 11 and the span covers 11 to 25. If the
        // label is missing, indexOf gives -1 and setSpan throws.
        int ppStart = text.indexOf(privacyPolicyLabel);
        spannable.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                content.showPrivacyPolicyPopup(activity);
            }
        }, ppStart, ppStart + privacyPolicyLabel.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        // The search covers the whole text, so if the terms label also appears before its slot,
        // the span lands on that earlier copy.
        int touStart = text.indexOf(termsOfUseLabel);
        spannable.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                content.showTermsOfUsePopup(activity);
            }
        }, touStart, touStart + termsOfUseLabel.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        return spannable;
    }
}
