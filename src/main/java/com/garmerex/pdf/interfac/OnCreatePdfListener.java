/*
 * Reports whether building a PDF succeeded, passing its path on success.
 */
package com.garmerex.pdf.interfac;

public interface OnCreatePdfListener {

    void onComplete(String pdfPath);
    void onError();
}
