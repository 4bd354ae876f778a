package com.pelrirel.applock;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;

import java.util.ArrayList;

/**
 * Started by ScreenOnOffReciever when the screen goes off. Unlocking sets "<package>screen" to
 * false, and with "screenlock" on lockServic lets such an app through; this sets the flag back to
 * true for every locked app, so each one locks again after the screen was off.
 */
public class ScreenOnService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        SharedPreferences prefs = getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // A null locked list counts as nothing locked.
        ArrayList<String> lockedItem = new SharedPreference().getLocked(getApplicationContext());
        if (lockedItem != null) {
            for (String packageName : lockedItem) {
                editor.putBoolean(packageName + "screen", true);
            }
        }
        editor.commit();
        stopSelf();
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
