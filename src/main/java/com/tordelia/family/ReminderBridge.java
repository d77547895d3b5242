/*
 * Bridges the WebView page to Android's alarms, notifications and audio for medication reminders.
 * The page pushes a JSON reminder list through sync(), which validates each entry, cancels alarms
 * for entries that vanished, arms one AlarmManager alarm per surviving id and saves the kept table
 * under KEY_SET in one private SharedPreferences file. Boot handling, the receiver and the alarm
 * service reach the same prefs through the static helpers. Snoozes and ringing entries have their
 * own keys, and every read-modify-write of KEY_SET, KEY_RINGING or KEY_SNOOZE through the locked
 * entry points holds STATE_LOCK. A second strand stores, checks, previews and clears one custom
 * reminder audio file in the no-backup directory, saving on a single worker thread and reporting
 * back through injected JavaScript callbacks.
 */
package com.tordelia.family;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.util.Base64;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Iterator;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 本机提醒 —— WebView 端把提醒表 (JSON 数组) 通过 sync() 交进来，我们为每条提醒在
 * AlarmManager 上排一个闹钟（能排精确闹钟时走 setAlarmClock）。闹钟到点走
 * {@link ReminderReceiver}。
 *
 * 每条提醒都带着一个 hash 路由（reminder_route），通知被点开时，我们把这个路由记下来，
 * 由 WebView 通过 takePendingRoute() 取走并跳转。
 */
public class ReminderBridge {

    static final String TAG = "ReminderBridge";
    /**
     * The one private prefs file behind every key below; both static helpers and instance methods
     * open it with MODE_PRIVATE.
     */
    static final String PREFS = "mu_reminders";
    /**
     * Keys in this object are decimal reminder ids, which is why callers turn them back into ints
     * with Integer.parseInt.
     */
    static final String KEY_SET = "set"; // JSON: {"<id>": {at, title, body, route, full, ...}}
    // 已经到点、正在响的提醒。
    static final String KEY_RINGING = "ringing";
    /**
     * Written by captureRoute and removed by takePendingRoute, so the page receives each stored
     * route at most once.
     */
    static final String KEY_ROUTE = "pending_route"; // 点通知后想跳去的路由
    // 响铃服务起不来、退回普通通知时置上 —— 设置页据此提示。
    static final String KEY_RING_BLOCKED = "ring_blocked";
    // 用户录 / 选的那一段自定义音频，存在 no-backup 目录。
    static final String KEY_VOICE_FILE = "voice_file";
    /**
     * The MIME string the source claimed, or an empty string when none was given; saved together
     * with the file path.
     */
    static final String KEY_VOICE_MIME = "voice_mime";
    /**
     * Duration in milliseconds read from the file's metadata at save time; status() and
     * voiceStatus() report it, and 0 means none or unknown.
     */
    static final String KEY_VOICE_DURATION = "voice_duration";
    // 已经贪睡了、要在某个时间补响一次的提醒。
    static final String KEY_SNOOZE = "snooze"; // JSON: {"<id>": {at, title, body, route, full, voice_name}}
    /**
     * Id used by ensureChannel to create the channel and by channelOf to read it back; a different
     * id creates a separate channel, and settings the user made on the old one would no longer
     * apply.
     */
    static final String CHANNEL_ID = "medication-reminders";

    // 自定义音频的大小 / 时长上限。
    private static final int MAX_VOICE_BYTES = 1_500_000;
    /**
     * Compared with METADATA_KEY_DURATION in saveVoiceFile; 20000 ms is the 20-second limit named
     * in the rejection message.
     */
    static final long MAX_VOICE_MS = 20_000;

    // no-backup 目录里自定义音频 / 录音文件的文件名前缀。
    private static final String VOICE_PREFIX = "reminder-voice";
    /**
     * Files named with this prefix or VOICE_PREFIX are all swept by saveVoiceFile (except the new
     * file) and by clearVoiceSound.
     */
    static final String VOICE_RECORD_PREFIX = "voice-record-";

    static final String ACTION_FIRE = "com.tordelia.family.REMIND";
    /**
     * Action set on the intent that ring() sends to ReminderAlarmService.
     */
    static final String ACTION_RING = "com.tordelia.family.RING";
    // 通知上的「知道了 / 10 分钟后」按钮。
    static final String ACTION_DISMISS = "com.tordelia.family.DISMISS";
    static final String ACTION_SNOOZE_NOW = "com.tordelia.family.SNOOZE_NOW";
    /**
     * Ten minutes in milliseconds: 10 × 60 × 1000 = 600000.
     */
    static final long SNOOZE_MS = 10L * 60 * 1000;
    static final String EXTRA_ID = "reminder_id";
    static final String EXTRA_TITLE = "reminder_title";
    static final String EXTRA_BODY = "reminder_body";
    /**
     * Carries the whole stored entry as a JSON string on the alarm intent, attached in
     * alarmPending.
     */
    static final String EXTRA_ENTRY = "reminder_entry";
    static final String EXTRA_ROUTE = "reminder_route";
    static final String EXTRA_FULL = "reminder_full";
    static final String EXTRA_VOICE_NAME = "reminder_voice_name";

    /**
     * Cap on entries kept by one sync(); dismiss() also bounds its loop at twice this, 800 ids.
     */
    static final int MAX_ITEMS = 400;
    private static final int MAX_TITLE = 120;
    private static final int MAX_BODY = 200;
    /**
     * 30 × 24 × 60 × 60 × 1000 = 2592000000 ms, which is above the int maximum, so the literal
     * starts as a long; sync() rejects any at or next time beyond now plus this.
     */
    private static final long MAX_HORIZON_MS = 30L * 24 * 60 * 60 * 1000; // 30 天
    private static final int MAX_VOICE_NAME = 20;

    /**
     * Request codes handed to the system; onActivityResult here matches only the two voice codes,
     * and nothing in this class reads the notification-permission result.
     */
    static final int REQ_NOTIFY = 8801;           // 通知权限
    static final int REQ_RECORD_VOICE = 8810;
    static final int REQ_PICK_VOICE = 8811;

    private static final int MAX_BIG = 400;
    private static final int MAX_ROUTE = 300;

    /**
     * The test alarm is never written to KEY_SET, so cancelAll() has to cancel this id explicitly.
     */
    static final int TEST_ID = Integer.MAX_VALUE;     // 测试提醒用的一个固定保留 id
    /**
     * The test reminder fires 10 seconds after scheduleTest() is called.
     */
    private static final long TEST_DELAY_MS = 10_000;

    /**
     * Limits applied only to plain entries in sync(): at most 2 action buttons, 12-character
     * labels and 48 follow-up times.
     */
    private static final int MAX_ACTIONS = 2;
    private static final int MAX_ACTION_LABEL = 12;
    private static final int MAX_NEXT = 48;

    // 只接受 #/ 开头的 hash 路由。
    private static final Pattern ROUTE_OK = Pattern.compile("^#/[A-Za-z0-9/?=&._#-]*$");
    // 串行化 KEY_SET / KEY_RINGING / KEY_SNOOZE 的读改写。
    private static final Object STATE_LOCK = new Object();
    /**
     * Context for every instance call, host for started activities and source of the WebView used
     * for callbacks.
     */
    private final MainActivity activity;

    // 本进程探测到的 TTS 可用性；null = 还不知道。
    private static volatile Boolean ttsOk = null;
    /**
     * Holds the engine only while a probe is running; probeTts checks it so that only one probe
     * starts, and the init callback sets it back to null.
     */
    private volatile TextToSpeech ttsProbe;

    // 设置页就地试听自定义声音。
    private volatile MediaPlayer previewPlayer;
    /**
     * One worker thread, so saves from the recorder and the picker run one after another and off
     * the UI thread.
     */
    private final ExecutorService voiceExecutor = Executors.newSingleThreadExecutor();

    public ReminderBridge(MainActivity activity) {
        this.activity = activity;
        // Starting the probe at construction means ttsOk is usually settled by the time the
        // settings page asks.
        probeTts();
    }

    /** 能不能发通知 —— 开关开着且已授予（Android 13+ 还要单独的 POST_NOTIFICATIONS）。 */
    @JavascriptInterface
    public boolean canNotify() {
        // If the app-level switch is off, nothing else matters on any API level.
        if (!NotificationManagerCompat.from(activity).areNotificationsEnabled()) return false;
        // From API 33 the runtime permission must also be granted; below that the switch alone
        // decides.
        if (Build.VERSION.SDK_INT >= 33) {
            return activity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                    == PackageManager.PERMISSION_GRANTED;
        }
        return true;
    }

    /** 能不能排精确闹钟（Android 12+ 要用户放行）。 */
    @JavascriptInterface
    public boolean canScheduleExact() {
        // Before API 31 exact alarms need no user grant, so the answer is true.
        if (Build.VERSION.SDK_INT < 31) return true;
        AlarmManager am = activity.getSystemService(AlarmManager.class);
        return am != null && am.canScheduleExactAlarms();
    }

    /** 设置页要的提醒状态，一次拿完。 */
    @JavascriptInterface
    public String status() {
        JSONObject out = new JSONObject();
        try {
            // 排了多少条、下一条什么时候（含贪睡）。
            long now = System.currentTimeMillis();
            // n counts future entries across both tables, and next keeps the smallest future time,
            // with 0 meaning none; e.g. future at values 500 and 300 give n = 2 and next = 300.
            int n = 0;
            long next = 0;
            for (String key : new String[]{KEY_SET, KEY_SNOOZE}) {
                JSONObject all = loadJson(activity, key);
                for (Iterator<String> it = all.keys(); it.hasNext(); ) {
                    JSONObject e = all.optJSONObject(it.next());
                    long at = e.optLong("at", 0);
                    // Past entries still sitting in either table are not counted.
                    if (at <= now) continue;
                    n++;
                    if (next == 0 || at < next) next = at;
                }
            }
            // Every field is put inside one try, so if an earlier probe throws, the fields after
            // it are left out of the returned JSON.
            out.put("canNotify", canNotify());
            out.put("canScheduleExact", canScheduleExact());
            out.put("scheduled", n);
            out.put("nextAt", next);
            out.put("quiet", quietFacts());
            probeTts(); // 还没探测过就补一次
            JSONObject voice = new JSONObject();
            voice.put("custom", hasVoiceFile(activity));
            voice.put("durationMs",
                    activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getLong(KEY_VOICE_DURATION, 0));
            out.put("voice", voice);
        } catch (Exception e) {
            Log.w(TAG, "读状态失败", e);
        }
        return out.toString();
    }

    /** 「服药提醒」这一档通知通道；Android 8 以下没有通道这东西，返回 null。 */
    private NotificationChannel channel() {
        return channelOf(activity);
    }

    /** 「服药提醒」这一档通知通道；Android 8 以下没有通道这东西，返回 null。 */
    static NotificationChannel channelOf(Context ctx) {
        // Channels exist only from API 26; null tells callers there is nothing to inspect.
        if (Build.VERSION.SDK_INT < 26) return null;
        NotificationManager nm = ctx.getSystemService(NotificationManager.class);
        // Also null when ensureChannel has not yet created the channel.
        return nm != null ? nm.getNotificationChannel(CHANNEL_ID) : null;
    }

    /** 「服药提醒」通道的提示音；没有通道时为 null。 */
    static Uri channelSound(Context ctx) {
        NotificationChannel ch = channelOf(ctx);
        return ch != null ? ch.getSound() : null;
    }

    /** 通道有没有开震动；没有通道（Android 8 以下）时答「是」。 */
    static boolean channelVibrates(Context ctx) {
        NotificationChannel ch = channelOf(ctx);
        // A missing channel counts as vibrating, so the pre-26 case is never reported as a
        // problem.
        return ch == null || ch.shouldVibrate();
    }

    // ---- 自定义提示音 ----

    /** 已存的自定义音频文件；没有、不是文件或为空时返回 null。 */
    static File voiceFile(Context ctx) {
        try {
            String p = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                    .getString(KEY_VOICE_FILE, "");
            // An empty stored path means no custom voice has been saved.
            if (p == null || p.isEmpty()) return null;
            File f = new File(p);
            // A recorded path whose file has gone or is empty counts as no voice.
            return f.isFile() && f.length() > 0 ? f : null;
        } catch (Exception ignored) {
            return null;
        }
    }

    /** 有没有可用的自定义音频文件。 */
    static boolean hasVoiceFile(Context ctx) {
        return voiceFile(ctx) != null;
    }

    /** 这一轮进程里「语音预报」已确认不可用。 */
    static boolean ttsKnownMissing() {
        // Only a definite false counts; null (not probed yet) is not reported as missing.
        return Boolean.FALSE.equals(ttsOk);
    }

    /** 探测一次「语音预报」能不能用 —— 在主线程起引擎，回调回来写进 `ttsOk`。 */
    private void probeTts() {
        // Checked here to avoid posting, and again on the UI thread, because two callers can both
        // post before either builds the engine.
        if (ttsOk != null || ttsProbe != null) return;
        activity.runOnUiThread(() -> {
            if (ttsOk != null || ttsProbe != null) return;
            try {
                ttsProbe = new TextToSpeech(activity.getApplicationContext(), status -> {
                    boolean ok = false;
                    if (status == TextToSpeech.SUCCESS) {
                        try {
                            // Successful initialisation is not enough: the engine must also accept
                            // Simplified Chinese, and LANG_MISSING_DATA or LANG_NOT_SUPPORTED mark
                            // it unusable.
                            int lang = ttsProbe.setLanguage(Locale.SIMPLIFIED_CHINESE);
                            ok = lang != TextToSpeech.LANG_MISSING_DATA
                                    && lang != TextToSpeech.LANG_NOT_SUPPORTED;
                        } catch (Exception ignored) {}
                    }
                    // ttsOk is static, so one answer serves the whole process and later probeTts
                    // calls return at once.
                    ttsOk = ok;
                    // The engine exists only to answer the probe, so it is shut down as soon as
                    // the answer is stored.
                    try { ttsProbe.shutdown(); } catch (Exception ignored) {}
                    ttsProbe = null;
                });
            } catch (Exception e) {
                // TextToSpeech 构造抛异常 —— 按「没有」。
                ttsOk = false;
            }
        });
    }

    /** 提醒通道在锁屏上被藏掉了。 */
    static boolean lockScreenHidden(Context ctx) {
        NotificationChannel ch = channelOf(ctx);
        return ch != null && ch.getLockscreenVisibility() == Notification.VISIBILITY_SECRET;
    }

    /** 提醒通道被关掉了（IMPORTANCE_NONE）。 */
    private boolean channelOff() {
        NotificationChannel ch = channel();
        return ch != null && ch.getImportance() == NotificationManager.IMPORTANCE_NONE;
    }

    /**
     * 提醒会不会没声音：
     *
     *   ok      有自定义音频 / TTS 可用 / 通道声音不是系统默认 / 系统默认提示音在
     *   system  通道用系统默认提示音，而系统的「通知提示音」是空的
     *   channel 「服药提醒」通道的提示音被设成了无
     */
    private String soundProblem() {
        // Order matters: a custom file or working TTS makes the channel sound irrelevant, so those
        // return ok before the channel is looked at.
        if (hasVoiceFile(activity)) return "ok";
        if (Boolean.TRUE.equals(ttsOk)) return "ok";
        NotificationChannel ch = channel();
        if (ch == null) return "ok";
        Uri sound = ch.getSound();
        // A null channel sound means the sound was set to none.
        if (sound == null) return "channel";
        // Any specific sound other than the default notification URI is taken as audible.
        if (!Settings.System.DEFAULT_NOTIFICATION_URI.equals(sound)) return "ok";
        try {
            // When the channel uses the system default, the actual default notification tone
            // decides: null there means the system tone is set to none.
            return RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_NOTIFICATION)
                    == null ? "system" : "ok";
        } catch (Exception ignored) {
            // If the lookup throws, no problem is reported.
            return "ok";
        }
    }

    /**
     * 设置页的「提醒叫不叫得到人」那一块。拿不到的字段省掉。
     */
    private JSONObject quietFacts() {
        JSONObject f = new JSONObject();
        try {
            f.put("voiceCustom", hasVoiceFile(activity));
            // A three-way string lets the page tell "not probed yet" from "missing".
            f.put("tts", ttsOk == null ? "unknown" : ttsOk ? "ok" : "missing");

            NotificationChannel ch = channel();
            // Channel fields appear only when a channel exists (API 26+), so the page must treat
            // them as optional.
            if (ch != null) {
                f.put("level", ch.getImportance());
                f.put("channelOff", ch.getImportance() == NotificationManager.IMPORTANCE_NONE);
                f.put("sound", soundProblem());
                f.put("vibrate", ch.shouldVibrate());
                f.put("hiddenOnLock", ch.getLockscreenVisibility() == Notification.VISIBILITY_SECRET);
            }
            NotificationManager nm = activity.getSystemService(NotificationManager.class);
            if (nm != null) {
                // 「仅闹钟 / 完全静默 / 仅优先」都算免打扰。
                int ring = nm.getCurrentInterruptionFilter();
                // Any filter other than letting everything through counts as do-not-disturb; e.g.
                // alarms-only still reports true.
                f.put("dnd", ring == NotificationManager.INTERRUPTION_FILTER_ALARMS
                        || ring == NotificationManager.INTERRUPTION_FILTER_NONE
                        || ring == NotificationManager.INTERRUPTION_FILTER_PRIORITY);
                // 「全屏通知」权限只在 Android 14+ 上要单独放行。
                if (Build.VERSION.SDK_INT >= 34) {
                    f.put("fullScreen", nm.canUseFullScreenIntent());
                } else {
                    // Below API 34 no separate grant exists, so true is reported.
                    f.put("fullScreen", true);
                }
            }
            AudioManager am = activity.getSystemService(AudioManager.class);
            if (am != null) {
                // Raw volume index of the alarm stream; 0 means it is muted.
                f.put("alarmVolume", am.getStreamVolume(AudioManager.STREAM_ALARM));
            }
            f.put("ringBlocked", isRingBlocked(activity));
        } catch (Exception e) {
            Log.w(TAG, "读「叫不叫得到人」失败", e);
        }
        return f;
    }

    /** 响铃服务起不来时记一笔，下次打开设置页就看得到。 */
    static void markRingBlocked(Context ctx) {
        try {
            // commit() writes before returning, so the flag is on disk even if the process ends
            // right after.
            ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                    .putBoolean(KEY_RING_BLOCKED, true).commit();
        } catch (Exception ignored) {}
    }

    /** 响铃服务起得来了就清掉。 */
    private static void clearRingBlocked(Context ctx) {
        try {
            ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                    .remove(KEY_RING_BLOCKED).commit();
        } catch (Exception ignored) {}
    }

    static boolean isRingBlocked(Context ctx) {
        try {
            return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                    .getBoolean(KEY_RING_BLOCKED, false);
        } catch (Exception e) {
            return false;
        }
    }

    // ---- 响铃 ----

    /** 起服务响铃；起不来就退回一条普通通知。 */
    static void ring(Context ctx, int id, String title, String body, String route,
                     boolean full, String voiceName) {
        // The service receives every display field it needs as extras on this intent.
        Intent svc = new Intent(ctx, ReminderAlarmService.class).setAction(ACTION_RING)
                .putExtra(EXTRA_ID, id)
                .putExtra(EXTRA_TITLE, title)
                .putExtra(EXTRA_BODY, body)
                .putExtra(EXTRA_ROUTE, route)
                .putExtra(EXTRA_FULL, full)
                .putExtra(EXTRA_VOICE_NAME, voiceName);
        try {
            // From API 26 the service has to be started as a foreground service; the start call
            // throws when the system refuses, and the catch handles that.
            if (Build.VERSION.SDK_INT >= 26) ctx.startForegroundService(svc);
            else ctx.startService(svc);
            // A successful start clears any earlier blocked flag, so the settings warning reflects
            // the latest attempt.
            clearRingBlocked(ctx);
        } catch (Exception e) {
            // 起不来服务就退回普通通知，并记下被挡住了。
            Log.w(TAG, "起不了响铃服务，退回一条普通通知", e);
            markRingBlocked(ctx);
            // The fallback notification gets title, body, route and full in a small JSON object;
            // voiceName is not passed on.
            JSONObject it = new JSONObject();
            try {
                it.put("title", title);
                it.put("body", body);
                it.put("route", route);
                it.put("full", full);
            } catch (Exception ignored) {}
            ReminderReceiver.postPlainNotification(ctx, id, it);
        }
    }

    // ---- 权限 ----

    /** 弹系统的「允许通知」框。 */
    @JavascriptInterface
    public void requestNotifyPermission() {
        // Nothing to ask for when notifications are already allowed.
        if (canNotify()) return;
        // Android 13 以下没有这个权限弹窗，直接去系统的通知设置页。
        if (Build.VERSION.SDK_INT < 33) {
            openNotificationSettings();
            return;
        }
        // The result goes to the activity under REQ_NOTIFY; nothing in this class reads it.
        ActivityCompat.requestPermissions(activity,
                new String[]{Manifest.permission.POST_NOTIFICATIONS}, REQ_NOTIFY);
    }

    /** 跳本应用的系统通知设置页。 */
    @JavascriptInterface
    public void openNotificationSettings() {
        try {
            Intent i = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            // Passing this app's package name opens its own notification page rather than the
            // general list.
            i.putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName());
            activity.startActivity(i);
        } catch (Exception e) {
            Log.w(TAG, "打不开通知设置页", e);
        }
    }

    /** 跳系统的「闹钟和提醒」授权页（Android 12+）。 */
    @JavascriptInterface
    public void openExactAlarmSettings() {
        if (Build.VERSION.SDK_INT < 31) return;
        try {
            // The package: URI makes the system open this app's entry directly.
            activity.startActivity(new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM,
                    Uri.parse("package:" + activity.getPackageName())));
        } catch (Exception e) {
            Log.w(TAG, "打不开精确闹钟设置页", e);
        }
    }

    /** 跳「允许全屏通知」设置页（Android 14+）。 */
    @JavascriptInterface
    public void openFullScreenIntentSettings() {
        if (Build.VERSION.SDK_INT < 34) return;
        try {
            activity.startActivity(new Intent(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT,
                    Uri.parse("package:" + activity.getPackageName())));
        } catch (Exception e) {
            Log.w(TAG, "打不开全屏通知设置页", e);
        }
    }

    /** 跳系统的电池优化设置页。 */
    @JavascriptInterface
    public void openBatterySettings() {
        try {
            activity.startActivity(
                    new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS));
        } catch (Exception e) {
            Log.w(TAG, "打不开省电设置页", e);
        }
    }

    // ---- 自定义提示音 ----

    /**
     * 存一段 base64 编码的自定义音频。空串 = 存住了，否则是给用户看的原因。
     */
    @JavascriptInterface
    public String setVoiceSound(String base64, String mime) {
        File cache = null;
        try {
            // Returns a user-facing reason on failure and an empty string on success; the page
            // tests for emptiness.
            if (base64 == null || base64.isEmpty()) return "没有读到这段录音";
            final byte[] data;
            try {
                // Malformed base64 makes decode throw, which is turned into a readable message
                // instead of reaching the outer catch.
                data = Base64.decode(base64, Base64.DEFAULT);
            } catch (Exception bad) {
                return "这段录音读不出来，换一段试试";
            }
            if (data.length == 0) return "这段录音是空的";
            // Checked before writing so an oversized upload never reaches disk; saveVoiceFile
            // checks again for the file-based sources.
            if (data.length > MAX_VOICE_BYTES) return "这个文件太大了（超过 1.5 MB），选一段 3–5 秒的";

            File dir = activity.getNoBackupFilesDir();
            // Temporary name such as reminder-voice-tmp.mp3; it carries VOICE_PREFIX, so the sweep
            // after a later successful save also removes a leftover temp file.
            cache = new File(dir, VOICE_PREFIX + "-tmp" + extForMime(mime));
            try (FileOutputStream out = new FileOutputStream(cache)) {
                out.write(data);
            }
            return saveVoiceFile(cache, mime);
        } catch (Exception e) {
            // cache is still null if failure came before the file was named, so only a file that
            // was set up is deleted.
            if (cache != null) try { cache.delete(); } catch (Exception ignored) {}
            Log.w(TAG, "保存自定义人声失败", e);
            return "这段录音没有存下来，再试一次";
        }
    }

    /**
     * 校验临时文件（大小、时长、有没有声音、放不放得出来），通过才改名成正式文件。
     * 空串 = 存住了。
     */
    private String saveVoiceFile(File cache, String claimedMime) {
        // Any preview is stopped first, since it may be playing the file about to be replaced.
        releasePreview();
        if (cache == null || !cache.isFile() || cache.length() <= 0) return failVoice(cache, "这段录音是空的");
        if (cache.length() > MAX_VOICE_BYTES) {
            return failVoice(cache, "这个文件太大了（超过 1.5 MB），选一段 3–5 秒的");
        }

        final long ms;
        // Metadata is read before any playback test because it yields the duration and the
        // has-audio flag without decoding.
        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        try {
            mmr.setDataSource(cache.getAbsolutePath());
            String dur = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            String hasAudio = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO);
            long candidate = 0;
            try {
                // A missing or non-numeric duration becomes 0 and is rejected just below.
                candidate = dur != null ? Long.parseLong(dur) : 0;
            } catch (Exception ignored) {}
            if (candidate <= 0) return failVoice(cache, "这段录音读不出来，换一段试试");
            // e.g. a 25000 ms clip is over 20000 and rejected, while a 4000 ms clip passes and its
            // duration is stored.
            if (candidate > MAX_VOICE_MS) return failVoice(cache, "这段录音太长了（超过 20 秒），选一段 3–5 秒的");
            // Only an explicit "no" is rejected; a missing has-audio key passes.
            if ("no".equalsIgnoreCase(hasAudio)) return failVoice(cache, "这个文件里没有声音");
            ms = candidate;
        } finally {
            // Runs on every path, including the failVoice returns inside the try, so the retriever
            // is always released.
            try {
                mmr.release();
            } catch (Exception ignored) {}
        }

        // 真放一遍试试能不能准备好。
        MediaPlayer mp = null;
        try {
            // A real prepare() catches files whose metadata reads but which the player cannot
            // open.
            mp = new MediaPlayer();
            mp.setDataSource(cache.getAbsolutePath());
            mp.prepare();
        } catch (Exception e) {
            return failVoice(cache, "这段录音放不出来，换一段试试");
        } finally {
            if (mp != null) {
                try {
                    mp.release();
                } catch (Exception ignored) {}
            }
        }

        File dir = activity.getNoBackupFilesDir();
        // The final name takes its extension from the claimed MIME, e.g. audio/mpeg gives
        // reminder-voice.mp3, and no extension when the MIME is null or unknown.
        File dst = new File(dir, VOICE_PREFIX + extForMime(claimedMime));
        // renameTo returns false when it cannot move the file, for instance onto an existing
        // target; the retry deletes the existing final file and renames again.
        if (!cache.renameTo(dst)) {
            // 目标已存在时删掉再试一次。
            if (!dst.exists() || !dst.delete() || !cache.renameTo(dst)) {
                return failVoice(cache, "没有存下来，再试一次");
            }
        }

        SharedPreferences prefs =
                activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // Path, MIME and duration go into one commit, so the three keys change together.
        boolean stored = prefs.edit()
                .putString(KEY_VOICE_FILE, dst.getAbsolutePath())
                .putString(KEY_VOICE_MIME, (claimedMime == null) ? "" : claimedMime)
                .putLong(KEY_VOICE_DURATION, ms)
                .commit();
        // If the record cannot be committed, the renamed file is deleted and a failure returned.
        if (!stored) {
            dst.delete();
            return "没有存下来，再试一次";
        }

        // 只留当前这一段，其余的旧音频 / 录音文件清掉。
        File[] leftovers = dir.listFiles((d, name) ->
                (name.startsWith(VOICE_PREFIX)
                        || name.startsWith(VOICE_RECORD_PREFIX))
                        && !name.equals(dst.getName()));
        if (leftovers != null) {
            for (File old : leftovers) {
                try {
                    old.delete();
                } catch (Exception ignored) {}
            }
        }

        // An empty string signals success to every caller.
        return "";
    }

    /**
     * Maps a MIME string to an extension by substring tests checked in order; e.g. audio/mp4 hits
     * the mp4 test and gives .m4a, video/3gpp gives .3gp, and null or anything unmatched gives an
     * empty string.
     */
    private static String extForMime(String mime) {
        if (mime == null) return "";
        String m = mime.toLowerCase(Locale.US);
        if (m.contains("mpeg") || m.contains("mp3")) return ".mp3";
        if (m.contains("mp4") || m.contains("m4a") || m.contains("aac")) return ".m4a";
        if (m.contains("amr")) return ".amr";
        if (m.contains("3gpp") || m.contains("3gp")) return ".3gp";
        if (m.contains("wav")) return ".wav";
        if (m.contains("ogg") || m.contains("opus")) return ".ogg";
        if (m.contains("flac")) return ".flac";
        return "";
    }

    /**
     * Deletes the rejected temp file and passes the message through, so each failure in
     * saveVoiceFile is a single return.
     */
    private static String failVoice(File cache, String msg) {
        if (cache != null) {
            try { cache.delete(); } catch (Exception ignored) {}
        }
        return msg;
    }

    /** 打开录音界面录一句。空串 = 打开了。 */
    @JavascriptInterface
    public String recordVoiceSound() {
        try {
            // The recording screen's result comes back through onActivityResult under
            // REQ_RECORD_VOICE.
            activity.startActivityForResult(new Intent(activity, VoiceRecordActivity.class),
                    REQ_RECORD_VOICE);
            return "";
        } catch (Exception e) {
            Log.w(TAG, "打不开录音界面", e);
            return "打不开录音界面，再试一次";
        }
    }

    /**
     * A second JavaScript name for the same action; both end in recordVoiceSound.
     */
    @JavascriptInterface
    public String startVoiceRecorder() {
        return recordVoiceSound();
    }

    /** 起系统的文件选择器选一段音频。空串 = 打开了。 */
    @JavascriptInterface
    public String pickVoiceSound() {
        try {
            Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            // video/3gpp：有的 .3gp 录音标的是 video MIME。
            i.addCategory(Intent.CATEGORY_OPENABLE);
            i.setType("audio/*");
            i.putExtra(Intent.EXTRA_MIME_TYPES,
                    new String[]{"audio/*", "video/3gpp"});
            // The picker's result is read later through the returned URI, on the voice worker
            // thread.
            i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            activity.startActivityForResult(i, REQ_PICK_VOICE);
            return "";
        } catch (ActivityNotFoundException e) {
            Log.w(TAG, "这台手机没有能打开文档选择器的应用", e);
            return "这台手机上打不开文件选择器 —— 可以点「录一句」";
        } catch (Exception e) {
            Log.w(TAG, "打不开文件选择器", e);
            return "打不开文件选择器 —— 可以点「录一句」";
        }
    }

    /** 录音界面 / 文件选择器回来的结果；保存放到 voiceExecutor 上做。 */
    void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Both branches report a cancel as canceled = true with no reason, so the page can stay
        // quiet about it.
        if (requestCode == REQ_RECORD_VOICE) {
            if (resultCode != Activity.RESULT_OK || data == null) {
                notifyVoiceResult(false, true, null); // 取消
                return;
            }
            // The recording screen hands back a file path in the voice_path extra.
            String path = data.getStringExtra("voice_path");
            if (path == null || path.isEmpty()) {
                notifyVoiceResult(false, false, "没有读到这段录音");
                return;
            }
            final File cache = new File(path);
            voiceExecutor.execute(() -> {
                String failMsg;
                try {
                    // Recorder output is always saved as audio/mp4, so it ends up as
                    // reminder-voice.m4a.
                    failMsg = saveVoiceFile(cache, "audio/mp4");
                } catch (Exception e) {
                    Log.w(TAG, "保存录音失败", e);
                    failMsg = "这段录音没有存下来，再试一次";
                }
                if (!failMsg.isEmpty()) {
                    // After a failed save the recorder's own file is deleted too; after success it
                    // has already been renamed into place.
                    try { cache.delete(); } catch (Exception ignored) {}
                    notifyVoiceResult(false, false, failMsg);
                } else {
                    // On success the page gets two callbacks: a bare saved signal, then the result
                    // object carrying the duration.
                    notifyVoiceSaved();
                    notifyVoiceResult(true, false, null);
                }
            });
            return;
        }
        if (requestCode == REQ_PICK_VOICE) {
            if (resultCode != Activity.RESULT_OK || data == null || data.getData() == null) {
                notifyVoiceResult(false, true, null); // 取消
                return;
            }
            // The URI is captured here because the worker runs after this method has returned.
            final Uri uri = data.getData();
            voiceExecutor.execute(() -> {
                String failMsg;
                try {
                    failMsg = copyAndSave(uri);
                } catch (Exception e) {
                    Log.w(TAG, "保存录音失败", e);
                    failMsg = "这段录音没有存下来，再试一次";
                }
                if (failMsg.isEmpty()) {
                    notifyVoiceSaved();
                    notifyVoiceResult(true, false, null);
                } else {
                    notifyVoiceResult(false, false, failMsg);
                }
            });
        }
    }

    private String copyAndSave(Uri uri) {
        // The MIME comes from the resolver or the path extension and chooses both the temp name
        // and the final extension.
        String mime = mimeForUri(uri);
        File cache = new File(activity.getNoBackupFilesDir(),
                VOICE_PREFIX + "-tmp" + extForMime(mime));
        // file: URIs are opened directly; any other scheme goes through the ContentResolver, which
        // may return null, hence the check below.
        try (InputStream in = "file".equals(uri.getScheme())
                ? new FileInputStream(uri.getPath())
                : activity.getContentResolver().openInputStream(uri)) {
            if (in == null) throw new IllegalStateException("openInputStream returned null");
            try (FileOutputStream out = new FileOutputStream(cache)) {
                byte[] buf = new byte[8192];
                long total = 0;
                int n;
                // Counting while copying stops a huge document just past 1.5 MB instead of copying
                // it whole; e.g. with 8192-byte reads, the read that takes total from 1499000 to
                // 1507192 aborts.
                while ((n = in.read(buf)) > 0) {
                    total += n;
                    // 边读边卡上限。
                    if (total > MAX_VOICE_BYTES) {
                        cache.delete();
                        return "这段录音太大了（超过 1.5 MB），选一段 3–5 秒的";
                    }
                    out.write(buf, 0, n);
                }
            }
        } catch (Exception e) {
            // Any read or write error deletes the partial copy and gives a readable reason.
            cache.delete();
            Log.w(TAG, "读取录音失败", e);
            return "这段录音没有读出来，换一段试试";
        }
        // The copy is checked and renamed by the same path as the other sources.
        return saveVoiceFile(cache, mime);
    }

    /** 告诉网页自定义音频已存好。 */
    private void notifyVoiceSaved() {
        try {
            // The WebView comes through the activity's bridge, and the script is posted to the
            // view because this runs on voiceExecutor.
            WebView wv = activity.getBridge().getWebView();
            if (wv != null) {
                // The guard calls the page hook only if the page has defined it.
                wv.post(() -> wv.evaluateJavascript(
                        "window.__muVoiceSaved && window.__muVoiceSaved()", null));
            }
        } catch (Exception ignored) {}
    }

    /**
     * 把录音 / 选音频的结果交给网页：{@code ok}（存住了没有）与 {@code canceled}（用户取消）。
     * 没成功或网页接不上时弹个 toast。
     */
    private void notifyVoiceResult(boolean ok, boolean canceled, String message) {
        // The object's toString() is spliced into the script, so the page hook receives a literal
        // object argument.
        JSONObject r = new JSONObject();
        try {
            r.put("ok", ok);
            r.put("canceled", canceled);
            if (message != null) r.put("reason", message);
            if (ok) {
                r.put("durationMs",
                        activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                                .getLong(KEY_VOICE_DURATION, 0));
            }
        } catch (Exception ignored) {}
        WebView wv;
        try {
            wv = activity.getBridge().getWebView();
        } catch (Exception e) {
            wv = null;
        }
        if (wv != null) {
            // e.g. a save that failed for length produces
            // {"ok":false,"canceled":false,"reason":...} as the hook's argument.
            String js = "window.__muVoiceResult && window.__muVoiceResult(" + r + ")";
            try {
                WebView view = wv;
                view.post(() -> view.evaluateJavascript(js, null));
            } catch (Exception e) {
                String fallbackReason = ok ? "提醒人声已保存"
                        : (canceled ? "没有选到录音" : (message != null ? message : "这段录音没用上"));
                toast(fallbackReason);
                return;
            }
        } else {
            // Without a WebView a toast is the only feedback, and the early return keeps the user
            // from seeing two toasts.
            String fallbackReason = ok ? "提醒人声已保存"
                    : (canceled ? "没有选到录音" : (message != null ? message : "这段录音没用上"));
            toast(fallbackReason);
            return;
        }
        // Even when the page got the result, a failure or cancel also shows a toast.
        if (!ok) {
            String fallbackReason = canceled ? "没有选到录音" : (message != null ? message : "这段录音没用上");
            toast(fallbackReason);
        }
    }

    /** ContentResolver 拿不出类型，就按扩展名猜一个。 */
    private String mimeForUri(Uri uri) {
        // The resolver's type wins; guessing from the extension is only the fallback, and null
        // means neither gave an answer.
        String type = null;
        try { type = activity.getContentResolver().getType(uri); } catch (Exception ignored) {}
        if (type != null) return type;
        String p = (uri.getPath() == null) ? "" : uri.getPath().toLowerCase(Locale.US);
        if (p.endsWith(".mp3")) return "audio/mpeg";
        if (p.endsWith(".m4a") || p.endsWith(".mp4") || p.endsWith(".aac")) return "audio/mp4";
        if (p.endsWith(".amr")) return "audio/amr";
        if (p.endsWith(".3gp")) return "audio/3gpp";
        if (p.endsWith(".wav")) return "audio/wav";
        if (p.endsWith(".ogg") || p.endsWith(".opus")) return "audio/ogg";
        if (p.endsWith(".flac")) return "audio/flac";
        return null;
    }

    private void toast(String msg) {
        try {
            // Always posted to the UI thread, since callers include voiceExecutor and JavaScript
            // threads.
            activity.runOnUiThread(() ->
                    Toast.makeText(activity.getApplicationContext(), msg,
                            Toast.LENGTH_LONG).show());
        } catch (Exception ignored) {}
    }

    /**
     * 就地试听自定义声音：用 MediaPlayer 在主线程放一遍。
     */
    @JavascriptInterface
    public String previewVoiceSound() {
        // Checked on the calling thread so the page gets a synchronous reason when nothing is
        // saved; playback is posted to the UI thread and the method returns empty at once.
        File f = voiceFile(activity);
        if (f == null) return "还没有选录音";
        activity.runOnUiThread(() -> {
            releasePreview();
            try {
                MediaPlayer mp = new MediaPlayer();
                // Plays as media speech, so it follows the media volume rather than the alarm
                // volume.
                mp.setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                        .build());
                mp.setDataSource(f.getAbsolutePath());
                // The player releases itself when playback ends.
                mp.setOnCompletionListener(done -> releasePreview());
                // Stored before prepare() so that a failure in prepare or start is stopped and
                // released by releasePreview in the catch.
                previewPlayer = mp;
                mp.prepare();
                mp.start();
            } catch (Exception e) {
                Log.w(TAG, "试听放不出来", e);
                releasePreview();
                toast("这段录音放不出来");
            }
        });
        return "";
    }

    /**
     * synchronized because it is reached from the UI thread, voiceExecutor and JavaScript threads;
     * taking the field and nulling it first means each player is stopped and released once.
     */
    private synchronized void releasePreview() {
        MediaPlayer mp = previewPlayer;
        previewPlayer = null;
        if (mp != null) {
            try { mp.stop(); } catch (Exception ignored) {}
            try { mp.release(); } catch (Exception ignored) {}
        }
    }

    /**
     * 删掉自定义音频：no-backup 目录里的音频 / 录音文件都扫一遍，再清掉记录。
     */
    @JavascriptInterface
    public String clearVoiceSound() {
        releasePreview();
        try {
            // Sweeps both prefixes, so temp files, the saved voice and recorder leftovers all go,
            // and then the three prefs keys are removed.
            File[] fs = activity.getNoBackupFilesDir().listFiles((d, name) ->
                    name.startsWith(VOICE_PREFIX) || name.startsWith(VOICE_RECORD_PREFIX));
            if (fs != null) for (File f : fs) try { f.delete(); } catch (Exception ignored) {}
            activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                    .remove(KEY_VOICE_FILE).remove(KEY_VOICE_MIME).remove(KEY_VOICE_DURATION)
                    .commit();
            return "";
        } catch (Exception e) {
            Log.w(TAG, "删除自定义人声失败", e);
            return "没能删掉录音";
        }
    }

    /** 释放试听播放器、保存音频的线程和 TTS 探测。 */
    void release() {
        // After shutdownNow any save in progress is interrupted, and onActivityResult can no
        // longer queue saves on this bridge.
        releasePreview();
        try { voiceExecutor.shutdownNow(); } catch (Exception ignored) {}
        if (ttsProbe != null) {
            try { ttsProbe.shutdown(); } catch (Exception ignored) {}
            ttsProbe = null;
        }
    }

    /** 给设置页读的人声状态：有没有自定义音频、时长是多少。 */
    @JavascriptInterface
    public String voiceStatus() {
        JSONObject o = new JSONObject();
        try {
            o.put("custom", hasVoiceFile(activity));
            o.put("durationMs",
                    activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                            .getLong(KEY_VOICE_DURATION, 0));
        } catch (Exception e) {
            Log.w(TAG, "读人声状态失败", e);
        }
        return o.toString();
    }

    /** 通知发不出来的原因；null = 没问题。 */
    private String notifyBlockedReason() {
        // Same test as canNotify, returned as a user-facing reason instead of a boolean.
        if (!NotificationManagerCompat.from(activity).areNotificationsEnabled()
                || (Build.VERSION.SDK_INT >= 33
                && activity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED)) {
            return "系统还没允许本应用发通知 —— 去开启之后才能试";
        }
        // An importance of none silences only this reminder category even when the app's
        // notifications are on.
        if (channelOff()) {
            return "「服药提醒」这个通知类别被关掉了 —— 在系统设置的通知里把它打开";
        }
        return null;
    }

    // ---- JavascriptInterface ----

    /**
     * 用最新的提醒表重排。JSON 是 [{id(数字), at(毫秒值), title, body, route, full, …}]；
     * 没通过校验（含已过点）的条目丢掉。
     */
    @JavascriptInterface
    public String sync(String items) {
        // All reading and writing of the table during a sync happen under STATE_LOCK, so a snooze
        // or rearmNext cannot interleave with it.
        synchronized (STATE_LOCK) {
            return syncLocked(items);
        }
    }

    private String syncLocked(String items) {
        try {
            // A null list is treated as empty, which cancels every still-future stored reminder
            // and saves an empty table.
            JSONArray arr = new JSONArray(items == null ? "[]" : items);
            long now = System.currentTimeMillis();
            JSONObject valid = new JSONObject();
            int rejected = 0;
            for (int i = 0; i < arr.length(); i++) {
                // Once 400 entries are kept, the rest are counted as rejected in one step; e.g.
                // 450 valid items leave 50 rejected.
                if (valid.length() >= MAX_ITEMS) {
                    rejected += arr.length() - i;
                    break;
                }
                JSONObject it = arr.optJSONObject(i);
                if (it == null) {
                    rejected++;
                    continue;
                }
                // id and at default to 0, and both fail the checks below, so entries without them
                // are dropped.
                int id = it.optInt("id", 0);
                long at = it.optLong("at", 0);
                String title = clip(it.optString("title", ""), MAX_TITLE);
                String body = clip(it.optString("body", ""), MAX_BODY);
                String route = it.optString("route", "");
                // Kept only with a positive id, a non-empty title, a time strictly in the future
                // and within 30 days, and a route of at most 300 characters matching ROUTE_OK; an
                // empty route fails because the pattern needs a leading #/.
                if (id <= 0 || title.isEmpty() || at <= now || at > now + MAX_HORIZON_MS
                        || route.length() > MAX_ROUTE || !ROUTE_OK.matcher(route).matches()) {
                    rejected++;
                    continue;
                }
                JSONObject e = new JSONObject();
                e.put("at", at);
                e.put("title", title);
                e.put("body", body);
                e.put("route", route);
                // full defaults to true when the page leaves it out.
                e.put("full", it.optBoolean("full", true));
                String voiceName = clip(it.optString("voice_name", ""), MAX_VOICE_NAME);
                // voice_name is stored only when non-empty after trimming and clipping to 20
                // characters.
                if (!voiceName.isEmpty()) e.put("voice_name", voiceName);
                boolean plain = it.optBoolean("plain", false);
                e.put("plain", plain);
                // plain 条目另带后续时刻、展开正文、替代 id 和按钮，都要过筛。
                if (plain) {
                    JSONArray nextIn = it.optJSONArray("next");
                    JSONArray next = new JSONArray();
                    // Follow-up times must lie after the entry's own at and within the horizon; up
                    // to 48 of them are kept in the order the page sent.
                    for (int j = 0; nextIn != null && j < nextIn.length() && next.length() < MAX_NEXT; j++) {
                        long t = nextIn.optLong(j, 0);
                        if (t <= at || t > now + MAX_HORIZON_MS) continue;
                        next.put(t);
                    }
                    e.put("next", next);
                    String big = clip(it.optString("big", ""), MAX_BIG);
                    if (!big.isEmpty()) e.put("big", big);
                    int supersedes = it.optInt("supersedes", 0);
                    // A supersedes id equal to the entry's own id, or not positive, is dropped.
                    if (supersedes > 0 && supersedes != id) e.put("supersedes", supersedes);
                    JSONArray actions = it.optJSONArray("actions");
                    JSONArray out = new JSONArray();
                    for (int j = 0; actions != null && j < actions.length() && out.length() < MAX_ACTIONS; j++) {
                        JSONObject a = actions.optJSONObject(j);
                        if (a == null) continue;
                        String label = clip(a.optString("label", ""), MAX_ACTION_LABEL);
                        String ar = a.optString("route", "");
                        // A button needs a label and a route that passes the same route check;
                        // invalid buttons are skipped until two valid ones are kept.
                        if (label.isEmpty() || ar.length() > MAX_ROUTE || !ROUTE_OK.matcher(ar).matches()) continue;
                        JSONObject b = new JSONObject();
                        b.put("label", label);
                        b.put("route", ar);
                        out.put(b);
                    }
                    if (out.length() > 0) e.put("actions", out);
                }
                // Keyed by id string, so a duplicate id later in the list overwrites the earlier
                // entry.
                valid.put(String.valueOf(id), e);
            }
            if (rejected > 0) Log.w(TAG, "同步时有 " + rejected + " 条提醒没通过校验，已丢弃");
            // 新表里没有、还没到点的旧提醒撤掉。
            JSONObject old = loadSet(activity);
            // Old entries still present in the new list are not cancelled here; re-arming them
            // below updates the existing PendingIntent instead.
            for (Iterator<String> it = old.keys(); it.hasNext(); ) {
                String key = it.next();
                if (valid.has(key)) continue;
                JSONObject removedEntry = old.optJSONObject(key);
                long removedAt = removedEntry == null ? 0 : removedEntry.optLong("at", 0);
                // Only removed entries still in the future are cancelled, which also drops any
                // snooze and stops ringing for that id; past ones are simply not carried over.
                if (removedAt > now) cancel(activity, Integer.parseInt(key));
            }
            int failed = 0;
            JSONObject kept = new JSONObject();
            for (Iterator<String> it = valid.keys(); it.hasNext(); ) {
                String key = it.next();
                JSONObject e = valid.optJSONObject(key);
                if (e == null) {
                    failed++;
                    continue;
                }
                try {
                    // Each alarm is armed on its own; if setAlarm throws, that id is left out of
                    // kept, so the saved table lists only armed entries.
                    setAlarm(activity, Integer.parseInt(key), e, e.optLong("at", 0));
                    kept.put(key, e);
                } catch (Exception perItem) {
                    failed++;
                    Log.w(TAG, "这条提醒没排上 id=" + key, perItem);
                }
            }
            // The saved table replaces the old one entirely.
            saveSet(activity, kept);
            if (failed > 0) Log.w(TAG, "本轮 " + valid.length() + " 条里有 " + failed + " 条没排上");
            // Partial failure still returns empty; the page gets a message only when nothing at
            // all could be armed.
            return (failed > 0 && kept.length() == 0)
                    ? "提醒没能排上（系统拦下了全部 " + failed + " 条）" : "";
        } catch (Exception e) {
            Log.w(TAG, "同步失败", e);
            return "提醒没能排上（" + e.getClass().getSimpleName() + "）";
        }
    }

    /** 收掉已处理的提醒：撤掉闹钟并从 set 里移走。 */
    @JavascriptInterface
    public String dismiss(String ids) {
        synchronized (STATE_LOCK) {
            return dismissLocked(ids);
        }
    }

    private String dismissLocked(String ids) {
        try {
            // Ids arrive as a JSON array of numbers; non-positive or unreadable entries become 0
            // and are skipped.
            JSONArray arr = new JSONArray(ids == null ? "[]" : ids);
            JSONObject old = loadSet(activity);
            boolean changed = false;
            // At most 800 ids are handled per call.
            for (int i = 0; i < arr.length() && i < MAX_ITEMS * 2; i++) {
                int id = arr.optInt(i, 0);
                if (id <= 0) continue;
                // cancel() runs even for ids not in the table, so their snoozes and ringing also
                // stop.
                cancel(activity, id);
                if (old.remove(String.valueOf(id)) != null) changed = true;
            }
            // The table is written back only when something was actually removed.
            if (changed) saveSet(activity, old);
            return "";
        } catch (Exception e) {
            Log.w(TAG, "收掉已处理的通知失败", e);
            return "已处理的通知没能收掉";
        }
    }

    /** 撤销本 app 排的所有提醒。 */
    @JavascriptInterface
    public String cancelAll() {
        synchronized (STATE_LOCK) {
            return cancelAllLocked();
        }
    }

    private String cancelAllLocked() {
        try {
            // Cancels stored reminders first, then snoozed ids (their reminder and snooze alarms
            // both), then the test id and ringing ids, and only then empties each table.
            for (Iterator<String> it = loadSet(activity).keys(); it.hasNext(); ) {
                cancel(activity, Integer.parseInt(it.next()));
            }
            for (Iterator<String> it = loadSnooze(activity).keys(); it.hasNext(); ) {
                int sid = Integer.parseInt(it.next());
                cancelSnoozeAlarm(activity, sid);
                cancel(activity, sid);
            }
            saveJson(activity, KEY_SNOOZE, new JSONObject());
            // 测试提醒也撤掉。
            cancel(activity, TEST_ID);
            // 已经到点在响的也撤掉。
            for (Iterator<String> it = loadRinging(activity).keys(); it.hasNext(); ) {
                try {
                    cancel(activity, Integer.parseInt(it.next()));
                } catch (Exception ignored) {}
            }
            saveJson(activity, KEY_RINGING, new JSONObject());
            // Stops the alarm service if it is still running after every ringing id was finished.
            ReminderAlarmService.shutDownIfRunning();
            saveSet(activity, new JSONObject());
            return "";
        } catch (Exception e) {
            Log.w(TAG, "撤销全部提醒失败", e);
            return "提醒没能撤掉";
        }
    }

    /**
     * 排一条 10 秒后响的测试提醒。用固定 id，多按几次也只有一条。
     */
    @JavascriptInterface
    public String scheduleTest(boolean full) {
        try {
            // The channel is created first so notifyBlockedReason can read its importance.
            ensureChannel(activity);
            String blocked = notifyBlockedReason();
            if (blocked != null) return blocked;
            AlarmManager am = activity.getSystemService(AlarmManager.class);
            if (am == null) return "系统的闹钟服务不可用";

            // Built like alarmPending's intent with id TEST_ID, so pressing again replaces the
            // earlier test alarm and cancel(TEST_ID) finds it; unlike real reminders it carries
            // separate title, body, route and full extras and is not stored in KEY_SET.
            Intent i = new Intent(activity, ReminderReceiver.class);
            i.setAction(ACTION_FIRE + TEST_ID);
            i.setData(Uri.parse("mu://reminder/" + TEST_ID));
            i.putExtra(EXTRA_ID, TEST_ID);
            i.putExtra(EXTRA_TITLE, "测试提醒");
            i.putExtra(EXTRA_BODY, "这是测试，不会写进服药记录。会响最多 5 分钟，"
                    + "直到你点掉；锁屏上也能点「知道了」或「10 分钟后」。");
            i.putExtra(EXTRA_ROUTE, "#/me");
            i.putExtra(EXTRA_FULL, full);
            PendingIntent pi = PendingIntent.getBroadcast(activity, TEST_ID, i,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            long trigger = System.currentTimeMillis() + TEST_DELAY_MS;
            // Exact when allowed, otherwise an inexact idle-allowed alarm; unlike arm() it never
            // uses setAlarmClock.
            if (Build.VERSION.SDK_INT < 31 || am.canScheduleExactAlarms()) {
                am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, trigger, pi);
            } else {
                am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, trigger, pi);
            }
            return "";
        } catch (Exception e) {
            Log.w(TAG, "排测试提醒失败", e);
            return "测试提醒没能排上";
        }
    }

    /** 取走点通知时记下的路由；没有时返回空串。 */
    @JavascriptInterface
    public String takePendingRoute() {
        SharedPreferences prefs = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String route = prefs.getString(KEY_ROUTE, "");
        // Read then remove gives take-once behaviour: a second call returns an empty string.
        if (route != null && !route.isEmpty()) prefs.edit().remove(KEY_ROUTE).commit();
        return route != null ? route : "";
    }

    // ---- 供 ReminderReceiver / 开机处理器调（非 JS 接口）----

    /** 把 Intent 带来的路由存成 KEY_ROUTE。 */
    static void captureRoute(Context ctx, Intent intent) {
        if (intent == null) return;
        String route = intent.getStringExtra(EXTRA_ROUTE);
        if (route == null || route.isEmpty()) return;
        // commit() puts the route on disk before takePendingRoute can be asked for it.
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit().putString(KEY_ROUTE, route).commit();
        intent.removeExtra(EXTRA_ROUTE); // 别重放旧路由
    }

    /** 刚过点多久以内的提醒，重排时还补响一次。 */
    private static final long REARM_GRACE_MS = 3 * 60 * 1000;

    /**
     * 开机 / App 升级之后，把那些还没过去的提醒重新排上（闹钟会因为重启 / 升级而被系统清空）。
     */
    static void rearmAll(Context ctx) {
        synchronized (STATE_LOCK) {
            rearmAllLocked(ctx);
        }
    }

    private static void rearmAllLocked(Context ctx) {
        // createNotificationChannel on an existing id keeps the user's changes to it, so
        // recreating here does not reset importance or sound.
        ensureChannel(ctx);
        JSONObject old = loadSet(ctx);
        JSONObject kept = new JSONObject();
        long now = System.currentTimeMillis();
        int rearmed = 0, failed = 0;
        boolean patched = false;
        try {
            for (Iterator<String> it = old.keys(); it.hasNext(); ) {
                String key = it.next();
                JSONObject e = old.optJSONObject(key);
                if (e == null) continue;
                long at = e.optLong("at", 0);
                // 过点的 plain 提醒由 rearmNext 接上 next 里第一个还没过的时刻（它自己排闹钟、存表）。
                if (at <= now && e.optBoolean("plain", false)) {
                    rearmNextLocked(ctx, Integer.parseInt(key));
                    JSONObject moved = loadSet(ctx).optJSONObject(key);
                    if (moved != null && moved.optLong("at", 0) > now) {
                        kept.put(key, moved);
                        rearmed++;
                        patched = true;
                        continue;
                    }
                }
                if (at <= now) {
                    // plain 提醒过点又没有后续时刻就不补；其余刚过点不久的一秒后补响。
                    if (!e.optBoolean("plain", false)
                            && now - at <= REARM_GRACE_MS) {
                        // e.g. an entry two minutes past due is re-armed for now + 1 s with its at
                        // rewritten; one four minutes past, or a plain entry with no follow-up
                        // time ahead, is dropped from the table.
                        long nextAt = now + 1000;
                        try {
                            setAlarm(ctx, Integer.parseInt(key), e, nextAt);
                            e.put("at", nextAt);
                            kept.put(key, e);
                            rearmed++;
                            patched = true;
                            Log.i(TAG, "补排刚过点的提醒 id=" + key
                                    + "（晚了 " + (now - at) + "ms）");
                        } catch (Exception late) {
                            failed++;
                            Log.w(TAG, "补排没成功 id=" + key, late);
                        }
                    }
                    continue;
                }
                try {
                    setAlarm(ctx, Integer.parseInt(key), e, at);
                    kept.put(key, e);
                    rearmed++;
                } catch (Exception ex) {
                    // 单条排不上，不影响其余。
                    failed++;
                    Log.w(TAG, "开机重排没成功 id=" + key, ex);
                }
            }
            // Rewritten only when an at was patched or entries were dropped (past, failed or null
            // ones).
            if (patched || kept.length() != old.length()) saveSet(ctx, kept);

            // 还没到点的贪睡也重新排上。
            JSONObject snoozes = loadSnooze(ctx);
            for (Iterator<String> it = snoozes.keys(); it.hasNext(); ) {
                String key = it.next();
                // Snooze records keep their own at; past ones are skipped but left in KEY_SNOOZE,
                // and after this loop every ringing record is cleared whatever happened above.
                long at = snoozes.optJSONObject(key) == null ? 0
                        : snoozes.optJSONObject(key).optLong("at", 0);
                if (at <= now) continue;
                try {
                    int sid = Integer.parseInt(key);
                    // Uses the snooze PendingIntent, separate from the reminder's by its data URI,
                    // so both can be armed for the same id.
                    arm(ctx, snoozePending(ctx, sid, true), sid, at);
                    rearmed++;
                } catch (Exception perItem) {
                    failed++;
                    Log.w(TAG, "贪睡没重排上 id=" + key, perItem);
                }
            }
            // 「正在响」的记录清掉。
            saveJson(ctx, KEY_RINGING, new JSONObject());
        } catch (Exception e) {
            Log.w(TAG, "开机重排失败", e);
        }
        Log.i(TAG, "开机重排 " + rearmed + " 条提醒"
                + (failed > 0 ? "，失败 " + failed + " 条" : ""));
    }

    // ---- 内部：排期 / 取消 ----

    static void ensureChannel(Context ctx) {
        if (Build.VERSION.SDK_INT < 26) return;
        NotificationManager nm = ctx.getSystemService(NotificationManager.class);
        if (nm == null) return;
        // IMPORTANCE_HIGH is only the starting level; the user can lower it later, which
        // quietFacts reports.
        NotificationChannel ch = new NotificationChannel(CHANNEL_ID, "服药提醒",
                NotificationManager.IMPORTANCE_HIGH);
        ch.setDescription("到服药时间时提醒");
        nm.createNotificationChannel(ch);
    }

    /** 排一个在 triggerAtMs 的闹钟，到点经 ReminderReceiver 处理。 */
    static void setAlarm(Context ctx, int id, JSONObject e, long triggerAtMs) {
        // FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent for this id, so
        // re-arming also refreshes the entry carried in EXTRA_ENTRY.
        arm(ctx, alarmPending(ctx, id, e, true), id, triggerAtMs);
    }

    /** 过点之后接上 next 里的下一次。 */
    static void rearmNext(Context ctx, int id) {
        synchronized (STATE_LOCK) {
            rearmNextLocked(ctx, id);
        }
    }

    private static void rearmNextLocked(Context ctx, int id) {
        try {
            JSONObject old = loadSet(ctx);
            JSONObject e = old.optJSONObject(String.valueOf(id));
            if (e == null) return;
            if (e.optLong("at", 0) > System.currentTimeMillis()) return; // 还没过点，别动
            JSONArray next = e.optJSONArray("next");
            if (next == null || next.length() == 0) return; // 只该提醒这一次
            long now = System.currentTimeMillis();
            // 找第一个还没过的时刻。
            int idx = -1;
            long nextAt = 0;
            // e.g. next = [t1, t2, t3] with t1 past and t2 ahead: t2 becomes at and next becomes
            // [t3].
            for (int i = 0; i < next.length(); i++) {
                long t = next.optLong(i, 0);
                if (t > now) {
                    idx = i;
                    nextAt = t;
                    break;
                }
            }
            // Every follow-up is already past, so the entry is left as it is.
            if (idx < 0) return;
            JSONArray rest = new JSONArray();
            for (int i = idx + 1; i < next.length(); i++) rest.put(next.optLong(i, 0));
            e.put("at", nextAt);
            e.put("next", rest);
            // Arms before saving; if arming throws, the catch skips saveSet and the table keeps
            // the old at.
            setAlarm(ctx, id, e, nextAt);
            saveSet(ctx, old);
        } catch (Exception e) {
            Log.w(TAG, "过点提醒没续上下一次", e);
        }
    }

    private static void arm(Context ctx, PendingIntent pi, int id, long triggerAtMs) {
        AlarmManager am = ctx.getSystemService(AlarmManager.class);
        // Throws rather than returning so callers count the entry as failed.
        if (am == null) throw new IllegalStateException("系统的闹钟服务不可用");
        if (pi == null) throw new IllegalStateException("这条提醒的 PendingIntent 建不出来");
        // 能排精确闹钟时用 setAlarmClock，不行就依次退回。
        if (Build.VERSION.SDK_INT < 31 || am.canScheduleExactAlarms()) {
            try {
                // setAlarmClock registers a user-visible alarm; showIntent is what the system
                // launches when that alarm is opened from its UI.
                am.setAlarmClock(new AlarmManager.AlarmClockInfo(triggerAtMs, showIntent(ctx, id)), pi);
                return;
            } catch (Exception e) {
                Log.w(TAG, "setAlarmClock 没成功，退回精确闹钟", e);
            }
        }
        try {
            // Falls back to exact-while-idle, then to inexact-while-idle; an exception from that
            // last call goes up to the caller.
            am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAtMs, pi);
            return;
        } catch (Exception e) {
            Log.w(TAG, "setExactAndAllowWhileIdle 没成功，退回普通闹钟", e);
            am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAtMs, pi);
        }
    }

    private static PendingIntent showIntent(Context ctx, int id) {
        Intent show = new Intent(ctx, MainActivity.class);
        show.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        // Request code is the reminder id, so each reminder gets its own activity PendingIntent.
        return PendingIntent.getActivity(ctx, id, show,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /** 撤掉一条提醒的闹钟和贪睡，并停掉它的响铃。 */
    static void cancel(Context ctx, int id) {
        // Order: reminder alarm, snooze alarm, snooze record, then the service's ringing for this
        // id.
        cancelAlarmOnly(ctx, id);
        cancelSnoozeAlarm(ctx, id);
        removeSnooze(ctx, id);
        ReminderAlarmService.finishOne(ctx, id);
    }

    // ---- 贪睡 ----

    /** 把一条提醒贪睡 delayMs 之后再响。 */
    static void snooze(Context ctx, int id, long delayMs) {
        synchronized (STATE_LOCK) {
            snoozeLocked(ctx, id, delayMs);
        }
    }

    private static void snoozeLocked(Context ctx, int id, long delayMs) {
        // Prefers the ringing copy and falls back to the table; an id found in neither is not
        // snoozed.
        JSONObject e = loadRinging(ctx).optJSONObject(String.valueOf(id));
        if (e == null) e = loadSet(ctx).optJSONObject(String.valueOf(id));
        if (e == null) return;
        // e.g. with SNOOZE_MS the new time is now + 600000.
        long at = System.currentTimeMillis() + delayMs;
        try {
            JSONObject snoozes = loadJson(ctx, KEY_SNOOZE);
            JSONObject keep = new JSONObject();
            keep.put("at", at);
            keep.put("title", e.optString("title", ""));
            keep.put("body", e.optString("body", ""));
            keep.put("route", e.optString("route", ""));
            keep.put("full", e.optBoolean("full", true));
            keep.put("voice_name", e.optString("voice_name", ""));
            snoozes.put(String.valueOf(id), keep);
            saveJson(ctx, KEY_SNOOZE, snoozes);
        } catch (Exception record) {
            Log.w(TAG, "这条贪睡没记下来", record);
            return;
        }
        // 先记下来再排：排不上时，开机重排还找得着这条。
        try {
            // Failure to arm is only logged; the record written above lets rearmAll arm it later.
            arm(ctx, snoozePending(ctx, id, true), id, at);
        } catch (Exception arm) {
            Log.w(TAG, "这条贪睡没排上", arm);
        }
    }

    static JSONObject loadSnooze(Context ctx) {
        return loadJson(ctx, KEY_SNOOZE);
    }

    static void removeSnooze(Context ctx, int id) {
        JSONObject cur = loadJson(ctx, KEY_SNOOZE);
        // Saves only when the id was actually present.
        if (cur.remove(String.valueOf(id)) == null) return;
        saveJson(ctx, KEY_SNOOZE, cur);
    }

    /** 只撤贪睡闹钟，不碰记录。 */
    private static void cancelSnoozeAlarm(Context ctx, int id) {
        AlarmManager am = ctx.getSystemService(AlarmManager.class);
        // FLAG_NO_CREATE yields null when nothing was armed, so cancelling an id that was never
        // snoozed does nothing.
        PendingIntent pi = snoozePending(ctx, id, false);
        if (am != null && pi != null) am.cancel(pi);
    }

    /** 贪睡闹钟的 PendingIntent；create=false 时只取已有的，没有就是 null。 */
    private static PendingIntent snoozePending(Context ctx, int id, boolean create) {
        Intent i = new Intent(ctx, ReminderReceiver.class);
        i.setAction(ACTION_FIRE + id);
        i.setData(Uri.parse("mu://snooze/" + id));
        i.putExtra(EXTRA_ID, id);
        return PendingIntent.getBroadcast(ctx, id, i,
                (create ? PendingIntent.FLAG_UPDATE_CURRENT
                        : PendingIntent.FLAG_NO_CREATE) | PendingIntent.FLAG_IMMUTABLE);
    }

    /** 只撤提醒闹钟，不碰记录。 */
    static void cancelAlarmOnly(Context ctx, int id) {
        AlarmManager am = ctx.getSystemService(AlarmManager.class);
        // A null entry is enough for lookup, since extras take no part in PendingIntent matching.
        PendingIntent pi = alarmPending(ctx, id, null, false);
        if (am != null && pi != null) am.cancel(pi);
    }

    /** 提醒闹钟的 PendingIntent；create=false 时只取已有的，没有就是 null。 */
    private static PendingIntent alarmPending(Context ctx, int id, JSONObject e, boolean create) {
        Intent i = new Intent(ctx, ReminderReceiver.class);
        i.setAction(ACTION_FIRE + id);
        i.setData(Uri.parse("mu://reminder/" + id));
        i.putExtra(EXTRA_ID, id);
        if (e != null) i.putExtra(EXTRA_ENTRY, e.toString());
        return PendingIntent.getBroadcast(ctx, id, i,
                (create ? PendingIntent.FLAG_UPDATE_CURRENT
                        : PendingIntent.FLAG_NO_CREATE) | PendingIntent.FLAG_IMMUTABLE);
    }

    // ---- SharedPreferences 小工具 ----

    /** 「id → 提醒条目」。 */
    static JSONObject loadSet(Context ctx) {
        return loadJson(ctx, KEY_SET);
    }

    /** 读一份以 JSON 对象存着的 prefs；读不出来就当空的。 */
    static JSONObject loadJson(Context ctx, String key) {
        // A missing or empty value gives an empty object, and unreadable JSON is logged and
        // treated as empty too, so callers never get null.
        try {
            String s = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(key, "");
            return (s == null || s.isEmpty()) ? new JSONObject() : new JSONObject(s);
        } catch (Exception e) {
            Log.w(TAG, "已存的 " + key + " 读不出来，当作空的", e);
            return new JSONObject();
        }
    }

    static void saveJson(Context ctx, String key, JSONObject o) {
        // commit 同步落盘，不用 apply。
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(key, o.toString()).commit();
    }

    private static void saveSet(Context ctx, JSONObject set) {
        saveJson(ctx, KEY_SET, set);
    }

    // ---- 正在响的 ----

    /** 正在响的那几条提醒。 */
    static JSONObject loadRinging(Context ctx) {
        return loadJson(ctx, KEY_RINGING);
    }

    static void putRinging(Context ctx, int id, JSONObject entry) {
        // Locks here itself, so this read-modify-write cannot interleave with sync, dismiss or
        // snooze.
        synchronized (STATE_LOCK) {
            try {
                JSONObject ringing = loadRinging(ctx);
                ringing.put(String.valueOf(id), entry);
                saveJson(ctx, KEY_RINGING, ringing);
            } catch (Exception e) {
                Log.w(TAG, "记不下正在响的这一条", e);
            }
        }
    }

    static void removeRinging(Context ctx, int id) {
        synchronized (STATE_LOCK) {
            JSONObject ringing = loadRinging(ctx);
            if (ringing.remove(String.valueOf(id)) == null) return;
            saveJson(ctx, KEY_RINGING, ringing);
        }
    }

    /**
     * Null becomes empty; otherwise trims whitespace and then cuts to max characters, e.g. "  abc
     * " with max 2 gives "ab".
     */
    private static String clip(String value, int max) {
        if (value == null) return "";
        String trimmed = value.trim();
        return trimmed.length() > max ? trimmed.substring(0, max) : trimmed;
    }
}
