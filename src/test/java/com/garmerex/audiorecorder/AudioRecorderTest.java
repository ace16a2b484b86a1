package com.garmerex.audiorecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaMetadataRetriever;
import android.media.MediaRecorder;
import android.os.Looper;

import com.garmerex.malimalihome.AppHost;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AudioRecorderTest.ShadowMic.class)
public class AudioRecorderTest {
    private static final String AUDIO = "CubeAudioPlugin";

    /** The microphone: Robolectric's recorder, with the level the test sets. */
    @Implements(MediaRecorder.class)
    public static class ShadowMic extends ShadowMediaRecorder {
        static ShadowMic last;
        static int amplitude;

        @Implementation
        protected void start() {
            super.start();
            last = this;
        }

        @Implementation
        protected int getMaxAmplitude() {
            return amplitude;
        }
    }

    private static void runFor(AppHost host, long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        host.settle();
    }

    @Test
    public void recordsThenPlaysTheFileToItsEnd() throws Exception {
        AppHost host = AppHost.start();
        String path = (String) host.exec(AUDIO, "startAudioRecord", "[]").get(0).message;
        assertTrue(path, path.endsWith(".m4a") && new File(path).getParentFile().isDirectory());
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, ShadowMic.last.getState());
        assertEquals(path, ShadowMic.last.getOutputPath());
        assertEquals(0, host.exec(AUDIO, "stopAudioRecord", "[]").size());
        assertNotEquals(ShadowMediaRecorder.STATE_RECORDING, ShadowMic.last.getState());

        // what the microphone wrote, and what the player and a reader find in it
        Files.write(new File(path).toPath(), new byte[]{1, 2, 3});
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2999, 0));
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "2999");
        String args = new JSONArray().put(path).toString();

        String play = host.nextCallbackId(AUDIO);
        assertEquals(0, host.exec(AUDIO, "startAudioPlayback", args).size());
        assertEquals(true, host.exec(AUDIO, "audioIsPlaying", "[]").get(0).message);
        assertEquals(2.0, host.exec(AUDIO, "getAudioDuration", args).get(0).message);
        runFor(host, 3000);
        List<AppHost.Result> end = host.results(play);
        assertEquals(1, end.size());
        assertTrue(end.get(0).ok() && end.get(0).keepCallback);
        assertEquals(false, host.exec(AUDIO, "audioIsPlaying", "[]").get(0).message);

        // the same file played again reports its end to the new call
        String again = host.nextCallbackId(AUDIO);
        host.exec(AUDIO, "startAudioPlayback", args);
        runFor(host, 3000);
        assertEquals(1, host.results(again).size());
        assertEquals(1, host.results(play).size());

        host.exec(AUDIO, "startAudioPlayback", args);
        List<AppHost.Result> stop = host.exec(AUDIO, "stopAudioPlayback", "[]");
        assertTrue(stop.get(0).ok() && stop.get(0).keepCallback);
        assertEquals(false, host.exec(AUDIO, "audioIsPlaying", "[]").get(0).message);
        // with the player gone, destroying releases the recorder and answers nothing
        assertEquals(0, host.exec(AUDIO, "destroyAudioRecorder", "[]").size());
    }

    @Test
    public void meteringSendsKeptLevelsToTheLatestCallUntilStopped() {
        AppHost host = AppHost.start();
        host.exec(AUDIO, "startAudioRecord", "[]");
        ShadowMic.amplitude = 1000; // 30 * log10(1000 / 100)
        String first = host.nextCallbackId(AUDIO);
        host.exec(AUDIO, "startAudioMetering", "[]");
        runFor(host, 600);
        List<AppHost.Result> levels = host.results(first);
        assertEquals(3, levels.size());
        for (AppHost.Result level : levels) {
            assertTrue(level.ok() && level.keepCallback);
            assertEquals(30.0, level.message);
        }
        assertEquals(0, host.exec(AUDIO, "stopAudioMetering", "[]").size());
        runFor(host, 600);
        assertEquals(3, host.results(first).size());

        ShadowMic.amplitude = 100; // no louder than 100 reads as 0
        String second = host.nextCallbackId(AUDIO);
        host.exec(AUDIO, "startAudioMetering", "[]");
        runFor(host, 400);
        assertEquals(3, host.results(first).size());
        assertEquals(2, host.results(second).size());
        assertEquals(0.0, host.results(second).get(1).message);
        host.exec(AUDIO, "stopAudioMetering", "[]");
        host.exec(AUDIO, "stopAudioRecord", "[]");
    }
}
