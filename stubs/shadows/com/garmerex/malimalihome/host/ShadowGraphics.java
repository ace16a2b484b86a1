package com.garmerex.malimalihome.host;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowLegacyMatrix;

import java.io.ByteArrayInputStream;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;

/**
 * Stand-ins for two of the phone's graphics calls where Robolectric's legacy graphics differ from
 * a phone: Matrix.set with the matrix itself keeps its values (Robolectric's clears them first),
 * and BitmapFactory.decodeFileDescriptor reads from the descriptor's place and leaves it open and
 * where it was, so it can be decoded again (Robolectric's closes it).
 */
public class ShadowGraphics {

    @Implements(value = Matrix.class, isInAndroidSdk = false)
    public static class ShadowSelfSetMatrix extends ShadowLegacyMatrix {
        @Implementation
        @Override
        protected void set(Matrix src) {
            if (src == null || Shadow.extract(src) != this) {
                super.set(src);
            }
        }
    }

    @Implements(value = BitmapFactory.class, isInAndroidSdk = false)
    public static class ShadowDescriptorBitmapFactory extends ShadowBitmapFactory {
        @Implementation
        protected static Bitmap decodeFileDescriptor(FileDescriptor fd, Rect outPadding, BitmapFactory.Options opts) {
            byte[] bytes;
            try {
                FileChannel channel = new FileInputStream(fd).getChannel();
                long at = channel.position();
                bytes = Channels.newInputStream(channel).readAllBytes();
                channel.position(at);
            } catch (IOException e) {
                bytes = new byte[0];
            }
            return BitmapFactory.decodeStream(new ByteArrayInputStream(bytes), outPadding, opts);
        }
    }
}
