/*
 * Holds recording options with chained setters: a duration in seconds defaulting to 10, plus an HD
 * flag and a sync-result flag that are both off by default. For example: new
 * RecordConfig().setSec(15).setHD(true).
 */
package com.garmerex.videocapture;

public class RecordConfig {
    private int sec;        // 录制时长

    private boolean isHD;   // 是否是高清视频

    private boolean isSync; // 录制完成是否同步返回结果

    public RecordConfig() {
        sec = 10;
        isHD = false;
        isSync = false;
    }

    public int getSec() {
        return sec;
    }

    public RecordConfig setSec(int sec) {
        this.sec = sec;
        return this;
    }

    public boolean isHD() {
        return isHD;
    }

    public RecordConfig setHD(boolean HD) {
        isHD = HD;
        return this;
    }

    public boolean isSync() {
        return isSync;
    }

    public RecordConfig setSync(boolean sync) {
        isSync = sync;
        return this;
    }
}
