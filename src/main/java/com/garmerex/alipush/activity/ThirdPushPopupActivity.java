/*
 * Handles an Alibaba push notification that was opened from the system tray and passes it on to
 * the app's main screen. onCreate only shows the popup layout. The base class then delivers the
 * notification's title, content and extra fields to onSysNoticeOpened, which wraps the extras in a
 * JSON object. MobilePushManager then routes them to its configured main activity class.
 */
package com.garmerex.alipush.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import com.alibaba.sdk.android.push.AndroidPopupActivity;
import com.garmerex.alipush.MobilePushManager;
import com.garmerex.alipush.R;

import java.util.Map;

import org.json.JSONObject;

public class ThirdPushPopupActivity extends AndroidPopupActivity {
    final String TAG = "ThirdPushPopupActivity";

    /**
     * Bound to the looper of the thread that constructs the activity. It writes msg.obj into
     * thirdPushLabel.
     */
    private Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg){
            thirdPushLabel.setText((String) msg.obj);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "ThirdPushPopupActivity onCreate start");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.third_push_popup_activity);
        Log.d(TAG, "ThirdPushPopupActivity onCreate end");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true so the options menu is shown, although nothing is added to it.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // android.R.id.home is the action bar's Up button, so pressing it closes this popup
        // instead of going to a parent screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }
    TextView thirdPushLabel;
    @Override
    protected void onSysNoticeOpened(String title, String content, Map<String, String> extMap) {
        Log.d(TAG, "Receive ThirdPush notification, title: " + title + ", content: " + content
                + ", extraMap: " + extMap);

        // Each extMap entry becomes a top-level string field of bodyJson, with no wrapping
        // "extras" object.
        JSONObject bodyJson = new JSONObject(extMap);
        MobilePushManager mobilePushManager = MobilePushManager.getInstance();
        // The activity itself is passed as the source, so MobilePushManager starts the destination
        // from this popup's context.
        mobilePushManager.parsePushDataAndJumpToMainActivity(this, mobilePushManager.getMainActivityClass(), title, content, bodyJson);
    }

    /**
     * Builds a body of the form {"extras":{"title":..,"content":..,<each extMap entry>}} and
     * starts destActivity with it under "MobilePushData". Because the extMap entries are put after
     * title and content, an extra keyed "title" overwrites the notification title.
     */
    private void jumpToMainActivity(Activity sourceActivity, Class destActivity, String title, String content, Map<String, String> extMap) {
        JSONObject bodyJson = new JSONObject();
        try {
            JSONObject extrasJson = new JSONObject();
            bodyJson.put("extras", extrasJson);
            extrasJson.put("title", title);
            extrasJson.put("content", content);
            // A failing entry is printed and skipped, so the other extras are still copied.
            extMap.forEach((k, v) -> {
                try {
                    extrasJson.put(k, v);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });
            Log.d(TAG, "Receive ThirdPush notification json:" + bodyJson.toString());
        } catch (Exception e) {
            // After a failure the launch still goes ahead with whatever bodyJson held at that
            // point.
            Log.w(TAG, "-------parse notification error");
        }
        Log.w(TAG, "-------ThirdPushPopupActivity activityClass = " + destActivity);
        Intent intent = new Intent(sourceActivity, destActivity);
        intent.putExtra("MobilePushData", bodyJson.toString());
        // CLEAR_TOP with SINGLE_TOP reuses an existing destActivity instance in the task.
        // Activities above it are cleared, and the instance receives the intent through
        // onNewIntent instead of being recreated.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        sourceActivity.startActivity(intent);
        sourceActivity.finish();
    }

    public static void actionStart(Context context) {
    }
}
