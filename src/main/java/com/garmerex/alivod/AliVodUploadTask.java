/*
 * Drives one VOD SDK client uploading a single file and tracks a small status machine. The
 * constructor installs the callback and queues the file. start moves IDLE to UPLOADING, pause and
 * resume switch between UPLOADING and PAUSE, and cancel works only while UPLOADING. SDK callbacks
 * set COMPLETED, FAIL or TOKEN_EXPIRED and forward each event, tagged with taskId, to the
 * listener. Credentials are attached only when the SDK reports that the upload started, using the
 * current uploadAuth field.
 */
package com.garmerex.alivod;

import android.util.Log;

import com.alibaba.sdk.android.oss.common.OSSLog;
import com.alibaba.sdk.android.vod.upload.VODUploadCallback;
import com.alibaba.sdk.android.vod.upload.VODUploadClient;
import com.alibaba.sdk.android.vod.upload.model.UploadFileInfo;

import java.util.UUID;

public class AliVodUploadTask {
    private AliVodListener listener;
    private VODUploadClient uploader;

    public static final int STATUS_IDLE = 0;
    public static final int STATUS_UPLOADING = 1;
    public static final int STATUS_FAIL = 2;
    public static final int STATUS_CANCEL = 3;
    public static final int STATUS_COMPLETED = 4;
    public static final int STATUS_TOKEN_EXPIRED = 5;
    public static final int STATUS_PAUSE = 6;

    private int status;
    /**
     * Initialized before the constructor body runs, so the id exists by the time callbacks capture
     * it.
     */
    private String taskId = makeId();

    private String uploadAuth;
    private String uploadAddress;
    private String filePath;
    private CubeVodInfo vodInfo;

    public AliVodUploadTask(VODUploadClient uploader, String uploadAuth, String uploadAddress, String filePath, AliVodListener listener) {
        this(uploader, uploadAuth, uploadAddress, filePath, null, listener);
    }

    public AliVodUploadTask(VODUploadClient uploader, String uploadAuth, String uploadAddress, String filePath, CubeVodInfo vodInfo, AliVodListener listener) {
        this.listener = listener;
        this.uploader = uploader;
        this.uploadAuth = uploadAuth;
        this.uploadAddress = uploadAddress;
        this.filePath = filePath;
        status = STATUS_IDLE;
        // The client is initialized with the callback before the file is queued.
        initCallback();
        // The vodInfo argument (null from the five-argument constructor) goes straight to the
        // client as the file's metadata.
        uploader.addFile(filePath, vodInfo);

    }
    private String makeId() {
        return String.format("%s_%s", "vodUpload", UUID.randomUUID());
    }
    public String getTaskId() {
        return taskId;
    }

    public void start() {
        // Only an idle task can start, so a finished, failed or cancelled task cannot be restarted
        // here.
        if (status != STATUS_IDLE) {
            return;
        }
        startUpload();
        status = STATUS_UPLOADING;
    }

    public void cancel() {
        if (status != STATUS_UPLOADING) {
            return;
        }
        status = STATUS_CANCEL;
        uploader.stop();
    }

    public void pause() {
        if (status != STATUS_UPLOADING) {
            return;
        }
        status = STATUS_PAUSE;
        uploader.pause();
    }

    public void resume() {
        if (status != STATUS_PAUSE) {
            return;
        }
        status = STATUS_UPLOADING;
        uploader.resume();
    }

    public void resumeWithAuth(String uploadAuth) {
        // The stored auth is replaced so that later onUploadStarted calls use the new value. The
        // status field is left unchanged.
        this.uploadAuth = uploadAuth;
        uploader.resumeWithAuth(uploadAuth);
    }

    private void startUpload() {
        uploader.start();
    }

    private void initCallback() {
        VODUploadCallback callback = new VODUploadCallback() {
            @Override
            public void onUploadSucceed(UploadFileInfo info) {
                OSSLog.logInfo("onsucceed ------------------" + info.getFilePath());
                Log.i("AliVodUploadTask", "onUploadSucceed taskId=" + taskId);
                // COMPLETED makes every later start, pause, resume and cancel call return early.
                status = STATUS_COMPLETED;
                if (listener != null) {
                    listener.onUploadSucceed(taskId, info);
                }
            }

            @Override
            public void onUploadFailed(UploadFileInfo info, String code, String message) {
                OSSLog.logInfo("onfailed ------------------ " + info.getFilePath() + " " + code + " " + message);
                status = STATUS_FAIL;
                if (listener != null) {
                    listener.onUploadFailed(taskId, info, code, message);
                }
            }

            @Override
            public void onUploadProgress(UploadFileInfo info, long uploadedSize, long totalSize) {
                // Progress is forwarded without touching status.
                OSSLog.logInfo("onProgress ------------------ " + info.getFilePath() + " " + uploadedSize + " " + totalSize);
                if (listener != null) {
                    listener.onUploadProgress(taskId, info, uploadedSize, totalSize);
                }
            }

            @Override
            public void onUploadTokenExpired() {
                OSSLog.logError("onExpired ------------- ");
                // Because status is now TOKEN_EXPIRED, pause and cancel are ignored until a
                // callback changes it again.
                status = STATUS_TOKEN_EXPIRED;
                if (listener != null) {
                    listener.onUploadTokenExpired(taskId);
                }
            }

            @Override
            public void onUploadRetry(String code, String message) {
                // Retry events are only logged and reach neither the status nor the listener.
                OSSLog.logInfo("onUploadRetry ------------- ");
            }

            @Override
            public void onUploadRetryResume() {
                OSSLog.logInfo("onUploadRetryResume ------------- ");
            }

            @Override
            public void onUploadStarted(UploadFileInfo info) {
                OSSLog.logInfo("onUploadStarted ------------- ");
                Log.i("AliVodUploadTask", "onUploadStarted taskId=" + taskId);
                // Auth and address are attached to the file at this point, so the value used is
                // whatever uploadAuth holds when the upload starts.
                uploader.setUploadAuthAndAddress(info, uploadAuth, uploadAddress);
            }
        };
        uploader.init(callback);
    }
}
