package com.garmerex.videocapture;

import android.app.Activity;
import android.content.Intent;

/**
 * Opens the recording screen and keeps the config and callback of the open recording.
 */
public class VideoCaptureInterface {
    private static final VideoCaptureInterface instance = new VideoCaptureInterface();

    RecordConfig config;
    OnRecordResultCallback callback;

    public static VideoCaptureInterface getInstance() {
        return instance;
    }

    /**
     * A null config records with RecordConfig's defaults.
     */
    public void openRecordVideo(Activity activity, RecordConfig config, OnRecordResultCallback callback) {
        this.config = config != null ? config : new RecordConfig();
        this.callback = callback;
        activity.startActivity(new Intent(activity, VideoCaptureActivity.class));
    }
}
