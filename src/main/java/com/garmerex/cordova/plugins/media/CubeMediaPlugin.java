/*
 * Bridges Cordova calls to the CubePictureInterface singleton, which picks existing media or
 * captures new photos. execute dispatches on the action name. The picture actions take one JSON
 * string of options and parse it into a config object, which also sets the shared save directory
 * on the singleton, before the picker or camera is opened. Results come back through
 * OnSelectMediaResultCallback: a result is sent as success and a cancel as an error whose text is
 * onCancel. pluginInitialize hands the activity to the singleton once, before any action runs.
 */
package com.garmerex.cordova.plugins.media;

import com.garmerex.cubepictureselectorlib.CubePictureInterface;
import com.garmerex.cubepictureselectorlib.CubeSelectPictureConfig;
import com.garmerex.cubepictureselectorlib.CubeTakePictureConfig;
import com.garmerex.cubepictureselectorlib.OnSelectMediaResultCallback;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CubeMediaPlugin extends CordovaPlugin{
    @Override
    protected void pluginInitialize() {
        super.pluginInitialize();
       // Any failure while initialising is printed and not rethrown, so loading the plugin carries
       // on.
       try{
           CubePictureInterface.getInstance().init(this.cordova.getActivity());
       }
       catch (Exception e)
       {
           e.printStackTrace();
       }
    }

    /**
     * Each recognised action returns true, which tells Cordova the call was handled; any other
     * name returns false, which Cordova reports to JavaScript as an invalid action. If args[0] is
     * missing or not a string, getString throws a JSONException out of execute.
     */
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        if (action.equals("coolMethod")) {
            String message = args.getString(0);
            this.coolMethod(message, callbackContext);
            return true;
        } else if (action.equals("selectPhotos")) {
            String jsonString = args.getString(0);
            this.selectPhotos(jsonString, callbackContext);
            return true;
        }else if (action.equals("takePhotos")) {
            String jsonString = args.getString(0);
            this.takePhotos(jsonString, callbackContext);
            return true;
        }
        else if (action.equals("compressVideo")) {
            // Replies at once with OK and the boolean true, without reading args.
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, true));
            return true;
        }
        return false;
    }

    /**
     * Echoes the first argument back through success; null or empty text gets an error instead.
     */
    private void coolMethod(String message, CallbackContext callbackContext) {
        if (message != null && message.length() > 0) {
            callbackContext.success(message);
        } else {
            callbackContext.error("Expected one non-empty string argument.");
        }
    }

    /**
     * The config is built first, so malformed options throw a JSONException before the picker
     * opens. The picker is then started directly on the thread running execute, unlike takePhotos,
     * which moves to the thread pool.
     */
    private void selectPhotos(String jsonString, CallbackContext callbackContext)throws JSONException{
        CubeSelectPictureConfig config = getCubeSelectPictureConfigByJsonString(jsonString);
        CubePictureInterface.getInstance().openSelectPic(this.cordova.getActivity(), config, new OnSelectMediaResultCallback() {
            @Override
            public void onResult(String results) {
                System.out.println("android selectPics= "+results);
                JSONArray jsonArray = null;
                try {
                    jsonArray = new JSONArray(results);
                    // Each entry is changed in place, so the array sent back afterwards carries
                    // its durations in seconds.
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonObject = (JSONObject)jsonArray.get(i);
                        if(jsonObject.has("duration"))
                        {
                            // Converts milliseconds to whole seconds, rounded: 1999 becomes 2.
                            // Entries without a duration key are left unchanged.
                            jsonObject.put("duration", Math.round(jsonObject.getInt("duration")/1000f));

                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // The parsed array is sent rather than the raw results string, so JavaScript
                // receives objects with the converted durations.
                callbackContext.success(jsonArray);
            }

            @Override
            public void onCancel() {
                System.out.println("onCancel");
                // A cancel goes through the error callback with the literal text onCancel, so
                // JavaScript can tell it apart from other errors only by that message.
                callbackContext.error("onCancel");
            }
        });
    }

    private void takePhotos(String jsonString, CallbackContext callbackContext)throws JSONException{
        // Parsing happens on the calling thread, so bad options surface as a JSONException from
        // execute; only the camera launch runs on Cordova's thread pool.
        CubeTakePictureConfig config = getTakePictureConfigByJsonString(jsonString);
        this.cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                CubePictureInterface.getInstance().openTakePic(cordova.getActivity(), config, new OnSelectMediaResultCallback() {
                    @Override
                    public void onResult(String imageMedia) {
                        System.out.println("android takePhotos= "+imageMedia);
                        // The result string is passed through unparsed, unlike in selectPhotos,
                        // which converts durations first.
                        callbackContext.success(imageMedia);
                    }

                    @Override
                    public void onCancel() {
                        System.out.println("onCancel");
                        callbackContext.error("onCancel");
                    }
                });
            }
        });

    }

    /**
     * Every key read below must be present with the matching type, or getBoolean, getInt or
     * getString throws a JSONException and no config is returned. For example, maxNum set to 9
     * reaches setPicNum, and maxDuration reaches setSelectVideoMaxSecond.
     */
    private CubeSelectPictureConfig getCubeSelectPictureConfigByJsonString(String jsonString)throws JSONException{
        System.out.println("android getSelectPictureConfigByJsonString= "+ jsonString);
        JSONObject jsonObject = new JSONObject(jsonString);
        boolean isCompress = jsonObject.getBoolean("isCompress");
        boolean isSync = jsonObject.getBoolean("isSync");
        String saveDir = jsonObject.getString("saveDir");
        Integer maxCaptureDuration = jsonObject.getInt("maxCaptureDuration");
        Integer maxDuration = jsonObject.getInt("maxDuration");
        Integer maxPixel = jsonObject.getInt("maxPixel");
        Integer maxNum = jsonObject.getInt("maxNum");
        boolean allowCrop = jsonObject.getBoolean("allowCrop");
        boolean isSelectOriginal = jsonObject.getBoolean("isSelectOriginal");
        boolean isSelectVideo = jsonObject.getBoolean("isSelectVideo");
        Integer aspectRatioX = jsonObject.getInt("aspectRatioX");
        Integer aspectRatioY = jsonObject.getInt("aspectRatioY");
        CubeSelectPictureConfig config = new CubeSelectPictureConfig();
        config.setCompress(isCompress);
        config.setEnableCrop(allowCrop);
        config.setSelectVideoMaxSecond(maxDuration);
        config.setSelectPicMaxSize(maxPixel);
        config.setPicNum(maxNum);
        config.setOpenOriginalSelect(isSelectOriginal);
        config.setSelectVideo(isSelectVideo);
        config.setSelectVideoMaxSecond(maxDuration);
        config.setAspectRatio(aspectRatioX, aspectRatioY);
        // The save directory is set on the shared singleton, not on the returned config, so it
        // does not travel with this config object.
        CubePictureInterface.getInstance().setSavePath(this.cordova.getActivity(), saveDir);
        return config;
    }
    /**
     * Parses the same keys as getCubeSelectPictureConfigByJsonString, with the same key
     * requirements and the same save-directory side effect on the singleton.
     */
    private CubeSelectPictureConfig getSelectPictureConfigByJsonString(String jsonString)throws JSONException{
        System.out.println("android getSelectPictureConfigByJsonString= "+ jsonString);
        JSONObject jsonObject = new JSONObject(jsonString);
        boolean isCompress = jsonObject.getBoolean("isCompress");
        boolean isSync = jsonObject.getBoolean("isSync");
        String saveDir = jsonObject.getString("saveDir");
        Integer maxCaptureDuration = jsonObject.getInt("maxCaptureDuration");
        Integer maxDuration = jsonObject.getInt("maxDuration");
        Integer maxPixel = jsonObject.getInt("maxPixel");
        Integer maxNum = jsonObject.getInt("maxNum");
        boolean allowCrop = jsonObject.getBoolean("allowCrop");
        boolean isSelectOriginal = jsonObject.getBoolean("isSelectOriginal");
        boolean isSelectVideo = jsonObject.getBoolean("isSelectVideo");
        Integer aspectRatioX = jsonObject.getInt("aspectRatioX");
        Integer aspectRatioY = jsonObject.getInt("aspectRatioY");
        CubeSelectPictureConfig config = new CubeSelectPictureConfig();
        config.setCompress(isCompress);
        config.setEnableCrop(allowCrop);
        config.setSelectVideoMaxSecond(maxDuration);
        config.setSelectPicMaxSize(maxPixel);
        config.setPicNum(maxNum);
        config.setOpenOriginalSelect(isSelectOriginal);
        config.setSelectVideo(isSelectVideo);
        config.setSelectVideoMaxSecond(maxDuration);
        config.setAspectRatio(aspectRatioX, aspectRatioY);

        CubePictureInterface.getInstance().setSavePath(this.cordova.getActivity(), saveDir);
        return config;
    }

    /**
     * Requires the same keys as the selection parser except isSelectOriginal and isSelectVideo,
     * and each one must be present. It applies compression, crop, sync, pixel limit, item count
     * and aspect ratio to a CubeTakePictureConfig.
     */
    private CubeTakePictureConfig getTakePictureConfigByJsonString(String jsonString)throws JSONException{
        System.out.println("android getTakePictureConfigByJsonString= "+ jsonString);
        JSONObject jsonObject = new JSONObject(jsonString);
        boolean isCompress = jsonObject.getBoolean("isCompress");
        boolean isSync = jsonObject.getBoolean("isSync");
        String saveDir = jsonObject.getString("saveDir");
        Integer maxCaptureDuration = jsonObject.getInt("maxCaptureDuration");
        Integer maxDuration = jsonObject.getInt("maxDuration");
        Integer maxPixel = jsonObject.getInt("maxPixel");
        Integer maxNum = jsonObject.getInt("maxNum");
        boolean allowCrop = jsonObject.getBoolean("allowCrop");
        Integer aspectRatioX = jsonObject.getInt("aspectRatioX");
        Integer aspectRatioY = jsonObject.getInt("aspectRatioY");
        CubeTakePictureConfig config = new CubeTakePictureConfig();
        config.setCompress(isCompress);
        config.setEnableCrop(allowCrop);
        config.setSync(isSync);
        config.setSelectPicMaxSize(maxPixel);
        config.setPicNum(maxNum);
        config.setSync(isSync);
        config.setAspectRatio(aspectRatioX, aspectRatioY);
        CubePictureInterface.getInstance().setSavePath(this.cordova.getActivity(), saveDir);
        return config;
    }
}
