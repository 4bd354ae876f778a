/*
 * When a restart broadcast arrives, it starts lockServic through BackgroundManager only if the
 * service is not running. After that, it always calls startAlarmManager, using the application
 * context throughout.
 */
package com.pelrirel.applock.rec;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.pelrirel.applock.BackgroundManager;
import com.pelrirel.applock.MyApplication;
import com.pelrirel.applock.lockServic;

/**
 * 서비스 재시작 요청을 수신.
 */
public class ServiceRestartedReciver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        //백그라운드 메니저기 서비스 기동상태가 아니면//
        if (!BackgroundManager.getInstance().init(MyApplication.getAppContext()).isServiceRunning(lockServic.class)) {
            //서비스기동
            BackgroundManager.getInstance().init(MyApplication.getAppContext()).startService(lockServic.class);
        }

        // Runs even when the service was already up, so each restart broadcast schedules the alarm
        // again.
        BackgroundManager.getInstance().init(MyApplication.getAppContext()).startAlarmManager();
    }
}
