package com.pelrirel.applock;

import android.app.Application;
import android.content.Context;

/**
 * Keeps the application context for the receivers and the lock service.
 */
public class MyApplication extends Application {
    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
    }

    public static Context getAppContext() {
        return context;
    }
}
