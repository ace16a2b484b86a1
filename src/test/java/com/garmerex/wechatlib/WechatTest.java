package com.garmerex.wechatlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Base64;

import com.garmerex.malimalihome.AppHost;
import com.garmerex.malimalihome.wxapi.WXEntryActivity;
import com.sun.net.httpserver.HttpServer;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.List;

/**
 * The run plays WeChat: its package is installed with the certificate the SDK checks, the SDK's
 * own sendReq goes out as an activity start, and WeChat's answer comes back to WXEntryActivity as
 * the SDK's response bundle in the starting intent.
 */
@RunWith(RobolectricTestRunner.class)
public class WechatTest {

    private Application app;
    private AppHost host;
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        // a fresh process has no API object yet
        WechatManager.getInstance().wxAPI = null;
        app = RuntimeEnvironment.getApplication();
        Field cert = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm").getDeclaredField("WX_APP_SIGNATURE");
        cert.setAccessible(true);
        PackageInfo wechat = new PackageInfo();
        wechat.packageName = "com.tencent.mm";
        wechat.signatures = new Signature[]{new Signature((String) cert.get(null))};
        shadowOf(app.getPackageManager()).installPackage(wechat);
        host = AppHost.start();
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop(0);
        }
    }

    @Test
    public void loginSendsAuthRequestAndKeepsTheCode() throws Exception {
        String id = host.nextCallbackId("CubeWechatPlugin");
        assertTrue(host.exec("CubeWechatPlugin", "login", "[\"snsapi_userinfo\", \"s1\"]").isEmpty());
        SendAuth.Req req = new SendAuth.Req(sentToWechat().getExtras());
        assertEquals("snsapi_userinfo", req.scope);
        assertEquals("s1", req.state);

        SendAuth.Resp resp = new SendAuth.Resp();
        resp.code = "c0de";
        resp.state = req.state;
        resp.lang = "zh_CN";
        resp.country = "CN";
        wechatAnswers(resp);
        List<AppHost.Result> r = host.results(id);
        assertEquals(1, r.size());
        assertTrue(r.get(0).ok());
        assertTrue(r.get(0).keepCallback);
        assertEquals("{\"code\":\"c0de\",\"state\":\"s1\",\"country\":\"CN\",\"lang\":\"zh_CN\"}", r.get(0).message.toString());
    }

    @Test
    public void deniedLoginGivesTheError() throws Exception {
        String id = host.nextCallbackId("CubeWechatPlugin");
        host.exec("CubeWechatPlugin", "login", "[\"snsapi_userinfo\", \"s2\"]");
        sentToWechat();
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = BaseResp.ErrCode.ERR_AUTH_DENIED;
        wechatAnswers(resp);
        List<AppHost.Result> r = host.results(id);
        assertEquals(1, r.size());
        assertFalse(r.get(0).ok());
        assertFalse(r.get(0).keepCallback);
        JSONObject error = (JSONObject) r.get(0).message;
        assertEquals(-4, error.getInt("code"));
        assertEquals(WechatBaseEntryActivity.ERROR_WECHAT_RESPONSE_AUTH_DENIED, error.getString("message"));
    }

    @Test
    public void shareLinkSendsThumbnailsFromHttpDataAndFile() throws Exception {
        byte[] large = png(900, 600);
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
                "data:image/png;base64," + Base64.encodeToString(png(40, 40), Base64.NO_WRAP),
                file.getAbsolutePath()};
        for (String thumb : thumbs) {
            String id = host.nextCallbackId("CubeWechatPlugin");
            host.exec("CubeWechatPlugin", "shareLinkToWechat", new JSONArray()
                    .put("https://example.com/p").put("Title").put("Desc").put(thumb).put(1).toString());
            SendMessageToWX.Req req = new SendMessageToWX.Req(sentToWechat().getExtras());
            assertEquals(SendMessageToWX.Req.WXSceneTimeline, req.scene);
            assertEquals("Title", req.message.title);
            assertEquals("https://example.com/p", ((WXWebpageObject) req.message.mediaObject).webpageUrl);
            byte[] thumbData = req.message.thumbData;
            assertNotNull(thumb, thumbData);
            assertTrue(thumb + " " + thumbData.length, thumbData.length <= 32 * 1024);
            Bitmap decoded = BitmapFactory.decodeByteArray(thumbData, 0, thumbData.length);
            assertTrue(thumb, decoded.getWidth() <= 320 && decoded.getHeight() <= 320);

            wechatAnswers(new SendMessageToWX.Resp());
            List<AppHost.Result> r = host.results(id);
            assertEquals(thumb, 1, r.size());
            assertTrue(r.get(0).ok());
        }
    }

    @Test
    public void unreadableThumbnailStillSharesAndAFailedReplyErrs() throws Exception {
        String id = host.nextCallbackId("CubeWechatPlugin");
        host.exec("CubeWechatPlugin", "shareLinkToWechat",
                "[\"https://example.com/p\", \"T\", \"D\", \"/no/such/thumb.png\", 0]");
        SendMessageToWX.Req req = new SendMessageToWX.Req(sentToWechat().getExtras());
        assertNull(req.message.thumbData);
        SendMessageToWX.Resp resp = new SendMessageToWX.Resp();
        resp.errCode = BaseResp.ErrCode.ERR_SENT_FAILED;
        wechatAnswers(resp);
        List<AppHost.Result> r = host.results(id);
        assertEquals(1, r.size());
        assertFalse(r.get(0).ok());
        assertEquals(BaseResp.ErrCode.ERR_SENT_FAILED, ((JSONObject) r.get(0).message).getInt("code"));
    }

    @Test
    public void shareImageSendsTheImage() throws Exception {
        String id = host.nextCallbackId("CubeWechatPlugin");
        host.exec("CubeWechatPlugin", "shareImageToWechat", new JSONArray()
                .put("data:image/png;base64," + Base64.encodeToString(png(64, 48), Base64.NO_WRAP)).put(0).toString());
        SendMessageToWX.Req req = new SendMessageToWX.Req(sentToWechat().getExtras());
        assertEquals(SendMessageToWX.Req.WXSceneSession, req.scene);
        byte[] image = ((WXImageObject) req.message.mediaObject).imageData;
        assertEquals(64, BitmapFactory.decodeByteArray(image, 0, image.length).getWidth());
        wechatAnswers(new SendMessageToWX.Resp());
        assertTrue(host.results(id).get(0).ok());
    }

    /** The request the SDK sent to WeChat's entry activity. */
    private Intent sentToWechat() {
        Intent sent = shadowOf(app).getNextStartedActivity();
        assertNotNull(sent);
        assertEquals("com.tencent.mm", sent.getComponent().getPackageName());
        return sent;
    }

    /** WeChat answers as it does: its SDK channel starts the app's WXEntryActivity with the response bundle. */
    private void wechatAnswers(BaseResp resp) {
        Bundle bundle = new Bundle();
        resp.toBundle(bundle);
        bundle.putString("wx_token_key", "com.tencent.mm.openapi.token");
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = app.getPackageName();
        args.content = "weixin://sendresp";
        args.bundle = bundle;
        MMessageActV2.send(new ContextWrapper(app) {
            @Override
            public String getPackageName() {
                return "com.tencent.mm";
            }
        }, args);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(WXEntryActivity.class.getName(), intent.getComponent().getClassName());
        Robolectric.buildActivity(WXEntryActivity.class, intent).setup();
        host.settle();
    }

    private static byte[] png(int width, int height) {
        int[] colors = new int[width * height];
        for (int i = 0; i < colors.length; i++) {
            colors[i] = Color.rgb(i % width * 255 / width, i / width * 255 / height, 128);
        }
        Bitmap bitmap = Bitmap.createBitmap(colors, width, height, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }
}
