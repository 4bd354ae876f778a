package com.pelrirel.applock.rec;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.pelrirel.applock.SharedPreference;

/**
 * 새로 설치한 앱을 잠금 대상으로 등록.
 */
public class NewAppAddReceiver extends BroadcastReceiver {

    private SharedPreferences prefs;

    @Override
    public void onReceive(Context context, Intent intent) {

        String action = intent.getAction();

        // An update of an installed app comes as PACKAGE_ADDED too, with EXTRA_REPLACING; its lock
        // state stays as the user left it.
        if (action.equals("android.intent.action.PACKAGE_ADDED") && !intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) {
            prefs=context.getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
            // For a package: URI, the scheme-specific part is the package name.
            String packageName=intent.getData().getEncodedSchemeSpecificPart();
            // With no stored value, autolock counts as on, so every added package is added to
            // the locked-app list.
            if(prefs.getBoolean("autolock",true))
            {
                new SharedPreference().addLocked(context, packageName);
            }

        }
    }

}
