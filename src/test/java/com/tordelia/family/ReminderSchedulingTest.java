/*
 * Robolectric tests of the reminder bridge that the page reaches as AndroidReminder. JSON reminder
 * lists go in through sync, and the tests check the alarms armed through AppHost, the entries
 * persisted by ReminderBridge.loadSet, the snooze and ringing stores, and the settings screens
 * opened. Before each test, setUp grants reminder permissions, launches MainActivity, fetches the
 * bridge and captures now, so every reminder time is an offset from that one instant. Across these
 * tests an empty string from a bridge call marks success, and a non-empty string is the message
 * meant for the user.
 */
package com.tordelia.family;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.provider.Settings;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

@RunWith(RobolectricTestRunner.class)
public class ReminderSchedulingTest {

    private MainActivity activity;
    private ReminderBridge reminders;
    /**
     * Captured once in setUp. Assertions compare alarm trigger times against exact offsets of it,
     * so each at value is an absolute time in milliseconds, not a delay.
     */
    private long now;

    @Before
    public void setUp() {
        // Called before launch; status later reports canNotify and canScheduleExact as true.
        AppHost.allowReminders();
        activity = AppHost.launch().get();
        // Fetches the object registered under the same name the page uses.
        reminders = AppHost.bridge(activity, "AndroidReminder");
        now = System.currentTimeMillis();
    }

    /**
     * Builds a minimal entry: id, trigger time at, title, body and an in-app route that carries
     * the id, so id 2 gives the route #/today?id=2.
     */
    static JSONObject reminder(int id, long at, String title) throws Exception {
        return new JSONObject().put("id", id).put("at", at).put("title", title).put("body", "饭后一片")
                .put("route", "#/today?id=" + id);
    }

    /**
     * Adds plain mode, two actions whose routes carry the id, and next, which holds the varargs
     * times as a JSON array in the order given.
     */
    static JSONObject plain(int id, long at, long... next) throws Exception {
        JSONArray actions = new JSONArray()
                .put(new JSONObject().put("label", "吃了").put("route", "#/taken?id=" + id))
                .put(new JSONObject().put("label", "跳过").put("route", "#/skip?id=" + id));
        return reminder(id, at, "该量血压了").put("plain", true).put("actions", actions)
                .put("next", new JSONArray(next));
    }

    /**
     * Reads what the bridge persisted; the has("2") checks show it is keyed by the reminder id as
     * a string.
     */
    private JSONObject stored() {
        return ReminderBridge.loadSet(activity);
    }

    @Test
    public void syncArmsTheValidRemindersAndCancelsOnesThatVanish() throws Exception {
        // Entry 3 is a minute in the past, so it is expected to be dropped rather than armed.
        JSONArray list = new JSONArray()
                .put(plain(1, now + 120_000, now + 3_600_000, now + 7_200_000))
                .put(reminder(2, now + 60_000, "降压药"))
                .put(reminder(3, now - 60_000, "早就过了"));
        assertEquals("", reminders.sync(list.toString()));
        assertEquals(now + 120_000, AppHost.alarm("mu://reminder/1").triggerAtTime);
        assertEquals(now + 60_000, AppHost.alarm("mu://reminder/2").triggerAtTime);
        assertNull(AppHost.alarm("mu://reminder/3"));
        assertEquals(2, stored().length());

        JSONObject status = new JSONObject(reminders.status());
        assertEquals(2, status.getInt("scheduled"));
        // nextAt is the earliest trigger: entry 2 at now+60s comes before entry 1 at now+120s.
        assertEquals(now + 60_000, status.getLong("nextAt"));
        assertTrue(status.getBoolean("canNotify"));
        assertTrue(status.getBoolean("canScheduleExact"));

        // Index 1 is entry 2. Syncing the shorter list must cancel its alarm, so sync replaces the
        // whole set rather than merging into it.
        list.remove(1);
        assertEquals("", reminders.sync(list.toString()));
        assertNull(AppHost.alarm("mu://reminder/2"));
        assertNotNull(AppHost.alarm("mu://reminder/1"));
        assertFalse(stored().has("2"));
    }

    @Test
    public void syncKeepsOnlyEntriesThatPassEveryCheck() throws Exception {
        // Only 7 and 8 should survive. Id 0, the blank title, a time 31 days out, the external
        // route and the non-object element are each rejected.
        JSONArray list = new JSONArray()
                .put(reminder(0, now + 60_000, "没有编号"))
                .put(reminder(4, now + 60_000, "   "))
                .put(reminder(5, now + 31L * 24 * 3_600_000, "一个月以后"))
                .put(reminder(6, now + 60_000, "不是站内路由").put("route", "https://example.org/"))
                .put("不是对象")
                .put(reminder(7, now + 60_000, "维生素").put("voice_name", "  维生素 D  ").put("full", false))
                .put(plain(8, now + 60_000, now + 30_000, now + 90_000).put("supersedes", 8));
        // Index 6 is entry 8. Its first action is replaced by one whose route is not an in-app
        // route, so only one action remains after sync.
        list.getJSONObject(6).getJSONArray("actions").put(0, new JSONObject().put("label", "坏的").put("route", "x"));
        assertEquals("", reminders.sync(list.toString()));
        JSONObject kept = stored();
        assertEquals(2, kept.length());
        JSONObject vitamin = kept.getJSONObject("7");
        // Surrounding spaces are trimmed from voice_name.
        assertEquals("维生素 D", vitamin.getString("voice_name"));
        assertFalse(vitamin.getBoolean("full"));
        JSONObject bp = kept.getJSONObject("8");
        assertEquals(new JSONArray().put(now + 90_000).toString(), bp.getJSONArray("next").toString());
        assertEquals(1, bp.getJSONArray("actions").length());
        assertFalse(bp.has("supersedes"));
        // Input that cannot be parsed returns a message with the expected prefix and leaves the
        // stored set untouched, as the next line checks.
        assertTrue(reminders.sync("不是 JSON").startsWith("提醒没能排上"));
        assertEquals(2, stored().length());
    }

    @Test
    public void dismissCancelsTheAlarmAndDropsTheEntry() throws Exception {
        reminders.sync(new JSONArray().put(reminder(2, now + 60_000, "降压药"))
                .put(reminder(9, now + 90_000, "钙片")).toString());
        // dismiss takes a JSON array of ids and removes only the ids listed.
        assertEquals("", reminders.dismiss("[2]"));
        assertNull(AppHost.alarm("mu://reminder/2"));
        assertFalse(stored().has("2"));
        assertTrue(stored().has("9"));
    }

    @Test
    public void cancelAllLeavesNoAlarmSnoozeOrRinging() throws Exception {
        reminders.sync(new JSONArray().put(reminder(2, now + 60_000, "降压药")).toString());
        ReminderBridge.putRinging(activity, 5, reminder(5, now, "正在响"));
        ReminderBridge.snooze(activity, 5, ReminderBridge.SNOOZE_MS);
        reminders.scheduleTest(true);
        // The three alarms come from the synced reminder, the snooze of ringing entry 5, and the
        // test reminder, so cancelAll is shown clearing every kind of alarm.
        assertEquals(3, AppHost.alarms().getScheduledAlarms().size());

        assertEquals("", reminders.cancelAll());
        assertTrue(AppHost.alarms().getScheduledAlarms().isEmpty());
        assertEquals(0, stored().length());
        assertEquals(0, ReminderBridge.loadSnooze(activity).length());
        assertEquals(0, ReminderBridge.loadRinging(activity).length());
    }

    @Test
    public void aTestReminderRingsTenSecondsLaterAndSaysItIsATest() throws Exception {
        assertEquals("", reminders.scheduleTest(true));
        // The test reminder's alarm sits under id Integer.MAX_VALUE.
        ScheduledAlarm alarm = AppHost.alarm("mu://reminder/" + Integer.MAX_VALUE);
        // Allows 2 seconds of slack around the 10-second delay for the time spent between setUp
        // and this call.
        assertTrue(Math.abs(alarm.triggerAtTime - now - 10_000) < 2_000);

        // Firing the alarm should start a service. Its intent is then run through
        // ReminderAlarmService, and AppHost.speak reads back the text it spoke.
        AppHost.fire("mu://reminder/" + Integer.MAX_VALUE);
        Intent ring = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals("测试提醒", ring.getStringExtra("reminder_title"));
        Robolectric.buildService(ReminderAlarmService.class, ring).create().startCommand(0, 1);
        assertEquals("测试提醒，该吃药了", AppHost.speak());
    }

    @Test
    public void aTestReminderIsRefusedWhileNotificationsAreNotAllowed() {
        // With POST_NOTIFICATIONS denied, scheduleTest must refuse before any alarm is set.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        assertEquals("系统还没允许本应用发通知 —— 去开启之后才能试", reminders.scheduleTest(true));
        assertFalse(reminders.canNotify());
        assertTrue(AppHost.alarms().getScheduledAlarms().isEmpty());
    }

    @Test
    public void theSettingsOpenersStartTheScreensTheyName() {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // With the permission denied, this call asks the system for POST_NOTIFICATIONS.
        reminders.requestNotifyPermission();
        assertEquals(Manifest.permission.POST_NOTIFICATIONS,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        reminders.openNotificationSettings();
        // getNextStartedActivity consumes started intents in order, so each opener is checked
        // against the one intent it started.
        Intent notify = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, notify.getAction());
        assertEquals("com.tordelia.family", notify.getStringExtra(Settings.EXTRA_APP_PACKAGE));
        reminders.openExactAlarmSettings();
        Intent exact = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, exact.getAction());
        assertEquals("package:com.tordelia.family", exact.getDataString());
        reminders.openFullScreenIntentSettings();
        assertEquals(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT,
                shadowOf(activity).getNextStartedActivity().getAction());
        reminders.openBatterySettings();
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS,
                shadowOf(activity).getNextStartedActivity().getAction());
    }
}
