package com.tordelia.family;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ReminderBootReceiverTest {

    @Test
    public void afterARebootTheStoredRemindersAndSnoozesAreArmedAgain() throws Exception {
        AppHost.allowReminders();
        Application app = RuntimeEnvironment.getApplication();
        long now = System.currentTimeMillis();
        ReminderBridge.saveJson(app, ReminderBridge.KEY_SET, new JSONObject()
                .put("1", ReminderSchedulingTest.reminder(1, now + 3_600_000, "降压药"))
                .put("2", ReminderSchedulingTest.reminder(2, now - 120_000, "钙片"))
                .put("3", ReminderSchedulingTest.reminder(3, now - 600_000, "维生素"))
                .put("6", ReminderSchedulingTest.plain(6, now - 600_000, now - 60_000,
                        now + 1_800_000, now + 5_400_000)));
        ReminderBridge.saveJson(app, ReminderBridge.KEY_SNOOZE, new JSONObject()
                .put("4", new JSONObject().put("at", now + 300_000).put("title", "鱼油")));
        ReminderBridge.putRinging(app, 5, new JSONObject().put("title", "正在响"));

        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(now + 3_600_000, AppHost.alarm("mu://reminder/1").triggerAtTime);
        long late = AppHost.alarm("mu://reminder/2").triggerAtTime;
        assertTrue(late - System.currentTimeMillis() <= 1_000 && late > now);
        JSONObject stored = ReminderBridge.loadSet(app);
        assertEquals(late, stored.getJSONObject("2").getLong("at"));
        assertNull(AppHost.alarm("mu://reminder/3"));
        assertFalse(stored.has("3"));
        assertEquals(now + 1_800_000, AppHost.alarm("mu://reminder/6").triggerAtTime);
        assertEquals(now + 5_400_000, stored.getJSONObject("6").getJSONArray("next").getLong(0));
        assertEquals(now + 300_000, AppHost.alarm("mu://snooze/4").triggerAtTime);
        assertEquals(0, ReminderBridge.loadRinging(app).length());
    }
}
