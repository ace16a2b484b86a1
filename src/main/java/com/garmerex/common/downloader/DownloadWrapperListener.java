/*
 * Callbacks for one download, each keyed by its id, covering start, progress, error, pause,
 * cancel, and completion with the file path.
 */
package com.garmerex.common.downloader;

public interface DownloadWrapperListener {
    void onStart(String downloadId);

    void onProcess(String downloadId, int process);

    void onError(String downloadId, int code, String error);

    void onPause(String downloadId);

    void onCancel(String downloadId);

    void onCompleted(String downloadId, String downloadPath);
}
