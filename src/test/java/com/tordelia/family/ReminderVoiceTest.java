/*
 * Robolectric tests of the custom reminder voice. A clip comes as base64 from the page, from
 * VoiceRecordActivity, or from a picked document; the bridge checks it, keeps it in the no-backup
 * files directory, reports it through voiceStatus, and can preview or clear it. The device side is
 * simulated: ShadowMediaPlayer treats every source as playable unless an exception is registered
 * for it, and clipLasts sets the duration the metadata retriever reports for a path. Clips are
 * written to a reminder-voice-tmp file whose extension follows the MIME type, then kept as
 * reminder-voice with that extension. Asynchronous saves reach the page as evaluated JavaScript,
 * which nextScript waits for.
 */
package com.tordelia.family;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.util.Base64;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class ReminderVoiceTest {

    /**
     * Content written for each clip. Durations and the presence of audio come from the metadata
     * that clipLasts registers, not from these bytes.
     */
    private static final byte[] CLIP = {0x49, 0x44, 0x33, 4, 0, 0, 0, 0, 0, 1, 2, 3};

    private MainActivity activity;
    private ReminderBridge reminders;
    private ShadowWebView page;
    /**
     * Every MediaPlayer created during a test, in creation order, so the preview's player can be
     * inspected.
     */
    private final List<MediaPlayer> players = new ArrayList<>();

    @Before
    public void setUp() {
        activity = AppHost.launch().get();
        reminders = AppHost.bridge(activity, "AndroidReminder");
        page = shadowOf(activity.getBridge().getWebView());
        // The device's part: every clip plays, and a clip is as long as its metadata says.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(4000, 0));
        // Collects each player as it is created, in order.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
    }

    /**
     * Path in the directory that holds both temporary and saved clips.
     */
    private File noBackup(String name) {
        return new File(activity.getNoBackupFilesDir(), name);
    }

    /**
     * Registers the duration the shadow retriever returns for this exact path. Tests call it
     * before the bridge inspects the file, because the lookup is by path.
     */
    private static void clipLasts(File clip, long ms) {
        ShadowMediaMetadataRetriever.addMetadata(clip.getAbsolutePath(),
                MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(ms));
    }

    private JSONObject voiceStatus() throws Exception {
        return new JSONObject(reminders.voiceStatus());
    }

    /** Runs the main looper one task at a time until the page is handed a new script. */
    private String nextScript() throws InterruptedException {
        // Baseline for detecting a new script; a script equal to the previous one is not seen as a
        // change.
        String before = page.getLastEvaluatedJavascript();
        // Polls for up to 10 seconds of wall time, because the page is told through main-looper
        // work that may be posted after the bridge call returns.
        for (long end = System.currentTimeMillis() + 10_000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            // Runs at most one queued task per pass, so each script is seen before a later one
            // replaces it.
            if (!shadowOf(Looper.getMainLooper()).isIdle()) shadowOf(Looper.getMainLooper()).runOneTask();
            String now = page.getLastEvaluatedJavascript();
            if (!now.equals(before)) return now;
        }
        throw new AssertionError("the page was told nothing");
    }

    private void assertSavedAndPageTold() throws Exception {
        // A successful save produces two scripts in this order: the saved hook, then a result
        // object that starts with ok true.
        assertEquals("window.__muVoiceSaved && window.__muVoiceSaved()", nextScript());
        String result = nextScript();
        assertTrue(result, result.startsWith("window.__muVoiceResult && window.__muVoiceResult({\"ok\":true"));
    }

    @Test
    public void aClipFromThePageIsCheckedAndStored() throws Exception {
        // Registered on the temporary .mp3 path, since audio/mpeg becomes an .mp3 file and the
        // duration is read before the file is renamed.
        clipLasts(noBackup("reminder-voice-tmp.mp3"), 4200);
        assertEquals("", reminders.setVoiceSound(Base64.encodeToString(CLIP, Base64.NO_WRAP), "audio/mpeg"));
        JSONObject status = voiceStatus();
        assertTrue(status.getBoolean("custom"));
        assertEquals(4200, status.getLong("durationMs"));
        assertTrue(noBackup("reminder-voice.mp3").isFile());
        // The temporary file is gone once the clip is kept.
        assertFalse(noBackup("reminder-voice-tmp.mp3").exists());
    }

    @Test
    public void aClipThatIsEmptyTooLongSilentOrUnplayableIsRefusedAndNothingStored() throws Exception {
        String clip = Base64.encodeToString(CLIP, Base64.NO_WRAP);
        assertEquals("没有读到这段录音", reminders.setVoiceSound("", "audio/mpeg"));

        // 25 seconds is over the 20-second limit named in the expected message.
        clipLasts(noBackup("reminder-voice-tmp.m4a"), 25_000);
        assertEquals("这段录音太长了（超过 20 秒），选一段 3–5 秒的", reminders.setVoiceSound(clip, "audio/mp4"));

        File silent = noBackup("reminder-voice-tmp.wav");
        clipLasts(silent, 3000);
        // A HAS_AUDIO value of no marks a clip that has a duration but no sound.
        ShadowMediaMetadataRetriever.addMetadata(silent.getAbsolutePath(),
                MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO, "no");
        assertEquals("这个文件里没有声音", reminders.setVoiceSound(clip, "audio/wav"));

        File broken = noBackup("reminder-voice-tmp.ogg");
        clipLasts(broken, 3000);
        // Makes preparing a player on this path throw, so the check that the clip plays fails.
        ShadowMediaPlayer.addException(DataSource.toDataSource(broken.getAbsolutePath()),
                new java.io.IOException("cannot decode"));
        assertEquals("这段录音放不出来，换一段试试", reminders.setVoiceSound(clip, "audio/ogg"));

        // No metadata is registered for this case, and the expected answer is the unreadable-clip
        // message.
        assertEquals("这段录音读不出来，换一段试试", reminders.setVoiceSound(clip, "audio/flac"));
        assertFalse(voiceStatus().getBoolean("custom"));
        // Every refused clip, temporary files included, leaves nothing behind.
        assertEquals(0, activity.getNoBackupFilesDir().list().length);
    }

    /** Starts what recordVoiceSound asked for, the way the system would. */
    private ActivityController<VoiceRecordActivity> openRecorder(ShadowActivity.IntentForResult asked) {
        // Confirms the bridge asked for VoiceRecordActivity, then starts it with that same intent
        // and takes it through setup.
        assertEquals(VoiceRecordActivity.class.getName(), asked.intent.getComponent().getClassName());
        return Robolectric.buildActivity(VoiceRecordActivity.class, asked.intent).setup();
    }

    private static File recording(VoiceRecordActivity recorder) throws Exception {
        // Reads the private output field by reflection to find the file the recorder writes.
        java.lang.reflect.Field f = VoiceRecordActivity.class.getDeclaredField("output");
        f.setAccessible(true);
        return (File) f.get(recorder);
    }

    @Test
    public void aRecordedPhraseIsSavedAndThePageIsTold() throws Exception {
        // With RECORD_AUDIO granted, recordVoiceSound is expected to launch the recorder for a
        // result.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        assertEquals("", reminders.recordVoiceSound());
        ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
        VoiceRecordActivity recorder = openRecorder(asked).get();

        recorder.findViewById(R.id.voice_main).performClick();
        File clip = recording(recorder);
        assertTrue(clip.getName().startsWith("voice-record-"));
        Files.write(clip.toPath(), CLIP); // the microphone's part
        // The duration is registered on the recording's own path, not on a temporary name.
        clipLasts(clip, 3000);
        // Advancing the looper 3 seconds drives the timer label to 0:03.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals("0:03", ((TextView) recorder.findViewById(R.id.voice_timer)).getText().toString());
        // The second press stops the take and finishes the screen with a result.
        recorder.findViewById(R.id.voice_main).performClick();

        ShadowActivity result = shadowOf(recorder);
        assertEquals(Activity.RESULT_OK, result.getResultCode());
        // Hands the recorder's result to MainActivity the way the system would.
        shadowOf(activity).receiveResult(asked.intent, result.getResultCode(), result.getResultIntent());
        assertSavedAndPageTold();
        assertTrue(noBackup("reminder-voice.m4a").isFile());
        // The recording file is gone after the save, and the kept clip is an .m4a file.
        assertFalse(clip.exists());
        assertEquals(3000, voiceStatus().getLong("durationMs"));
    }

    @Test
    public void aCanceledRecordingTellsThePageItWasCanceled() throws Exception {
        reminders.startVoiceRecorder();
        ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
        VoiceRecordActivity recorder = openRecorder(asked).get();
        recorder.findViewById(R.id.voice_cancel).performClick();
        ShadowActivity result = shadowOf(recorder);
        assertEquals(Activity.RESULT_CANCELED, result.getResultCode());
        shadowOf(activity).receiveResult(asked.intent, result.getResultCode(), result.getResultIntent());
        // The cancel notice is posted to the main looper, so the looper is idled before the last
        // script is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(page.getLastEvaluatedJavascript().contains("\"canceled\":true"));
    }

    @Test
    public void aPickedFileIsCopiedCheckedAndSaved() throws Exception {
        assertEquals("", reminders.pickVoiceSound());
        ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, asked.intent.getAction());
        assertEquals("audio/*", asked.intent.getType());

        File picked = new File(activity.getCacheDir(), "晚饭后.mp3");
        Files.write(picked.toPath(), CLIP);
        // The picked file is copied to the temporary .mp3 path, so the 5-second duration is
        // registered there.
        clipLasts(noBackup("reminder-voice-tmp.mp3"), 5000);
        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        assertSavedAndPageTold();
        assertTrue(noBackup("reminder-voice.mp3").isFile());
        assertEquals(5000, voiceStatus().getLong("durationMs"));
    }

    @Test
    public void previewPlaysTheSavedVoiceAndClearRemovesIt() throws Exception {
        // Before any clip is saved, preview returns a message instead of playing.
        assertEquals("还没有选录音", reminders.previewVoiceSound());
        clipLasts(noBackup("reminder-voice-tmp.mp3"), 4000);
        reminders.setVoiceSound(Base64.encodeToString(CLIP, Base64.NO_WRAP), "audio/mpeg");
        // Drops the players created while the clip was checked, so index 0 is the preview's
        // player.
        players.clear();

        assertEquals("", reminders.previewVoiceSound());
        // Playback starts on a main-looper task.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowMediaPlayer preview = shadowOf(players.get(0));
        assertEquals(DataSource.toDataSource(noBackup("reminder-voice.mp3").getAbsolutePath()), preview.getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, preview.getState());

        assertEquals("", reminders.clearVoiceSound());
        // Clearing also ends the preview player, and it deletes the saved file.
        assertEquals(ShadowMediaPlayer.State.END, preview.getState());
        assertFalse(voiceStatus().getBoolean("custom"));
        assertEquals(0, activity.getNoBackupFilesDir().list().length);
    }
}
