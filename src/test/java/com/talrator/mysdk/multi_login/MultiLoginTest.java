/*
 * Walks one user through the multi-login dialog: terms links, the mandatory privacy checkbox,
 * local login, cancelling, logging in with the "aurora" platform, logging in again with the
 * remembered platform, and both logout choices. Each LoginManager action appends one state to the
 * states list, so the test reads it by index in order. The dialogs are read back through
 * SdkTestSupport.latestDialog. The local player id is kept in settings, and the restarting logout
 * replaces it.
 */
package com.talrator.mysdk.multi_login;

import static com.talrator.mysdk.api.login.LoginState.LOGGED_IN;
import static com.talrator.mysdk.api.login.LoginState.LOGIN_CANCELED;
import static com.talrator.mysdk.api.login.LoginState.LOGOUT_CANCELED;
import static com.talrator.mysdk.api.login.LoginState.LOGOUT_RESTART;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;

import com.talrator.backend.BackendStandIn;
import com.talrator.mysdk.SdkTestSupport;
import com.talrator.mysdk.api.login.LoginInfo;
import com.talrator.mysdk.api.login.LoginState;
import com.talrator.mysdk.core.R;
import com.talrator.mysdk.core.app.CustomMultiActionsDialog;
import com.talrator.mysdk.core.app.CustomOptionDialog;
import com.talrator.mysdk.core.login.LoginManager;
import com.talrator.mysdk.core.settings.Config;
import com.talrator.mysdk.core.settings.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class MultiLoginTest {

    /**
     * Reads the local player id from settings, giving an empty string when none is stored.
     */
    private static String localId() {
        return Settings.INSTANCE.getPrefs().getString(Config.LOCAL_PLAYER_ID.key(), "");
    }

    /**
     * Starts a login and returns the dialog shown last, cast to the multi-actions dialog.
     */
    private static CustomMultiActionsDialog loginDialog() {
        LoginManager.INSTANCE.doLogin();
        return (CustomMultiActionsDialog) SdkTestSupport.latestDialog();
    }

    @Test
    public void dialogLogsInLocallyOrWithAPlatformThatIsRememberedAndLogsOutThroughItsDialog() throws Exception {
        BackendStandIn backend = SdkTestSupport.startBackend();
        SdkTestSupport.enterAndAccept();
        List<LoginState> states = SdkTestSupport.loginStates();

        CustomMultiActionsDialog dialog = loginDialog();
        // Two platform buttons are shown and the third is hidden; the cancel button carries the
        // skip text and logs in locally.
        assertEquals(View.VISIBLE, dialog.loginBtn1.getVisibility());
        assertEquals(View.VISIBLE, dialog.loginBtn2.getVisibility());
        assertEquals(View.GONE, dialog.loginBtn3.getVisibility());
        assertEquals(SdkTestSupport.app().getString(R.string.my_multilogin_skip_text), dialog.cancelBtn.getText().toString());
        Spanned text = (Spanned) dialog.checkBoxText.getText();
        Set<String> links = new HashSet<>();
        // Clicking each link span must open an alert titled after the link text without its
        // brackets, for example "《Privacy Policy》" opens "Privacy Policy".
        for (ClickableSpan span : text.getSpans(0, text.length(), ClickableSpan.class)) {
            span.onClick(dialog.checkBoxText);
            SdkTestSupport.idle();
            links.add(text.subSequence(text.getSpanStart(span), text.getSpanEnd(span)) + "="
                    + shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        }
        assertEquals(new HashSet<>(asList("《Terms of Use》=Terms of Use", "《Privacy Policy》=Privacy Policy")), links);

        // With the checkbox unticked, skipping only shows a toast and leaves the dialog open.
        dialog.cancelBtn.performClick();
        assertEquals(SdkTestSupport.app().getString(R.string.my_pp_dialog_text_check_box_flag), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        dialog.checkBox.setChecked(true);
        dialog.cancelBtn.performClick();
        SdkTestSupport.idle();
        LoginInfo info = LoginManager.INSTANCE.getLoginInfo();
        assertEquals(asList(LOGGED_IN), states);
        assertEquals(localId(), info.getPlayerID());
        assertEquals("local", info.getVendorName());

        // A login after a local one shows a fresh dialog, and cancelling it records
        // LOGIN_CANCELED.
        CustomMultiActionsDialog again = loginDialog();
        assertNotSame(dialog, again);
        again.cancel();
        SdkTestSupport.idle();
        assertEquals(asList(LOGGED_IN, LOGIN_CANCELED), states);

        dialog = loginDialog();
        assertTrue(dialog.isShowing());
        dialog.checkBox.setChecked(true);
        // The second button logs in with vendor "aurora", and the backend must accept the
        // verification it returns.
        dialog.loginBtn2.performClick();
        SdkTestSupport.waitFor(() -> states.size() == 3);
        info = LoginManager.INSTANCE.getLoginInfo();
        assertEquals(LOGGED_IN, states.get(2));
        assertEquals("aurora", info.getVendorName());
        assertTrue(SdkTestSupport.verified(backend, info.getVerification()));

        // With the platform remembered, doLogin logs in again without a new dialog: the latest
        // dialog is still the old one, and the player id is unchanged.
        LoginManager.INSTANCE.doLogin();
        SdkTestSupport.waitFor(() -> states.size() == 4);
        assertSame(dialog, SdkTestSupport.latestDialog());
        assertEquals(LOGGED_IN, states.get(3));
        assertEquals(info.getPlayerID(), LoginManager.INSTANCE.getLoginInfo().getPlayerID());

        String oldLocalId = localId();
        LoginManager.INSTANCE.doLogout();
        ((CustomOptionDialog) SdkTestSupport.latestDialog()).positiveButton.performClick();
        SdkTestSupport.idle();
        assertEquals(LOGOUT_CANCELED, states.get(4));
        assertEquals(LOGGED_IN, LoginManager.INSTANCE.getLoginInfo().getLoginState());
        LoginManager.INSTANCE.doLogout();
        CustomOptionDialog logout = (CustomOptionDialog) SdkTestSupport.latestDialog();
        assertEquals(SdkTestSupport.app().getString(R.string.my_multilogin_dialog_logout_title), logout.titleTextView.getText().toString());
        // The negative button restarts: states records LOGOUT_RESTART, the login state becomes
        // LOGGED_OUT, and a new local id is generated.
        logout.negativeButton.performClick();
        SdkTestSupport.advance(1000);
        assertEquals(LOGOUT_RESTART, states.get(5));
        assertEquals(LoginState.LOGGED_OUT, LoginManager.INSTANCE.getLoginInfo().getLoginState());
        assertNotEquals(oldLocalId, localId());
        // With the stored checkbox flag cleared, the next dialog shows the checkbox as INVISIBLE,
        // and skipping logs in locally at once with the new local id.
        Settings.INSTANCE.getPrefs().edit().putBoolean(Config.MULTILOGIN_PP_CHECKBOX.key(), false).commit();
        CustomMultiActionsDialog unticked = loginDialog();
        assertNotSame(dialog, unticked);
        assertEquals(View.INVISIBLE, unticked.checkBox.getVisibility());
        unticked.cancelBtn.performClick();
        SdkTestSupport.idle();
        assertEquals(LOGGED_IN, states.get(6));
        assertEquals(localId(), LoginManager.INSTANCE.getLoginInfo().getPlayerID());
        backend.stop();
    }
}
