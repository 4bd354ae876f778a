/*
 * Drives the lock setup and unlock screens through their real layouts, checking what each writes
 * to "MyPreferences" and which screen it opens next. Keypad presses are view clicks, and patterns
 * are synthetic touch drags over LockPatternView. Both helpers idle the main looper afterwards so
 * that posted results arrive before the asserts. setUp must run first: it installs the in-memory
 * keystore provider that the fingerprint screen needs, and it makes AsyncTask work run inline.
 */
package com.pelrirel.applock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.TextView;

import com.pelrirel.applock.lo.Pattern;
import com.pelrirel.applock.lo.Pin;
import com.pelrirel.applock.lo.PinWithFingerprint;
import com.pelrirel.applock.lo.view.InsertPatternActivity;
import com.pelrirel.applock.lo.view.LockPatternView;
import com.pelrirel.applock.lo.view.SetPinActivitySample;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowKeyguardManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import keystore.AndroidKeyStoreProvider;

@RunWith(RobolectricTestRunner.class)
public class LockSetupTest {

    /** SHA-1 of the bytes 0, 1, 2, 5: the top row, then down to the middle right. */
    private static final String TOP_ROW_DOWN = "101b2a675e9fb9546336d5b9ef70418b594184f4";

    private Application app;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        AndroidKeyStoreProvider.install();
        // The keypad-locking AsyncTasks run in place; their results wait on the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        app = RuntimeEnvironment.getApplication();
        prefs = app.getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
    }

    /** Starts a screen as LauncherActivity does, for the app itself. */
    private <T extends Activity> T start(Class<T> type) {
        // The "pkgname" extra names the app to unlock; here it is this app's own package.
        Intent intent = new Intent(app, type).putExtra("pkgname", app.getPackageName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private String nextStarted() {
        Intent intent = shadowOf(app).getNextStartedActivity();
        // Null means nothing was started since the last call; each call takes one intent off the
        // record.
        return intent == null ? null : intent.getComponent().getClassName();
    }

    private static void press(Activity activity, int... buttons) {
        for (int id : buttons) {
            activity.findViewById(id).performClick();
        }
        // Idling after all the clicks lets results that AsyncTasks posted to the main looper run
        // before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Drags over the given dots (0 to 8, row by row) and lifts the finger on the last one. */
    private static void draw(LockPatternView view, int... dots) {
        // A view that was never laid out has width 0, which would put every touch at the origin;
        // 300 by 300 gives cells of 100 pixels.
        if (view.getWidth() == 0) {
            view.layout(0, 0, 300, 300);
        }
        long t = SystemClock.uptimeMillis();
        float x = 0, y = 0;
        for (int i = 0; i < dots.length; i++) {
            // Column is dot % 3 and row is dot / 3 (integer division), and each touch lands on the
            // cell centre. In a 300-pixel view, dot 5 gives x = (2 + 0.5) * 100 = 250 and y = (1 +
            // 0.5) * 100 = 150.
            x = (dots[i] % 3 + 0.5f) * view.getWidth() / 3f;
            y = (dots[i] / 3 + 0.5f) * view.getHeight() / 3f;
            int action = i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE;
            view.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
        }
        // The lift reuses the last coordinates, so the drawing ends on the last dot.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void pinSetupStoresPinOnlyWhenBothEntriesMatch() {
        SetPinActivitySample activity = start(SetPinActivitySample.class);
        press(activity, R.id.button1, R.id.button2, R.id.button3, R.id.button4);
        // A second entry that differs must store nothing and set no lock type.
        press(activity, R.id.button1, R.id.button2, R.id.button3, R.id.button5);
        assertFalse(prefs.contains("pin"));
        assertFalse(prefs.contains("LockType"));

        // A third entry equal to the first is accepted, so the mismatch kept the first entry
        // rather than starting over.
        press(activity, R.id.button1, R.id.button2, R.id.button3, R.id.button4);
        assertEquals("1234", prefs.getString("pin", null));
        assertEquals(0, prefs.getInt("LockType", -1));
        assertEquals(Emailsave.class.getName(), nextStarted());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void patternSetupRefusesThreeDotsAndStoresTheRepeatedPattern() {
        InsertPatternActivity activity = start(InsertPatternActivity.class);
        LockPatternView view = activity.findViewById(R.id.insertPatternView);
        TextView status = activity.findViewById(R.id.patternStatus);

        // Three dots are refused with the too-short message; after that, two drawings of four dots
        // are enough to store the pattern.
        draw(view, 0, 1, 2);
        assertEquals(activity.getString(R.string.pattern_too_short), status.getText().toString());
        draw(view, 0, 1, 2, 5);
        // The first valid drawing only asks for confirmation; nothing is stored until it is
        // repeated.
        assertFalse(prefs.contains("pass"));

        draw(view, 0, 1, 2, 5);
        // The stored value is TOP_ROW_DOWN rather than the dot numbers, and LockType 1 marks a
        // pattern lock.
        assertEquals(TOP_ROW_DOWN, prefs.getString("pass", null));
        assertEquals(1, prefs.getInt("LockType", -1));
        assertEquals(Emailsave.class.getName(), nextStarted());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void recoveryAnswerRefusesEmptyInputAndEndsFirstSetup() {
        Emailsave activity = start(Emailsave.class);
        EditText answer = activity.findViewById(R.id.recoveryAnswer);
        // Saving with the field empty stores nothing and keeps the screen open.
        activity.findViewById(R.id.saveAnswer).performClick();
        assertFalse(prefs.contains("Q"));
        assertFalse(activity.isFinishing());

        answer.setText("Blue cat");
        activity.findViewById(R.id.saveAnswer).performClick();
        assertEquals("Blue cat", prefs.getString("Q", null));
        assertTrue(prefs.getBoolean("LockSetup", false));
        assertEquals(MainActivity.class.getName(), nextStarted());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pinScreenOpensMainOnlyForTheRightPin() {
        prefs.edit().putString("pin", "1234").commit();
        Pin activity = start(Pin.class);
        // A wrong four-digit entry starts nothing, and the screen stays usable for the next try.
        press(activity, R.id.button1, R.id.button2, R.id.button3, R.id.button5);
        assertNull(nextStarted());

        press(activity, R.id.button1, R.id.button2, R.id.button3, R.id.button4);
        assertEquals(MainActivity.class.getName(), nextStarted());
    }

    @Test
    public void patternScreenOpensMainOnlyForTheRightPattern() {
        prefs.edit().putString("pass", TOP_ROW_DOWN).commit();
        Pattern activity = start(Pattern.class);
        LockPatternView view = activity.findViewById(R.id.lock_pattern_view2);
        // Down the left column and then one step along the bottom is a different four-dot pattern,
        // so it must open nothing.
        draw(view, 0, 3, 6, 7);
        assertNull(nextStarted());

        draw(view, 0, 1, 2, 5);
        assertEquals(MainActivity.class.getName(), nextStarted());
    }

    @Test
    public void forgotDialogOpensPinSetupOnlyForTheStoredAnswer() {
        prefs.edit().putString("pin", "1234").putString("Q", "Blue cat").commit();
        Pin activity = start(Pin.class);
        activity.findViewById(R.id.forget).performClick();
        // The dialog comes from the "forget" button and is read through Robolectric's record of
        // the latest alert dialog.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        EditText answer = dialog.findViewById(R.id.editText2);

        // This answer differs from the stored one only in the case of one letter and is refused,
        // so the comparison is case-sensitive.
        answer.setText("blue cat");
        dialog.findViewById(R.id.button1).performClick();
        assertNull(nextStarted());

        answer.setText("Blue cat");
        dialog.findViewById(R.id.button1).performClick();
        assertEquals(SetPinActivitySample.class.getName(), nextStarted());
    }

    @Test
    public void acceptedFingerOnPinWithFingerprintOpensMain() {
        // Grants the fingerprint permission, reports sensor hardware with one enrolled finger and
        // reports a secure keyguard, so the screen starts listening for a finger.
        shadowOf(app).grantPermissions(Manifest.permission.USE_FINGERPRINT);
        ShadowFingerprintManager sensor = Shadow.extract(app.getSystemService(FingerprintManager.class));
        sensor.setIsHardwareDetected(true);
        sensor.setDefaultFingerprints(1);
        ShadowKeyguardManager keyguard = Shadow.extract(app.getSystemService(KeyguardManager.class));
        keyguard.setIsKeyguardSecure(true);

        ActivityController<PinWithFingerprint> screen = Robolectric.buildActivity(PinWithFingerprint.class,
                new Intent(app, PinWithFingerprint.class).putExtra("pkgname", app.getPackageName())).setup();
        // A paused screen listens for no finger; it listens again once resumed.
        screen.pause();
        // The shadow throws IllegalStateException when no authentication is pending to receive the
        // result.
        assertThrows(IllegalStateException.class, sensor::authenticationSucceeds);
        PinWithFingerprint activity = screen.resume().get();
        // After resume an authentication is pending again, and a matched finger by itself opens
        // MainActivity and finishes the screen.
        sensor.authenticationSucceeds();
        assertEquals(MainActivity.class.getName(), nextStarted());
        assertTrue(activity.isFinishing());
    }
}
