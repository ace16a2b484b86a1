package com.alibaba.sdk.android.push;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.util.UUID;

/**
 * Stand-in for the Aliyun push SDK's cloud push service (the SDK is not served by any reachable
 * registry). There is no push server here: register answers onSuccess on the main thread, and the
 * device id is made once for this install and kept in the app's preferences.
 */
public class CloudPushService {
    private static final String PREFS = "alibaba_push_stand_in";
    private static final String KEY_DEVICE_ID = "deviceId";

    private final Context context;

    public CloudPushService(Context context) {
        this.context = context.getApplicationContext();
    }

    public void register(Context context, CommonCallback callback) {
        final String deviceId = getDeviceId();
        new Handler(Looper.getMainLooper()).post(() -> callback.onSuccess(deviceId));
    }

    public synchronized String getDeviceId() {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String deviceId = prefs.getString(KEY_DEVICE_ID, null);
        if (deviceId == null) {
            deviceId = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString(KEY_DEVICE_ID, deviceId).apply();
        }
        return deviceId;
    }
}
