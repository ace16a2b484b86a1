/*
 * Robolectric tests drive the push plugins through AppHost, which starts the app, runs plugin
 * actions by name with JSON argument arrays and collects results per callback id. The tests check
 * three things. Start-up must create a notification channel and a stable device id. Badge setting
 * and clearing must act on the system services, depending on the manufacturer ShadowBuild reports
 * and the task ActivityManager shows on top. A notification opened through the push receiver,
 * through the popup activity or on a cold start must reach the onClickNotification callback.
 * Helpers fake the launcher's badge provider, the running task and the opened-notification
 * broadcast.
 */
package com.garmerex.alipush;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;


import androidx.test.platform.app.InstrumentationRegistry;

import com.alibaba.sdk.android.push.MessageReceiver;
import com.garmerex.alipush.activity.ThirdPushPopupActivity;
import com.garmerex.malimalihome.AppHost;
import com.garmerex.malimalihome.MainActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;

import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MobilePushTest {

    /** Plays the Huawei launcher's badge provider. */
    public static class HuaweiLauncher extends ContentProvider {
        /**
         * Extras of the latest change_badge call. The field is static because the test never holds
         * the provider instance Robolectric creates. Nothing here resets it, so it is read only
         * right after this test's own setBadge.
         */
        static Bundle last;

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            // Any other method is ignored; the call returns null either way.
            if ("change_badge".equals(method)) {
                last = extras;
            }
            return null;
        }

        /**
         * The remaining ContentProvider members exist only because the class is abstract; they
         * return empty values.
         */
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri u) { return null; }
        @Override public Uri insert(Uri u, ContentValues v) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void startRegistersThroughPushServiceAndCreatesChannel() throws Exception {
        AppHost host = startApp();
        // Channel "1" must already exist after start-up alone, with the name and high importance
        // checked below.
        NotificationChannel channel = nm(host).getNotificationChannel("1");
        assertNotNull(channel);
        assertEquals("MaliMaliHome", channel.getName().toString());
        assertEquals(NotificationManager.IMPORTANCE_HIGH, channel.getImportance());
        assertTrue(ShadowLog.getLogsForTag(MobilePushManager.TAG).stream()
                .anyMatch(l -> l.msg.contains("init cloudchannel success")));

        // The id must be 32 lowercase hex characters, and a second call must return the same
        // value, so the id is kept rather than made afresh.
        List<AppHost.Result> id = host.exec("CubeAliMobilePushPlugin", "getDeviceId", "[]");
        assertTrue(id.get(0).ok());
        String deviceId = (String) id.get(0).message;
        assertTrue(deviceId, deviceId.matches("[0-9a-f]{32}"));
        assertEquals(deviceId, host.exec("CubeAliMobilePushPlugin", "getDeviceId", "[]").get(0).message);
    }

    @Test
    public void badgesAndClearingActOnNotificationManager() throws Exception {
        AppHost host = startApp();
        NotificationManager nm = nm(host);
        Context context = host.activity();

        // Xiaomi, app on top: no badge notification
        ShadowBuild.setManufacturer("Xiaomi");
        // topTask decides whether the app or the launcher counts as being on top; with the app on
        // top, setBadge with "[3]" posts no notification with id 1.
        topTask(host, context.getPackageName());
        host.exec("CubeAliMobilePushPlugin", "setBadge", "[3]");
        assertNull(shadowOf(nm).getNotification(1));
        // Xiaomi, launcher on top: the badge channel is made; the count itself needs MIUI's Notification
        topTask(host, "com.miui.home");
        host.exec("CubeAliMobilePushPlugin", "setBadge", "[5]");
        // With the launcher on top, only the "default" channel and its badge setting are checked,
        // not the count.
        assertTrue(nm.getNotificationChannel("default").canShowBadge());

        // A notification posted straight to the manager; clearNotifications must cancel it,
        // leaving the shadow's count at 0.
        nm.notify(7, new Notification.Builder(context, "default").setSmallIcon(android.R.drawable.ic_dialog_info).build());
        host.exec("CubeAliMobilePushPlugin", "clearNotifications", "[]");
        assertEquals(0, shadowOf(nm).size());

        // Huawei: the launcher is told the count for the app's launcher activity
        ShadowBuild.setManufacturer("HUAWEI");
        // Registers HuaweiLauncher under the authority the badge code calls, so the "change_badge"
        // extras can be read back from HuaweiLauncher.last.
        Robolectric.setupContentProvider(HuaweiLauncher.class, "com.huawei.android.launcher.settings");
        host.exec("CubeAliMobilePushPlugin", "setBadge", "[4]");
        Bundle sent = HuaweiLauncher.last;
        // The count comes from the "[4]" argument; package and class name the app's launcher
        // activity.
        assertEquals(4, sent.getInt("badgenumber"));
        assertEquals(context.getPackageName(), sent.getString("package"));
        assertEquals(MainActivity.class.getName(), sent.getString("class"));
    }

    @Test
    public void openedNotificationReachesOnClickNotification() throws Exception {
        AppHost host = startApp();
        // nextCallbackId gives the id the next exec on that plugin will use, so later clicks can
        // be read as results of this one onClickNotification call.
        String callbackId = host.nextCallbackId("CubeCommonPushPlugin");
        host.exec("CubeCommonPushPlugin", "onClickNotification", "[]");

        // the push service tells the app's receiver of a notification opened while MainActivity runs
        openOnPushChannel(host, "T1", "C1");
        host.settle();
        // The extras hold the title together with each entry of extraMap, so {"k":"v"} shows up as
        // k = "v".
        JSONObject extras = lastExtras(host, callbackId);
        assertEquals("T1", extras.getString("title"));
        assertEquals("v", extras.getString("k"));

        // a vendor notification opens ThirdPushPopupActivity
        Intent notice = new Intent(host.activity(), ThirdPushPopupActivity.class)
                .putExtra("title", "Hi").putExtra("summary", "Body").putExtra("extraMap", "{\"id\":\"7\"}");
        // setup runs the whole lifecycle; the popup must start MainActivity with a
        // "MobilePushData" extra and finish itself.
        ThirdPushPopupActivity popup = Robolectric.buildActivity(ThirdPushPopupActivity.class, notice).setup().get();
        assertTrue(popup.isFinishing());
        Intent started = shadowOf(popup).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertNotNull(started.getStringExtra("MobilePushData"));
        // the phone hands that intent to the running singleTop MainActivity
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(host.activity(), started);
        host.settle();
        extras = lastExtras(host, callbackId);
        assertEquals("Hi", extras.getString("title"));
        assertEquals("Body", extras.getString("content"));
        // Here summary is reported as "content", and extraMap's "id" joins the extras as "7".
        assertEquals("7", extras.getString("id"));

        // cold start: in a new process MainActivity has not started, so the receiver starts it with the data
        MobilePushManager.getInstance().setMainActivityIsStarted(false);
        openOnPushChannel(host, "T2", "C2");
        // With MainActivity marked as not started, the receiver starts it instead of forwarding
        // the click, so the launch intent is read from the application's shadow.
        started = shadowOf(host.activity().getApplication()).getNextStartedActivity();
        ActivityController<MainActivity> cold = Robolectric.buildActivity(MainActivity.class, started).setup();
        host.settle();
        extras = lastExtras(host, callbackId);
        assertEquals("T2", extras.getString("title"));
        assertEquals("C2", extras.getString("content"));
        // re-created with that same launch intent, it does not forward the click again
        int clicks = host.results(callbackId).size();
        cold.pause().stop().destroy();
        Robolectric.buildActivity(MainActivity.class, cold.get().getIntent()).setup();
        host.settle();
        assertEquals(clicks, host.results(callbackId).size());
    }

    private static void openOnPushChannel(AppHost host, String title, String summary) {
        // setPackage makes the broadcast go only to this app's receivers; idling the main looper
        // delivers it before the method returns.
        host.activity().sendBroadcast(new Intent(MessageReceiver.ACTION_NOTIFICATION_OPENED)
                .setPackage(host.activity().getPackageName()).putExtra("title", title)
                .putExtra("summary", summary).putExtra("extraMap", "{\"k\":\"v\"}"));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A phone creates the manifest's content providers when the app's process starts; Robolectric
     * creates them on first use, and androidx.startup keeps what it ran in a static across tests.
     */
    static AppHost startApp() {
        return AppHost.start();
    }

    private static JSONObject lastExtras(AppHost host, String callbackId) throws Exception {
        List<AppHost.Result> results = host.results(callbackId);
        // The newest result is the latest click; it must be ok and keep its callback so that later
        // clicks can still arrive, and its message's "extras" object is returned.
        AppHost.Result last = results.get(results.size() - 1);
        assertTrue(last.ok());
        assertTrue(last.keepCallback);
        return ((JSONObject) last.message).getJSONObject("extras");
    }

    private static NotificationManager nm(AppHost host) {
        return (NotificationManager) host.activity().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private static void topTask(AppHost host, String pkg) {
        // A task list of one entry whose top activity is in pkg; the ".Top" class is only there to
        // build a ComponentName.
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(pkg, pkg + ".Top");
        ActivityManager am = (ActivityManager) host.activity().getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(am).setTasks(Collections.singletonList(task));
    }
}
