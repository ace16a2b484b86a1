/*
 * Exposes a Cordova action that opens a native video recorder and reports the finished clip back
 * to JavaScript, plus an action that echoes a string. execute routes on the action name.
 * captureVideo parses the first argument as a JSON config, builds a RecordConfig from it, and
 * passes that with the current activity to the VideoCaptureInterface singleton. The recorder's
 * callback later settles the same CallbackContext: it resolves with path, thumbnail path, duration
 * and size, or rejects on cancel.
 */
package com.garmerex.cordova.plugins.video;

import com.garmerex.common.facade.FileManager;
import com.garmerex.videocapture.OnRecordResultCallback;
import com.garmerex.videocapture.RecordConfig;
import com.garmerex.videocapture.VideoCaptureInterface;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CubeVideoPlugin extends CordovaPlugin {
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        if (action.equals("coolMethod")) {
            this.coolMethod(args.getString(0), callbackContext);
            return true;
        }else if(action.equals("captureVideo")){
            this.captureVideo(args,callbackContext);
            return true;
        }
        // Returning false for any other action lets Cordova report the action as invalid.
        return false;
    }

    private void coolMethod(String message, CallbackContext callbackContext) {
        if (message != null && message.length() > 0) {
            callbackContext.success(message);
        } else {
            callbackContext.error("Expected one non-empty string argument.");
        }
    }


    //调用摄像头录制
    private void captureVideo(JSONArray args, final CallbackContext callbackContext) throws JSONException {
    	// A missing or malformed config string throws JSONException here, and it propagates out of
    	// execute before the recorder opens.
    	RecordConfig config = getRecordConfigByJsonString(args.getString(0));
        VideoCaptureInterface.getInstance().openRecordVideo(this.cordova.getActivity(),config,new OnRecordResultCallback(){
            @Override
            public void onResult(String videoPath, String videoFirstFramePath, long videoDuration) {

                System.out.println("onResult path = "+videoPath);


                long fileSize = FileManager.getFileSize(videoPath);
                JSONObject result = null;
                try {
                    result = new JSONObject();
                    result.put("path",videoPath);
                    result.put("thumbnailPath",videoFirstFramePath);
                    // Integer division drops the remainder, so 15300 becomes 15.
                    result.put("duration",videoDuration/1000);
                    result.put("size",fileSize);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // This is sent even if a put failed, in which case the object lacks the keys after
                // the failing one.
                callbackContext.success(result);
            }

            @Override
            public void onCancel() {
                System.out.println("onCancel ");

                callbackContext.error("captureVideo onCancel");
            }
        });
    }

    private RecordConfig getRecordConfigByJsonString(String jsonString) throws JSONException {
    	System.out.println("android getRecordConfigByJsonString= "+jsonString);
        JSONObject jsonObject = new JSONObject(jsonString);
        // Each get call throws if its key is missing, so all four keys, saveDir included, are
        // required.
        boolean isCompress = jsonObject.getBoolean("isCompress");
        boolean isSync = jsonObject.getBoolean("isSync");
        jsonObject.getString("saveDir");
        Integer maxCaptureDuration = jsonObject.getInt("maxCaptureDuration");
        RecordConfig config = new RecordConfig();
        config.setSync(isSync);
        // HD is the inverse of compression, so isCompress true gives setHD(false).
        config.setHD(!isCompress);
        config.setSec(maxCaptureDuration);
        
        return config;
    }
}
