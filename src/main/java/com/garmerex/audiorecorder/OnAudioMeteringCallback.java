/*
 * Receives each volume reading from the metering runnable, about every 200 ms.
 */
package com.garmerex.audiorecorder;

/**
 * 监听录音音量大小分贝的回调
 */
public interface OnAudioMeteringCallback {
    void onResult(int db);
}
