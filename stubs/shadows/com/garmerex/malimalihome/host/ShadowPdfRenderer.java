package com.garmerex.malimalihome.host;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.PdfReader;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the phone's PDF renderer (pdfium), which Robolectric lacks: it reads the PDF it is
 * given with iText, so the page count and each page's size in points are the file's own, and a file
 * that is no PDF fails with an IOException as on a phone. Rendering leaves the bitmap as the caller
 * prepared it (no rasteriser runs on the host). One page may be open at a time.
 */
@Implements(PdfRenderer.class)
public class ShadowPdfRenderer {
    @RealObject
    private PdfRenderer realRenderer;

    private final List<int[]> pageSizes = new ArrayList<>();
    private boolean closed;
    private boolean pageOpen;

    @Implementation
    protected void __constructor__(ParcelFileDescriptor input) throws IOException {
        // the renderer owns the descriptor: it is read whole and closed here
        PdfReader reader;
        try (FileInputStream in = new FileInputStream(input.getFileDescriptor())) {
            reader = new PdfReader(in.readAllBytes());
        } catch (IOException e) {
            throw new IOException("file not in PDF format or corrupted", e);
        }
        for (int i = 1; i <= reader.getNumberOfPages(); i++) {
            Rectangle size = reader.getPageSizeWithRotation(i);
            pageSizes.add(new int[]{Math.round(size.getWidth()), Math.round(size.getHeight())});
        }
        reader.close();
    }

    @Implementation
    protected int getPageCount() {
        checkOpen();
        return pageSizes.size();
    }

    @Implementation
    protected PdfRenderer.Page openPage(int index) {
        checkOpen();
        if (pageOpen) {
            throw new IllegalStateException("Current page not closed");
        }
        if (index < 0 || index >= pageSizes.size()) {
            throw new IllegalArgumentException("Invalid page index");
        }
        pageOpen = true;
        return ReflectionHelpers.callConstructor(PdfRenderer.Page.class,
                ClassParameter.from(PdfRenderer.class, realRenderer), ClassParameter.from(int.class, index));
    }

    @Implementation
    protected void close() {
        checkOpen();
        if (pageOpen) {
            throw new IllegalStateException("Current page not closed");
        }
        closed = true;
    }

    @Implementation
    protected void finalize() {
    }

    private void checkOpen() {
        if (closed) {
            throw new IllegalStateException("Already closed");
        }
    }

    /** A page of the stand-in renderer. */
    @Implements(PdfRenderer.Page.class)
    public static class ShadowPage {
        private ShadowPdfRenderer renderer;
        private int index;
        private boolean closed;

        @Implementation
        protected void __constructor__(PdfRenderer renderer, int index) {
            this.renderer = Shadow.extract(renderer);
            this.index = index;
        }

        @Implementation
        protected int getIndex() {
            return index;
        }

        @Implementation
        protected int getWidth() {
            return renderer.pageSizes.get(index)[0];
        }

        @Implementation
        protected int getHeight() {
            return renderer.pageSizes.get(index)[1];
        }

        @Implementation
        protected void render(Bitmap destination, Rect destClip, Matrix transform, int renderMode) {
            if (closed) {
                throw new IllegalStateException("Already closed");
            }
            if (destination.getConfig() != Bitmap.Config.ARGB_8888) {
                throw new IllegalArgumentException("Unsupported pixel format");
            }
        }

        @Implementation
        protected void close() {
            if (closed) {
                throw new IllegalStateException("Already closed");
            }
            closed = true;
            renderer.pageOpen = false;
        }

        @Implementation
        protected void finalize() {
        }
    }
}
