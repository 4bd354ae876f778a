/*
 * Reacts to the screen turning off or on. Screen-off only starts ScreenOnService. Screen-on starts
 * lockServic through BackgroundManager if it is not running, then calls startAlarmManager. Any
 * other action does nothing.
 */
package com.pelrirel.applock.rec;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.pelrirel.applock.BackgroundManager;
import com.pelrirel.applock.MyApplication;
import com.pelrirel.applock.ScreenOnService;
import com.pelrirel.applock.lockServic;

/**
 * 스크린 온오프 상태로 하는 처리
 */
public class ScreenOnOffReciever extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        String strAction = intent.getAction();
        // SCREEN OFF 이벤트를 수신한 경우에는 ScreenOnService만 기동.
        if(strAction.equals(Intent.ACTION_SCREEN_OFF))
        {
            Intent serviceIntent = new Intent(context,
               ScreenOnService.class);
            // This branch does not check lockServic; only ScreenOnService is started.
            context.startService(serviceIntent);
        }
        // SCREEN ON 이벤트를 수신한 경우 처리
        else if(strAction.equals(Intent.ACTION_SCREEN_ON))
        {
            String check;
            // The check string only records in the log whether the service had to be started; it
            // does not affect what happens next.
            if (!BackgroundManager.getInstance().init(MyApplication.getAppContext()).isServiceRunning(lockServic.class)) {
                BackgroundManager.getInstance().init(MyApplication.getAppContext()).startService(lockServic.class);
                check = "Service Not run";
            }else {
                check = "Service run";
            }
            Log.e("Check", check);
            // The alarm is scheduled again on each screen-on, whether or not the service was
            // running.
            BackgroundManager.getInstance().init(MyApplication.getAppContext()).startAlarmManager();
        }


    }
}
