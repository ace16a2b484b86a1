package com.alibaba.sdk.android.push.register;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the Aliyun push SDK's Xiaomi channel registration (the SDK and Xiaomi's push
 * service are not available here): it only records the request in the log.
 */
public class MiPushRegister {
    private static final String TAG = "MiPushRegister";

    public static void register(Context context, String xiaomiId, String xiaomiKey) {
        Log.i(TAG, "Xiaomi push channel requested for app id " + xiaomiId + ", no Xiaomi push service on this device");
    }
}
