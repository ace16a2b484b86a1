/*
 * Bridges a video upload service to Cordova JavaScript. uploadFileToVod creates and starts a task
 * through the AliVodService singleton, and the returned task id is what pause, resume and cancel
 * later take. All events for a task come back over the single callbackContext of the
 * uploadFileToVod call. Each event is a JSON object whose type field tells JS what it is: taskId,
 * progress, tokenExpired, success or error. resumeWithAuth, pause, resume and cancel only forward
 * their arguments to the service and send no result of their own.
 */
package com.garmerex.cordova.plugins.alivod;

import com.alibaba.sdk.android.vod.upload.model.UploadFileInfo;
import com.garmerex.alivod.AliVodListener;
import com.garmerex.alivod.AliVodService;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CubeAliVodPlugin extends CordovaPlugin {

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        if (action.equals("coolMethod")) {
            String message = args.getString(0);
            this.coolMethod(message, callbackContext);
            return true;
        } else if (action.equals("uploadFileToVod")){
            this.uploadFileToVod(args,callbackContext);
            return true;
        } else if (action.equals("resumeWithAuth")){
            this.resumeWithAuth(args);
            return true;
        } else if (action.equals("pause")){
            this.pause(args);
            return true;
        } else if (action.equals("resume")){
            this.resume(args);
            return true;
        } else if (action.equals("cancel")){
            this.cancel(args);
            return true;
        }
        return false;
    }

    /**
     * Echoes a non-empty message back as success; a null or empty message becomes an error.
     */
    private void coolMethod(String message, CallbackContext callbackContext) {
        if (message != null && message.length() > 0) {
            callbackContext.success(message);
        } else {
            callbackContext.error("Expected one non-empty string argument.");
        }
    }

    private void resumeWithAuth(JSONArray args){
        // optString yields an empty string for a missing argument, so the service receives ""
        // rather than null. The same holds for the id in pause, resume and cancel.
        String uploadAuth = args.optString(0);
        String uploadAddress = args.optString(1);   
        AliVodService.getInstance().resumeWithAuth(uploadAuth, uploadAddress);
    }

    private void pause(JSONArray args){
        String id = args.optString(0);
        AliVodService.getInstance().pauseUpload(id);
    }

    private void resume(JSONArray args){
        String id = args.optString(0);
        AliVodService.getInstance().resumeUpload(id);
    }

    private void cancel(JSONArray args){
        String id = args.optString(0);
        AliVodService.getInstance().cancelUpload(id);
    }

    private void uploadFileToVod(JSONArray args , CallbackContext callbackContext) {
        // Arguments are read in the order file path, title, description; any missing one becomes
        // an empty string.
        String uploadFilePath = args.optString(0);
        String title = args.optString(1);
        String fileDescription = args.optString(2);
         // 创建上传任务
         String id = AliVodService.getInstance().createUploadTask(cordova.getActivity(), uploadFilePath,title,fileDescription, new AliVodListener() {
            @Override
            public void onUploadSucceed(String taskId, UploadFileInfo info) {
                JSONObject successJSON = null;
                try {
                    successJSON = convertUploadFileInfoToJSONObject(info);
                    // type and taskId are added to the converted file info, so the success object
                    // is the flat file fields plus these two keys.
                    successJSON.put("type", "success");
                    successJSON.put("taskId", taskId);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                callbackContext.success(successJSON);
            }

            @Override
            public void onUploadFailed(String taskId, UploadFileInfo info, String code, String message) {
                JSONObject errorJSON = new JSONObject();
                try {

                    // Unlike success, the error object nests the file info under uploadFileInfo
                    // instead of merging its fields in, and adds the service's code and message.
                    JSONObject uploadFileInfoJson = convertUploadFileInfoToJSONObject(info);
                    errorJSON.put("type", "error");
                    errorJSON.put("code", code);
                    errorJSON.put("message", message);
                    errorJSON.put("uploadFileInfo", uploadFileInfoJson);
                    errorJSON.put("taskId", taskId);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                callbackContext.error(errorJSON);
            }

            @Override
            public void onUploadProgress(String taskId, UploadFileInfo info, long uploadedSize, long totalSize) {
                JSONObject progressJSON = new JSONObject();
                try {
                    progressJSON.put("type", "progress");
                    // Sizes are sent as decimal strings, so 1048576 arrives as "1048576", and JS
                    // must parse them before doing arithmetic.
                    progressJSON.put("uploadedSize",uploadedSize+"");
                    progressJSON.put("totalSize",totalSize+"");
                    progressJSON.put("taskId", taskId);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                PluginResult result = new PluginResult(PluginResult.Status.OK, progressJSON);
                // Progress and tokenExpired keep the callback open. Success and error do not, so the
                // first of those ends delivery to JS for this task.
                result.setKeepCallback(true);
                callbackContext.sendPluginResult(result);
            }

            // Token expiry keeps the callback, so what follows resumeWithAuth reaches it too.
            @Override
            public void onUploadTokenExpired(String taskId) {
                JSONObject tokenJSON = new JSONObject();
                try {
                    tokenJSON.put("type", "tokenExpired");
                    tokenJSON.put("taskId", taskId);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                PluginResult result = new PluginResult(PluginResult.Status.OK, tokenJSON);
                result.setKeepCallback(true);
                callbackContext.sendPluginResult(result);
            }
        });
        // startUpload takes the id that createUploadTask returned, so the task must be created
        // first.
        AliVodService.getInstance().startUpload(id);

        JSONObject taskIdObject = null;
        try {
            taskIdObject = new JSONObject();
            taskIdObject.put("type", "taskId");
            // Sent with keepCallback like the other non-final events, this message gives JS the id
            // it needs for pause, resume and cancel. 9998 is a fixed code that only this type
            // carries.
            taskIdObject.put("code", 9998);
            taskIdObject.put("taskId", id);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        PluginResult result = new PluginResult(PluginResult.Status.OK, taskIdObject);
        result.setKeepCallback(true);
        callbackContext.sendPluginResult(result);
    }

    /**
     * Copies bucket, endpoint, path and type unconditionally, and copies size, cover URL and name
     * only when the file has VOD info. org.json's put drops a key whose value is null, so a null
     * getter result leaves that key out.
     */
    private JSONObject convertUploadFileInfoToJSONObject(UploadFileInfo fileInfo) throws JSONException {
        JSONObject uploadFileInfoObject = new JSONObject();
        uploadFileInfoObject.put("bucket", fileInfo.getBucket());
        uploadFileInfoObject.put("endpoint", fileInfo.getEndpoint());
        uploadFileInfoObject.put("filePath", fileInfo.getFilePath());
        uploadFileInfoObject.put("fileType", fileInfo.getFileType());
        
        if (fileInfo.getVodInfo() != null ) {
            uploadFileInfoObject.put("fileSize", fileInfo.getVodInfo().getFileSize());
            uploadFileInfoObject.put("coverUrl", fileInfo.getVodInfo().getCoverUrl());
            uploadFileInfoObject.put("fileName", fileInfo.getVodInfo().getFileName());
        }
        return uploadFileInfoObject;
    }
}
