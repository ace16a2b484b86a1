/*
 * Exposes file uploads, file downloads and plain HTTP requests to a Cordova web page. The execute
 * method matches the action name and hands the JSON arguments to one private handler. Upload and
 * download tasks report on one callback that stays open, with JSON strings carrying a code: 9998
 * gives the new task id, 9999 progress, 9996 pause, and the rest end the callback. The page must
 * first create a task and keep its id, then pass that id to the start, pause, cancel or temp-path
 * actions. The get, post, put and delete actions send their outcome once and report errors through
 * success.
 */
package com.garmerex.cordova.plugins.http;

import com.garmerex.common.downloader.DownLoadManager;
import com.garmerex.common.downloader.DownloadWrapperListener;
import com.garmerex.common.http.HttpClient;
import com.garmerex.common.http.HttpClientListener;
import com.garmerex.common.uploader.UpLoadWrapperListener;
import com.garmerex.common.uploader.UploadManager;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CubeHttpPlugin extends CordovaPlugin {

    /**
     * An unknown action returns false, which Cordova reports to the page as an invalid action. A
     * JSONException thrown by a handler's required getString or getJSONObject leaves execute and
     * becomes Cordova's error reply.
     */
    @Override
    public boolean execute(String action, JSONArray args, final CallbackContext callbackContext) throws JSONException {
        if (action.equals("coolMethod")) {
            String message = args.getString(0);
            this.coolMethod(message, callbackContext);
            return true;
        }

        else if (action.equals("createUpload")) {
            this.createUpload(args, callbackContext);
            return true;
        }

        else if (action.equals("startUpload")) {
            this.startUpload(args, callbackContext);
            return true;
        }

        else if(action.equals("cancelUpload")){
            this.cancelUpload(args, callbackContext);
            return true;
        }

        else if (action.equals("createDownload")) {
            this.createDownload(args, callbackContext);
            return true;
        }

        else if (action.equals("startDownload")) {
            // No callback is passed on, so starting, cancelling or pausing sends no reply of its
            // own. The listener registered in createDownload is what reports on the task
            // afterwards.
            this.startDownload(args);
            return true;
        }

        else if(action.equals("cancelDownload")){
            this.cancelDownload(args);
            return true;
        }

        else if(action.equals("pauseDownload")){
            this.pauseDownload(args);
            return true;
        }

        else if(action.equals("getDownloadTempFilePath")){
            this.getDownloadTempFilePath(args, callbackContext);
            return true;
        }

        else if(action.equals("get")){
            this.get(args, callbackContext);
            return true;
        }

        else if(action.equals("post")){
            this.post(args, callbackContext);
            return true;
        }

        else if(action.equals("delete")){
            this.delete(args, callbackContext);
            return true;
        }

        else if(action.equals("put")){
            this.put(args, callbackContext);
            return true;
        }

        return false;
    }

    /**
     * Echoes the first argument back as a success result. An empty string gets the fixed error
     * text instead.
     */
    private void coolMethod(String message, CallbackContext callbackContext) {
        if (message != null && message.length() > 0) {
            callbackContext.success(message);
        } else {
            callbackContext.error("Expected one non-empty string argument.");
        }
    }

    /**
     * Arguments are url, filePath, field, fileName, mimeType, params and headers, all required
     * strings. A missing one throws before any work is queued.
     */
    private void createUpload(JSONArray args, final CallbackContext callbackContext) throws JSONException {

        String url = args.getString(0);
        final String filePath = args.getString(1);
        String field  = args.getString(2);
        String fileName = args.getString(3);
        String mimeType = args.getString(4);
        String params = args.getString(5);
        String headers = args.getString(6);

        // Only argument parsing happens on the calling thread. Task creation runs on Cordova's
        // thread pool, so execute returns true before any task id exists, and every later reply
        // comes from that worker or from the listener.
        cordova.getThreadPool().execute(new Runnable() {
            public void run() {
                boolean isContentScheme = false;
                if(filePath != null && filePath.startsWith("content://")){
                    isContentScheme = true;
                }


                UpLoadWrapperListener listener = new UpLoadWrapperListener() {
                    @Override
                    public void onStart(String taskId) {

                    }

                    // Progress goes out as {"code":9999,"message":progress} with keepCallback set,
                    // so the same callback can still get later results.
                    @Override
                    public void onProcess(String taskId, int progress) {
                        JSONObject jsonObject = null;
                        try {
                            jsonObject = new JSONObject();
                            jsonObject.put("code", 9999);
                            jsonObject.put("message", progress);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, jsonObject.toString());
                        pluginResult.setKeepCallback(true);
                        callbackContext.sendPluginResult(pluginResult);

                    }

                    @Override
                    public void onCancel(String taskId) {

                    }

                    // The result string is passed to success as is, with no code wrapper. It is
                    // sent without keepCallback, so it is the last result on this callback.
                    @Override
                    public void onCompleted(String taskId, String result) {
                        System.out.println("upload onCompleted= " + result);
                        callbackContext.success(result);
                    }

                    // The error is wrapped as {"code":code,"message":errorMsg} and sent as an
                    // error result, which closes the callback.
                    @Override
                    public void onError(String taskId, int code, String errorMsg) {

                        JSONObject jsonObject = null;
                        try {
                            jsonObject = new JSONObject();
                            jsonObject.put("code", code);
                            jsonObject.put("message", errorMsg);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        callbackContext.error(jsonObject.toString());
                    }
                };


                String taskId;
                try {
                    if(isContentScheme == true){
                        // The uri route also needs the activity's ContentResolver to open the
                        // stream. The values 0 and null fill its two extra parameters.
                        taskId = UploadManager.getInstance().createUpLoadFromUri(url, filePath, field, fileName, mimeType, params, headers, 0, null, cordova.getActivity().getContentResolver(), listener);
                    }else{
                        taskId = UploadManager.getInstance().createUpLoad(url, filePath, field, fileName, mimeType, params, headers, listener);
                    }
                } catch (RuntimeException e) {
                    // UploadTask refuses a path that is no file, or a uri it cannot open.
                    callbackContext.error(e.getMessage());
                    return;
                }
                // This point is reached only once creation succeeds. The task id goes out under
                // code 9998 with keepCallback, and the page passes it back to startUpload and
                // cancelUpload.
                JSONObject jsonObject = null;

                try {
                    jsonObject = new JSONObject();
                    jsonObject.put("code", 9998);
                    jsonObject.put("message", taskId);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, jsonObject.toString());
                pluginResult.setKeepCallback(true);
                callbackContext.sendPluginResult(pluginResult);
            }
        });
    }

    private void startUpload(JSONArray args, CallbackContext callbackContext) throws JSONException {
        // optString returns an empty string when the argument is absent, so a missing id reaches
        // the manager as "" instead of throwing.
        String taskId = args.optString(0);
        UploadManager.getInstance().startUpload(taskId);
    }

    private void cancelUpload(JSONArray args, CallbackContext callbackContext) throws JSONException {
        String taskId = args.optString(0);
        UploadManager.getInstance().cancelUpload(taskId);
    }


    private void createDownload(JSONArray args, final CallbackContext callbackContext) throws JSONException {
        // These four reads throw JSONException when an argument is missing or of the wrong kind,
        // so nothing is created in that case.
        String url = args.getString(0);
        String dirPath = args.getString(1);
        String fileName = args.getString(2);
        JSONObject headers = args.getJSONObject(3);
        // The headers object is flattened into a string map. For example {"Range":"bytes=0-"}
        // becomes the single entry Range mapped to bytes=0-.
        Map<String, String> headerMap = new HashMap<>();
        Iterator<String> keys = headers.keys();
        while(keys.hasNext()){
            String key = keys.next();
            headerMap.put(key, headers.getString(key));
        }
        // A null or empty dirPath skips setDownPath. When a path is given, it is set before init
        // is called.
        if(dirPath != null && dirPath.length() > 0){
            DownLoadManager.getInstance().setDownPath(cordova.getActivity(), dirPath);
        }
        DownLoadManager.getInstance().init(cordova.getActivity());
        // Unlike createUpload, this runs on the thread that called execute. The task id returned
        // here is also what the listener methods receive.
        String taskId = DownLoadManager.getInstance().createDownload(url, fileName, headerMap, new DownloadWrapperListener() {
            @Override
            public void onStart(String taskId) {

            }

            @Override
            public void onProcess(String taskId, int progress) {
                JSONObject jsonObject = null;
                try {
                    jsonObject = new JSONObject();
                    jsonObject.put("code", 9999);
                    jsonObject.put("message", progress);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, jsonObject.toString());
                pluginResult.setKeepCallback(true);
                callbackContext.sendPluginResult(pluginResult);

            }

            // Completion sends {"code":200,"message":savePath} as a success result without
            // keepCallback, ending the callback.
            @Override
            public void onCompleted(String taskId, String savePath) {
                JSONObject jsonObject = null;
                try {
                    jsonObject = new JSONObject();
                    jsonObject.put("code", 200);
                    jsonObject.put("message", savePath);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                callbackContext.success(jsonObject.toString());
            }

            @Override
            public void onError(String taskId, int code, String errorMsg) {
                JSONObject jsonObject = null;
                try {
                    jsonObject = new JSONObject();
                    jsonObject.put("code", code);
                    jsonObject.put("message", errorMsg);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                callbackContext.error(jsonObject.toString());
            }

            // Cancel reports code 9997 with the task id as an OK result. Without keepCallback this
            // is the final result on the callback.
            @Override
            public void onCancel(String taskId) {
                JSONObject jsonObject = null;
                try {
                    jsonObject = new JSONObject();
                    jsonObject.put("code", 9997);
                    jsonObject.put("message", taskId);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, jsonObject.toString());
                callbackContext.sendPluginResult(pluginResult);
            }

            @Override
            public void onPause(String taskId) {
                // Code 9996 carries the paused task id. The callback stays open, so a later
                // startDownload reports its progress and outcome here.
                JSONObject jsonObject = null;
                try {
                    jsonObject = new JSONObject();
                    jsonObject.put("code", 9996);
                    jsonObject.put("message", taskId);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, jsonObject.toString());
                pluginResult.setKeepCallback(true);
                callbackContext.sendPluginResult(pluginResult);
            }
        });

        // The new task id goes out under code 9998 with keepCallback set. The page passes it to
        // startDownload, pauseDownload, cancelDownload and getDownloadTempFilePath.
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject();
            jsonObject.put("code", 9998);
            jsonObject.put("message", taskId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, jsonObject.toString());
        pluginResult.setKeepCallback(true);
        callbackContext.sendPluginResult(pluginResult);

    }

    private void startDownload(JSONArray args) throws JSONException {
        String taskId = args.optString(0);
        DownLoadManager.getInstance().startDownLoad(taskId);
    }


    private void cancelDownload(JSONArray args) throws JSONException {
        String taskId = args.optString(0);
        DownLoadManager.getInstance().cancelDownLoad(taskId);
    }

    private void pauseDownload(JSONArray args) throws JSONException {
        String taskId = args.optString(0);
        DownLoadManager.getInstance().pauseDownLoad(taskId);
    }

    /**
     * Whatever path the manager returns for the id is sent back as a plain OK string. A missing
     * argument looks up the empty string.
     */
    private void getDownloadTempFilePath(JSONArray args, CallbackContext callbackContext) throws JSONException {
        String taskId = args.optString(0);
        String tempFilePath = DownLoadManager.getInstance().getTaskTmpFilePath(taskId);
        callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, tempFilePath));
    }


    /**
     * None of these reads throw: a missing url becomes "", and missing params or headers become
     * null.
     */
    private void get(JSONArray args, final CallbackContext callbackContext){
        String url = args.optString(0);
        JSONObject params = args.optJSONObject(1);
        JSONObject headers = args.optJSONObject(2);
        try{
            HttpClient.get(url, params, headers, new HttpClientListener() {
                @Override
                public void onSuccess(JSONObject result) {
                    callbackContext.success(result);
                }

                // Errors are also delivered through success, so the page receives both outcomes on
                // its success handler and must tell them apart by the JSON content.
                @Override
                public void onError(JSONObject error) {
                    callbackContext.success(error);
                }
            });
        }catch (Exception e){
            System.out.println("commonUtilsPlugin http get exception =" + e.getMessage());
        }
    }


    private void delete(JSONArray args, final CallbackContext callbackContext) {
        String url = args.optString(0);
        JSONObject params = args.optJSONObject(1);
        JSONObject headers = args.optJSONObject(2);
        JSONObject body = args.optJSONObject(3);
        // The body argument takes the place of params whenever it is present, and useJSON tells
        // the client which kind was sent. For example [url, {"a":1}, null, {"b":2}] sends {"b":2}
        // with useJSON true, while [url, {"a":1}] sends {"a":1} with useJSON false.
        boolean useJSON = false;
        if(body != null){
            useJSON = true;
        }
        try{
            HttpClient.delete(url, body != null ? body : params, headers, new HttpClientListener() {
                @Override
                public void onSuccess(JSONObject result) {
                    callbackContext.success(result);
                }

                @Override
                public void onError(JSONObject error) {
                    callbackContext.success(error);
                }
            }, useJSON);
        }catch (Exception e){
            System.out.println("commonUtilsPlugin http delete exception =" + e.getMessage());
        }
    }

    /**
     * Reads the same three arguments as get. Errors likewise go to success, and a failure to start
     * the request is only printed.
     */
    private void post(JSONArray args, final CallbackContext callbackContext) {
        String url = args.optString(0);
        JSONObject params = args.optJSONObject(1);
        JSONObject headers = args.optJSONObject(2);
        try{
            HttpClient.post(url, params, headers, new HttpClientListener() {
                @Override
                public void onSuccess(JSONObject result) {
                    callbackContext.success(result);
                }

                @Override
                public void onError(JSONObject error) {
                    callbackContext.success(error);
                }
            });
        }
        catch (Exception e){
            System.out.println("commonUtilsPlugin http post exception =" + e.getMessage());
        }
    }

    /**
     * Reads the same three arguments as post, with the same success-only replies and printed
     * exceptions.
     */
    private void put(JSONArray args, final CallbackContext callbackContext) {
        String url = args.optString(0);
        JSONObject params = args.optJSONObject(1);
        JSONObject headers = args.optJSONObject(2);
        try{
            HttpClient.put(url, params, headers, new HttpClientListener() {
                @Override
                public void onSuccess(JSONObject result) {
                    callbackContext.success(result);
                }

                @Override
                public void onError(JSONObject error) {
                    callbackContext.success(error);
                }
            });
        }catch (Exception e){
            System.out.println("commonUtilsPlugin http put exception =" + e.getMessage());
        }
    }
}
