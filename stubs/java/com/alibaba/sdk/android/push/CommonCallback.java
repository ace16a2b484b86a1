package com.alibaba.sdk.android.push;

/**
 * Stand-in for the Aliyun push SDK's CommonCallback (the SDK is not served by any reachable
 * registry): the answer to a push service request.
 */
public interface CommonCallback {
    void onSuccess(String response);

    void onFailed(String errorCode, String errorMessage);
}
