/*
 * Downloads a file to the PDF path from PathUtils.getDownPDFPath, with FileDownLoader doing the
 * probing, splitting and merging.
 */
package com.garmerex.pdf.utils;

import android.content.Context;

import com.garmerex.common.utils.PathUtils;

public class PdfDownLoader extends FileDownLoader {
    public PdfDownLoader(Context context, String url, OnDownLoadListener listener) {
        super(context, url, listener);
    }

    @Override
    public String getSavePath(Context context) {
        return PathUtils.getDownPDFPath(context);
    }
}
