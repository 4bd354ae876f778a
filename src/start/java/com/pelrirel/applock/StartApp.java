/*
 * Starts the app's launcher activity under Robolectric and follows each activity it starts, for at
 * most five hops, until one starts nothing more. Then it walks the last activity's view tree and
 * prints each visible control, with nested views indented further. The recursive print picks one
 * line format per widget type, and text gathers the labels inside a clickable container so the
 * container prints as a single button.
 */
package com.pelrirel.applock;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The README's start command: starts the app in Robolectric as the home screen's launcher would,
 * follows the activities it opens and prints the screen that shows, with its texts and controls.
 * Run with: mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        keystore.AndroidKeyStoreProvider.install();
        Context context = RuntimeEnvironment.getApplication();
        // Limiting the intent to this app's package makes resolveActivity return this app's
        // launcher entry and no other app's.
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(context.getPackageName());
        ResolveInfo launcher = context.getPackageManager().resolveActivity(intent, 0);
        // The resolved entry only names the class; setting it as the component gives the loop a
        // non-null getComponent().
        intent.setClassName(context, launcher.activityInfo.name);
        Activity activity = null;
        // The hop cap ends a chain of activities that keep starting one another; a null next
        // intent ends the loop sooner.
        for (int hops = 0; intent != null && hops < 5; hops++) {
            System.out.println("start: " + intent.getComponent().getClassName());
            // setup() takes the activity through create, start, resume and visible, and the intent
            // is passed so its extras reach the activity.
            activity = Robolectric.buildActivity(
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
                    .setup().get();
            // Running the posted main-thread work first records any activity started from a
            // handler before the next started intent is read.
            shadowOf(Looper.getMainLooper()).idle();
            intent = shadowOf(activity).getNextStartedActivity();
        }
        System.out.println("showing: " + activity.getClass().getName()
                + (activity.isFinishing() ? " (finishing)" : ""));
        print(activity.getWindow().getDecorView(), "  ");
    }

    /**
     * A non-group view that is not a TextView yields an empty string, because the loop condition
     * fails at once.
     */
    private static String text(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText() + " ";
        }
        StringBuilder text = new StringBuilder();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            text.append(text(((ViewGroup) view).getChildAt(i)));
        }
        return text.toString();
    }

    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Views without an id (NO_ID is -1) print with an empty id.
        String id = view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) : "";
        // The order matters: CompoundButton and EditText are TextViews, and CompoundButton is also
        // a Button, so the narrower checks must come first.
        if (view instanceof CompoundButton) {
            System.out.println(indent + "[" + ((CompoundButton) view).getText() + "] "
                    + (((CompoundButton) view).isChecked() ? "on" : "off") + " (" + id + ")");
        } else if (view instanceof EditText) {
            System.out.println(indent + "field " + id + ": " + ((EditText) view).getHint());
        } else if (view instanceof Button) {
            System.out.println(indent + "[" + ((Button) view).getText() + "] (" + id + ")");
        } else if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text.length() > 0) {
                System.out.println(indent + "\"" + text + "\"" + (id.isEmpty() ? "" : " (" + id + ")"));
            }
        } else if (view.isClickable() && !id.isEmpty()) {
            System.out.println(indent + "[" + text(view).trim() + "] (" + id + ")");
            return;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent + "  ");
            }
        }
    }
}
