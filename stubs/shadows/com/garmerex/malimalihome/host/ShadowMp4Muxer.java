package com.garmerex.malimalihome.host;

import android.media.MediaMuxer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaMuxer;

import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Host stand-in for the phone's MP4 muxer, where Robolectric's writes the samples alone: the file
 * starts with an ftyp box and an mdat box around the samples, and stop ends it with a moov box that
 * holds what a reader of the file's header looks for: the mvhd (duration in ms) and a tkhd for each
 * track (its picture size, 0 x 0 for sound). Also writes such a file for the microphone stand-in.
 */
@Implements(MediaMuxer.class)
public class ShadowMp4Muxer extends ShadowMediaMuxer {
    static final byte[] FTYP = box("ftyp", ByteBuffer.allocate(8).put("isom".getBytes()).array());

    /** An open file: where its mdat box starts, its tracks' sizes, its first and last sample times. */
    private static class Mp4 {
        FileChannel file;
        long mdat;
        List<int[]> tracks = new ArrayList<>();
        long firstUs = -1;
        long lastUs;
    }

    private static final Map<Long, Mp4> files = new ConcurrentHashMap<>();

    @Implementation
    protected static long nativeSetup(FileDescriptor fd, int format) throws IOException {
        long handle = ShadowMediaMuxer.nativeSetup(fd, format);
        Mp4 mp4 = new Mp4();
        mp4.file = new FileOutputStream(fd).getChannel();
        mp4.file.write(ByteBuffer.wrap(FTYP));
        mp4.mdat = mp4.file.position();
        mp4.file.write(ByteBuffer.wrap(box("mdat")));
        files.put(handle, mp4);
        return handle;
    }

    @Implementation
    protected static int nativeAddTrack(long handle, String[] keys, Object[] values) {
        int[] size = new int[2];
        for (int i = 0; i < keys.length; i++) {
            if (keys[i].equals("width")) size[0] = (Integer) values[i];
            if (keys[i].equals("height")) size[1] = (Integer) values[i];
        }
        files.get(handle).tracks.add(size);
        return ShadowMediaMuxer.nativeAddTrack(handle, keys, values);
    }

    @Implementation
    protected static void nativeWriteSampleData(long handle, int track, ByteBuffer buffer, int offset, int size, long timeUs, int flags) {
        ShadowMediaMuxer.nativeWriteSampleData(handle, track, buffer, offset, size, timeUs, flags);
        Mp4 mp4 = files.get(handle);
        if (mp4.firstUs < 0) mp4.firstUs = timeUs;
        mp4.lastUs = Math.max(mp4.lastUs, timeUs);
    }

    @Implementation
    protected static void nativeStop(long handle) {
        Mp4 mp4 = files.remove(handle);
        try {
            long end = mp4.file.position();
            mp4.file.write(ByteBuffer.allocate(4).putInt(0, (int) (end - mp4.mdat)), mp4.mdat);
            mp4.file.write(ByteBuffer.wrap(moov(mp4.firstUs < 0 ? 0 : (mp4.lastUs - mp4.firstUs) / 1000, mp4.tracks)), end);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        ShadowMediaMuxer.nativeStop(handle);
    }

    /** The moov box of a file that lasts durationMs, with a track of each {width, height}. */
    static byte[] moov(long durationMs, List<int[]> tracks) {
        byte[][] boxes = new byte[tracks.size() + 1][];
        boxes[0] = box("mvhd", ByteBuffer.allocate(100).putInt(12, 1000).putInt(16, (int) durationMs)
                .putInt(96, tracks.size() + 1).array());
        for (int t = 0; t < tracks.size(); t++) {
            boxes[t + 1] = box("trak", box("tkhd", ByteBuffer.allocate(84).putInt(0, 3).putInt(12, t + 1)
                    .putInt(20, (int) durationMs).putInt(76, tracks.get(t)[0] << 16).putInt(80, tracks.get(t)[1] << 16).array()));
        }
        return box("moov", boxes);
    }

    private static byte[] box(String type, byte[]... contents) {
        int size = 8;
        for (byte[] content : contents) size += content.length;
        ByteBuffer box = ByteBuffer.allocate(size).putInt(size).put(type.getBytes());
        for (byte[] content : contents) box.put(content);
        return box.array();
    }
}
