package com.pelrirel.applock;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;

/**
 * Fingerprint unlock for the app's own PIN screen (PinWithFingerprint). Key, cipher and listening
 * are those of FingerprintHandler; a recognised finger does what the right PIN does there.
 */
@TargetApi(Build.VERSION_CODES.M)
public class FingerprintHandlerActivity extends FingerprintHandler {

    private final Activity activity;

    public FingerprintHandlerActivity(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
        Intent intent = new Intent(activity.getApplicationContext(), MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
        activity.finish();
        activity.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }
}
