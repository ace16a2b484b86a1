/*
 * Cordova bridge for system sharing. execute sends each action name from JavaScript to its handler
 * and returns false for names it does not know. Shared files come back through a kept callback, so
 * one registration gets a result every time the listener fires. Link sharing passes the first
 * argument and the host activity to CubeSystemShareManager.
 */
package com.garmerex.cordova.plugins.systemshare;

import com.garmerex.systemshare.CubeSystemShareListener;
import com.garmerex.systemshare.CubeSystemShareManager;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

public class CubeSystemSharePlugin extends CordovaPlugin {
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        if (action.equals("coolMethod")) {
            // A missing argument throws JSONException out of execute.
            String message = args.getString(0);
            this.coolMethod(message, callbackContext);
            return true;
        }

        if (action.equals("registerReceiveShareFileListener")) {
            registerReceiveShareFileListener(callbackContext);
            return true;
        }

        if (action.equals("shareLinkToSystemApp")) {
            shareLinkToSystemApp(args);
            // No result is sent back for this action.
            return true;
        }

        return false;
    }

    private void coolMethod(String message, CallbackContext callbackContext) {
        // Null and "" both take the error path.
        if (message != null && message.length() > 0) {
            callbackContext.success(message);
        } else {
            callbackContext.error("Expected one non-empty string argument.");
        }
    }

    private void registerReceiveShareFileListener(final CallbackContext callbackContext) {
        CubeSystemShareManager.getInstance().registerReceiveShareFileListener(new CubeSystemShareListener() {
            @Override
            public void onReceiveShareFile(String filePath) {
                PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, filePath);
                // Keeping the callback lets every later file reach the same JavaScript callback;
                // without it only the first would arrive.
                pluginResult.setKeepCallback(true);
                callbackContext.sendPluginResult(pluginResult);
            }
        });
    }

    private void shareLinkToSystemApp(JSONArray args) throws JSONException {
        // optString gives "" for a missing argument, where getString would throw.
        String link = args.optString(0);
        CubeSystemShareManager.getInstance().shareLinkToSystemApp(link, cordova.getActivity());
    }
}
