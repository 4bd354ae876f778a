/*
 * Exercises MainActivity: the app list loaded in an AsyncTask, its search filter and lock toggles,
 * the settings tab, the menu and the permission prompts shown at start. Each test registers
 * launchable apps and access states with shadows before building the activity, because the
 * activity reads them while starting. Background loading is controlled through
 * ShadowPausedAsyncTask, which either runs the work inline or captures it so a test chooses when
 * it runs. Checks then idle the main looper so that posted results reach the views.
 */
package com.pelrirel.applock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.pelrirel.applock.wa.WallpapeActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSettings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);

    /**
     * Usage access and overlay permission are both granted by default, so start() finds nothing to
     * ask for; the last test takes each one away in turn.
     */
    @Before
    public void grantAccess() {
        usageAccess(AppOpsManager.MODE_ALLOWED);
        ShadowSettings.setCanDrawOverlays(true);
    }

    private void usageAccess(int mode) {
        // Sets the usage-stats app op for this app's own uid and package, the access that the
        // permission test shows MainActivity asks for.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.getPackageName(), mode);
    }

    private void addLaunchableApp(String pkg, String label) {
        ComponentName component = new ComponentName(pkg, pkg + ".Main");
        // Registers an activity with a fixed label; the launcher filter added below is what lets a
        // query for launchable apps find it.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(component).nonLocalizedLabel = label;
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(component, filter);
    }

    private MainActivity start() {
        // the app list loads in an AsyncTask: run its background part in place
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Delivers the load's result, which AsyncTask posts back to the main thread.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Names shown by the list's rows, after the background load has finished. */
    private static List<String> rows(RecyclerView list) {
        shadowOf(Looper.getMainLooper()).idle();
        // RecyclerView creates row views only during layout, so the list is measured and laid out
        // on a fixed screen size before its children are read.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.app_name_tv)).getText().toString());
        }
        return names;
    }

    @Test
    public void listsAppsFiltersByNameAndTogglesLock() {
        addLaunchableApp("com.example.maps", "Maps");
        addLaunchableApp("com.example.notes", "Notes");
        MainActivity activity = start();
        RecyclerView list = activity.findViewById(R.id.recyclerViewAppLockList);
        assertEquals(Arrays.asList("Maps", "Notes"), rows(list));

        SearchView search = (SearchView) ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu()
                .findItem(R.id.menu_search).getActionView();
        // The query "NOT" matches "Notes", so filtering ignores case; an empty query brings back
        // the whole list.
        search.setQuery("NOT", false);
        assertEquals(Arrays.asList("Notes"), rows(list));
        search.setQuery("", false);
        assertEquals(Arrays.asList("Maps", "Notes"), rows(list));

        // The "lv" view in a row toggles that row's package in the locked list kept by
        // SharedPreference: the first click adds it and the second removes it.
        list.getChildAt(0).findViewById(R.id.lv).performClick();
        assertEquals(Arrays.asList("com.example.maps"), new SharedPreference().getLocked(app));
        list.getChildAt(0).findViewById(R.id.lv).performClick();
        assertFalse(new SharedPreference().getLocked(app).contains("com.example.maps"));
    }

    @Test
    public void appRowsReachTheShownListOnlyOnTheMainThread() {
        addLaunchableApp("com.example.maps", "Maps");
        List<Runnable> load = new ArrayList<>();
        // Background parts are collected instead of run, so the test decides when the load
        // happens.
        ShadowPausedAsyncTask.overrideExecutor(load::add);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.recyclerViewAppLockList);
        load.get(0).run(); // the background part; its result waits for the main looper
        // Running the background part alone leaves the adapter empty; its rows reach the list only
        // once the main looper runs the posted result.
        assertEquals(0, list.getAdapter().getItemCount());
        assertEquals(Arrays.asList("Maps"), rows(list));
    }

    @Test
    public void leavingTheScreenWhileAppsLoadEndsQuietly() {
        addLaunchableApp("com.example.maps", "Maps");
        List<Runnable> load = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(load::add);
        // The activity is destroyed before its load runs; the test passes as long as delivering
        // the late result to a destroyed screen throws nothing.
        Robolectric.buildActivity(MainActivity.class).setup().pause().stop().destroy();
        load.get(0).run();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void rateWithoutAStoreAppKeepsTheSettingsOpen() {
        MainActivity activity = start();
        activity.findViewById(R.id.tab_settings).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // With activity checks on, starting an intent that no registered activity resolves throws
        // ActivityNotFoundException; the test passes only if the rate action handles that.
        shadowOf(app).checkActivities(true);
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        menu.performIdentifierAction(R.id.rate, 0);
    }

    @Test
    public void settingsStoreSwitchesAndPatternLockType() {
        MainActivity activity = start();
        activity.findViewById(R.id.tab_settings).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(R.id.sound).performClick();
        // Each default is the opposite of the expected value, so each assertion can pass only if a
        // value was written: sound becomes true, autolock false, and LockType 1 instead of the
        // marker 6.
        assertTrue(prefs.getBoolean("sound", false));
        activity.findViewById(R.id.autolock).performClick();
        assertFalse(prefs.getBoolean("autolock", true));
        activity.findViewById(R.id.first).performClick();
        assertEquals(1, prefs.getInt("LockType", 6));
    }

    @Test
    public void menuOpensLockBackgroundPicker() {
        MainActivity activity = start();
        shadowOf(activity).clickMenuItem(R.id.wallpaper);
        assertEquals(WallpapeActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void asksForMissingAccessOneAtATimeAndStartsTheService() {
        // Usage access is refused while overlay permission stays granted from setup.
        usageAccess(AppOpsManager.MODE_IGNORED);
        ShadowActivity shadow = shadowOf(start());
        // getNextStartedActivity gives the most recent first: the hint laid over the settings screen
        assertEquals(trans.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, shadow.getNextStartedActivity().getAction());
        // Only those two screens are started, yet the lock service is started anyway.
        assertNull(shadow.getNextStartedActivity());
        assertEquals(lockServic.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());

        usageAccess(AppOpsManager.MODE_ALLOWED);
        // Now only overlay permission is missing; a fresh activity asks for it the same way, with
        // the hint first.
        ShadowSettings.setCanDrawOverlays(false);
        shadow = shadowOf(start());
        assertEquals(trans2.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
        Intent overlay = shadow.getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, overlay.getAction());
        // The overlay request names this app's package in a package: URI.
        assertEquals("package:com.pelrirel.applock", overlay.getDataString());

        ShadowSettings.setCanDrawOverlays(true);
        assertNull(shadowOf(start()).getNextStartedActivity());
    }
}
