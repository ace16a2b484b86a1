/*
 * Caller-facing upload events for one task id, matching the internal listener's callbacks one for
 * one.
 */
package com.garmerex.common.uploader;

public interface UpLoadWrapperListener {
    void onStart(String taskId);
    void onCompleted(String taskId,String response);
    void onProcess(String taskId,int progress);
    void onCancel(String taskId);
    void onError(String taskId,int errCode,String errInfo);
}
