/*
 * Runs as a sticky foreground service that polls which app is in the foreground on a timer and
 * covers a locked app with a full-screen PIN or pattern overlay. Each tick reads the foreground
 * package from usage events, or from the running-task list before Lollipop. It tests that package
 * against the stored locked list and the system UI and installer checks, and records an app it
 * lets through under "oldlok" so later ticks skip it. The overlay is built and added on the main
 * thread, while the timer thread waits for the home app and then posts its removal. Alarms and a
 * broadcast re-arm the service when its task is removed or it is destroyed.
 */
package com.pelrirel.applock;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import androidx.core.app.NotificationCompat;

import com.pelrirel.applock.lo.PatternLockView;
import com.pelrirel.applock.lo.PinLockView;
import com.pelrirel.applock.rec.BootReciver;
import com.pelrirel.applock.rec.NewAppAddReceiver;
import com.pelrirel.applock.rec.RepeaterReceiver;
import com.pelrirel.applock.rec.ScreenOnOffReciever;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class lockServic extends Service {

    private SharedPreference sharedPreference;
    private BroadcastReceiver screenOnOffReciever;
    private BroadcastReceiver newAppAddReceiver;
    private BroadcastReceiver bootReceiver;
    /**
     * Single background thread that runs the polling task from lockCheck; onDestroy cancels it.
     */
    private Timer timer = new Timer();
    /**
     * Foreground package from the latest tick; isSystemUiForeground and
     * isPackageInstallerForeground read this field rather than taking a parameter.
     */
    private String currentPackage = "";
    private SharedPreferences prefs;
    private SharedPreferences.Editor editor;
    /**
     * Written on the main thread by showLockOverlay and read by the removal runnable and the Home
     * key listener; each new overlay replaces the references to the previous one.
     */
    private WindowManager.LayoutParams params;
    private WindowManager windowManager;
    private RelativeLayout overlayLayout;
    /**
     * Polling period in milliseconds passed to timer.schedule; onCreate lowers it to 200 on
     * Lollipop and later, so it must be set before lockCheck runs.
     */
    private int time = 500;
    private HardwareKeyWatcher mHardwareKeyWatcher;

    @Override
    public void onCreate() {
        super.onCreate();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            time = 200;
        }
        prefs = getApplication().getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
        editor = prefs.edit();
        sharedPreference = new SharedPreference();
        // Goes foreground before polling starts; the notification id 121 is reused when onDestroy
        // cancels it.
        showForegroundNotification();
        // Starts the polling task 10 ms from now.
        lockCheck();
        IntentFilter intentFilter = new IntentFilter("android.intent.action.SCREEN_ON");
        intentFilter.addAction("android.intent.action.SCREEN_OFF");
        screenOnOffReciever = new ScreenOnOffReciever();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            registerReceiver(screenOnOffReciever, intentFilter, RECEIVER_EXPORTED);
        } else {
            registerReceiver(screenOnOffReciever, intentFilter);
        }
        IntentFilter intentFilter2 = new IntentFilter(Intent.ACTION_BOOT_COMPLETED);
        intentFilter2.addAction("android.intent.action.PACKAGE_RESTARTED");
        intentFilter2.addAction(Intent.ACTION_PACKAGE_REPLACED);
        bootReceiver = new BootReciver();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            registerReceiver(bootReceiver, intentFilter2, RECEIVER_EXPORTED);
        } else {
            registerReceiver(bootReceiver, intentFilter2);
        }
        IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
        filter.addDataScheme("package");
        newAppAddReceiver = new NewAppAddReceiver();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            registerReceiver(newAppAddReceiver, filter, RECEIVER_EXPORTED);
        } else {
            registerReceiver(newAppAddReceiver, filter);
        }
        mHardwareKeyWatcher = new HardwareKeyWatcher(this);
        // Pressing Home removes the current overlay at once instead of waiting for the polling
        // thread; removeView throws if the view is not attached, and the empty catch absorbs that.
        mHardwareKeyWatcher.setOnHardwareKeysPressedListener(new HardwareKeyWatcher.OnHardwareKeysPressedListener() {
            @Override
            public void onHomePressed() {
                try {
                    if (windowManager != null) {
                        windowManager.removeView(overlayLayout);
                    } else {
                        windowManager = null;
                    }
                } catch (Exception e) {
                }
            }

            @Override
            public void onRecentAppsPressed() {
            }
        });
        mHardwareKeyWatcher.startWatch();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        timer.cancel();
        unregisterReceiver(screenOnOffReciever);
        unregisterReceiver(newAppAddReceiver);
        unregisterReceiver(bootReceiver);
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(121);
        // Sends an explicit broadcast to RepeaterReceiver as the service stops.
        sendBroadcast(new Intent(this, RepeaterReceiver.class));
        mHardwareKeyWatcher.stopWatch();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after killing it for memory.
        return START_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        Intent restartServiceIntent = new Intent(getApplicationContext(), this.getClass());
        restartServiceIntent.setPackage(getPackageName());
        ((AlarmManager) getApplicationContext().getSystemService(ALARM_SERVICE)).set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + 5000, PendingIntent.getService(getApplicationContext(), 54321, restartServiceIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE));
        ((AlarmManager) getSystemService(ALARM_SERVICE)).set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 10000, PendingIntent.getService(this, 124, new Intent(getApplicationContext(), this.getClass()), PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE));
    }

    /**
     * Timer tasks run on one background thread. A tick blocked in showLockOverlay delays all later
     * ticks.
     */
    private void lockCheck() {
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Each tick re-arms a one-shot alarm to BootReciver 60 seconds ahead; the same
                // request code and intent give the same PendingIntent, so setting it again
                // replaces the pending alarm and it fires only if ticks stop for a minute.
                AlarmManager manager = (AlarmManager) getApplicationContext().getSystemService(ALARM_SERVICE);
                int interval = 60000;

                Intent inte = new Intent(getApplicationContext(), BootReciver.class);
                PendingIntent pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 5333, inte, PendingIntent.FLAG_IMMUTABLE);
                manager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + interval, pendingIntent);
                // Locking stays on unless "on" is stored as false.
                if (prefs.getBoolean("on", true)) {
                    currentPackage = getForegroundPackage();
                    // A package counts as locked if it is in the locked list, or is the system UI
                    // or an installer while those options are on; both checks rely on
                    // currentPackage being assigned just above.
                    boolean isLocked = checkLockedItem(currentPackage) || isSystemUiForeground() || isPackageInstallerForeground();
                    // Skips this app itself and the package stored as "oldlok" ("abc" when unset).
                    // Example: once an unlocked app X is seen, oldlok becomes X and later ticks
                    // with X in front do nothing.
                    if (!(currentPackage.equals(getPackageName()) || currentPackage.equals(prefs.getString("oldlok", "abc")))) {
                        if (!isLocked) {
                            editor.putString("oldlok", currentPackage);
                            editor.commit();
                        } else {
                            // With "screenlock" on, oldlok is not updated for a locked app, and
                            // the app is not challenged at all when its "<package>screen" flag is
                            // false; the flag defaults to true.
                            if (prefs.getBoolean("screenlock", false)) {
                                if (!prefs.getBoolean(currentPackage + "screen", true)) {
                                    return;
                                }
                            } else {
                                editor.putString("oldlok", currentPackage);
                                editor.commit();
                            }
                            // Returns only after the home app is foreground and the removal has
                            // been posted.
                            showLockOverlay(currentPackage);
                        }
                    }
                }
            }
        }, 10, time);
    }

    /**
     * True only when the stored locked list exists and contains packageName; a null list means
     * nothing is locked.
     */
    public boolean checkLockedItem(String packageName) {
        ArrayList<String> lockedItem = sharedPreference.getLocked(getApplicationContext());
        return lockedItem != null && lockedItem.contains(packageName);
    }

    /**
     * Returns the package of the last MOVE_TO_FOREGROUND event between 30 seconds ago and 10
     * seconds ahead, or an empty string when no such event exists.
     */
    public String getForegroundPackage() {
        String foreGroundEvent = "";
        String currentApp = "";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            long ts = System.currentTimeMillis();
            UsageEvents.Event event = new UsageEvents.Event();
            UsageStatsManager usageStatsManager = (UsageStatsManager) getSystemService(Context.USAGE_STATS_SERVICE);
            UsageEvents usageEvents = usageStatsManager.queryEvents(ts - 30000L, System.currentTimeMillis() + 10000);
            while (usageEvents.hasNextEvent()) {
                usageEvents.getNextEvent(event);
                // The loop keeps overwriting, so the latest event in the returned order wins.
                if (event.getEventType() == UsageEvents.Event.MOVE_TO_FOREGROUND) {
                    foreGroundEvent = event.getPackageName();
                }
            }
            if (!TextUtils.isEmpty(foreGroundEvent)) {
                currentApp = foreGroundEvent;
            }
        } else {
            ActivityManager activityManager = (ActivityManager) this.getSystemService(Context.ACTIVITY_SERVICE);
            // Before Lollipop the top activity of the most recent running task is used.
            currentApp = activityManager.getRunningTasks(1).get(0).topActivity.getPackageName();
        }
        return currentApp;
    }

    private int getScreenWidth() {
        return Resources.getSystem().getDisplayMetrics().widthPixels;
    }

    private int getScreenHeight() {
        return Resources.getSystem().getDisplayMetrics().heightPixels;
    }

    /**
     * Looks up the platform status_bar_height dimension in pixels; returns 0 when the resource id
     * is not found.
     */
    public int getStatusBarHeight() {
        int result = 0;
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    /**
     * Posts the overlay build to the main thread, spins on the calling thread until the home app
     * is foreground, then posts removal. It must run off the main thread, or the posted build
     * cannot run while the loop spins.
     */
    public void showLockOverlay(final String packageName) {
        try {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    params = new WindowManager.LayoutParams();
                    windowManager = ((WindowManager) getSystemService(Context.WINDOW_SERVICE));
                    int layoutParamsType = 0;
                    // From O on, overlay windows must use TYPE_APPLICATION_OVERLAY; earlier
                    // releases use TYPE_PHONE with the same flags.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        layoutParamsType = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
                        params = new WindowManager.LayoutParams(layoutParamsType, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                                | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS | WindowManager.LayoutParams.FLAG_FULLSCREEN
                                | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD, PixelFormat.TRANSLUCENT);
                    } else {
                        layoutParamsType = WindowManager.LayoutParams.TYPE_PHONE;
                        params = new WindowManager.LayoutParams(layoutParamsType, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                                | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS | WindowManager.LayoutParams.FLAG_FULLSCREEN
                                | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD, PixelFormat.TRANSLUCENT);
                    }
                    params.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                    // In landscape, width and height are swapped so the window keeps the forced
                    // portrait shape, and the bar heights are added to the long side so the bars
                    // are covered. Example: 2000x1000 metrics with a 60 px status bar and a 120 px
                    // navigation bar give a window 1000 wide and 2180 high.
                    if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                        params.width = getScreenHeight();
                        params.height = getScreenWidth() + getNavigationBarHeight() + getStatusBarHeight();
                    } else {
                        params.height = getScreenHeight() + getNavigationBarHeight() + getStatusBarHeight();
                        params.width = getScreenWidth();
                    }
                    params.gravity = Gravity.CENTER;
                    overlayLayout = new RelativeLayout(lockServic.this);
                    overlayLayout.setFitsSystemWindows(false);
                    // LockType 1 selects the pattern view; any other value, including the default
                    // 6, selects the PIN view; both receive the layout and the window manager.
                    if (prefs.getInt("LockType", 6) == 1) {
                        new PatternLockView(overlayLayout, packageName, lockServic.this, windowManager);
                    } else {
                        new PinLockView(overlayLayout, packageName, lockServic.this, windowManager);
                    }
                    // On Marshmallow and later without overlay permission nothing is added, yet
                    // the caller still waits for the home screen.
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1 && !Settings.canDrawOverlays(lockServic.this)) {
                        // Draw nothing
                    } else {
                        // Add layout to window manager
                        windowManager.addView(overlayLayout, params);
                    }
                }
            });
            // Wait until the user is back on the home screen
            while (!getForegroundPackage().equals(getHomePackageName())) {
            }
            // If the view was never added, removeView throws and the exception is ignored.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (windowManager != null) {
                            windowManager.removeView(overlayLayout);
                        } else {
                            windowManager = null;
                        }
                    } catch (Exception ignored) {
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Package of the activity that resolves the default HOME intent. The wait loop in showLockOverlay
     * compares against this.
     */
    String getHomePackageName() {
        final Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        final ResolveInfo res = getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
        return res.activityInfo.packageName;
    }

    /**
     * Same lookup as getStatusBarHeight but through the application context's resources; 0 when
     * navigation_bar_height is absent.
     */
    int getNavigationBarHeight() {
        Resources resources = MyApplication.getAppContext().getResources();
        int resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android");
        if (resourceId > 0) {
            return resources.getDimensionPixelSize(resourceId);
        }
        return 0;
    }

    /**
     * On Lollipop and later posts an ongoing notification with id 121 that opens LauncherActivity
     * when tapped, and makes the service foreground with it. From O on, a low-importance channel
     * "CHANNEL_131" is created first; below O the channel id has no effect. Before Lollipop
     * nothing is posted.
     */
    void showForegroundNotification() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            final NotificationManager notificationManager = (NotificationManager)
                    getSystemService(Context.NOTIFICATION_SERVICE);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                String CHANNEL_ID = "CHANNEL_131";
                NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, getResources().getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW);
                notificationChannel.setShowBadge(false);
                notificationManager.createNotificationChannel(notificationChannel);
                NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID);
                builder.setOngoing(true)
                        .setAutoCancel(false)
                        .setContentTitle(getString(R.string.app_name))
                        .setContentText(getString(R.string.ppfg))
                        .setContentIntent(PendingIntent.getActivity(getApplicationContext(), 0,
                                new Intent(getApplicationContext(), LauncherActivity.class),
                                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
                builder.setSmallIcon(R.drawable.locked);
                builder.setColor(getResources().getColor(R.color.colorAccent));
                notificationManager.notify(121, builder.build());
                startForeground(121, builder.build());
            } else {
                NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "CHANNEL_131");
                builder.setOngoing(true)
                        .setAutoCancel(false)
                        .setContentTitle(getString(R.string.app_name))
                        .setContentText(getString(R.string.ppfg))
                        .setContentIntent(PendingIntent.getActivity(getApplicationContext(), 0,
                                new Intent(getApplicationContext(), LauncherActivity.class),
                                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
                builder.setSmallIcon(R.drawable.locked);
                builder.setColor(getResources().getColor(R.color.colorAccent));
                notificationManager.notify(121, builder.build());
                startForeground(121, builder.build());

            }
        }

    }

    /**
     * True only when "rt" is on (default true) and the system UI is in front, so the caller locks
     * it.
     */
    boolean isSystemUiForeground() {
        if (prefs.getBoolean("rt", true)) {
            return (currentPackage.equals("com.android.systemui"));
        }
        return false;
    }

    /**
     * When "unistall" is on (default true), reports true for the platform package installer and
     * several device-maker security or settings packages, which the caller then locks like any
     * locked app.
     */
    boolean isPackageInstallerForeground() {
        if (!prefs.getBoolean("unistall", true)) {
            return false;
        }
        return (currentPackage.equals("com.google.android.packageinstaller")
                || currentPackage.equals("com.android.packageinstaller")
                || currentPackage.equals("com.miui.securitycenter")
                || currentPackage.equals("com.coloros.safecenter")
                || currentPackage.equals("com.vivo.permissionmanager")
                || currentPackage.equals("com.letv.android.letvsafe")
                || currentPackage.equals("com.huawei.systemmanager"));
    }
}
