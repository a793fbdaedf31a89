package com.talrator.mysdk.core.features.social;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import androidx.core.content.FileProvider;

import com.talrator.mysdk.core.R;
import com.talrator.mysdk.core.app.ForegroundActivityExecutor;
import com.talrator.mysdk.core.log.LogTag;
import com.talrator.mysdk.core.log.Logger;
import com.talrator.mysdk.core.util.ResourceProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Opens the system share chooser over the foreground activity with a text and a picture. A picture
 * of the app's own goes out as a content:// URI of the FileProvider, with a read grant.
 */
public class DefaultPictureSharer {

    private static final Logger logger = Logger.getLogger(DefaultPictureSharer.class);

    private static final String SHARED_PICTURE_FILE = "mysdk_shared_picture.png";

    private static final String SHARED_COPY_PREFIX = "mysdk_shared_";

    /**
     * A Uri without a scheme (a bare file path) or with the file scheme is taken as a file and
     * copied to the cache directory first, under its own name; any other Uri is shared as it is.
     */
    public void sharePicture(final Uri pictureUri, final String text) {
        ForegroundActivityExecutor.INSTANCE.executeInActivity(new ForegroundActivityExecutor.Task() {
            @Override
            public void execute(Activity activity) {
                if (pictureUri.getScheme() != null && !"file".equals(pictureUri.getScheme())) {
                    startChooser(activity, pictureUri, "image/*", text);
                    return;
                }
                File source = new File(pictureUri.getPath());
                File file = new File(activity.getCacheDir(), SHARED_COPY_PREFIX + source.getName());
                try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(file)) {
                    byte[] buffer = new byte[8192];
                    int read;
                    while ((read = in.read(buffer)) != -1) {
                        out.write(buffer, 0, read);
                    }
                } catch (IOException e) {
                    logger.e(LogTag.COMMON, "Cannot copy the picture to share: " + e);
                    return;
                }
                startChooser(activity, contentUri(activity, file), "image/*", text);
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
                startChooser(activity, contentUri(activity, file), "image/png", text);
            }
        });
    }

    private static Uri contentUri(Activity activity, File file) {
        return FileProvider.getUriForFile(activity, activity.getPackageName() + ".mysdk.fileprovider", file);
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
