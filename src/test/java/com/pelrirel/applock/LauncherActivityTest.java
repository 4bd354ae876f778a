/*
 * Checks which screen LauncherActivity starts, depending on what the preferences file
 * "MyPreferences" holds. Each test seeds the preferences, runs the launcher once and reads the
 * intent it started. The fresh-install case relies on the runner giving each test empty
 * preferences.
 */
package com.pelrirel.applock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.pelrirel.applock.lo.Pattern;
import com.pelrirel.applock.lo.Pin;
import com.pelrirel.applock.lo.view.SetPinActivitySample;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {

    private final SharedPreferences prefs = RuntimeEnvironment.getApplication()
            .getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);

    /**
     * Runs the launcher through create, start and resume. It requires the launcher to be finishing
     * and returns the intent it started, or null when it started none.
     */
    private Intent launch() {
        Activity activity = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        assertTrue(activity.isFinishing());
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void freshInstallOpensPinSetup() {
        assertEquals(SetPinActivitySample.class.getName(), launch().getComponent().getClassName());
    }

    @Test
    public void storedPinWithFingerprintOffOpensPinForThisApp() {
        // commit writes at once, so the values are in place before the launcher reads them.
        prefs.edit().putString("pin", "1234").putBoolean("fp", false).commit();
        Intent next = launch();
        assertEquals(Pin.class.getName(), next.getComponent().getClassName());
        assertEquals("com.pelrirel.applock", next.getStringExtra("pkgname"));
    }

    @Test
    public void storedPatternOpensPattern() {
        // No pin is stored here, so LockType 1 together with a stored "pass" is what has to select
        // the pattern screen.
        prefs.edit().putString("pass", "ab12").putInt("LockType", 1).commit();
        assertEquals(Pattern.class.getName(), launch().getComponent().getClassName());
    }
}
