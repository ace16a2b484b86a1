package com.garmerex.malimalihome.host;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Bundle;

import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;

import org.robolectric.util.ReflectionHelpers;

import java.util.Locale;
import java.util.UUID;

/**
 * Stand-in for the WeChat app (com.tencent.mm): installed with the certificate that the WeChat SDK
 * checks, it answers each request the SDK sends it as WeChat does, with the SDK's own response
 * message to the sending app's .wxapi.WXEntryActivity: an auth request gets a new code with the
 * request's state and the phone's country and language, a share gets success.
 */
public class WechatStandIn {

    public static final String PACKAGE = "com.tencent.mm";

    /** Installs WeChat, signed with the certificate the SDK compares (WXApiImplComm.WX_APP_SIGNATURE). */
    public static void install(Context context) {
        PackageInfo wechat = new PackageInfo();
        wechat.packageName = PACKAGE;
        wechat.signatures = new Signature[]{new Signature(ReflectionHelpers.<String>getStaticField(
                ReflectionHelpers.loadClass(MMessageActV2.class.getClassLoader(),
                        "com.tencent.mm.opensdk.openapi.WXApiImplComm"), "WX_APP_SIGNATURE"))};
        shadowOf(context.getPackageManager()).installPackage(wechat);
    }

    /** WeChat receives a request the SDK started it with, and answers it. */
    public static void answer(Context context, Intent sent) {
        Bundle request = sent.getExtras();
        BaseResp resp;
        if (request.getInt("_wxapi_command_type") == ConstantsAPI.COMMAND_SENDAUTH) {
            SendAuth.Req auth = new SendAuth.Req(request);
            SendAuth.Resp signedIn = new SendAuth.Resp();
            signedIn.code = UUID.randomUUID().toString().replace("-", "");
            signedIn.state = auth.state;
            signedIn.country = Locale.getDefault().getCountry();
            signedIn.lang = Locale.getDefault().toString();
            signedIn.transaction = auth.transaction;
            resp = signedIn;
        } else {
            resp = new SendMessageToWX.Resp();
            resp.transaction = new SendMessageToWX.Req(request).transaction;
        }
        reply(context, sent, resp);
    }

    /** WeChat's response message, sent to the requesting app's WXEntryActivity. */
    public static void reply(Context context, Intent sent, BaseResp resp) {
        Bundle bundle = new Bundle();
        resp.toBundle(bundle);
        bundle.putString(ConstantsAPI.Token.WX_TOKEN_KEY, ConstantsAPI.Token.WX_TOKEN_VALUE_MSG);
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = sent.getStringExtra(ConstantsAPI.APP_PACKAGE);
        args.content = "weixin://sendresp";
        args.bundle = bundle;
        MMessageActV2.send(new ContextWrapper(context.getApplicationContext()) {
            @Override
            public String getPackageName() {
                return PACKAGE;
            }
        }, args);
    }
}
