package com.garmerex.audiorecorder;

import android.media.MediaRecorder;
import android.os.Handler;

/**
 * Runnable that reports one volume reading, then reposts itself on the handler every 200 ms until
 * removed. While it has no recorder it reports nothing and looks again 200 ms later.
 */
public class AudioMeteringThread implements Runnable {
    OnAudioMeteringCallback onAudioMeteringCallback;
    private Handler mhandler;
    MediaRecorder mMediaRecorder;

    public AudioMeteringThread(MediaRecorder mMediaRecorder, Handler mhandler, OnAudioMeteringCallback onAudioMeteringCallback) {
        this.mMediaRecorder = mMediaRecorder;
        this.onAudioMeteringCallback = onAudioMeteringCallback;
        this.mhandler = mhandler;
    }

    @Override
    public void run() {

        if (mMediaRecorder == null) {
            mhandler.postDelayed(this, 200);
            return;
        }

        double ratio = 0;
        try {
            ratio = (double) mMediaRecorder.getMaxAmplitude() / 100;
        } catch (Exception e) {
            System.out.println("AudioMeteringThread getMaxAmplitude err =" + e.getMessage());
            e.printStackTrace();
        }
        double db = 0;// 分贝
        // Example: amplitude 1000 gives ratio 10 and 30 dB. Amplitude 100 or less stays 0.
        if (ratio > 1)
            db = 30 * Math.log10(ratio);
        System.out.println("AudioMeteringThread ratio = " + ratio);
        System.out.println("AudioMeteringThread db = " + db);
        System.out.println("AudioMeteringThread handler run ...");
        onAudioMeteringCallback.onResult(new Double(db).intValue());
        mhandler.postDelayed(this, 200);
    }
}
