package com.alibaba.sdk.android.push.noonesdk;

import android.content.Context;

import com.alibaba.sdk.android.push.CloudPushService;

/**
 * Stand-in for the Aliyun push SDK's PushServiceFactory (the SDK is not served by any reachable
 * registry): init makes the cloud push service for the application's context, which
 * getCloudPushService returns (null before init). The service keeps its device id in the app's
 * preferences, so it stays the same across inits.
 */
public class PushServiceFactory {
    private static CloudPushService cloudPushService;

    public static synchronized void init(Context context) {
        cloudPushService = new CloudPushService(context);
    }

    public static synchronized CloudPushService getCloudPushService() {
        return cloudPushService;
    }
}
