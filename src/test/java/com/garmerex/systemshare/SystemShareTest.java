/*
 * Starts SystemShareActivity the way the system does when another app shares or opens a file, then
 * checks what reaches the page. A file from outside the app is copied into the app's receive_files
 * directory. Its path goes to the listener set on the CubeSystemShareManager singleton, either
 * through the plugin bridge or as a plain callback. Because that singleton outlives each test,
 * every test sets its own listener first. A share that arrives before any listener is kept until
 * one registers. share also checks that every incoming intent, of any type, finishes the activity
 * and opens MainActivity.
 */
package com.garmerex.systemshare;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import com.garmerex.malimalihome.AppHost;
import com.garmerex.malimalihome.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SystemShareTest {
    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
    }

    @Test
    public void viewedPdfAndSentImageAreCopiedAndHandedOn() throws Exception {
        // a new process: nothing listens yet, so the PDF shared now is kept until the page registers
        CubeSystemShareManager.getInstance().registerReceiveShareFileListener(null);
        AppHost host = AppHost.start();
        byte[] pdf = "%PDF-1.4 test".getBytes();
        // another app's file, outside this app's data
        File source = new File(Files.createTempDirectory("sender").toFile(), "report.pdf");
        Files.write(source.toPath(), pdf);
        share(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(source), "application/pdf"));
        // The callback id is taken before registering, so later results for the same listener,
        // such as the image share below, can be read with host.results.
        String listener = host.nextCallbackId("CubeSystemSharePlugin");
        // Registering hands over the held PDF at once, so its copy is already among the returned
        // results.
        List<AppHost.Result> received = host.exec("CubeSystemSharePlugin", "registerReceiveShareFileListener", "[]");
        assertCopied(received, "report.pdf", pdf);

        // a SEND carries its file as a content uri of the sending app in the clip data, as the
        // system puts it there
        byte[] png = {(byte) 0x89, 'P', 'N', 'G', 9};
        Uri uri = Uri.parse("content://com.example.gallery.files/photo.png");
        // Robolectric's content resolver serves these bytes for the uri, as the sending app's
        // provider would.
        shadowOf(context.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(png));
        Intent send = new Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, uri);
        // The uri goes into the clip data as well as EXTRA_STREAM, matching how the system fills
        // in a SEND intent.
        send.setClipData(ClipData.newRawUri(null, uri));
        share(send);
        // settle lets pending work finish before the listener's results are read.
        host.settle();
        assertCopied(host.results(listener), "photo.png", png);
    }

    @Test
    public void theAppsOwnPrivateFilesAndProvidersAreNotCopied() throws Exception {
        List<String> received = new ArrayList<>();
        CubeSystemShareManager.getInstance().registerReceiveShareFileListener(received::add);
        // A file inside the app's own files directory is shared two ways: by a VIEW file uri and
        // by a uri of the app's own FileProvider authority. Neither may be copied or reported.
        File secret = new File(context.getFilesDir(), "secret.txt");
        Files.write(secret.toPath(), "token".getBytes());
        share(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(secret), "text/plain"));
        Intent send = new Intent(Intent.ACTION_SEND).setType("image/png");
        send.setClipData(ClipData.newRawUri(null, FileProvider.getUriForFile(context,
                context.getPackageName() + ".whatsappshare.fileprovider", secret)));
        share(send);
        assertTrue(received.isEmpty());
        // Checks that no copy was written, not only that no path was reported.
        assertFalse(new File(SystemShareActivity.getAppDirPath(context, "receive_files"), "secret.txt").exists());
    }

    @Test
    public void shareOfAnotherTypeStillOpensMainActivity() {
        List<String> received = new ArrayList<>();
        CubeSystemShareManager.getInstance().registerReceiveShareFileListener(received::add);
        // For video/mp4 the listener gets nothing, but share still asserts that MainActivity
        // opens.
        share(new Intent(Intent.ACTION_SEND).setType("video/mp4"));
        assertTrue(received.isEmpty());
    }

    @Test
    public void shareLinkOpensChooserOrTellsThereIsNoApp() {
        Activity page = Robolectric.buildActivity(Activity.class).setup().get();
        CubeSystemShareManager.getInstance().shareLinkToSystemApp("https://example.org", page);
        // A bare Activity resolves no share target, so the manager shows this toast instead of
        // starting a chooser.
        assertEquals("没有可用的分享应用", ShadowToast.getTextOfLatestToast());

        // the phone's WhatsApp takes a sent text
        AppHost host = AppHost.start();
        host.exec("CubeSystemSharePlugin", "shareLinkToSystemApp", "[\"https://example.org\"]");
        // Through the bridge the manager starts a chooser that wraps an inner intent carrying the
        // link as EXTRA_TEXT.
        Intent chooser = shadowOf(host.activity()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent inner = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals("https://example.org", inner.getStringExtra(Intent.EXTRA_TEXT));
    }

    /** Starts SystemShareActivity as the phone does for the sharing app, and checks it opens MainActivity. */
    private void share(Intent intent) {
        intent.setClass(context, SystemShareActivity.class);
        Activity activity = Robolectric.buildActivity(SystemShareActivity.class, intent).setup().get();
        // setup runs create, start and resume, so by this point the activity must already be
        // finishing and have started MainActivity.
        assertTrue(activity.isFinishing());
        Intent main = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
    }

    private static void assertCopied(List<AppHost.Result> received, String name, byte[] content) throws Exception {
        // Only the last result is checked, because a kept listener collects one result per
        // delivered file. keepCallback true means the listener stays open for later shares.
        AppHost.Result result = received.get(received.size() - 1);
        assertTrue(result.ok() && result.keepCallback);
        String path = (String) result.message;
        // The path is the failure message, so a wrong location shows in the assertion error.
        assertTrue(path, path.endsWith("/receive_files/" + name));
        assertArrayEquals(content, Files.readAllBytes(new File(path).toPath()));
    }
}
