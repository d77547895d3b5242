/*
 * Re-arms every stored reminder and snooze after a reboot or an app update, when the system has
 * cleared this app's alarms.
 */
package com.tordelia.family;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * 开机 / App 升级之后把提醒重新排上。
 */
public class ReminderBootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent == null ? null : intent.getAction();
        if (Intent.ACTION_BOOT_COMPLETED.equals(action)
                || Intent.ACTION_MY_PACKAGE_REPLACED.equals(action)) {
            ReminderBridge.rearmAll(context);
        }
    }
}
