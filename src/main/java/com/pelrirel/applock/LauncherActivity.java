/*
 * Reads the stored credentials and lock settings once, starts the chosen screen and finishes
 * itself so Back does not return here.
 */
package com.pelrirel.applock;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.pelrirel.applock.lo.Pattern;
import com.pelrirel.applock.lo.Pin;
import com.pelrirel.applock.lo.PinWithFingerprint;
import com.pelrirel.applock.lo.view.SetPinActivitySample;

/**
 * The app's start: PIN setup until a PIN or pattern is stored, then this app's own lock screen.
 */
public class LauncherActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences pref = getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
        Intent intent;
        // Setup opens only when neither a PIN nor a pattern hash is stored.
        if (pref.getString("pin", null) == null && pref.getString("pass", null) == null) {
            intent = new Intent(this, SetPinActivitySample.class);
        } else {
            // LockType defaults to 6, so any value but 1 takes the PIN path; fp defaults to true,
            // so the fingerprint PIN screen is the default.
            if (pref.getInt("LockType", 6) == 1) {
                intent = new Intent(this, Pattern.class);
            } else if (pref.getBoolean("fp", true)) {
                intent = new Intent(this, PinWithFingerprint.class);
            } else {
                intent = new Intent(this, Pin.class);
            }
            // Tells the lock screen that the package it unlocks is this app itself.
            intent.putExtra("pkgname", getPackageName());
        }
        startActivity(intent);
        finish();
    }
}
