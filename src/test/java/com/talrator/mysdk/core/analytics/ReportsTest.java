/*
 * Checks that a crash and a login made before the privacy policy is accepted are held back. Both
 * are sent once acceptance starts the session. The crash file is uploaded and then deleted, and
 * each login start event carries the current session id.
 */
package com.talrator.mysdk.core.analytics;

import static com.talrator.mysdk.SdkTestSupport.app;
import static com.talrator.mysdk.SdkTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.talrator.backend.BackendStandIn;
import com.talrator.mysdk.SdkTestSupport;
import com.talrator.mysdk.core.app.CustomOptionDialog;
import com.talrator.mysdk.core.login.LoginManager;
import com.talrator.mysdk.core.settings.SessionInitManager;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ReportsTest {

    @Test
    public void crashesAndEventsBeforeTheSessionAreKeptAndSentOnceItStarts() throws Exception {
        final BackendStandIn backend = SdkTestSupport.startBackend();
        // Feeds an exception straight to the default handler, which must leave exactly one file in
        // crashDir.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));
        File crashDir = new File(app().getFilesDir(), "mysdk_crash_reports");
        assertEquals(1, crashDir.list().length);

        SdkTestSupport.startMainActivity();
        CustomOptionDialog privacyPolicy = (CustomOptionDialog) SdkTestSupport.latestDialog();
        // A login before acceptance must send no analytics yet.
        LoginManager.INSTANCE.doLogin();
        SdkTestSupport.idle();
        assertTrue(backend.getAnalyticsBodies().isEmpty());

        privacyPolicy.positiveButton.performClick();
        // Waits for both the upload and the deletion of the kept crash file.
        waitFor(() -> backend.getCrashBodies().size() == 1 && crashDir.list().length == 0);
        assertTrue(new JSONObject(backend.getCrashBodies().get(0)).getString("exception").contains("boom"));
        // The login made before acceptance counts as one start once the session exists.
        waitFor(() -> loginStarts(backend) == 1);
        LoginManager.INSTANCE.doLogin();
        // A second login after acceptance raises the count to 2.
        waitFor(() -> loginStarts(backend) == 2);
        backend.stop();
    }

    /**
     * Counts LOGIN events whose state is start, and asserts that each carries the current session
     * id. Malformed JSON fails the test instead of being skipped.
     */
    private static int loginStarts(BackendStandIn backend) {
        int count = 0;
        for (String body : backend.getAnalyticsBodies()) {
            try {
                JSONObject event = new JSONObject(body);
                if (event.getString("name").equals("LOGIN") && event.getJSONObject("params").getString("state").equals("start")) {
                    assertEquals(SessionInitManager.INSTANCE.getSessionId(), event.getString("session_id"));
                    count++;
                }
            } catch (JSONException e) {
                throw new AssertionError(e);
            }
        }
        return count;
    }
}
