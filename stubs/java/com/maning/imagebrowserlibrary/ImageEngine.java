// Stands for MNImageBrowser's ImageEngine (com.maning.imagebrowserlibrary), which no registry serves.
package com.maning.imagebrowserlibrary;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

/**
 * Loads one image of the browser into its page's ImageView.
 */
public interface ImageEngine {
    void loadImage(Context context, String url, ImageView imageView, View progressView, View customImageView);
}
