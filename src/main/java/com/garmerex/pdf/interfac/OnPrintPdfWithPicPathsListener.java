/*
 * Reports only whether a PDF built from images was made ready for printing.
 */
package com.garmerex.pdf.interfac;

public interface OnPrintPdfWithPicPathsListener {

    void onComplete();
    void onError();

}
