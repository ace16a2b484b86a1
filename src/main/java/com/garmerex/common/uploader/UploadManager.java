/*
 * Keeps a registry of upload tasks and the caller's listener for each, keyed by the id each task
 * reports. Creation parses JSON texts of params and headers into string maps, builds a task wired
 * to one shared internal listener and stores it. Nothing runs until startUpload is called with the
 * returned id. The internal listener looks up the caller's listener by task id and forwards each
 * event. On completion, cancellation or error it removes the task and its listener, so later calls
 * with that id have no effect.
 */
package com.garmerex.common.uploader;

import android.content.ContentResolver;
import android.text.TextUtils;
import android.util.Log;

import com.garmerex.common.common.TLog;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class UploadManager {

    private static final String TAG = "UploadManager";
    /**
     * Single internal listener given to every task. It is built in init, before any task exists,
     * so tasks never receive null here.
     */
    private UpLoadListener upLoadListener;
    /**
     * Live tasks by id; only the terminal callbacks remove entries.
     */
    private Map<String, UploadTask> tasks;
    /**
     * Caller listeners by id; a task created with a null listener has no entry here.
     */
    private Map<String, UpLoadWrapperListener> listeners;

    private UploadManager() {
        // Creates the maps and the internal listener before the instance can be used.
        init();
    }

    private static class UploadManagerInstance {
        static UploadManager INSTANCE = new UploadManager();
    }

    public static UploadManager getInstance() {
        return UploadManagerInstance.INSTANCE;
    }


    public String createUpLoad(String url, String filePath, String fieldName, String fileName, String mimeType, String params, String headers, UpLoadWrapperListener listener) {
        // No timeout (0) and no retry configuration.
        return createUpLoad(url, filePath, fieldName, fileName, mimeType, params, headers, 0, null, listener);
    }


    /**
     * Same as the first overload but with a given retry configuration; the timeout is still 0.
     */
    public String createUpLoad(String url, String filePath, String fieldName, String fileName, String mimeType, String params, String headers, RetryConfig retryConfig, UpLoadWrapperListener listener) {
        return createUpLoad(url, filePath, fieldName, fileName, mimeType, params, headers, 0, retryConfig, listener);
    }


    /**
     * Returns the new task id, or null when url or filePath is empty. The task is only registered;
     * startUpload begins it.
     */
    public String createUpLoad(String url, String filePath, String fieldName, String fileName, String mimeType, String params, String headers, int timeout, RetryConfig retryConfig, UpLoadWrapperListener listener) {
        if (TextUtils.isEmpty(url) || TextUtils.isEmpty(filePath)) {
            return null;
        }
        // Parsing below is best effort. A malformed params or headers text is caught, its map
        // keeps whatever was added before the failure, and the task is still created.
        Map<String, String> paramMap = new HashMap<>();
        Map<String, String> headerMap = new HashMap<>();
        //参数
        try {
            // Only values that getJsonValue turns into non-empty strings are kept. Example: params
            // {"a":1,"b":"","c":null,"d":{"x":2}} yield just a="1".
            if (!TextUtils.isEmpty(params)) {
                JSONObject jsonObject = new JSONObject(params);
                Iterator<String> keys = jsonObject.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    String value = getJsonValue(jsonObject.get(key));
                    if (!TextUtils.isEmpty(value)) {
                        paramMap.put(key, value);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            if (!TextUtils.isEmpty(headers)) {
                JSONObject jsonObject = new JSONObject(headers);
                Iterator<String> keys = jsonObject.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    String value = getJsonValue(jsonObject.get(key));
                    if (!TextUtils.isEmpty(value)) {
                        headerMap.put(key, value);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The task reports to the shared internal listener, not to the caller's. Events reach the
        // caller only through the listeners map entry for this id.
        UploadTask uploadTask = new UploadTask(url, filePath, fieldName, fileName, mimeType, paramMap, headerMap, timeout, retryConfig, upLoadListener);
        String taskId = uploadTask.getId();
        tasks.put(taskId, uploadTask);
        // Without a listener the task still runs and is still removed at its end; its events are
        // simply not forwarded.
        if (listener != null) {
            listeners.put(taskId, listener);
        }
        return taskId;
    }


    /**
     * Same validation, parsing and registration as createUpLoad. It also refuses a null
     * ContentResolver and hands the resolver to the task along with filePath.
     */
    public String createUpLoadFromUri(String url, String filePath, String fieldName, String fileName, String mimeType, String params, String headers, int timeout, RetryConfig retryConfig, ContentResolver contentResolver, UpLoadWrapperListener listener) {
        if (TextUtils.isEmpty(url) || TextUtils.isEmpty(filePath) || contentResolver == null) {
            return null;
        }
        Map<String, String> paramMap = new HashMap<>();
        Map<String, String> headerMap = new HashMap<>();
        //参数
        try {
            if (!TextUtils.isEmpty(params)) {
                JSONObject jsonObject = new JSONObject(params);
                Iterator<String> keys = jsonObject.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    String value = getJsonValue(jsonObject.get(key));
                    if (!TextUtils.isEmpty(value)) {
                        paramMap.put(key, value);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            if (!TextUtils.isEmpty(headers)) {
                JSONObject jsonObject = new JSONObject(headers);
                Iterator<String> keys = jsonObject.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    String value = getJsonValue(jsonObject.get(key));
                    if (!TextUtils.isEmpty(value)) {
                        headerMap.put(key, value);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        UploadTask uploadTask = new UploadTask(url, filePath, fieldName, fileName, mimeType, paramMap, headerMap, timeout, retryConfig, upLoadListener, contentResolver);
        String taskId = uploadTask.getId();
        tasks.put(taskId, uploadTask);
        if (listener != null) {
            listeners.put(taskId, listener);
        }
        return taskId;
    }

    /**
     * Turns a JSON scalar into text. Integer, Long, Double, Float and Boolean go through
     * String.valueOf, so 2.5 becomes "2.5" and true becomes "true"; a String is returned as is.
     * Any other value, such as a nested object, an array or JSONObject.NULL, gives null, which
     * callers drop.
     */
    private String getJsonValue(Object object) {
        if (object instanceof Integer) {
            return String.valueOf(object);
        }
        if (object instanceof Boolean) {
            return String.valueOf(object);
        }
        if (object instanceof Long) {
            return String.valueOf(object);
        }
        if (object instanceof Double) {
            return String.valueOf(object);
        }
        if (object instanceof Float) {
            return String.valueOf(object);
        }
        if (object instanceof String) {
            return (String) object;
        }
        return null;
    }


    /**
     * 开始上传
     */
    public void startUpload(String taskId) {
        // An unknown id, or one whose task already finished and was removed, does nothing.
        if (tasks.containsKey(taskId)) {
            UploadTask uploadTask = tasks.get(taskId);
            if (uploadTask != null) {
                uploadTask.start();
            }
        }
    }


    /**
     * 取消上传
     */
    public void cancelUpload(String taskId) {
        // Only asks the task to cancel; the task and its listener are removed when the task
        // reports onCancel.
        if (tasks.containsKey(taskId)) {
            UploadTask uploadTask = tasks.get(taskId);
            if (uploadTask != null) {
                uploadTask.cancel();
            }
        }
    }


    /**
     * Called from the terminal callbacks; afterwards the id no longer resolves in startUpload or
     * cancelUpload.
     */
    private void deleteTask(String taskId) {
        tasks.remove(taskId);
        removeListener(taskId);
    }

    private void removeListener(String taskId) {
        listeners.remove(taskId);
    }

    private void init() {
        tasks = new HashMap<>();
        listeners = new HashMap<>();
        // Every callback finds the caller's listener by task id; a missing entry just skips
        // forwarding.
        upLoadListener = new UpLoadListener() {
            @Override
            public void onStart(String taskId) {
                if (listeners.containsKey(taskId)) {
                    UpLoadWrapperListener uploadWrapperListener = listeners.get(taskId);
                    if (uploadWrapperListener != null) {
                        Log.i("scannerlib", "UploadManager onStart=>taskId:" + taskId);
                        uploadWrapperListener.onStart(taskId);
                    }
                }
            }

            @Override
            public void onCompleted(String taskId, String response) {
                if (listeners.containsKey(taskId)) {
                    UpLoadWrapperListener uploadWrapperListener = listeners.get(taskId);
                    if (uploadWrapperListener != null) {
                        Log.i("scannerlib", "UploadManager onCompleted=>taskId:" + taskId + " repo:" + response);
                        uploadWrapperListener.onCompleted(taskId, response);
                    }
                }
                // Removal comes after forwarding so the listener can still be found; after that,
                // no further events for this id are forwarded.
                deleteTask(taskId);
            }

            @Override
            public void onProcess(String taskId, int progress) {
                // Logged for every progress event, even when no caller listener is registered.
                TLog.log(TAG, "onProcess=>taskId:" + taskId + " progress:" + progress);
                if (listeners.containsKey(taskId)) {
                    UpLoadWrapperListener uploadWrapperListener = listeners.get(taskId);
                    if (uploadWrapperListener != null) {
                        uploadWrapperListener.onProcess(taskId, progress);
                    }
                }
            }

            @Override
            public void onCancel(String taskId) {
                if (listeners.containsKey(taskId)) {
                    UpLoadWrapperListener uploadWrapperListener = listeners.get(taskId);
                    if (uploadWrapperListener != null) {
                        Log.i("scannerlib", "UploadManager onCancel=>taskId:" + taskId);
                        uploadWrapperListener.onCancel(taskId);
                    }
                }
                // Cancellation ends the task, as completion and error do.
                deleteTask(taskId);
            }

            @Override
            public void onError(String taskId, int errCode, String errInfo) {
                if (listeners.containsKey(taskId)) {
                    UpLoadWrapperListener uploadWrapperListener = listeners.get(taskId);
                    if (uploadWrapperListener != null) {
                        Log.i("scannerlib", "UploadManager onError=>taskId:" + taskId + " code:" + errCode + " errorMsg:" + errInfo);
                        uploadWrapperListener.onError(taskId, errCode, errInfo);
                    }
                }
                deleteTask(taskId);
            }
        };
    }
}
