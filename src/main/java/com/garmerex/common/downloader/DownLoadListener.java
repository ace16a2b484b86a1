package com.garmerex.common.downloader;

/**
 * Callbacks from a DownloadTask to DownLoadManager, each keyed by task id.
 */
interface DownLoadListener {
    void onStart(String taskId);

    void onCompleted(String taskId, String filePath);

    /**
     * 下载进度
     *
     * @param progress 进度
     */
    void onProcess(String taskId, int progress);

    /**
     * 取消下载
     */
    void onCancel(String taskId);

    void onPause(String taskId);

    /**
     * The manager reports this to callers as an error but, unlike onError, keeps the task and its
     * cache entry.
     */
    void onIntercept(String taskId, int code, String errorMsg);

    /**
     * 下载失败
     *
     * @param code     错误编码
     * @param errorMsg 错误信息
     */
    void onError(String taskId, int code, String errorMsg);
}
