/*
 * Checks that customer support is allowed, that its text names the app ID, and that the support
 * dialog shows exactly that text; it also checks that the game-paused event is logged. Methods run
 * in name order, and a_ starts the main activity that the dialog is shown on.
 */
package com.talrator.mysdk.core.features.support;

import static com.talrator.mysdk.SdkTestSupport.latestDialog;
import static com.talrator.mysdk.SdkTestSupport.startMainActivity;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.talrator.mysdk.api.Features;
import com.talrator.mysdk.core.app.CustomMsgDialog;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CustomerSupportTest {

    @Test
    public void a_customerSupportDialogShowsTheTextWithTheAppId() {
        startMainActivity();
        assertTrue(Features.CustomerSupport.isCustomerSupportAllowed());
        String text = Features.CustomerSupport.getCustomerSupportText();
        // Expects app ID 1001 to be filled into the support text.
        assertEquals("For help, contact customer support and quote app ID 1001.", text);
        Features.CustomerSupport.showCustomerSupporDialog();
        CustomMsgDialog dialog = (CustomMsgDialog) latestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(text, dialog.msgTextView.getText().toString());
    }

    @Test
    public void b_gamePauseIsLogged() {
        Features.GameEvents.onGamePaused();
        // Matched by suffix, because the logged message carries more text before this phrase.
        assertTrue(ShadowLog.getLogsForTag("MySDK_Common").stream().anyMatch(log -> log.msg.endsWith("Pause notification received.")));
    }
}
