package com.garmerex.malimalihome.host;

import android.graphics.PixelFormat;
import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.VideoView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowVideoView;

/**
 * Host stand-in for the display compositor behind a SurfaceView (e.g. CameraX's PreviewView): when
 * the view asks for a fixed buffer size, its holder gets a surface of that size and tells its
 * callbacks, as the window manager does on a phone. It extends Robolectric's VideoView shadow and is
 * registered with {@link OfVideoView} too, since a VideoView's SurfaceView calls reach this class.
 */
@Implements(SurfaceView.class)
public class ShadowDisplaySurfaceView extends ShadowVideoView {
    private final CompositorHolder holder = new CompositorHolder();

    @Override
    @Implementation
    protected SurfaceHolder getHolder() {
        return holder;
    }

    @Override
    public FakeSurfaceHolder getFakeSurfaceHolder() {
        return holder;
    }

    /** Robolectric looks for VideoView's methods here only, so the used ones are passed on. */
    @Implements(VideoView.class)
    public static class OfVideoView extends ShadowDisplaySurfaceView {
        @Override
        @Implementation
        protected void setVideoPath(String path) {
            super.setVideoPath(path);
        }

        @Override
        @Implementation
        protected void start() {
            super.start();
        }
    }

    public static class CompositorHolder extends FakeSurfaceHolder {
        private Surface surface;

        @Override
        public void setFixedSize(int width, int height) {
            boolean created = surface != null;
            if (!created) {
                surface = new Surface(new SurfaceTexture(0));
            }
            for (Callback callback : getCallbacks().toArray(new Callback[0])) {
                if (!created) {
                    callback.surfaceCreated(this);
                }
                callback.surfaceChanged(this, PixelFormat.RGBA_8888, width, height);
            }
        }

        @Override
        public Surface getSurface() {
            return surface;
        }
    }
}
