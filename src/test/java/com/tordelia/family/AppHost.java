package com.tordelia.family;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.speech.tts.TextToSpeech;

import java.util.Locale;
import java.util.function.Supplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowWebView;

/** The device and system around the app: starts MainActivity as a launcher would, fires alarms, sends intents. */
final class AppHost {
    private AppHost() { }

    /** A device that lets the app notify and set exact alarms, and that speaks Chinese. */
    static void allowReminders() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        ShadowTextToSpeech.addLanguageAvailability(Locale.SIMPLIFIED_CHINESE);
    }

    static ShadowAlarmManager alarms() {
        return shadowOf(RuntimeEnvironment.getApplication().getSystemService(AlarmManager.class));
    }

    /** The armed alarm whose intent carries this data URI, such as mu://reminder/7 or mu://snooze/7. */
    static ScheduledAlarm alarm(String data) {
        for (ScheduledAlarm a : alarms().getScheduledAlarms()) {
            if (data.equals(shadowOf(a.operation).getSavedIntent().getDataString())) return a;
        }
        return null;
    }

    /** The system fires the armed alarm with this data URI. */
    static void fire(String data) {
        alarms().fireAlarm(alarm(data));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Sends a PendingIntent the app made (a notification or its button) and delivers it. */
    static void send(PendingIntent pi) throws PendingIntent.CanceledException {
        pi.send();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The text-to-speech engine that the app started last reports it is ready, and says what it was asked to. */
    static String speak() {
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        return shadowOf(tts).getLastSpokenText();
    }

    static ActivityController<MainActivity> launch(Intent intent) {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0.6099.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    static ActivityController<MainActivity> launch() {
        return launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    /** Runs the main looper until what the app does on a worker thread shows, or fails after 10 s. */
    static <T> T await(Supplier<T> result) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10_000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            T value = result.get();
            if (value != null && !Boolean.FALSE.equals(value)) return value;
        }
        throw new AssertionError("timed out");
    }

    @SuppressWarnings("unchecked")
    static <T> T bridge(MainActivity activity, String name) {
        return (T) shadowOf(activity.getBridge().getWebView()).getJavascriptInterface(name);
    }
}
