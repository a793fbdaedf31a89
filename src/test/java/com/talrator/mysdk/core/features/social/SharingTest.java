package com.talrator.mysdk.core.features.social;

import static com.talrator.mysdk.SdkTestSupport.startMainActivity;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import com.talrator.mysdk.api.Features;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class SharingTest {

    private static Intent sharedIntent(Activity activity, String text) {
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(text, share.getStringExtra(Intent.EXTRA_TEXT));
        return share;
    }

    @Test
    public void textAndPictureGoToTheShareChooser() {
        Activity main = startMainActivity().get();
        File picture = new File(main.getCacheDir(), "score.png");
        Features.Social.shareTextAndPicture("My score", picture.getPath());
        assertEquals(Uri.fromFile(picture), sharedIntent(main, "My score").getParcelableExtra(Intent.EXTRA_STREAM, Uri.class));
        Features.Social.shareTextAndPicture("My map", "content://com.example.maps/7");
        assertEquals(Uri.parse("content://com.example.maps/7"), sharedIntent(main, "My map").getParcelableExtra(Intent.EXTRA_STREAM, Uri.class));

        Features.Social.shareTextAndPicture("My level", Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
        Intent share = sharedIntent(main, "My level");
        assertEquals("image/png", share.getType());
        assertTrue(new File(share.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class).getPath()).length() > 0);
    }
}
