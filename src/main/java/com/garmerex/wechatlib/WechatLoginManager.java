package com.garmerex.wechatlib;

import com.tencent.mm.opensdk.modelmsg.SendAuth;

public class WechatLoginManager extends BaseWechat {
    public static String TAG = "WechatBaseEntryActivity";

    private WechatResultListener loginResultListener;

    // ####################################################
    // Singleton holder.
    private static class WechatLoginManagerInstance {
        private static final WechatLoginManager INSTANCE = new WechatLoginManager();
    }

    public static WechatLoginManager getInstance() {
        return WechatLoginManagerInstance.INSTANCE;
    }

    private WechatLoginManager() {
    }
    // ####################################################

    public WechatResultListener getLoginResultListener() {
        return loginResultListener;
    }

    public void login(String scope, final String state, WechatResultListener loginResultListener) {
        this.loginResultListener = loginResultListener;
        // WechatBaseEntryActivity reports through WechatManager's listener, so the login's
        // listener is put there, as WechatManager's own login does.
        WechatManager.getInstance().resultListener = loginResultListener;

        final SendAuth.Req req = new SendAuth.Req();
        req.scope = scope;
        req.state = state;
        // wxAPI is set only by regToWx.
        this.wxAPI.sendReq(req);
    }

}
