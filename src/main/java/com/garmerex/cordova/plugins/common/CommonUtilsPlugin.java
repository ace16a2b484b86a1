/*
 * Exposes device and app utilities to the Cordova web layer. execute compares the action name
 * against a fixed set of strings and hands the JSON arguments and callback to one private helper,
 * returning false for any name it does not know. Helpers read positional arguments with optString
 * or optInt, so a missing argument becomes an empty string or 0 instead of throwing, then call the
 * shared managers and utility classes with the activity from this.cordova. Two actions,
 * onClickNotification and registerBackButtonEventListener, register listeners that keep their
 * callback open so one JavaScript call can receive many later events.
 */
package com.garmerex.cordova.plugins.common;

import com.garmerex.common.event.BackButtonEventListener;
import com.garmerex.common.event.ButtonEventManager;
import com.garmerex.common.facade.CommonManager;
import com.garmerex.common.facade.FileManager;
import com.garmerex.common.language.LanguageUtil;
import com.garmerex.common.push.PushMessageListener;
import com.garmerex.common.push.PushMessageManager;
import com.garmerex.common.utils.AppInfoUtil;
import com.garmerex.common.utils.BitmapUtils;
import com.garmerex.common.utils.FileUtils;
import com.garmerex.common.utils.MyLog;
import com.garmerex.common.utils.PathUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommonUtilsPlugin extends CordovaPlugin {


    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        // Action names are compared with equals, so matching is case-sensitive; this branch alone
        // uses args.getString, which throws JSONException when index 0 is absent instead of
        // yielding an empty string.
        if (action.equals("coolMethod")) {
            String message = args.getString(0);
            this.coolMethod(message, callbackContext);
            return true;
        }

        if (action.equals("getFileSize")) {

            getFileSize(args, callbackContext);
            return true;
        }

        if (action.equals("copyFile")) {
            copyFile(args, callbackContext);
            return true;
        }

        if (action.equals("deleteFiles")) {
            deleteFiles(args);
            return true;
        }

        if (action.equals("saveImageBase64StringToDir")) {

            saveImageBase64StringToDir(args, callbackContext);

            return true;
        }

        if (action.equals("openSystemSetting")) {
            openSystemSetting();
            return true;
        }


        if (action.equals("getAppVersionName")) {
            getAppVersionName(callbackContext);
            return true;
        }

        if (action.equals("getAppVersionCode")) {
            getAppVersionCode(callbackContext);
            return true;
        }
        //moveAppToBackground
        if (action.equals("moveAppToBackground")) {
            moveAppToBackground(callbackContext);
            return true;
        }

        //setLanguage
        if (action.equals("setLanguage")) {
            setLanguage(args);
            return true;
        }

        //getSystemLanguage
        if (action.equals("getSystemLanguage")) {
            getSystemLanguage(callbackContext);
            return true;
        }
        //isIgnoringBatteryOptimizations
        if (action.equals("isIgnoringBatteryOptimizations")) {
            isIgnoringBatteryOptimizations(callbackContext);
            return true;
        }
        //requestIgnoreBatteryOptimizations
        if (action.equals("requestIgnoreBatteryOptimizations")) {
            requestIgnoreBatteryOptimizations(callbackContext);
            return true;
        }
        //onclicknotification
        if (action.equals("onClickNotification")) {
            onClickNotification(callbackContext);
            return true;
        }
        //isNotifyOpen
        if (action.equals("isNotifyOpen")) {
            isNotifyOpen(callbackContext);
            return true;
        }
        //openSettingActivity
        if (action.equals("openSettingActivity")) {
            openSettingActivity();
            return true;
        }
        //log
        if (action.equals("log")) {
            log(args, callbackContext);
            return true;
        }

        //isFileExists
        if (action.equals("isFileExists")) {
            isFileExists(args, callbackContext);
            return true;
        }

        if (action.equals("registerBackButtonEventListener")) {
            registerBackButtonEventListener(callbackContext);
            return true;
        }

        // Returning false tells Cordova that this plugin does not handle the action, and Cordova
        // then reports an invalid action to the caller.
        return false;
    }

    /**
     * Echo helper: succeeds with the message itself and fails when the message is null or empty.
     */
    private void coolMethod(String message, CallbackContext callbackContext) {
        if (message != null && message.length() > 0) {
            callbackContext.success(message);
        } else {
            callbackContext.error("Expected one non-empty string argument.");
        }
    }


    // 获取文件大小
    private void getFileSize(JSONArray args, CallbackContext callbackContext) throws JSONException {
        // A missing path argument becomes an empty string, and the long from FileManager is sent
        // unchanged as a numeric OK result.
        String filePath = args.optString(0);
        long size = FileManager.getFileSize(filePath);

        PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, size);
        callbackContext.sendPluginResult(pluginResult);

    }

    //复制文件
    private void copyFile(JSONArray args, CallbackContext callbackContext) throws JSONException {
        String srcFilePath = args.optString(0);
        String distFilePath = args.optString(1);

        // Delegates to the public two-argument overload; true sends an empty OK result and false
        // replaces it with an empty ERROR result.
        boolean copied = copyFile(srcFilePath, distFilePath);
        PluginResult pluginResult = new PluginResult(PluginResult.Status.OK);
        if (!copied) {
            pluginResult = new PluginResult(PluginResult.Status.ERROR);
        }

        callbackContext.sendPluginResult(pluginResult);
    }


    /**
     * Copies the bytes of oldPath to newPath after creating newPath's parent directories, and
     * returns false on any IOException, including a source file that cannot be opened.
     */
    public boolean copyFile(String oldPath, String newPath) {

        try {

            File oldfile = new File(oldPath);

            File newfile = new File(newPath);

            //保证新文件的目录存在
            String basePath = newPath.substring(0, newPath.lastIndexOf("/"));
            // basePath holds everything before the last slash, so "/a/b/c.txt" gives "/a/b";
            // mkdirs then creates every missing level of that directory.
            File baseFile = new File(basePath);

            if (!baseFile.exists()) {
                baseFile.mkdirs();
            }

            int byteread = 0;

            // try-with-resources closes both streams even when a read or write throws, before the
            // catch below turns the failure into false.
            try (FileInputStream inStream = new FileInputStream(oldfile);
                 FileOutputStream fs = new FileOutputStream(newfile)) {

                byte[] buffer = new byte[1024];

                // read returns -1 at end of file, which ends the loop; each pass writes only the
                // byteread bytes actually filled, so a final short chunk of, say, 300 bytes is not
                // padded to 1024.
                while ((byteread = inStream.read(buffer)) > 0) {

                    fs.write(buffer, 0, byteread); //读入多个字节到字节数组中，byteread为一次读入的字节数

                }
            }
            return true;
        } catch (IOException e) {

            e.printStackTrace();
            return false;
        }
    }

    //删除文件
    private void deleteFiles(JSONArray args) throws JSONException {
        String filePath = args.optString(0);
        FileManager.deleteFiles(filePath);
    }

    private void openSystemSetting() {
        // Opens this app's system settings page through the shared manager and sends nothing back
        // to the callback.
        CommonManager.openAppSysSetting(this.cordova.getActivity());
    }

    private void getAppVersionName(CallbackContext callbackContext) {

        // The version name from getAppVersionValue is returned to JavaScript as a string success
        // value.
        String versionName = AppInfoUtil.getAppVersionValue(this.cordova.getActivity());
        callbackContext.success(versionName);

    }

    private void getAppVersionCode(CallbackContext callbackContext) {
        int versionCode = AppInfoUtil.getAppVersionCode(this.cordova.getActivity());
        callbackContext.success(versionCode);
    }

    private void isIgnoringBatteryOptimizations(CallbackContext callbackContext) {
        // The boolean is sent as 1 or 0 because the success overload used here takes an int.
        int ret = 0;
        if (AppInfoUtil.isIgnoringBatteryOptimizations(this.cordova.getActivity())) {
            ret = 1;
        }
        callbackContext.success(ret);
    }

    private void requestIgnoreBatteryOptimizations(CallbackContext callbackContext) {
        AppInfoUtil.requestIgnoreBatteryOptimizations(this.cordova.getActivity());
    }

    private void moveAppToBackground(CallbackContext callbackContext) {
        CommonManager.moveAppToBackground(this.cordova.getActivity());
    }

    //saveImageBase64StringToDir
    private void saveImageBase64StringToDir(JSONArray args, CallbackContext callbackContext) {
        String base64Image = args.optString(0);
        String dirName = args.optString(1);

        // The image goes into the folder named by dirName under the app directory, with a
        // millisecond timestamp file name such as <millis>.jpg; the full path is the success
        // value.
        String dirPath = PathUtils.getAppDirPath(this.cordova.getActivity(), dirName);

        String fileName = System.currentTimeMillis() + ".jpg";
        dirPath += "/" + fileName;

        // A false result from the save sends an ERROR with no message and returns early, so
        // success is not sent as well.
        if (!BitmapUtils.saveBase64ToPath(base64Image, dirPath)) {
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR));
            return;
        }

        callbackContext.success(dirPath);
    }

    private void isFileExists(JSONArray args, CallbackContext callbackContext) {
        String filePath = args.optString(0);

        // An absent argument becomes an empty path, and the result is sent as a boolean OK value.
        boolean bExists = FileUtils.isFileExists(filePath);
        PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, bExists);
        callbackContext.sendPluginResult(pluginResult);
    }

    private void setLanguage(JSONArray args) {
        // optInt yields 0 when the argument is missing or not numeric, so LanguageUtil then
        // receives language code 0.
        int languageCode = args.optInt(0);
        LanguageUtil.setLanguage(languageCode, this.cordova.getActivity());
    }

    private void getSystemLanguage(CallbackContext callbackContext) {
        // The integer code from LanguageUtil is returned as the success value.
        int langCode = LanguageUtil.getSystemLanguage();
        callbackContext.success(langCode);
    }

    private void onClickNotification(final CallbackContext callbackContext) {
        // Registers a listener on the PushMessageManager singleton; both click kinds forward their
        // JSON payload to the same callback, and setKeepCallback(true) leaves it open so each
        // later click is delivered too.
        PushMessageManager.getInstance().registerClickNotificationListener(new PushMessageListener() {
            @Override
            public void onClickNotification(JSONObject data) {
                PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, data);
                pluginResult.setKeepCallback(true);
                callbackContext.sendPluginResult(pluginResult);
            }

            @Override
            public void onClickMessageNotification(JSONObject data) {
                PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, data);
                pluginResult.setKeepCallback(true);
                callbackContext.sendPluginResult(pluginResult);
            }
        });
    }

    //isNotifyOpen
    private void isNotifyOpen(CallbackContext callbackContext) {
        // Whether notifications are enabled for the activity is sent as a boolean OK result with
        // the callback kept open.
        boolean bOpen = PushMessageManager.getInstance().checkNotifyIsOpen(this.cordova.getActivity());
        PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, bOpen);
        pluginResult.setKeepCallback(true);
        callbackContext.sendPluginResult(pluginResult);
    }

    //openSettingActivity
    private void openSettingActivity() {
        PushMessageManager.getInstance().openSettingActivity(this.cordova.getActivity());
    }

    //log
    private void log(JSONArray args, CallbackContext callbackContext) {
        performLog(args);
        // The null check lets log run without a callback; when one is present, an empty success
        // follows the write.
        if (callbackContext != null) {
            callbackContext.success();
        }
    }

    private void performLog(JSONArray args) {
        String tag = args.optString(0);
        String message = args.optString(1);

        // MyLog is pointed at the app root directory on every call, ahead of the MyLog.e write, so
        // the directory is already set on the first log.
        String logDir = FileUtils.getAppRootDirPath(this.cordova.getActivity());
        MyLog.setLogDir(logDir);

        MyLog.e(tag, message);
    }

    private void registerBackButtonEventListener(final CallbackContext callbackContext) {
        // Each back-button press sends an empty OK result and keeps the callback open for the next
        // press.
        ButtonEventManager.getInstance().registerBackButtonEventListener(new BackButtonEventListener() {
            @Override
            public void onBackButtonClicked() {
                PluginResult pluginResult = new PluginResult(PluginResult.Status.OK);
                pluginResult.setKeepCallback(true);
                callbackContext.sendPluginResult(pluginResult);
            }
        });
    }


}
