/*
 * Runs the CubeMediaPlugin's takePhotos action from start to finish under Robolectric. Each test
 * starts the app through AppHost, calls the plugin, catches the CameraXTakePictureActivity intent
 * it starts and builds that screen from the intent. Between taps, the helpers move the main
 * looper's clock and also sleep in real time, so the camera's background threads make progress
 * along with the posted work. The tests cover cancelling, the shot limit, browsing the shots in a
 * dialog, the returned files' sizes and dimensions, cropping a single shot, dropping shots on
 * close, and asking for a refused camera only once.
 */
package com.garmerex.cubepictureselectorlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.garmerex.malimalihome.AppHost;
import com.yalantis.ucrop.UCrop;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class TakePhotosTest {
    /**
     * Service name for both exec and nextCallbackId; the id must be read before open, since open's
     * exec bumps AppHost's call counter.
     */
    private static final String MEDIA = "CubeMediaPlugin";

    /** Lets the camera's threads and its frames run for a while. */
    private static void run(AppHost host, int ms) throws InterruptedException {
        // For 1000 ms this is 20 turns, each moving the looper clock 50 ms and sleeping 50 ms of
        // real time; settle then drains any queued plugin results.
        for (int t = 0; t < ms; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
        host.settle();
    }

    /** Calls takePhotos and starts the screen it asked for, as the phone would. */
    private static ActivityController<CameraXTakePictureActivity> open(AppHost host, String config) throws Exception {
        host.exec(MEDIA, "takePhotos", config);
        Intent started;
        // getNextStartedActivity consumes each intent, so intents that are not the camera screen
        // are skipped, and the loop keeps settling until the camera's intent shows up.
        while ((started = shadowOf(host.activity()).getNextStartedActivity()) == null
                || !CameraXTakePictureActivity.class.getName().equals(started.getComponent().getClassName())) {
            host.settle();
        }
        // setup runs create, start and resume; the following second gives the camera time to open
        // before any tap.
        ActivityController<CameraXTakePictureActivity> camera = Robolectric.buildActivity(CameraXTakePictureActivity.class, started).setup();
        run(host, 1000);
        return camera;
    }

    /**
     * Depth-first, pre-order search that returns the first view of the type, or null when the tree
     * has none.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    @Test
    public void takePhotosShootsBrowsesAndReturnsTheFiles() throws Exception {
        AppHost host = AppHost.start();

        String call = host.nextCallbackId(MEDIA);
        ActivityController<CameraXTakePictureActivity> camera = open(host, SelectPhotosTest.config(0, 0, false, false));
        // With no shot taken, close answers onCancel as the call's first result; the screen is
        // then torn down before the next call opens a new one.
        camera.get().findViewById(R.id.closeTv).performClick();
        host.settle();
        assertEquals("onCancel", host.results(call).get(0).message);
        camera.pause().stop().destroy();

        call = host.nextCallbackId(MEDIA);
        camera = open(host, SelectPhotosTest.config(640, 2, false, false));
        CameraXTakePictureActivity screen = camera.get();
        // Three taps 500 ms apart; with 2 as the second config argument, only two shots are kept.
        for (int shot = 0; shot < 3; shot++) {
            screen.findViewById(R.id.takePicIv).performClick();
            run(host, 500);
        }
        // maxNum 2: the third shot is refused with the hint
        assertEquals(screen.getString(R.string.picturepdf_max_take_pic_hint, "2"), ShadowToast.getTextOfLatestToast());
        assertEquals("2", ((TextView) screen.findViewById(R.id.countTv)).getText().toString());

        screen.findViewById(R.id.thumbnailIv).performClick();
        run(host, 200);
        // the browser (Cordova's own "Application Error" alert may be up too: no page loads here)
        Dialog browser = null;
        // The browser is told apart from other dialogs by its ViewPager; if several match, the
        // last one shown wins.
        for (Dialog shown : ShadowDialog.getShownDialogs()) {
            if (find(shown.getWindow().getDecorView(), ViewPager.class) != null) browser = shown;
        }
        assertTrue(browser.isShowing());
        ViewPager pager = find(browser.getWindow().getDecorView(), ViewPager.class);
        assertEquals(2, pager.getAdapter().getCount());
        TextView indicator = browser.findViewById(R.id.tv_number_indicator);
        // The indicator reads 1-based position over count, so it follows setCurrentItem(1) to
        // "2/2".
        assertEquals("1/2", indicator.getText().toString());
        pager.setCurrentItem(1);
        assertEquals("2/2", indicator.getText().toString());
        browser.dismiss();

        screen.findViewById(R.id.finishTv).performClick();
        // The files arrive as a JSON array string in the first result; waitFor allows up to 10 s,
        // since the files are written off the main thread.
        JSONArray files = new JSONArray((String) host.waitFor(call, r -> !r.isEmpty(), 10000).get(0).message);
        assertEquals(2, files.length());
        for (int i = 0; i < 2; i++) {
            JSONObject file = files.getJSONObject(i);
            // Each reported size must equal the file's length on disk.
            assertEquals(new File(file.getString("path")).length(), file.getLong("size"));
            // 1280x960 from the sensor, halved to maxPixel, then turned upright by its EXIF 90 degrees
            assertEquals(480, SelectPhotosTest.bounds(file.getString("path")).outWidth);
            assertEquals(640, SelectPhotosTest.bounds(file.getString("path")).outHeight);
        }

        // with crop, the single shot goes through the crop screen and the crop is the answer
        call = host.nextCallbackId(MEDIA);
        camera = open(host, SelectPhotosTest.config(0, 1, true, false));
        camera.get().findViewById(R.id.takePicIv).performClick();
        run(host, 500);
        // Drives the crop screen over the shot and returns the crop result intent whose output
        // path is expected back.
        Intent crop = SelectPhotosTest.crop(host, camera.get(), false);
        JSONObject shot = new JSONArray((String) host.waitFor(call, r -> !r.isEmpty(), 10000).get(0).message).getJSONObject(0);
        assertEquals(UCrop.getOutput(crop).getPath(), shot.getString("path"));
        // the crop left the whole upright shot: uCrop writes it out as it is
        assertEquals(960, SelectPhotosTest.bounds(shot.getString("path")).outWidth);
        assertEquals(1280, SelectPhotosTest.bounds(shot.getString("path")).outHeight);
    }

    @Test
    public void closingWithPhotosTakenCancelsAndDropsThem() throws Exception {
        AppHost host = AppHost.start();
        String call = host.nextCallbackId(MEDIA);
        CameraXTakePictureActivity screen = open(host, SelectPhotosTest.config(640, 2, false, false)).get();
        screen.findViewById(R.id.takePicIv).performClick();
        run(host, 500);
        // One tap leaves exactly one file in the screen's output directory.
        assertEquals(1, screen.getOutputDirectory().list().length);
        screen.findViewById(R.id.closeTv).performClick();
        host.settle();
        assertEquals("onCancel", host.results(call).get(0).message);
        // Closing empties that directory as well as answering onCancel and finishing.
        assertEquals(0, screen.getOutputDirectory().list().length);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void aRefusedCameraIsAskedForOnceNotAtEachResume() throws Exception {
        AppHost host = AppHost.start();
        // start() granted CAMERA, so it is denied again here before the screen is built straight
        // from its class, with no plugin call.
        shadowOf(host.activity().getApplication()).denyPermissions(Manifest.permission.CAMERA);
        ActivityController<CameraXTakePictureActivity> camera = Robolectric.buildActivity(CameraXTakePictureActivity.class).setup();
        ShadowActivity.PermissionsRequest asked = shadowOf(camera.get()).getLastRequestedPermission();
        assertNotNull(asked);
        // the user refuses; the screen comes back
        int[] refused = new int[asked.requestedPermissions.length];
        Arrays.fill(refused, PackageManager.PERMISSION_DENIED);
        camera.get().onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, refused);
        camera.pause().resume();
        host.settle();
        // Had pause and resume asked again, the last request would be a new object, and assertSame
        // would fail.
        assertSame(asked, shadowOf(camera.get()).getLastRequestedPermission());
        camera.pause().stop().destroy();
    }
}
