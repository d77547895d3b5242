/*
 * Rings for due reminders as a foreground service. Each RING intent stores its entry in the
 * ringing set kept by ReminderBridge. One entry is posted as the foreground notification and the
 * others as ordinary notifications; then the service plays audio, vibrates and may open the alarm
 * screen. Audio tries a custom voice file first, then repeated text-to-speech, then the channel
 * sound, and a cap silences everything after the maximum ring time. The static running reference
 * lets finishOne, silence and shutDownIfRunning reach the live instance, and the service stops
 * itself once the ringing set is empty.
 */
package com.tordelia.family;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import java.io.File;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

import org.json.JSONObject;

public class ReminderAlarmService extends Service {

    private static final String TAG = "ReminderAlarm";
    /**
     * Five minutes (300000 ms) after the latest show, stopRingRunnable silences sound and
     * vibration; the notifications stay up.
     */
    private static final long RING_MAX_MS = 5 * 60 * 1000L;
    /**
     * Fallback delay before speaking again when onDone never arrives; a normal onDone replaces it
     * with the shorter TTS_GAP_MS.
     */
    private static final long TTS_WATCHDOG_MS = 20 * 1000L;
    private static final long TTS_GAP_MS = 4 * 1000L;
    /**
     * If the engine's init callback has not reported within this time, ttsInitTimeout switches to
     * the channel sound.
     */
    private static final long TTS_INIT_TIMEOUT_MS = 3000L;
    /**
     * Waveform of 0 ms delay, 800 ms on, 800 ms off; startVibration repeats from index 1, so the
     * on/off pair loops until cancel.
     */
    private static final long[] VIBRATE_PATTERN = {0, 800, 800};

    /**
     * Set in onCreate and cleared in onDestroy; the static entry points copy it into a local
     * first, so a clear between the null check and the call cannot null it.
     */
    private static ReminderAlarmService running;

    private MediaPlayer player;
    private Vibrator vibrator;
    private TextToSpeech tts;
    private boolean ttsReady = false;
    /**
     * Latches for the life of the instance: once set, startTts returns false and the channel sound
     * is used. Only onDestroy resets it.
     */
    private boolean ttsFailed = false;
    /**
     * Volatile so the utterance listener sees the latest value whichever thread it is called on.
     */
    private volatile boolean ringActive = false;
    // 当前挂着前台通知的那条提醒的编号
    private int foregroundId = 0;

    private final Handler handler = new Handler(Looper.getMainLooper());

    private final Runnable stopRingRunnable = this::stopRinging;

    /**
     * Re-checks the store as well as the flag, so no repeat is spoken after every entry has been
     * finished.
     */
    private final Runnable ttsRepeatRunnable = () -> {
        if (isRinging()) speakOnce();
    };

    // 朗读引擎迟迟初始化不完时改用提示音
    private final Runnable ttsInitTimeout = () -> {
        // Checking both flags lets a result that arrived first win; setting ttsFailed here makes a
        // late init callback return early instead of also speaking.
        if (!ttsReady && !ttsFailed) {
            ttsFailed = true;
            startChannelFallback();
        }
    };

    /** 收掉一条响铃中的提醒；全部收完才停服务 */
    static void finishOne(Context context, int id) {
        // Removal comes first so the length check below counts only what is left. For example,
        // with ids 7 and 12 ringing, finishing 7 leaves length 1, so the remaining one is
        // republished.
        ReminderBridge.removeRinging(context, id);
        try {
            NotificationManagerCompat.from(context).cancel(id);
        } catch (Exception ignored) {
        }
        // With no live service, cancelling the notification and updating the store is all that is
        // needed.
        ReminderAlarmService svc = running;
        if (svc == null) return;
        if (ReminderBridge.loadRinging(context).length() == 0) {
            svc.shutDown();
        } else {
            // Passing 0 means there is no preferred id; publishAll keeps the current foreground id
            // if it is still ringing, otherwise it takes the first stored key.
            try { svc.publishAll(0); }
            catch (Exception e) { Log.w(TAG, "剩下的提醒没能重新挂出来", e); }
        }
    }

    /** 只停声音和震动，通知留着 */
    static void silence() {
        ReminderAlarmService svc = running;
        // Only sound, speech and vibration stop; the ringing set and notifications are untouched,
        // so finishOne is still needed per reminder.
        if (svc != null) svc.stopRinging();
    }

    static void shutDownIfRunning() {
        ReminderAlarmService svc = running;
        if (svc != null) svc.shutDown();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        running = this;
        foregroundId = 0;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // 服务被系统重新拉起时 intent 为空，按已存的响铃状态重新挂出来
        if (intent == null) {
            // No extras are available here, so the service rebuilds from the stored ringing set,
            // using its first parseable id.
            int id = firstKey(ReminderBridge.loadRinging(this));
            if (id > 0) {
                try { show(id); }
                catch (Exception e) {
                    Log.w(TAG, "系统把服务拉回来之后这一条挂不出来", e);
                    stopSelf();
                }
            } else {
                stopSelf();
                return START_NOT_STICKY;
            }
            return START_REDELIVER_INTENT;
        }
        if (!ReminderReceiver.ACTION_RING.equals(intent.getAction())) return START_NOT_STICKY;
        int id = intent.getIntExtra(ReminderReceiver.EXTRA_ID, 0);
        if (id <= 0) return START_NOT_STICKY;

        // Entry is rebuilt from the extras; if a put throws, the partly filled entry is still
        // stored and shown.
        JSONObject entry = new JSONObject();
        try {
            entry.put("title", intent.getStringExtra(ReminderReceiver.EXTRA_TITLE));
            entry.put("body", intent.getStringExtra(ReminderReceiver.EXTRA_BODY));
            entry.put("route", intent.getStringExtra(ReminderReceiver.EXTRA_ROUTE));
            // A missing extra means full-screen, matching the true default used everywhere else.
            entry.put("full", intent.getBooleanExtra(ReminderReceiver.EXTRA_FULL, true));
            String vn = intent.getStringExtra(ReminderReceiver.EXTRA_VOICE_NAME);
            if (vn != null && !vn.isEmpty()) entry.put("voice_name", vn);
        } catch (Exception e) {
            Log.w(TAG, "这条提醒的内容读不出来", e);
        }
        try {
            // The entry must be stored first because show reads it back from the store, not from
            // this local.
            ReminderBridge.putRinging(this, id, entry);
            show(id);
        } catch (Exception e) {
            Log.w(TAG, "这条提醒挂不出来，退回一条普通通知", e);
            // On failure the reminder is marked blocked and downgraded to a plain notification.
            // The service stops only if no other reminder is still ringing.
            ReminderBridge.markRingBlocked(this);
            ReminderBridge.removeRinging(this, id);
            try { ReminderReceiver.postPlainNotification(this, id, entry); }
            catch (Exception ee) { Log.w(TAG, "连兜底的通知也没能发出去", ee); }
            if (ReminderBridge.loadRinging(this).length() == 0) stopSelf();
        }
        return START_REDELIVER_INTENT;
    }

    /** 挂出通知、开始响铃并弹出铃屏 */
    private void show(int id) {
        // If the id is absent from the store, nothing is posted and no ringing starts.
        JSONObject entry = ReminderBridge.loadRinging(this).optJSONObject(String.valueOf(id));
        if (entry == null) {
            return;
        }

        publishAll(id);

        // Set before audio starts because speakOnce, the TTS callbacks and startChannelFallback
        // all check it.
        ringActive = true;
        startAlarmAudio();
        startVibration();
        // Removing and reposting restarts the cap, so every new reminder gets the full ring time
        // from its own arrival.
        handler.removeCallbacks(stopRingRunnable);
        handler.postDelayed(stopRingRunnable, RING_MAX_MS);

        showAlarmScreen(entry);
    }

    /** 要全屏且锁屏内容没被隐藏时才弹出铃屏 */
    private void showAlarmScreen(JSONObject entry) {
        if (!entry.optBoolean("full", true)) return;
        // The screen is skipped when lock-screen content is hidden; the notification still carries
        // the reminder.
        if (ReminderBridge.lockScreenHidden(this)) return;
        try {
            Intent screen = new Intent(this, ReminderAlarmActivity.class);
            screen.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(screen);
        } catch (Exception e) {
            Log.w(TAG, "那一屏没顶出来（系统的后台限制），横幅和通知还在", e);
        }
    }

    /** 一条挂成前台通知，其余各发一条普通通知 */
    private void publishAll(int newId) {
        JSONObject ringing = ReminderBridge.loadRinging(this);
        if (ringing.length() == 0) {
            shutDown();
            return;
        }
        // The current foreground id is kept while it is still ringing, so the foreground
        // notification does not jump. Otherwise the new id is preferred, then the first key.
        // Example: foreground 7 finished, set {12, 15}, newId 0 gives 12.
        int mainId = foregroundId;
        if (mainId <= 0 || !ringing.has(String.valueOf(mainId))) {
            mainId = newId > 0 && ringing.has(String.valueOf(newId)) ? newId : firstKey(ringing);
        }
        // A set whose keys are not numbers, or whose chosen value is not an object, is treated
        // like an empty set and ends the service.
        if (mainId <= 0) { shutDown(); return; }
        JSONObject main = ringing.optJSONObject(String.valueOf(mainId));
        if (main == null) { shutDown(); return; }

        Notification n = buildNotification(this, mainId, main);
        // Calling again with a new id moves foreground status to that notification.
        startForeground(mainId, n);
        foregroundId = mainId;

        // Every other entry is reposted under its own id; keys that do not parse as integers are
        // skipped.
        Iterator<String> it = ringing.keys();
        while (it.hasNext()) {
            int id;
            try { id = Integer.parseInt(it.next()); }
            catch (Exception e) { continue; }
            if (id == mainId) continue;
            JSONObject entry = ringing.optJSONObject(String.valueOf(id));
            if (entry == null) continue;
            try {
                NotificationManagerCompat.from(this)
                    .notify(id, buildNotification(this, id, entry));
            } catch (Exception e) {
                Log.w(TAG, "这条提醒的通知补不上 id=" + id, e);
            }
        }
    }

    /** 取第一个能解析成编号的键，没有则返回 0 */
    private static int firstKey(JSONObject ringing) {
        // Returns on the first key that parses; non-numeric keys are passed over, and 0 means none
        // was found.
        Iterator<String> it = ringing.keys();
        while (it.hasNext()) {
            try { return Integer.parseInt(it.next()); } catch (Exception ignored) {}
        }
        return 0;
    }

    private void stopRinging() {
        // Cleared first so any speech callback still pending sees the service as silent.
        ringActive = false;
        releasePlayer();
        stopTts();
        if (vibrator != null) {
            try { vibrator.cancel(); } catch (Exception ignored) {}
        }
    }

    private void shutDown() {
        handler.removeCallbacks(stopRingRunnable);
        stopRinging();
        foregroundId = 0;
        try {
            // API 24 and later take the flag form; older versions use the boolean form, where true
            // also removes the notification.
            if (Build.VERSION.SDK_INT >= 24) stopForeground(STOP_FOREGROUND_REMOVE);
            else stopForeground(true);
        } catch (Exception e) { Log.w(TAG, "收前台态失败", e); }
        stopSelf();
    }

    @Override
    public void onDestroy() {
        running = null;
        foregroundId = 0;
        handler.removeCallbacks(stopRingRunnable);
        stopRinging();
        // The engine is shut down only here; stopRinging only stops speech, so startTts can reuse
        // the engine for the next ring.
        if (tts != null) {
            try { tts.shutdown(); } catch (Exception ignored) {}
            tts = null;
        }
        ttsReady = false;
        ttsFailed = false;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void startAlarmAudio() {
        // show can run again for each new reminder, so any earlier player and speech are cleared
        // before choosing a source.
        releasePlayer();
        stopTts();

        // 依次尝试：自定义人声、系统朗读、通知渠道铃声
        if (startVoiceFile())
            return;
        if (startTts())
            return;

        startChannelSound(ReminderBridge.channelSound(this));
    }

    private boolean startVoiceFile() {
        // A null file means no custom voice is configured; the chain moves on to speech.
        File file = ReminderBridge.voiceFile(this);
        if (file == null)
            return false;
        try {
            player = new MediaPlayer();
            player.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ALARM)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                .build());
            player.setDataSource(file.getAbsolutePath());
            // Looping keeps the voice playing until stopRinging releases the player, and the
            // partial wake lock keeps the CPU running during playback.
            player.setLooping(true);
            player.setWakeMode(this, PowerManager.PARTIAL_WAKE_LOCK);
            player.prepare();
            player.start();
            return true;
        } catch (Exception e) {
            Log.w(TAG, "自定义人声放不出来，改用系统朗读或提示音", e);
            releasePlayer();
            return false;
        }
    }

    private boolean startTts() {
        // False sends the caller straight to the channel sound; true means speech is either
        // playing or waiting for init.
        if (ttsFailed || ReminderBridge.ttsKnownMissing()) return false;
        if (tts != null) {
            // If the engine is still initializing, the init callback will speak once it succeeds,
            // so true is still returned; the init timeout that stopTts cancelled is posted again.
            if (ttsReady) speakOnce();
            else handler.postDelayed(ttsInitTimeout, TTS_INIT_TIMEOUT_MS);
            return true;
        }
        try {
            tts = new TextToSpeech(this, status -> {
                // The callback came in time, so the pending timeout must not also start the
                // channel sound.
                handler.removeCallbacks(ttsInitTimeout);
                // The timeout already switched to the channel sound; a late success is ignored so
                // both do not play.
                if (ttsFailed) return;
                if (status != TextToSpeech.SUCCESS) {
                    ttsFailed = true;
                    startChannelFallback();
                    return;
                }
                int lr;
                // An exception from setLanguage counts as missing data and leads to the
                // channel-sound fallback.
                try { lr = tts.setLanguage(Locale.SIMPLIFIED_CHINESE); }
                catch (Exception e) { lr = TextToSpeech.LANG_MISSING_DATA; }
                if (lr == TextToSpeech.LANG_MISSING_DATA || lr == TextToSpeech.LANG_NOT_SUPPORTED) {
                    ttsFailed = true;
                    startChannelFallback();
                    return;
                }
                ttsReady = true;
                tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                    @Override public void onStart(String utteranceId) {}
                    @Override public void onDone(String utteranceId) {
                        // After a finished utterance the next one is scheduled TTS_GAP_MS later,
                        // replacing the longer watchdog.
                        if (!ringActive) return;
                        handler.removeCallbacks(ttsRepeatRunnable);
                        handler.postDelayed(ttsRepeatRunnable, TTS_GAP_MS);
                    }
                    @Override public void onError(String utteranceId) {}
                });
                if (isRinging()) speakOnce();
            });
            // Audio attributes are set right after construction, before init completes, so speech
            // plays on the alarm stream.
            tts.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ALARM)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                .build());
            handler.removeCallbacks(ttsInitTimeout);
            handler.postDelayed(ttsInitTimeout, TTS_INIT_TIMEOUT_MS);
            return true;
        } catch (Exception e) {
            Log.w(TAG, "系统朗读起不来，改用提示音", e);
            // Only the failure is latched here; the false return makes startAlarmAudio play the
            // channel sound.
            ttsFailed = true;
            return false;
        }
    }

    private void speakOnce() {
        if (tts == null || !ttsReady || !ringActive) return;
        try {
            // QUEUE_FLUSH drops anything still queued; the utterance id is needed for the progress
            // callbacks to fire.
            tts.speak(voicePhrase(), TextToSpeech.QUEUE_FLUSH, null, "reminder");
        } catch (Exception e) {
            Log.w(TAG, "系统朗读没说出来", e);
            return;
        }
        // 念完后由 onDone 排下一遍；回调一直不来时靠这里兜底再念
        handler.removeCallbacks(ttsRepeatRunnable);
        // Speech is scheduled again after 20 s unless onDone replaces this with the 4 s gap first.
        handler.postDelayed(ttsRepeatRunnable, TTS_WATCHDOG_MS);
    }

    /** 拼出朗读的话：有名字就念名字，测试提醒单独说明 */
    private String voicePhrase() {
        // The LinkedHashSet drops repeated names and keeps first-seen order. Example: names A, B,
        // A across entries gives "A、B，该吃药了".
        Set<String> names = new LinkedHashSet<>();
        JSONObject ringing = ReminderBridge.loadRinging(this);
        Iterator<String> it = ringing.keys();
        while (it.hasNext()) {
            JSONObject e = ringing.optJSONObject(it.next());
            String n = e == null ? "" : e.optString("voice_name", "").trim();
            if (!n.isEmpty()) names.add(n);
        }
        if (names.isEmpty()) {
            // With no names, an entry stored under TEST_ID selects the test-reminder wording.
            return ringing.has(String.valueOf(ReminderBridge.TEST_ID))
                ? "测试提醒，该吃药了" : "该吃药了";
        }
        StringBuilder sb = new StringBuilder();
        for (String n : names) {
            if (sb.length() > 0) sb.append("、");
            sb.append(n);
        }
        sb.append("，该吃药了");
        return sb.toString();
    }

    private boolean isRinging() {
        // Reads the store on every call, so entries finished from outside stop repeats even while
        // ringActive is still true.
        return ringActive && ReminderBridge.loadRinging(this).length() > 0;
    }

    private void startChannelFallback() {
        // If the ring was already silenced before speech failed, the channel sound is not
        // restarted.
        if (!isRinging()) return;
        startChannelSound(ReminderBridge.channelSound(this));
    }

    private void stopTts() {
        // Cancels pending repeats and the init timeout as well as current speech, so nothing
        // restarts speech after a stop.
        handler.removeCallbacks(ttsRepeatRunnable);
        handler.removeCallbacks(ttsInitTimeout);
        if (tts != null) {
            try { tts.stop(); } catch (Exception ignored) {}
        }
    }

    /**
     * All three PendingIntents use the reminder id as request code and a per-id data URI. Under
     * FLAG_UPDATE_CURRENT this keeps different reminders, and the acknowledge and later actions of
     * one reminder, from replacing each other's extras.
     */
    static Notification buildNotification(Context context, int id, JSONObject entry) {
        Intent open = new Intent(context, MainActivity.class);
        open.setAction(ReminderReceiver.ACTION_REMIND_PREFIX + id);
        open.setData(Uri.parse("mu://reminder/" + id));
        open.putExtra(ReminderReceiver.EXTRA_ID, id);
        String route = entry.optString("route", "");
        if (!route.isEmpty()) open.putExtra(ReminderReceiver.EXTRA_ROUTE, route);
        open.putExtra(ReminderReceiver.EXTRA_FULL, entry.optBoolean("full", true));
        open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent contentIntent = PendingIntent.getActivity(context, id, open,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Intent ack = new Intent(context, ReminderActionReceiver.class);
        ack.setAction("com.tordelia.family.DISMISS");
        ack.setData(Uri.parse("mu://ack/" + id));
        ack.putExtra(ReminderReceiver.EXTRA_ID, id);
        PendingIntent ackIntent = PendingIntent.getBroadcast(context, id, ack,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Intent later = new Intent(context, ReminderActionReceiver.class);
        later.setAction("com.tordelia.family.SNOOZE_NOW");
        later.setData(Uri.parse("mu://later/" + id));
        later.putExtra(ReminderReceiver.EXTRA_ID, id);
        PendingIntent laterIntent = PendingIntent.getBroadcast(context, id, later,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // Ongoing with no auto-cancel, so only an action or finishOne removes it; only-alert-once
        // stops publishAll's reposts from alerting again.
        NotificationCompat.Builder b = new NotificationCompat.Builder(context, "medication-reminders")
            .setSmallIcon(R.drawable.ic_reminder)
            .setContentTitle(entry.optString("title", ""))
            .setContentText(entry.optString("body", ""))
            .setStyle(new NotificationCompat.BigTextStyle().bigText(entry.optString("body", "")))
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setCategory(NotificationCompat.CATEGORY_ALARM)
            .setContentIntent(contentIntent)
            .setAutoCancel(false)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setSubText(context.getString(R.string.alarm_note_short))
            .addAction(R.drawable.ic_ack, "知道了", ackIntent)
            .addAction(R.drawable.ic_later, "10 分钟后", laterIntent)
            .addAction(R.drawable.ic_open, context.getString(R.string.alarm_open_short), contentIntent);
        // On API 31 and later, asks for the foreground notification to be shown immediately
        // instead of deferred.
        if (Build.VERSION.SDK_INT >= 31) {
            b.setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE);
        }
        // Same conditions as showAlarmScreen, so the full-screen intent is offered only when the
        // activity would also be launched directly.
        if (entry.optBoolean("full", true) && !ReminderBridge.lockScreenHidden(context)) {
            Intent full = new Intent(context, ReminderAlarmActivity.class);
            full.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            PendingIntent fullPi = PendingIntent.getActivity(context, id, full,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            b.setFullScreenIntent(fullPi, true);
        }
        return b.build();
    }

    private void startVibration() {
        try {
            // Vibration follows the channel's own setting, so a channel without vibration rings
            // silently to the touch.
            if (!ReminderBridge.channelVibrates(this)) {
                return;
            }
            vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
            if (vibrator == null || !vibrator.hasVibrator()) return;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                vibrator.vibrate(VibrationEffect.createWaveform(VIBRATE_PATTERN, 1));
            } else {
                vibrator.vibrate(VIBRATE_PATTERN, 1);
            }
        } catch (Exception e) {
            Log.w(TAG, "震不起来", e);
        }
    }

    private void startChannelSound(Uri uri) {
        releasePlayer();
        // A null channel sound leaves the service without audio; vibration and notifications
        // continue.
        if (uri == null) return;
        try {
            player = new MediaPlayer();
            player.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ALARM)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build());
            player.setDataSource(this, uri);
            player.setLooping(true);
            player.setWakeMode(this, PowerManager.PARTIAL_WAKE_LOCK);
            player.prepare();
            player.start();
        } catch (Exception e) {
            Log.w(TAG, "放不出提醒的铃声", e);
            releasePlayer();
        }
    }

    private void releasePlayer() {
        if (player != null) {
            // Stop and release are guarded separately, so release still runs when stop throws on a
            // player that never started.
            try { player.stop(); } catch (Exception ignored) {}
            try { player.release(); } catch (Exception ignored) {}
            player = null;
        }
    }
}
