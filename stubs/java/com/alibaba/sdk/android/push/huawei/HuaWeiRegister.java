package com.alibaba.sdk.android.push.huawei;

import android.app.Application;
import android.util.Log;

/**
 * Stand-in for the Aliyun push SDK's Huawei channel registration (the SDK and Huawei's push
 * service are not available here): it only records the request in the log.
 */
public class HuaWeiRegister {
    private static final String TAG = "HuaWeiRegister";

    public static void register(Application application) {
        Log.i(TAG, "Huawei push channel requested for " + application.getPackageName() + ", no Huawei push service on this device");
    }
}
