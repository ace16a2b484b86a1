package com.alibaba.sdk.android.vod.upload;

import com.alibaba.sdk.android.vod.upload.model.UploadFileInfo;

/**
 * Stands for the upload callback of the Aliyun VOD upload SDK (not served by any registry), with
 * the callbacks this project overrides. VODUploadClientImpl calls them on its worker thread.
 */
public abstract class VODUploadCallback {
    public void onUploadStarted(UploadFileInfo info) {
    }

    public void onUploadSucceed(UploadFileInfo info) {
    }

    public void onUploadFailed(UploadFileInfo info, String code, String message) {
    }

    public void onUploadProgress(UploadFileInfo info, long uploadedSize, long totalSize) {
    }

    public void onUploadTokenExpired() {
    }

    public void onUploadRetry(String code, String message) {
    }

    public void onUploadRetryResume() {
    }
}
