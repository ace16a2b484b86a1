/*
 * Same upload events as AliVodListener but without a task id, so a receiver cannot tell which
 * upload an event belongs to.
 */
package com.garmerex.alivod;

import com.alibaba.sdk.android.vod.upload.model.UploadFileInfo;

public interface AliVodServiceListener {
    public void onUploadSucceed(UploadFileInfo info);

    public void onUploadFailed(UploadFileInfo info, String errorCode, String errorMessage);

    public void onUploadProgress(UploadFileInfo info, long uploadedSize, long totalSize);

    public void onUploadTokenExpired();
}
