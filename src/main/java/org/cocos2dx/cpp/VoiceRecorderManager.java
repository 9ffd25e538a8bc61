/*
 * Records the microphone to an m4a file, polls its amplitude every 50 ms to find where speech
 * starts and stops, then replays the detected speech at a raised pitch and speed and records
 * again, looping until stopped. Control runs startRecording, monitorAudioLevel,
 * stopRecordingAndPlay, buildTrimmedSegments, then startPlaying, which calls startRecording again
 * once no segment is left to play. The recorder and player are static fields, while timestamps,
 * segment lists and flags live on the instance that AppActivity.voicerecoderManager holds.
 * Progress is reported to the game through Cocos2dxHelper boolean keys such as Start_Recording,
 * Start_Hearing, NO_SPEECH_DETECTED, Play_Recording and SoundFinish.
 */
package org.cocos2dx.cpp;

import android.Manifest;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.media.PlaybackParams;
import android.os.Handler;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.cocos2dx.lib.Cocos2dxHelper;

public class VoiceRecorderManager {

    /**
     * Set only to true, by the two permission checks below; nothing here clears it.
     */
    public static boolean isAudioPermissionGranted = false;
    public static MediaRecorder mRecorder;
    public static String fileName;
    private static boolean isRecording = false;
    public static MediaPlayer mPlayer;
    public static final int RECORDING_REQUEST_CODE = 200;
    private final String TAG = "VoiceRecorder";
    /**
     * Held weakly so the manager does not keep the activity alive, so getActivity can return null
     * once the activity is gone.
     */
    private final WeakReference<AppActivity> mGameActivity;
    /**
     * A Handler built without a looper binds to the constructing thread's looper, so every polling
     * and delayed playback callback runs on that thread.
     */
    private final Handler handler = new Handler();
    private Runnable audioLevelChecker;
    /**
     * Wall-clock time of the latest in-band amplitude sample; reset to -1 for each recording.
     */
    private long lastVoiceTime = 0L;

    /**
     * Wall-clock bounds of the recording, used to scale segment times onto positions in the file;
     * -1 until set.
     */
    private long recordingStartTime = -1;
    private long recordingEndTime = -1;
    /**
     * Start of the current no-speech window; moved forward each time NO_SPEECH_DETECTED is raised,
     * so the flag can fire again every 4 s.
     */
    private long recordingStartCheckTime = 0L;
    private boolean speechDetectedOnce = false;

    private static final long NO_SPEECH_TIMEOUT = 4000;
    /**
     * Silence longer than this after the last in-band sample ends the segment and the recording.
     */
    private static final long SILENCE_TIMEOUT = 700;

    /**
     * A segment must span more than this from its first to its last in-band sample to be kept.
     */
    private static final long MIN_VOICE_DURATION = 300;

    private static final int CHECK_INTERVAL = 50;
    private static final int SILENCE_THRESHOLD = 1500;

    public VoiceRecorderManager(AppActivity gameActivity) {
        mGameActivity = new WeakReference<>(gameActivity);
    }

    /**
     * Returns the instance stored on AppActivity rather than creating one.
     */
    public static VoiceRecorderManager getInstance() {
        return AppActivity.voicerecoderManager;
    }

    private AppActivity getActivity() {
        return mGameActivity.get();
    }

    /**
     * Drops the action without running it if the activity has already been collected.
     */
    private void runOnUi(Runnable action) {
        AppActivity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(action);
        }
    }

    /** --- Permission Section --- */
    public void getPermissionCheck() {
        Log.i(TAG, "getPermissionCheck Before: " + isAudioPermissionGranted);
        if (ContextCompat.checkSelfPermission(getActivity(),
                Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
            isAudioPermissionGranted = true;
        }
        Log.i(TAG, "getPermissionCheck After: " + isAudioPermissionGranted);
    }

    public void RequestAudioPermissionCheck() {
        runOnUi(this::getPermissionCheck);
    }

    /**
     * requestPermissions is asynchronous, so the check right after it normally still sees the old
     * state; the flag becomes true here only if permission was already held, and the result
     * reaches the activity under RECORDING_REQUEST_CODE.
     */
    public void getPermissionToRecordAudio() {
        if (ContextCompat.checkSelfPermission(getActivity(),
                Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(getActivity(),
                    new String[]{Manifest.permission.RECORD_AUDIO},
                    RECORDING_REQUEST_CODE);
        }
        if (ContextCompat.checkSelfPermission(getActivity(),
                Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
            isAudioPermissionGranted = true;
        }
    }

    public boolean isAudioPermissionGiven() {
        Log.i(TAG, "isAudioPermissionGiven: " + isAudioPermissionGranted);
        return isAudioPermissionGranted;
    }

    public void RequestAudioPermission() {
        runOnUi(this::getPermissionToRecordAudio);
    }

    /**
     * Eight pitch factors, indexed 0 to 7 by selectedMicIndex.
     */
    private final float[] micPitchValues = {
            1.35f, 1.50f, 1.65f, 1.80f,
            1.95f, 2.05f, 2.15f, 2.20f
    };

    private int selectedMicIndex = 0;
    /**
     * Clamps the index to 0..7, so 9 selects 7 (pitch 2.20); startPlaying later replaces this
     * value with the ChooseMic key.
     */
    public void setMicIndex(int index) {

        if (index < 0) index = 0;
        if (index > 7) index = 7;

        selectedMicIndex = index;

        Log.d("VOICE_DEBUG", "Selected Mic: " + index + " Pitch: " + micPitchValues[index]);
    }

    /** --- Recording Section --- */

    private final List<long[]> voiceSegments = new ArrayList<>();

    private boolean isInVoiceSegment = false;
    private long segmentStartTime = 0;
    /**
     * Index of the next trimmed segment to play; reset to 0 for each recording.
     */
    private int currentSegmentIndex = 0;
    public void startRecording() {

        // Does nothing until the game has set TALKING_STARTED.
        if (!Cocos2dxHelper.getBoolForKey("TALKING_STARTED", false)) {
            return;
        }

        // Releases any previous recorder and removes its polling callback before a new recorder is
        // created.
        stopRecording();

        Cocos2dxHelper.setBoolForKey("Start_Recording", true);
        Cocos2dxHelper.setBoolForKey("IsGameMinimized", false);
        Cocos2dxHelper.setBoolForKey("SoundFinish", false);

        isRecording = false;
        voiceSegments.clear();
        trimmedSegments.clear();
        currentSegmentIndex = 0;
        isInVoiceSegment = false;
        lastVoiceTime = -1;
        recordingStartTime = -1;
        recordingEndTime = -1;

        // Deletes every file in the folder, so only the newest timestamped recording is kept.
        File myDir = new File(Cocos2dxHelper.getCocos2dxWritablePath() + "/MermaidDayCare/");
        if (myDir.isDirectory()) {
            String[] children = myDir.list();
            for (String child : children) {
                new File(myDir, child).delete();
            }
        }

        File file = new File(Cocos2dxHelper.getCocos2dxWritablePath() + "/MermaidDayCare");
        if (!file.exists()) {
            file.mkdirs();
        }

        fileName = Cocos2dxHelper.getCocos2dxWritablePath() + "/MermaidDayCare/" + System.currentTimeMillis() + ".m4a";

        // MediaRecorder needs the audio source set before the output format, and the format before
        // the encoder and output file; prepare and start come last.
        mRecorder = new MediaRecorder();
        mRecorder.reset();
        mRecorder.setAudioSamplingRate(44100);
        mRecorder.setAudioEncodingBitRate(128000);
        mRecorder.setAudioSource(MediaRecorder.AudioSource.VOICE_COMMUNICATION);
        mRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        mRecorder.setOutputFile(fileName);

        // If prepare throws, isRecording stays false and no level polling starts.
        try {
            mRecorder.prepare();
            mRecorder.start();
            recordingStartCheckTime = System.currentTimeMillis();
            speechDetectedOnce = false;
            recordingStartTime = System.currentTimeMillis();
            isRecording = true;
            monitorAudioLevel();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void monitorAudioLevel() {

        audioLevelChecker = new Runnable() {
            @Override
            public void run() {

                if (mRecorder == null || !isRecording) return;

                // getMaxAmplitude returns the peak since its previous call, so each reading covers
                // about one 50 ms poll.
                int amplitude = mRecorder.getMaxAmplitude();
                long currentTime = System.currentTimeMillis();

                Log.d("VOICE_DEBUG", "Amplitude: " + amplitude);

                // Only peaks strictly between 2000 and 20000 count as voice; louder peaks neither
                // start a segment nor refresh lastVoiceTime.
                if (amplitude > 2000 && amplitude < 20000) {

                    if (!speechDetectedOnce) {
                        Log.d("VOICE_DEBUG", "🎤 First Speech Detected");
                        Cocos2dxHelper.setBoolForKey("NO_SPEECH_DETECTED", false);
                    }

                    speechDetectedOnce = true;
                    lastVoiceTime = currentTime;

                    Cocos2dxHelper.setBoolForKey("Start_Hearing", true);

                    if (!isInVoiceSegment) {
                        Log.d("VOICE_DEBUG", "🟢 Voice Segment Start");
                        isInVoiceSegment = true;
                        segmentStartTime = currentTime;
                    }
                }

                // With no in-band sample at all, the flag is raised at the first poll past 4000
                // ms, the window restarts, and it is raised again about 4 s later.
                if (!speechDetectedOnce && currentTime - recordingStartCheckTime > NO_SPEECH_TIMEOUT) {
                    Log.d("VOICE_DEBUG", "❌ No speech detected for 4 seconds");
                    Cocos2dxHelper.setBoolForKey("NO_SPEECH_DETECTED", true);
                    recordingStartCheckTime = currentTime;
                }

                // Example: in-band samples from 1000 to 1600 ms, then quiet; the first poll after
                // 2300 ms ends the segment, and 600 > 300 keeps it, while a 250 ms span would be
                // dropped and recording still stops.
                if (isInVoiceSegment && currentTime - lastVoiceTime > SILENCE_TIMEOUT) {

                    Log.d("VOICE_DEBUG", "🔴 Voice Segment End");

                    isInVoiceSegment = false;

                    long duration = lastVoiceTime - segmentStartTime;

                    if (duration > MIN_VOICE_DURATION) {
                        Log.d("VOICE_DEBUG", "Human voice confirmed");
                        voiceSegments.add(new long[]{segmentStartTime, lastVoiceTime});
                    } else {
                        Log.d("VOICE_DEBUG", "Noise ignored");
                    }
                    stopRecordingAndPlay();
                    // Returning without reposting ends the polling loop.
                    return;
                }

                handler.postDelayed(this, CHECK_INTERVAL);
            }
        };

        handler.post(audioLevelChecker);
    }
    private void stopRecordingAndPlay() {

        // Only a running recording can be stopped and played back.
        if (!isRecording) return;

        recordingEndTime = System.currentTimeMillis();

        stopRecording();

        handler.postDelayed(() -> {

            buildTrimmedSegments(() -> {

                // This pitch is only forwarded; startPlaying picks its own pitch from the
                // ChooseMic key.
                float pitch = micPitchValues[selectedMicIndex];

                startPlaying(pitch);
            });

        }, 300);
    }

    /**
     * Each entry is a [startMs, endMs] position inside the recorded file.
     */
    private List<int[]> trimmedSegments = new ArrayList<>();

    private void buildTrimmedSegments(Runnable onComplete) {

        MediaPlayer tempPlayer = new MediaPlayer();

        try {

            tempPlayer.setDataSource(fileName);
            tempPlayer.prepare();

            int audioDuration = tempPlayer.getDuration();

            // Wall-clock time and file length can differ, so segment times are scaled by
            // audioDuration / recordingDuration.
            long recordingDuration = recordingEndTime - recordingStartTime;

            if (audioDuration <= 0 || recordingDuration <= 0) {
                Log.e("Recording", "Invalid duration. Audio: " + audioDuration + ", Recording: " + recordingDuration);

                // Without usable durations, the first second of the file is played instead.
                trimmedSegments.add(new int[]{0, 1000});
                tempPlayer.release();
                onComplete.run();
                return;
            }

            for (long[] segment : voiceSegments) {

                long voiceStart = segment[0] - recordingStartTime;
                long voiceEnd = segment[1] - recordingStartTime;

                // Multiplies in long before dividing. Example: a 5000 ms recording, a 4800 ms file
                // and a 1000 to 1600 ms segment give 960 to 1536, padded below to 860 to 1786.
                int adjustedStart = (int)((voiceStart * audioDuration) / recordingDuration);
                int adjustedEnd = (int)((voiceEnd * audioDuration) / recordingDuration);

                adjustedStart = Math.max(0, adjustedStart - 100);
                adjustedEnd = Math.min(audioDuration, adjustedEnd + 250);

                // Guarantees at least 100 ms of playback when padding and clamping leave an empty
                // span.
                if (adjustedEnd <= adjustedStart) {
                    adjustedEnd = adjustedStart + 100;
                }

                trimmedSegments.add(new int[]{adjustedStart, adjustedEnd});

                Log.i("Recording", "Added voice segment: "
                        + adjustedStart + "ms - " + adjustedEnd + "ms");
            }

            tempPlayer.release();
            onComplete.run();

        } catch (IOException e) {
            e.printStackTrace();
            // On a read error, playback falls back to the first second of the file.
            trimmedSegments = new ArrayList<>();
            trimmedSegments.add(new int[]{0, 1000});
            onComplete.run();
        }
    }
    /**
     * Acts only while recording, so repeated calls are harmless.
     */
    public void stopRecording() {
        if (isRecording) {
            isRecording = false;
            Cocos2dxHelper.setBoolForKey("Start_Recording", false);
            Cocos2dxHelper.setBoolForKey("Start_Hearing", false);
            handler.removeCallbacks(audioLevelChecker);
            if (mRecorder != null) {
                try {
                    // MediaRecorder.stop throws a RuntimeException when no valid audio was
                    // captured; the recorder is released either way.
                    mRecorder.stop();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                mRecorder.release();
                mRecorder = null;
            }
        }
    }

    /** --- Playback Section --- */
    public void startPlaying(float pitch) {
        // With no segment left, reports the sound as finished and starts the next recording, which
        // closes the loop.
        if (trimmedSegments == null || trimmedSegments.isEmpty() || currentSegmentIndex >= trimmedSegments.size()) {
            Cocos2dxHelper.setBoolForKey("SoundFinish", true);
            startRecording();
            return;
        }

        int[] segment = trimmedSegments.get(currentSegmentIndex);
        int startMs = segment[0];
        int endMs = segment[1];


        Cocos2dxHelper.setBoolForKey("Play_Recording", true);

        try {

            mPlayer = new MediaPlayer();
            mPlayer.setDataSource(fileName);
            mPlayer.prepare();

            PlaybackParams params = new PlaybackParams();
            // The pitch used here comes from the ChooseMic key, not from the pitch argument or
            // setMicIndex.
            selectedMicIndex = Cocos2dxHelper.getIntegerForKey("ChooseMic", 0);
            float selectedPitch = micPitchValues[selectedMicIndex];

            params.setPitch(selectedPitch);

            float slowdownFactor = 0.9f;
            // Speed is 90 % of pitch, so index 0 gives pitch 1.35 and speed 1.215, and a 926 ms
            // segment ends after about 762 ms.
            params.setSpeed(selectedPitch * slowdownFactor);
            params.setAudioFallbackMode(PlaybackParams.AUDIO_FALLBACK_MODE_DEFAULT);

            mPlayer.setPlaybackParams(params);
            // Seeks to the segment start before playback begins.
            mPlayer.seekTo(startMs);
            mPlayer.start();

            // At the segment's end, or on completion, the next segment plays; once the index passes
            // the list end, recording restarts.
            final MediaPlayer player = mPlayer;
            MediaPlayer.OnCompletionListener onSegmentEnd = mp -> {
                Cocos2dxHelper.setBoolForKey("SoundFinish", true);
                stopPlaying();
                // Advances only after the current player is released, so the recursive call opens
                // a fresh player for the next segment.
                currentSegmentIndex++;
                startPlaying(pitch);
            };
            mPlayer.setOnCompletionListener(onSegmentEnd);
            // The segment plays at the set speed; this player may already have completed or stopped.
            handler.postDelayed(() -> {
                if (mPlayer == player) onSegmentEnd.onCompletion(player);
            }, (long) ((endMs - startMs) / params.getSpeed()));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void stopPlaying() {
        if (mPlayer != null) {
            // Reports the sound as finished even when playback is stopped early by stopVoiceLoop.
            Cocos2dxHelper.setBoolForKey("SoundFinish", true);
            Cocos2dxHelper.setBoolForKey("Play_Recording", false);
            mPlayer.stop();
            mPlayer.release();
            mPlayer = null;
        }
    }

    /** --- Loop Controls --- */
    public void startVoiceLoop() {
        // Queued on the UI thread; it still does nothing until TALKING_STARTED is set.
        runOnUi(this::startRecording);

    }

    /**
     * The actions are queued on the UI thread and run in this order; the last cancels a playback
     * still waiting to start and the pending stop at a segment's end.
     */
    public void stopVoiceLoop() {
        runOnUi(this::stopRecording);
        runOnUi(this::stopPlaying);
        runOnUi(() -> handler.removeCallbacksAndMessages(null));
    }
}
