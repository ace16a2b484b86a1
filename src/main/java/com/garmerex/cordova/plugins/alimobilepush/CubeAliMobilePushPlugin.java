/*
 * Exposes push-related device actions to Cordova JavaScript: reporting the push device id from
 * MobilePushManager, clearing the app's notifications, and setting a launcher badge count. execute
 * routes each action string to one method. Only coolMethod and getDeviceId send a result back;
 * clearNotifications and setBadge run and return true without touching the callback. Badge setting
 * picks a strategy from Build.MANUFACTURER, and both vendor helpers catch and print their own
 * exceptions, so a failure there never reaches the caller.
 */
package com.garmerex.cordova.plugins.alimobilepush;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import com.garmerex.alipush.MobilePushManager;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

import java.util.List;

public class CubeAliMobilePushPlugin extends CordovaPlugin {

    // 根据action分发到对应的插件方法
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        // Returning true claims the action; an unknown action falls through to false, which
        // Cordova reports to JS as an invalid action.
        if (action.equals("coolMethod")) {
            String message = args.getString(0);
            this.coolMethod(message, callbackContext);
            return true;
        } else if (action.equals("getDeviceId")) {
            this.getDeviceId(callbackContext);
            return true;
        } else if (action.equals("clearNotifications")) {
            this.clearNotifications();
            return true;
        } else if (action.equals("setBadge")) {
            // getInt throws JSONException when the first argument is missing or not numeric, and
            // that exception propagates out of execute.
            int badgeNum = args.getInt(0);
            this.setBadge(badgeNum);
            return true;
        }
        return false;
    }

    private void coolMethod(String message, CallbackContext callbackContext) {
        if (message != null && message.length() > 0) {
            callbackContext.success(message);
        } else {
            callbackContext.error("Expected one non-empty string argument.");
        }
    }

    //获取deviceId
    public void getDeviceId(CallbackContext callbackContext) {
        String deviceId = MobilePushManager.getInstance().getDeviceId();

        callbackContext.success(deviceId);
    }
    //清除所有通知
    public void clearNotifications() {
        NotificationManager notificationManager = (NotificationManager)cordova.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        // cancelAll removes every notification this app has posted, including the id-1 badge
        // notification posted by setXiaoMiBadgeNum.
        notificationManager.cancelAll();
    }
    //设置角标
    public void setBadge(int num) {
        // Xiaomi badges are set only while the app is not in the foreground, Huawei badges are set
        // regardless, and any other manufacturer is ignored. The match is case-insensitive, so
        // "Xiaomi" and "XIAOMI" both qualify.
        if (Build.MANUFACTURER.equalsIgnoreCase("xiaomi") && !isForeground(cordova.getContext())) {
            setXiaoMiBadgeNum(cordova.getContext(), num);
        } else if (Build.MANUFACTURER.equalsIgnoreCase("huawei")) {
            setHuaWeiBadgeNum(cordova.getContext(), num);
        }
    }
    //判断程序是否在前台运行
    public static boolean isForeground( Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

        // Only the most recent task is requested; the app counts as foreground when that task's
        // top activity belongs to this package.
        List<ActivityManager.RunningTaskInfo> tasks = activityManager.getRunningTasks(1);
        ComponentName topActivity = tasks.get(0).topActivity;
        String currentPackageName = topActivity.getPackageName();
        return !TextUtils.isEmpty(currentPackageName) && currentPackageName.equals(context.getPackageName());
    }
    //小米手机设置角标
    public void setXiaoMiBadgeNum(Context context, int badge) {
        try {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // For a badge of 3 the text reads 您有3条未读消息.
            String content = "您有" + badge + "条未读消息";

            //适配8.0的通道
            NotificationChannel channel = new NotificationChannel("default", "默认通知", NotificationManager.IMPORTANCE_HIGH);
            channel.setShowBadge(true);
            // Creating a channel whose id already exists does not add a second one, so repeated
            // calls reuse the "default" channel.
            notificationManager.createNotificationChannel(channel);

            Notification notification = new NotificationCompat.Builder(context,"default")
                    .setContentTitle("消息提示")
                    .setContentText(content)
                    .setWhen(System.currentTimeMillis())
                    .setAutoCancel(true)
                    .setChannelId("default")
                    .setNumber(badge)//角标数
                    .setBadgeIconType(NotificationCompat.BADGE_ICON_SMALL)//角标样式：小图标
                    .build();

            // Cancelling id 1 and then notifying with the same id keeps a single badge
            // notification in the tray instead of stacking one per call.
            notificationManager.cancel(1);
            //角标设置
            Object miuiNotification = notification.getClass().getDeclaredField("extraNotification").get(notification);
            // The reflective lookup of extraNotification and setMessageCount succeeds only on
            // builds that provide those members. Elsewhere it throws, the catch prints the
            // exception, and the notify call below is skipped, so no notification is posted.
            miuiNotification.getClass().getDeclaredMethod("setMessageCount", int.class).invoke(miuiNotification, badge);

            notificationManager.notify(1,notification);//发通知
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    //华为手机设置角标
    public void setHuaWeiBadgeNum(Context context, int badge) {
        try {
            Bundle extras = new Bundle();
            // The launcher provider reads these three keys: the badge goes on the app's MainActivity.
            extras.putString("package", context.getPackageName());
            extras.putString("class", context.getPackageName() + ".MainActivity");
            extras.putInt("badgenumber", badge);
            // The badge request is a content-provider call to the launcher settings URI with
            // method change_badge. The null is the unused string argument, and the Bundle carries
            // the package, class and count.
            context.getContentResolver().call(Uri.parse("content://com.huawei.android.launcher.settings/badge/"), "change_badge", null, extras);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
