package com.tordelia.family;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static final String RESYNC = "window.__muRemindResync ? window.__muRemindResync() : null";

    /** The system print service: records the jobs handed to it. */
    @Implements(PrintManager.class)
    public static class PrintService {
        static final List<String> jobs = new ArrayList<>();

        @Implementation
        protected PrintJob print(String name, PrintDocumentAdapter adapter, PrintAttributes attributes) {
            jobs.add(name);
            return null;
        }
    }

    @Test
    public void startPutsTheThreeBridgesOnTheWebViewAndCreatesTheChannel() {
        MainActivity activity = AppHost.launch().get();
        assertNotNull(AppHost.bridge(activity, "AndroidPrint"));
        assertTrue(AppHost.bridge(activity, "AndroidUpdater") instanceof UpdateBridge);
        assertTrue(AppHost.bridge(activity, "AndroidReminder") instanceof ReminderBridge);
        NotificationManager nm = activity.getSystemService(NotificationManager.class);
        assertEquals("服药提醒", nm.getNotificationChannel("medication-reminders").getName());
    }

    private static Intent reminderIntent(boolean full) {
        return new Intent("com.tordelia.family.REMIND7").putExtra("reminder_route", "#/today")
                .putExtra("reminder_full", full);
    }

    @Test
    public void openedFromAReminderKeepsTheRouteOnceAndWakesTheScreen() {
        MainActivity activity = AppHost.launch(reminderIntent(true)).get();
        ReminderBridge reminders = AppHost.bridge(activity, "AndroidReminder");
        assertEquals("#/today", reminders.takePendingRoute());
        assertEquals("", reminders.takePendingRoute());
        assertTrue(shadowOf(activity).getShowWhenLocked());
        assertTrue(shadowOf(activity).getTurnScreenOn());
    }

    @Test
    public void aQuietReminderOnlyKeepsTheRouteAlsoWhenDeliveredToTheRunningActivity() {
        ActivityController<MainActivity> controller = AppHost.launch();
        controller.newIntent(reminderIntent(false));
        MainActivity activity = controller.get();
        ReminderBridge reminders = AppHost.bridge(activity, "AndroidReminder");
        assertEquals("#/today", reminders.takePendingRoute());
        assertFalse(shadowOf(activity).getShowWhenLocked());
        assertFalse(shadowOf(activity).getTurnScreenOn());

        controller.newIntent(reminderIntent(true));
        assertEquals("#/today", reminders.takePendingRoute());
        assertTrue(shadowOf(activity).getShowWhenLocked());
    }

    @Test
    public void everyResumeAsksThePageToResync() {
        ActivityController<MainActivity> controller = AppHost.launch();
        ShadowWebView webView = shadowOf(controller.get().getBridge().getWebView());
        assertEquals(RESYNC, webView.getLastEvaluatedJavascript());
        controller.get().getOnBackPressedDispatcher().onBackPressed();
        assertNotSame(RESYNC, webView.getLastEvaluatedJavascript());
        controller.pause().resume();
        assertEquals(RESYNC, webView.getLastEvaluatedJavascript());
    }

    @Test
    public void backGoesToThePageThenToHistoryThenCloses() {
        MainActivity activity = AppHost.launch().get();
        ShadowWebView webView = shadowOf(activity.getBridge().getWebView());
        webView.setCanGoBack(true);

        activity.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(webView.getLastEvaluatedJavascript().contains("__muHandleBack"));
        webView.getLastEvaluatedJavascriptCallback().onReceiveValue("\"handled\"");
        assertEquals(0, webView.getGoBackInvocations());
        assertFalse(activity.isFinishing());

        activity.getOnBackPressedDispatcher().onBackPressed();
        webView.getLastEvaluatedJavascriptCallback().onReceiveValue("\"none\"");
        assertEquals(1, webView.getGoBackInvocations());
        assertFalse(activity.isFinishing());

        webView.setCanGoBack(false);
        activity.getOnBackPressedDispatcher().onBackPressed();
        webView.getLastEvaluatedJavascriptCallback().onReceiveValue("null");
        assertTrue(activity.isFinishing());
    }

    private static WebView printView(MainActivity activity) throws Exception {
        java.lang.reflect.Field f = MainActivity.class.getDeclaredField("pendingPrintView");
        f.setAccessible(true);
        return (WebView) f.get(activity);
    }

    private static void finishLoading(WebView view) {
        shadowOf(view).getWebViewClient().onPageFinished(view, "about:blank");
    }

    @Test
    @Config(shadows = PrintService.class)
    public void printRendersTheHtmlOffscreenAndPrintsItWhenLoaded() throws Exception {
        PrintService.jobs.clear();
        MainActivity activity = AppHost.launch().get();
        MainActivity.PrintBridge print = AppHost.bridge(activity, "AndroidPrint");

        print.print("<p>早上 8 点 阿莫西林</p>", "");
        shadowOf(Looper.getMainLooper()).idle();
        WebView offscreen = printView(activity);
        assertEquals("<p>早上 8 点 阿莫西林</p>", shadowOf(offscreen).getLastLoadDataWithBaseURL().data);
        assertTrue(PrintService.jobs.isEmpty());
        finishLoading(offscreen);
        assertEquals(List.of("吃药"), PrintService.jobs);

        print.print("<p>x</p>", "本周用药");
        shadowOf(Looper.getMainLooper()).idle();
        finishLoading(printView(activity));
        assertEquals(List.of("吃药", "本周用药"), PrintService.jobs);

        WebView last = printView(activity);
        print.print("", "空的");
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(last, printView(activity));
        assertEquals(2, PrintService.jobs.size());
    }
}
