/*
 * Drives the media plugin's selectPhotos and compressVideo actions through AppHost. The system
 * photo picker is answered from a folder of generated files, and the uCrop screen is built and
 * driven in Robolectric. Helpers build the JSON config argument, write blank JPEGs of a given size
 * and read image bounds without decoding pixels. Tests check each item's size, dimensions,
 * duration and thumbnail, the cancel path, the thread that results arrive on, and cropping
 * followed by scaling.
 */
package com.garmerex.cubepictureselectorlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.ViewGroup;

import com.garmerex.malimalihome.AppHost;
import com.garmerex.malimalihome.host.PhotoPickerStandIn;
import com.yalantis.ucrop.UCrop;
import com.yalantis.ucrop.UCropActivity;
import com.yalantis.ucrop.view.UCropView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class SelectPhotosTest {
    private static final String MEDIA = "CubeMediaPlugin";

    /**
     * Builds a one-element argument array holding the config as JSON text, not as a nested object.
     * Every key is present, which the last test relies on when it removes one.
     */
    static String config(int maxPixel, int maxNum, boolean allowCrop, boolean video) throws Exception {
        return new JSONArray().put(new JSONObject().put("isCompress", true).put("isSync", false)
                .put("saveDir", "").put("maxCaptureDuration", 15).put("maxDuration", 60)
                .put("maxPixel", maxPixel).put("maxNum", maxNum).put("allowCrop", allowCrop)
                .put("isSelectOriginal", false).put("isSelectVideo", video)
                .put("aspectRatioX", 0).put("aspectRatioY", 0).toString()).toString();
    }

    /**
     * Writes a blank width by height bitmap as a JPEG at quality 90, creating the folder first.
     */
    static File image(File dir, String name, int width, int height) throws Exception {
        dir.mkdirs();
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    /**
     * inJustDecodeBounds fills only outWidth and outHeight, so the pixel size is read without
     * loading the image.
     */
    static BitmapFactory.Options bounds(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        return options;
    }

    /** In the phone's photo picker, the user picks what the gallery folder holds of the kind asked. */
    private static void pick(AppHost host, File gallery) {
        // Pops started activities until the picker request; any started before it are consumed and
        // ignored.
        ShadowActivity.IntentForResult started;
        do {
            started = shadowOf(host.activity()).getNextStartedActivityForResult();
        } while (!MediaStore.ACTION_PICK_IMAGES.equals(started.intent.getAction()));
        // The gallery folder is passed as a system property before the picker request is answered.
        // settle then runs the plugin's handling of the answer.
        System.setProperty("phone.gallery", gallery.getPath());
        PhotoPickerStandIn.answer(host.activity(), started);
        host.settle();
    }

    @Test
    public void selectPhotosReturnsPickedImagesAndVideosOrCancel() throws Exception {
        AppHost host = AppHost.start();
        File shared = new File(host.activity().getFilesDir(), "gallery");
        String call = host.nextCallbackId(MEDIA);
        // selectPhotos sends nothing back until the picker answers.
        assertEquals(0, host.exec(MEDIA, "selectPhotos", config(100, 9, false, false)).size());
        image(shared, "1-wide.jpg", 400, 200);
        image(shared, "2-tall.jpg", 60, 90);
        pick(host, shared);
        JSONArray images = (JSONArray) host.waitFor(call, r -> !r.isEmpty(), 10000).get(0).message;
        assertEquals(2, images.length());
        // With maxPixel 100, the 400x200 image scales to 100x50, keeping its 2:1 ratio. The 60x90
        // image is already within the limit and keeps its size.
        int[][] sizes = {{100, 50}, {60, 90}};
        for (int i = 0; i < 2; i++) {
            JSONObject item = images.getJSONObject(i);
            File file = new File(item.getString("path"));
            // Each item reports the byte length of the file at its path; images have an empty
            // thumbnailPath and a duration of 0.
            assertEquals(file.length(), item.getLong("size"));
            assertEquals("", item.getString("thumbnailPath"));
            assertEquals(0, item.getInt("duration"));
            assertEquals(sizes[i][0], bounds(file.getPath()).outWidth);
            assertEquals(sizes[i][1], bounds(file.getPath()).outHeight);
        }

        // a clip of 32 x 18 that lasts 2.5 s, as the phone's muxer writes it
        File clip = new File(shared, "clip.mp4");
        MediaMuxer muxer = new MediaMuxer(clip.getPath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        int track = muxer.addTrack(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 32, 18));
        muxer.start();
        for (long us : new long[]{0, 2500000}) {
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            info.set(0, 2048, us, 0);
            muxer.writeSampleData(track, ByteBuffer.allocate(2048), info);
        }
        muxer.stop();
        muxer.release();
        call = host.nextCallbackId(MEDIA);
        // isSelectVideo true makes the pick return the clip rather than the images.
        host.exec(MEDIA, "selectPhotos", config(0, 9, false, true));
        pick(host, shared);
        JSONObject video = ((JSONArray) host.waitFor(call, r -> !r.isEmpty(), 10000).get(0).message).getJSONObject(0);
        assertEquals(clip.length(), video.getLong("size"));
        // The 2.5 s clip is reported in whole seconds, as 3.
        assertEquals(3, video.getInt("duration"));
        // The video item gets a thumbnail file whose width matches the clip's 32.
        assertEquals(32, bounds(video.getString("thumbnailPath")).outWidth);

        call = host.nextCallbackId(MEDIA);
        host.exec(MEDIA, "selectPhotos", config(0, 9, false, false));
        // A folder that does not exist gives an empty pick, which is answered as a failure with
        // message onCancel.
        pick(host, new File(shared, "empty"));
        List<AppHost.Result> cancel = host.results(call);
        assertFalse(cancel.get(0).ok());
        assertEquals("onCancel", cancel.get(0).message);

        // the picked files are copied and decoded off the main thread, which the picker answers on
        AtomicReference<Thread> told = new AtomicReference<>();
        // Calling the library directly with a default config lets the test record which thread
        // onResult runs on.
        CubePictureInterface.getInstance().openSelectPic(host.activity(), new CubeSelectPictureConfig(), new OnSelectMediaResultCallback() {
            @Override
            public void onResult(String resultJson) {
                told.set(Thread.currentThread());
            }

            @Override
            public void onCancel() {
            }
        });
        pick(host, shared);
        // Steps the host at most 500 times, stopping once onResult has run.
        for (int turn = 0; turn < 500 && told.get() == null; turn++) {
            host.step();
        }
        assertNotSame(Looper.getMainLooper().getThread(), told.get());
    }

    @Test
    public void oneImageWithAllowCropIsCroppedThenScaled() throws Exception {
        AppHost host = AppHost.start();
        File shared = new File(host.activity().getFilesDir(), "gallery");
        String call = host.nextCallbackId(MEDIA);
        host.exec(MEDIA, "selectPhotos", config(100, 9, true, false));
        image(shared, "one.jpg", 400, 300);
        pick(host, shared);
        // With allowCrop and a single image, nothing comes back until the crop screen finishes.
        assertTrue(host.results(call).isEmpty());

        // the user takes the 1:1 ratio and crops
        Intent crop = crop(host, host.activity(), true);
        String cropped = UCrop.getOutput(crop).getPath();
        // A 1:1 crop of a 400x300 image is a 300x300 square, the largest that fits the height. The
        // plugin then scales it to maxPixel 100.
        assertEquals(300, crop.getIntExtra(UCrop.EXTRA_OUTPUT_IMAGE_WIDTH, 0));
        assertEquals(300, bounds(cropped).outWidth);
        assertEquals(300, bounds(cropped).outHeight);
        JSONObject item = ((JSONArray) host.waitFor(call, r -> !r.isEmpty(), 10000).get(0).message).getJSONObject(0);
        // The result is a new file, not the crop output itself.
        assertTrue(!item.getString("path").equals(cropped));
        assertEquals(100, bounds(item.getString("path")).outWidth);
        assertEquals(100, bounds(item.getString("path")).outHeight);
        assertEquals(new File(item.getString("path")).length(), item.getLong("size"));
    }

    /** The crop screen the caller started comes up: the user may tap its first ratio (1:1), then crop; its result goes back. */
    static Intent crop(AppHost host, Activity caller, boolean square) {
        ShadowActivity.IntentForResult started = shadowOf(caller).getNextStartedActivityForResult();
        // Builds the crop activity from the intent the caller started and runs it through setup so
        // its views exist.
        UCropActivity screen = Robolectric.buildActivity(UCropActivity.class, started.intent).setup().get();
        host.settle();
        // the picture comes up from its own thread; the user crops once it shows
        UCropView picture = screen.findViewById(com.yalantis.ucrop.R.id.ucrop);
        for (int turn = 0; turn < 500 && picture.getCropImageView().getViewBitmap() == null; turn++) {
            host.step();
        }
        if (square) {
            ((ViewGroup) screen.findViewById(com.yalantis.ucrop.R.id.layout_aspect_ratio)).getChildAt(0).performClick();
        }
        shadowOf(screen).clickMenuItem(com.yalantis.ucrop.R.id.menu_crop);
        // the crop is written from its own thread; the screen finishes with its result
        for (int turn = 0; turn < 500 && !screen.isFinishing(); turn++) {
            host.step();
        }
        // Hands the crop screen's result code and intent back to the caller as the answer to its
        // request. settle then lets the plugin process it.
        shadowOf(caller).receiveResult(started.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        host.settle();
        return shadowOf(screen).getResultIntent();
    }

    @Test
    public void compressVideoAnswersTrueAndAConfigWithoutAKeyOpensNoPicker() throws Exception {
        AppHost host = AppHost.start();
        List<AppHost.Result> compressed = host.exec(MEDIA, "compressVideo", "[]");
        assertTrue(compressed.get(0).ok());
        assertEquals(true, compressed.get(0).message);
        // Unwraps the config text from its array to drop maxPixel, then wraps it again.
        JSONObject config = new JSONObject(new JSONArray(config(100, 9, false, false)).getString(0));
        config.remove("maxPixel");
        List<AppHost.Result> r = host.exec(MEDIA, "selectPhotos", new JSONArray().put(config.toString()).toString());
        // A config without maxPixel fails at once.
        assertFalse(r.get(0).ok());
        // Drains every started intent and checks that none is the picker request.
        for (Intent started; (started = shadowOf(host.activity()).getNextStartedActivity()) != null; ) {
            assertFalse(MediaStore.ACTION_PICK_IMAGES.equals(started.getAction()));
        }
    }
}
