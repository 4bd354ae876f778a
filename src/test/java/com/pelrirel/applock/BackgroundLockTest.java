/*
 * Runs the lock service in Robolectric against a faked foreground-app history. setUp stores the
 * PIN 1234, locks one package, grants overlay permission and registers a home activity. Tests then
 * bring packages to the front through toFront, which adds usage events with strictly increasing
 * times. Each test polls overlays(), the views the window manager shadow holds, through waitFor
 * until the service's timer thread has acted. toFront and SyncedUsageStats.queryEvents lock the
 * same class object, so the test thread never adds events while the timer thread is reading them.
 */
package com.pelrirel.applock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.pelrirel.applock.lo.PinLockView;
import com.pelrirel.applock.rec.RepeaterReceiver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowUsageStatsManager;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The lock service as the app starts it. Its timer polls usage events on a background thread and
 * showLockOverlay spins there until the home app is in front, so every test ends with home in front.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BackgroundLockTest.SyncedUsageStats.class)
public class BackgroundLockTest {
    private static final String LOCKED = "com.example.mail";
    private static final String HOME = "com.example.home";
    private Application app;
    private SharedPreferences prefs;
    /**
     * Stays null in tests that never create the service; tearDown destroys it only when it is set.
     */
    private ServiceController<lockServic> service;
    /**
     * Time of the last faked usage event, used so the next event is always later.
     */
    private long lastEvent;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = app.getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
        // commit writes synchronously, so the PIN is stored before the service is created.
        prefs.edit().putString("pin", "1234").commit();
        new SharedPreference().addLocked(app, LOCKED);
        ShadowSettings.setCanDrawOverlays(true);
        ResolveInfo home = new ResolveInfo();
        home.activityInfo = new ActivityInfo();
        home.activityInfo.packageName = HOME;
        home.activityInfo.name = HOME + ".Launcher";
        // Makes a query for the home activity resolve to the HOME package.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), home);
        toFront(HOME);
    }

    @After
    public void tearDown() {
        // A tick waiting in showLockOverlay ends only when home is in front.
        toFront(HOME);
        if (service != null) {
            service.destroy();
        }
    }

    @Test
    public void lockedAppGetsPinOverlayThatOnlyTheRightPinRemoves() {
        View overlay = lockedAppOverlay();
        assertNotNull(overlay.findViewById(R.id.pinBox0));
        // The wrong PIN 9999 must leave the overlay in place.
        press(overlay, R.id.button9, R.id.button9, R.id.button9, R.id.button9);
        assertEquals(1, overlays().size());
        press(overlay, R.id.button1, R.id.button2, R.id.button3, R.id.button4);
        assertTrue(overlays().isEmpty());
        // The default is true, so the check fails when the flag is missing as well as when it is
        // true.
        assertFalse(prefs.getBoolean(LOCKED + "screen", true));
    }

    @Test
    public void lockType1ShowsPatternOverlay() {
        // Lock type 1 selects the pattern overlay, so no PIN boxes may be present.
        prefs.edit().putInt("LockType", 1).commit();
        View overlay = lockedAppOverlay();
        assertNotNull(overlay.findViewById(R.id.lock_pattern_view2));
        assertNull(overlay.findViewById(R.id.pinBox0));
    }

    @Test
    public void withoutAFingerprintServiceBothOverlaysStillShow() {
        ShadowServiceManager.setServiceAvailability(Context.FINGERPRINT_SERVICE, false);
        assertNotNull(lockedAppOverlay().findViewById(R.id.pinBox0));
        // The first overlay must be gone before the lock type changes, so the size == 1 wait below
        // sees a newly made overlay.
        toFront(HOME);
        assertTrue(waitFor(() -> overlays().isEmpty()));
        prefs.edit().putInt("LockType", 1).commit();
        assertNotNull(lockedAppOverlay().findViewById(R.id.lock_pattern_view2));
    }

    @Test
    @Config(qualifiers = "land")
    public void landscapeOverlayStandsUprightOverTheWholeScreen() {
        // With the "land" qualifier the screen is wider than it is tall.
        WindowManager.LayoutParams window = (WindowManager.LayoutParams) lockedAppOverlay().getLayoutParams();
        DisplayMetrics screen = Resources.getSystem().getDisplayMetrics();
        // Pinned to portrait: the short side is its width, the long side and both bars its height.
        assertEquals(screen.heightPixels, window.width);
        assertTrue(window.height > screen.widthPixels);
    }

    @Test
    public void rightPinOnTheOverlayForThisAppOpensItsMainScreen() {
        // The service is built only to give PinLockView a context; the overlay belongs to this
        // app's own package.
        service = Robolectric.buildService(lockServic.class).create();
        RelativeLayout overlay = new RelativeLayout(service.get());
        new PinLockView(overlay, app.getPackageName(), service.get(), null);
        press(overlay, R.id.button1, R.id.button2, R.id.button3, R.id.button4);
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void unlockedAppGetsNoOverlay() {
        service = Robolectric.buildService(lockServic.class).create();
        // This package is not in the locked list.
        toFront("com.example.free");
        // The tick that saw the unlocked app stores it as the last app let through.
        assertTrue(waitFor(() -> "com.example.free".equals(prefs.getString("oldlok", ""))));
        assertTrue(overlays().isEmpty());
    }

    @Test
    public void homeKeyRemovesOverlayAndRecentAppsDoesNot() {
        // An overlay must be up before the system-dialog broadcasts are sent.
        lockedAppOverlay();
        // The "reason" extra picks the outcome: "recentapps" keeps the overlay, and "homekey"
        // below removes it.
        app.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "recentapps"));
        assertEquals(1, overlays().size());
        app.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey"));
        assertTrue(overlays().isEmpty());
    }

    @Test
    public void withScreenlockUnlockedAppStaysOpenUntilScreenOff() throws Exception {
        // With screenlock on, an app unlocked once stays open until the screen goes off.
        prefs.edit().putBoolean("screenlock", true).commit();
        press(lockedAppOverlay(), R.id.button1, R.id.button2, R.id.button3, R.id.button4);
        toFront(HOME);
        Thread.sleep(300); // the tick waiting in showLockOverlay sees home
        toFront(LOCKED);
        // Leaves the timer time to see LOCKED in front again; no overlay may come back.
        Thread.sleep(1000);
        assertTrue(overlays().isEmpty());

        // Turning the screen off must start ScreenOnService, which stops itself after setting
        // LOCKED's flag so the app is locked again.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(ScreenOnService.class.getName(), started.getComponent().getClassName());
        ScreenOnService screenOn = Robolectric.buildService(ScreenOnService.class, started).create().startCommand(0, 1).get();
        assertTrue(shadowOf(screenOn).isStoppedBySelf());
        assertTrue(prefs.getBoolean(LOCKED + "screen", false));
        assertTrue(waitFor(() -> overlays().size() == 1));
    }

    @Test
    public void newAppIsLockedOnlyWithAutolockOnAndAnUpdateIsNot() {
        service = Robolectric.buildService(lockServic.class).create();
        // The first add is a new install and is locked while autolock is at its default;
        // com.example.old carries EXTRA_REPLACING as an update and must stay unlocked.
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.new1")));
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.old"))
                .putExtra(Intent.EXTRA_REPLACING, true));
        shadowOf(Looper.getMainLooper()).idle();
        // With autolock off, the next install must not be locked.
        prefs.edit().putBoolean("autolock", false).commit();
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.new2")));
        shadowOf(Looper.getMainLooper()).idle();
        List<String> locked = new SharedPreference().getLocked(app);
        assertTrue(locked.contains("com.example.new1"));
        assertFalse(locked.contains("com.example.new2"));
        assertFalse(locked.contains("com.example.old"));
    }

    @Test
    public void bootAndAlarmStartServiceOnlyWhenNotRunning() {
        // Boot must start the service and schedule an alarm aimed at RepeaterReceiver.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(lockServic.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(RepeaterReceiver.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());

        // Reporting the service as already running means the fired alarm must not start it again.
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, lockServic.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setServices(Collections.singletonList(running));
        alarms.fireAlarm(alarm);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedService());
        // RepeaterReceiver arms the next alarm.
        assertEquals(1, alarms.getScheduledAlarms().size());
    }

    @Test
    public void serviceRestartedOnDestroyCoversLockedAppOnce() throws Exception {
        prefs.edit().putBoolean("screenlock", true).commit();
        // Destroying the service must post a restart of it.
        Robolectric.buildService(lockServic.class).create().destroy();
        shadowOf(Looper.getMainLooper()).idle();
        // onDestroy asks RepeaterReceiver to start the service again; the old timer must be gone.
        Intent restart = shadowOf(app).getNextStartedService();
        assertEquals(lockServic.class.getName(), restart.getComponent().getClassName());
        service = Robolectric.buildService(lockServic.class, restart).create();
        lockedAppOverlay();
        // After the wait, the count must still be exactly one overlay.
        Thread.sleep(600);
        assertEquals(1, overlays().size());
    }

    /**
     * Creates the service on first use, then brings LOCKED to the front and waits for exactly one
     * overlay.
     */
    private View lockedAppOverlay() {
        if (service == null) {
            service = Robolectric.buildService(lockServic.class).create();
        }
        toFront(LOCKED);
        assertTrue(waitFor(() -> overlays().size() == 1));
        return overlays().get(0);
    }

    private void toFront(String packageName) {
        // Taking the max keeps times strictly increasing even within one millisecond: two calls at
        // 1000 ms give 1000 and 1001, so the newest event is always the latest one added.
        lastEvent = Math.max(System.currentTimeMillis(), lastEvent + 1);
        synchronized (SyncedUsageStats.class) {
            shadowOf((UsageStatsManager) app.getSystemService(Context.USAGE_STATS_SERVICE))
                    .addEvent(packageName, lastEvent, UsageEvents.Event.MOVE_TO_FOREGROUND);
        }
    }

    /** The stock shadow's event map is not safe to read on the timer thread while a test adds. */
    @Implements(UsageStatsManager.class)
    public static class SyncedUsageStats extends ShadowUsageStatsManager {
        @Implementation
        @Override
        protected UsageEvents queryEvents(long beginTime, long endTime) {
            // Holds the same lock toFront holds while it adds an event.
            synchronized (SyncedUsageStats.class) {
                return super.queryEvents(beginTime, endTime);
            }
        }
    }

    private List<View> overlays() {
        // Idling first applies any view adds or removes posted to the main looper before the list
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
        WindowManager wm = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        return ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews();
    }

    private void press(View overlay, int... buttons) {
        for (int id : buttons) {
            overlay.findViewById(id).performClick();
        }
        // A single idle after all clicks runs the work the clicks posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until done, for at most 5 s. */
    private static boolean waitFor(BooleanSupplier done) {
        // Polls every 20 ms until the 5000 ms deadline, about 250 checks; false means the
        // condition never held, so the caller's assertTrue fails.
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt fails the test instead of being swallowed.
                throw new AssertionError(e);
            }
        }
        return false;
    }
}
