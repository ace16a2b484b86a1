package com.garmerex.wechatlib;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class BaseWechat {

    protected IWXAPI wxAPI;
    private String APPID;
    // one receiver, on the application, for every regToWx call
    private BroadcastReceiver refreshReceiver;

    public void regToWx(Activity activity, String appId) {
        this.APPID = appId;
        this.wxAPI = getWxAPI(activity);
        wxAPI.registerApp(APPID);
        // WeChat broadcasts this action when it wants apps to register again, so each broadcast
        // repeats registerApp. The receiver is registered once, on the application.
        if (refreshReceiver != null) {
            return;
        }
        refreshReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                wxAPI.registerApp(APPID);
            }
        };
        activity.getApplicationContext().registerReceiver(refreshReceiver, new IntentFilter("com.tencent.mm.plugin.openapi.Intent.ACTION_REFRESH_WXAPP"), Context.RECEIVER_EXPORTED);
    }

    /**
     * Creates the API only once an app id is known; after that the same object is returned, even
     * if a later regToWx passes a different id.
     */
    public IWXAPI getWxAPI(Context context) {
        if (wxAPI == null && APPID != null && !APPID.isEmpty()) {
            wxAPI = WXAPIFactory.createWXAPI(context, APPID, true);
        }
        return wxAPI;
    }
}
