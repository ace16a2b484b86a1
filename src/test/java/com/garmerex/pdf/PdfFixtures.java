/*
 * Builds test inputs and serves them over HTTP on a loopback port picked by the system. Tests put
 * byte arrays into files under a name, and serve maps the last path segment to that name. serve
 * records the Range header of /range/ requests and answers with the whole body or the requested
 * slice. pdf and png make small documents and images, and await steps the Robolectric main looper
 * while other threads finish their work.
 */
package com.garmerex.pdf;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.itextpdf.text.Document;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.pdf.PdfWriter;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

/**
 * Test files and the download server: /range/NAME honours Range headers (206 + Content-Range),
 * /plain/NAME always answers 200 with the whole body, anything else is 404.
 */
public class PdfFixtures {
    /**
     * Read by the server's handler thread while tests fill it, hence a concurrent map.
     */
    public final Map<String, byte[]> files = new ConcurrentHashMap<>();
    /**
     * Range headers in arrival order, from /range/ requests that carry one.
     */
    public final List<String> ranges = new CopyOnWriteArrayList<>();
    /** When set, a part asked for by Range (not the 0-100 size probe) gets its headers and then no body. */
    public volatile boolean stall;
    private final HttpServer server;

    public PdfFixtures() throws IOException {
        // Port 0 lets the system choose a free port; url() reads the actual one back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::serve);
        server.start();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    public void stop() {
        server.stop(0);
    }

    private void serve(HttpExchange ex) throws IOException {
        // Splitting /range/a.pdf with a limit of 3 gives "", "range", "a.pdf". A path with fewer
        // segments has no file and gets a 404.
        String[] parts = ex.getRequestURI().getPath().split("/", 3);
        byte[] body = parts.length == 3 ? files.get(parts[2]) : null;
        String range = ex.getRequestHeaders().getFirst("Range");
        int from = 0;
        int to = body == null ? 0 : body.length - 1;
        int status = 200;
        if (body == null) {
            // A length of -1 sends the 404 with no body.
            ex.sendResponseHeaders(404, -1);
            ex.close();
            return;
        }
        if (parts[1].equals("range") && range != null) {
            ranges.add(range);
            // Parses the form bytes=FROM-TO. For example, bytes=0-100 on a 2,500,000-byte file
            // gives 0 to 100 and Content-Range bytes 0-100/2500000; an end past the file is cut to
            // its last byte.
            String[] fromTo = range.substring("bytes=".length()).split("-");
            from = Integer.parseInt(fromTo[0]);
            to = Math.min(to, Integer.parseInt(fromTo[1]));
            status = 206;
            ex.getResponseHeaders().add("Content-Range", "bytes " + from + "-" + to + "/" + body.length);
        }
        // The declared length is the slice size, to − from + 1, so the client expects exactly that
        // many bytes.
        ex.sendResponseHeaders(status, to - from + 1);
        // The 0-100 probe gives from + to = 100 and is still answered. Larger ranges stall, and so
        // do whole-body answers over 101 bytes.
        if (stall && from + to > 100) {
            // the connection stays open with nothing more on it, as a stalled one does
            return;
        }
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body, from, to - from + 1);
        }
    }

    /**
     * Each pass starts a page and writes "Page i" on it; the tests rely on pdf(n) having n pages.
     */
    public static byte[] pdf(int pages) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Document document = new Document();
        PdfWriter.getInstance(document, out);
        document.open();
        for (int i = 1; i <= pages; i++) {
            document.newPage();
            document.add(new Paragraph("Page " + i));
        }
        document.close();
        return out.toByteArray();
    }

    public static byte[] png(int width, int height) throws IOException {
        // A black RGB image with one coloured pixel in the middle, for example at (200, 150) for
        // 400 by 300.
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        image.setRGB(width / 2, height / 2, 0xFF3366);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /** Runs the main looper, its clock moving on, until the condition holds or 20 s have passed. */
    public static boolean await(BooleanSupplier condition) {
        // The 20 s limit is wall-clock time, not the looper's clock.
        long deadline = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < deadline) {
            // Advances the paused main looper by 20 ms of its own time so posted and delayed
            // messages run. The real sleep that follows gives worker threads time to progress.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // Keeps the interrupt flag set for the caller and reports the condition as not
                // met.
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return false;
    }
}
