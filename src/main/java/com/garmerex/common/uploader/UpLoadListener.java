/*
 * Internal upload events keyed by task id, covering start, progress, completion, cancellation and
 * error.
 */
package com.garmerex.common.uploader;

interface UpLoadListener {
    void onStart(String taskId);
    void onCompleted(String taskId, String response);
    void onProcess(String taskId, int progress);
    void onCancel(String taskId);
    void onError(String taskId,int errCode,String errInfo);
}
