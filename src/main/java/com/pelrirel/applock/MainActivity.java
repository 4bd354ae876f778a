/*
 * Builds the main screen with a toolbar and a container that holds one fragment at a time, swapped
 * by two tab buttons, plus a menu item that opens the wallpaper screen. On creation it starts
 * lockServic through BackgroundManager when it is not already running and arms the repeating
 * alarm. Each resume checks usage access and then overlay access, and sends the user to the
 * matching system settings page for the first one that is missing.
 */
package com.pelrirel.applock;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Process;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.pelrirel.applock.ad.AllAppFragment;
import com.pelrirel.applock.wa.WallpapeActivity;

/**
 * Main screen after unlocking: the app list and the settings in one container, switched by two
 * buttons. It starts the lock service and asks for the access that the service needs.
 */
public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        setSupportActionBar(findViewById(R.id.toolbar));
        findViewById(R.id.tab_apps).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                show(new AllAppFragment());
            }
        });
        findViewById(R.id.tab_settings).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                show(new SettingMainActivity());
            }
        });
        // After recreation the fragment manager restores the shown fragment, so a new one is added
        // only on first creation.
        if (savedInstanceState == null) {
            show(new AllAppFragment());
        }
        // init keeps the application context, so passing this activity does not hold it.
        BackgroundManager manager = BackgroundManager.getInstance().init(this);
        if (!manager.isServiceRunning(lockServic.class)) {
            manager.startService(lockServic.class);
        }
        // Armed on every creation; the fixed request code makes it replace any pending alarm
        // rather than add one.
        manager.startAlarmManager();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // One request at a time: usage access first, then drawing over other apps.
        if (!hasUsageAccess()) {
            startActivity(new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS));
            // Started right after the settings page, so trans opens on top of it.
            startActivity(new Intent(this, trans.class));
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(this)) {
            startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + getPackageName())));
            startActivity(new Intent(this, trans2.class));
        }
    }

    /**
     * Only MODE_ALLOWED counts; a default or ignored mode is treated as no access.
     */
    private boolean hasUsageAccess() {
        AppOpsManager appOps = (AppOpsManager) getSystemService(Context.APP_OPS_SERVICE);
        return appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(),
                getPackageName()) == AppOpsManager.MODE_ALLOWED;
    }

    private void show(Fragment fragment) {
        // replace removes whatever fragment the container held.
        getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.wallpaper) {
            startActivity(new Intent(this, WallpapeActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
