/*
 * Checks that shareTextAndPicture opens a share chooser carrying the text and the picture, for
 * four picture sources: a file path, a file URI string, a content URI and a Bitmap. A file content
 * URI is passed on unchanged; for the others the test compares the bytes read back through the
 * shared URI with the expected content.
 */
package com.talrator.mysdk.core.features.social;

import static com.talrator.mysdk.SdkTestSupport.sharedBytes;
import static com.talrator.mysdk.SdkTestSupport.startMainActivity;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import com.talrator.mysdk.api.Features;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class SharingTest {

    private static Uri sharedUri(Activity activity, String text) {
        // Pops the activity that the share started: a chooser wrapping an ACTION_SEND intent that
        // carries the text and, in EXTRA_STREAM, the picture URI.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(text, share.getStringExtra(Intent.EXTRA_TEXT));
        return share.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
    }

    @Test
    public void textAndPictureGoToTheShareChooser() throws Exception {
        Activity main = startMainActivity().get();
        File picture = new File(main.getFilesDir(), "score.png");
        byte[] bytes = {1, 2, 3, 4, 5};
        Files.write(picture.toPath(), bytes);
        Features.Social.shareTextAndPicture("My score", picture.getPath());
        // The shared URI need not be the file path; what counts is that reading it gives back the
        // five bytes written.
        assertArrayEquals(bytes, sharedBytes(sharedUri(main, "My score")));
        Features.Social.shareTextAndPicture("My score", Uri.fromFile(picture).toString());
        assertArrayEquals(bytes, sharedBytes(sharedUri(main, "My score")));
        Features.Social.shareTextAndPicture("My map", "content://com.example.maps/7");
        // A content URI is forwarded as it is, so the URI itself is compared.
        assertEquals(Uri.parse("content://com.example.maps/7"), sharedUri(main, "My map"));

        Bitmap level = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        Features.Social.shareTextAndPicture("My level", level);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        level.compress(Bitmap.CompressFormat.PNG, 100, png);
        // The expected bytes are the same 8x8 bitmap compressed as PNG at quality 100, so the
        // shared picture must be encoded with those same settings.
        assertArrayEquals(png.toByteArray(), sharedBytes(sharedUri(main, "My level")));
    }
}
