package com.garmerex.malimalihome.host;

import android.content.Context;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecInfo.CodecCapabilities;
import android.media.MediaCodecInfo.CodecProfileLevel;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Host stand-in for the camera drawing into a hardware video encoder: Robolectric's MediaCodec
 * (byte-buffer codecs, e.g. AAC from the microphone) plus the persistent input surface CameraX's
 * Recorder hands the camera. While an encoder fed by such a surface runs, a small key frame comes
 * out every 33 ms, stamped with the uptime clock; ending its input stream gives end-of-stream.
 * {@link #install} (after {@link CameraStandIn#install}) adds what else CameraX's Recorder reads of
 * the phone: the H.264 and AAC encoders of MediaCodecList, the camera's timestamp source and free
 * space on the app's storage.
 */
@Implements(MediaCodec.class)
public class ShadowCameraVideoEncoder extends ShadowMediaCodec {
    private static final int EVENT_CALLBACK = 1;
    private static final int CB_OUTPUT_AVAILABLE = 2;

    @RealObject
    private MediaCodec codec;
    private boolean surfaceInput;
    private volatile Thread camera;
    private int next;
    private String type;

    public static void install(Context context) {
        addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, CodecCapabilities.COLOR_FormatSurface,
                CodecProfileLevel.AVCProfileHigh, CodecProfileLevel.AVCLevel4);
        addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC, 0, CodecProfileLevel.AACObjectLC, 0);
        try {
            ShadowCameraCharacteristics camera = Shadow.extract(
                    context.getSystemService(CameraManager.class).getCameraCharacteristics("0"));
            camera.set(CameraCharacteristics.SENSOR_INFO_TIMESTAMP_SOURCE,
                    CameraCharacteristics.SENSOR_INFO_TIMESTAMP_SOURCE_UNKNOWN);
        } catch (CameraAccessException e) {
            throw new IllegalStateException(e);
        }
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

    @Override
    @Implementation
    protected void __constructor__(String name, boolean nameIsType, boolean encoder) {
        type = name;
        super.__constructor__(name, nameIsType, encoder);
    }

    /** The listed codec of this codec's name or type (the native lookup would give the first codec). */
    @Implementation
    protected MediaCodecInfo getOwnCodecInfo() {
        for (MediaCodecInfo info : new MediaCodecList(MediaCodecList.ALL_CODECS).getCodecInfos()) {
            if (info.getName().equals(type) || Arrays.asList(info.getSupportedTypes()).contains(type)) {
                return info;
            }
        }
        return null;
    }

    @Implementation
    protected static Surface native_createPersistentInputSurface() {
        Class<? extends Surface> persistent = ReflectionHelpers.loadClass(MediaCodec.class.getClassLoader(),
                "android.media.MediaCodec$PersistentSurface").asSubclass(Surface.class);
        return ReflectionHelpers.callConstructor(persistent);
    }

    @Implementation
    protected void native_setInputSurface(Surface surface) {
        surfaceInput = true;
    }

    @Override
    @Implementation
    protected void native_start() {
        super.native_start();
        if (surfaceInput) {
            Thread frames = new Thread(() -> {
                while (camera == Thread.currentThread()) {
                    emit(MediaCodec.BUFFER_FLAG_KEY_FRAME, 64);
                    try {
                        Thread.sleep(33);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }, "host-camera-frames");
            frames.setDaemon(true);
            camera = frames;
            frames.start();
        }
    }

    @Implementation
    protected void signalEndOfInputStream() {
        camera = null;
        emit(MediaCodec.BUFFER_FLAG_END_OF_STREAM, 0);
    }

    @Implementation
    protected void native_stop() {
        camera = null;
    }

    @Implementation
    protected void native_release() {
        camera = null;
    }

    /** The camera's frames are not input buffers: nothing goes back to the input side. */
    @Override
    @Implementation
    protected void releaseOutputBuffer(int index, boolean render) {
        if (!surfaceInput) {
            super.releaseOutputBuffer(index, render);
        }
    }

    @Override
    @Implementation
    protected void releaseOutputBuffer(int index, long renderTimestampNs) {
        if (!surfaceInput) {
            super.releaseOutputBuffer(index, renderTimestampNs);
        }
    }

    /** One encoded frame of the given size, in the output buffers the pass-through codec does not use. */
    private synchronized void emit(int flags, int size) {
        int index = 1 + next++ % 9;
        ByteBuffer out = getBuffers(false)[index];
        out.clear();
        out.put(new byte[size]).flip();
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        info.set(0, size, System.nanoTime() / 1000, flags);
        ReflectionHelpers.callInstanceMethod(MediaCodec.class, codec, "postEventFromNative",
                ClassParameter.from(int.class, EVENT_CALLBACK), ClassParameter.from(int.class, CB_OUTPUT_AVAILABLE),
                ClassParameter.from(int.class, index), ClassParameter.from(Object.class, info));
    }
}
