package com.pelrirel.applock.rec;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * 새로 설치한 앱을 잠금 대상으로 등록.
 */
public class NewAppAddReceiver extends BroadcastReceiver {

    private SharedPreferences prefs;
    private SharedPreferences.Editor editor;

    @Override
    public void onReceive(Context context, Intent intent) {

        String action = intent.getAction();

        if (action.equals("android.intent.action.PACKAGE_ADDED")) {
            prefs=PreferenceManager.getDefaultSharedPreferences(context);
            editor=prefs.edit();
            // For a package: URI, the scheme-specific part is the package name, and it is used
            // directly as a preference key.
            String packageName=intent.getData().getEncodedSchemeSpecificPart();
            // With no stored value, autolock counts as on, so every added package is written as
            // "Lock".
            if(prefs.getBoolean("autolock",true))
            {
                editor.putString(packageName, "Lock");
                editor.commit();
            }

        }
    }

}
