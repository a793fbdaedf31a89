/*
 * Shows the privacy policy or the terms of use as a simple AlertDialog with a title, the text and
 * a close button, all read from ResourceProvider.
 */
package com.talrator.mysdk.core.features.privacypolicy;

import android.app.Activity;
import android.app.AlertDialog;

import com.talrator.mysdk.core.R;
import com.talrator.mysdk.core.util.ResourceProvider;

/**
 * The privacy policy and terms of use texts, each in a plain popup with one button to close it.
 */
public class PrivacyPolicyContent {

    public void showPrivacyPolicyPopup(Activity activity) {
        showPopup(activity, R.string.features_pp_privacy_policy_title, R.string.features_pp_privacy_policy_text);
    }

    public void showTermsOfUsePopup(Activity activity) {
        showPopup(activity, R.string.features_pp_terms_of_use_title, R.string.features_pp_terms_of_use_text);
    }

    private void showPopup(Activity activity, int titleResId, int textResId) {
        // The close button has no listener; an AlertDialog dismisses itself on a button tap, so
        // null is enough.
        new AlertDialog.Builder(activity)
                .setTitle(ResourceProvider.INSTANCE.getString(titleResId))
                .setMessage(ResourceProvider.INSTANCE.getString(textResId))
                .setPositiveButton(ResourceProvider.INSTANCE.getString(R.string.features_dialog_close), null)
                .show();
    }
}
