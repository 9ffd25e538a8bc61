/*
 * Robolectric tests of VoiceRecorderManager's record-and-play loop, driven by virtual time on the
 * main looper. Two shadows stand in for hardware: Microphone returns a level the test sets, and
 * Speaker keeps the last playback params. Each test launches the app and resets the shadows and
 * the static permission flag. It also logs every key written to the Cocos2dx prefs file, so flags
 * that are set and cleared within one idle can still be checked.
 */
package org.cocos2dx.cpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.media.PlaybackParams;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {VoiceRecorderManagerTest.Microphone.class, VoiceRecorderManagerTest.Speaker.class})
public class VoiceRecorderManagerTest {

    /** Stand-in for the microphone (a device): the level that MediaRecorder.getMaxAmplitude reads. */
    @Implements(MediaRecorder.class)
    public static class Microphone extends ShadowMediaRecorder {
        /**
         * Static so that a test can change it while the loop runs; launch resets it to 0, which is
         * silence.
         */
        static int level;

        @Implementation
        protected int getMaxAmplitude() {
            return level;
        }
    }

    /** Keeps the playback params that the app sets, which Robolectric's MediaPlayer drops. */
    @Implements(MediaPlayer.class)
    public static class Speaker extends ShadowMediaPlayer {
        static PlaybackParams params;

        @Implementation
        protected void setPlaybackParams(PlaybackParams playbackParams) {
            params = playbackParams;
        }
    }

    private AppActivity activity;
    private VoiceRecorderManager voice;
    /** Every key the app sets, as key=value, in order: the game reads some of them only for a moment. */
    private final List<String> keysSet = new ArrayList<>();
    private final SharedPreferences.OnSharedPreferenceChangeListener keyListener =
            (preferences, name) -> keysSet.add(name + "=" + preferences.getAll().get(name));

    @Before
    public void launch() {
        Microphone.level = 0;
        Speaker.params = null;
        // The flag is static, so it is reset here to keep one test's grant from carrying into the
        // next.
        VoiceRecorderManager.isAudioPermissionGranted = false;
        // Each recording file lasts twice the time it was recorded for.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(4700, 0));
        activity = AppActivityTest.launchWithStore();
        voice = VoiceRecorderManager.getInstance();
        // Registered after launch, so keys written during startup are not logged.
        activity.getSharedPreferences("Cocos2dxPrefsFile", Context.MODE_PRIVATE).registerOnSharedPreferenceChangeListener(keyListener);
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static boolean key(String name) {
        return Cocos2dxHelper.getBoolForKey(name, false);
    }

    /** Starts the loop, 1000 ms of quiet, then a voice for the given time, then quiet again. */
    private void speakAfterASecond(long voiceMs) {
        Cocos2dxHelper.setBoolForKey("TALKING_STARTED", true);
        voice.startVoiceLoop();
        idle(1000);
        // In these tests 5000 counts as voice and 0 as silence.
        Microphone.level = 5000;
        idle(voiceMs);
        Microphone.level = 0;
    }

    @Test
    public void permissionIsAskedAndGivenOnceGranted() {
        voice.RequestAudioPermission();
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // The request alone grants nothing: Robolectric records it and leaves the permission
        // denied.
        assertFalse(voice.isAudioPermissionGiven());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        voice.RequestAudioPermissionCheck();
        assertTrue(voice.isAudioPermissionGiven());
    }

    @Test
    public void voiceIsPlayedBackPitchedUpFromItsStartThenRecordingStartsAgain() {
        voice.setMicIndex(9);
        Cocos2dxHelper.setIntegerForKey("ChooseMic", 2);
        speakAfterASecond(600);
        assertTrue(key("Start_Recording"));
        assertTrue(key("Start_Hearing"));
        assertTrue(VoiceRecorderManager.fileName.startsWith(Cocos2dxHelper.getCocos2dxWritablePath() + "/MermaidDayCare/"));

        idle(750); // 700 ms without voice ends the segment and the recording
        assertFalse(key("Start_Recording"));
        assertFalse(key("Play_Recording"));

        // Playback begins within 300 ms after the recording stops.
        idle(300);
        assertTrue(key("Play_Recording"));
        // The voice began 1050 ms into a 2350 ms recording: 2100 ms into the 4700 ms file, less 100 ms.
        assertEquals(2000, VoiceRecorderManager.mPlayer.getCurrentPosition());
        assertEquals(1.65f, Speaker.params.getPitch(), 0.001f);
        // The speed of 1.485 is 0.9 times the pitch of 1.65.
        assertEquals(1.485f, Speaker.params.getSpeed(), 0.001f);

        // 2700 ms is exactly the rest of the 4700 ms file from position 2000. Robolectric's player
        // runs at normal rate because the Speaker shadow only stores the params, so playback ends
        // within this idle.
        idle(2700);
        assertTrue(keysSet.contains("SoundFinish=true"));
        assertFalse(key("Play_Recording"));
        assertTrue(key("Start_Recording"));
    }

    @Test
    public void blipPlaysNothingAndRecordsAgain() {
        // 250 ms of voice is too short to play, so nothing is played, yet SoundFinish is still
        // reported and recording restarts.
        speakAfterASecond(250);
        idle(1050);

        assertFalse(keysSet.contains("Play_Recording=true"));
        assertTrue(keysSet.contains("SoundFinish=true"));
        assertTrue(key("Start_Recording"));
    }

    @Test
    public void silenceReportsNoSpeechAfterFourSeconds() {
        Cocos2dxHelper.setBoolForKey("TALKING_STARTED", true);
        voice.startVoiceLoop();
        // 3950 ms of silence falls just short of the 4000 ms limit; the next 100 ms crosses it.
        idle(3950);
        assertFalse(key("NO_SPEECH_DETECTED"));

        idle(100);
        assertTrue(key("NO_SPEECH_DETECTED"));
        assertTrue(key("Start_Recording"));
    }

    @Test
    public void loopDoesNotRecordBeforeTalkingStarted() {
        // TALKING_STARTED is not set here, so the loop must not start recording.
        voice.startVoiceLoop();

        assertFalse(key("Start_Recording"));
    }

    @Test
    public void stopVoiceLoopStopsPlayingAndRecording() {
        speakAfterASecond(600);
        // As in the pitch test, 1050 ms after the voice is enough for the 700 ms segment end and
        // the start of playback.
        idle(1050);
        assertTrue(key("Play_Recording"));

        voice.stopVoiceLoop();
        assertFalse(key("Play_Recording"));
        assertFalse(key("Start_Recording"));
        // Stopping also clears the static player.
        assertNull(VoiceRecorderManager.mPlayer);
    }
}
