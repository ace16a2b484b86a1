package com.alibaba.sdk.android.vod.upload.model;

/**
 * Stands for the media metadata of the Aliyun VOD upload SDK (not served by any registry): the
 * fields this project reads back from an uploaded file.
 */
public class VodInfo {
    private String fileName;
    private String fileSize;
    private String coverUrl;

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getFileSize() {
        return fileSize;
    }

    public void setFileSize(String fileSize) {
        this.fileSize = fileSize;
    }

    public String getCoverUrl() {
        return coverUrl;
    }

    public void setCoverUrl(String coverUrl) {
        this.coverUrl = coverUrl;
    }
}
