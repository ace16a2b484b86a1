package com.garmerex.malimalihome;

import android.content.Intent;
import android.os.Bundle;

import com.garmerex.alipush.MobilePushManagerInitializer;
import com.garmerex.common.event.ButtonEventManager;
import com.garmerex.facebook.FacebookShareManager;

import org.apache.cordova.CordovaActivity;

/**
 * The app's start: loads config.xml's launch url, whose plugins reach the native libraries. Back
 * presses go to the page's back-button listener instead of closing the app.
 */
public class MainActivity extends CordovaActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadUrl(launchUrl);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // a notification opened while this runs brings its data here, as a launch intent does
        setIntent(intent);
        MobilePushManagerInitializer.handleOpenClick(this);
    }

    @Override
    public void onBackPressed() {
        ButtonEventManager.getInstance().onBackButtonClicked();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        FacebookShareManager.getInstance().onActivityResult(requestCode, resultCode, intent);
    }
}
