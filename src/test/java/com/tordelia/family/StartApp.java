/*
 * Prints the lifecycle state of the launched MainActivity, which of the three page bridges are
 * registered and their classes, the reminder notification channel's name and importance, the last
 * script evaluated on resume, and the reminder status JSON. It asserts nothing.
 */
package com.tordelia.family;

import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationChannel;
import android.app.NotificationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

/**
 * Starts the app under Robolectric as a launcher would (README: mvn -q test -Dtest=StartApp) and
 * shows what MainActivity registered. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        MainActivity activity = AppHost.launch().get();
        ShadowWebView webView = shadowOf(activity.getBridge().getWebView());
        System.out.println("MainActivity: " + activity.getLifecycle().getCurrentState());
        // A name with no registered object prints missing instead of failing.
        for (String name : new String[]{"AndroidPrint", "AndroidUpdater", "AndroidReminder"}) {
            Object bridge = webView.getJavascriptInterface(name);
            System.out.println("window." + name + " -> " + (bridge == null ? "missing" : bridge.getClass().getName()));
        }
        // getNotificationChannel returns null for a channel that was never created, which prints
        // as missing.
        NotificationChannel ch = activity.getSystemService(NotificationManager.class)
                .getNotificationChannel(ReminderBridge.CHANNEL_ID);
        System.out.println("notification channel " + ReminderBridge.CHANNEL_ID + ": "
                + (ch == null ? "missing" : ch.getName() + ", importance " + ch.getImportance()));
        System.out.println("page hook called on resume: " + webView.getLastEvaluatedJavascript());
        ReminderBridge reminders = AppHost.bridge(activity, "AndroidReminder");
        System.out.println("AndroidReminder.status() -> " + reminders.status());
    }
}
