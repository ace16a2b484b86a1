/*
 * Holds one shared IWXAPI and the listener for the latest request, and builds WeChat login and
 * share requests. regToWx must run first. It stores the app id, creates the IWXAPI through
 * getWxAPI and registers the id. It also installs one application-level receiver that registers
 * again on WeChat's refresh broadcast. Each login or share call overwrites resultListener before
 * sending. WechatBaseEntryActivity later reads it to report the response, so only the latest
 * request's listener is answered. The byte helpers turn a stream or bitmap into a byte array.
 */
package com.garmerex.wechatlib;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.util.Log;

import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

public class WechatManager {

    public static String TAG = "WechatBaseEntryActivity";

    /**
     * Set by regToWx and read by getWxAPI and by the refresh receiver.
     */
    private String APPID;

    // ####################################################
    // Singleton holder.
    private static class WechatManagerInstance {
        private static final WechatManager INSTANCE = new WechatManager();
    }

    public static WechatManager getInstance() {
        return WechatManagerInstance.INSTANCE;
    }

    private WechatManager() {
    }
    // ####################################################

    // package-private, so that WechatLoginManager's login is answered through it too
    WechatResultListener resultListener = null;
    /**
     * Created once; later regToWx calls reuse it whatever app id they pass.
     */
    protected IWXAPI wxAPI = null;
    // one receiver, on the application, for every regToWx call
    private BroadcastReceiver refreshReceiver = null;

    public WechatResultListener getResultListener() {
        return resultListener;
    }

    // ####################################################
    /// FOR LOGIN START

    public void regToWx(Activity activity, String appId) {
        this.APPID = appId;
        // APPID is stored first because getWxAPI needs it to create the IWXAPI; if appId is null
        // or empty and no IWXAPI exists yet, wxAPI stays null.
        this.wxAPI = getWxAPI(activity);
        wxAPI.registerApp(APPID);
        // Re-registers whenever WeChat sends its refresh broadcast. The receiver is registered
        // once, on the application, so no activity is held and later calls add none.
        if (refreshReceiver != null) {
            return;
        }
        refreshReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Reads wxAPI and APPID when the broadcast arrives, so it registers whatever id
                // the latest regToWx stored.
                wxAPI.registerApp(APPID);
            }
        };
        // RECEIVER_EXPORTED lets the broadcast from WeChat, a separate app, reach the receiver;
        // the application context keeps it registered after the activity ends.
        activity.getApplicationContext().registerReceiver(refreshReceiver, new IntentFilter("com.tencent.mm.plugin.openapi.Intent.ACTION_REFRESH_WXAPP"), Context.RECEIVER_EXPORTED);
    }

    public IWXAPI getWxAPI(Context context) {
        // Creates the IWXAPI only when none exists and the id is non-empty; otherwise it returns
        // the existing instance or null. The true argument asks the SDK to check the WeChat app's
        // signature.
        if (wxAPI == null && APPID != null && !APPID.isEmpty()) {
            wxAPI = WXAPIFactory.createWXAPI(context, APPID, true);
        }
        return wxAPI;
    }

    public void login(String scope, final String state, WechatResultListener resultListener) {
        // The entry activity reports to whichever listener is set when WeChat answers, so this
        // replaces any earlier one.
        this.resultListener = resultListener;

        final SendAuth.Req req = new SendAuth.Req();
        req.scope = scope;
        req.state = state;
        // Needs regToWx to have set wxAPI.
        this.wxAPI.sendReq(req);
    }

    /// FOR LOGIN END
    // ####################################################


    public void shareTextToWechat(final String shareText, String description, int scene, WechatResultListener shareResultListener) {
        this.resultListener = shareResultListener;

        //init Text
        WXTextObject textObj = new WXTextObject();
        textObj.text = shareText;

        //使用WXTextObject对象初始化一个WXMediaMessage对象
        WXMediaMessage msg = new WXMediaMessage();
        msg.mediaObject = textObj;
        msg.description = description;

        //构造一个Req
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // The transaction is the current time in milliseconds as decimal text, which WeChat
        // returns on the response to match it to its request.
        req.transaction = String.valueOf(System.currentTimeMillis());
        req.message = msg;
        req.scene = scene; // friend circle SendMessageToWX.Req.WXSceneTimeline, scene chat SendMessageToWX.Req.WXSceneSession

        //调用api接口，发送数据到微信
        this.wxAPI.sendReq(req);
    }

    public void shareImageToWechat(final byte[] imageBytes, int scene, WechatResultListener shareResultListener) {
        this.resultListener = shareResultListener;

        //初始化WXImageObject和WXMediaMessage对象
        WXImageObject imgObj = new WXImageObject(imageBytes);

        //初始化WXMediaMessage对象
        WXMediaMessage msg = new WXMediaMessage();
        msg.mediaObject = imgObj;

        //构造一个Req
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = String.valueOf(System.currentTimeMillis());
        req.message = msg;
        req.scene = scene; // friend circle SendMessageToWX.Req.WXSceneTimeline, scene chat SendMessageToWX.Req.WXSceneSession

        // 调用api接口，发送数据到微信
        this.wxAPI.sendReq(req);
    }

    public boolean shareImageToWechat(final Bitmap shareImage, int scene, WechatResultListener shareResultListener) {
        this.resultListener = shareResultListener;

        //初始化WXImageObject和WXMediaMessage对象
        WXImageObject imgObj = null;
        // A null bitmap leaves the message with no media object.
        if (shareImage != null) {
            imgObj = new WXImageObject(shareImage);
        }

        //初始化WXMediaMessage对象
        WXMediaMessage msg = new WXMediaMessage();
        msg.mediaObject = imgObj;

        //构造一个Req
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = String.valueOf(System.currentTimeMillis());
        req.message = msg;
        req.scene = scene; // friend circle SendMessageToWX.Req.WXSceneTimeline, scene chat SendMessageToWX.Req.WXSceneSession

        // 调用api接口，发送数据到微信
        boolean isSent = this.wxAPI.sendReq(req);
        // Unlike the other share methods, this one returns whether sendReq accepted the request.
        // True means it was handed to WeChat, not that the share succeeded; that result comes
        // later through the listener.
        if(isSent){
            Log.i(TAG,"Message has been sent successfully.");
            return true;
        }
        Log.i(TAG,"Message has been sent unsuccessfully.");

        return false;
    }



    public void shareLinkToWechat(final String shareLink, final String title, final String description, final Bitmap imageData, int scene, final WechatResultListener shareResultListener) {
        this.resultListener = shareResultListener;

        //初始化一个WXWebpageObject，填写url
        WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = shareLink;

        //用WXWebpageObject对象初始化一个WXMediaMessage对象
        WXMediaMessage msg = new WXMediaMessage(webpage);
        msg.title = title;
        msg.description = description;

        //该消息的缩略图
        if (imageData != null) {
            // The thumbnail is optional; setThumbImage is called only with a bitmap.
            msg.setThumbImage(imageData);
        }

        //构造一个Req
        SendMessageToWX.Req  req = new SendMessageToWX.Req();
        req.transaction = String.valueOf(System.currentTimeMillis());
        req.message = msg;
        req.scene = scene; // friend circle SendMessageToWX.Req.WXSceneTimeline, scene chat SendMessageToWX.Req.WXSceneSession

        //调用api接口，发送数据到微信
        this.wxAPI.sendReq(req);
    }


    //--------------------------------------------------------------------------

    private byte[] inputStreamToByte(InputStream is) {
        try{
            ByteArrayOutputStream bytestream = new ByteArrayOutputStream();
            int ch;
            // Reads one byte at a time until read returns -1 at end of stream; the input stream is
            // not closed here, so the caller keeps ownership of it.
            while ((ch = is.read()) != -1) {
                bytestream.write(ch);
            }
            byte imgdata[] = bytestream.toByteArray();
            bytestream.close();
            return imgdata;
        }catch(Exception e){
            // Any read failure is printed, and the method returns null in place of a partial
            // array.
            e.printStackTrace();
        }

        return null;
    }

    public  byte[] bmpToByteArray(final Bitmap bmp, final boolean needRecycle) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // PNG is lossless, so the quality of 100 does not change the output.
        bmp.compress(Bitmap.CompressFormat.PNG, 100, output);
        // Recycling comes after compress, which needs the pixels; after it the caller must not use
        // bmp.
        if (needRecycle) {
            bmp.recycle();
        }
        // The bytes are copied out before close, and closing a ByteArrayOutputStream does not
        // affect them.
        byte[] result = output.toByteArray();
        try {
            output.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }
}
