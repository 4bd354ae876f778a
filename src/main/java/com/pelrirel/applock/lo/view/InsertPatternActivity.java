/*
 * Runs the pattern setup screen. The view's listener hands each finished drawing to
 * onPatternDrawn. That method rejects drawings under four dots, keeps the first accepted drawing
 * in firstPattern, and compares a later drawing with it through the SHA-1 hex from
 * LockPatternUtils. On a match it writes the hash and LockType to the "MyPreferences" store and
 * closes. Before closing it opens Emailsave when "LockSetup" is false. After a mismatch
 * firstPattern stays set, so every later attempt is checked against the same first drawing.
 */
package com.pelrirel.applock.lo.view;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MotionEvent;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.pelrirel.applock.Emailsave;
import com.pelrirel.applock.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Pattern setup screen: a pattern of at least four dots drawn twice the same way is saved as
 * "pass" (its LockPatternUtils hash) with LockType 1.
 */
public class InsertPatternActivity extends AppCompatActivity {

    /**
     * Checked in onPatternDrawn before anything else, so a three-dot drawing never becomes the
     * first pattern or a confirmation.
     */
    private static final int MIN_DOTS = 4;

    private SharedPreferences pref;
    private LockPatternView patternView;
    private TextView statusView;
    /**
     * Null until a first pattern is accepted; a later pattern is then the confirmation.
     */
    private List<LockPatternView.Cell> firstPattern;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.insertpattern);
        pref = getApplication().getSharedPreferences("MyPreferences", MODE_PRIVATE);

        statusView = findViewById(R.id.patternStatus);
        patternView = findViewById(R.id.insertPatternView);
        // Haptic feedback per dot follows the "vib" setting, which is on when the key is absent.
        patternView.setTactileFeedbackEnabled(pref.getBoolean("vib", true));
        patternView.setOnPatternListener(new LockPatternView.OnPatternListener() {
            @Override
            public void onPatternStart() {
                // Undoes a Wrong colour left by a rejected drawing as soon as a new one begins;
                // setDisplayMode also redraws the view.
                patternView.setDisplayMode(LockPatternView.DisplayMode.Correct);
                statusView.setText(firstPattern == null ? R.string.draw_pattern : R.string.confirm_pattern);
            }

            @Override
            public void onPatternCleared() {
            }

            @Override
            public void onPatternCellAdded(List<LockPatternView.Cell> pattern) {
            }

            @Override
            public void onPatternCellAdded(List<LockPatternView.Cell> pattern, MotionEvent event) {
            }

            @Override
            public void onPatternDetected(List<LockPatternView.Cell> pattern) {
                onPatternDrawn(pattern);
            }
        });
    }

    private void onPatternDrawn(List<LockPatternView.Cell> pattern) {
        if (pattern.size() < MIN_DOTS) {
            patternView.setDisplayMode(LockPatternView.DisplayMode.Wrong);
            statusView.setText(R.string.pattern_too_short);
            return;
        }
        if (firstPattern == null) {
            // Kept as this activity's own list, so the stored first pattern does not depend on the
            // list the view passed in.
            firstPattern = new ArrayList<LockPatternView.Cell>(pattern);
            // clearPattern also resets the display mode, so the confirmation starts on an empty
            // grid.
            patternView.clearPattern();
            statusView.setText(R.string.confirm_pattern);
            return;
        }
        // The same cells in the same order give the same hash, so comparing the strings compares
        // the two drawings.
        String hash = LockPatternUtils.patternToSha1(pattern);
        if (!hash.equals(LockPatternUtils.patternToSha1(firstPattern))) {
            // As in PIN setup, the first pattern is kept and the next one is compared with it.
            patternView.setDisplayMode(LockPatternView.DisplayMode.Wrong);
            statusView.setText(R.string.pattern_not_match);
            return;
        }
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("pass", hash);
        editor.putInt("LockType", 1);
        // commit writes synchronously, so "pass" and "LockType" are stored before Emailsave starts
        // or this screen finishes.
        editor.commit();
        // "LockSetup" is only read here; while it is false or absent, setup continues to
        // Emailsave.
        if (!pref.getBoolean("LockSetup", false)) {
            startActivity(new Intent(getApplicationContext(), Emailsave.class));
        }
        finish();
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }
}
