/*
 * The storage endpoint is a com.sun HttpServer on a free loopback port. Its handler records only
 * requests whose whole body arrived, answers with a status the test can set, and can hold one
 * request on a latch so a test can pause or cancel during the PUT. Credentials and the upload
 * address go to the plugin as Base64 JSON built by auth and upload. Results on the callback are
 * picked out by their "type" field with find. The tests cover a success with progress, an expired
 * token followed by resumeWithAuth, a 403 error, pause, resume and cancel during a held PUT, and
 * unknown task ids.
 */
package com.garmerex.alivod;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.garmerex.malimalihome.AppHost;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Job 14 through the bridge: CubeAliVodPlugin → AliVodService → AliVodUploadTask → the VOD
 * uploader, with a local HTTP server standing for the storage endpoint.
 */
@RunWith(RobolectricTestRunner.class)
public class CubeAliVodPluginTest {
    /**
     * A fresh clip file for each test, deleted when it ends.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private HttpServer server;
    /** The requests whose whole body arrived: method, path and headers; bodies; Authorization. */
    private final List<String> paths = new ArrayList<>();
    private final List<byte[]> bodies = new ArrayList<>();
    private final List<String> authorizations = new ArrayList<>();
    /**
     * Written by the test thread and read on the server's threads, hence volatile; 200 unless a
     * test changes it.
     */
    private volatile int status = 200;
    /**
     * The next request takes this latch and clears it, so it holds at most one request; null means
     * no request is held.
     */
    private volatile CountDownLatch gate;
    private AppHost host;
    private File file;
    private byte[] bytes;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, which endpoint() reads back; a backlog of 0
        // means the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A cached pool gives each request its own thread, so a held PUT does not block a later
        // one such as the resent upload.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            // Taking and clearing at once means only the first request after uploadHeld waits;
            // uploadHeld polls for null to learn that the PUT has arrived.
            CountDownLatch held = gate;
            gate = null;
            try (InputStream in = exchange.getRequestBody()) {
                if (held != null) {
                    // The wait lasts 10 seconds at most. If the uploader drops the connection
                    // meanwhile, reading or answering throws and ends in the catch.
                    held.await(10, TimeUnit.SECONDS);
                }
                byte[] body = in.readAllBytes();
                // A body cut short, for example by a pause, is left out, so bodies holds only
                // whole uploads. A missing Content-Length makes parseLong throw, so nothing is
                // recorded and no response is sent.
                if (body.length == Long.parseLong(exchange.getRequestHeaders().getFirst("Content-Length"))) {
                    // One lock on bodies keeps the three lists in step; bodiesSize reads under the
                    // same lock.
                    synchronized (bodies) {
                        // Each entry reads like "PUT /vod-bucket/sv/clip-1.mp4 video/mp4
                        // sts-token".
                        paths.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath()
                                + " " + exchange.getRequestHeaders().getFirst("Content-Type")
                                + " " + exchange.getRequestHeaders().getFirst("x-oss-security-token"));
                        bodies.add(body);
                        authorizations.add(exchange.getRequestHeaders().getFirst("Authorization"));
                    }
                }
                // A length of -1 sends the status with no response body.
                exchange.sendResponseHeaders(status, -1);
            } catch (Exception e) {
                // the uploader dropped the connection
            }
            exchange.close();
        });
        server.start();
        // Seed 7 gives the same 200 000 bytes on every run, and the tests expect that size back as
        // "200000".
        bytes = new byte[200_000];
        new Random(7).nextBytes(bytes);
        file = tmp.newFile("clip.mp4");
        Files.write(file.toPath(), bytes);
        host = AppHost.start();
    }

    @After
    public void tearDown() {
        // Stops the server at once, without waiting for open exchanges.
        server.stop(0);
    }

    @Test
    public void uploadFileToVodPutsTheFileAndReportsTaskIdProgressAndSuccess() throws Exception {
        // Credentials valid for another 60 minutes, so no token expiry interferes.
        List<AppHost.Result> r = upload(auth(60));
        String taskId = taskId(r);
        // waitFor polls the callback's results until the condition holds or 10 000 ms pass.
        r = host.waitFor(r.get(0).callbackId, list -> find(list, "success") != null, 10000);

        JSONObject last = null;
        for (AppHost.Result each : r) {
            JSONObject m = (JSONObject) each.message;
            // Every progress result must keep its callback; only the last one is checked for the
            // full size.
            if (m.getString("type").equals("progress")) {
                assertTrue(each.keepCallback);
                last = m;
            }
        }
        assertEquals("200000", last.getString("uploadedSize"));
        assertEquals("200000", last.getString("totalSize"));
        AppHost.Result success = find(r, "success");
        assertTrue(success.ok());
        // Success is the final result, so it closes the callback.
        assertFalse(success.keepCallback);
        JSONObject info = (JSONObject) success.message;
        assertEquals(taskId, info.getString("taskId"));
        assertEquals("vod-bucket", info.getString("bucket"));
        assertEquals(endpoint(), info.getString("endpoint"));
        assertEquals(file.getPath(), info.getString("filePath"));

        // Exactly one whole PUT arrived, to bucket/key with content type video/mp4 and the
        // security token header.
        assertEquals("[PUT /vod-bucket/sv/clip-1.mp4 video/mp4 sts-token]", paths.toString());
        assertArrayEquals(bytes, bodies.get(0));
        // The Authorization value begins with a scheme word, then AccessKeyId "STS.key" and a
        // colon, followed by the signature.
        assertTrue(authorizations.get(0), authorizations.get(0).startsWith("OSS STS.key:"));
    }

    @Test
    public void expiredAuthGivesTokenExpiredAndResumeWithAuthFinishes() throws Exception {
        // The expiration lies 60 minutes in the past, so the task must stop with tokenExpired
        // before sending any body.
        List<AppHost.Result> r = upload(auth(-60));
        String taskId = taskId(r);
        r = host.waitFor(r.get(0).callbackId, list -> find(list, "tokenExpired") != null, 10000);
        AppHost.Result expired = find(r, "tokenExpired");
        assertTrue(expired.ok());
        assertEquals(taskId, ((JSONObject) expired.message).getString("taskId"));
        assertTrue(bodies.isEmpty());

        // resumeWithAuth answers nothing right away; the new credentials carry a future
        // expiration.
        assertTrue(host.exec("CubeAliVodPlugin", "resumeWithAuth", new JSONArray().put(taskId).put(auth(60)).toString()).isEmpty());
        long deadline = System.currentTimeMillis() + 10000;
        // The upload runs off the main thread, so the test keeps settling the host until a body
        // arrives or 10 seconds pass.
        while (bodiesSize() == 0 && System.currentTimeMillis() < deadline) {
            host.settle();
        }
        assertArrayEquals(bytes, bodies.get(0));
        // Success arrives on the same callback as tokenExpired, which that callback could only
        // receive because tokenExpired kept it open.
        r = host.waitFor(expired.callbackId, list -> find(list, "success") != null, 10000);
        assertTrue(expired.keepCallback);
        assertEquals(taskId, ((JSONObject) find(r, "success").message).getString("taskId"));
    }

    @Test
    public void forbiddenGivesTheErrorWithItsCode() throws Exception {
        // The server refuses every request with 403, which must come back as an error result with
        // status 9 whose code is the string "403".
        status = 403;
        List<AppHost.Result> r = upload(auth(60));
        String taskId = taskId(r);
        r = host.waitFor(r.get(0).callbackId, list -> find(list, "error") != null, 10000);
        AppHost.Result error = find(r, "error");
        assertEquals(9, error.status);
        JSONObject m = (JSONObject) error.message;
        assertEquals("403", m.getString("code"));
        assertEquals(taskId, m.getString("taskId"));
        assertEquals("vod-bucket", m.getJSONObject("uploadFileInfo").getString("bucket"));
        assertNull(find(r, "success"));
    }

    @Test
    public void pauseResumeAndCancelActOnARunningTaskOnly() throws Exception {
        // paused while the server holds the PUT: nothing ends, and resume sends the file again
        CountDownLatch held = new CountDownLatch(1);
        // uploadHeld returns once the PUT is at the server but still unanswered.
        List<AppHost.Result> r = uploadHeld(held);
        String callbackId = r.get(0).callbackId;
        String taskId = taskId(r);
        assertTrue(host.exec("CubeAliVodPlugin", "pause", new JSONArray().put(taskId).toString()).isEmpty());
        // Releasing the latch lets the held request finish; the paused task must report neither
        // success nor error.
        held.countDown();
        host.settle();
        assertNull(find(host.results(callbackId), "success"));
        assertNull(find(host.results(callbackId), "error"));
        // Resume sends the file again, and the newest complete body must be the whole file.
        host.exec("CubeAliVodPlugin", "resume", new JSONArray().put(taskId).toString());
        r = host.waitFor(callbackId, list -> find(list, "success") != null, 10000);
        assertTrue(find(r, "success").ok());
        assertArrayEquals(bytes, bodies.get(bodies.size() - 1));

        // cancelled while running: no result, and resume does not wake it
        held = new CountDownLatch(1);
        r = uploadHeld(held);
        callbackId = r.get(0).callbackId;
        taskId = taskId(r);
        // Cancelled while held: neither releasing the request nor a later resume produces success
        // or error.
        host.exec("CubeAliVodPlugin", "cancel", new JSONArray().put(taskId).toString());
        held.countDown();
        host.exec("CubeAliVodPlugin", "resume", new JSONArray().put(taskId).toString());
        host.settle();
        assertNull(find(host.results(callbackId), "success"));
        assertNull(find(host.results(callbackId), "error"));

        // an unknown id: nothing happens
        int before = host.arrived().size();
        for (String action : new String[] {"pause", "resume", "cancel"}) {
            assertTrue(host.exec("CubeAliVodPlugin", action, "[\"vodUpload_unknown\"]").isEmpty());
        }
        assertTrue(host.exec("CubeAliVodPlugin", "resumeWithAuth", new JSONArray().put("vodUpload_unknown").put(auth(60)).toString()).isEmpty());
        assertEquals(before, host.arrived().size());
    }

    /** Starts an upload whose PUT the server holds, unanswered, until the latch opens. */
    private List<AppHost.Result> uploadHeld(CountDownLatch held) throws Exception {
        // Set before the upload starts, so that upload's PUT is the request the handler holds.
        gate = held;
        List<AppHost.Result> r = upload(auth(60));
        long deadline = System.currentTimeMillis() + 10000;
        // The handler clears gate when it takes the latch; the test polls every 20 ms for up to 10
        // seconds.
        while (gate != null && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        assertNull("the PUT reached the server", gate);
        return r;
    }

    private List<AppHost.Result> upload(String auth) throws Exception {
        // The address is Base64 of a JSON object with Endpoint, Bucket and FileName; the plugin
        // gets the array [auth, address, file path].
        String address = Base64.getEncoder().encodeToString(new JSONObject().put("Endpoint", endpoint())
                .put("Bucket", "vod-bucket").put("FileName", "sv/clip-1.mp4").toString().getBytes(StandardCharsets.UTF_8));
        return host.exec("CubeAliVodPlugin", "uploadFileToVod",
                new JSONArray().put(auth).put(address).put(file.getPath()).toString());
    }

    private String endpoint() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private static String auth(long expiresInMinutes) throws Exception {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        // The offset is in milliseconds: 60 minutes gives 3 600 000, and -60 gives an expiration
        // an hour ago, written as UTC with a trailing Z.
        String expiration = format.format(new Date(System.currentTimeMillis() + expiresInMinutes * 60000));
        return Base64.getEncoder().encodeToString(new JSONObject().put("AccessKeyId", "STS.key")
                .put("AccessKeySecret", "secret").put("SecurityToken", "sts-token").put("Expiration", expiration)
                .toString().getBytes(StandardCharsets.UTF_8));
    }

    private static String taskId(List<AppHost.Result> r) throws Exception {
        // The first result must carry the taskId with code 9998, be ok and keep its callback for
        // the results that follow.
        AppHost.Result first = find(r, "taskId");
        assertTrue(first.ok());
        assertTrue(first.keepCallback);
        assertEquals(9998, ((JSONObject) first.message).getInt("code"));
        return ((JSONObject) first.message).getString("taskId");
    }

    /**
     * Returns the first result whose JSON message has this type, skips messages that are not JSON
     * objects, and returns null if none matches.
     */
    private static AppHost.Result find(List<AppHost.Result> r, String type) {
        for (AppHost.Result each : r) {
            if (each.message instanceof JSONObject && type.equals(((JSONObject) each.message).optString("type"))) {
                return each;
            }
        }
        return null;
    }

    private int bodiesSize() {
        synchronized (bodies) {
            return bodies.size();
        }
    }
}
