package com.pelrirel.applock.lo.view;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Base of the pattern lock screen; the subclass puts its LockPatternView in lockPatternView.
 */
public abstract class LockPatternActivity extends AppCompatActivity {

    protected LockPatternView lockPatternView;
}
