package com.alibaba.sdk.android.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Stand-in for the Aliyun push SDK's MessageReceiver (the SDK is not served by any reachable
 * registry): the app's receiver of the push service's broadcasts. When a notification of the push
 * channel is opened, the service sends "com.alibaba.push2.action.NOTIFICATION_OPENED" with the
 * notification's "title", "summary" and "extraMap" (a JSON object), which are handed to
 * onNotificationOpened.
 */
public abstract class MessageReceiver extends BroadcastReceiver {
    public static final String ACTION_NOTIFICATION_OPENED = "com.alibaba.push2.action.NOTIFICATION_OPENED";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (ACTION_NOTIFICATION_OPENED.equals(intent.getAction())) {
            onNotificationOpened(context, intent.getStringExtra(AndroidPopupActivity.KEY_TITLE),
                    intent.getStringExtra(AndroidPopupActivity.KEY_SUMMARY),
                    intent.getStringExtra(AndroidPopupActivity.KEY_EXTRA_MAP));
        }
    }

    protected abstract void onNotificationOpened(Context context, String title, String summary, String extraMap);
}
