/*
 * Shows the reminders that are currently ringing over the lock screen and lets the user finish
 * them all, snooze them all or jump into the main app. Every step rereads
 * ReminderBridge.loadRinging, a JSON object whose keys are reminder ids and whose values hold
 * title, body and route, so the screen follows the stored set rather than the launching intent.
 * New intents re-render the list, and the empty back handler leaves the buttons as the only way
 * out.
 */
package com.tordelia.family;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Iterator;

import org.json.JSONObject;

/**
 * 闹铃响起时显示的界面：列出正在响的提醒，
 * 并提供三个按钮（知道了 / 稍后再说 / 直接打开）。
 */
public class ReminderAlarmActivity extends AppCompatActivity {

    private static final String TAG = "ReminderAlarm";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 允许在锁屏上显示并点亮屏幕
        if (Build.VERSION.SDK_INT >= 27) {
            setShowWhenLocked(true);
            setTurnScreenOn(true);
        } else {
            getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
            );
        }
        setContentView(R.layout.alarm_screen);

        // renderEntries may already call finish when nothing rings; wireButtons still runs on the
        // finishing activity.
        renderEntries();
        wireButtons();
    }

    private void renderEntries() {
        LinearLayout box = findViewById(R.id.alarm_entries);
        // Clearing first keeps a re-render from onNewIntent from appending a second copy of each
        // entry.
        box.removeAllViews();
        JSONObject ringing = ReminderBridge.loadRinging(this);
        if (ringing.length() == 0) {
            // 没有正在响的提醒，直接关闭
            finish();
            return;
        }
        Iterator<String> it = ringing.keys();
        while (it.hasNext()) {
            // Values that aren't objects are skipped yet still counted by length(), so three keys
            // with one bad value show two entries and a total of 3.
            JSONObject e = ringing.optJSONObject(it.next());
            if (e == null) continue;
            TextView title = new TextView(this);
            title.setText(e.optString("title", ""));
            title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 30);
            title.setTextColor(getResources().getColor(R.color.colorPrimaryDark));
            title.setTypeface(Typeface.DEFAULT_BOLD);
            // setPadding takes pixels, so these offsets aren't scaled by screen density.
            title.setPadding(0, 12, 0, 0);
            box.addView(title);

            TextView body = new TextView(this);
            body.setText(e.optString("body", ""));
            body.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
            body.setPadding(0, 6, 0, 0);
            box.addView(body);
        }
        // 多于一条时显示总数
        if (ringing.length() > 1) {
            TextView more = new TextView(this);
            more.setText(getString(R.string.alarm_more, ringing.length()));
            more.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            more.setPadding(0, 16, 0, 0);
            box.addView(more);
        }
    }

    private void wireButtons() {
        findViewById(R.id.alarm_ack).setOnClickListener(v -> {
            eachRinging((id) -> ReminderAlarmService.finishOne(this, id));
            finish();
        });
        findViewById(R.id.alarm_later).setOnClickListener(v -> {
            eachRinging((id) -> {
                // Each id is snoozed by 600,000 ms (10 minutes) and then finished, the same pair
                // of calls the notification's snooze button makes.
                ReminderBridge.snooze(this, id, ReminderBridge.SNOOZE_MS);
                ReminderAlarmService.finishOne(this, id);
            });
            finish();
        });
        findViewById(R.id.alarm_open).setOnClickListener(v -> sendToApp());
    }

    // 关掉铃声并打开应用；只有一条在响时带上它的去路
    private void sendToApp() {
        ReminderAlarmService.silence();

        // With two reminders ringing, firstRoute returns an empty string, so no extra is added and
        // MainActivity opens without a route; SINGLE_TOP delivers the intent to onNewIntent when
        // MainActivity is already on top.
        String route = firstRoute();
        Intent to = new Intent(this, MainActivity.class);
        to.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        if (!route.isEmpty()) to.putExtra("reminder_route", route);
        startActivity(to);
        finish();
    }

    private interface IdAction { void run(int id); }

    /** 只有一条在响时返回它的去路，否则返回空串。 */
    private String firstRoute() {
        JSONObject ringing = ReminderBridge.loadRinging(this);
        if (ringing.length() != 1) return "";
        Iterator<String> keys = ringing.keys();
        if (!keys.hasNext()) return "";
        JSONObject e = ringing.optJSONObject(keys.next());
        return e == null ? "" : e.optString("route", "");
    }

    private void eachRinging(IdAction action) {
        JSONObject ringing = ReminderBridge.loadRinging(this);
        Iterator<String> it = ringing.keys();
        while (it.hasNext()) {
            try {
                // A key that isn't a number throws NumberFormatException here; it and any failure
                // from the action are logged, and the loop moves on to the next key.
                action.run(Integer.parseInt(it.next()));
            } catch (Exception e) {
                Log.w(TAG, "处理这一条时出错", e);
            }
        }
    }

    // 界面已在前台时收到新的提醒，重新渲染列表
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        renderEntries();
    }

    // 响铃时屏蔽返回键，只能通过按钮关闭
    @Override
    public void onBackPressed() { }
}
