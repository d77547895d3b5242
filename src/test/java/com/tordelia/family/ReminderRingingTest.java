package com.tordelia.family;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class ReminderRingingTest {

    private Application app;
    private ServiceController<ReminderAlarmService> service;
    private ShadowNotificationManager notifications;
    private long now;

    @Before
    public void setUp() {
        AppHost.allowReminders();
        app = RuntimeEnvironment.getApplication();
        ReminderBridge.ensureChannel(app);
        notifications = shadowOf(app.getSystemService(NotificationManager.class));
        now = System.currentTimeMillis();
    }

    private ReminderBridge page() {
        ReminderBridge page = AppHost.bridge(AppHost.launch().get(), "AndroidReminder");
        now = System.currentTimeMillis();
        return page;
    }

    /** What the app asked the system to start: the ringing service's intent. */
    private Intent startedService() {
        return shadowOf(app).getNextStartedService();
    }

    /** Rings through ReminderBridge.ring; the system hands each start to the running service. */
    private ServiceController<ReminderAlarmService> ring(int id, String title, String voiceName) {
        ReminderBridge.ring(app, id, title, "饭后一片", "#/today?id=" + id, true, voiceName);
        Intent start = startedService();
        if (service != null && shadowOf(service.get()).isStoppedBySelf()) service.destroy();
        if (service == null || shadowOf(service.get()).isStoppedBySelf()) {
            service = Robolectric.buildService(ReminderAlarmService.class, start).create();
        } else {
            service.withIntent(start);
        }
        return service.startCommand(0, id);
    }

    private static String[] buttons(Notification n) {
        String[] titles = new String[n.actions.length];
        for (int i = 0; i < titles.length; i++) titles[i] = n.actions[i].title.toString();
        return titles;
    }

    @Test
    public void aPlainReminderBecomesANotificationAndItsNextTimeIsArmed() throws Exception {
        ring(2, "降压药", "");
        ReminderBridge page = page();
        page.sync(new JSONArray().put(ReminderSchedulingTest.plain(1, now + 300, now + 3_600_000, now + 7_200_000)
                .put("supersedes", 2)).toString());
        Thread.sleep(400);
        AppHost.fire("mu://reminder/1");
        assertEquals(0, ReminderBridge.loadRinging(app).length());
        Notification n = notifications.getNotification(1);
        assertEquals("该量血压了", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(List.of("吃了", "跳过"), List.of(buttons(n)));
        assertEquals(now + 3_600_000, AppHost.alarm("mu://reminder/1").triggerAtTime);
        assertEquals(now + 7_200_000, ReminderBridge.loadSet(app).getJSONObject("1").getJSONArray("next").getLong(0));
        assertNull(startedService());

        // Tapping it opens the app, which keeps the route for the page once.
        AppHost.send(n.contentIntent);
        page = AppHost.bridge(AppHost.launch(shadowOf(app).getNextStartedActivity()).get(), "AndroidReminder");
        assertEquals("#/today?id=1", page.takePendingRoute());
        assertEquals("", page.takePendingRoute());
    }

    @Test
    public void anOrdinaryReminderStartsTheRingingService() throws Exception {
        page().sync(new JSONArray().put(ReminderSchedulingTest.reminder(2, now + 60_000, "降压药")).toString());
        AppHost.fire("mu://reminder/2");
        Intent ring = startedService();
        assertEquals(ReminderAlarmService.class.getName(), ring.getComponent().getClassName());
        assertEquals("降压药", ring.getStringExtra("reminder_title"));
        assertEquals("饭后一片", ring.getStringExtra("reminder_body"));
        assertEquals("#/today?id=2", ring.getStringExtra("reminder_route"));
    }

    @Test
    public void theServiceRingsWithAForegroundNotificationSpeechAndTheAlarmScreen() throws Exception {
        ring(2, "降压药", "");
        Notification n = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals(2, shadowOf(service.get()).getLastForegroundNotificationId());
        assertEquals(List.of("知道了", "10 分钟后", "打开"), List.of(buttons(n)));
        assertTrue(ReminderBridge.loadRinging(app).has("2"));
        assertEquals("该吃药了", AppHost.speak());
        assertEquals(ReminderAlarmActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        assertTrue(shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).isStopped());
        assertFalse(shadowOf(service.get()).isForegroundStopped());

        ring(3, "钙片", "钙片");
        assertEquals(2, shadowOf(service.get()).getLastForegroundNotificationId());
        assertNotNull(notifications.getNotification(3));

        ReminderAlarmService.finishOne(app, 2);
        assertEquals(3, shadowOf(service.get()).getLastForegroundNotificationId());
        assertFalse(shadowOf(service.get()).isStoppedBySelf());
        ReminderAlarmService.finishOne(app, 3);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertEquals(0, ReminderBridge.loadRinging(app).length());
    }

    @Test
    public void audioTriesTheCustomVoiceThenSpeechThenTheChannelSound() throws Exception {
        List<MediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(4000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        File voice = new File(app.getNoBackupFilesDir(), "reminder-voice.m4a");
        Files.write(voice.toPath(), new byte[]{1, 2, 3});
        app.getSharedPreferences(ReminderBridge.PREFS, 0).edit()
                .putString(ReminderBridge.KEY_VOICE_FILE, voice.getAbsolutePath()).commit();

        ring(2, "降压药", "");
        ShadowMediaPlayer custom = shadowOf(players.get(0));
        assertEquals(DataSource.toDataSource(voice.getAbsolutePath()), custom.getDataSource());
        assertTrue(players.get(0).isLooping());
        assertEquals(ShadowMediaPlayer.State.STARTED, custom.getState());
        assertNull(ShadowTextToSpeech.getLastTextToSpeechInstance());
        ReminderAlarmService.finishOne(app, 2);
        assertEquals(ShadowMediaPlayer.State.END, custom.getState());

        voice.delete();
        ring(3, "钙片", "");
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.ERROR);
        ShadowMediaPlayer channel = shadowOf(players.get(1));
        assertEquals(Settings.System.DEFAULT_NOTIFICATION_URI, channel.getSourceUri());
        assertEquals(ShadowMediaPlayer.State.STARTED, channel.getState());
    }

    @Test
    public void aRefusedForegroundStartFallsBackToAPlainNotification() {
        ReminderBridge.ring(app, 4, "降压药", "饭后一片", "", true, "");
        service = Robolectric.buildService(ReminderAlarmService.class, startedService()).create();
        shadowOf(service.get()).setThrowInStartForeground(new IllegalStateException("not allowed"));
        service.startCommand(0, 1);
        assertTrue(ReminderBridge.isRingBlocked(app));
        assertFalse(ReminderBridge.loadRinging(app).has("4"));
        assertEquals("降压药", notifications.getNotification(4).extras.getString(Notification.EXTRA_TITLE));
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void theAlarmScreenListsWhatRingsAndFinishesOrSnoozesItAll() throws Exception {
        ring(2, "降压药", "");
        ring(3, "钙片", "");
        ReminderAlarmActivity screen = Robolectric.buildActivity(ReminderAlarmActivity.class).setup().get();
        LinearLayout entries = screen.findViewById(R.id.alarm_entries);
        assertEquals("降压药", ((TextView) entries.getChildAt(0)).getText().toString());
        assertEquals("钙片", ((TextView) entries.getChildAt(2)).getText().toString());
        assertEquals("共 2 条提醒", ((TextView) entries.getChildAt(4)).getText().toString());

        screen.findViewById(R.id.alarm_later).performClick();
        assertTrue(screen.isFinishing());
        assertEquals(0, ReminderBridge.loadRinging(app).length());
        for (String id : new String[]{"2", "3"}) {
            long at = ReminderBridge.loadSnooze(app).getJSONObject(id).getLong("at");
            assertTrue(Math.abs(at - now - 600_000) < 2_000);
            assertEquals(at, AppHost.alarm("mu://snooze/" + id).triggerAtTime);
        }

        ring(5, "维生素", "");
        ring(6, "鱼油", "");
        screen = Robolectric.buildActivity(ReminderAlarmActivity.class).setup().get();
        screen.findViewById(R.id.alarm_ack).performClick();
        assertEquals(0, ReminderBridge.loadRinging(app).length());
        assertNull(AppHost.alarm("mu://snooze/5"));
    }

    @Test
    public void openFromTheAlarmScreenCarriesTheRouteOfTheOneThatRings() {
        ring(2, "降压药", "");
        ReminderAlarmActivity screen = Robolectric.buildActivity(ReminderAlarmActivity.class).setup().get();
        shadowOf(app).clearNextStartedActivities();
        screen.findViewById(R.id.alarm_open).performClick();
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("#/today?id=2", open.getStringExtra("reminder_route"));

        ring(3, "钙片", "");
        screen = Robolectric.buildActivity(ReminderAlarmActivity.class).setup().get();
        shadowOf(app).clearNextStartedActivities();
        screen.findViewById(R.id.alarm_open).performClick();
        assertFalse(shadowOf(app).getNextStartedActivity().hasExtra("reminder_route"));
    }

    @Test
    public void theNotificationButtonsFinishOrSnoozeOneReminder() throws Exception {
        ring(2, "降压药", "");
        ring(3, "钙片", "");
        Notification two = shadowOf(service.get()).getLastForegroundNotification();
        Notification three = notifications.getNotification(3);

        AppHost.send(two.actions[0].actionIntent);
        assertFalse(ReminderBridge.loadRinging(app).has("2"));
        assertNull(AppHost.alarm("mu://snooze/2"));

        AppHost.send(three.actions[1].actionIntent);
        assertEquals(0, ReminderBridge.loadRinging(app).length());
        assertEquals(ReminderBridge.loadSnooze(app).getJSONObject("3").getLong("at"),
                AppHost.alarm("mu://snooze/3").triggerAtTime);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void aSnoozeThatComesDueRingsOnce() throws Exception {
        ring(3, "钙片", "钙片");
        ReminderBridge.snooze(app, 3, ReminderBridge.SNOOZE_MS);
        ReminderAlarmService.finishOne(app, 3);

        AppHost.fire("mu://snooze/3");
        Intent ring = startedService();
        assertEquals("钙片", ring.getStringExtra("reminder_title"));
        assertEquals("钙片", ring.getStringExtra("reminder_voice_name"));
        assertFalse(ReminderBridge.loadSnooze(app).has("3"));
        new ReminderReceiver().onReceive(app, new Intent().putExtra("reminder_id", 3));
        assertNull(startedService());
    }
}
