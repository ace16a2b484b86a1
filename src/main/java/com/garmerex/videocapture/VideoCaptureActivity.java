/*
 * Drives one capture session with CameraX on a single activity that swaps between a capture layout
 * and a review layout through setContentView. The config and callback come from the
 * VideoCaptureInterface singleton. The camera is bound only after CAMERA and RECORD_AUDIO are
 * granted. A record press starts a Recording into a new mp4; its Finalize event switches to
 * review. Clearing callback is how confirm stops onDestroy from also sending onCancel.
 */
package com.garmerex.videocapture;

import android.Manifest;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.Preview;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.video.FallbackStrategy;
import androidx.camera.video.FileOutputOptions;
import androidx.camera.video.Quality;
import androidx.camera.video.QualitySelector;
import androidx.camera.video.Recorder;
import androidx.camera.video.Recording;
import androidx.camera.video.VideoCapture;
import androidx.camera.video.VideoRecordEvent;
import androidx.camera.view.PreviewView;
import androidx.core.content.ContextCompat;

import com.google.common.util.concurrent.ListenableFuture;
import com.permissionx.guolindev.PermissionX;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Records a clip from the back camera for at most the config's seconds while the record button is
 * held, then shows it to play, retake or confirm. Confirm hands the file, its first frame as a jpeg
 * and the duration in ms; leaving the screen otherwise hands onCancel.
 */
public class VideoCaptureActivity extends AppCompatActivity {
    private RecordConfig config;
    private OnRecordResultCallback callback;
    private Preview preview;
    private VideoCapture<Recorder> videoCapture;
    /**
     * Non-null from the start of a recording until its Finalize event. startRecording's guard
     * relies on this, so a second press while a clip is still being written is ignored.
     */
    private Recording recording;
    private CircleRecordButton recordButton;
    private File videoFile;
    /**
     * Milliseconds of the last good clip, set by the Finalize handler before review is shown.
     */
    private long duration;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        config = VideoCaptureInterface.getInstance().config;
        callback = VideoCaptureInterface.getInstance().callback;
        showCapture();
        // If any permission is denied, the camera is never bound and videoCapture stays null, so
        // record presses do nothing.
        PermissionX.init(this).permissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
                .request((allGranted, grantedList, deniedList) -> {
                    if (allGranted) {
                        startCamera();
                    }
                });
    }

    private void showCapture() {
        setContentView(R.layout.activity_video_capture);
        // The first time this runs preview is still null. On a retake the old PreviewView went
        // away with the replaced layout, so the same Preview is attached to the new one.
        if (preview != null) {
            preview.setSurfaceProvider(((PreviewView) findViewById(R.id.previewView)).getSurfaceProvider());
        }
        // Closing here finishes with callback still set, so onDestroy reports onCancel.
        findViewById(R.id.btnClose).setOnClickListener(v -> finish());
        recordButton = findViewById(R.id.recordButton);
        recordButton.setOnRecordListener(new CircleRecordButton.OnRecordListener() {
            @Override
            public void onStart() {
                startRecording();
            }

            @Override
            public void onStop(boolean reachedMaxTime) {
                // reachedMaxTime is not used. stop() only asks for an end; the Finalize event
                // arrives later on the main thread.
                if (recording != null) {
                    recording.stop();
                }
            }
        });
    }

    private void startCamera() {
        ListenableFuture<ProcessCameraProvider> future = ProcessCameraProvider.getInstance(this);
        // The listener runs on the main executor, so the views and fields set below are touched on
        // the UI thread.
        future.addListener(() -> {
            try {
                ProcessCameraProvider provider = future.get();
                preview = new Preview.Builder().build();
                preview.setSurfaceProvider(((PreviewView) findViewById(R.id.previewView)).getSurfaceProvider());
                // HD is tried first; if it is not available, lower qualities come next, then
                // anything higher.
                Quality quality = config.isHD() ? Quality.HD : Quality.SD;
                videoCapture = VideoCapture.withOutput(new Recorder.Builder()
                        .setQualitySelector(QualitySelector.from(quality, FallbackStrategy.lowerQualityOrHigherThan(quality)))
                        .build());
                // Clears use cases bound before, so binding the new ones can't clash.
                provider.unbindAll();
                // Bound to this activity's lifecycle, so the camera is released when the activity
                // is destroyed.
                provider.bindToLifecycle(this, CameraSelector.DEFAULT_BACK_CAMERA, preview, videoCapture);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }, ContextCompat.getMainExecutor(this));
    }

    private void startRecording() {
        // no camera yet, or the last clip is still being written
        if (videoCapture == null || recording != null) {
            return;
        }
        // getExternalFilesDir gives null when external storage can't be used; internal storage is
        // used then.
        File dir = getExternalFilesDir(null) != null ? getExternalFilesDir(null) : getFilesDir();
        // Named video_<current ms>.mp4, so each take gets its own file.
        videoFile = new File(dir, "video_" + System.currentTimeMillis() + ".mp4");
        FileOutputOptions options = new FileOutputOptions.Builder(videoFile)
                .setDurationLimitMillis(config.getSec() * 1000L).build();
        // Audio needs RECORD_AUDIO. videoCapture only exists once both permissions were granted,
        // so the guard above covers it.
        recording = videoCapture.getOutput().prepareRecording(this, options).withAudioEnabled()
                .start(ContextCompat.getMainExecutor(this), event -> {
                    // Start and status events are ignored; only the final event decides what
                    // happens to the clip.
                    if (event instanceof VideoRecordEvent.Finalize) {
                        int error = ((VideoRecordEvent.Finalize) event).getError();
                        // Cleared before either branch, so a new recording can start after a good
                        // clip or a failed one.
                        recording = null;
                        if (error == VideoRecordEvent.Finalize.ERROR_NONE
                                || error == VideoRecordEvent.Finalize.ERROR_DURATION_LIMIT_REACHED) {
                            // Nanoseconds to milliseconds: 4500000000 ns gives 4500.
                            duration = event.getRecordingStats().getRecordedDurationNanos() / 1000000;
                            showClip();
                        } else {
                            // Any other error throws the file away and leaves the capture screen
                            // showing.
                            videoFile.delete();
                        }
                    }
                });
    }

    private void showClip() {
        // The held button's ring may still run out later; it must not stop a retake.
        recordButton.setOnRecordListener(null);
        // The review layout replaces the capture views; the recordButton field still points to the
        // old button until showCapture runs again.
        setContentView(R.layout.activity_video_recorder);
        VideoView videoView = findViewById(R.id.videoView);
        videoView.setVideoPath(videoFile.getPath());
        findViewById(R.id.btnPlayVideo).setOnClickListener(v -> videoView.start());
        findViewById(R.id.btnCancel).setOnClickListener(v -> {
            // A retake deletes this clip and rebuilds the capture screen; the camera binding stays
            // as it was.
            videoFile.delete();
            showCapture();
        });
        findViewById(R.id.btnConfirm).setOnClickListener(v -> confirm());
    }

    private void confirm() {
        // The thumbnail sits next to the video, with ".mp4" swapped for ".jpg".
        File thumbnail = new File(videoFile.getPath().replace(".mp4", ".jpg"));
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try (FileOutputStream out = new FileOutputStream(thumbnail)) {
            retriever.setDataSource(videoFile.getPath());
            // Asks for the frame at time 0 µs; the retriever returns a sync frame close to it.
            Bitmap frame = retriever.getFrameAtTime(0);
            frame.compress(Bitmap.CompressFormat.JPEG, 90, out);
            retriever.release();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // The result is sent whether or not the thumbnail was written.
        callback.onResult(videoFile.getPath(), thumbnail.getPath(), duration);
        // Cleared before finish so onDestroy does not report a cancel as well.
        callback = null;
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // isFinishing is false when the activity is only recreated, for example on rotation, so no
        // cancel is sent then.
        if (isFinishing() && callback != null) {
            callback.onCancel();
        }
    }
}
