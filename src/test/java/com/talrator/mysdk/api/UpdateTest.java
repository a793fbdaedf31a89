/*
 * Covers the update dialog and UpdaterActivity. Accepting downloads the file from a loopback HTTP
 * server and hands it to the installer as a content URI. Declining exits with status 0. A failed
 * download shows an error and starts nothing. Each test that needs a file serves it from its own
 * HttpServer, which the @After method stops.
 */
package com.talrator.mysdk.api;

import static com.talrator.mysdk.SdkTestSupport.exitStatusOf;
import static com.talrator.mysdk.SdkTestSupport.idle;
import static com.talrator.mysdk.SdkTestSupport.latestDialog;
import static com.talrator.mysdk.SdkTestSupport.nextStartedActivity;
import static com.talrator.mysdk.SdkTestSupport.sharedBytes;
import static com.talrator.mysdk.SdkTestSupport.startMainActivity;
import static com.talrator.mysdk.SdkTestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;

import com.quavavex.diggy.cn.mg.GameMainActivity;
import com.sun.net.httpserver.HttpServer;
import com.talrator.mysdk.core.R;
import com.talrator.mysdk.core.features.update.UpdateData;
import com.talrator.mysdk.core.features.update.UpdateDialog;
import com.talrator.mysdk.core.features.update.UpdaterActivity;

import org.junit.After;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class UpdateTest {

    private static void answerUpdateDialog(Activity activity, String fileUrl, int button) {
        // Shows the dialog on the given activity and presses the chosen button at once.
        new UpdateDialog(activity, new UpdateData(20000, fileUrl, null)).show();
        ((AlertDialog) latestDialog()).getButton(button).performClick();
        // Runs the main-looper tasks the click posted, so the caller sees their effects.
        idle();
    }

    private HttpServer server;

    private String serve(byte[] apk) throws Exception {
        // Port 0 lets the system pick a free port, which is read back below. A backlog of 0 uses
        // the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Only paths under /game.apk are handled. Any other path, such as /missing.apk in test c,
        // gets the server's 404.
        server.createContext("/game.apk", exchange -> {
            // Giving the exact length sends a fixed-length body rather than a chunked one.
            exchange.sendResponseHeaders(200, apk.length);
            exchange.getResponseBody().write(apk);
            exchange.close();
        });
        server.start();
        // Returns only the base URL, and callers append the file path.
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        // Test b starts no server, so the field stays null there.
        if (server != null) {
            server.stop(0);
        }
    }

    @Test
    public void a_acceptedUpdateIsDownloadedAndHandedToTheInstaller() throws Exception {
        byte[] apk = new byte[20000];
        // A fixed seed gives the same 20000 bytes on each run, so a failure repeats.
        new Random(1).nextBytes(apk);
        GameMainActivity main = startMainActivity().get();
        answerUpdateDialog(main, serve(apk) + "/game.apk", AlertDialog.BUTTON_POSITIVE);
        // Accepting finishes the activity that showed the dialog.
        assertTrue(main.isFinishing());
        UpdaterActivity updater = nextStartedActivity(UpdaterActivity.class);
        // Polls, idling the main looper, until the updater finishes. The intent it started is read
        // after that.
        waitFor(updater::isFinishing);
        Intent install = shadowOf(updater).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The file handed to the installer must equal the served bytes, read back through its
        // content URI.
        assertArrayEquals(apk, sharedBytes(install.getData()));
    }

    @Test
    public void b_declinedUpdateExitsTheProcess() {
        GameMainActivity main = Robolectric.buildActivity(GameMainActivity.class).setup().get();
        // The URL has no server behind it. Declining is expected to exit without fetching it.
        assertEquals(0, exitStatusOf(() -> answerUpdateDialog(main, "http://127.0.0.1/game.apk", AlertDialog.BUTTON_NEGATIVE)));
    }

    @Test
    public void c_failedDownloadIsShownAndNothingIsInstalled() throws Exception {
        // The server is live, but /missing.apk is not served, so the download fails with a 404.
        Intent intent = new Intent().putExtra(UpdaterActivity.EXTRA_FILE_URL, serve(new byte[1]) + "/missing.apk");
        UpdaterActivity updater = Robolectric.buildActivity(UpdaterActivity.class, intent).setup().get();
        ArrayList<View> shown = new ArrayList<>();
        waitFor(() -> {
            // Fills shown with any view displaying the failure text. The loop ends once one
            // appears.
            updater.getWindow().getDecorView().findViewsWithText(shown, updater.getString(R.string.features_update_failed), View.FIND_VIEWS_WITH_TEXT);
            return !shown.isEmpty();
        });
        // After the failure, no install intent was started.
        assertNull(shadowOf(updater).getNextStartedActivity());
    }
}
