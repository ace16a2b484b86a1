/*
 * Exercises CubeHttpPlugin's request, upload and download actions against a JDK HttpServer on a
 * random loopback port, started before and stopped after every test. The server contexts echo
 * requests as JSON, capture multipart uploads, read uploads slowly, and serve a 200 KB random file
 * whole or from a byte range. /slow and /sink stall after the first 64 KB until the release latch
 * opens. Tests send actions through AppHost and wait on a callback id until the last result has
 * keepCallback false. Fields written on server threads carry what the server saw back to the
 * assertions.
 */
package com.garmerex.cordova.plugins.http;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.garmerex.malimalihome.AppHost;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import io.reactivex.schedulers.Schedulers;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Jobs 3 to 5 against a local HTTP server. */
@RunWith(RobolectricTestRunner.class)
public class CubeHttpPluginTest {
    /**
     * The served file is 200 * 1024 = 204800 bytes; FIRST_PART is the 65536 bytes /slow and /sink
     * handle before waiting on release.
     */
    private static final int SIZE = 200 * 1024;
    private static final int FIRST_PART = 64 * 1024;

    private HttpServer server;
    private String base;
    private final byte[] data = new byte[SIZE];
    /**
     * Range header of each file request in arrival order, or "null" when absent. It is filled on
     * server threads, hence a copy-on-write list.
     */
    private final List<String> ranges = new CopyOnWriteArrayList<>();
    /**
     * Opened once, by a test or by stopServer. /slow and /sink block on it, so stopServer counts
     * it down first to free any handler still waiting.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * Written by the upload handler on a server thread and read by the test thread, so volatile.
     */
    private volatile String uploadBody;
    private volatile String uploadType;
    /**
     * Completed with the number of bytes /sink read before the body ended or the client stopped.
     */
    private final CompletableFuture<Long> sunk = new CompletableFuture<>();

    @Before
    public void startServer() throws IOException {
        // A fixed seed gives the same file content on every run.
        new Random(7).nextBytes(data);
        // Port 0 lets the system pick a free port, and base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/echo", ex -> {
            byte[] body = ex.getRequestBody().readAllBytes();
            JSONObject o = new JSONObject();
            try {
                // String.valueOf turns a missing query or header into the text "null" instead of
                // failing.
                o.put("method", ex.getRequestMethod()).put("query", String.valueOf(ex.getRequestURI().getQuery()))
                        .put("token", String.valueOf(ex.getRequestHeaders().getFirst("X-Token")))
                        .put("body", new String(body, StandardCharsets.UTF_8));
            } catch (Exception e) {
                // The handler may only throw IOException, so the JSON error is wrapped.
                throw new IOException(e);
            }
            ex.getResponseHeaders().add("X-Served", "yes");
            // A path ending in /missing answers 404 with the same echo body, so a test can see a
            // non-200 status reach the caller with its data.
            send(ex, ex.getRequestURI().getPath().endsWith("/missing") ? 404 : 200, o.toString());
        });
        server.createContext("/upload", ex -> {
            uploadType = ex.getRequestHeaders().getFirst("Content-Type");
            // ISO-8859-1 maps each byte to one char, so the binary file part survives in the
            // string and can be compared with the file bytes decoded the same way.
            uploadBody = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
            boolean fail = ex.getRequestURI().getPath().endsWith("/fail");
            send(ex, fail ? 500 : 200, fail ? "{\"error\":\"full\"}" : "{\"saved\":true}");
        });
        server.createContext("/sink", ex -> {
            // reads FIRST_PART, then waits until released, then counts the rest
            byte[] buffer = new byte[8192];
            long n = 0;
            try (InputStream in = ex.getRequestBody()) {
                // The size check runs before n += r, so the first 8 reads of up to 8192 bytes
                // bring n to 65536 at most. The next pass then blocks up to 20 s on release, and
                // after that await returns at once and the rest is counted freely.
                for (int r; (r = in.read(buffer)) != -1; n += r) {
                    if (n >= FIRST_PART) release.await(20, TimeUnit.SECONDS);
                }
            } catch (IOException | InterruptedException e) {
                // the client stopped sending
            }
            // The count is completed even after a read failure, so the test learns how much
            // arrived before the client gave up.
            sunk.complete(n);
            ex.close();
        });
        server.createContext("/file", this::serveFile);
        server.createContext("/slow", this::serveFile);
        server.createContext("/gone", ex -> send(ex, 404, "no such file"));
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        release.countDown();
        server.stop(0);
    }

    /** Whole file, or from "bytes=N-" as 206; "/slow" waits after FIRST_PART until released. */
    private void serveFile(HttpExchange ex) throws IOException {
        String range = ex.getRequestHeaders().getFirst("Range");
        ranges.add(String.valueOf(range));
        // Only the "bytes=N-" form is read: substring(6, length - 1) drops "bytes=" and the
        // trailing dash, so "bytes=65536-" gives 65536. With no header, from is 0.
        int from = range == null ? 0 : Integer.parseInt(range.substring(6, range.length() - 1));
        // A start at or past the end answers 416 with an empty body.
        if (from >= SIZE) {
            send(ex, 416, "");
            return;
        }
        if (from > 0) {
            // A resume from 65536 sends "bytes 65536-204799/204800", status 206 and a length of
            // SIZE - from = 139264.
            ex.getResponseHeaders().add("Content-Range", "bytes " + from + "-" + (SIZE - 1) + "/" + SIZE);
        }
        ex.sendResponseHeaders(from > 0 ? 206 : 200, SIZE - from);
        OutputStream out = ex.getResponseBody();
        // Only a request from offset 0 stalls; a resumed request to /slow is served at once.
        if (from == 0 && ex.getRequestURI().getPath().startsWith("/slow")) {
            out.write(data, 0, FIRST_PART);
            // Flushing pushes the first part out so the client can report progress while this
            // handler waits.
            out.flush();
            try {
                release.await(20, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            try {
                out.write(data, FIRST_PART, SIZE - FIRST_PART);
            } catch (IOException e) {
                // the client stopped reading
            }
            ex.close();
            return;
        }
        out.write(data, from, SIZE - from);
        out.close();
    }

    /**
     * Sends a complete fixed-length response and closes the exchange; the length counts UTF-8
     * bytes, not chars.
     */
    private static void send(HttpExchange ex, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(code, bytes.length);
        ex.getResponseBody().write(bytes);
        ex.close();
    }

    /**
     * Messages arrive either as a JSONObject or as JSON text, and both come back as a JSONObject.
     * Other text throws here, which json0 catches.
     */
    private static JSONObject json(AppHost.Result r) throws Exception {
        return r.message instanceof JSONObject ? (JSONObject) r.message : new JSONObject((String) r.message);
    }

    private static AppHost.Result last(List<AppHost.Result> results) {
        return results.get(results.size() - 1);
    }

    /**
     * Reserves the plugin's next callback id, runs the action and waits up to 20 s until that id's
     * last result is not kept, returning all results on it.
     */
    private List<AppHost.Result> call(AppHost host, String action, Object... args) {
        String id = host.nextCallbackId("CubeHttpPlugin");
        host.exec("CubeHttpPlugin", action, new JSONArray(List.of(args)).toString());
        return host.waitFor(id, l -> !l.isEmpty() && !last(l).keepCallback, 20000);
    }

    @Test
    public void verbsReturnStatusHeadersAndJsonBody() throws Exception {
        AppHost host = AppHost.start();
        JSONObject params = new JSONObject().put("q", "cat");
        JSONObject headers = new JSONObject().put("X-Token", "t1");

        // The answer holds code, headers, url and data. Header names come back in lower case, as
        // x-served shows.
        JSONObject get = json(call(host, "get", base + "/echo", params, headers).get(0));
        assertEquals(200, get.getInt("code"));
        assertEquals("yes", get.getJSONObject("headers").getString("x-served"));
        assertEquals(base + "/echo", get.getString("url"));
        JSONObject data = get.getJSONObject("data");
        assertEquals("GET", data.getString("method"));
        assertEquals("q=cat", data.getString("query"));
        assertEquals("t1", data.getString("token"));

        // For post and put the params arrive in the request body as JSON.
        for (String verb : new String[]{"post", "put"}) {
            JSONObject r = json(call(host, verb, base + "/echo", params, headers).get(0)).getJSONObject("data");
            assertEquals(verb.toUpperCase(), r.getString("method"));
            assertEquals("cat", new JSONObject(r.getString("body")).getString("q"));
        }
        JSONObject body = new JSONObject().put("id", 5);
        // delete takes an extra body argument: params still go in the query, and the body object
        // is sent as JSON.
        JSONObject del = json(call(host, "delete", base + "/echo", params, headers, body).get(0)).getJSONObject("data");
        assertEquals("DELETE", del.getString("method"));
        assertEquals("id=5", del.getString("query"));
        assertEquals(5, new JSONObject(del.getString("body")).getInt("id"));

        // any HTTP status is an answer with its code
        JSONObject missing = json(call(host, "get", base + "/echo/missing", params, headers).get(0));
        assertEquals(404, missing.getInt("code"));
        assertEquals("GET", missing.getJSONObject("data").getString("method"));
    }

    @Test
    public void transportFailureGivesMinus999() throws Exception {
        AppHost host = AppHost.start();
        // The socket is closed before the request, so its port most likely has no listener and the
        // connection is refused.
        int port;
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        String url = "http://127.0.0.1:" + port + "/x";
        for (String verb : new String[]{"get", "post"}) {
            List<AppHost.Result> r = call(host, verb, url, new JSONObject(), new JSONObject());
            assertEquals(1, r.size());
            // A failed connection ends with a single result carrying code -999 and the url that
            // was asked for.
            assertEquals(-999, json(r.get(0)).getInt("code"));
            assertEquals(url, json(r.get(0)).getString("url"));
            // an answer whose body is no JSON object is reported the same way
            List<AppHost.Result> text = call(host, verb, base + "/gone", new JSONObject(), new JSONObject());
            assertEquals(1, text.size());
            assertEquals(-999, json(text.get(0)).getInt("code"));
        }
    }

    /**
     * Creates an upload of the file as part photo, named me.bin with a content type, plus two form
     * fields and an X-Token header. The first result must be a kept code 9998 whose message is the
     * task id startUpload needs. The callback id is returned so callers can wait for later
     * results.
     */
    private String createUpload(AppHost host, String url, File file) throws Exception {
        String id = host.nextCallbackId("CubeHttpPlugin");
        host.exec("CubeHttpPlugin", "createUpload", new JSONArray().put(url).put(file.getAbsolutePath())
                .put("photo").put("me.bin").put("application/x-test").put("{\"album\":\"trip\",\"n\":3}")
                .put("{\"X-Token\":\"t2\"}").toString());
        List<AppHost.Result> r = host.waitFor(id, l -> !l.isEmpty(), 5000);
        assertEquals(9998, json(r.get(0)).getInt("code"));
        assertTrue(r.get(0).keepCallback);
        host.exec("CubeHttpPlugin", "startUpload", new JSONArray().put(json(r.get(0)).getString("message")).toString());
        return id;
    }

    @Test
    public void uploadSendsMultipartAndReturnsServerBody() throws Exception {
        AppHost host = AppHost.start();
        File file = File.createTempFile("upload", ".bin");
        byte[] content = new byte[5000];
        new Random(3).nextBytes(content);
        Files.write(file.toPath(), content);

        String id = createUpload(host, base + "/upload", file);
        // The final result is the server body as plain text; the one before it is a kept code 9999
        // with message 100.
        List<AppHost.Result> r = host.waitFor(id, l -> !last(l).keepCallback, 20000);
        AppHost.Result end = last(r);
        assertTrue(end.ok());
        assertEquals("{\"saved\":true}", end.message);
        AppHost.Result beforeEnd = r.get(r.size() - 2);
        assertEquals(9999, json(beforeEnd).getInt("code"));
        assertEquals(100, json(beforeEnd).getInt("message"));

        // The boundary is all that follows "boundary=", 9 chars past its index, and must close the
        // body as --boundary--.
        String boundary = uploadType.substring(uploadType.indexOf("boundary=") + 9);
        assertTrue(uploadType.startsWith("multipart/form-data"));
        assertTrue(uploadBody.contains("name=\"album\"\r\nContent-Type: text/plain; charset=UTF-8\r\n\r\ntrip\r\n"));
        assertTrue(uploadBody.contains("name=\"n\"\r\nContent-Type: text/plain; charset=UTF-8\r\n\r\n3\r\n"));
        String fileHead = "name=\"photo\"; filename=\"me.bin\"\r\nContent-Type: application/x-test\r\n"
                + "Content-Transfer-Encoding: binary\r\n\r\n";
        // The file bytes must follow the part header unchanged, with only the closing boundary
        // after them.
        int start = uploadBody.indexOf(fileHead) + fileHead.length();
        assertEquals(new String(content, StandardCharsets.ISO_8859_1) + "\r\n--" + boundary + "--\r\n",
                uploadBody.substring(start));
    }

    @Test
    public void non200AnswersAreErrors() throws Exception {
        AppHost host = AppHost.start();
        File file = File.createTempFile("upload", ".bin");
        Files.write(file.toPath(), new byte[]{1, 2, 3});
        // A 500 answer ends the upload as a failure that carries the code and the server body as
        // its message.
        AppHost.Result up = last(host.waitFor(createUpload(host, base + "/upload/fail", file),
                l -> !last(l).keepCallback, 20000));
        assertFalse(up.ok());
        assertEquals(500, json(up).getInt("code"));
        assertEquals("{\"error\":\"full\"}", json(up).getString("message"));

        File dir = Files.createTempDirectory("down").toFile();
        // createDownload takes url, directory, file name and a headers object. Its immediate
        // result carries the task id, on the callback that later gets progress and the end.
        List<AppHost.Result> r = host.exec("CubeHttpPlugin", "createDownload",
                new JSONArray().put(base + "/gone").put(dir.getAbsolutePath()).put("g.bin").put(new JSONObject()).toString());
        String taskId = json(r.get(0)).getString("message");
        host.exec("CubeHttpPlugin", "startDownload", new JSONArray().put(taskId).toString());
        AppHost.Result down = last(host.waitFor(r.get(0).callbackId, l -> !last(l).keepCallback, 20000));
        assertFalse(down.ok());
        assertEquals(404, json(down).getInt("code"));
        assertEquals("no such file", json(down).getString("message"));
        // A download answered with 404 leaves the target directory empty.
        assertEquals(0, dir.list().length);
    }

    @Test
    public void cancelledUploadStopsSendingAndAMissingFileIsAnError() throws Exception {
        AppHost host = AppHost.start();
        File file = File.createTempFile("upload", ".bin");
        // 16 MB of zeros is far more than the sink reads before it stalls, so the cancel lands mid
        // transfer.
        Files.write(file.toPath(), new byte[16 * 1024 * 1024]);
        String id = createUpload(host, base + "/sink", file);
        // A second result after the task id shows the upload is under way.
        host.waitFor(id, l -> l.size() > 1, 20000);
        host.exec("CubeHttpPlugin", "cancelUpload", new JSONArray().put(json(host.results(id).get(0)).getString("message")).toString());
        // Opening release lets the sink read to the end of what was sent. A count below the file
        // length shows the cancel cut the body short.
        release.countDown();
        assertTrue(sunk.get(20, TimeUnit.SECONDS) < file.length());

        // A path that does not exist fails at createUpload itself with a fixed message.
        AppHost.Result missing = call(host, "createUpload", base + "/upload", file.getPath() + ".gone", "f", "", "", "{}", "{}").get(0);
        assertFalse(missing.ok());
        assertEquals("the file is not exists or the url is null", missing.message);
        // coolMethod answers its argument back.
        assertEquals("hi", call(host, "coolMethod", "hi").get(0).message);
    }

    @Test
    public void downloadPausesResumesByRangeAndCancels() throws Exception {
        AppHost host = AppHost.start();
        File dir = Files.createTempDirectory("down").toFile();

        // pause after the first part, then resume from the bytes on disk
        List<AppHost.Result> created = host.exec("CubeHttpPlugin", "createDownload",
                new JSONArray().put(base + "/slow").put(dir.getAbsolutePath()).put("a.bin").put(new JSONObject()).toString());
        String cb = created.get(0).callbackId;
        String taskId = json(created.get(0)).getString("message");
        String idArg = new JSONArray().put(taskId).toString();
        host.exec("CubeHttpPlugin", "startDownload", idArg);
        // Progress at the stall point: 65536 * 100 / 204800 = 32, the last percent /slow allows
        // before release.
        int firstPercent = Math.round(FIRST_PART * 100f / SIZE);
        host.waitFor(cb, l -> json0(last(l)).optInt("message") == firstPercent, 20000);
        // Pausing sends a kept 9996 result before exec returns, so it is already the last result.
        host.exec("CubeHttpPlugin", "pauseDownload", idArg);
        AppHost.Result paused = last(host.results(cb));
        assertEquals(9996, json(paused).getInt("code"));
        assertTrue(paused.keepCallback);
        String tmp = (String) host.exec("CubeHttpPlugin", "getDownloadTempFilePath", idArg).get(0).message;
        // the server goes on sending: the paused task stops writing after at most a chunk
        release.countDown();
        // Polls every 500 ms until the temp file length stops changing, giving the length at which
        // writing stopped.
        long length = -1;
        for (long now = new File(tmp).length(); now != length; now = new File(tmp).length()) {
            length = now;
            Thread.sleep(500);
        }
        assertTrue(length >= FIRST_PART && length <= FIRST_PART + 2048);
        // Starting again resumes from the bytes on disk. The finished file is moved to dir/a.bin
        // and the temp file is gone.
        host.exec("CubeHttpPlugin", "startDownload", idArg);
        AppHost.Result done = last(host.waitFor(cb, l -> !last(l).keepCallback, 20000));
        assertTrue(done.ok());
        assertEquals(200, json(done).getInt("code"));
        File saved = new File(json(done).getString("message"));
        assertEquals(new File(dir, "a.bin"), saved);
        assertArrayEquals(data, Files.readAllBytes(saved.toPath()));
        // The first request already sends bytes=0-, which the server answers whole with 200. The
        // resume asks from exactly the measured length.
        assertEquals(List.of("bytes=0-", "bytes=" + length + "-"), ranges);
        assertFalse(new File(tmp).exists());

        // cancel drops the partial file
        List<AppHost.Result> second = host.exec("CubeHttpPlugin", "createDownload",
                new JSONArray().put(base + "/file").put(dir.getAbsolutePath()).put("b.bin").put(new JSONObject()).toString());
        String secondId = new JSONArray().put(json(second.get(0)).getString("message")).toString();
        // The temp file exists as soon as the task is created, before any start.
        String secondTmp = (String) host.exec("CubeHttpPlugin", "getDownloadTempFilePath", secondId).get(0).message;
        assertTrue(new File(secondTmp).exists());
        // Cancelling an unstarted task answers a final 9997 result and removes its temp file.
        host.exec("CubeHttpPlugin", "cancelDownload", secondId);
        AppHost.Result cancelled = last(host.results(second.get(0).callbackId));
        assertEquals(9997, json(cancelled).getInt("code"));
        assertFalse(cancelled.keepCallback);
        assertFalse(new File(secondTmp).exists());
    }

    @Test
    public void downloadResumedWhileTheOldReadWaitsKeepsTheFileWhole() throws Exception {
        AppHost host = AppHost.start();
        // the io pool has free threads from earlier work, so the resumed request runs beside the old one
        CountDownLatch busy = new CountDownLatch(2);
        for (int i = 0; i < 2; i++) {
            Schedulers.io().scheduleDirect(() -> {
                busy.countDown();
                try {
                    busy.await();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            });
        }
        busy.await();
        File dir = Files.createTempDirectory("down").toFile();
        List<AppHost.Result> created = host.exec("CubeHttpPlugin", "createDownload",
                new JSONArray().put(base + "/slow").put(dir.getAbsolutePath()).put("c.bin").put(new JSONObject()).toString());
        String cb = created.get(0).callbackId;
        String idArg = new JSONArray().put(json(created.get(0)).getString("message")).toString();
        host.exec("CubeHttpPlugin", "startDownload", idArg);
        int firstPercent = Math.round(FIRST_PART * 100f / SIZE);
        host.waitFor(cb, l -> json0(last(l)).optInt("message") == firstPercent, 20000);
        // paused and resumed while the first request's read still waits for the server
        host.exec("CubeHttpPlugin", "pauseDownload", idArg);
        host.exec("CubeHttpPlugin", "startDownload", idArg);
        // Releasing now lets the stalled first response go on sending after the resumed request
        // has begun.
        release.countDown();
        AppHost.Result done = last(host.waitFor(cb, l -> !last(l).keepCallback, 20000));
        assertTrue(done.ok());
        // the old read gets the rest of its answer now; none of it may reach the file
        Thread.sleep(1000);
        assertArrayEquals(data, Files.readAllBytes(new File(json(done).getString("message")).toPath()));
    }

    @Test
    public void aServerThatStopsAnsweringEndsUploadAndDownloadWithAnError() throws Exception {
        AppHost host = AppHost.start();
        File dir = Files.createTempDirectory("down").toFile();
        List<AppHost.Result> created = host.exec("CubeHttpPlugin", "createDownload",
                new JSONArray().put(base + "/slow").put(dir.getAbsolutePath()).put("t.bin").put(new JSONObject()).toString());
        host.exec("CubeHttpPlugin", "startDownload", new JSONArray().put(json(created.get(0)).getString("message")).toString());
        File file = File.createTempFile("upload", ".bin");
        Files.write(file.toPath(), new byte[]{1, 2, 3});
        // The upload also targets /slow, so its response stalls after the first part the same way.
        String upload = createUpload(host, base + "/slow", file);
        // both reads time out after 15 s with no more bytes: a network error
        for (String cb : new String[]{created.get(0).callbackId, upload}) {
            // The 30 s wait covers the read timeout with room to spare. The handlers stay blocked
            // until stopServer opens release.
            AppHost.Result end = last(host.waitFor(cb, l -> !last(l).keepCallback, 30000));
            assertFalse(end.ok());
            assertEquals(-1005, json(end).getInt("code"));
        }
    }

    /**
     * Like json, but gives an empty object for any message that is not JSON, so wait predicates
     * can be called on every result.
     */
    private static JSONObject json0(AppHost.Result r) {
        try {
            return json(r);
        } catch (Exception e) {
            return new JSONObject();
        }
    }
}
