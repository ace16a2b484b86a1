/*
 * Checks that images and links reach the WhatsApp package as SEND intents. A local image path and
 * an http image, which is downloaded first, each arrive as a content uri with a read grant whose
 * bytes match the source. A link arrives as EXTRA_TEXT. An empty url or a missing argument starts
 * nothing aimed at that package and shows a toast.
 */
package com.garmerex.whatsappshare;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.garmerex.malimalihome.AppHost;
import com.garmerex.malimalihome.MainActivity;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class WhatsAppShareTest {

    @Test
    public void imageAndLinkGoToWhatsApp() throws Exception {
        AppHost host = AppHost.start();
        MainActivity activity = host.activity();
        byte[] png = {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3};
        File image = new File(activity.getFilesDir(), "pic.png");
        Files.write(image.toPath(), png);

        // The file in the app's own files directory must reach the target as a content uri, not a
        // file path, as assertImageSent checks.
        host.exec("CubeWhatsappPlugin", "shareImageToWhatsApp", "[\"" + image.getAbsolutePath() + "\"]");
        assertImageSent(activity, shadowOf(activity).getNextStartedActivity(), png);

        host.exec("CubeWhatsappPlugin", "shareLinkToWhatsApp", "[\"https://example.org/p/1\"]");
        Intent link = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, link.getAction());
        assertEquals(WhatsAppShareManager.WHATSAPP_PACKAGE, link.getPackage());
        assertEquals("https://example.org/p/1", link.getStringExtra(Intent.EXTRA_TEXT));

        // an http image is downloaded first
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/img/photo.png", ex -> {
            ex.sendResponseHeaders(200, png.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(png);
            }
        });
        server.start();
        try {
            host.exec("CubeWhatsappPlugin", "shareImageToWhatsApp",
                    "[\"http://127.0.0.1:" + server.getAddress().getPort() + "/img/photo.png\"]");
            Intent sent = null;
            // The download finishes outside the test thread, so the loop sleeps, idles the main
            // looper and polls for a started intent for up to 10 s.
            for (long end = System.currentTimeMillis() + 10000; sent == null && System.currentTimeMillis() < end; ) {
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idle();
                sent = shadowOf(activity).getNextStartedActivity();
            }
            assertImageSent(activity, sent, png);
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void emptyUrlSendsNothing() {
        AppHost host = AppHost.start();
        host.exec("CubeWhatsappPlugin", "shareImageToWhatsApp", "[\"\"]");
        host.exec("CubeWhatsappPlugin", "shareLinkToWhatsApp", "[]");
        // Drains every started intent; none may target the WhatsApp package.
        for (Intent started; (started = shadowOf(host.activity()).getNextStartedActivity()) != null; ) {
            assertNotEquals(WhatsAppShareManager.WHATSAPP_PACKAGE, started.getPackage());
        }
        // The empty input must show at least one toast.
        assertNotNull(ShadowToast.getLatestToast());
    }

    private static void assertImageSent(MainActivity activity, Intent sent, byte[] expected) throws Exception {
        assertNotNull(sent);
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals(WhatsAppShareManager.WHATSAPP_PACKAGE, sent.getPackage());
        assertEquals("image/*", sent.getType());
        // The read grant is what lets the receiving app open the content uri.
        assertTrue((sent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri stream = sent.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
        assertEquals("content", stream.getScheme());
        try (InputStream in = activity.getContentResolver().openInputStream(stream)) {
            // Reading through the content resolver proves the uri resolves to the original bytes.
            assertArrayEquals(expected, in.readAllBytes());
        }
    }
}
