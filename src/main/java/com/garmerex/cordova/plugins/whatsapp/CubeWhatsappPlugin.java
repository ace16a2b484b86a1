/*
 * Dispatches calls that arrive from JavaScript through Cordova by action name. "coolMethod" echoes
 * its first argument back through the callback context, and the two share actions pass their first
 * argument and the current activity to WhatsAppShareManager. Any other action makes execute return
 * false, which Cordova treats as an unknown action.
 */
package com.garmerex.cordova.plugins.whatsapp;

import com.garmerex.whatsappshare.WhatsAppShareManager;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * This class echoes a string called from JavaScript.
 */
public class CubeWhatsappPlugin extends CordovaPlugin {

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        if (action.equals("coolMethod")) {
            // getString throws JSONException when there is no first argument, and that exception
            // propagates out of execute.
            String message = args.getString(0);
            this.coolMethod(message, callbackContext);
            return true;
        }else if(action.equals("shareImageToWhatsApp")){
            shareImageToWhatsApp(args);
            return true;
        }else if(action.equals("shareLinkToWhatsApp")){
            shareLinkToWhatsApp(args);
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

    private void shareImageToWhatsApp(JSONArray args) throws JSONException {
        // optString returns an empty string instead of throwing when the argument is missing, so
        // the share call still runs.
        String pictureUrl = args.optString(0);
        WhatsAppShareManager.shareImage(cordova.getActivity(),pictureUrl);
    }

    private void shareLinkToWhatsApp(JSONArray args) throws JSONException {
        String link = args.optString(0);
        WhatsAppShareManager.shareLink(cordova.getActivity(),link);
    }
}
