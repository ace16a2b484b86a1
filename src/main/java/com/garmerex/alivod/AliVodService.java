/*
 * Process-wide registry of VOD upload tasks keyed by task id. createUploadTask gives each task its
 * own SDK client, stores the task and returns its id. The other public methods look up that id and
 * pass the call on to the task. An unknown id is ignored without error, so callers must keep the
 * returned id.
 */
package com.garmerex.alivod;

import android.content.Context;

import com.alibaba.sdk.android.vod.upload.VODUploadClientImpl;

import java.util.HashMap;
import java.util.Map;

public class AliVodService {
    private static final String TAG = "AliVodService";
    private Map<String, AliVodUploadTask> tasks;

    private AliVodService() {
        init();
    }

    /**
     * Holder idiom: the nested class is initialized on the first getInstance call, so the single
     * instance is created lazily and only once.
     */
    private static class AliVodServiceInstance {
        static AliVodService INSTANCE = new AliVodService();
    }

    public static AliVodService getInstance() {
        return AliVodService.AliVodServiceInstance.INSTANCE;
    }

    private void init() {
        tasks = new HashMap<>();
    }

    public String createUploadTask(Context context, String uploadAuth, String uploadAddress, String filePath, AliVodListener listener) {
        // A new client per task, because each task installs its own callback on the client and
        // queues its one file there.
        VODUploadClientImpl uploader = new VODUploadClientImpl(context);
        AliVodUploadTask task = new AliVodUploadTask(uploader, uploadAuth, uploadAddress, filePath, listener);
        // The id comes from the task itself ("vodUpload_" plus a random UUID), so entries never
        // collide in practice.
        tasks.put(task.getTaskId(), task);
        return task.getTaskId();
    }

    public void startUpload(String taskId) {
        // Returning early turns calls with a stale or unknown id into no-ops.
        if (!tasks.containsKey(taskId)) {
            return;
        }
        AliVodUploadTask task = tasks.get(taskId);
        if (task == null) {
            return;
        }
        task.start();
    }

    public void cancelUpload(String taskId) {
        if (!tasks.containsKey(taskId)) {
            return;
        }
        AliVodUploadTask task = tasks.get(taskId);
        if (task == null) {
            return;
        }
        task.cancel();
    }
    /**
     * Unlike the other controls, the task applies this call whatever its current status is.
     */
    public void resumeWithAuth(String taskId, String uploadAuth) {
        if (!tasks.containsKey(taskId)) {
            return;
        }
        AliVodUploadTask task = tasks.get(taskId);
        if (task == null) {
            return;
        }
        task.resumeWithAuth(uploadAuth);
    }

    public void pauseUpload(String taskId) {
        if (!tasks.containsKey(taskId)) {
            return;
        }
        AliVodUploadTask task = tasks.get(taskId);
        if (task == null) {
            return;
        }
        task.pause();
    }

    public void resumeUpload(String taskId) {
        if (!tasks.containsKey(taskId)) {
            return;
        }
        AliVodUploadTask task = tasks.get(taskId);
        if (task == null) {
            return;
        }
        task.resume();
    }

    private void deleteTask(String taskId) {
        tasks.remove(taskId);
    }


}
