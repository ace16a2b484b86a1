/*
 * Upload events a task forwards from the VOD SDK, each tagged with the task id so that one
 * listener can follow several uploads.
 */
package com.garmerex.alivod;

import com.alibaba.sdk.android.vod.upload.model.UploadFileInfo;

public interface AliVodListener {
    public void onUploadSucceed(String taskId, UploadFileInfo info);

    public void onUploadFailed(String taskId, UploadFileInfo info, String errorCode, String errorMessage);

    public void onUploadProgress(String taskId, UploadFileInfo info, long uploadedSize, long totalSize);

    public void onUploadTokenExpired(String taskId);
}
