package com.garmerex.videocapture;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Looper;
import android.util.Size;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

@RunWith(RobolectricTestRunner.class)
public class ScratchVideoTest {
    @Test
    public void explore() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        CameraCharacteristics cc = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics s = shadowOf(cc);
        s.set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        s.set(CameraCharacteristics.SENSOR_ORIENTATION, 90);
        s.set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL);
        s.set(CameraCharacteristics.SENSOR_INFO_TIMESTAMP_SOURCE, CameraCharacteristics.SENSOR_INFO_TIMESTAMP_SOURCE_UNKNOWN);
        s.set(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES, new int[] {CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE});
        s.set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, new android.graphics.Rect(0, 0, 1920, 1080));
        s.set(CameraCharacteristics.FLASH_INFO_AVAILABLE, false);
        s.set(CameraCharacteristics.CONTROL_AE_AVAILABLE_MODES, new int[] {CameraCharacteristics.CONTROL_AE_MODE_ON});
        s.set(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES, new int[] {CameraCharacteristics.CONTROL_AF_MODE_OFF});
        s.set(CameraCharacteristics.CONTROL_AWB_AVAILABLE_MODES, new int[] {CameraCharacteristics.CONTROL_AWB_MODE_AUTO});
        s.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, sizes());
        shadowOf(app.getSystemService(CameraManager.class)).addCamera("0", cc);
        for (String mime : new String[] {"video/avc", "audio/mp4a-latm"}) {
            android.media.MediaFormat f = new android.media.MediaFormat();
            f.setString(android.media.MediaFormat.KEY_MIME, mime);
            boolean video = mime.startsWith("video");
            org.robolectric.shadows.ShadowMediaCodecList.addCodec(org.robolectric.shadows.MediaCodecInfoBuilder.newBuilder()
                    .setName("host." + mime).setIsEncoder(true)
                    .setCapabilities(org.robolectric.shadows.MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                            .setMediaFormat(f).setIsEncoder(true)
                            .setColorFormats(video ? new int[] {android.media.MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface} : new int[0])
                            .setProfileLevels(video ? new android.media.MediaCodecInfo.CodecProfileLevel[] {pl(8, 0x200)} : new android.media.MediaCodecInfo.CodecProfileLevel[] {pl(2, 0)})
                            .build()).build());
            org.robolectric.shadows.ShadowMediaCodec.addEncoder(mime, new org.robolectric.shadows.ShadowMediaCodec.CodecConfig(65536, 65536, (in, out) -> out.put(in)));
        }
        VideoCaptureInterface.getInstance().config = new RecordConfig().setSec(3);
        ActivityController<VideoCaptureActivity> c = Robolectric.buildActivity(VideoCaptureActivity.class).setup();
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        System.out.println("videoCapture=" + getField(c.get(), "videoCapture"));
    }

    static android.media.MediaCodecInfo.CodecProfileLevel pl(int profile, int level) {
        android.media.MediaCodecInfo.CodecProfileLevel p = new android.media.MediaCodecInfo.CodecProfileLevel();
        p.profile = profile;
        p.level = level;
        return p;
    }

    static android.hardware.camera2.params.StreamConfigurationMap sizes() {
        StreamConfigurationMapBuilder b = StreamConfigurationMapBuilder.newBuilder();
        for (int format : new int[] {0x21, 0x22, 0x23}) {
            for (Size size : new Size[] {new Size(1920, 1080), new Size(1280, 720), new Size(720, 480), new Size(640, 480), new Size(320, 240)}) {
                b.addOutputSize(format, size);
            }
        }
        return b.build();
    }

    static Object getField(Object o, String n) throws Exception {
        java.lang.reflect.Field f = o.getClass().getDeclaredField(n);
        f.setAccessible(true);
        return f.get(o);
    }
}
