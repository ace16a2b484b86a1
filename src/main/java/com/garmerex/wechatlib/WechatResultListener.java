/*
 * Callbacks through which login and share outcomes reach the caller.
 */
package com.garmerex.wechatlib;

public interface WechatResultListener {
    void onSuccess();

    void onSuccess(WechatLoginResult loginResult);

    void onCancel();

    void onError(int errorCode, String errorMsg);
}
