/*
 * Drives picking, cropping and capturing media through one shared instance. init registers a
 * picker launcher (up to nine items) and a crop launcher on an activity or fragment, and it must
 * run before openSelectPic. openSelectPic stores the callback and config in fields that the
 * launchers' handlers read later. A single picked image with crop enabled goes through UCrop and
 * may then be downscaled. Other picks are copied or decoded into the cache directory on an io
 * thread. Results reach the callback as a JSON array string of objects with path, thumbnailPath,
 * size and duration, and failures become onCancel. The camera path asks for permission first and
 * then starts CameraXTakePictureActivity.
 */
package com.garmerex.cubepictureselectorlib;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.PickVisualMediaRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.garmerex.cubepictureselectorlib.data.SelectResultData;
import com.permissionx.guolindev.PermissionX;
import com.yalantis.ucrop.UCrop;

import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class CubePictureInterface {
    /**
     * Timestamp pattern for generated file names with millisecond resolution, so two files made
     * within the same millisecond in one directory would get the same name.
     */
    static String FILENAME_FORMAT = "yyyy-MM-dd-HH-mm-ss-SSS";

    //接口，系统相册加载业务
    private ActivityResultLauncher<PickVisualMediaRequest> pickMediaLauncher;
    //接口，裁剪功能业务
    private ActivityResultLauncher<Intent> cropLauncher;
    /**
     * Shared with the handlers registered in init. Each openSelectPic or openTakePic call replaces
     * it, so only the latest caller hears about a result. onPicResult and onPicCancel clear it
     * after reporting.
     */
    private OnSelectMediaResultCallback callback;
    /**
     * Set by openSelectPic and read when the picker or crop result arrives, not when the handlers
     * are registered.
     */
    private CubeSelectPictureConfig currentConfig;
    private Context currentContext;

    private CubePictureInterface() {
    }

    /**
     * The holder class below is initialised by the JVM on first access, so the single instance is
     * created lazily and only once.
     */
    public static CubePictureInterface getInstance() {
        return PictureInterfaceInstance.instance;
    }

    private static class PictureInterfaceInstance {
        static CubePictureInterface instance = new CubePictureInterface();
    }

    /**
     * Must run before the activity reaches the STARTED state, because AndroidX throws if
     * registerForActivityResult is called later. A second call replaces both launchers.
     */
    public void init(FragmentActivity activity) {
        this.pickMediaLauncher = activity.registerForActivityResult(
                new ActivityResultContracts.PickMultipleVisualMedia(9),
                selectedMedia -> {
                    // The picker returns an empty list when the user leaves without choosing
                    // anything, and that is reported as a cancel.
                    if (selectedMedia == null || selectedMedia.isEmpty()) {
                        if (callback != null) callback.onCancel();
                        return;
                    }
                    processSelectedMedia(activity, selectedMedia, currentConfig);
                }
        );
        this.cropLauncher = activity.registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
                        // UCrop.getOutput reads back the destination URI that startCrop placed in
                        // the intent.
                        Uri resultUri = UCrop.getOutput(result.getData());
                        if (resultUri != null) {
                            handleCroppedResult(activity, resultUri, currentConfig);
                        }
                    } else if (result.getResultCode() == Activity.RESULT_CANCELED) {
                        if (callback != null) callback.onCancel();
                    } else {
                        // Any other code is the crop activity's error result; the error is only
                        // logged and surfaced as a cancel.
                        if (result.getData() != null) {
                            final Throwable cropError = UCrop.getError(result.getData());
                            if (cropError != null) {
                                cropError.printStackTrace();
                                if (callback != null) callback.onCancel();
                            }
                        }
                    }
                }
        );
    }


    /**
     * Handles results the same way as the activity overload, but looks up the activity and context
     * from the fragment when each result arrives. requireActivity and requireContext throw if the
     * fragment is no longer attached by then.
     */
    public void init(Fragment fragment) {
        this.pickMediaLauncher = fragment.registerForActivityResult(
                new ActivityResultContracts.PickMultipleVisualMedia(9),
                selectedMedia -> {
                    if (selectedMedia == null || selectedMedia.isEmpty()) {
                        if (callback != null) callback.onCancel();
                        return;
                    }

                    processSelectedMedia(fragment.requireActivity(), selectedMedia, currentConfig);
                }
        );
        this.cropLauncher = fragment.registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
                        Uri resultUri = UCrop.getOutput(result.getData());
                        if (resultUri != null) {
                            handleCroppedResult(fragment.requireContext(), resultUri, currentConfig);
                        }
                    } else if (result.getResultCode() == Activity.RESULT_CANCELED) {
                        // 用户取消启动裁剪
                        if (callback != null) callback.onCancel();
                    } else {
                        // 裁剪失败
                        if (result.getData() != null) {
                            final Throwable cropError = UCrop.getError(result.getData());
                            if (cropError != null) {
                                cropError.printStackTrace();
                                if (callback != null) callback.onCancel();
                            }
                        }
                    }
                }
        );
    }

    /**
     * init must have registered pickMediaLauncher first, otherwise launch is called on null. The
     * media type comes from the config, and the nine-item limit comes from the contract registered
     * in init.
     */
    public void openSelectPic(FragmentActivity currentContext, CubeSelectPictureConfig currentConfig, OnSelectMediaResultCallback callback) {
        this.callback = callback;
        this.currentConfig = currentConfig;
        this.currentContext = currentContext;
        PickVisualMediaRequest.Builder builder = new PickVisualMediaRequest.Builder();

        if (currentConfig.isSelectVideo()) {
            builder.setMediaType(ActivityResultContracts.PickVisualMedia.VideoOnly.INSTANCE);
        } else {
            builder.setMediaType(ActivityResultContracts.PickVisualMedia.ImageOnly.INSTANCE);
        }

        pickMediaLauncher.launch(builder.build());
    }

    /**
     * Crop is chosen only for exactly one picked image with cropping enabled. One image with
     * enableCrop set goes to startCrop, while two images, any video, or crop turned off go
     * straight to processMediaFiles.
     */
    private void processSelectedMedia(FragmentActivity currentContext, List<Uri> selectedMedia, CubeSelectPictureConfig config) {
        // 单图选择时检查是否需要裁剪
        if (!config.isSelectVideo() &&
                selectedMedia.size() == 1 &&
                config.isEnableCrop()) {

            Uri sourceUri = selectedMedia.get(0);
            startCrop(currentContext, sourceUri, config);
        } else {
            // 多图/视频直接处理
            // Copying and decoding run on the io scheduler, off the main thread where the
            // picker's result arrives; the callback is told from there.
            Schedulers.io().scheduleDirect(() -> processMediaFiles(currentContext, selectedMedia, config));
        }
    }

    /**
     * The crop output goes to a timestamped JPEG in the "pics" cache directory at quality 100, no
     * larger than 1080 by 1080. The result comes back through cropLauncher's handler.
     */
    private void startCrop(FragmentActivity currentContext, Uri sourceUri, CubeSelectPictureConfig config) {
        File cropFileDir = getOutputDirectory(currentContext, "pics");
        Uri destinationUri = Uri.fromFile(new File(cropFileDir, getTimeMillisString() + ".jpg"));

        // 配置UCrop选项
        UCrop.Options options = new UCrop.Options();
        options.setCompressionQuality(100);
        options.setCompressionFormat(Bitmap.CompressFormat.JPEG);

        //ucrop 样式
        options.setStatusBarColor(currentContext.getResources().getColor(android.R.color.transparent, null));
        options.setToolbarColor(currentContext.getResources().getColor(android.R.color.black, null));
        options.setToolbarWidgetColor(currentContext.getResources().getColor(android.R.color.white, null));
        options.setActiveWidgetColor(currentContext.getResources().getColor(android.R.color.holo_blue_light, null));
        options.setToolbarTitle("裁剪照片");
        options.setShowCropFrame(true);
        options.setShowCropGrid(true);

        // 设置裁剪比例
        if (config.aspectRatioX > 0 && config.aspectRatioY > 0) {
            options.withAspectRatio(config.aspectRatioX, config.aspectRatioY);
        } else {
            options.setFreeStyleCropEnabled(true);
        }

        Intent cropIntent = UCrop.of(sourceUri, destinationUri)
                .withOptions(options)
                .withMaxResultSize(1080, 1080)
                .getIntent(currentContext);

        cropLauncher.launch(cropIntent);
    }

    /**
     * Runs on the main thread, where the crop result is delivered. Uri.getPath gives a usable file
     * path because startCrop built the destination with Uri.fromFile. With a max size set, the
     * cropped file is decoded, downscaled and written again as a new file; otherwise UCrop's own
     * file is reported. Any exception becomes a cancel.
     */
    private void handleCroppedResult(Context context, Uri croppedUri, CubeSelectPictureConfig config) {
        try {
            String croppedPath = croppedUri.getPath();

            if (config.getSelectPicMaxSize() > 0) {
                Bitmap croppedBitmap = BitmapFactory.decodeFile(croppedPath);
                Bitmap scaledBitmap = scaleAndCompressBitmap(
                        context,
                        croppedBitmap,
                        config.getSelectPicMaxSize(),
                        config.getSelectPicMaxSize(),
                        80);

                // 保存缩放后的图片
                File outputDir = getOutputDirectory(context, "pics");
                File outputFile = new File(outputDir, getTimeMillisString() + ".jpg");
                saveBitmapToFile(scaledBitmap, outputFile, 100);

                croppedPath = outputFile.getAbsolutePath();
            }

            JSONArray result = new JSONArray();
            JSONObject item = new JSONObject();
            item.put("path", croppedPath);
            item.put("thumbnailPath", "");
            // getFileSize gives -1 if the file is absent.
            item.put("size", getFileSize(croppedPath));
            item.put("duration", 0);
            result.put(item);

            if (callback != null) {
                callback.onResult(result.toString());
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (callback != null) {
                callback.onCancel();
            }
        }
    }

    /**
     * Runs on an io thread, turning each URI into one JSON object in pick order. Videos are copied
     * into the "videos" cache directory along with a first-frame thumbnail and their duration.
     * Images are decoded at full size, optionally downscaled and written as JPEG at quality 80. An
     * exception on any item abandons the whole batch with a cancel, though files already written
     * stay on disk.
     */
    private void processMediaFiles(Context context, List<Uri> selectedMedia, CubeSelectPictureConfig config) {
        try {
            JSONArray resultArray = new JSONArray();

            for (Uri mediaUri : selectedMedia) {
                String finalPath;
                String thumbnailPath = null;
                long duration = 0;

                if (config.isSelectVideo()) {
                    // 处理视频
                    String videoFileName = getTimeMillisFileName("mp4");
                    // Copying first also creates the "videos" directory, which the thumbnail path
                    // from getCoverPath relies on, since that path builder creates no directory.
                    finalPath = saveVideoToAppDirectory(context, mediaUri, videoFileName);
                    // saveThumbnail returns its path even when the frame could not be written, so
                    // thumbnailPath can name a file that does not exist.
                    thumbnailPath = saveThumbnail(context, finalPath);
                    duration = getVideoDuration(finalPath);
                } else {
                    // getBitmap decodes the whole image into memory before any scaling happens.
                    Bitmap bitmap = MediaStore.Images.Media.getBitmap(context.getContentResolver(), mediaUri);

                    if (config.getSelectPicMaxSize() > 0) {
                        bitmap = scaleAndCompressBitmap(
                                context,
                                bitmap,
                                config.getSelectPicMaxSize(),
                                config.getSelectPicMaxSize(),
                                80);
                    }

                    finalPath = saveToCachesDir(context, bitmap);
                }

                JSONObject mediaData = new JSONObject();
                mediaData.put("path", finalPath);
                mediaData.put("thumbnailPath", thumbnailPath != null ? thumbnailPath : "");
                mediaData.put("size", getFileSize(finalPath));
                mediaData.put("duration", duration);
                resultArray.put(mediaData);
            }

            if (callback != null) {
                callback.onResult(resultArray.toString());
            }
        } catch (Exception e) {
            e.printStackTrace();

            if (callback != null) {
                callback.onCancel();
            }
        }
    }

    /**
     * 缩放并压缩Bitmap
     */
    private Bitmap scaleAndCompressBitmap(Context context, Bitmap originalBitmap, int maxWidth, int maxHeight, int quality) {
        // Keeps the aspect ratio by fitting the longer side to its bound. With bounds of 1080,
        // 4000x3000 gives ratio 1.333, width 1080 and height (int)(1080/1.333)=810. 3000x4000
        // gives height 1080 and width 810, and a 2000x2000 square takes the else branch and
        // becomes 1080x1080.
        int width = originalBitmap.getWidth();
        int height = originalBitmap.getHeight();

        // 计算缩放比例
        if (width <= maxWidth && height <= maxHeight) {
            return originalBitmap;
        }

        float ratio = (float) width / height;
        if (width > height) {
            width = maxWidth;
            height = (int) (maxWidth / ratio);
        } else {
            height = maxHeight;
            width = (int) (maxHeight * ratio);
        }

        // 缩放图片
        return Bitmap.createScaledBitmap(originalBitmap, width, height, true);
    }

    private String getTimeMillisFileName(String suffix) {
        return getTimeMillisString() + "." + suffix;
    }

    /**
     * Makes a new SimpleDateFormat per call, since instances must not be shared between threads
     * and this runs on both the main and io threads. Locale.US keeps the digits ASCII.
     */
    private String getTimeMillisString() {
        SimpleDateFormat dateFormat = new SimpleDateFormat(FILENAME_FORMAT, Locale.US);
        return dateFormat.format(System.currentTimeMillis());
    }

    /**
     * 保存Bitmap到缓存目录
     */
    private String saveToCachesDir(Context context, Bitmap bitmap) throws IOException {
        // 创建存储目录
        File outputDir = getOutputDirectory(context, "pics");

        // 生成唯一文件名
        File outputFile = new File(outputDir, getTimeMillisString() + ".jpg");

        // 保存图片
        saveBitmapToFile(bitmap, outputFile, 80);

        return outputFile.getAbsolutePath();
    }

    private void saveBitmapToFile(Bitmap bitmap, File file, int quality) throws IOException {
        // Write errors, a JPEG that could not be written included, are logged and passed on.
        try (FileOutputStream out = new FileOutputStream(file)) {
            // A false return from compress is turned into an IOException, so the caller treats an
            // unwritten JPEG like any other write error.
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out)) {
                throw new IOException("JPEG not written: " + file);
            }
            out.flush();
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * 获取输出目录
     */
    File getOutputDirectory(Context context, String subPath) {
        return getCacheDirFileWithName(context, subPath);
    }

    /**
     * 获取文件目录，可能是外置存储
     * @param context  context
     * @param subPath  子目录
     */
    private File getCacheDirFileWithName(Context context, String subPath) {
        String cacheDirPath;
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            cacheDirPath = context.getExternalCacheDir().getAbsolutePath() + "/" + subPath;
        } else {
            // 使用内部存储时，必须使用context.getCacheDir获取文件目录
            cacheDirPath = context.getCacheDir().getAbsolutePath() + "/" + subPath;
        }

        File file = new File(cacheDirPath);
        if (!file.exists()) {
            //noinspection ResultOfMethodCallIgnored
            file.mkdirs();
        }
        return file;
    }

    /**
     * 获取文件目录
     * @param context  context
     * @param subPath  子目录
     */
    private String getCacheDirPath(Context context, String subPath) {
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            return context.getExternalCacheDir().getAbsolutePath() + "/" + subPath;
        } else {
            // 使用内部存储时，必须使用context.getCacheDir获取文件目录
            return context.getCacheDir().getAbsolutePath() + "/" + subPath;
        }
    }

    /**
     * 获取文件大小
     */
    public long getFileSize(String filePath) {
        File file = new File(filePath);
        return file.exists() ? file.length() : -1;
    }

    /**
     * The output path is chosen before decoding and returned whatever happens; a failure to read
     * the frame or write the file is only logged. getFrameAtTime(0) takes a frame near the start
     * of the video.
     */
    private String saveThumbnail(Context context, String path) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        String outputPath = getCoverPath(context);
        try {
            retriever.setDataSource(path);
            Bitmap bitmap = retriever.getFrameAtTime(0);
            File file = new File(outputPath);
            saveBitmapToFile(bitmap,file,80);
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            try {
                // release is declared to throw IOException, so it needs its own catch inside
                // finally.
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return outputPath;
    }

    /**
     * Duration in milliseconds, 0 when it cannot be read.
     */
    private long getVideoDuration(String path) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            // A missing duration value makes parseLong throw, which leads to the catch below.
            return Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
        } catch (Exception ex) {
            ex.printStackTrace();
            return 0;
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Gives a path of the form videos/convert_<timestamp>.jpeg under the chosen cache directory,
     * built with getCacheDirPath so no directory is created here.
     */
    private String getCoverPath(Context context) {
        return getCacheDirPath(context, "videos") + "/convert_" + getTimeMillisString() + ".jpeg";
    }

    /**
     * Streams the content URI into a file in the "videos" cache directory in 1 KB chunks until
     * read signals the end of the stream. Both streams are closed by try-with-resources.
     */
    private String saveVideoToAppDirectory(Context context, Uri videoUri, String fileName) throws IOException {
        File outputDir = getOutputDirectory(context,"videos");

        // 确保目录存在
        if (!outputDir.exists()) {
            //noinspection ResultOfMethodCallIgnored
            outputDir.mkdirs();
        }

        File outputFile = new File(outputDir, fileName);

        // 使用内容提供者复制文件
        try (InputStream in = context.getContentResolver().openInputStream(videoUri);
             OutputStream out = new FileOutputStream(outputFile)) {

            byte[] buffer = new byte[1024];
            int read;
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
            out.flush();
        } catch (IOException e) {
            // A copy that fails midway is no result: the caller reports a cancel.
            e.printStackTrace();
            throw e;
        }

        return outputFile.getAbsolutePath();
    }

    /**
     * 开始直接拍照
     *
     * @param setting 配置项
     */
    public void openTakePic(FragmentActivity currentContext, CubeTakePictureConfig setting, OnSelectMediaResultCallback callback) {
        this.callback = callback;
        this.currentContext = currentContext;
        currentContext.runOnUiThread(() -> {
            PermissionX.init(currentContext)
                    .permissions(Manifest.permission.CAMERA)
                    .onExplainRequestReason((explainScope, deniedList) -> {
                        // Shown after a denial that can still be asked again, with the reason text
                        // and the confirm and cancel labels.
                        explainScope.showRequestReasonDialog(deniedList, "拍照功能需要相机权限才能正常使用", "确定", "取消");
                    })
                    .onForwardToSettings((forwardScope, deniedList) -> {
                        // Shown when the permission was denied permanently, and offers to open the
                        // app settings.
                        forwardScope.showForwardToSettingsDialog(deniedList, "您已永久拒绝相机权限，请在设置中手动开启", "去设置", "取消");
                    })
                    .request((allGranted, grantedList, deniedList) -> {
                        if (allGranted) {
                            startTakePicActivity(currentContext, setting);
                        } else {
                            if (callback != null) callback.onCancel();
                            Toast.makeText(currentContext, "需要相机权限才能拍照", Toast.LENGTH_SHORT).show();
                        }
                    });
        });
    }

    private void startTakePicActivity(Context context, CubeTakePictureConfig setting) {
        Intent intent = new Intent(context, CameraXTakePictureActivity.class);
        intent.putExtra(CameraXTakePictureActivity.EXTRA_CONFIG, setting);
        context.startActivity(intent);
    }

    /**
     * Starts the capture activity without requesting the camera permission and without storing the
     * context.
     */
    @Deprecated
    public void openTakePic(Context currentContext, CubeTakePictureConfig setting, OnSelectMediaResultCallback callback) {
        this.callback = callback;

        Intent intent = new Intent(currentContext, CameraXTakePictureActivity.class);
        intent.putExtra(CameraXTakePictureActivity.EXTRA_CONFIG, setting);
        currentContext.startActivity(intent);
    }

    public void setSavePath(Context currentContext, String savePath) {
    }

    /**
     * Clears the callback after reporting, so a repeated call does nothing.
     */
    public void onPicCancel(Context currentContext) {
        if (callback != null) {
            callback.onCancel();
            callback = null;
        }
    }

    /**
     * A null or empty list, or a failure while building the JSON, is reported as an empty string
     * rather than an array. Each item becomes an object with the same four keys as the picker
     * results. The callback is cleared afterwards so it is told only once.
     */
    public void onPicResult(List<SelectResultData> result) {
        if (callback != null) {
            String resultJson = "";

            if (result != null && !result.isEmpty()) {
                try {
                    JSONArray resultArray = new JSONArray();
                    for (SelectResultData item : result) {
                        JSONObject jsonObj = new JSONObject();
                        jsonObj.put("path", item.getPath());
                        jsonObj.put("thumbnailPath", item.getThumbnailPath() != null ? item.getThumbnailPath() : "");
                        jsonObj.put("size", item.getSize());
                        jsonObj.put("duration", item.getDuration());
                        resultArray.put(jsonObj);
                    }
                    resultJson = resultArray.toString();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            callback.onResult(resultJson);
            callback = null;
        }
    }
}
