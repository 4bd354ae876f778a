package com.pelrirel.applock;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;

import com.pelrirel.applock.rec.RepeaterReceiver;

/**
 * Keeps the lock service alive: checks whether it runs, starts it, and arms a one-shot alarm that
 * wakes RepeaterReceiver, which checks the service again and arms the next alarm.
 */
public class BackgroundManager {

    /**
     * Period in ms between two RepeaterReceiver alarms.
     */
    private static final int ALARM_INTERVAL = 60000;
    private static final int ALARM_REQUEST_CODE = 999;
    private static BackgroundManager instance;
    private Context context;

    public static BackgroundManager getInstance() {
        if (instance == null) {
            instance = new BackgroundManager();
        }
        return instance;
    }

    /**
     * Keeps the application context, so a receiver's short-lived context is not held.
     */
    public BackgroundManager init(Context context) {
        this.context = context.getApplicationContext();
        return this;
    }

    public boolean isServiceRunning(Class<?> serviceClass) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : activityManager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * From O, a service started from the background must be a foreground service; lockServic
     * calls startForeground in onCreate.
     */
    public void startService(Class<?> serviceClass) {
        Intent intent = new Intent(context, serviceClass);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    /**
     * Same request code and intent on every call, so a new alarm replaces the pending one.
     */
    public void startAlarmManager() {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, RepeaterReceiver.class);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, ALARM_REQUEST_CODE, intent, PendingIntent.FLAG_IMMUTABLE);
        alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + ALARM_INTERVAL, pendingIntent);
    }
}
