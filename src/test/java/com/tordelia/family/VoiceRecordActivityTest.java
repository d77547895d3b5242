/*
 * Drives VoiceRecordActivity directly. voice_main asks for the microphone, starts or stops a take,
 * or closes after an error, while voice_timer shows the elapsed time or a status message. The
 * private recorder and output fields are read by reflection to reach the shadow MediaRecorder and
 * the file it writes. Every take that is not returned as a result is expected to be deleted.
 */
package com.tordelia.family;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.media.MediaRecorder;
import android.os.Looper;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VoiceRecordActivityTest {

    private VoiceRecordActivity screen;

    @Before
    public void setUp() {
        screen = Robolectric.buildActivity(VoiceRecordActivity.class).setup().get();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * Reflection reaches the live MediaRecorder and output File that the activity keeps private.
     */
    private Object field(String name) throws Exception {
        Field f = VoiceRecordActivity.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(screen);
    }

    /** Presses voice_main and has the microphone write something into the recording. */
    private File startRecording() throws Exception {
        screen.findViewById(R.id.voice_main).performClick();
        File clip = (File) field("output");
        // Writing bytes makes the later exists checks prove the activity deleted the file, not
        // that the file was never made.
        Files.write(clip.toPath(), new byte[]{1, 2, 3});
        return clip;
    }

    @Test
    public void askingForTheMicrophoneThenATooShortTakeThenBack() throws Exception {
        assertEquals(screen.getString(R.string.voice_record_title), screen.getTitle().toString());
        // Without the permission, the first press only requests it, so no recorder exists yet.
        screen.findViewById(R.id.voice_main).performClick();
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        assertNull(field("recorder"));

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Delivering the grant starts recording without another press, as the stop label shows.
        screen.onRequestPermissionsResult(shadowOf(screen).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(screen.getString(R.string.voice_record_stop), text(R.id.voice_main));
        File tooShort = (File) field("output");
        // Half a second counts as too short: stopping discards the take and the screen stays open.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        screen.findViewById(R.id.voice_main).performClick();
        assertEquals(screen.getString(R.string.voice_record_too_short), text(R.id.voice_timer));
        assertEquals(screen.getString(R.string.voice_record_start), text(R.id.voice_main));
        assertFalse(tooShort.exists());
        assertFalse(screen.isFinishing());

        File clip = startRecording();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Back during a take cancels the result, finishes the screen and deletes the partial file.
        screen.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
        assertTrue(screen.isFinishing());
        assertFalse(clip.exists());
    }

    @Test
    public void theRecorderStopsItselfAtTheTwentySecondLimit() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        File clip = startRecording();
        MediaRecorder recorder = (MediaRecorder) field("recorder");
        // The 20-second limit is set on the recorder as its maximum duration in milliseconds.
        assertEquals(20_000, shadowOf(recorder).getMaxDuration());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        // The info callback is invoked directly to simulate reaching the limit; the screen must
        // then return RESULT_OK with the file path in voice_path.
        shadowOf(recorder).getInfoListener().onInfo(recorder, MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED, 0);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals(clip.getAbsolutePath(), shadowOf(screen).getResultIntent().getStringExtra("voice_path"));
    }

    @Test
    public void aRecorderErrorLeavesOnlyClose() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        File clip = startRecording();
        MediaRecorder recorder = (MediaRecorder) field("recorder");
        // An error must discard the file and turn the main button into close.
        shadowOf(recorder).getErrorListener().onError(recorder, MediaRecorder.MEDIA_RECORDER_ERROR_UNKNOWN, 0);
        assertEquals(screen.getString(R.string.voice_record_error), text(R.id.voice_timer));
        assertEquals(screen.getString(R.string.voice_record_close), text(R.id.voice_main));
        assertFalse(clip.exists());
        // After an error, the main button finishes the screen with RESULT_CANCELED.
        screen.findViewById(R.id.voice_main).performClick();
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
    }
}
