/*
 * When a broadcast arrives, it starts lockServic through BackgroundManager if that service is not
 * already running. It then calls startAlarmManager on every broadcast, whether or not the service
 * had to be started.
 */
package com.pelrirel.applock.rec;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.pelrirel.applock.BackgroundManager;
import com.pelrirel.applock.lockServic;

/**
 * 시작 수신 공지를 수신.
 */
public class BootReciver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		//백그라운드 메니저기 서비스 기동상태가 아니면//
		if (!BackgroundManager.getInstance().init(context).isServiceRunning(lockServic.class)) {
			//서비스기동
			BackgroundManager.getInstance().init(context).startService(lockServic.class);
		}
		BackgroundManager.getInstance().init(context).startAlarmManager();
	}

}
