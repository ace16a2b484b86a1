package com.github.chrisbanes.photoview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Stands in for PhotoView 2 (com.github.chrisbanes:PhotoView), which no reachable registry
 * serves: an ImageView that shows the page bitmap it is given, inflatable from a layout. The
 * pinch-zoom gestures of the real view are not part of it.
 */
public class PhotoView extends ImageView {

    public PhotoView(Context context) {
        this(context, null);
    }

    public PhotoView(Context context, AttributeSet attr) {
        this(context, attr, 0);
    }

    public PhotoView(Context context, AttributeSet attr, int defStyle) {
        super(context, attr, defStyle);
    }
}
