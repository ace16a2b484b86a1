/*
 * Runs the app's PrintDocumentAdapter straight away on the main thread with no print dialog or
 * printer choice, and print gives null, where Android's PrintManager returns the created PrintJob
 * on success.
 */
package com.garmerex.malimalihome.host;

import android.app.Application;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintJob;
import android.print.PrintManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the phone's print service, which Robolectric lacks: print() plays the print spooler
 * on the main thread, asking the app's PrintDocumentAdapter for onStart, onLayout (A4) and onWrite
 * of all pages into a print file under the app's cache dir "print", then onFinish. Each finished
 * job is kept in {@link #jobs()} and told on standard output, as a printer would show it.
 */
@Implements(PrintManager.class)
public class ShadowPrintManager {

    /** One print job the spooler ran. */
    public static class Job {
        public final String name;
        public volatile String documentName;
        public volatile File file;
        public volatile boolean written;
        public volatile String failure;
        public volatile boolean finished;

        Job(String name) {
            this.name = name;
        }
    }

    private static final List<Job> JOBS = new ArrayList<>();
    private static Application owner;

    /** The jobs of this run's application, oldest first. */
    public static synchronized List<Job> jobs() {
        return owner == RuntimeEnvironment.getApplication() ? new ArrayList<>(JOBS) : new ArrayList<>();
    }

    @Resetter
    public static synchronized void reset() {
        JOBS.clear();
        owner = null;
    }

    /**
     * No check is made that the context is an Activity, unlike Android, which throws
     * IllegalStateException when printing from another context.
     */
    @Implementation
    protected PrintJob print(String printJobName, PrintDocumentAdapter adapter, PrintAttributes attributes) {
        Job job = new Job(printJobName);
        synchronized (ShadowPrintManager.class) {
            if (owner != RuntimeEnvironment.getApplication()) {
                JOBS.clear();
                owner = RuntimeEnvironment.getApplication();
            }
            JOBS.add(job);
        }
        Handler main = new Handler(Looper.getMainLooper());
        // Null attributes become a fixed A4, 300 dpi, colour, no-margin set here, instead of
        // settings the user picks in the system print dialog.
        main.post(() -> spool(main, job, adapter, attributes != null ? attributes
                : new PrintAttributes.Builder().setMediaSize(PrintAttributes.MediaSize.ISO_A4)
                .setResolution(new PrintAttributes.Resolution("host", "host", 300, 300))
                .setMinMargins(PrintAttributes.Margins.NO_MARGINS)
                .setColorMode(PrintAttributes.COLOR_MODE_COLOR).build()));
        return null;
    }

    private static void spool(Handler main, Job job, PrintDocumentAdapter adapter, PrintAttributes attributes) {
        adapter.onStart();
        adapter.onLayout(null, attributes, new CancellationSignal(), new PrintDocumentAdapter.LayoutResultCallback() {
            @Override
            public void onLayoutFinished(PrintDocumentInfo info, boolean changed) {
                job.documentName = info.getName();
                write(main, job, adapter);
            }

            @Override
            public void onLayoutFailed(CharSequence error) {
                finish(job, adapter, "layout failed: " + error);
            }

            @Override
            public void onLayoutCancelled() {
                finish(job, adapter, "layout cancelled");
            }
        }, new Bundle());
    }

    private static void write(Handler main, Job job, PrintDocumentAdapter adapter) {
        File dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "print");
        dir.mkdirs();
        File file = new File(dir, job.name + "-" + System.nanoTime() + ".pdf");
        job.file = file;
        ParcelFileDescriptor destination;
        try {
            destination = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_WRITE_ONLY
                    | ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_TRUNCATE);
        } catch (IOException e) {
            finish(job, adapter, "no print file: " + e);
            return;
        }
        adapter.onWrite(new PageRange[]{PageRange.ALL_PAGES}, destination, new CancellationSignal(),
                new PrintDocumentAdapter.WriteResultCallback() {
                    @Override
                    public void onWriteFinished(PageRange[] pages) {
                        job.written = true;
                        main.post(() -> finish(job, adapter, null));
                    }

                    @Override
                    public void onWriteFailed(CharSequence error) {
                        main.post(() -> finish(job, adapter, "write failed: " + error));
                    }

                    @Override
                    public void onWriteCancelled() {
                        main.post(() -> finish(job, adapter, "write cancelled"));
                    }
                });
    }

    private static void finish(Job job, PrintDocumentAdapter adapter, String failure) {
        // the adapter closes the print file's descriptor when it has written it
        job.failure = failure;
        adapter.onFinish();
        job.finished = true;
        System.out.println(failure == null
                ? "printed " + job.name + " \"" + job.documentName + "\" -> " + job.file + " (" + job.file.length() + " bytes)"
                : "print " + job.name + " failed: " + failure);
    }
}
