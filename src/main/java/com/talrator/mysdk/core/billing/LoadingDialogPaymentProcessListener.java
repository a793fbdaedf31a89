/*
 * Shows a full-screen loading overlay over the foreground activity while a payment runs, and
 * removes it when the payment ends. onStart captures the foreground activity and inflates the
 * overlay on that activity's UI thread. onFinish posts the removal to the same activity and then
 * drops its reference. The inflated view is kept in a holder shared by both steps, so onFinish
 * must follow onStart on the same instance.
 */
package com.talrator.mysdk.core.billing;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.talrator.mysdk.core.R;
import com.talrator.mysdk.core.app.ForegroundActivityExecutor;
import com.talrator.mysdk.core.log.LogTag;
import com.talrator.mysdk.core.log.Logger;

public class LoadingDialogPaymentProcessListener implements PaymentProcessListener {

    private static final Logger logger = Logger.getLogger(LoadingDialogPaymentProcessListener.class);

    /**
     * Holds the overlay view between onStart and onFinish. It is null before the overlay is added
     * and after it is removed, and onFinish skips removal while it is null.
     */
    private final ObjectHolder<View> viewObjectHolder = new ObjectHolder<>(null);

    private Activity activity;

    @Override
    public void onStart() {
        // If no activity is in the foreground, nothing is shown, and the later onFinish does
        // nothing either.
        activity = ForegroundActivityExecutor.INSTANCE.getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setLoadingDialog();
                }
            });

        }
    }

    private void setLoadingDialog() {
        if (activity != null) {
            try {
                View view = LayoutInflater.from(activity)
                        .inflate(R.layout.my_loading_dialog, null, false);
                viewObjectHolder.setObj(view);
                // addContentView adds the view beside the activity's existing content at full
                // width and height, so it covers the screen instead of replacing the layout.
                activity.addContentView(view, new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

            } catch (Exception e) {
                logger.e(LogTag.COMMON, "Failed to set loading dialog: " + e.toString());
            }
        }
    }


    @Override
    public void onFinish() {
        if (activity != null) {
            // Make sure to run UI task in the UI thread
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (viewObjectHolder.getObj() != null) {
                            View obj = viewObjectHolder.getObj();
                            ViewGroup parent = (ViewGroup) obj.getParent();
                            parent.removeView(obj);
                            viewObjectHolder.setObj(null);
                        }
                    } catch (Exception e) {
                        logger.e(LogTag.COMMON, "Failed to finish loading dialog: " + e.toString());
                    }
                }
            });
        }
        // This field is cleared right after the removal is posted, because the posted task reads
        // only the holder and not this field.
        activity = null;
    }

    private static class ObjectHolder<T> {
        private T obj;

        public ObjectHolder(T obj) {
            this.obj = obj;
        }

        public T getObj() {
            return obj;
        }

        public void setObj(T obj) {
            this.obj = obj;
        }
    }

}
