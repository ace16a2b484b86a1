/*
 * Runs a CameraX back-camera screen that takes one or more photos and hands their file paths back
 * through CubePictureInterface. onCreate reads the config, wires the views, creates the shared
 * paths list and asks for permissions. Once permitted, startCamera binds a Preview and an
 * ImageCapture to the activity lifecycle, and an orientation listener keeps the capture rotation
 * in step with the device. Each shot is written to a cache folder, scaled, rotated, rewritten in
 * place and appended to paths. Confirming either opens UCrop, whose result replaces the list, or
 * reports the files and finishes. Leaving instead deletes them and reports a cancel.
 */
package com.garmerex.cubepictureselectorlib;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.camera.core.AspectRatio;
import androidx.camera.core.Camera;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageCapture;
import androidx.camera.core.ImageCaptureException;
import androidx.camera.core.Preview;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.garmerex.common.base.BaseActivity;
import com.garmerex.common.common.ObserverAdapter;
import com.garmerex.common.utils.BitmapUtils;
import com.garmerex.common.utils.DateUtils;
import com.garmerex.common.utils.PathUtils;
import com.garmerex.cubepictureselectorlib.data.SelectResultData;
import com.garmerex.cubepictureselectorlib.engine.GlideImageEngine;
import com.google.common.util.concurrent.ListenableFuture;
import com.luck.picture.lib.config.PictureMimeType;
import com.luck.picture.lib.entity.LocalMedia;
import com.maning.imagebrowserlibrary.ImageEngine;
import com.maning.imagebrowserlibrary.MNImageBrowser;
import com.maning.imagebrowserlibrary.listeners.OnPageChangeListener;
import com.permissionx.guolindev.PermissionX;
import com.permissionx.guolindev.callback.RequestCallback;
import com.yalantis.ucrop.UCrop;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import top.zibin.luban.Luban;

public class CameraXTakePictureActivity extends BaseActivity {
    /**
     * File-name prefix used by getSavePicPath, giving names such as scan_ followed by the value
     * from DateUtils and then .jpeg.
     */
    private static final String SAVE_PIC_FILE_PREFIX = "scan_";
    private static String TAG = CameraXTakePictureActivity.class.getSimpleName();
    /**
     * Intent key for the Serializable CubeTakePictureConfig read in initVariables; a missing extra
     * falls back to a default config.
     */
    public static final String EXTRA_CONFIG = "EXTRA_CONFIG";

    /**
     * The what value TakePicHandler answers by showing the take-picture error toast.
     */
    private static final int TAKE_PIC_OVERTIME_MSG = 1;
    private static final int TAKE_PIC_OVERTIME = 3000;

    /**
     * Reference ratios that aspectRatio compares the screen's long-to-short ratio against.
     */
    private static final double RATIO_4_3_VALUE = 4.0 / 3.0;
    private static final double RATIO_16_9_VALUE = 16.0 / 9.0;

    private TakePicHandler handler;

    private CubeTakePictureConfig config;
    /**
     * Photos of this session in shot order, shared by capture, crop, preview, cancel and result;
     * created in onCreate before anything can add to it.
     */
    private List<String> paths;
    TextView closeTv;
    ImageView takePicIv;
    TextView finishTv;
    ImageView thumbnailIv;
    FrameLayout thumbnailFl;
    TextView countTv;
    Button camera_capture_button;

    PreviewView viewFinder;
    ExecutorService cameraExecutor;
    /**
     * The "test" folder under the cache directory, where CameraX writes each raw capture.
     */
    File outputDirectory;
    Preview preview = null;
    /**
     * Stays null until the provider listener in startCamera builds it; takePhoto and the
     * orientation listener both check for null first.
     */
    ImageCapture imageCapture = null;
    ImageAnalysis imageAnalyzer = null;
    Camera camera = null;

    private boolean isPermissionDenied;

    /**
     * The millisecond field keeps file names distinct for shots taken within the same second.
     */
    static String FILENAME_FORMAT = "yyyy-MM-dd-HH-mm-ss-SSS";

    OrientationEventListener orientationEventListener;
    /**
     * Created lazily by playTakePhotoSound and reused for later shots until onPause releases it.
     */
    MediaPlayer mShootSound = null;

    private ImageEngine imageEngine;
    /**
     * Set by createCustomView and updated by the browser's page listener; null until the preview
     * browser has been opened once.
     */
    private TextView tv_number_indicator = null;

    // 用于闪光效果的View
    View captureEffectView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getContentViewId());

        // Handle system bars insets
        NavigationBarUtil.getInstance().applyNavigationBarPadding(this);

        // Setup system bars
        setupNavigationBar();

        initVariables();
        initViews();

        // 初始化paths列表
        paths = new ArrayList<>();

        // Requested last, after paths exists, since a grant starts the camera and a capture adds
        // to paths.
        requestPermissionStartCamera();
    }

    /**
     * The layout flags let content run under the status bar, and the light-status-bar flag asks
     * for dark status icons.
     */
    private void setupNavigationBar() {
        // Set status bar color and content
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                        View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        getWindow().setStatusBarColor(Color.BLACK);

        // Setup navigation bar
        NavigationBarUtil.getInstance().setupNavigationBar(
                this,
                Color.parseColor("#5d5d5d"),  // Set navigation bar color
                false
        );
    }

    /**
     * Setup system bars
     */
    private void setupSystemBars() {
        // Lets the window draw into a display cutout on the short edges; any failure is logged
        // rather than thrown.
        try {
            WindowManager.LayoutParams attributes = getWindow().getAttributes();
            attributes.layoutInDisplayCutoutMode =
                    WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            getWindow().setAttributes(attributes);
        } catch (Exception e) {
            Log.e(TAG, "Setup system bars error: " + e.getMessage());
        }
    }

    @Override
    protected int getContentViewId() {
        return R.layout.cube_pictureselector_camerax_only_take_picture;
    }

    @Override
    protected void initVariables() {
        handler = new TakePicHandler(this);
        // getSerializableExtra gives null when the extra is absent, so the default keeps later
        // config calls from hitting null.
        config = (CubeTakePictureConfig) getIntent().getSerializableExtra(EXTRA_CONFIG);
        if (config == null) {
            config = new CubeTakePictureConfig();
        }
    }

    @Override
    protected void initViews() {
        closeTv = findViewById(R.id.closeTv);
        takePicIv = findViewById(R.id.takePicIv);
        finishTv = findViewById(R.id.finishTv);
        thumbnailIv = findViewById(R.id.thumbnailIv);
        thumbnailFl = findViewById(R.id.thumbnailFl);
        countTv = findViewById(R.id.countTv);
        captureEffectView = findViewById(R.id.capture_effect_view);

        // The activity is the click listener for all four views; onClick tells them apart by view
        // id.
        closeTv.setOnClickListener(this);
        takePicIv.setOnClickListener(this);
        finishTv.setOnClickListener(this);
        thumbnailIv.setOnClickListener(this);

        // Creates the orientation listener and the output folder before any camera start can need
        // them.
        initCameraParams();
    }

    private void initCameraParams() {
        addOrientationEventListener();
        viewFinder = findViewById(R.id.viewFinder);
        outputDirectory = getOutputDirectory();
        cameraExecutor = Executors.newSingleThreadExecutor();
    }

    File getOutputDirectory() {
        return getCacheDirFileWithName(this, "test");
    }

    /**
     * Uses the external cache when storage is mounted, else the internal cache, and creates the
     * folder if needed, so a name of "test" becomes a test folder inside that cache directory.
     */
    private File getCacheDirFileWithName(Context context, String name) {
        File file = null;
        String cachePath;
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            cachePath = context.getExternalCacheDir().getAbsolutePath() + "/" + name;
        } else {
            cachePath = context.getCacheDir().getAbsolutePath() + "/" + name;
        }
        file = new File(cachePath);
        if (!file.exists()) {
            file.mkdirs();
        }
        return file;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.closeTv) {
            onBackPressed();
        } else if (id == R.id.takePicIv) {
            takePhoto();
        } else if (id == R.id.finishTv) {
            confirm();
        } else if (id == R.id.thumbnailIv) {
            jumpToPreviewPhotoBrowser(this);
        }
    }

    @Override
    public void onBackPressed() {
        // With photos taken the back press goes through showHintDialog; without, it exits
        // directly.
        if (!paths.isEmpty()) {
            showHintDialog();
        } else {
            exit();
        }
    }

    /**
     * No hint is shown yet, so leaving with photos taken drops them and tells the caller, as
     * leaving with none does.
     */
    private void showHintDialog() {
        exit();
    }

    private void initCamera() {

    }

    private void delayStartOrientationEventListener() {
        // A new java.util.Timer enables the listener 500 ms later on the timer's own thread; each
        // call makes its own Timer.
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                orientationEventListener.enable();
            }
        }, 500);
    }

    private void addOrientationEventListener() {
        if (orientationEventListener == null) {
            // Reports the device angle in degrees, and only pushes a target rotation into the
            // capture use case.
            orientationEventListener = new OrientationEventListener(this, SensorManager.SENSOR_DELAY_NORMAL) {

                @Override
                public void onOrientationChanged(int orientation) {

                    System.out.println("onOrientationChanged angle=" + orientation);

                    // 将设备角度换算为拍照的目标旋转方向
                    int targetRotation;
                    // Ranges share end points, so the first matching branch wins. For example, 90
                    // gives ROTATION_270, 135 also gives ROTATION_270, and 225 gives ROTATION_180.
                    // Angles below 45 or above 315, and the unknown value -1 that
                    // OrientationEventListener reports when the device lies flat, give ROTATION_0.
                    if (orientation >= 45 && orientation <= 135) {
                        targetRotation = Surface.ROTATION_270;
                    } else if (orientation >= 135 && orientation <= 225) {
                        targetRotation = Surface.ROTATION_180;
                    } else if (orientation >= 225 && orientation <= 315) {
                        targetRotation = Surface.ROTATION_90;
                    } else {
                        targetRotation = Surface.ROTATION_0;
                    }

                    if (imageCapture != null) {
                        imageCapture.setTargetRotation(targetRotation);
                    }
                }
            };
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The permissions are asked for once, in onCreate. Here the camera only starts if it is
        // allowed (also after the user allowed it in the settings), so a refusal is not asked
        // again each time the screen comes back.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            startCamera();
            // Re-enables the listener that onPause disabled, again after the 500 ms delay.
            delayStartOrientationEventListener();
        }
    }


    @Override
    protected void onPause() {
        super.onPause();
        // Stops sensor callbacks while the screen is not in front.
        orientationEventListener.disable();
        // The shutter sound is made again by the next shot.
        if (mShootSound != null) {
            mShootSound.release();
            mShootSound = null;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful UCrop return is handled. clear deletes the shots from disk first, so
        // the list ends up holding just the cropped file before handleResult reports it.
        if (resultCode == RESULT_OK) {
            if (requestCode == UCrop.REQUEST_CROP) {
                if (data != null) {
                    Uri resultUri = UCrop.getOutput(data);
                    String path = resultUri.getPath();
                    clear();
                    paths.add(path);
                    handleResult();
                }
            }
        }
    }

    /**
     * Files are deleted before the cancel callback runs, so the caller gets no leftover captures.
     */
    private void exit() {
        clear();
        CubePictureInterface.getInstance().onPicCancel(this);
        finish();
    }


    private void clear() {
        // The result of delete is ignored; the list is emptied even when a file could not be
        // removed.
        for (String path : paths) {
            File file = new File(path);
            file.delete();
        }
        paths.clear();
    }

    /**
     * For a 1080x2400 screen the ratio is 2.222, which is 0.889 from 4:3 and 0.444 from 16:9, so
     * RATIO_16_9 is returned. For 1200x1600 the ratio is 1.333 and RATIO_4_3 is returned. Equal
     * distances pick 4:3.
     */
    private int aspectRatio(int width, int height) {
        double previewRatio = (double) Math.max(width, height) / Math.min(width, height);
        if (Math.abs(previewRatio - RATIO_4_3_VALUE) <= Math.abs(previewRatio - RATIO_16_9_VALUE)) {
            return AspectRatio.RATIO_4_3;
        }
        return AspectRatio.RATIO_16_9;
    }

    /**
     * Prints the pixel size and returns the resources' display metrics; the two getters below read
     * from it.
     */
    public DisplayMetrics getScreenDimensions(Context context) {
        Resources resources = context.getResources();
        int width = resources.getDisplayMetrics().widthPixels;
        int height = resources.getDisplayMetrics().heightPixels;
        System.out.println("Screen Width: " + width + ", Height: " + height);
        return resources.getDisplayMetrics();
    }

    // 获取屏幕高度的方法
    public int getScreenHeight(Context context) {
        return getScreenDimensions(context).heightPixels;
    }

    // 获取屏幕宽度的方法
    public int getScreenWidth(Context context) {
        return getScreenDimensions(context).widthPixels;
    }


    /**
     * Asks for CAMERA plus READ_MEDIA_IMAGES on API 33 and up, or WRITE_EXTERNAL_STORAGE below.
     * The camera starts here only if all are granted; onResume starts it whenever CAMERA alone is
     * granted.
     */
    void requestPermissionStartCamera() {
        List<String> permissions = new ArrayList<>();
        permissions.add(Manifest.permission.CAMERA);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            permissions.add(Manifest.permission.READ_MEDIA_IMAGES);
        } else {
            permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        PermissionX.init(this).permissions(permissions).request(new RequestCallback() {
            @Override
            public void onResult(boolean allGranted, @NonNull List<String> grantedList, @NonNull List<String> deniedList) {
                if (allGranted) {
                    startCamera();
                    delayStartOrientationEventListener();
                }
            }
        });
    }

    /**
     * The listener runs on the main executor, so binding and attaching the surface happen on the
     * UI thread. The same screen-derived ratio goes to both Preview and ImageCapture so the shot
     * matches what the viewfinder shows.
     */
    void startCamera() {
        // 获取一个实例 CameraProvider
        ListenableFuture<ProcessCameraProvider> cameraProviderFuture = ProcessCameraProvider.getInstance(this);
        cameraProviderFuture.addListener(new Runnable() {
            @Override
            public void run() {
                // 将生命周期绑定到 Activity
                try {
                    CameraSelector cameraSelector;
                    int ratio = aspectRatio(getScreenWidth(CameraXTakePictureActivity.this),
                            getScreenHeight(CameraXTakePictureActivity.this));
                    ProcessCameraProvider cameraProvider = cameraProviderFuture.get();

                    preview = new Preview.Builder().setTargetAspectRatio(ratio).build();

                    imageCapture =
                            new ImageCapture.Builder()
                                    .setCaptureMode(ImageCapture.CAPTURE_MODE_MAXIMIZE_QUALITY)
                                    .setTargetAspectRatio(ratio)
                                    .build();
                    // 选择后置相机
                    cameraSelector = new CameraSelector.Builder().requireLensFacing(CameraSelector.LENS_FACING_BACK).build();
                    // Both the permission callback and onResume call startCamera, so earlier use
                    // cases are unbound before the fresh Preview and ImageCapture are bound.
                    cameraProvider.unbindAll();
                    // Binding to the activity lets CameraX open and close the camera with the
                    // activity's lifecycle.
                    camera = cameraProvider.bindToLifecycle(CameraXTakePictureActivity.this, cameraSelector
                            , preview, imageCapture
                    );
                    // 将 Preview 连接到 PreviewView 视图。便于显示相机取景器。
                    preview.setSurfaceProvider(viewFinder.getSurfaceProvider());
                } catch (ExecutionException e) {
                    // Failures of the provider future are only printed; the user sees no message.
                    e.printStackTrace();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }, ContextCompat.getMainExecutor(this));
    }

    /**
     * Plays only when the notification stream volume is not zero. The player is built once and
     * reused, and any exception is swallowed so a sound problem never stops the capture.
     */
    void playTakePhotoSound() {
        // 根据手机设置来决定是否需要拍照声音
        try {
            //只有音量不为0的情况下才会发声
            AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
            if (audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION) != 0) {
                if (mShootSound == null) {
                    mShootSound = MediaPlayer
                            .create(this, Uri.parse("file:///system/media/audio/ui/camera_click.ogg"));
                }

                if (mShootSound != null) {
                    mShootSound.start();
                }
            }
            return;
        } catch (Exception e) {
            e.getStackTrace();
        }
    }

    /**
     * Animates captureEffectView's alpha from 1 to 0 over 200 ms, so the view ends fully
     * transparent after each shot.
     */
    private void flash() {
        // 创建一个从不透明到透明的动画
        ObjectAnimator flash = ObjectAnimator.ofFloat(captureEffectView, "alpha", 1f, 0f);
        flash.setDuration(200);
        flash.start();
    }

    void takePhoto() {
        if (imageCapture == null) return;
        // A picNum of 0 or less means no limit. With picNum 3 and three paths taken, the toast
        // shows 3 and no capture happens.
        if (config.getPicNum() > 0 && paths.size() >= config.getPicNum()) {
            showToast(String.format(getString(R.string.picturepdf_max_take_pic_hint), config.getPicNum() + ""));
            return;
        }
        File photoFile = new File(outputDirectory,
                new SimpleDateFormat(FILENAME_FORMAT, Locale.US).format(System.currentTimeMillis()) + ".jpg");
        ImageCapture.OutputFileOptions outputOptions = new ImageCapture.OutputFileOptions.Builder(photoFile).build();

        // 在拍照前触发闪光效果
        flash();

        // 在拍照前播放声音
        playTakePhotoSound();

        // Callbacks run on the main executor, so the decode, the rewrite and the change to paths
        // all happen on the UI thread.
        imageCapture.takePicture(outputOptions, ContextCompat.getMainExecutor(this), new ImageCapture.OnImageSavedCallback() {
            @Override
            public void onError(@NonNull ImageCaptureException error) {
                System.out.println("takePicture onError" + error.getMessage());
                // On failure nothing is added to paths and the count stays as it was.
                showToast(R.string.common_common_take_pic_error);

            }

            @Override
            public void onImageSaved(ImageCapture.OutputFileResults outputFileResults) {
                // 缩放并按拍摄角度旋转后覆盖保存
                Uri savedUri = Uri.fromFile(photoFile);
                String path = savedUri.getPath();
                System.out.println("takePicture onImageSaved =" + savedUri);
                System.out.println("takePicture savedUri =" + path);
                // The degree is read before the file is overwritten below, since the rewrite
                // replaces the file it comes from. Scaling uses the longer side, so doing it
                // before rotating gives the same final size.
                int degree = BitmapUtils.readPictureDegree(path);
                Bitmap bitmap = BitmapFactory.decodeFile(path);
                bitmap = scaleBitmap(bitmap);
                bitmap = BitmapUtils.rotateBitmap(degree, bitmap);
                BitmapUtils.saveFileFromBitmap(path, bitmap);
                // Only the rewritten capture file's path is recorded.
                afterTakePic(path);
            }
        });
    }


    /**
     * No photos gives a toast. With crop enabled the photos go to UCrop and come back through
     * onActivityResult; otherwise they are reported at once.
     */
    private void confirm() {
        if (paths == null || paths.isEmpty()) {

            showToast(R.string.picturepdf_no_pic_toast);
            return;
        }

        if (config.isEnableCrop()) {
            if (paths.size() == 1) {
                startCrop(paths.get(0));
            } else {
                // paths is created as an ArrayList in onCreate, which is what this cast relies on.
                startCrop((ArrayList<String>) paths);
            }
        } else {
            handleResult();
        }

    }

    /**
     * Path-to-File mapping and album syncing run on an io thread. Building the results, the
     * callback and finish run on the main thread. Unlike exit, the files are kept for the caller.
     */
    private void handleResult() {
        Observable.just(paths).subscribeOn(Schedulers.io()).map(new Function<List<String>, List<File>>() {
            @Override
            public List<File> apply(List<String> paths) throws Exception {
                List<File> list = new ArrayList<>();
                for (String path : paths) {
                    list.add(new File(path));
                }

                syncPhotoAlbums(list);
                return list;
            }
        }).observeOn(AndroidSchedulers.mainThread()).subscribe(new ObserverAdapter<List<File>>() {
            @Override
            public void onNext(List<File> files) {
                super.onNext(files);
                List<SelectResultData> list = new ArrayList<>();
                for (File file : files) {
                    list.add(getResultData(file.getAbsolutePath()));
                }
                CubePictureInterface.getInstance().onPicResult(list);
                finish();
            }

            @Override
            public void onError(Throwable e) {
                // Errors only reach ObserverAdapter; no result is sent and the activity stays
                // open.
                super.onError(e);
            }
        });
    }

    private void syncPhotoAlbums(List<File> files) {
        // Each file is synced only when the config asks for it.
        if (config.isSync()) {
            for (File file : files) {
                BitmapUtils.syncPhotoAlbums(this, file);
            }
        }
    }

    /**
     * Luban's ignoreBy(0) sets a zero size threshold, so every file is compressed. Copies go to
     * the select directory, and get() works on the calling thread.
     */
    private List<File> compress(List<String> files) throws Exception {
        return Luban.with(this)
                .load(files)
                .setTargetDir(PathUtils.getSelectPicAndVideoDirPath(this))
                .ignoreBy(0)
                .get();
    }


    /**
     * Path and real path are both set to the same local file path.
     */
    private List<LocalMedia> createLocalMedias(List<String> files) {
        List<LocalMedia> list = new ArrayList<>();
        for (String file : files) {
            LocalMedia localMedia = new LocalMedia();
            localMedia.setPath(file);
            localMedia.setRealPath(file);
            list.add(localMedia);
        }
        return list;
    }

    /**
     * Size is the file length in bytes, or 0 for a missing file.
     */
    private SelectResultData getResultData(String path) {
        SelectResultData resultData = new SelectResultData();
        resultData.setPath(path);
        resultData.setSize(getFileSize(path));
        return resultData;
    }

    private long getFileSize(String path) {
        File file = new File(path);
        if (file.exists()) {
            return file.length();
        }
        return 0;
    }

    /**
     * Only records the denial in isPermissionDenied.
     */
    public void onDenied() {
        isPermissionDenied = true;
    }

    /**
     * Saves the bitmap to a new scan_ path. A failed save shows an error and adds nothing;
     * otherwise it branches on picNum like the path-based version below.
     */
    private void afterTakePic(Bitmap bitmap) {
        String savePath = getSavePicPath();
        if (!BitmapUtils.saveFileFromBitmap(savePath, bitmap)) {
            showToast(R.string.common_common_error);
        } else {
            paths.add(savePath);
            // With picNum 1 the single shot is confirmed at once; the thumbnail is shown first
            // only when a crop will follow. Larger or unlimited counts just update the thumbnail.
            if (config.getPicNum() == 1) {
                if (config.isEnableCrop()) {
                    showThumbnail(bitmap);
                    confirm();
                } else {
                    confirm();
                }
            } else {
                showThumbnail(bitmap);
            }
        }
    }

    /**
     * The count reads paths.size(), so it has to run after the new path was added.
     */
    private void showThumbnail(Bitmap bitmap) {
        thumbnailFl.setVisibility(View.VISIBLE);
        finishTv.setVisibility(View.VISIBLE);
        countTv.setText(String.format("%s", paths.size()));
        Glide.with(this).load(bitmap).into(thumbnailIv);
    }

    private void afterTakePic(String bitmapPath) {

        paths.add(bitmapPath);
        // With picNum 1 and no crop, the first shot goes straight through confirm and
        // handleResult, and the screen closes.
        if (config.getPicNum() == 1) {
            if (config.isEnableCrop()) {
                showThumbnail(bitmapPath);
                confirm();
            } else {
                confirm();
            }
        } else {
            showThumbnail(bitmapPath);
        }
    }

    private void showThumbnail(String bitmapPath) {
        thumbnailFl.setVisibility(View.VISIBLE);
        finishTv.setVisibility(View.VISIBLE);
        countTv.setText(String.format("%s", paths.size()));
        Glide.with(this).load(bitmapPath).into(thumbnailIv);
    }


    /**
     * The time part comes from DateUtils, so two saves with the same value would share one name.
     */
    private String getSavePicPath() {
        return PathUtils.getSelectPicAndVideoDirPath(this) + "/" + String.format("%s%s.jpeg",
                SAVE_PIC_FILE_PREFIX, DateUtils.getUnixTimeByCalendar());
    }

    /**
     * Only images larger than a positive max are shrunk. A 4000x3000 image with max 1000 gets
     * scale 0.25 and becomes 1000x750; smaller images, or a max of 0, return the same bitmap.
     */
    private Bitmap scaleBitmap(Bitmap bitmap) {
        Bitmap result = bitmap;
        int realSelectPicSize = Math.max(result.getWidth(), result.getHeight());
        if (config.getSelectPicMaxSize() > 0 && realSelectPicSize >
                config.getSelectPicMaxSize()) {
            Matrix matrix = new Matrix();
            float scale = (float) config.getSelectPicMaxSize() / realSelectPicSize;
            matrix.preScale(scale, scale);
            result = Bitmap.createBitmap(result, 0, 0,
                    result.getWidth(), result.getHeight(), matrix, true);
        }

        return result;
    }

    /**
     * Keeps the aspect ratio from one target side. Landscape 4000x3000 with target width 1000
     * gives height 1000 / 1.333 = 750. Portrait 3000x4000 with target height 1000 gives width 1000
     * * 0.75 = 750.
     */
    private Bitmap scaleAndCompressBitmap(Context context, Bitmap bitmap, int targetWidth, int targetHeight, int quality) {
        int originalWidth = bitmap.getWidth();
        int originalHeight = bitmap.getHeight();

        // 横图按目标宽度等比缩放，否则按目标高度等比缩放
        if (originalWidth > originalHeight) {
            targetHeight = (int) (targetWidth / ((float) originalWidth / originalHeight));
        } else {
            targetWidth = (int) (targetHeight * ((float) originalWidth / originalHeight));
        }

        // 创建缩放后的Bitmap
        return Bitmap.createScaledBitmap(bitmap, targetWidth, targetHeight, true);
    }


    /**
     * Only a positive degree creates a rotated copy; 0 returns the same bitmap object.
     */
    private Bitmap rotateBitmap(int degree, Bitmap bitmap) {
        Bitmap result = bitmap;
        if (degree > 0) {
            Matrix matrix = new Matrix();
            matrix.preRotate(degree);
            result = Bitmap.createBitmap(result, 0, 0,
                    result.getWidth(), result.getHeight(), matrix, true);
        }
        return result;
    }

    /**
     * 裁剪
     *
     * @param path
     */
    protected void startCrop(String path) {
        UCrop.Options options = new UCrop.Options();
        options.setToolbarColor(Color.parseColor("#393a3e"));
        options.setStatusBarColor(Color.parseColor("#393a3e"));
        options.setToolbarWidgetColor(Color.parseColor("#ffffff"));
        options.setShowCropFrame(true);
        options.setShowCropGrid(true);
        options.setCompressionQuality(90);
        options.setHideBottomControls(true);

        // Both ratio parts must be positive to fix the crop shape; otherwise the user can crop
        // freely.
        if (config.aspectRatioX > 0 && config.aspectRatioY > 0) {
            options.withAspectRatio(config.aspectRatioX, config.aspectRatioY);
        } else {
            options.setFreeStyleCropEnabled(true);
        }

        // A web path is parsed as it is, and a local one becomes a file URI. The output is named
        // from the current milliseconds plus the source suffix, in the select directory.
        boolean isHttp = isHttp(path);
        String currentSuffix = PictureMimeType.getLastSourceSuffix(path);
        Uri uri = isHttp ? Uri.parse(path) : Uri.fromFile(new File(path));
        UCrop.of(uri,
                Uri.fromFile(
                        new File(PathUtils.getSelectPicAndVideoDirPath(this), System.currentTimeMillis() + currentSuffix)))
                .withOptions(options).start(CameraXTakePictureActivity.this);
    }

    /**
     * Same options as the single-path version. UCrop is started on the list's first path, and an
     * empty list gives an empty path.
     */
    protected void startCrop(ArrayList<String> paths) {
        UCrop.Options options = new UCrop.Options();
        options.setToolbarColor(Color.parseColor("#393a3e"));
        options.setStatusBarColor(Color.parseColor("#393a3e"));
        options.setToolbarWidgetColor(Color.parseColor("#ffffff"));
        options.setCircleDimmedLayer(false);
        options.setShowCropFrame(true);
        options.setShowCropGrid(true);
        options.setFreeStyleCropEnabled(true);
        options.setHideBottomControls(true);
        options.setCompressionQuality(90);

        if (config.aspectRatioX > 0 && config.aspectRatioY > 0) {
            options.withAspectRatio(config.aspectRatioX, config.aspectRatioY);
        } else {
            options.setFreeStyleCropEnabled(true);
        }


        String path = paths.size() > 0 ? paths.get(0) : "";
        boolean isHttp = isHttp(path);
        String currentSuffix = PictureMimeType.getLastSourceSuffix(path);
        Uri uri = isHttp ? Uri.parse(path) : Uri.fromFile(new File(path));
        UCrop.of(uri,
                Uri.fromFile(
                        new File(PathUtils.getSelectPicAndVideoDirPath(this), System.currentTimeMillis() + currentSuffix)))
                .withOptions(options).start(CameraXTakePictureActivity.this);
    }

    /**
     * The weak reference keeps a queued message from holding a finished activity; the toast is
     * shown only while the activity still exists.
     */
    private static class TakePicHandler extends Handler {
        private WeakReference<CameraXTakePictureActivity> activity;

        public TakePicHandler(CameraXTakePictureActivity activity) {
            this.activity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case TAKE_PIC_OVERTIME_MSG:
                    CameraXTakePictureActivity cameraXTakePictureActivity = activity.get();
                    if (cameraXTakePictureActivity != null) {
                        cameraXTakePictureActivity.showToast(R.string.common_common_take_pic_error);
                    }

                    break;
            }
        }
    }

    /**
     * Compresses all paths with Luban on the calling thread and shows the compressed copies in
     * MNImageBrowser from the first page. If compression throws, the list stays empty.
     */
    private void jumpToPreviewPhotoBrowser(Context context) {
        imageEngine = new GlideImageEngine();
        List<File> list = new ArrayList<>();
        ArrayList<String> imageList = new ArrayList<>();
        try {
            list = compress(paths);
        } catch (Exception e) {
            e.printStackTrace();
        }
        for (File file : list) {
            imageList.add(file.getPath());
        }

        // 添加自定义布局
        View customView = createCustomView(this);

        // 开启 MNImageBrowser
        MNImageBrowser.with(context)
                .setCurrentPosition(0)
                .setImageEngine(imageEngine)
                .setImageList(imageList)
                .setCustomShadeView(customView)
                .setOnPageChangeListener(new OnPageChangeListener() {
                    @Override
                    public void onPageSelected(int position) {
                        Log.i(TAG, "onPageSelected:" + position);
                        if (tv_number_indicator != null) {
                            // Page index 0 of three images shows "1/3".
                            tv_number_indicator.setText((position + 1) + "/" + MNImageBrowser.getImageList().size());
                        }
                    }
                })
                .show();
    }

    /**
     * 创建自定义View
     *
     * @return 自定义View
     */
    private View createCustomView(Context context) {
        // Inflated without a parent, and the indicator reference is kept so the page listener can
        // update it.
        View customView = LayoutInflater.from(context).inflate(R.layout.layout_custom_view, null);
        ImageView iv_close = customView.findViewById(R.id.iv_close);
        ImageView iv_delete = customView.findViewById(R.id.iv_delete);
        tv_number_indicator = customView.findViewById(R.id.tv_number_indicator);
        return customView;
    }

    public boolean isHttp(String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        // Null or empty gives false; otherwise true for strings starting with http or /http, which
        // also covers the https forms.
        return url.startsWith("http") || url.startsWith("https") || url.startsWith("/http") || url.startsWith("/https");
    }

    @Override
    public void showToast(String msg) {
        Toast toast = Toast.makeText(this, msg, Toast.LENGTH_SHORT);
        // Shows the short toast in the screen's center instead of the default position.
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    @Override
    public void showToast(int msgResId) {
        // Resolves the string resource, then uses the centered toast above.
        showToast(getString(msgResId));
    }
}
