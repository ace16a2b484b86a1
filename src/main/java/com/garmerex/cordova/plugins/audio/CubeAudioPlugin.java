/*
 * Drives a shared AudioRecorderInterface singleton from Cordova JavaScript for recording,
 * playback, duration lookup and live volume metering. The plugin's only state is the path of the
 * latest playback request, which lets a second start call on the same path act as a stop.
 * Repeating results (playback completion, stop notices and metering readings) are sent with
 * keepCallback so the JS callback stays registered. stopAudioRecord, destroyAudioRecorder and
 * stopAudioMetering send nothing back.
 */
package com.garmerex.cordova.plugins.audio;

import com.garmerex.audiorecorder.AudioRecorderInterface;
import com.garmerex.audiorecorder.OnAudioMeteringCallback;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

public class CubeAudioPlugin extends CordovaPlugin {
    /**
     * Set by each startAudioPlayback call that gets past the toggle check and never cleared. It is
     * compared against a new request only while something is playing.
     */
    private String currentPlayingAudioPath;
    
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        if (action.equals("coolMethod")) {
            String message = args.getString(0);
            this.coolMethod(message, callbackContext);
            return true;
        } else if (action.equals("startAudioRecord")) {
            this.startAudioRecord(callbackContext);
            return true;
        }
        else if (action.equals("stopAudioRecord")) {
            this.stopAudioRecord();
            return true;
        }
        else if (action.equals("audioIsPlaying")) {
            this.audioIsPlaying(callbackContext);
            return true;
        }
        else if (action.equals("startAudioPlayback")) {
            this.startAudioPlayback(args,callbackContext);
            return true;
        }
        else if (action.equals("stopAudioPlayback")) {
            this.stopAudioPlayback(callbackContext);
            return true;
        }
        else if (action.equals("destroyAudioRecorder")) {
            this.destroyAudioRecorder();
            return true;
        }
        else if (action.equals("getAudioDuration")) {
            this.getAudioDuration(args,callbackContext);
            return true;
        }
        else if (action.equals("startAudioMetering")) {
            this.startAudioMetering(callbackContext);
            return true;
        }
        else if (action.equals("stopAudioMetering")) {
            this.stopAudioMetering();
            return true;
        }
        return false;
    }

    /**
     * Echoes a non-empty message back as success; a null or empty message becomes an error.
     */
    private void coolMethod(String message, CallbackContext callbackContext) {
        if (message != null && message.length() > 0) {
            callbackContext.success(message);
        } else {
            callbackContext.error("Expected one non-empty string argument.");
        }
    }
    //开始录音
    private void startAudioRecord(CallbackContext callbackContext) throws JSONException {
        //录音前先停止正在播放的音频
        AudioRecorderInterface.getInstance().stopPlayback();
        // A null path from startRecord means recording did not start and is reported as an error;
        // otherwise the recording's path is returned to JS.
        String path = AudioRecorderInterface.getInstance().startRecord(cordova.getActivity());
        if (path == null) {
            callbackContext.error("startAudioRecord failed");
            return;
        }
        callbackContext.success(path);
    }
    //停止录音
    private void stopAudioRecord() {
        AudioRecorderInterface.getInstance().stopRecord();
    }
    //判断是否正在播放
    private void audioIsPlaying(CallbackContext callbackContext) {
        boolean isPlaying = AudioRecorderInterface.getInstance().isPlaying();
        // The flag is sent as a boolean result, not as a string.
        callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK,isPlaying));
    }
    //开始播放调用
    private void startAudioPlayback(JSONArray args, CallbackContext callbackContext) throws JSONException {
        String path = args.getString(0);
        //如果有正在播放的音频，停止播放。(如果播放的是当前音频就不再继续执行)
        boolean isPlaying = AudioRecorderInterface.getInstance().isPlaying();
        if(isPlaying) {
            AudioRecorderInterface.getInstance().stopPlayback();
            // When the requested path is the one already playing, the call ends right after
            // stopping it, so it works as a toggle. No result is sent to this callback in that
            // case.
            if(path.equals(currentPlayingAudioPath)) {
                return;
            }
        }
        // Stored before startPlayback returns, so the path is kept even when starting fails.
        currentPlayingAudioPath = path;
        boolean started = AudioRecorderInterface.getInstance().startPlayback(path, new AudioRecorderInterface.OnCompletedListener() {
            @Override
            public void onCompleted() {
                PluginResult pluginResult = new PluginResult(PluginResult.Status.OK);
                // Nothing is sent when playback starts. A started file's only result is this
                // completion, sent with keepCallback; a file that cannot be played is an error.
                pluginResult.setKeepCallback(true);
                callbackContext.sendPluginResult(pluginResult);
            }
        });
        if (!started) {
            callbackContext.error("startAudioPlayback failed: " + path);
        }
    }
    //停止播放
    private void stopAudioPlayback(CallbackContext callbackContext) {
        AudioRecorderInterface.getInstance().stopPlayback(new AudioRecorderInterface.OnStopListener() {
            @Override
            public void onStop() {
                PluginResult pluginResult = new PluginResult(PluginResult.Status.OK);
                // The stop notice is an empty OK result, and keepCallback leaves this callback
                // registered after it.
                pluginResult.setKeepCallback(true);
                callbackContext.sendPluginResult(pluginResult);
            }
        });
    }
    //销毁
    private void destroyAudioRecorder() {
        AudioRecorderInterface.getInstance().destory();
    }
    //获取音频时长(s)
    private void  getAudioDuration(JSONArray args, CallbackContext callbackContext) throws JSONException {
        String path = args.getString(0);
        Long duration = AudioRecorderInterface.getInstance().getDuration(path);
        // Divides the raw duration by 1000 as a float and rounds to the nearest whole number: 2499
        // gives 2 and 2500 gives 3.
        int sec = Math.round(duration / 1000f);
        callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK,sec));
    }
    //开始监听音量
    private void startAudioMetering(CallbackContext callbackContext) {
        AudioRecorderInterface.getInstance().startAudioMetering(new OnAudioMeteringCallback() {
            @Override
            public void onResult(int db) {
                // Each reading is sent as an integer with keepCallback, so one JS callback
                // receives the whole stream. stopAudioMetering sends no closing result on it.
                PluginResult result = new PluginResult(PluginResult.Status.OK, db);
                result.setKeepCallback(true);
                callbackContext.sendPluginResult(result);
            }
        });
    }
    //停止监听音量
    private void stopAudioMetering() {
        AudioRecorderInterface.getInstance().stopAudioMetering();
    }
}
