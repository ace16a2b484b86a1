/*
 * PDF preview screen built on BaseActivity's hooks. initVariables reads the path, image flag and
 * title from the intent, and initViews wires the close and print buttons and starts showPdf. A
 * path starting with http is first downloaded by an image or PDF downloader chosen by the flag. An
 * image is turned into a PDF with PdfUtils.createPdf, and realShowPdf then opens the result with
 * PdfRenderer and PdfAdapter. filePath is rewritten to each newer local file so printing uses it,
 * and onDestroy cancels any download before releasing the page and renderer.
 */
package com.garmerex.pdf.ui;

import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.garmerex.common.base.BaseActivity;
import com.garmerex.common.utils.PathUtils;
import com.garmerex.pdf.R;
import com.garmerex.pdf.printadapter.PdfAdapter;
import com.garmerex.pdf.utils.FileDownLoader;
import com.garmerex.pdf.utils.ImageDownloader;
import com.garmerex.pdf.utils.PdfDownLoader;
import com.garmerex.pdf.utils.PdfUtils;
import com.kongzue.dialogx.dialogs.WaitDialog;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

public class PreviewPDFActivity extends BaseActivity{

    private static final String TAG = "PreviewPDF";
    TextView indexTv;
    TextView printTv;
    TextView centerItem;
    TextView closeTv;
    public static final String EXTRA_PDF_PATH = "EXTRA_PDF_PATH";

    public static final String EXTRA_IS_IMAGE = "EXTRA_IS_IMAGE";

    public static final String EXTRA_TITLE = "EXTRA_TITLE";

    private String filePath;

    private FileDownLoader downLoader;

    private boolean isImage;

    private PdfRenderer pdfRenderer;

    private PdfAdapter pdfAdapter;

    @Override
    protected int getContentViewId() {
        return R.layout.picturepdf_activity_preview_pdf;
    }

    @Override
    protected void initVariables() {
        // showPdf, started from initViews, reads filePath and isImage, so these extras must be
        // read before initViews runs.
        filePath = getIntent().getStringExtra(EXTRA_PDF_PATH);
        isImage = getIntent().getBooleanExtra(EXTRA_IS_IMAGE, false);
    }

    @Override
    protected void initViews() {
        closeTv = findViewById(R.id.closeTv);
        printTv = findViewById(R.id.printTv);
        indexTv = findViewById(R.id.indexTv);
        centerItem = findViewById(R.id.centerItem);
        String title = getIntent().getStringExtra(EXTRA_TITLE);
        if (!TextUtils.isEmpty(title)) {
            centerItem.setText(title);
        }
        closeTv.setOnClickListener(this);
        printTv.setOnClickListener(this);

        showPdf();
    }

    @Override
    public void onClick(View v) {
        // The two checks run separately, and an id that matches neither does nothing.
        int id = v.getId();
        if (id == R.id.closeTv) {
            finish();
        }
        if (id == R.id.printTv) {
            printPdf();
        }
    }



    @Override
    protected void onDestroy() {
        // The download is cancelled before the page and renderer are released. The page is closed
        // before the renderer, since PdfRenderer will not close with a page open.
        if (downLoader != null) {
            downLoader.cancelDownLoad();
        }
        if (pdfAdapter != null) {
            pdfAdapter.closeCurrentPage();
        }
        if (pdfRenderer != null) {
            pdfRenderer.close();
        }
        super.onDestroy();
    }

    private void initDownLoader() {
        FileDownLoader.OnDownLoadListener onDownLoadListener = new FileDownLoader.OnDownLoadListener() {
            @Override
            public void onLoading(int progress) {
                // A screen gone before the download ends (closed, or turned and made anew) is left
                // alone: its dialog and toast helpers are released by then.
                if (isDestroyed()) {
                    return;
                }
                System.out.println("PreviewPdfActiity initDownLoader onLoading progress = "+progress);
                float fProgress = progress;
                // Values from 1 up are scaled as percentages, so 45 becomes 0.45, while 0 passes
                // through unchanged.
                if (progress >= 1) {
                    fProgress/=100;
                }
                System.out.println("PreviewPdfActiity initDownLoader onLoading fProgress = "+fProgress);
                getWaitDialog();
                WaitDialog.show("正在加載", fProgress);
            }

            @Override
            public void onComplete(String path) {
                if (isDestroyed()) {
                    return;
                }
                filePath = path;
                // A downloaded image is converted here. The dialog is hidden only on failure,
                // since realShowPdf hides it otherwise.
                if (isImage && !convertPdf()) {
                    hideWaitDialog();
                    showToast(R.string.picturepdf_pdf_load_error);
                    return;
                }
                realShowPdf();
            }

            @Override
            public void onError() {
                if (isDestroyed()) {
                    return;
                }
                // Errors and cancels close the progress dialog and show a string resource that
                // tells which one happened.
                hideWaitDialog();
                showToast(R.string.picturepdf_pdf_load_error);
            }

            @Override
            public void onCancel() {
                if (isDestroyed()) {
                    return;
                }
                hideWaitDialog();
                showToast(R.string.picturepdf_down_load_cancel);
            }
        };
        // The image flag picks the downloader type. Both get the same listener and the URL still
        // held in filePath.
        if (isImage) {
            downLoader = new ImageDownloader(this, filePath, onDownLoadListener);
        } else {
            downLoader = new PdfDownLoader(this, filePath, onDownLoadListener);
        }
    }

    private boolean isHttpUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        // A prefix check after trimming, so https also counts, while null or empty gives false.
        return url.trim().startsWith("http");
    }

    /**
     * Writes the PDF to the path from PathUtils.getDownPDFPath. On success filePath moves to that
     * PDF; on any exception it keeps the image path and false is returned.
     */
    private boolean convertPdf() {
        // 将本地图片文件转换为 PDF
        String pdfPath = PathUtils.getDownPDFPath(this);
        try {
            PdfUtils.createPdf(pdfPath, Arrays.asList(filePath));
            filePath = pdfPath;
            return true;
        }catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    private void showPdf() {

        if (isHttpUrl(filePath)) {
            initDownLoader();
            showWaitDialog();
            downLoader.startDownLoad();
        } else if (isImage && !convertPdf()) {
            showToast(R.string.picturepdf_pdf_load_error);
        } else {
            realShowPdf();
        }
    }

    private void realShowPdf() {
        // The dialog is shown here as well, so the local route shows it too. Each exit below hides
        // it, including the path after an IOException.
        showWaitDialog();
        if (!checkFile()) {
            hideWaitDialog();
            return;
        }
        File file = new File(filePath);
        try {
            // The renderer owns the descriptor once it is built. If the constructor refuses the
            // file, the descriptor is closed here before the exception is rethrown.
            ParcelFileDescriptor descriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
            try {
                pdfRenderer = new PdfRenderer(descriptor);
            } catch (IOException e) {
                descriptor.close();
                throw e;
            }
            pdfAdapter = new PdfAdapter(pdfRenderer);
            pdfAdapter.setContext(this);
            RecyclerView recyclerView = findViewById(R.id.pdfRecyclerView);
            recyclerView.setLayoutManager(new LinearLayoutManager(this));
            recyclerView.setAdapter(pdfAdapter);
            // The indicator starts at 1/N.
            showIndex(1, pdfRenderer.getPageCount());
            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                    // Uses the topmost visible page on each scroll state change. When no item is
                    // visible, -1 gives "0/N".
                    int first = ((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPosition();
                    showIndex(first + 1, pdfRenderer.getPageCount());
                }
            });
        } catch (IOException e) {
            e.printStackTrace();
            showToast(R.string.picturepdf_pdf_load_error);
        }
        hideWaitDialog();
    }

    private void showIndex(int current, int count) {
        // For example, current 3 and count 10 show "3/10".
        indexTv.setText(String.format("%s/%s", current, count));
    }

    private void printPdf() {
        // Printing needs an existing local file, so a URL whose download is still running fails
        // with a toast.
        if (!checkFile()) {
            return;
        }
        PdfUtils.printPdfFile(PreviewPDFActivity.this, filePath);
    }

    private boolean checkFile() {
        if (TextUtils.isEmpty(filePath) || !new File(filePath).exists()) {
            showToast(R.string.common_common_file_no_exists);
            return false;
        }

        return true;
    }
}
