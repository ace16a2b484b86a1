/*
 * Keeps the Alibaba cloud push state in one process-wide instance, including the application
 * context and the MainActivity class. It turns a notification's title, body and extras into one
 * JSON object and hands it to MainActivity as a "MobilePushData" string in one of three ways. It
 * can start the activity with that intent extra. It can broadcast the onNotificationOpened action
 * inside the app. Or the receiver from registerBroadcastReceiver copies a received broadcast into
 * the running activity's intent. initCloudChannel has to run first, because later calls read the
 * context, class and push service it sets up.
 */
package com.garmerex.alipush;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.util.Log;

import com.alibaba.sdk.android.push.CommonCallback;
import com.alibaba.sdk.android.push.noonesdk.PushServiceFactory;

import java.util.Iterator;

import org.json.JSONObject;

@SuppressLint("StaticFieldLeak")
public class MobilePushManager {
  public static String TAG = MobilePushManager.class.getSimpleName();

  /**
   * Set by initCloudChannel or setContext; parsePushDataAndSetToIntent and
   * createNotificationChannel use it, so one of those must run first.
   */
  private Context context;
  /**
   * Set by initCloudChannel; read by getMainActivityClass and parsePushDataAndSetToIntent to build
   * the launch intent.
   */
  private Class mainActivityClass;
  /**
   * While non-null, it is handed straight to a listener passed to
   * registerClickNotificationListener.
   */
  private JSONObject data;
  private PushMessageListener pushMessageListener;
  Activity currentActivity;
  /**
   * The startup initializer sets this true when MainActivity starts and false when its receiver is
   * removed on destroy.
   */
  private boolean mainActivityIsStarted = false;

  //MainActivity的broadcastReceiver注册完成后回调一次，随后被重置
  private AfterRegisterNotificationBroadcastReceiverListener broadcastReceiverRegisterListener = null;
  public Activity getCurrentActivity() {
    return currentActivity;
  }
  public void setCurrentActivity(Activity currentActivity) {
    this.currentActivity = currentActivity;
  }

  public void setContext(Context context) {
    this.context = context;
  }

  public boolean isMainActivityIsStarted() {
    return mainActivityIsStarted;
  }

  public void setMainActivityIsStarted(boolean mainActivityIsStarted) {
    this.mainActivityIsStarted = mainActivityIsStarted;
  }


  public AfterRegisterNotificationBroadcastReceiverListener getBroadcastReceiverRegisterListener() {
    return broadcastReceiverRegisterListener;
  }

  public void setBroadcastReceiverRegisterListener(AfterRegisterNotificationBroadcastReceiverListener broadcastReceiverRegisterListener) {
    this.broadcastReceiverRegisterListener = broadcastReceiverRegisterListener;
  }

  /**
   * Holder-class idiom: INSTANCE is created on the first getInstance call, when the JVM
   * initializes the nested class, which is thread-safe without locking.
   */
  public static MobilePushManager getInstance() {
    return MobilePushManagerInstance.INSTANCE;
  }

  private MobilePushManager() {}

  private static class MobilePushManagerInstance {
    static MobilePushManager INSTANCE = new MobilePushManager();
  }

  public Class getMainActivityClass() {
    return mainActivityClass;
  }

  /**
   * PushServiceFactory.init must come before getCloudPushService. register reports its result
   * asynchronously, and both callbacks only log. The third-party listener runs right after the
   * call, without waiting for that result; a null listener is skipped.
   */
  public void initCloudChannel(Application context, Class mainActivityClass, RegisterThirdPartyPlatformListener registerThirdPartyPlatformListener) {
    this.context = context;
    this.mainActivityClass = mainActivityClass;
    PushServiceFactory.init(context);
    PushServiceFactory.getCloudPushService().register(context, new CommonCallback() {
      @Override
      public void onSuccess(String response) {
        Log.d(TAG, "MobilePushManager init cloudchannel success");
      }
      @Override
      public void onFailed(String errorCode, String errorMessage) {
        Log.d(TAG, "MobilePushManager init cloudchannel failed -- errorcode:" + errorCode + " -- errorMessage:" + errorMessage);

      }
    });
    if(registerThirdPartyPlatformListener!=null)
      registerThirdPartyPlatformListener.onRegisterPlatforms();
  }

  /**
   * Replaces any earlier listener. If click data is already held, it is delivered at once, so a
   * listener registered after the click still gets it.
   */
  public void registerClickNotificationListener(PushMessageListener pushMessageListener) {
    Log.w(TAG, "registerClickNotificationListener");
    this.pushMessageListener = pushMessageListener;
    if (this.data != null) {
      Log.i(TAG, "registerClickNotificationListener this.data != null");
      this.pushMessageListener.onClickNotification(this.data);
    }
  }

  /**
   * Reads the id from the cloud push service, so initCloudChannel must have run.
   */
  public String getDeviceId() {
    return PushServiceFactory.getCloudPushService().getDeviceId();
  }

  /**
   * Nests everything under an "extras" key: title "Hi", body "Sale" and extras {"id":7} give
   * {"extras":{"title":"Hi","content":"Sale","id":7}}. Extras keys named title or content
   * overwrite those two fields, because they are copied last.
   */
  public JSONObject parsePushData(String title, String body, JSONObject extras) {
    JSONObject data = new JSONObject();
    try {
        JSONObject mobilePushExtras = new JSONObject();
        // The inner object is attached before it is filled; put stores the object itself, so the
        // later puts still show up in data.
        data.put("extras", mobilePushExtras);
        mobilePushExtras.put("title", title);
        mobilePushExtras.put("content", body);
        Iterator<String> iterator = extras.keys();
        while(iterator.hasNext()){
          String key = iterator.next();
          Object value = extras.get(key);
          mobilePushExtras.put(key, value);
        }
        Log.d(TAG, "MobilePushManager parse notification json:" + data.toString());
      } catch (Exception e) {
        Log.w(TAG, "-------MobilePushManager parse notification error");
      }
      return data;
  }
  //将推送数据转为json字符串放在intent里，并跳转到指定的Activity
  public void jumpToMainActivityWithPushData(Context context, Class activityClass, JSONObject data) {
    Log.w(TAG, "-------MobilePushManager activityClass = " + activityClass);
    Intent mainActivityIntent = new Intent(context, activityClass);
    mainActivityIntent.putExtra("MobilePushData", data.toString());
    // SINGLE_TOP with CLEAR_TOP reuses a running target: activities above it are closed, and it
    // receives the intent through onNewIntent instead of being created again.
    mainActivityIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
    context.startActivity(mainActivityIntent);
    // When called from an Activity, that Activity is finished after the start, so it does not stay
    // below the target.
    if (context instanceof Activity) {
      ((Activity) context).finish();
    }
  }
  public void parsePushDataAndJumpToMainActivity(Context context, Class activityClass, String title, String body, JSONObject extras) {
    JSONObject pushData = parsePushData(title, body, extras);
    jumpToMainActivityWithPushData(context,activityClass,pushData);
  }
  /**
   * Reaches a MainActivity that is already running instead of starting one: the action matches the
   * receiver from registerBroadcastReceiver, and setPackage keeps the broadcast inside this app.
   */
  public void sendBroadCastWithPushData(Context context, String title, String body, JSONObject extras){
    Log.w(TAG, "MobilePushManager sendBroadCastWithPushData ");
    JSONObject data = parsePushData(title, body, extras);
    Intent broadCastIntent = new Intent("android.intent.action.onNotificationOpened");
    broadCastIntent.setPackage(context.getPackageName());
    broadCastIntent.putExtra("MobilePushData", data.toString());
    context.sendBroadcast(broadCastIntent);
  }
  /**
   * Uses the stored context and mainActivityClass, so initCloudChannel must have run; unlike
   * jumpToMainActivityWithPushData, it finishes nothing.
   */
  public void parsePushDataAndSetToIntent(String title, String body, JSONObject extras) {
    JSONObject data = parsePushData(title, body, extras);
    Intent mainActivityIntent = new Intent(context, mainActivityClass);

    mainActivityIntent.putExtra("MobilePushData", data.toString());
    // the stored context is the application, which starts an activity only in a new task
    mainActivityIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
    context.startActivity(mainActivityIntent);
  }

  public void setBadge() {
  }

  /**
   * A null or empty name or description falls back to the defaults. The channel id is fixed at
   * "1", so every call configures the same channel.
   */
  public void createNotificationChannel(String channelName, String channelDescription) {
    if (channelName == null || channelName.equals("")) {
      channelName = "CubeChannel";
    }
    if (channelDescription == null || channelDescription.equals("")) {
      channelDescription = "立方科技推送";
    }

    NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    NotificationChannel mChannel = null;

    // IMPORTANCE_HIGH lets this channel's notifications make sound and show as heads-up.
    int importance = NotificationManager.IMPORTANCE_HIGH;
    mChannel = new NotificationChannel(
            "1",
            channelName,
            importance);

    mChannel.setDescription(channelDescription);
    mChannel.enableLights(true);
    mChannel.setLightColor(Color.RED);
    mChannel.enableVibration(true);
    // The pattern alternates off and on durations in milliseconds, starting with a delay: wait
    // 100, vibrate 200, pause 300, vibrate 400 and so on, 2,800 ms in total.
    mChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});

    notificationManager.createNotificationChannel(mChannel);
  }

  /**
   * The receiver writes the incoming data into mainActivity's own intent, so the listener reads it
   * from there just as it reads launch data. The receiver is registered on the activity and
   * returned, so the caller can unregister it.
   */
  public BroadcastReceiver registerBroadcastReceiver(Activity mainActivity, HandleNotificationListener handleNotificationListener){
    Log.w(TAG, "MobilePushManager registerBroadcastReceiver ");
    // 定义接收通知广播的BroadcastReceiver
    BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        String mobilePushData = intent.getStringExtra("MobilePushData");
        Log.w(TAG, "mainActivity receive broadcastReceiver mobilePushData = " + mobilePushData);
        // Overwrites any earlier value not yet consumed; a broadcast without the extra stores
        // null.
        mainActivity.getIntent().putExtra("MobilePushData",mobilePushData);
        if(handleNotificationListener!=null){
          handleNotificationListener.processNotification();
        }
      }
    };

    //注册接收消息回调广播
    mainActivity.registerReceiver(broadcastReceiver, new IntentFilter("android.intent.action.onNotificationOpened"),Context.RECEIVER_NOT_EXPORTED);
    return broadcastReceiver;
  }
}
