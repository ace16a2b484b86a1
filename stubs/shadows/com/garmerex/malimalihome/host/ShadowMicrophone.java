package com.garmerex.malimalihome.host;

import android.Manifest;
import android.content.pm.PackageManager;
import android.media.AudioRecordingConfiguration;
import android.media.MediaRecorder;
import android.os.SystemClock;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collections;

/**
 * Host stand-in for the phone's microphone below MediaRecorder: while recording, the loudest level
 * rises and falls as a voice does, syllables of a third of a second on the uptime clock; stop
 * leaves an .m4a of the time recorded (one sound track) in the output file; without the
 * RECORD_AUDIO permission the source is refused. {@link OfAudioRecord} is the same microphone
 * below AudioRecord (CameraX's video sound).
 */
@Implements(MediaRecorder.class)
public class ShadowMicrophone extends ShadowMediaRecorder {
    private long startedAt;

    @Implementation
    protected void setAudioSource(int source) {
        // as the phone's: the microphone is refused without the user's leave
        if (RuntimeEnvironment.getApplication().checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            throw new RuntimeException("setAudioSource failed.");
        }
        super.setAudioSource(source);
    }

    @Implementation
    protected void start() {
        super.start();
        startedAt = SystemClock.uptimeMillis();
    }

    @Implementation
    protected int getMaxAmplitude() {
        if (getState() != STATE_RECORDING) {
            return 0;
        }
        double seconds = (SystemClock.uptimeMillis() - startedAt) / 1000.0;
        return (int) (12000 * Math.abs(Math.sin(Math.PI * 3 * seconds)) * (0.7 + 0.3 * Math.sin(seconds)));
    }

    @Implementation
    protected void stop() {
        boolean recording = getState() == STATE_RECORDING;
        super.stop();
        if (recording) {
            try (FileOutputStream out = new FileOutputStream(getOutputPath())) {
                out.write(ShadowMp4Muxer.FTYP);
                out.write(ShadowMp4Muxer.moov(SystemClock.uptimeMillis() - startedAt, Collections.singletonList(new int[2])));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** AudioRecord's recording monitor: it records unsilenced, with no configuration to report. */
    @Implements(className = "android.media.AudioRecordingMonitorImpl", isInAndroidSdk = false)
    public static class OfAudioRecord {
        @Implementation
        protected AudioRecordingConfiguration getActiveRecordingConfiguration() {
            return null;
        }
    }
}
