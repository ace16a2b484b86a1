/*
 * Tests the WeChat plugin and managers by recording the intents they start. started keeps each
 * intent aimed at WechatStandIn.PACKAGE, and the sent SendAuth or SendMessageToWX request is
 * rebuilt from that intent's extras. Answers are sent back either by bringUpScreens or by hand
 * through WechatStandIn.reply, after which host.settle lets the callback result land.
 * WechatManager's API object is cleared before each test. The share tests feed thumbnails from a
 * local HTTP server, a data URI and a file, and check each one stays within size and dimension
 * bounds.
 */
package com.garmerex.wechatlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.Base64;

import com.garmerex.malimalihome.AppHost;
import com.garmerex.malimalihome.host.WechatStandIn;
import com.sun.net.httpserver.HttpServer;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

/**
 * WeChat is the run's WeChat stand-in: the SDK's own sendReq goes out as an activity start, and
 * WeChat's answer comes back to WXEntryActivity as the SDK's response message.
 */
@RunWith(RobolectricTestRunner.class)
public class WechatTest {

    private Application app;
    private AppHost host;
    private HttpServer server;
    /**
     * Intents started toward the WeChat package, in order; tests read the last entry to inspect
     * the request just sent.
     */
    private final List<Intent> toWechat = new ArrayList<>();

    @Before
    public void setUp() {
        // a fresh process has no API object yet
        WechatManager.getInstance().wxAPI = null;
        app = RuntimeEnvironment.getApplication();
        host = AppHost.start();
    }

    @After
    public void tearDown() {
        // Only the share test creates server; the other tests leave it null.
        if (server != null) {
            server.stop(0);
        }
    }

    @Test
    public void loginAnswersTheCodeWithTheStateSent() throws Exception {
        // With screens brought up, the started request is answered without a manual reply, so
        // login's result is already present when exec returns.
        host.bringUpScreens(this::started);
        List<AppHost.Result> r = host.exec("CubeWechatPlugin", "login", "[\"snsapi_userinfo\", \"s1\"]");
        assertEquals(1, r.size());
        assertTrue(r.get(0).ok());
        // A successful login keeps the callback open; the denied case below sends keepCallback
        // false.
        assertTrue(r.get(0).keepCallback);
        JSONObject answer = (JSONObject) r.get(0).message;
        assertEquals("s1", answer.getString("state"));
        assertFalse(answer.getString("code").isEmpty());
        // Rebuilding SendAuth.Req from the first recorded intent shows that the scope passed to
        // login reached the request.
        assertEquals("snsapi_userinfo", new SendAuth.Req(toWechat.get(0).getExtras()).scope);
    }

    @Test
    public void loginThroughWechatLoginManagerIsAnsweredToItsListener() throws Exception {
        host.bringUpScreens(this::started);
        // The app id is read from the manifest meta-data under this key.
        String appId = app.getPackageManager().getApplicationInfo(app.getPackageName(),
                PackageManager.GET_META_DATA).metaData.getString("com.garmerex.wechat.appID");
        List<String> states = new ArrayList<>();
        WechatLoginManager.getInstance().regToWx(host.activity(), appId);
        WechatLoginManager.getInstance().login("snsapi_userinfo", "s3", new WechatResultListener() {
            @Override public void onSuccess() { }
            // Success adds the state and errors add the message, so a list holding only "s3"
            // proves a single successful answer carrying the sent state.
            @Override public void onSuccess(WechatLoginResult loginResult) { states.add(loginResult.getState()); }
            @Override public void onCancel() { }
            @Override public void onError(int errorCode, String errorMsg) { states.add(errorMsg); }
        });
        host.settle();
        assertEquals(List.of("s3"), states);
    }

    @Test
    public void deniedLoginGivesTheError() throws Exception {
        // bringUpScreens is not called, so the request is answered by hand through wechatAnswers.
        String id = host.nextCallbackId("CubeWechatPlugin");
        host.exec("CubeWechatPlugin", "login", "[\"snsapi_userinfo\", \"s2\"]");
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = BaseResp.ErrCode.ERR_AUTH_DENIED;
        wechatAnswers(resp);
        List<AppHost.Result> r = host.results(id);
        assertEquals(1, r.size());
        assertFalse(r.get(0).ok());
        assertFalse(r.get(0).keepCallback);
        JSONObject error = (JSONObject) r.get(0).message;
        // ERR_AUTH_DENIED arrives as code -4 in the error object.
        assertEquals(-4, error.getInt("code"));
        assertEquals(WechatBaseEntryActivity.ERROR_WECHAT_RESPONSE_AUTH_DENIED, error.getString("message"));
    }

    @Test
    public void sharesSendThumbnailsFromHttpDataAndFileAndTheImage() throws Exception {
        // At 900x600 the served image exceeds the 320 pixel bound checked below, so it must be
        // scaled down.
        byte[] large = png(900, 600);
        // Port 0 lets the system choose a free port, which is read back with
        // getAddress().getPort().
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/t.png", ex -> {
            ex.sendResponseHeaders(200, large.length);
            ex.getResponseBody().write(large);
            ex.close();
        });
        server.start();
        File file = new File(app.getFilesDir(), "t.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(png(200, 100));
        }
        String[] thumbs = {
                "http://127.0.0.1:" + server.getAddress().getPort() + "/t.png",
                // a slash in the query string
                "http://127.0.0.1:" + server.getAddress().getPort() + "/t.png?from=/a/b",
                "data:image/png;base64," + Base64.encodeToString(png(40, 40), Base64.NO_WRAP),
                file.getAbsolutePath()};
        host.bringUpScreens(this::started);
        for (String thumb : thumbs) {
            List<AppHost.Result> r = host.exec("CubeWechatPlugin", "shareLinkToWechat", new JSONArray()
                    .put("https://example.com/p").put("Title").put("Desc").put(thumb).put(1).toString());
            assertTrue(thumb, r.get(0).ok());
            // Each share's request is the last entry in toWechat.
            byte[] thumbData = new SendMessageToWX.Req(toWechat.get(toWechat.size() - 1).getExtras()).message.thumbData;
            // Whatever the source size, the thumbnail must be at most 32 * 1024 = 32768 bytes and
            // at most 320 pixels on each side.
            assertTrue(thumb + " " + thumbData.length, thumbData.length <= 32 * 1024);
            Bitmap decoded = BitmapFactory.decodeByteArray(thumbData, 0, thumbData.length);
            assertTrue(thumb, decoded.getWidth() <= 320 && decoded.getHeight() <= 320);
        }
        List<AppHost.Result> r = host.exec("CubeWechatPlugin", "shareImageToWechat", new JSONArray()
                .put("data:image/png;base64," + Base64.encodeToString(png(64, 48), Base64.NO_WRAP)).put(0).toString());
        assertTrue(r.get(0).ok());
        byte[] image = ((WXImageObject) new SendMessageToWX.Req(toWechat.get(toWechat.size() - 1).getExtras())
                .message.mediaObject).imageData;
        // The shared image keeps its width of 64, so it is not scaled the way a thumbnail is.
        assertEquals(64, BitmapFactory.decodeByteArray(image, 0, image.length).getWidth());
    }

    @Test
    public void unreadableThumbnailStillSharesAndAFailedReplyErrs() throws Exception {
        String id = host.nextCallbackId("CubeWechatPlugin");
        host.exec("CubeWechatPlugin", "shareLinkToWechat",
                "[\"https://example.com/p\", \"T\", \"D\", \"/no/such/thumb.png\", 0]");
        SendMessageToWX.Resp resp = new SendMessageToWX.Resp();
        resp.errCode = BaseResp.ErrCode.ERR_SENT_FAILED;
        // wechatAnswers returns the request it answered, so the missing thumbnail is checked on
        // that same intent.
        assertNull(new SendMessageToWX.Req(wechatAnswers(resp).getExtras()).message.thumbData);
        List<AppHost.Result> r = host.results(id);
        assertEquals(1, r.size());
        assertFalse(r.get(0).ok());
        // The SDK's error code is passed through unchanged in the error object.
        assertEquals(BaseResp.ErrCode.ERR_SENT_FAILED, ((JSONObject) r.get(0).message).getInt("code"));
    }

    private void started(Intent intent) {
        // Intents without a component are skipped, so implicit intents are not recorded.
        if (intent.getComponent() != null && intent.getComponent().getPackageName().equals(WechatStandIn.PACKAGE)) {
            toWechat.add(intent);
        }
    }

    /** WeChat answers the request the SDK sent it with the given response; returns the request. */
    private Intent wechatAnswers(BaseResp resp) {
        // The request is taken from the application's started-activity queue and must target the
        // WeChat package.
        Intent sent = shadowOf(app).getNextStartedActivity();
        assertEquals(WechatStandIn.PACKAGE, sent.getComponent().getPackageName());
        host.bringUpScreens(this::started);
        WechatStandIn.reply(app, sent, resp);
        // settle runs the work that reply queued, so the callback result is recorded before
        // results are read.
        host.settle();
        return sent;
    }

    private static byte[] png(int width, int height) {
        int[] colors = new int[width * height];
        for (int i = 0; i < colors.length; i++) {
            // Red rises with the column and green with the row, so pixels vary across the image.
            // For example, with width 200 and i = 150, red is 150 * 255 / 200 = 191 and green is
            // 0.
            colors[i] = Color.rgb(i % width * 255 / width, i / width * 255 / height, 128);
        }
        Bitmap bitmap = Bitmap.createBitmap(colors, width, height, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }
}
