/*
 * The CubeAudioPlugin's actions run through AppHost: recording to an .m4a file, reading its
 * duration, playing it to the end, metering, and errors for unplayable files and a refused
 * microphone. Time passes through runFor, which moves the paused main looper's clock forward and
 * then settles the host. Recordings, playback ends and metering ticks all happen in this way,
 * without real waiting. Each test starts its own host.
 */
package com.garmerex.audiorecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;

import com.garmerex.malimalihome.AppHost;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class AudioRecorderTest {
    private static final String AUDIO = "CubeAudioPlugin";

    private static void runFor(AppHost host, long ms) {
        // Runs every main-looper task due within the next ms milliseconds, then settle lets the
        // host finish handling what they produced.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        host.settle();
    }

    @Test
    public void recordsThenPlaysTheFileToItsEnd() throws Exception {
        AppHost host = AppHost.start();
        // startAudioRecord answers with the path of the file it records to.
        String path = (String) host.exec(AUDIO, "startAudioRecord", "[]").get(0).message;
        assertTrue(path, path.endsWith(".m4a") && new File(path).getParentFile().isDirectory());
        runFor(host, 2000);
        // Stopping answers nothing.
        assertEquals(0, host.exec(AUDIO, "stopAudioRecord", "[]").size());

        // the recording lasts what was recorded
        String args = new JSONArray().put(path).toString();
        // The duration comes back in seconds as a Double, and must be at least 2 after 2000 ms of
        // recording.
        double seconds = (Double) host.exec(AUDIO, "getAudioDuration", args).get(0).message;
        assertTrue("" + seconds, seconds >= 2);
        String play = host.nextCallbackId(AUDIO);
        assertEquals(0, host.exec(AUDIO, "startAudioPlayback", args).size());
        assertEquals(true, host.exec(AUDIO, "audioIsPlaying", "[]").get(0).message);
        // The cast applies before the multiplication: 2.3 seconds gives (long) 3.3 = 3, so 3000
        // ms, enough to pass the end.
        runFor(host, (long) (seconds + 1) * 1000);
        List<AppHost.Result> end = host.results(play);
        assertEquals(1, end.size());
        // The end of playback is reported once, and the callback stays open.
        assertTrue(end.get(0).ok() && end.get(0).keepCallback);
        assertEquals(false, host.exec(AUDIO, "audioIsPlaying", "[]").get(0).message);

        // the same file played again reports its end to the new call
        String again = host.nextCallbackId(AUDIO);
        host.exec(AUDIO, "startAudioPlayback", args);
        runFor(host, (long) (seconds + 1) * 1000);
        // The second play reports its end only to its own callback; the first callback still holds
        // one result.
        assertEquals(1, host.results(again).size());
        assertEquals(1, host.results(play).size());

        host.exec(AUDIO, "startAudioPlayback", args);
        List<AppHost.Result> stop = host.exec(AUDIO, "stopAudioPlayback", "[]");
        // Stopping answers at once with an ok result that keeps its callback.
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
        // One second of recording must give at least 5 levels, each ok and keeping the callback.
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
        // After stopAudioMetering, 600 ms more add no levels.
        assertEquals(count, host.results(first).size());

        // a stopped microphone is no louder than 100, which reads as 0
        host.exec(AUDIO, "stopAudioRecord", "[]");
        String second = host.nextCallbackId(AUDIO);
        host.exec(AUDIO, "startAudioMetering", "[]");
        runFor(host, 400);
        assertEquals(count, host.results(first).size());
        // The new metering call reports to the second callback only, and its first level is 0.0
        // because the recorder is stopped.
        assertEquals(0.0, host.results(second).get(0).message);
        host.exec(AUDIO, "stopAudioMetering", "[]");

        // metering asked for before there is a recorder waits for one, then follows a new one
        host.exec(AUDIO, "destroyAudioRecorder", "[]");
        String early = host.nextCallbackId(AUDIO);
        host.exec(AUDIO, "startAudioMetering", "[]");
        runFor(host, 400);
        // With no recorder, metering sends nothing; each later startAudioRecord must yield at
        // least one level above 0 on that same callback.
        assertTrue(host.results(early).isEmpty());
        for (int take = 0; take < 2; take++) {
            host.exec(AUDIO, "startAudioRecord", "[]");
            int from = host.results(early).size();
            runFor(host, 1000);
            assertTrue(host.results(early).subList(from, host.results(early).size()).stream()
                    .anyMatch(level -> (Double) level.message > 0));
            host.exec(AUDIO, "destroyAudioRecorder", "[]");
        }
        host.exec(AUDIO, "stopAudioMetering", "[]");
    }

    @Test
    public void filesThatCannotBePlayedAndAMicrophoneRefusedAreErrors() throws Exception {
        AppHost host = AppHost.start();
        File text = new File(host.activity().getCacheDir(), "note.m4a");
        Files.write(text.toPath(), "not a sound".getBytes());
        // the same file twice: each call loads it afresh
        for (String path : new String[]{text.getPath(), text.getPath(), text.getPath() + ".gone"}) {
            List<AppHost.Result> played = host.exec(AUDIO, "startAudioPlayback", new JSONArray().put(path).toString());
            assertEquals(1, played.size());
            assertFalse(played.get(0).ok());
            assertEquals(false, host.exec(AUDIO, "audioIsPlaying", "[]").get(0).message);
        }

        // With RECORD_AUDIO denied, startAudioRecord must answer with exactly one error.
        shadowOf(host.activity().getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO);
        List<AppHost.Result> recorded = host.exec(AUDIO, "startAudioRecord", "[]");
        assertEquals(1, recorded.size());
        assertFalse(recorded.get(0).ok());
    }
}
