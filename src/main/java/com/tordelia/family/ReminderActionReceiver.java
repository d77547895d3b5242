/*
 * Handles the dismiss and snooze buttons of a reminder notification in the background, finishing
 * the reminder through ReminderAlarmService without opening any screen.
 */
package com.tordelia.family;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * 处理提醒上的按钮操作（忽略 / 10 分钟后再提醒），无需打开应用。
 */
public class ReminderActionReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) return;
        String action = intent.getAction();
        int id = intent.getIntExtra("reminder_id", 0);
        // A missing extra reads as 0, so broadcasts without a positive id are ignored.
        if (id <= 0) return;

        if ("com.tordelia.family.DISMISS".equals(action)) {
            // 忽略
            ReminderAlarmService.finishOne(context, id);
        } else if ("com.tordelia.family.SNOOZE_NOW".equals(action)) {
            // 10分钟后提醒
            ReminderBridge.snooze(context, id, ReminderBridge.SNOOZE_MS);
            // The snooze is scheduled before the entry is finished.
            ReminderAlarmService.finishOne(context, id);
            Log.i("ReminderBridge", "这一条推到 10 分钟后再说");
        }
    }
}
