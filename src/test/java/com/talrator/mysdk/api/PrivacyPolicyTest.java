/*
 * Walks the first launch of the main activity through the privacy dialog. Its two links open
 * popups with the policy and terms texts. Listeners, and the AuroraInit startup, wait until
 * acceptance and then run in registration order. The test then checks that a listener added after
 * acceptance runs at once. It also checks that the dialog can be shown again on demand after the
 * first main activity is replaced, and that refusing it exits with status 0.
 */
package com.talrator.mysdk.api;

import static com.talrator.mysdk.SdkTestSupport.app;
import static com.talrator.mysdk.SdkTestSupport.latestDialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.text.Spanned;
import android.text.style.ClickableSpan;

import com.quavavex.diggy.cn.mg.GameMainActivity;
import com.talrator.backend.BackendStandIn;
import com.talrator.mysdk.SdkTestSupport;
import com.talrator.mysdk.api.features.privacypolicy.PostPrivacyPolicyProcessListener;
import com.talrator.mysdk.core.R;
import com.talrator.mysdk.core.app.CustomOptionDialog;
import com.talrator.mysdk.core.features.privacypolicy.PrivacyPolicyManager;
import com.talrator.mysdk.core.plugin.AppStartup;
import com.talrator.plugins.aurora.AuroraInit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PrivacyPolicyTest {

    @Test
    public void firstEntryAsksAndAcceptanceStartsWhatWaited() throws Exception {
        BackendStandIn backend = SdkTestSupport.startBackend();
        final List<String> told = new ArrayList<>();
        Features.PrivacyPolicy.registerPostPrivacyPolicyProcessListener(() -> told.add("first"));
        Features.PrivacyPolicy.registerPostPrivacyPolicyProcessListener(() -> told.add("second"));
        PostPrivacyPolicyProcessListener removed = () -> told.add("removed");
        Features.PrivacyPolicy.registerPostPrivacyPolicyProcessListener(removed);
        // Unregistered before acceptance, so "removed" must never reach told.
        Features.PrivacyPolicy.unregisterPostPrivacyPolicyProcessListener(removed);

        ActivityController<GameMainActivity> first = SdkTestSupport.startMainActivity();
        CustomOptionDialog dialog = (CustomOptionDialog) latestDialog();
        Spanned text = (Spanned) dialog.msgTextView.getText();
        // The loop relies on the spans coming back in the same order as popups: index 0 the policy
        // and index 1 the terms.
        ClickableSpan[] links = text.getSpans(0, text.length(), ClickableSpan.class);
        int[] popups = {R.string.features_pp_privacy_policy_text, R.string.features_pp_terms_of_use_text};
        for (int i = 0; i < popups.length; i++) {
            links[i].onClick(dialog.msgTextView);
            // Each click must open an alert whose message is exactly the matching string resource.
            assertEquals(app().getString(popups[i]), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        }
        // Opening the linked texts is not acceptance, so nothing that waits on it has run yet.
        assertTrue(told.isEmpty());
        assertFalse(AppStartup.INSTANCE.getInitialized().contains(AuroraInit.class));

        dialog.positiveButton.performClick();
        assertTrue(PrivacyPolicyManager.INSTANCE.isAccepted());
        // Both listeners ran in registration order, and the unregistered one did not run.
        assertEquals(Arrays.asList("first", "second"), told);
        assertTrue(AppStartup.INSTANCE.getInitialized().contains(AuroraInit.class));
        // The session starts asynchronously, so the test polls. A count of exactly 1 shows that
        // acceptance started one session.
        SdkTestSupport.waitFor(() -> backend.getSessionInitCount() == 1);
        Features.PrivacyPolicy.registerPostPrivacyPolicyProcessListener(() -> told.add("late"));
        // Index 2, after "first" and "second": a listener registered after acceptance is called
        // during registration.
        assertEquals("late", told.get(2));

        // A new main activity instance, the old one stopping after it: the dialog still shows at once.
        first.pause();
        // Set up while the first activity is only paused, so both instances exist when the first
        // stops.
        Robolectric.buildActivity(GameMainActivity.class).setup();
        first.stop().destroy();
        // Shown on request even though the policy is already accepted.
        Features.PrivacyPolicy.showPrivacyPolicyDialog();
        CustomOptionDialog onDemand = (CustomOptionDialog) latestDialog();
        assertNotSame(dialog, onDemand);
        // Refusing the dialog shown on demand also exits with status 0.
        assertEquals(0, SdkTestSupport.exitStatusOf(onDemand.negativeButton::performClick));
        backend.stop();
    }
}
