/*
 * Callback for a recording: a result with file path, thumbnail and duration, or a cancel.
 */
package com.garmerex.videocapture;

public interface OnRecordResultCallback {
    void onResult(String filePath,String thumbnail,long duration);
    void onCancel();
}
