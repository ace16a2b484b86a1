/*
 * Implements the image browser's loading hook with Glide. The URL is decoded as a bitmap at its
 * original size and fitted to the view, with a placeholder while loading and the launcher icon on
 * failure. The progress view is hidden once either outcome arrives.
 */
package com.garmerex.cubepictureselectorlib.engine;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.garmerex.cubepictureselectorlib.R;
import com.maning.imagebrowserlibrary.ImageEngine;

public class GlideImageEngine implements ImageEngine {

    @Override
    public void loadImage(Context context, String url, final ImageView imageView, final View progressBar, final View errorView) {
        // progressBar must not be null, since both listener paths dereference it.
        Glide.with(context)
                .asBitmap()
                .load(url)
                .apply(new RequestOptions().fitCenter()
                        .error(R.mipmap.ic_launcher)
                        .placeholder(R.drawable.default_placeholder))
                .override(Target.SIZE_ORIGINAL)
                //图片原始大小
                .listener(new RequestListener<Bitmap>() {
                    @Override
                    public boolean onLoadFailed(GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                        progressBar.setVisibility(View.GONE);
                        // Returning false lets Glide still apply the error drawable to imageView;
                        // returning true would leave that to this listener.
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                        progressBar.setVisibility(View.GONE);
                        // Returning false here likewise lets Glide set the bitmap on the view.
                        return false;
                    }
                })
                .into(imageView);
    }
}
