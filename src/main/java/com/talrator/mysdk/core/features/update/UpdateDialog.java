/*
 * Wraps a non-cancelable alert that makes the user choose between updating and quitting. The
 * message includes the update size from UpdateData, formatted in SI units. Accepting starts
 * UpdaterActivity with the file and image URLs as extras and closes the current task's activities,
 * and declining ends the process. show, cancel and dismiss pass through to the wrapped
 * AlertDialog.
 */
package com.talrator.mysdk.core.features.update;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.talrator.mysdk.core.R;
import com.talrator.mysdk.core.app.ForegroundActivityExecutor;
import com.talrator.mysdk.core.util.ByteFormatter;
import com.talrator.mysdk.core.util.ResourceProvider;

public class UpdateDialog implements DialogInterface {

    private final AlertDialog dialog;

    public UpdateDialog(Context context, UpdateData updateData) {
        // Because of setCancelable(false), Back and taps outside the dialog do not close it, so
        // one of the two buttons is the only way out.
        dialog = new AlertDialog.Builder(context)
                .setCancelable(false)
                .setTitle(ResourceProvider.INSTANCE.getString(R.string.my_force_update_dialog_title))
                .setMessage(String.format(ResourceProvider.INSTANCE.getString(R.string.my_force_update_dialog_text),
                        ByteFormatter.format(updateData.getSizeBytes(),
                                ByteFormatter.Format.SI)))
                .setPositiveButton(
                        ResourceProvider.INSTANCE.getString(R.string.my_force_update_dialog_yes),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                final Intent updateIntent = new Intent(context.getApplicationContext(), UpdaterActivity.class)
                                        .putExtra("update_file_url", updateData.getFileUrl())
                                        .putExtra("update_image_url", updateData.getImageUrl());

                                // start UpdaterActivity and finish all other activities
                                ForegroundActivityExecutor.INSTANCE.executeInActivity(new ForegroundActivityExecutor.Task() {
                                    @Override
                                    public void execute(Activity activity) {
                                        // The update screen is started before finishAffinity, so
                                        // it is launched from a live activity. finishAffinity then
                                        // finishes this activity and the activities below it in
                                        // the task that share its affinity, and the new
                                        // UpdaterActivity above them stays open.
                                        activity.startActivity(updateIntent);
                                        activity.finishAffinity();
                                    }
                                });
                            }
                        })
                .setNegativeButton(
                        ResourceProvider.INSTANCE.getString(R.string.my_force_update_dialog_no),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // System.exit(0) ends the whole process at once, without finishing
                                // the activities one by one.
                                System.exit(0);
                            }
                        })
                .create();
    }

    public void show() {
        dialog.show();
    }

    @Override
    public void cancel() {
        dialog.cancel();
    }

    @Override
    public void dismiss() {
        dialog.dismiss();
    }
}
