package com.garmerex.malimalihome.host;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Rect;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.MediaCodecInfo;
import android.media.MediaCodecInfo.CodecCapabilities;
import android.media.MediaCodecInfo.CodecProfileLevel;
import android.media.MediaFormat;
import android.util.Size;

import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

/**
 * Host stand-in for the phone's camera hardware, for CameraX under Robolectric: one back camera
 * (id "0") in CameraManager, described by the characteristics CameraX reads, with the stream sizes
 * of a common 1080p sensor, and the H.264 and AAC encoders of MediaCodecList that CameraX's
 * Recorder picks (their frames come from ShadowCameraVideoEncoder), and free space on the app's
 * storage, which the Recorder checks before it records.
 */
public final class CameraStandIn {
    private CameraStandIn() {}

    public static void install(Context context) {
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics c = shadowOf(characteristics);
        c.set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        c.set(CameraCharacteristics.SENSOR_ORIENTATION, 90);
        c.set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL);
        c.set(CameraCharacteristics.SENSOR_INFO_TIMESTAMP_SOURCE, CameraCharacteristics.SENSOR_INFO_TIMESTAMP_SOURCE_UNKNOWN);
        c.set(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES,
                new int[] {CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE});
        c.set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, new Rect(0, 0, 1920, 1080));
        c.set(CameraCharacteristics.FLASH_INFO_AVAILABLE, false);
        c.set(CameraCharacteristics.CONTROL_AE_AVAILABLE_MODES, new int[] {CameraCharacteristics.CONTROL_AE_MODE_ON});
        c.set(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES, new int[] {CameraCharacteristics.CONTROL_AF_MODE_OFF});
        c.set(CameraCharacteristics.CONTROL_AWB_AVAILABLE_MODES, new int[] {CameraCharacteristics.CONTROL_AWB_MODE_AUTO});
        StreamConfigurationMapBuilder sizes = StreamConfigurationMapBuilder.newBuilder();
        // HAL formats: 0x21 BLOB (JPEG), 0x22 IMPLEMENTATION_DEFINED (PRIVATE), 0x23 YUV_420_888
        for (int format : new int[] {0x21, 0x22, 0x23}) {
            for (Size size : new Size[] {new Size(1920, 1080), new Size(1280, 720), new Size(720, 480),
                    new Size(640, 480), new Size(320, 240)}) {
                sizes.addOutputSize(format, size);
            }
        }
        c.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, sizes.build());
        shadowOf(context.getSystemService(CameraManager.class)).addCamera("0", characteristics);

        addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, CodecCapabilities.COLOR_FormatSurface,
                CodecProfileLevel.AVCProfileHigh, CodecProfileLevel.AVCLevel4);
        addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC, 0, CodecProfileLevel.AACObjectLC, 0);
        // 4 GB, of which 2 GB free
        ShadowStatFs.registerStats("/", 1 << 20, 1 << 19, 1 << 19);
    }

    private static void addEncoder(String mime, int colorFormat, int profile, int level) {
        MediaFormat format = new MediaFormat();
        format.setString(MediaFormat.KEY_MIME, mime);
        CodecProfileLevel profileLevel = new CodecProfileLevel();
        profileLevel.profile = profile;
        profileLevel.level = level;
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("host." + mime).setIsEncoder(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(format).setIsEncoder(true)
                        .setColorFormats(colorFormat == 0 ? new int[0] : new int[] {colorFormat})
                        .setProfileLevels(new CodecProfileLevel[] {profileLevel})
                        .build())
                .build());
    }
}
