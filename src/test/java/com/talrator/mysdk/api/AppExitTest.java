/*
 * Checks what refusing the privacy dialog of the main activity does. It exits with status 0 and
 * kills the process, finishes the activities still open, and leaves the policy unaccepted and the
 * session uninitialized.
 */
package com.talrator.mysdk.api;

import static com.talrator.mysdk.SdkTestSupport.exitStatusOf;
import static com.talrator.mysdk.SdkTestSupport.latestDialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Process;

import com.quavavex.diggy.cn.mg.GameMainActivity;
import com.talrator.mysdk.SdkTestSupport;
import com.talrator.mysdk.core.app.CustomOptionDialog;
import com.talrator.mysdk.core.features.privacypolicy.PrivacyPolicyManager;
import com.talrator.mysdk.core.settings.SessionInitManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class AppExitTest {

    @Test
    public void refusingThePolicyFinishesOpenActivitiesAndEndsProcess() {
        GameMainActivity main = SdkTestSupport.startMainActivity().get();
        // A second open activity, so the finishing must reach beyond the main activity.
        Activity other = Robolectric.buildActivity(Activity.class).setup().get();
        // Destroyed before the refusal, so the check below shows that only open activities get
        // finished.
        Activity closed = Robolectric.buildActivity(Activity.class).setup().destroy().get();

        CustomOptionDialog dialog = (CustomOptionDialog) latestDialog();
        // exitStatusOf turns System.exit into an exception. The checks below therefore see only
        // what ran before the exit call.
        assertEquals(0, exitStatusOf(dialog.negativeButton::performClick));
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        assertTrue(main.isFinishing() && other.isFinishing());
        assertFalse(closed.isFinishing());
        assertFalse(PrivacyPolicyManager.INSTANCE.isAccepted());
        assertEquals(SessionInitManager.State.UNINITIALIZED, SessionInitManager.INSTANCE.getState());
    }
}
