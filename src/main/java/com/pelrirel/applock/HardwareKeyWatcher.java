/*
 * Listens for the system broadcast that closes system dialogs and turns its "reason" extra into
 * calls on one listener. The listener must be set first, since that call also creates the
 * receiver. startWatch then registers the receiver on the given context and stopWatch unregisters
 * it, so the two are meant to be paired.
 */
package com.pelrirel.applock;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

/**
 * Reports Home and Recent apps presses, which the system announces as ACTION_CLOSE_SYSTEM_DIALOGS
 * with the key in the "reason" extra.
 */
public class HardwareKeyWatcher {

    private static final String SYSTEM_DIALOG_REASON_KEY = "reason";
    private static final String SYSTEM_DIALOG_REASON_HOME_KEY = "homekey";
    private static final String SYSTEM_DIALOG_REASON_RECENT_APPS = "recentapps";

    private Context mContext;
    private IntentFilter mFilter;
    private OnHardwareKeysPressedListener mListener;
    private InnerReceiver mReceiver;

    public interface OnHardwareKeysPressedListener {
        void onHomePressed();

        void onRecentAppsPressed();
    }

    public HardwareKeyWatcher(Context context) {
        mContext = context;
        mFilter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
    }

    public void setOnHardwareKeysPressedListener(OnHardwareKeysPressedListener listener) {
        mListener = listener;
        // Each call makes a fresh receiver, so stopWatch only unregisters the one made by the
        // latest call.
        mReceiver = new InnerReceiver();
    }

    /**
     * Does nothing until a listener is set.
     */
    public void startWatch() {
        if (mReceiver != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // From O the overload with receiver flags is used, registering the receiver as
                // exported.
                mContext.registerReceiver(mReceiver, mFilter, Context.RECEIVER_EXPORTED);
            } else {
                mContext.registerReceiver(mReceiver, mFilter);
            }
        }
    }

    public void stopWatch() {
        if (mReceiver != null) {
            // unregisterReceiver throws IllegalArgumentException for a receiver that was never
            // registered, so this needs a prior startWatch.
            mContext.unregisterReceiver(mReceiver);
        }
    }

    class InnerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String reason = intent.getStringExtra(SYSTEM_DIALOG_REASON_KEY);
            // Any other reason, a missing extra, or no listener leaves the broadcast unanswered.
            if (reason != null && mListener != null) {
                if (reason.equals(SYSTEM_DIALOG_REASON_HOME_KEY)) {
                    mListener.onHomePressed();
                } else if (reason.equals(SYSTEM_DIALOG_REASON_RECENT_APPS)) {
                    mListener.onRecentAppsPressed();
                }
            }
        }
    }
}
