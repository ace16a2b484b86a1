/*
 * Gives a Cordova page one location fix on request. getCurrentLocation picks the location backend
 * from the first argument, starts location updates, and stops them on the first result or error.
 * It then sends the coordinates, or an error code and message, back on the callback.
 */
package com.garmerex.cordova.plugins.location;

import android.util.Log;

import com.garmerex.geolocaiton.CubeLocation;
import com.garmerex.geolocaiton.LocationCallbackListener;
import com.garmerex.geolocaiton.LocationManager;
import com.garmerex.geolocaiton.NativeLocationManager;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CubeGeoLocationPlugin extends CordovaPlugin {

    @Override
    public boolean execute(String action, JSONArray args, final CallbackContext callbackContext) throws JSONException {
        if (action.equals("coolMethod")) {
            String message = args.getString(0);
            this.coolMethod(message, callbackContext);
            return true;
        }

        else if (action.equals("getCurrentLocation")) {
            this.getCurrentLocation(args, callbackContext);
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

    /**
     * The type argument is required and throws if missing. Any value other than "amap" first
     * initialises LocationManager with NativeLocationManager; "amap" makes no init call here.
     */
    private void getCurrentLocation(JSONArray args, final CallbackContext callbackContext) throws JSONException {
        String type = args.getString(0);
        if(type != null && !type.equals("amap")){
            LocationManager.getInstance().initWithContext(cordova.getActivity(), NativeLocationManager.getInstance());
        }
        LocationManager.getInstance().startLocation(new LocationCallbackListener() {
            @Override
            public void onSuccess(final CubeLocation location) {
                Log.i("Jorvek", "longitude = " + location.getLongitude() + ",latitude=" + location.getLatitude());
                LocationManager.getInstance().stopLocation();

                JSONObject jsonObject = null;
                try {
                    jsonObject = new JSONObject();
                    jsonObject.put("longitude", location.getLongitude());
                    jsonObject.put("latitude", location.getLatitude());
                    jsonObject.put("accuracy", location.getAccuracy());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, jsonObject);
                pluginResult.setKeepCallback(true);
                callbackContext.sendPluginResult(pluginResult);
            }

            @Override
            public void onError(Integer errorCode, String errorMessage) {
                Log.i("Jorvek", "errorCdoe = " + errorCode + ",errorMessage = " + errorMessage);
                LocationManager.getInstance().stopLocation();

                JSONObject jsonObject = null;
                try {
                    jsonObject = new JSONObject();
                    jsonObject.put("code", errorCode);
                    jsonObject.put("message", errorMessage);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                PluginResult pluginResult = new PluginResult(PluginResult.Status.ERROR, jsonObject);
                pluginResult.setKeepCallback(false);
                callbackContext.sendPluginResult(pluginResult);
            }
        });
    }
}
