package com.talrator.mysdk.core.features.social;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import com.talrator.mysdk.core.R;
import com.talrator.mysdk.core.app.ForegroundActivityExecutor;
import com.talrator.mysdk.core.log.LogTag;
import com.talrator.mysdk.core.log.Logger;
import com.talrator.mysdk.core.util.ResourceProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Opens the system share chooser over the foreground activity with a text and a picture.
 */
public class DefaultPictureSharer {

    private static final Logger logger = Logger.getLogger(DefaultPictureSharer.class);

    private static final String SHARED_PICTURE_FILE = "mysdk_shared_picture.png";

    /**
     * A Uri without a scheme (a bare file path) is taken as a file.
     */
    public void sharePicture(final Uri pictureUri, final String text) {
        final Uri uri = pictureUri.getScheme() == null ? Uri.fromFile(new File(pictureUri.getPath())) : pictureUri;
        ForegroundActivityExecutor.INSTANCE.executeInActivity(new ForegroundActivityExecutor.Task() {
            @Override
            public void execute(Activity activity) {
                startChooser(activity, uri, "image/*", text);
            }
        });
    }

    /**
     * The bitmap is written as a PNG to the cache directory first, replacing the previous one.
     */
    public void sharePicture(final Bitmap picture, final String text) {
        ForegroundActivityExecutor.INSTANCE.executeInActivity(new ForegroundActivityExecutor.Task() {
            @Override
            public void execute(Activity activity) {
                File file = new File(activity.getCacheDir(), SHARED_PICTURE_FILE);
                try (FileOutputStream out = new FileOutputStream(file)) {
                    picture.compress(Bitmap.CompressFormat.PNG, 100, out);
                } catch (IOException e) {
                    logger.e(LogTag.COMMON, "Cannot save the picture to share: " + e);
                    return;
                }
                startChooser(activity, Uri.fromFile(file), "image/png", text);
            }
        });
    }

    private void startChooser(Activity activity, Uri uri, String mimeType, String text) {
        logger.i(LogTag.COMMON, "Sharing " + uri);
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType(mimeType);
        shareIntent.putExtra(Intent.EXTRA_TEXT, text);
        shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivity(Intent.createChooser(shareIntent, ResourceProvider.INSTANCE.getString(R.string.features_share_chooser_title)));
    }
}
