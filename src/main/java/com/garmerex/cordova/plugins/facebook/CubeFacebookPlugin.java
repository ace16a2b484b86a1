/*
 * Bridges Facebook link sharing and login to the web layer. execute routes shareLinkToFacebook and
 * login to helpers that call the FacebookShareManager and FacebookLoginManager singletons with the
 * Cordova activity and answer later from their listener callbacks. Share outcomes map to success,
 * error("onCancel") or the reported error text. Login success sends a JSON object of token fields
 * with the callback kept open, while cancel and error close it, and the error result carries a
 * code of "-1" and the message.
 */
package com.garmerex.cordova.plugins.facebook;

import android.util.Log;

import com.garmerex.facebook.FacebookLoginManager;
import com.garmerex.facebook.FacebookLoginResult;
import com.garmerex.facebook.FacebookLoginResultListener;
import com.garmerex.facebook.FacebookShareCallback;
import com.garmerex.facebook.FacebookShareManager;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CubeFacebookPlugin extends CordovaPlugin {
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        if (action.equals("coolMethod")) {
            // Unlike the other actions, this echo reads its argument with getString, which throws
            // JSONException when index 0 is missing.
            String message = args.getString(0);
            this.coolMethod(message, callbackContext);
            return true;
        }
        //shareLink
        if (action.equals("shareLinkToFacebook")) {
            shareLinkToFacebook(args, callbackContext);
            return true;
        }

        //login
        if (action.equals("login")) {
            login(callbackContext);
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

    //shareLinkToFacebook
    private void shareLinkToFacebook(JSONArray args, final CallbackContext callbackContext) throws JSONException {
        // A missing URL argument becomes an empty string that is passed on to shareLink.
        String url = args.optString(0);
        // init runs with the current activity on every share, just before shareLink, so no
        // separate setup call is needed from JavaScript.
        FacebookShareManager.getInstance().init(this.cordova.getActivity());
        FacebookShareManager.getInstance().shareLink(this.cordova.getActivity(), url, new FacebookShareCallback() {
            @Override
            public void onSuccess() {
                Log.i("CubeFacebookPlugin", "shareLinkToFacebook  onSuccess");
                callbackContext.success();
            }

            @Override
            public void onCancel() {
                Log.i("CubeFacebookPlugin", "shareLinkToFacebook  onCancel");
                callbackContext.error("onCancel");
            }

            @Override
            public void onError(String error) {
                Log.i("CubeFacebookPlugin", "shareLinkToFacebook  onError = "+ error);
                callbackContext.error(error);
            }
        });
    }

    //login
    private void login( final CallbackContext callbackContext) {
        FacebookLoginManager.getInstance().login(this.cordova.getActivity(), new FacebookLoginResultListener() {
            @Override
            public void onSuccess(FacebookLoginResult loginResult) {
                System.out.println("facebookLoginBtn.setOnClickListener onSuccess");
                JSONObject json =null;
                try {
                    // Both time values are sent as their toString forms, not as numbers; if a put
                    // throws, the stack trace is printed and the object is sent with only the
                    // fields added so far.
                    json = new JSONObject();
                    json.put("accessToken",loginResult.getAccessToken());
                    json.put("applicationId",loginResult.getApplicationId());
                    json.put("userId",loginResult.getUserId());
                    json.put("dataAccessExpirationTime",loginResult.getDataAccessExpirationTime().toString());
                    json.put("expires",loginResult.getExpires().toString());
                }catch (JSONException e){
                    e.printStackTrace();
                }

                PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, json);
                // Keeping the callback open lets the same JavaScript callback receive later
                // results from this listener.
                pluginResult.setKeepCallback(true);
                callbackContext.sendPluginResult(pluginResult);



            }

            @Override
            public void onCancel() {
                // Cancel reports the fixed string "onCancel" as the error, the same text the share
                // cancel path uses.
                callbackContext.error("onCancel");
            }

            @Override
            public void onError(String error) {
                System.out.println("facebookLoginBtn.setOnClickListener onError");
                JSONObject json =null;
                try {
                    // The error object carries code "-1" as a string, together with the listener's
                    // message text.
                    json = new JSONObject();
                    json.put("code", "-1");
                    json.put("message", error);
                }catch (JSONException e){
                    e.printStackTrace();
                }

                PluginResult pluginResult = new PluginResult(PluginResult.Status.ERROR, json);
                // setKeepCallback(false) closes the callback, so nothing more reaches this
                // JavaScript call after the error.
                pluginResult.setKeepCallback(false);
                callbackContext.sendPluginResult(pluginResult);

            }
        });
    }
}
