/*
 * Feeds an existing PDF file to the Android print framework unchanged. onLayout names the job
 * after the file and reports a document. onWrite then copies the file's bytes into the descriptor
 * the framework supplies, on an RxJava IO thread, and reports success or failure through the write
 * callback.
 */
package com.garmerex.pdf.printadapter;

import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;

import androidx.annotation.NonNull;

import com.garmerex.common.common.ObserverAdapter;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class PrintPdfAdapter extends PrintDocumentAdapter {
    private String fileName;
    private String filePath;

    public PrintPdfAdapter(String filePath) {
        this.filePath = filePath;
        this.fileName = getFileName(filePath);
    }

    /**
     * Takes the text after the last slash, so "/sdcard/docs/a.pdf" gives "a.pdf". A path with no
     * slash, or whose only slash is its first character, is returned whole, so "/a.pdf" stays
     * "/a.pdf".
     */
    private String getFileName(String filePath) {
        int startIndex = filePath.lastIndexOf("/");
        if (startIndex > 0) {
            return filePath.substring(startIndex + 1);
        }
        return filePath;
    }

    @Override
    public void onLayout(PrintAttributes oldPrintAttributes, PrintAttributes newPrintAttributes, CancellationSignal cancellationSignal, LayoutResultCallback layoutResultCallback, Bundle bundle) {

        if (cancellationSignal.isCanceled()) {
            layoutResultCallback.onLayoutCancelled();

            return;
        }

        // No page count is given. The file name becomes the document name, and the content type
        // marks it as a document.
        PrintDocumentInfo documentInfo = new PrintDocumentInfo.Builder(fileName)
                .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
                .build();

        // Passing true tells the framework the layout changed, so it goes on to request a write.
        layoutResultCallback.onLayoutFinished(documentInfo, true);

    }

    @Override
    public void onWrite(final PageRange[] pages, final ParcelFileDescriptor destination, final CancellationSignal cancellationSignal,
                        final WriteResultCallback callback) {
        // The copy runs inside subscribe on Schedulers.io, keeping file IO off the main thread.
        // The write callback is therefore called from that IO thread, and only the completion
        // signal moves to the main thread.
        Observable.create(new ObservableOnSubscribe<Object>() {
            @Override
            public void subscribe(@NonNull ObservableEmitter<Object> emitter) throws Exception {
                write2File(pages, destination, cancellationSignal, callback);
                emitter.onComplete();
            }
        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ObserverAdapter());
    }

    private void write2File(PageRange[] pages, ParcelFileDescriptor destination,
                                CancellationSignal cancellationSignal, WriteResultCallback callback) {
            // Both streams start null so the finally block closes only those that were opened.
            BufferedInputStream input = null;
            BufferedOutputStream output = null;

            try {
                input = new BufferedInputStream(new FileInputStream(filePath));
                output = new BufferedOutputStream(new FileOutputStream(destination.getFileDescriptor()));

                byte[] buf = new byte[1024];
                int bytesRead;

                // read returns -1 at end of file, which ends the loop. Up to 1 KB is copied per
                // pass.
                while ((bytesRead = input.read(buf)) > 0) {
                    output.write(buf, 0, bytesRead);
                }

                output.flush();
                // The whole file is copied whatever ranges were requested, so all pages are
                // reported as written.
                callback.onWriteFinished(new PageRange[]{PageRange.ALL_PAGES});
            } catch (FileNotFoundException e) {
                // Any failure, including a missing source file, reaches the framework through
                // onWriteFailed with the exception's message.
                e.printStackTrace();
                callback.onWriteFailed(e.getMessage());
            } catch (Exception e) {
                e.printStackTrace();
                callback.onWriteFailed(e.getMessage());
            } finally {
                // Output is closed before input, each in its own try, so a failing close does not
                // skip the other.
                try {
                    if (output != null) {
                        output.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }

                try {
                    if (input != null) {
                        input.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

    }
}
