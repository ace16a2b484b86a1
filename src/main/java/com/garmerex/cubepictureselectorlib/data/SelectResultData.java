package com.garmerex.cubepictureselectorlib.data;

import java.io.Serializable;

/**
 * One picked or taken media file as reported to the caller: the file path, the video cover path,
 * the size in bytes and the duration in milliseconds.
 */
public class SelectResultData implements Serializable {
    private String path;
    private String thumbnailPath;
    private long size;
    private long duration;

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getThumbnailPath() {
        return thumbnailPath;
    }

    public void setThumbnailPath(String thumbnailPath) {
        this.thumbnailPath = thumbnailPath;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }
}
