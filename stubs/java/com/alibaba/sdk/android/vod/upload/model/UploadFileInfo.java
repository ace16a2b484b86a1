package com.alibaba.sdk.android.vod.upload.model;

/**
 * Stands for the per-file record of the Aliyun VOD upload SDK (not served by any registry): the
 * local file, its metadata, and where VODUploadClientImpl stores it (endpoint, bucket, object).
 */
public class UploadFileInfo {
    private String filePath;
    private String fileType;
    private VodInfo vodInfo;
    private String endpoint;
    private String bucket;
    private String object;

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    /** The MIME type guessed from the file name, also sent as the upload's Content-Type. */
    public String getFileType() {
        return fileType;
    }

    public void setFileType(String fileType) {
        this.fileType = fileType;
    }

    public VodInfo getVodInfo() {
        return vodInfo;
    }

    public void setVodInfo(VodInfo vodInfo) {
        this.vodInfo = vodInfo;
    }

    public String getEndpoint() {
        return endpoint;
    }

    public void setEndpoint(String endpoint) {
        this.endpoint = endpoint;
    }

    public String getBucket() {
        return bucket;
    }

    public void setBucket(String bucket) {
        this.bucket = bucket;
    }

    public String getObject() {
        return object;
    }

    public void setObject(String object) {
        this.object = object;
    }
}
