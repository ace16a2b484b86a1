/*
 * A process-wide singleton that owns one MediaRecorder, one MediaPlayer and a Handler-driven
 * volume meter. startRecord sets up the recorder and writes a timestamped .m4a file into an
 * "audios" folder. startPlayback plays a file, and resumes the loaded one when the same path is
 * passed again. startAudioMetering posts an AudioMeteringThread that reads the recorder.
 * startRecord passes a newly created recorder to a meter that is already running. stopRecord needs
 * a prior startRecord, and clearAudioFiles deletes the folder that startRecord last chose.
 */
package com.garmerex.audiorecorder;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Locale;

public class AudioRecorderInterface {

    private MediaRecorder mMediaRecorder;
    private MediaPlayer mMediaPlayer;
    private String outputFilePath; //输出文件路径
    private String outputFileDir; //输出文件的目录路径
    private String currentPlayMediaPath;

    private AudioMeteringThread audioMeteringThread;//监听音量组件
    private OnAudioMeteringCallback callback;
    /**
     * Handler() binds to the Looper of the thread that first calls getInstance, so every metering
     * reading and callback runs on that thread.
     */
    private Handler handler = new Handler();

    /**
     * The holder idiom creates the instance on the first getInstance call, and class
     * initialization keeps it single even when threads race.
     */
    private static class AudioRecorderInterfaceInstance {
        static AudioRecorderInterface instance = new AudioRecorderInterface();
    }

    public static AudioRecorderInterface getInstance() {
        return AudioRecorderInterfaceInstance.instance;
    }

    private AudioRecorderInterface() {
    }

    /**
     * Exceptions are only logged. On failure this returns null, as no recording started.
     */
    public String startRecord(Context context) {
        // The recorder is reused between recordings; after stop or reset it is back in its initial
        // state, so the setup calls below are valid again.
        if (mMediaRecorder == null) {
            mMediaRecorder = new MediaRecorder();
            // Metering that is already running reads this recorder from now on.
            if (audioMeteringThread != null) {
                audioMeteringThread.mMediaRecorder = mMediaRecorder;
            }
        }
        try {
            mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            //设置输出格式，记得一定要在设置音频编码格式之前调用
            mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            //设置音频编码比特率
            mMediaRecorder.setAudioEncodingBitRate(705600);
            mMediaRecorder.setAudioSamplingRate(44100);
            //设置音频编码格式
            mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            // If the app files directory is /x/files, path is /x and the recording goes to
            // /x/audios/.
            String path = getAppRootDirPath(context);
            String dateTime = (String) DateFormat.format("yyyyMMdd_HHmmss", Calendar.getInstance(Locale.CHINA));
            String fileName = dateTime + ".m4a";
            File file = new File(path + "/audios/");
            outputFileDir = path + "/audios/";
            if (!file.exists()) {
                file.mkdirs();
            }
            // File names resolve to the second, so two recordings started within the same second
            // share one path.
            outputFilePath = path + "/audios/" + fileName;
            mMediaRecorder.setOutputFile(outputFilePath);

            // prepare needs the output file set and its directory created above; an exception at
            // any step makes the method return null.
            mMediaRecorder.prepare();
            mMediaRecorder.start();
        } catch (IllegalStateException e) {
            Log.i("AudioRecorderInterface", e.getMessage());
            return null;
        } catch (IOException e) {
            Log.i("AudioRecorderInterface", e.getMessage());
            return null;
        } catch (Exception e) {
            Log.i("AudioRecorderInterface", e.getMessage());
            return null;
        }
        return outputFilePath;
    }


    /**
     * Returns false, with nothing started, when the file cannot be loaded or prepared.
     */
    public boolean startPlayback(String filePath, OnCompletedListener callback) {
        if (mMediaPlayer == null) {
            mMediaPlayer = new MediaPlayer();
        }
        // The listener is replaced on every call, so only the latest callback hears of completion.
        mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                Log.i("AudioRecorderInterface", "playbackComplete");

                if (callback != null) {
                    callback.onCompleted();
                }

            }
        });
        // For the path already loaded, the file is not reloaded; start resumes a paused player
        // from its position.
        if (filePath.equals(currentPlayMediaPath)) {
            mMediaPlayer.start();
            return true;
        }

        // reset returns the player to idle, the only state that accepts a new data source.
        mMediaPlayer.reset();

        //设置要播放的文件
        currentPlayMediaPath = filePath;
        mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

        try (FileInputStream fis = new FileInputStream(new File(filePath))) {
            mMediaPlayer.setDataSource(fis.getFD());
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // A data source that could not be set leaves the player idle, and prepare then throws
        // IllegalStateException. The path is cleared so the next call loads the file afresh.
        try {
            mMediaPlayer.prepare();
        } catch (IllegalStateException e) {
            e.printStackTrace();
            currentPlayMediaPath = null;
            return false;
        } catch (IOException e) {
            e.printStackTrace();
            currentPlayMediaPath = null;
            return false;
        }
        //播放
        mMediaPlayer.start();
        return true;
    }

    public boolean isPlaying() {
        if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
            return true;
        } else {
            return false;
        }
    }

    public void stopPlayback() {
        stopPlayback(null);
    }

    /**
     * This acts only while the player is playing; a paused or finished player is kept, and the
     * listener is not called.
     */
    public void stopPlayback(OnStopListener listener) {
        if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
            mMediaPlayer.stop();
            mMediaPlayer.release();
            mMediaPlayer = null;
            currentPlayMediaPath = null;
            if (listener!=null){
                listener.onStop();
            }
        }
    }

    /**
     * stop throws a RuntimeException when no audio data has arrived yet; reset then returns the
     * recorder to its initial state for the next startRecord.
     */
    public void stopRecord() {
        try {
            mMediaRecorder.stop();
        } catch (RuntimeException stopException) {
            mMediaRecorder.reset();
        }
    }


    /**
     * 获取音频时长（毫秒）
     */
    public long getDuration(String path) {
        // Returns 0 for a null or empty path, an unreadable file or a missing duration, since
        // Long.valueOf(null) throws and is caught.
        if (!TextUtils.isEmpty(path)) {
            MediaMetadataRetriever mmr = new MediaMetadataRetriever();
            try {
                mmr.setDataSource(path);
                return Long.valueOf(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    mmr.release();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return 0;
    }


    /**
     * Needs a live recorder; destory checks for null before it calls this.
     */
    public void releaseMediaRecorder() {
        mMediaRecorder.release();
        mMediaRecorder = null;
    }

    public void releaseMediaPlayer() {
        mMediaPlayer.release();
        mMediaPlayer = null;
    }


    /**
     * outputFileDir is set only by startRecord, and the whole audios directory, itself included,
     * is removed.
     */
    public void clearAudioFiles() {
        //先清空录音文件
        File recordFiles = new File(outputFileDir);
        delFile(recordFiles);
    }


    /**
     * Deletes depth-first, because File.delete fails on a directory that is not empty; listFiles
     * returns null on an I/O error, and then only the directory itself is tried.
     */
    public void delFile(File file) {
        if (file != null && file.exists()) {
            if (file.isDirectory()) {
                File[] files = file.listFiles();
                if (files != null && files.length != 0) {
                    for (File f : files) {
                        delFile(f);
                    }
                    file.delete();
                } else {
                    file.delete();
                }
            } else {
                file.delete();
            }
        }
    }

    public void destory() {
        if (mMediaPlayer != null) releaseMediaPlayer();
        if (mMediaRecorder != null) releaseMediaRecorder();
    }


    private String getAppRootDirPath(Context context) {
        String filesDirPath = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) ?
                context.getExternalFilesDir(null).getAbsolutePath() : context.getFilesDir().getAbsolutePath();
        File file = new File(filesDirPath);
        if (!file.exists()) {
            file.mkdirs();
        }
        // The parent of the files directory is returned, so "audios" sits beside "files" rather
        // than inside it.
        return file.getParent();
    }

    public interface OnStopListener {
        void onStop();
    }

    public interface OnCompletedListener {
        void onCompleted();
    }


    /**
     * Built anew on each start, with the current recorder and callback; a running chain is
     * stopped first.
     */
    private void initAudioMetering() {
        // Removing the old runnable first keeps a single repost chain, so readings do not double
        // up.
        if (audioMeteringThread != null) {
            handler.removeCallbacks(audioMeteringThread);
        }
        // The recorder may still be null here; the runnable then waits until startRecord gives it
        // one.
        audioMeteringThread = new AudioMeteringThread(mMediaRecorder, handler, callback);
    }

    public void startAudioMetering(OnAudioMeteringCallback callback) {
        this.callback = callback;
        initAudioMetering();
        // First reading comes after 200 ms.
        handler.postDelayed(audioMeteringThread, 200);
    }

    /**
     * This ends the repost chain; a reading already under way still completes.
     */
    public void stopAudioMetering() {
        handler.removeCallbacks(audioMeteringThread);
    }


}
