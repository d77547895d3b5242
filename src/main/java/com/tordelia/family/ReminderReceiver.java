/*
 * Receives reminder alarms and resolves their content. An intent's own JSON entry or extras are
 * used first; otherwise a one-time snooze entry, then the stored set. Plain entries become an
 * ordinary notification and the next occurrence is rearmed; all others are passed to
 * ReminderBridge.ring to start ringing. postPlainNotification is also the ringing service's
 * fallback, and it can close an earlier ringing reminder named by "supersedes".
 */
package com.tordelia.family;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReminderReceiver extends BroadcastReceiver {

    private static final String TAG = "ReminderBridge";
    /**
     * The reminder id is appended to this prefix so each reminder's open intent has its own
     * action.
     */
    static final String ACTION_REMIND_PREFIX = "com.tordelia.family.REMIND";
    static final String ACTION_RING = "com.tordelia.family.RING";
    static final String EXTRA_ID = "reminder_id";
    static final String EXTRA_TITLE = "reminder_title";
    static final String EXTRA_BODY = "reminder_body";
    static final String EXTRA_ROUTE = "reminder_route";
    static final String EXTRA_FULL = "reminder_full";
    static final String EXTRA_VOICE_NAME = "reminder_voice_name";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) return;
        int id = intent.getIntExtra(EXTRA_ID, 0);
        // Non-positive ids, including a missing extra, are dropped.
        if (id <= 0) return;
        // The channel is created before anything can be posted on "medication-reminders".
        ReminderBridge.ensureChannel(context);
        // 优先用 intent 自带的内容，没有再查已存状态
        JSONObject entry = entryFromIntent(intent);
        if (entry == null) {
            entry = entryFromState(context, id);
        }
        if (entry == null) return;
        boolean plain = entry.optBoolean("plain", false);
        if (plain) {
            postPlainNotification(context, id, entry);
            ReminderBridge.rearmNext(context, id);
            return;
        }
        String title = entry.optString("title", "");
        // Ringing needs a title; an entry without one is dropped with nothing shown.
        if (title.isEmpty()) return;
        ReminderBridge.ring(context, id, title,
            entry.optString("body", ""),
            entry.optString("route", ""),
            entry.optBoolean("full", true),
            entry.optString("voice_name", ""));
    }

    private static JSONObject entryFromIntent(Intent intent) {
        // A whole JSON entry takes precedence; if it fails to parse, the separate extras are tried
        // next.
        String es = intent.getStringExtra("reminder_entry");
        if (es != null && !es.isEmpty()) {
            try { return new JSONObject(es); }
            catch (Exception e) { Log.w(TAG, "这条提醒自带的内容读不出来，回状态里查", e); }
        }
        String title = intent.getStringExtra(EXTRA_TITLE);
        // A missing title means the intent carries no content, and the null return makes onReceive
        // look in stored state.
        if (title == null) return null;
        JSONObject entry = new JSONObject();
        try {
            entry.put("title", title);
            // putOpt skips nulls, so absent extras leave keys unset and later optString calls fall
            // back to "".
            entry.putOpt("body", intent.getStringExtra(EXTRA_BODY));
            entry.putOpt("route", intent.getStringExtra(EXTRA_ROUTE));
            entry.put("full", intent.getBooleanExtra(EXTRA_FULL, true));
        } catch (Exception ignored) {}
        return entry;
    }

    private static JSONObject entryFromState(Context context, int id) {
        JSONObject snooze = ReminderBridge.loadSnooze(context);
        JSONObject e = snooze.optJSONObject(String.valueOf(id));
        if (e != null) {
            // A snooze entry is removed as it is read, so it fires once; an entry in the set store
            // is left in place.
            ReminderBridge.removeSnooze(context, id);
            return e;
        }
        return ReminderBridge.loadSet(context).optJSONObject(String.valueOf(id));
    }

    static void postPlainNotification(Context context, int id, JSONObject entry) {
        String title = entry.optString("title", "");
        String body = entry.optString("body", "");
        String route = entry.optString("route", "");
        // The expanded text uses "big" when present, otherwise the body.
        String big = entry.optString("big", "");

        Intent open = new Intent(context, MainActivity.class);
        open.setAction(ACTION_REMIND_PREFIX + id);
        open.setData(android.net.Uri.parse("mu://reminder/" + id));
        if (route != null && !route.isEmpty()) open.putExtra(EXTRA_ROUTE, route);
        open.putExtra(EXTRA_FULL, entry.optBoolean("full", true));
        open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent contentIntent = PendingIntent.getActivity(context, id, open,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder b = new NotificationCompat.Builder(context, "medication-reminders")
            .setSmallIcon(R.drawable.ic_reminder)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(new NotificationCompat.BigTextStyle().bigText(big.isEmpty() ? body : big))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_REMINDER)
            .setAutoCancel(true)
            .setContentIntent(contentIntent);

        // 最多两个动作按钮
        JSONArray actions = entry.optJSONArray("actions");
        // The index limit counts skipped items too. Example: actions [invalid, A, B] adds only A.
        for (int i = 0; actions != null && i < actions.length() && i < 2; i++) {
            JSONObject act = actions.optJSONObject(i);
            if (act == null) continue;
            String label = act.optString("label", "");
            String aRoute = act.optString("route", "");
            if (label.isEmpty() || aRoute.isEmpty()) continue;
            Intent ai = new Intent(context, MainActivity.class);
            ai.setAction(ACTION_REMIND_PREFIX + id);
            // The index in the data URI keeps each action's PendingIntent distinct from the
            // content intent, which shares the request code and action.
            ai.setData(android.net.Uri.parse("mu://act/" + i + "/" + id));
            ai.putExtra(EXTRA_ROUTE, aRoute);
            ai.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            PendingIntent api = PendingIntent.getActivity(context, id, ai,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            b.addAction(0, label, api);
        }

        try {
            NotificationManagerCompat.from(context).notify(id, b.build());
        } catch (SecurityException e) {
            Log.w(TAG, "没有通知权限，这条提醒没能发出去");
        }

        // 收掉被这条取代的那条响铃通知
        int sup = entry.optInt("supersedes", 0);
        // The self check matters because finishOne cancels the notification for its id and would
        // remove the one just posted.
        if (sup > 0 && sup != id) {
            try { ReminderAlarmService.finishOne(context, sup); }
            catch (Exception e) { Log.w(TAG, "没能收掉被取代的那条到点通知", e); }
        }
    }
}
