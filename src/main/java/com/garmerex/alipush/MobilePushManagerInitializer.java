/*
 * An androidx.startup initializer builds the push manager at app start. It resolves the package's
 * MainActivity by reflection and initializes the cloud channel. Inside that call, it reads
 * manifest meta-data to create the notification channel and register the Xiaomi and Huawei
 * channels. It then watches activity lifecycles. When MainActivity is created, it asks for
 * notification permission and registers a notification-opened receiver. It fires the one-shot
 * register listener and forwards any push data in the launch intent to PushMessageManager. On
 * destroy, it unregisters that receiver again.
 */
package com.garmerex.alipush;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.startup.Initializer;

import com.alibaba.sdk.android.push.huawei.HuaWeiRegister;
import com.alibaba.sdk.android.push.register.MiPushRegister;
import com.garmerex.common.push.PushMessageManager;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class MobilePushManagerInitializer implements Initializer<MobilePushManager> {

    public static String TAG = "CordovaActivity";


    /**
     * Request code for the POST_NOTIFICATIONS prompt; the result goes to the activity's
     * onRequestPermissionsResult, which this class does not handle.
     */
    private static final int REQUEST_CODE_POST_NOTIFICATIONS = 1001;
    /**
     * Assigned in create before initCloudChannel, because registerChannel runs inside that call
     * and passes it to the vendor registrations.
     */
    private Application application;
    // the notification-opened receiver of each MainActivity, unregistered when it is destroyed
    private final Map<Activity, BroadcastReceiver> receivers = new HashMap<>();

    /**
     * androidx.startup calls this at app start and keeps the returned singleton as this
     * initializer's result.
     */
    @NonNull
    @Override
    public MobilePushManager create(@NonNull Context context) {
        System.out.println("MobilePushManagerInitializer create ......");
        MobilePushManager mobilePushManager = MobilePushManager.getInstance();

        application = (Application) context.getApplicationContext();
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        Class mainActivityClass = null;
        // 在这里创建 Class 对象
        System.out.println("application.getPackageName()+mainActivity =" + application.getPackageName() + ".MainActivity");
        try {
            // Class.forName with initialize true loads, for example, com.example.app.MainActivity.
            // If that class is missing, the exception is only printed and a null class is passed
            // on.
            mainActivityClass = Class.forName(application.getPackageName() + ".MainActivity", true, cl);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        //初始化阿里云通道，并注册三方平台通道
        mobilePushManager.initCloudChannel(application, mainActivityClass, new RegisterThirdPartyPlatformListener() {
            @Override
            public void onRegisterPlatforms() {
                // Runs synchronously inside initCloudChannel, right after the cloud registration
                // request, with the context handed to create.
                registerChannel(context);
            }
        });
        // These callbacks run for every activity in the app; each branch filters on the local
        // class name.
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                System.out.println("activity.getLocalClassName() = " + activity.getLocalClassName());
                // getLocalClassName drops the app package, so com.example.app.MainActivity
                // matches, while com.example.app.ui.MainActivity, giving "ui.MainActivity", does
                // not.
                if ("MainActivity".equals(activity.getLocalClassName())) {
                    requestNotificationPermission(activity);
                    System.out.println("before MobilePushManager.getInstance().registerBroadcastReceiver ");

                    // The receiver is registered before the one-shot listener fires, so a
                    // broadcast that the listener triggers is already received; its callback
                    // forwards the data the receiver put into the intent.
                    receivers.put(activity, MobilePushManager.getInstance().registerBroadcastReceiver(activity, new HandleNotificationListener() {
                        @Override
                        public void processNotification() {
                            Log.w(TAG, "in registerBroadcastReceiver processNotification callback");
                            handleOpenClick(activity);
                        }
                    }));
                    // Fires at most once for each listener set, since it is cleared right after; a
                    // listener set while MainActivity already exists waits for the next creation.
                    if (MobilePushManager.getInstance().getBroadcastReceiverRegisterListener()!=null){
                        MobilePushManager.getInstance().getBroadcastReceiverRegisterListener().registered();
                        MobilePushManager.getInstance().setBroadcastReceiverRegisterListener(null);
                    }
                    //处理启动MainActivity的intent中携带的通知数据
                    handleOpenClick(activity);
                }
            }
            @Override
            public void onActivityStarted(Activity activity) {
                if ("MainActivity".equals(activity.getLocalClassName())) {
                    // The data is only logged here and not removed; consuming it is left to
                    // handleOpenClick.
                    mobilePushManager.setMainActivityIsStarted(true);
                    String mobilePushData = activity.getIntent().getStringExtra("MobilePushData");

                    Log.w(TAG, "MainActivity onActivityStarted MobilePushData =" + mobilePushData);
                }
            }
            @Override
            public void onActivityResumed(Activity activity) {

            }

            @Override
            public void onActivityPaused(Activity activity) {

            }

            @Override
            public void onActivityStopped(Activity activity) {

            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                // remove returns null for activities without a receiver, so only MainActivity
                // instances are unregistered and dropped from the map, which otherwise keeps them
                // referenced.
                BroadcastReceiver receiver = receivers.remove(activity);
                if (receiver != null) {
                    activity.unregisterReceiver(receiver);
                    // with no receiver left, an opened notification starts MainActivity again
                    mobilePushManager.setMainActivityIsStarted(false);
                }
            }
        });
        return mobilePushManager;
    }

    @NonNull
    @Override
    public List<Class<? extends Initializer<?>>> dependencies() {
        return Collections.emptyList();
    }

    //下方是三方平台通道注册
    private void registerChannel(Context context) {
        // Reads manifest meta-data, creates the notification channel, and registers each vendor
        // channel only when its id is a real value.
        ApplicationInfo info = null;
        try {
            info = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        String xiaomiAppID = info.metaData.getString("xiaomi.appid");
        if (xiaomiAppID != null) {
            // A leading "appid=" is stripped, so "appid=12345" and "12345" both give "12345"; a
            // missing entry becomes empty, which skips registration below.
            xiaomiAppID = xiaomiAppID.replace("appid=", "");
        } else {
            xiaomiAppID = "";
        }
        String xiaomiAppKey = info.metaData.getString("xiaomi.key");
        if (xiaomiAppKey != null) {
            xiaomiAppKey = xiaomiAppKey.replace("key=", "");
        } else {
            xiaomiAppKey = "";
        }

        String huaweiAppID = info.metaData.getString("com.huawei.hms.client.appid");
        String huaweiAppIDValue;
        if (huaweiAppID != null) {
            huaweiAppIDValue = huaweiAppID.replace("appid=", "");
        } else {
            huaweiAppIDValue = "";
        }


        String notificationChannelName = info.metaData.getString("notification.channelname");
        String notificationChannelDescription = info.metaData.getString("notification.channeldesc");

        Log.d(TAG, " xiaomiAppID == " + xiaomiAppID);
        // Only whether the key is set is logged, never the key itself.
        Log.d(TAG, " xiaomiKey == " + (xiaomiAppKey.isEmpty() ? "" : "***"));

        Log.d(TAG, " huaweiAppID == " + huaweiAppID);
        Log.d(TAG, " huaweiAppIDValue == " + huaweiAppIDValue);

        // Created before the vendor registrations; a missing name or description meta-data entry
        // falls back to the defaults in createNotificationChannel.
        MobilePushManager.getInstance().createNotificationChannel(notificationChannelName, notificationChannelDescription);

        //小米
        if (!(xiaomiAppID.equals("") ||
                xiaomiAppID.equals("prod") ||
                xiaomiAppID.equals("test") ||
                xiaomiAppID.equals("undefined"))) {
            // Empty, "prod", "test" and "undefined" count as placeholders, so none of them leads
            // to a Xiaomi registration.
            MiPushRegister.register(application, xiaomiAppID, xiaomiAppKey);
        }

        //华为
        if (!(huaweiAppIDValue.equals("") ||
                huaweiAppIDValue.equals("prod") ||
                huaweiAppIDValue.equals("test") ||
                huaweiAppIDValue.equals("undefined"))) {
            // The Huawei id only decides whether this runs; register itself takes just the
            // application.
            HuaWeiRegister.register(application);
        }
    }
    /**
     * Asks only on Android 13 (TIRAMISU) and later, where POST_NOTIFICATIONS is a runtime
     * permission. It asks again on each MainActivity creation while the permission is not granted.
     */
    private void requestNotificationPermission(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.POST_NOTIFICATIONS)
                    != PackageManager.PERMISSION_GRANTED) {
                Log.d(TAG, "Requesting POST_NOTIFICATIONS permission");
                activity.requestPermissions(
                        new String[]{Manifest.permission.POST_NOTIFICATIONS},
                        REQUEST_CODE_POST_NOTIFICATIONS
                );
            } else {
                Log.d(TAG, "POST_NOTIFICATIONS permission already granted");
            }
        }
    }
    /**
     * Reads the activity's current intent, which holds either launch data or data placed there by
     * the receiver, and removes the data, so that it is forwarded once, not again when the activity
     * is re-created. When that data is not valid JSON, null is still forwarded. When there is no
     * data, nothing is forwarded.
     */
    public static void handleOpenClick(Activity activity) {
        Log.d(TAG, "用户点击打开了通知");

        String mobilePushData = activity.getIntent().getStringExtra("MobilePushData");
        activity.getIntent().removeExtra("MobilePushData");
        Log.w(TAG, "handleOpenClick MobilePushData =" + mobilePushData);
        String pushData = null;
        if(mobilePushData != null)
            pushData = mobilePushData;
        Log.w(TAG, "handleOpenClick pushData =" + pushData);
        if (pushData != null) {
            JSONObject data = null;
            try {
                data = new JSONObject(pushData);
            } catch (Exception e) {
                Log.w(TAG, "parse notification error" + e.toString());
            }
            PushMessageManager.getInstance().onClickNotification(data);
        }
    }
}
