/*
 * Reports only whether a PDF built from images was made ready for preview.
 */
package com.garmerex.pdf.interfac;

public interface OnPreviewPdfWithPicPathsListener {

    void onComplete();
    void onError();
}
