/*
 * Reports download progress, then the ready PDF path, or a failure.
 */
package com.garmerex.pdf.interfac;

public interface OnPdfLoadingListener{


    void onLoading(int progress);
    void onComplete(String pdfPath);
    void onError();
}
