/*
 * Forwards push-notification clicks to the web layer. execute handles an echo action and
 * onClickNotification, returning false for any other name so Cordova reports it as unhandled.
 * onClickNotification registers a listener on the shared PushMessageManager singleton, which sends
 * each click's JSON payload as an OK result.
 */
package com.garmerex.cordova.plugins.commonPush;

import com.garmerex.common.push.PushMessageListener;
import com.garmerex.common.push.PushMessageManager;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CubeCommonPushPlugin extends CordovaPlugin {
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        if (action.equals("coolMethod")) {
            String message = args.getString(0);
            this.coolMethod(message, callbackContext);
            return true;
        }

        if (action.equals("onClickNotification")) {
            onClickNotification(callbackContext);
            return true;
        }

        return false;
    }

    private void coolMethod(String message, CallbackContext callbackContext) {
        // Echo helper: succeeds with the message and fails when it is null or empty.
        if (message != null && message.length() > 0) {
            callbackContext.success(message);
        } else {
            callbackContext.error("Expected one non-empty string argument.");
        }
    }

    private void onClickNotification(final CallbackContext callbackContext) {
        PushMessageManager.getInstance().registerClickNotificationListener(new PushMessageListener() {
            @Override
            public void onClickNotification(JSONObject data) {
                PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, data);
                // Keeping the callback open lets one JavaScript call receive every later click of
                // either kind.
                pluginResult.setKeepCallback(true);
                callbackContext.sendPluginResult(pluginResult);
            }

            @Override
            public void onClickMessageNotification(JSONObject data) {
                PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, data);
                pluginResult.setKeepCallback(true);
                callbackContext.sendPluginResult(pluginResult);
            }
        });
    }
}
