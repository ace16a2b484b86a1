package com.garmerex.cordova.plugins.wechat;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.webkit.URLUtil;

import com.garmerex.common.utils.FileUtils;
import com.garmerex.wechatlib.WechatLoginResult;
import com.garmerex.wechatlib.WechatManager;
import com.garmerex.wechatlib.WechatResultListener;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CubeWechatPlugin extends CordovaPlugin {
    public static final String TAG = "CubeWechatPlugin";

    /**
     * This request code is passed with the storage permission request in getFileInputStream.
     */
    public static final int REQUEST_CODE_ENABLE_PERMISSION = 55433;
    public static final String ANDROID_WRITE_EXTERNAL_STORAGE = "android.permission.WRITE_EXTERNAL_STORAGE";
    public static final String EXTERNAL_STORAGE_IMAGE_PREFIX = "external://";

    /**
     * Largest side in pixels for link thumbnails; it also sets the compression target of
     * MAX_THUMBNAIL_SIZE/10 = 32 KB.
     */
    public static final int MAX_THUMBNAIL_SIZE = 320;

    @Override
    protected void pluginInitialize() {
        super.pluginInitialize();

        Context context = this.cordova.getContext();
        ApplicationInfo info = null;
        try {
            info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
		// The meta-data key must exist in the manifest; its string value is the WeChat app ID
		// passed to regToWx.
		String wechatAppID = info.metaData.getString("com.garmerex.wechat.appID");
        Log.d(TAG," wechatAppID == "+wechatAppID);
        WechatManager.getInstance().regToWx(this.cordova.getActivity(),wechatAppID);
        Log.d(TAG, "plugin initialized.");
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        if (action.equals("coolMethod")) {
            this.coolMethod(args.getString(0), callbackContext);
            return true;
        }else if(action.equals("shareLinkToWechat")){
            this.shareLinkToWechat(args,callbackContext);
            return true;
        }else if(action.equals("shareImageToWechat")){
            this.shareImageToWechat(args,callbackContext);
            return true;
        }else if(action.equals("login")){
            this.login(args,callbackContext);
            return true;
        }

        // Unknown actions return false so that Cordova reports them as invalid.
        return false;
    }

    private void coolMethod(String message, CallbackContext callbackContext) {
        if (message != null && message.length() > 0) {
            callbackContext.success(message);
        } else {
            callbackContext.error("Expected one non-empty string argument.");
        }
    }

    /**
     * Builds the listener that both share actions use. Success resolves with no payload, and
     * errors reject with a {code, message} object. The login-result and cancel callbacks send
     * nothing.
     */
    private WechatResultListener shareResultListener(final CallbackContext callbackContext){
        return new WechatResultListener(){
            @Override
            public void onSuccess(WechatLoginResult result) {
            }

            @Override
            public void onSuccess() {
                System.out.println("wechat share onSuccess ");
                callbackContext.success();
            }

            @Override
            public void onCancel() {
            }

            @Override
            public void onError(int code, String msg) {
                System.out.println("wechat login onError="+msg);
                JSONObject error = null;
                try {
                    error = new JSONObject();
                    error.put("code",code);
                    error.put("message",msg);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                PluginResult pluginResult = new PluginResult(PluginResult.Status.ERROR,error);
                // false closes the callback, so no further result can reach JavaScript.
                pluginResult.setKeepCallback(false);
                callbackContext.sendPluginResult(pluginResult);
            }
        };
    }

    private void shareLinkToWechat( JSONArray args,final CallbackContext callbackContext) throws JSONException {
        // optString and optInt return an empty string or 0 when an index is absent instead of
        // throwing, so scene defaults to 0.
        String link = args.optString(0);
        String title = args.optString(1);
        String desc= args.optString(2);
        String thumbnailUrl = args.optString(3);
        int scene = args.optInt(4);
        Bitmap thumbnail = getThumbnail(thumbnailUrl);
        WechatManager.getInstance().shareLinkToWechat(link,title,desc,thumbnail,scene,shareResultListener(callbackContext));
    }

    private void shareImageToWechat(JSONArray args,CallbackContext callbackContext) throws JSONException {
        String imageUrl = args.optString(0);
        int scene = args.optInt(1);
        // A maxBound of 0 turns off scaling and compression, so the image is shared at its decoded
        // size.
        Bitmap bitmap = getBitmap(imageUrl, 0);
        WechatManager.getInstance().shareImageToWechat(bitmap,scene,shareResultListener(callbackContext));
    }

    protected Bitmap getThumbnail(String url) {
        return getBitmap(url, MAX_THUMBNAIL_SIZE);
    }

    /**
     * Opens the image through getFileInputStream and decodes it. When maxBound is positive and
     * either side exceeds it, the image is scaled down keeping its aspect ratio. Returns null if
     * the stream cannot be opened or reading fails.
     */
    protected Bitmap getBitmap(String imageUrl, int maxBound) {
        Bitmap bitmap;

        try {
            InputStream inputStream = getFileInputStream(imageUrl);
            if (inputStream == null) {
                return null;
            }

            BitmapFactory.Options options = new BitmapFactory.Options();
            bitmap = BitmapFactory.decodeStream(inputStream, null, options);
            if (maxBound > 0 && (options.outWidth > maxBound || options.outHeight > maxBound)) {
                Log.d(TAG, String.format("Bitmap was decoded, dimension: %d x %d, max allowed size: %d.", options.outWidth, options.outHeight, maxBound));

                int newWidth = 0, newHeight = 0;
                // The longer side is clamped to maxBound. For 640x480 with maxBound 320, newWidth
                // is 320 and newHeight is 320*480/640 = 240; a 480x640 image gives 240x320.
                if (options.outWidth > options.outHeight) {
                    newWidth = maxBound;
                    newHeight = maxBound * options.outHeight / options.outWidth;
                } else {
                    newWidth = maxBound * options.outWidth / options.outHeight;
                    newHeight = maxBound;
                }

                Bitmap tmpBitmap = bitmap;
                bitmap = Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);
                // The full-size original is recycled right after scaling to free its pixel memory,
                // so it must not be used afterwards.
                tmpBitmap.recycle();

                // The threshold is maxBound/10 KB expressed in bytes, which is 32*1024 = 32768 for
                // 320. For example, 1280 row bytes times 240 rows = 307200 exceeds it, so the
                // bitmap is re-encoded as JPEG.
                if (bitmap.getRowBytes() * bitmap.getHeight() > maxBound/10*1024) {
                    bitmap = compressImage(bitmap, maxBound/10);
                }
            }

            inputStream.close();

        } catch (IOException e) {
            bitmap = null;
            e.printStackTrace();
        }

        return bitmap;
    }

    /**
     * Encodes to JPEG at quality 100, then lowers quality in steps of 10 until the encoded size in
     * whole KB is at most maxSize. It then decodes the last encoding back into a Bitmap.
     */
    protected Bitmap compressImage(Bitmap bitmap, Integer maxSize) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        int quality = 100;
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, baos);
        // Integer division floors the size, so 33791 bytes counts as 32 KB and already meets a
        // limit of 32.
        int length = baos.toByteArray().length / 1024;

        while (length > maxSize) {
            // reset clears the previous attempt so each length measures only the latest encoding.
            baos.reset();
            quality -= 10;
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, baos);
            length = baos.toByteArray().length / 1024;
        }

        byte[] imageBytes = baos.toByteArray();
        return BitmapFactory.decodeStream(new ByteArrayInputStream(imageBytes), null, null);
    }

    /**
     * Picks the source from the form of imageUrl, checking the forms in order. It returns null
     * when opening fails, because exceptions are caught and only logged.
     */
    protected InputStream getFileInputStream(String imageUrl) {
        InputStream inputStream = null;

        try {
            if (URLUtil.isHttpUrl(imageUrl) || URLUtil.isHttpsUrl(imageUrl)) {
                // The permission request is asynchronous, and the download below proceeds without
                // waiting for the answer.
                if(!cordova.hasPermission(ANDROID_WRITE_EXTERNAL_STORAGE)) {
                    cordova.requestPermission(this, REQUEST_CODE_ENABLE_PERMISSION, ANDROID_WRITE_EXTERNAL_STORAGE);
                }
                File file = downloadAndCacheFile(webView.getContext(), imageUrl);
                if (file == null) {
                    Log.d(TAG, String.format("File could not be downloaded from %s.", imageUrl));
                    return null;
                }
                inputStream = new FileInputStream(file);
                Log.d(TAG, String.format("File was downloaded and cached to %s.", file.getAbsolutePath()));

            } else if (imageUrl.startsWith("data:image")) {
                // Everything after the first comma is decoded as Base64. With no comma, indexOf
                // gives -1, the start index becomes 0, and the whole string is decoded.
                int commaIndex = imageUrl.indexOf(",") + 1;
                byte[] decoded = Base64.decode(imageUrl.substring(commaIndex).getBytes(), Base64.DEFAULT);
                inputStream = new ByteArrayInputStream(decoded);
                Log.d(TAG, "Image is in base64 format.");

            } else if (imageUrl.startsWith(EXTERNAL_STORAGE_IMAGE_PREFIX)) {
                String externalRootDir = Environment.getExternalStorageDirectory().getAbsolutePath();
                String fileLocation = externalRootDir + imageUrl.substring(EXTERNAL_STORAGE_IMAGE_PREFIX.length());
                inputStream = new FileInputStream(fileLocation);
                Log.d(TAG, String.format("File is located on external storage at %s.", fileLocation));

            } else if (!imageUrl.startsWith("/")) {
                // Any other value that does not start with a slash is treated as a path inside the
                // app's assets.
                AssetManager am = cordova.getActivity().getApplicationContext().getAssets();
                inputStream = am.open(imageUrl);
                Log.d(TAG, String.format("File is located in assets folder at %s.", imageUrl));

            } else {
                inputStream = new FileInputStream(imageUrl);
                Log.d(TAG, String.format("File is located at %s.", imageUrl));
            }

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return inputStream;
    }

    /**
     * Fetches the URL and streams the body into a file in the share cache directory. It returns
     * that file, or null on a non-200 response or an I/O error. The connection is disconnected in
     * finally on every path.
     */
    public File downloadAndCacheFile(Context context, String imageUrl) {
        HttpURLConnection connection = null;
        try {
            URL url = new URL(imageUrl);
            Log.d(TAG, String.format("Start downloading file at %s.", imageUrl));

            connection = (HttpURLConnection) url.openConnection();
            connection.connect();

            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Log.e(TAG, String.format("Failed to download file from %s, response code: %d.", imageUrl, connection.getResponseCode()));
                return null;
            }

            InputStream inputStream = connection.getInputStream();

            File cacheFileDir = getAppCacheDir(context, "share");
            int paramIndex = (imageUrl.indexOf("?")!=-1)?imageUrl.indexOf("?"):-1;
            File cacheFile;
            if( paramIndex != -1){
                cacheFile = new File(cacheFileDir, imageUrl.substring(imageUrl.lastIndexOf("/", paramIndex) + 1, paramIndex));
            }else {
                cacheFile = new File(cacheFileDir, imageUrl.substring(imageUrl.lastIndexOf("/") + 1));
            }

            try (FileOutputStream outputStream = new FileOutputStream(cacheFile)) {
                // Copies in 4 KB chunks until read returns -1; try-with-resources closes the
                // output file even if writing fails.
                byte[] buffer = new byte[4096];
                int len;
                while ((len = inputStream.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, len);
                }
            }

            Log.d(TAG, String.format("File was downloaded and saved at %s.", cacheFile.getAbsolutePath()));
            return cacheFile;

        } catch (MalformedURLException e) {
            e.printStackTrace();

        } catch (FileNotFoundException e) {
            e.printStackTrace();

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }

        return null;
    }

    /**
     * Builds the path from FileUtils' app root, inserting a slash before relativePath when needed,
     * and creates the directory if absent. An empty or null relativePath gives the root itself.
     */
    public File getAppCacheDir(Context context, String relativePath) {
        StringBuilder sb = new StringBuilder();
        sb.append(FileUtils.getAppRootDirPath(context));

        if (!TextUtils.isEmpty(relativePath)) {
            if (!relativePath.startsWith("/")) {
                sb.append("/");
            }
            sb.append(relativePath);
        }

        String dirPath = sb.toString();
        File dir = new File(dirPath);
        if (!dir.exists()) {
            dir.mkdirs();
        }

        return dir;
    }

    /**
     * Requests WeChat authorization with the given scope and state and relays the outcome; a
     * missing argument becomes an empty string.
     */
    private void login(JSONArray args,final CallbackContext callbackContext){
        String scope = args.optString(0);
        String state = args.optString(1);

        WechatManager.getInstance().login(scope, state, new WechatResultListener() {
            @Override
            public void onSuccess() {
                System.out.println("wechat login onSuccess ");
                callbackContext.success();
            }

            @Override
            public void onSuccess(WechatLoginResult result) {
                System.out.println("wechat login onSuccess code="+result.getCode());
                JSONObject loginResult = null;
                try {
                    loginResult = new JSONObject();
                    loginResult.put("code",result.getCode());
                    loginResult.put("state",result.getState());
                    loginResult.put("country",result.getCountry());
                    loginResult.put("lang",result.getLang());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                PluginResult pluginResult = new PluginResult(PluginResult.Status.OK,loginResult);
                // true leaves the JavaScript callback open after the code result, unlike the error
                // path below, which closes it.
                pluginResult.setKeepCallback(true);
                callbackContext.sendPluginResult(pluginResult);
            }

            // Cancel sends nothing back, so the JavaScript callback receives no result.
            @Override
            public void onCancel() {
            }

            @Override
            public void onError(int code,String msg) {
                System.out.println("wechat login onError="+msg);
                JSONObject error = null;
                try {
                    error = new JSONObject();
                    error.put("code",code);
                    error.put("message",msg);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                PluginResult pluginResult = new PluginResult(PluginResult.Status.ERROR,error);
                pluginResult.setKeepCallback(false);
                callbackContext.sendPluginResult(pluginResult);
            }
        });
    }
}
