/*
 * When its broadcast arrives, it starts lockServic through BackgroundManager if the service is not
 * running. It then calls startAlarmManager again on every run, using the application context
 * instead of the receiver's context.
 */
package com.pelrirel.applock.rec;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.pelrirel.applock.BackgroundManager;
import com.pelrirel.applock.MyApplication;
import com.pelrirel.applock.lockServic;

/**
 * 스케 일러에 호출되는 self 기동
 */
public class RepeaterReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {

        Log.e("Run", "repeate reciver");
       //백그라운드 메니저기 서비스 기동상태가 아니면//
       if(!BackgroundManager.getInstance().init(MyApplication.getAppContext()).isServiceRunning(lockServic.class)) {
            BackgroundManager.getInstance().init(MyApplication.getAppContext()).startService(lockServic.class);
       }
            // This runs whether or not the service was just started, so each broadcast schedules
            // the alarm again.
            BackgroundManager.getInstance().init(MyApplication.getAppContext()).startAlarmManager();
    }
}
