package com.garmerex.malimalihome.host;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;

/**
 * Host stand-in for the phone's media decoder, which Robolectric lacks: it reads a file's header as
 * the phone's decoder does, the duration of a WAV (RIFF) or MP4 file and the picture size of an
 * MP4's video track, for MediaMetadataRetriever ({@link Retriever}: the duration, and a first frame
 * as a plain bitmap of the clip's size) and MediaPlayer ({@link Player}: how long a playback runs).
 */
public class MediaDecoderStandIn {

    /** {duration in ms, width, height} of a WAV or MP4 file (0 x 0 without a picture), or null for another. */
    static long[] read(FileChannel file) throws IOException {
        ByteBuffer head = ByteBuffer.allocate(12);
        file.read(head, 0);
        if (new String(head.array(), 0, 4, StandardCharsets.ISO_8859_1).equals("RIFF")) {
            return wav(file);
        }
        long[] media = {-1, 0, 0};
        if (new String(head.array(), 4, 4, StandardCharsets.ISO_8859_1).equals("ftyp")) {
            boxes(file, 0, file.size(), media);
        }
        return media[0] < 0 ? null : media;
    }

    /** Reads the mvhd's duration and the first tkhd's picture size among the boxes from..to. */
    private static void boxes(FileChannel file, long from, long to, long[] media) throws IOException {
        while (from + 8 <= to) {
            ByteBuffer box = ByteBuffer.allocate(112);
            file.read(box, from);
            long size = box.getInt(0) & 0xFFFFFFFFL;
            String type = new String(box.array(), 4, 4, StandardCharsets.ISO_8859_1);
            int at = 8;
            if (size == 1) {
                size = box.getLong(8);
                at = 16;
            } else if (size == 0) {
                size = to - from;
            }
            if (size < at) {
                return;
            }
            boolean v1 = box.get(at) == 1;
            if (type.equals("moov") || type.equals("trak")) {
                boxes(file, from + at, from + size, media);
            } else if (type.equals("mvhd")) {
                long scale = box.getInt(at + (v1 ? 20 : 12)) & 0xFFFFFFFFL;
                media[0] = (v1 ? box.getLong(at + 24) : box.getInt(at + 16) & 0xFFFFFFFFL) * 1000 / scale;
            } else if (type.equals("tkhd") && media[1] == 0) {
                media[1] = box.getInt(at + (v1 ? 88 : 76)) >>> 16;
                media[2] = box.getInt(at + (v1 ? 92 : 80)) >>> 16;
            }
            from += size;
        }
    }

    /** A WAV's duration: its data chunk's size over the fmt chunk's bytes a second. */
    private static long[] wav(FileChannel file) throws IOException {
        long byteRate = 0;
        for (long at = 12; at + 8 <= file.size(); ) {
            ByteBuffer chunk = ByteBuffer.allocate(20).order(ByteOrder.LITTLE_ENDIAN);
            file.read(chunk, at);
            String id = new String(chunk.array(), 0, 4, StandardCharsets.ISO_8859_1);
            long size = chunk.getInt(4) & 0xFFFFFFFFL;
            if (id.equals("fmt ")) {
                byteRate = chunk.getInt(16) & 0xFFFFFFFFL;
            } else if (id.equals("data") && byteRate > 0) {
                return new long[]{size * 1000 / byteRate, 0, 0};
            }
            at += 8 + size + (size & 1);
        }
        return null;
    }

    @Implements(MediaMetadataRetriever.class)
    public static class Retriever extends ShadowMediaMetadataRetriever {
        @Implementation
        protected void setDataSource(String path) {
            try (FileChannel file = FileChannel.open(Paths.get(path))) {
                long[] media = read(file);
                if (media != null) {
                    addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(media[0]));
                    if (media[1] > 0) {
                        addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, String.valueOf(media[1]));
                        addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, String.valueOf(media[2]));
                        addFrame(path, 0, Bitmap.createBitmap((int) media[1], (int) media[2], Bitmap.Config.ARGB_8888));
                    }
                }
            } catch (IOException e) {
                // as the phone's: a file that can't be opened is refused
                throw new IllegalArgumentException(path, e);
            }
            super.setDataSource(path);
        }
    }

    @Implements(MediaPlayer.class)
    public static class Player extends ShadowMediaPlayer {
        @Implementation
        protected void setDataSource(FileDescriptor fd, long offset, long length) throws IOException {
            long[] media = read(new FileInputStream(fd).getChannel());
            DataSource source = DataSource.toDataSource(fd, offset, length);
            if (media != null) {
                addMediaInfo(source, new MediaInfo((int) media[0], 0));
            } else {
                addException(source, new IOException("Prepare failed.: status=0x1"));
            }
            super.setDataSource(fd, offset, length);
        }

        @Implementation
        protected void prepare() {
            // as the phone's: a player that was given no data source can't be prepared
            if (getState() == State.IDLE) {
                throw new IllegalStateException("prepare() called in state IDLE");
            }
            super.prepare();
        }
    }
}
