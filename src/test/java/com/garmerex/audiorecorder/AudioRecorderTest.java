package com.garmerex.audiorecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.garmerex.malimalihome.AppHost;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.time.Duration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class AudioRecorderTest {
    private static final String AUDIO = "CubeAudioPlugin";

    private static void runFor(AppHost host, long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        host.settle();
    }

    @Test
    public void recordsThenPlaysTheFileToItsEnd() throws Exception {
        AppHost host = AppHost.start();
        String path = (String) host.exec(AUDIO, "startAudioRecord", "[]").get(0).message;
        assertTrue(path, path.endsWith(".m4a") && new File(path).getParentFile().isDirectory());
        runFor(host, 2000);
        assertEquals(0, host.exec(AUDIO, "stopAudioRecord", "[]").size());

        // the recording lasts what was recorded
        String args = new JSONArray().put(path).toString();
        double seconds = (Double) host.exec(AUDIO, "getAudioDuration", args).get(0).message;
        assertTrue("" + seconds, seconds >= 2);
        String play = host.nextCallbackId(AUDIO);
        assertEquals(0, host.exec(AUDIO, "startAudioPlayback", args).size());
        assertEquals(true, host.exec(AUDIO, "audioIsPlaying", "[]").get(0).message);
        runFor(host, (long) (seconds + 1) * 1000);
        List<AppHost.Result> end = host.results(play);
        assertEquals(1, end.size());
        assertTrue(end.get(0).ok() && end.get(0).keepCallback);
        assertEquals(false, host.exec(AUDIO, "audioIsPlaying", "[]").get(0).message);

        // the same file played again reports its end to the new call
        String again = host.nextCallbackId(AUDIO);
        host.exec(AUDIO, "startAudioPlayback", args);
        runFor(host, (long) (seconds + 1) * 1000);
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
        String first = host.nextCallbackId(AUDIO);
        host.exec(AUDIO, "startAudioMetering", "[]");
        runFor(host, 1000);
        List<AppHost.Result> levels = host.results(first);
        assertTrue(levels.size() >= 5);
        Set<Object> heard = new HashSet<>();
        for (AppHost.Result level : levels) {
            assertTrue(level.ok() && level.keepCallback);
            heard.add(level.message);
        }
        // a voice rises and falls
        assertTrue(heard.toString(), heard.size() > 1);
        assertEquals(0, host.exec(AUDIO, "stopAudioMetering", "[]").size());
        int count = host.results(first).size();
        runFor(host, 600);
        assertEquals(count, host.results(first).size());

        // a stopped microphone is no louder than 100, which reads as 0
        host.exec(AUDIO, "stopAudioRecord", "[]");
        String second = host.nextCallbackId(AUDIO);
        host.exec(AUDIO, "startAudioMetering", "[]");
        runFor(host, 400);
        assertEquals(count, host.results(first).size());
        assertEquals(0.0, host.results(second).get(0).message);
        host.exec(AUDIO, "stopAudioMetering", "[]");
    }
}
