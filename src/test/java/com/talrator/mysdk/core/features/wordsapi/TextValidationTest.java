/*
 * Checks validateText against the backend's banned words. The callback records the result code and
 * the word found, prefixed with "off UI thread " when it does not run on the main looper's thread.
 * Every expected string lacks that prefix, so each answer must arrive on the UI thread. It also
 * covers a request made before entering the game and a backend that stops answering.
 */
package com.talrator.mysdk.core.features.wordsapi;

import static com.talrator.mysdk.SdkTestSupport.advance;
import static com.talrator.mysdk.SdkTestSupport.enterAndAccept;
import static com.talrator.mysdk.SdkTestSupport.startBackend;
import static com.talrator.mysdk.SdkTestSupport.waitFor;
import static org.junit.Assert.assertEquals;

import android.os.Looper;

import com.talrator.backend.BackendStandIn;
import com.talrator.mysdk.api.Features;
import com.talrator.mysdk.api.features.textvalidation.TextValidationResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class TextValidationTest {

    private final AtomicReference<String> result = new AtomicReference<>();

    private void validate(String text) {
        result.set(null);
        // Prefix only when the callback runs off the main looper thread, so a result without it
        // proves delivery on the UI thread; the word is empty when none is reported.
        Features.TextValidation.validateText(text, (TextValidationResult r) -> result.set(
                (Thread.currentThread() == Looper.getMainLooper().getThread() ? "" : "off UI thread ") + r.getResultCode() + " " + r.getWord()));
    }

    private String await() {
        waitFor(() -> result.get() != null);
        return result.get();
    }

    @Test
    public void backendJudgesTheTextAndTheGameHearsOnItsUiThread() throws Exception {
        BackendStandIn backend = startBackend();
        validate("hello");
        enterAndAccept();
        // Asked before enterAndAccept, the check fails with no word.
        assertEquals("CHECK_FAILED ", await());

        backend.addBannedWord("darn");
        validate("Oh DARN it");
        // "DARN" matches the banned "darn", so matching ignores case and reports the word as the
        // backend stored it.
        assertEquals("INVALID darn", await());
        validate("hello");
        assertEquals("VALID ", await());

        backend.setSilent(true);
        validate("hello");
        // With the backend silent, moving the clock 10 s makes the check give up as CHECK_FAILED.
        advance(10000);
        assertEquals("CHECK_FAILED ", await());
        backend.stop();
    }
}
