package com.garmerex.videocapture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.VideoView;

import com.garmerex.malimalihome.AppHost;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class VideoCaptureTest {
    private AppHost host;

    @Before
    public void setUp() {
        host = AppHost.start();
    }

    @Test
    public void captureVideoStopsAtTheConfigLimitAndConfirmReturnsTheClip() throws Exception {
        String id = host.nextCallbackId("CubeVideoPlugin");
        host.exec("CubeVideoPlugin", "captureVideo", "[{\"isCompress\":true,\"isSync\":false,\"saveDir\":\"\",\"maxCaptureDuration\":2}]");
        ActivityController<VideoCaptureActivity> screen = openScreen();
        VideoCaptureActivity activity = screen.get();

        File first = record(activity);
        VideoView videoView = activity.findViewById(R.id.videoView);
        activity.findViewById(R.id.btnPlayVideo).performClick();
        ShadowVideoView player = shadowOf(videoView);
        assertEquals(first.getPath(), player.getVideoPath());
        assertEquals(ShadowVideoView.START, player.getCurrentVideoState());

        // retake: the clip goes, the camera comes back
        activity.findViewById(R.id.btnCancel).performClick();
        assertFalse(first.exists());
        File clip = record(activity);
        activity.findViewById(R.id.btnConfirm).performClick();

        List<AppHost.Result> results = host.waitFor(id, r -> !r.isEmpty(), 5000);
        assertEquals(1, results.size());
        assertTrue(results.get(0).ok());
        JSONObject result = (JSONObject) results.get(0).message;
        assertEquals(clip.getPath(), result.getString("path"));
        assertEquals(clip.length(), result.getLong("size"));
        assertTrue(clip.length() > 0);
        File thumbnail = new File(result.getString("thumbnailPath"));
        assertEquals(clip.getPath().replace(".mp4", ".jpg"), thumbnail.getPath());
        // the clip's first frame, as a JPEG
        byte[] jpeg = Files.readAllBytes(thumbnail.toPath());
        assertTrue(jpeg.length > 2 && jpeg[0] == (byte) 0xFF && jpeg[1] == (byte) 0xD8);
        // held past the limit: cut at 2 s, reported in whole seconds
        int duration = result.getInt("duration");
        assertTrue("duration " + duration, duration >= 1 && duration <= 2);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void closeReturnsOnCancel() {
        String id = host.nextCallbackId("CubeVideoPlugin");
        host.exec("CubeVideoPlugin", "captureVideo", "[{\"isCompress\":true,\"isSync\":false,\"saveDir\":\"\",\"maxCaptureDuration\":5}]");
        ActivityController<VideoCaptureActivity> screen = openScreen();
        screen.get().findViewById(R.id.btnClose).performClick();
        assertTrue(screen.get().isFinishing());
        screen.pause().stop().destroy();

        List<AppHost.Result> results = host.waitFor(id, r -> !r.isEmpty(), 5000);
        assertEquals(1, results.size());
        assertFalse(results.get(0).ok());
        assertEquals("captureVideo onCancel", results.get(0).message);
    }

    @Test
    public void configParse() {
        host.exec("CubeVideoPlugin", "captureVideo", "[{\"isCompress\":false,\"isSync\":true,\"saveDir\":\"x\",\"maxCaptureDuration\":7}]");
        RecordConfig config = VideoCaptureInterface.getInstance().config;
        assertTrue(config.isHD());
        assertTrue(config.isSync());
        assertEquals(7, config.getSec());
        assertEquals(VideoCaptureActivity.class.getName(),
                shadowOf(host.activity()).getNextStartedActivity().getComponent().getClassName());

        // every key is required: a config without one is an error and opens nothing
        Intent before = shadowOf(host.activity()).peekNextStartedActivity();
        List<AppHost.Result> missing = host.exec("CubeVideoPlugin", "captureVideo", "[{\"isCompress\":true,\"isSync\":false,\"saveDir\":\"\"}]");
        assertEquals(1, missing.size());
        assertFalse(missing.get(0).ok());
        assertSame(before, shadowOf(host.activity()).peekNextStartedActivity());

        // no config: RecordConfig's defaults
        VideoCaptureInterface.getInstance().openRecordVideo(host.activity(), null, null);
        assertEquals(10, VideoCaptureInterface.getInstance().config.getSec());
        assertFalse(VideoCaptureInterface.getInstance().config.isHD());
    }

    private ActivityController<VideoCaptureActivity> openScreen() {
        Intent intent = shadowOf(host.activity()).getNextStartedActivity();
        assertEquals(VideoCaptureActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(VideoCaptureActivity.class, intent).setup();
    }

    /**
     * Holds the record button down once the camera shows its preview, without letting go, until the
     * clip screen shows; the clip's first frame is then what the host's decoder gives.
     */
    private static File record(VideoCaptureActivity activity) {
        runUntil(() -> ((ViewGroup) activity.findViewById(R.id.previewView)).getChildCount() > 0);
        // each frame moves Robolectric's clock on, so the ring's 15 s would pass at once: no frames
        ShadowChoreographer.setPaused(true);
        long now = SystemClock.uptimeMillis();
        activity.findViewById(R.id.recordButton).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        runUntil(() -> activity.findViewById(R.id.videoView) != null);
        // the frame held back meanwhile lays out the clip screen; until it runs, posted work waits
        ShadowChoreographer.setPaused(false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        File[] clips = activity.getExternalFilesDir(null).listFiles((dir, name) -> name.endsWith(".mp4"));
        assertEquals(1, clips.length);
        return clips[0];
    }

    private static void runUntil(BooleanSupplier done) {
        long deadline = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
