/*
 * Makes an activity's status bar transparent and lays its content out underneath it by changing
 * the window and decor view flags.
 */
package com.pelrirel.applock.util;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

/**
 * Lets the lock screens draw under a transparent status bar.
 */
public class StatusBarUtil {
    public static void setTransparent(Activity activity) {
        Window window = activity.getWindow();
        // The translucent flag must be off and FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS on for the
        // transparent colour below to take effect.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(Color.TRANSPARENT);
        // LAYOUT_FULLSCREEN lets content extend under the status bar; LAYOUT_STABLE keeps the
        // insets from changing when bars show or hide.
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
    }
}
