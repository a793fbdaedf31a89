/*
 * Builds its screen in code (image, status text and a 0 to 100 horizontal bar), then runs one
 * background thread that first tries the optional image and then downloads the file. Every view
 * change is posted through runOnUiThread. The open helper serves both downloads and only returns
 * connections that answered HTTP 200. On success install starts the installer and finishes the
 * activity; on an IOException the activity stays open showing the failure text.
 */
package com.talrator.mysdk.core.features.update;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.talrator.mysdk.core.R;
import com.talrator.mysdk.core.log.LogTag;
import com.talrator.mysdk.core.log.Logger;
import com.talrator.mysdk.core.util.ResourceProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Started by UpdateDialog: downloads the update file (extra update_file_url) on a background
 * thread with a progress bar, showing the image of update_image_url meanwhile, then hands the file
 * to the package installer as a content:// URI of the FileProvider, with a read grant.
 */
public class UpdaterActivity extends Activity {

    private static final Logger logger = Logger.getLogger(UpdaterActivity.class);

    public static final String EXTRA_FILE_URL = "update_file_url";

    public static final String EXTRA_IMAGE_URL = "update_image_url";

    private static final String APK_MIME_TYPE = "application/vnd.android.package-archive";

    private static final String APK_FILE_NAME = "update.apk";

    /**
     * Applied separately to connecting and to each read, so a stalled server fails after 15
     * seconds of silence; it is not a limit on the whole download.
     */
    private static final int TIMEOUT_MS = 15000;

    private ImageView imageView;
    private TextView statusTextView;
    private ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        // This is 24 dp in pixels: at density 2.0 the padding is 48 px, and the cast drops any
        // fraction.
        int padding = (int) (24 * getResources().getDisplayMetrics().density);
        layout.setPadding(padding, padding, padding, padding);

        imageView = new ImageView(this);
        imageView.setAdjustViewBounds(true);
        layout.addView(imageView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        statusTextView = new TextView(this);
        statusTextView.setGravity(Gravity.CENTER);
        statusTextView.setText(ResourceProvider.INSTANCE.getString(R.string.features_update_downloading));
        layout.addView(statusTextView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        // Max 100 matches the whole-number percent computed in download.
        progressBar.setMax(100);
        layout.addView(progressBar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        setContentView(layout);

        final String fileUrl = getIntent().getStringExtra(EXTRA_FILE_URL);
        final String imageUrl = getIntent().getStringExtra(EXTRA_IMAGE_URL);
        logger.i(LogTag.COMMON, "Updater started, file: " + fileUrl + ", image: " + imageUrl);

        // The image is loaded first on the same thread, so the download starts only after the
        // image has loaded or failed, which can take up to the timeouts. An image failure never
        // stops the download.
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (imageUrl != null && !imageUrl.isEmpty()) {
                    loadImage(imageUrl);
                }
                try {
                    // A null or empty file url also ends here and shows the failure text through
                    // the IOException below.
                    final File apk = download(fileUrl);
                    // install changes views and starts an activity, so it runs on the UI thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            install(apk);
                        }
                    });
                } catch (IOException e) {
                    logger.e(LogTag.COMMON, "Update download failed: " + e);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            statusTextView.setText(ResourceProvider.INSTANCE.getString(R.string.features_update_failed));
                        }
                    });
                }
            }
        }, "MySDK-Updater").start();
    }

    /**
     * Runs on the download thread. Without the image the screen shows only the progress.
     */
    private void loadImage(String imageUrl) {
        HttpURLConnection connection = null;
        try {
            connection = open(imageUrl);
            final Bitmap image;
            try (InputStream in = connection.getInputStream()) {
                // decodeStream returns null for data it cannot decode, and then the image view is
                // left empty.
                image = BitmapFactory.decodeStream(in);
            }
            if (image != null) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        imageView.setImageBitmap(image);
                    }
                });
            }
        } catch (IOException e) {
            logger.w(LogTag.COMMON, "Update image not loaded: " + e);
        } finally {
            // connection stays null when open throws, and open already disconnects on a bad
            // status.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Runs on the download thread. Without a content length the bar stays indeterminate.
     */
    private File download(String fileUrl) throws IOException {
        if (fileUrl == null || fileUrl.isEmpty()) {
            throw new IOException("No update file url");
        }
        // getExternalCacheDir can return null when shared storage is unavailable, so the internal
        // cache is the fallback; the fixed file name means each download overwrites the last.
        File dir = getExternalCacheDir() != null ? getExternalCacheDir() : getCacheDir();
        File apk = new File(dir, APK_FILE_NAME);

        HttpURLConnection connection = open(fileUrl);
        try {
            // The length is -1 when the server sends none; the bar then spins and the status keeps
            // its downloading text.
            final long total = connection.getContentLengthLong();
            if (total <= 0) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressBar.setIndeterminate(true);
                    }
                });
            }
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(apk)) {
                byte[] buffer = new byte[8192];
                long done = 0;
                // Starting at -1 makes the first chunk post even at 0%; after that a chunk posts
                // only when the whole percent changes, so there are at most 101 posts. Example:
                // total 2,000,000 and done 30,000 give 3,000,000 / 2,000,000 = 1%.
                int lastPercent = -1;
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                    done += read;
                    if (total > 0) {
                        // done is a long, so done * 100 does not overflow for large files; integer
                        // division rounds down, so 100% appears only once done reaches total.
                        final int percent = (int) (done * 100 / total);
                        if (percent != lastPercent) {
                            lastPercent = percent;
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    progressBar.setProgress(percent);
                                    statusTextView.setText(String.format(ResourceProvider.INSTANCE.getString(R.string.features_update_progress), percent));
                                }
                            });
                        }
                    }
                }
                logger.i(LogTag.COMMON, "Update downloaded: " + done + " bytes to " + apk);
            }
        } finally {
            connection.disconnect();
        }
        return apk;
    }

    private HttpURLConnection open(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        // getResponseCode sends the request and waits for the status; any status but 200 throws
        // after disconnecting, so callers only ever receive a successful connection.
        int status = connection.getResponseCode();
        if (status != HttpURLConnection.HTTP_OK) {
            connection.disconnect();
            throw new IOException("HTTP " + status + " for " + url);
        }
        return connection;
    }

    private void install(File apk) {
        statusTextView.setText(ResourceProvider.INSTANCE.getString(R.string.features_update_installing));
        // The bar may still be indeterminate when no length was known, so it is reset and filled
        // before the handover.
        progressBar.setIndeterminate(false);
        progressBar.setProgress(100);

        Intent installIntent = new Intent(Intent.ACTION_VIEW);
        // The authority is the package name plus .mysdk.fileprovider, the same one
        // DefaultPictureSharer uses; getUriForFile throws IllegalArgumentException if the file
        // lies outside that provider's configured paths.
        installIntent.setDataAndType(FileProvider.getUriForFile(this, getPackageName() + ".mysdk.fileprovider", apk), APK_MIME_TYPE);
        installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(installIntent);
        // NEW_TASK opens the installer in its own task, and finish closes the updater at once.
        finish();
    }
}
