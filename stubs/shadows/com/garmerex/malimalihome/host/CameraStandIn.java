/*
 * Adds a back camera with fixed characteristics to Robolectric's CameraManager, then answers the
 * session's capture requests itself. Repeating requests schedule a frame every 33 ms on the main
 * looper, and each frame raises the frame counter that all sessions share. Still captures make
 * their frames at once. A frame that targets an ImageReader surface queues a timestamp and a JPEG
 * for that reader in the shared pictures map, and the reader's image takes the oldest entry the
 * first time it is read.
 */
package com.garmerex.malimalihome.host;

import android.content.Context;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.Looper;
import android.util.Size;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowCameraManager;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.shadows.StreamConfigurationMapBuilder;
import org.robolectric.shadows.TotalCaptureResultBuilder;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

import javax.imageio.ImageIO;

/**
 * The phone's back camera, below CameraX: CameraX runs as it is, on camera2, over Robolectric's
 * CameraManager and camera device. Register the two shadows (and ShadowDisplaySurfaceView for
 * PreviewView's surface) with {@code @Config(shadows = ...)} and call {@link #install} before the
 * camera is opened. The capture session answers repeating requests with a frame's result every
 * 33 ms (focus, exposure and white balance settled) and still captures with a JPEG picture
 * (1280x960, sensor turned 90 degrees, EXIF orientation as the request's JPEG_ORIENTATION) in the
 * ImageReader they target.
 */
public class CameraStandIn {
    private static final Map<ImageReader, ArrayDeque<Object[]>> pictures = new HashMap<>();
    private static long frameNumber;

    /** Adds the back camera "0" to the CameraManager. */
    public static void install(Context context) {
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = Shadow.extract(characteristics);
        shadow.set(CameraCharacteristics.LENS_FACING, CameraMetadata.LENS_FACING_BACK);
        shadow.set(CameraCharacteristics.SENSOR_ORIENTATION, 90);
        shadow.set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED);
        shadow.set(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES,
                new int[]{CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE});
        StreamConfigurationMapBuilder sizes = StreamConfigurationMapBuilder.newBuilder();
        // the HAL's formats: BLOB (JPEG), IMPLEMENTATION_DEFINED (PRIVATE), YCbCr_420_888
        for (int format : new int[]{0x21, 0x22, 0x23}) {
            for (Size size : new Size[]{new Size(1280, 960), new Size(640, 480), new Size(320, 240)}) {
                sizes.addOutputSize(format, size);
            }
        }
        shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, sizes.build());
        ShadowCameraManager manager = Shadow.extract(context.getSystemService(CameraManager.class));
        manager.addCamera("0", characteristics);
    }

    /** A JPEG picture whose EXIF orientation tells the degrees the request asked it turned by. */
    static byte[] jpeg(int width, int height, Integer degrees) {
        // The picture is all black at the reader's size, whatever the request asks; a real camera
        // encodes what its sensor sees.
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(image, "jpg", out);
            byte[] jfif = out.toByteArray();
            int tag = degrees == null ? 1 : degrees == 90 ? 6 : degrees == 180 ? 3 : degrees == 270 ? 8 : 1;
            // APP1 "Exif": a big-endian TIFF header and one IFD entry, Orientation (0x0112) SHORT
            byte[] app1 = {(byte) 0xFF, (byte) 0xE1, 0, 34, 'E', 'x', 'i', 'f', 0, 0, 'M', 'M', 0, 42, 0, 0, 0, 8,
                    0, 1, 0x01, 0x12, 0, 3, 0, 0, 0, 1, 0, (byte) tag, 0, 0, 0, 0, 0, 0};
            ByteArrayOutputStream picture = new ByteArrayOutputStream();
            picture.write(jfif, 0, 2);
            picture.write(app1);
            picture.write(jfif, 2, jfif.length - 2);
            return picture.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The camera's capture session. */
    @Implements(className = "android.hardware.camera2.impl.CameraCaptureSessionImpl")
    public static class ShadowSession extends ShadowCameraCaptureSessionImpl {
        @RealObject
        private CameraCaptureSession session;
        private final Handler frames = new Handler(Looper.getMainLooper());

        private void frame(CaptureRequest request, Executor executor, CameraCaptureSession.CaptureCallback callback) {
            long number = ++frameNumber;
            // Timestamps count frames rather than read a clock: frame 3 gives 3 × 33,000,000 =
            // 99,000,000 ns.
            long timestamp = number * 33_000_000L;
            for (Surface target : request.getTargets()) {
                if (target.getClass().getName().endsWith("ShadowImageReader$FakeSurface")) {
                    ImageReader reader = ReflectionHelpers.getField(ReflectionHelpers.getField(target, "this$0"), "imageReader");
                    synchronized (pictures) {
                        pictures.computeIfAbsent(reader, r -> new ArrayDeque<>())
                                .add(new Object[]{timestamp, jpeg(reader.getWidth(), reader.getHeight(), request.get(CaptureRequest.JPEG_ORIENTATION))});
                    }
                    target.unlockCanvasAndPost(target.lockCanvas(null));
                }
            }
            TotalCaptureResult result = TotalCaptureResultBuilder.newBuilder()
                    .set(CaptureResult.SENSOR_TIMESTAMP, timestamp)
                    .set(CaptureResult.CONTROL_AF_MODE, CaptureResult.CONTROL_AF_MODE_CONTINUOUS_PICTURE)
                    .set(CaptureResult.CONTROL_AF_STATE, CaptureResult.CONTROL_AF_STATE_PASSIVE_FOCUSED)
                    .set(CaptureResult.CONTROL_AE_MODE, CaptureResult.CONTROL_AE_MODE_ON)
                    .set(CaptureResult.CONTROL_AE_STATE, CaptureResult.CONTROL_AE_STATE_CONVERGED)
                    .set(CaptureResult.CONTROL_AWB_MODE, CaptureResult.CONTROL_AWB_MODE_AUTO)
                    .set(CaptureResult.CONTROL_AWB_STATE, CaptureResult.CONTROL_AWB_STATE_CONVERGED).build();
            ReflectionHelpers.setField(CaptureResult.class, result, "mRequest", request);
            ReflectionHelpers.setField(CaptureResult.class, result, "mFrameNumber", number);
            if (callback != null) {
                executor.execute(() -> {
                    callback.onCaptureStarted(session, request, timestamp, number);
                    callback.onCaptureCompleted(session, request, result);
                });
            }
        }

        private int repeat(CaptureRequest request, Executor executor, CameraCaptureSession.CaptureCallback callback) {
            frames.removeCallbacksAndMessages(null);
            frames.post(new Runnable() {
                @Override
                public void run() {
                    frame(request, executor, callback);
                    frames.postDelayed(this, 33);
                }
            });
            return 1;
        }

        @Implementation
        protected int setSingleRepeatingRequest(CaptureRequest request, Executor executor, CameraCaptureSession.CaptureCallback callback) {
            return repeat(request, executor, callback);
        }

        @Implementation
        protected int captureSingleRequest(CaptureRequest request, Executor executor, CameraCaptureSession.CaptureCallback callback) {
            return captureBurstRequests(Collections.singletonList(request), executor, callback);
        }

        @Implementation
        protected int captureBurstRequests(List<CaptureRequest> requests, Executor executor, CameraCaptureSession.CaptureCallback callback) {
            for (CaptureRequest request : requests) {
                frame(request, executor, callback);
            }
            // Returns a fixed sequence id, 2 here and 1 for repeating requests, where camera2
            // gives each submission a unique id.
            return 2;
        }

        @Implementation
        protected void stopRepeating() {
            frames.removeCallbacksAndMessages(null);
        }

        /**
         * Does nothing here, while camera2's abortCaptures discards captures pending and in
         * progress.
         */
        @Implementation
        protected void abortCaptures() {
        }

        @Implementation
        protected void close() {
            frames.removeCallbacksAndMessages(null);
            super.close();
        }
    }

    /** An image of an ImageReader: the picture the session put there, with its timestamp. */
    @Implements(className = "android.media.ImageReader$SurfaceImage")
    public static class ShadowPicture extends ShadowImageReader.ShadowSurfaceImage {
        @RealObject
        private Image image;
        private Object[] picture;

        private Object[] picture() {
            if (picture == null) {
                ImageReader reader = ReflectionHelpers.getField(image, "this$0");
                synchronized (pictures) {
                    picture = pictures.get(reader).poll();
                }
            }
            return picture;
        }

        @Implementation
        protected long getTimestamp() {
            return (Long) picture()[0];
        }

        @Implementation
        protected Image.Plane[] getPlanes() {
            ByteBuffer buffer = ByteBuffer.wrap((byte[]) picture()[1]);
            return new Image.Plane[]{new Image.Plane() {
                @Override
                public int getRowStride() {
                    return 0;
                }

                @Override
                public int getPixelStride() {
                    return 0;
                }

                @Override
                public ByteBuffer getBuffer() {
                    return buffer;
                }
            }};
        }
    }
}
