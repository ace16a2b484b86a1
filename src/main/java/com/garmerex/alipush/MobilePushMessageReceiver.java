package com.garmerex.alipush;

import android.content.Context;
import android.util.Log;

import com.alibaba.sdk.android.push.MessageReceiver;

import org.json.JSONObject;

/**
 * The push SDK's receiver. A notification opened on the SDK's own channel reaches MainActivity by
 * the broadcast its receiver listens for while it is started, else by starting it with the data.
 */
public class MobilePushMessageReceiver extends MessageReceiver {
    public static String TAG = MobilePushMessageReceiver.class.getSimpleName();

    @Override
    protected void onNotificationOpened(Context context, String title, String summary, String extraMap) {
        Log.d(TAG, "onNotificationOpened, title: " + title + ", summary: " + summary + ", extraMap: " + extraMap);
        JSONObject extras = null;
        try {
            extras = new JSONObject(extraMap);
        } catch (Exception e) {
            Log.w(TAG, "parse extraMap error " + e);
        }
        MobilePushManager mobilePushManager = MobilePushManager.getInstance();
        if (mobilePushManager.isMainActivityIsStarted()) {
            mobilePushManager.sendBroadCastWithPushData(context, title, summary, extras);
        } else {
            mobilePushManager.parsePushDataAndSetToIntent(title, summary, extras);
        }
    }
}
