/*
 * Receives WeChat's callbacks and passes each outcome to the listener held by WechatManager. On
 * create or on a new intent, it gets WechatManager's IWXAPI. If there is none, it launches the
 * host package. Otherwise handleIntent routes the call to onReq or onResp. onResp turns the
 * response code into onSuccess, a login result or onError, then finishes, so the activity lives
 * for a single callback.
 */
package com.garmerex.wechatlib;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

public class WechatBaseEntryActivity extends Activity implements IWXAPIEventHandler {

    public static String TAG = "WechatBaseEntryActivity";

    // Wechat IApp
    protected static IWXAPI wxAPI = null;
    protected static String appId = null;

    public final static String PREFS_NAME = "Cordova.Plugin.Cube.Wechat";
    public final static String WXAPPID_PROPERTY_KEY = "wechatappid";
    /**
     * Messages paired with WeChat's response codes in onResp and passed to the listener as
     * errorMsg.
     */
    public final static String ERROR_WECHAT_NOT_INSTALLED = "未安装微信";
    public final static String ERROR_WECHAT_RESPONSE_COMMON = "普通错误";
    public final static String ERROR_WECHAT_RESPONSE_USER_CANCEL = "用户点击取消并返回";
    public final static String ERROR_WECHAT_RESPONSE_SENT_FAILED = "发送失败";
    public final static String ERROR_WECHAT_RESPONSE_AUTH_DENIED = "授权失败";
    public final static String ERROR_WECHAT_RESPONSE_UNSUPPORT = "微信不支持";
    public final static String ERROR_WECHAT_RESPONSE_UNKNOWN = "未知错误";
    public final static String ERROR_SEND_REQUEST_FAILED = "发送请求失败";
    public final static String ERROR_INVALID_PARAMETERS = "参数格式错误";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getWxAPI returns null until an app id has been registered with WechatManager in this
        // process, and without an IWXAPI the callback cannot be parsed.
        IWXAPI  api = WechatManager.getInstance().getWxAPI(this);
        if (api == null) {
            startMainActivity();
        } else {
            api.handleIntent(getIntent(), this);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so that later getIntent calls see this callback and not the
        // one that created the activity.
        setIntent(intent);
        IWXAPI  api = WechatManager.getInstance().getWxAPI(this);
        if (api == null) {
            startMainActivity();
        } else {
            api.handleIntent(intent, this);
        }
    }

    @Override
    public void onResp(BaseResp resp) {
        Log.d(TAG, resp.toString());
        WechatResultListener resultListener = WechatManager.getInstance().getResultListener();
        // With no listener to report to, the response is dropped and the activity closes.
        if (resultListener == null) {
            finish();
            return;
        }
        switch (resp.errCode) {
            case BaseResp.ErrCode.ERR_OK:
                // Only a login response carries a code and state, so it gets a WechatLoginResult;
                // any other success, such as a share, gets the no-argument onSuccess.
                if (resp.getType() == ConstantsAPI.COMMAND_SENDAUTH) {
                    auth(resp);
                } else {
                    resultListener.onSuccess();
                }
                break;
            case BaseResp.ErrCode.ERR_USER_CANCEL:
                resultListener.onError(BaseResp.ErrCode.ERR_USER_CANCEL, ERROR_WECHAT_RESPONSE_USER_CANCEL);
                break;
            case BaseResp.ErrCode.ERR_SENT_FAILED:
                resultListener.onError(BaseResp.ErrCode.ERR_SENT_FAILED, ERROR_WECHAT_RESPONSE_SENT_FAILED);
                break;
            case BaseResp.ErrCode.ERR_AUTH_DENIED:
                resultListener.onError(BaseResp.ErrCode.ERR_AUTH_DENIED, ERROR_WECHAT_RESPONSE_AUTH_DENIED);
                break;
            case BaseResp.ErrCode.ERR_UNSUPPORT:
                resultListener.onError(BaseResp.ErrCode.ERR_UNSUPPORT, ERROR_WECHAT_RESPONSE_UNSUPPORT);
                break;
            case BaseResp.ErrCode.ERR_COMM:
                resultListener.onError(BaseResp.ErrCode.ERR_COMM, ERROR_WECHAT_RESPONSE_COMMON);
                break;
            default:
                // Codes outside the handled set are reported as -99 with the unknown-error
                // message.
                resultListener.onError(-99, ERROR_WECHAT_RESPONSE_UNKNOWN);
                break;
        }
        // Every branch of the switch ends here, so the activity closes after one response.
        finish();
    }

    @Override
    public void onReq(BaseReq req) {
        // Requests started from WeChat are not handled; the activity just closes.
        finish();
    }

    //--------------------------------------------------------------------------
    // LOCAL METHODS
    //--------------------------------------------------------------------------
    /**
     * Starts an activity of the host application's own package in a new task.
     */
    protected void startMainActivity() {
        Intent intent = new Intent();
        // The start goes through the application context, which is not an activity, so the
        // new-task flag is needed.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setPackage(getApplicationContext().getPackageName());
        getApplicationContext().startActivity(intent);
    }

    protected void auth (BaseResp resp) {
        // The cast holds when called from onResp, which calls this only for COMMAND_SENDAUTH
        // responses.
        SendAuth.Resp authResp = (SendAuth.Resp) resp;
        Log.d(TAG, authResp.toString());

        WechatResultListener resultListener = WechatManager.getInstance().getResultListener();
        // Checked again because auth is protected and can be called apart from onResp.
        if (resultListener == null) {
            return;
        }

        WechatLoginResult result = new WechatLoginResult();
        result.setCode(authResp.code);
        result.setState(authResp.state);
        result.setLang(authResp.lang);
        result.setCountry(authResp.country);

        resultListener.onSuccess(result);
    }
}
