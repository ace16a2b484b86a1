/*
 * Downloads a file to the image path from PathUtils.getDownImgPath, with FileDownLoader doing the
 * probing, splitting and merging.
 */
package com.garmerex.pdf.utils;

import android.content.Context;

import com.garmerex.common.utils.PathUtils;

public class ImageDownloader extends FileDownLoader {
    public ImageDownloader(Context context, String url, OnDownLoadListener listener) {
        super(context, url, listener);
    }

    @Override
    public String getSavePath(Context context) {
        return PathUtils.getDownImgPath(context);
    }
}
