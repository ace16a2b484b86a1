/*
 * Routes notification clicks to one registered listener. When no listener is registered yet, it
 * holds the latest click and replays it on registration. It also turns a launch intent's payload
 * into a "JPushData" JSON extra, restarts the main activity with it, and offers helpers to check
 * and open the app's notification settings. The listener, the held click and its kind are shared
 * state on one process-wide instance, so the order of registration and clicks decides whether a
 * click is delivered at once or later.
 */
package com.garmerex.common.push;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.NotificationManagerCompat;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class PushMessageManager {
    public static String TAG = "PushMessageManager";
    /**
     * Only one listener is kept; registering another replaces it.
     */
    private PushMessageListener pushMessageListener;
    /**
     * Holds at most one undelivered click; a second click before registration overwrites the
     * first.
     */
    private JSONObject data;
    // True when the stored click came from a message notification.
    private boolean isMessageData;
    private final static String KEY_MSGID = "msg_id";
    private final static String KEY_WHICH_PUSH_SDK = "rom_type";
    private final static String KEY_TITLE = "n_title";
    private final static String KEY_CONTENT = "n_content";
    private final static String KEY_EXTRAS = "n_extras";

    public static PushMessageManager getInstance() {
        // The holder class is initialised on first use, so the instance is created lazily and only
        // once.
        return PushMessageManagerInstance.Instance;
    }

    private static class PushMessageManagerInstance {
        static PushMessageManager Instance = new PushMessageManager();
    }

    private PushMessageManager() {
    }

    public void registerClickNotificationListener(PushMessageListener pushMessageListener) {
        Log.w(TAG, "registerClickNotificationListener");
        this.pushMessageListener = pushMessageListener;
        // Replays a click stored while no listener was set, as the kind it came as, then drops it
        // so it is delivered once.
        if (this.data != null) {
            Log.i(TAG, "registerClickNotificationListener this.data != null");
            if (this.isMessageData) {
                this.pushMessageListener.onClickMessageNotification(this.data);
            } else {
                this.pushMessageListener.onClickNotification(this.data);
            }
            Log.i(TAG, "registerClickNotificationListener after this.pushMessageListener.onClickNotification, clear this.data");
            this.data = null;
        }
    }

    /**
     * With a listener present, the click goes straight to it and any held click is discarded.
     * Otherwise the click is held as a plain notification click.
     */
    public void onClickNotification(JSONObject data) {
        Log.w(TAG, "onClickNotification");
        if (this.pushMessageListener != null) {
            Log.w(TAG, "onClickNotification pushMessageListener != null");
            this.pushMessageListener.onClickNotification(data);
            Log.i(TAG, "onClickNotification after this.pushMessageListener.onClickNotification, clear this.data");
            this.data = null;
        } else {
            Log.w(TAG, "onClickNotification this.data = data");
            this.data = data;
            this.isMessageData = false;
        }
    }
    /**
     * With no listener, the click is held and marked as a message click, so registration replays
     * it through onClickMessageNotification.
     */
    public void onClickMessageNotification(JSONObject data) {
        Log.w(TAG, "onClickMessageNotification");
        if (this.pushMessageListener != null) {
            Log.w(TAG, "onClickMessageNotification pushMessageListener != null");
            this.pushMessageListener.onClickMessageNotification(data);
        } else {
            Log.w(TAG, "onClickMessageNotification this.data = data");
            this.data = data;
            this.isMessageData = true;
        }
    }
    /**
     * Reads the click payload from the intent, repackages it, hands it to the main activity and
     * then finishes this activity. With no payload it returns without starting or finishing
     * anything.
     */
    public void parseJPushDataAndJumpToMainActivity(Activity activity, Class<?> mainActivityClz) {
        Log.d(TAG, "getJPushData 用户点击打开了通知");
        // Read only for logging.
        String jMessageData = activity.getIntent().getStringExtra("JMessageData");
        Log.w(TAG, "getJPushData jessageData =" + jMessageData);
        String payload = null;
        // The intent's data URI string takes precedence; the "JMessageExtra" extra is the
        // fallback.
        if (activity.getIntent().getData() != null) {
            payload = activity.getIntent().getData().toString();
        }
        Log.w(TAG, "getJPushData data1 =" + payload);
        if (TextUtils.isEmpty(payload) && activity.getIntent().getExtras() != null) {
            payload = activity.getIntent().getExtras().getString("JMessageExtra");
        }
        Log.w(TAG, "getJPushData data2 =" + payload);
        if (TextUtils.isEmpty(payload)) {
            return;
        }
        JSONObject jPushData = null;
        try {
            JSONObject notificationData = new JSONObject(payload);
            String messageId = notificationData.optString(KEY_MSGID);
            // Narrowed to a byte, so values outside -128 to 127 wrap; for example, 200 becomes
            // -56.
            byte romType = (byte) notificationData.optInt(KEY_WHICH_PUSH_SDK);
            String title = notificationData.optString(KEY_TITLE);
            String content = notificationData.optString(KEY_CONTENT);
            String extrasStr = notificationData.optString(KEY_EXTRAS);
            jPushData = new JSONObject();
            JSONObject customData = new JSONObject();
            jPushData.put("extras", customData);
            customData.put("title", title);
            customData.put("content", content);
            customData.put("messageId", messageId);
            customData.put("romType", romType);
            // A missing or non-JSON n_extras makes this throw. Because jPushData is already
            // filled, the activity still receives title, content, messageId and romType, just
            // without extra keys.
            JSONObject customExtra = new JSONObject(extrasStr);
            Iterator<String> it = customExtra.keys();
            while (it.hasNext()) {
                try {
                    String key = it.next();
                    // Extra keys are put after the fixed fields, so an extras key such as "title"
                    // replaces the parsed title. Every value is copied as a string.
                    customData.put(key, customExtra.optString(key));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            Log.w(TAG, "handleOpenClick JPushData =" + jPushData.toString());
        } catch (JSONException e) {
            Log.w(TAG, "parse notification error");
        }
        // Reached even when the payload was not JSON; in that case jPushData is null and the
        // intent carries no "JPushData" extra.
        Intent intent = new Intent(activity, mainActivityClz);
        if (jPushData != null) {
            intent.putExtra("JPushData", jPushData.toString());
        }
        // If the main activity is already in the task, the activities above it are cleared and
        // that instance receives the intent instead of a new one being created.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        activity.startActivity(intent);
        activity.finish();
    }

    public static boolean checkNotifyIsOpen(Context context) {
        return NotificationManagerCompat.from(context).areNotificationsEnabled();
    }

    /**
     * Opens the app's notification settings page. If starting it throws, the app details page
     * opens instead, and a failure there is not caught.
     */
    public static void openSettingActivity(Context context) {
        try {
            Intent intent = new Intent();
            intent.setAction(android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            intent.putExtra(android.provider.Settings.EXTRA_APP_PACKAGE, context.getPackageName());
            intent.putExtra(android.provider.Settings.EXTRA_CHANNEL_ID, context.getApplicationInfo().uid);
            intent.putExtra("app_package", context.getPackageName());
            intent.putExtra("app_uid", context.getApplicationInfo().uid);
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
            // 回退到应用详情设置页
            Intent intent = new Intent();
            intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.fromParts("package", context.getPackageName(), null));
            context.startActivity(intent);
        }
    }
}
