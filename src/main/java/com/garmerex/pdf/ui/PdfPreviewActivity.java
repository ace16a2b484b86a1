/*
 * Full-screen PDF preview that lays itself out in onCreate and leaves BaseActivity's hooks empty.
 * The intent supplies a path or http URL, an image flag, a title and a description. showPdf then
 * either downloads the file behind a progress dialog, converts an image to a PDF, or opens a local
 * PDF directly, and each successful route ends in showPdfWithPath, which hands a PdfRenderer to
 * PdfAdapter. filePath is rewritten along the way to the downloaded or converted file, so printing
 * uses the latest local file, while shareUrl keeps the original value for sharing.
 */
package com.garmerex.pdf.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.pdf.PdfRenderer;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.view.MenuProvider;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.garmerex.common.base.BaseActivity;
import com.garmerex.pdf.R;
import com.garmerex.pdf.interfac.OnCreatePdfListener;
import com.garmerex.pdf.interfac.PdfInterface;
import com.garmerex.pdf.printadapter.PdfAdapter;
import com.garmerex.pdf.utils.FileDownLoader;
import com.garmerex.pdf.utils.PdfDownLoader;
import com.garmerex.pdf.utils.PdfUtils;
import com.kongzue.dialogx.dialogs.WaitDialog;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class PdfPreviewActivity extends BaseActivity {

    /**
     * Opened in showPdfWithPath and closed in onDestroy, after the adapter's open page is closed.
     */
    private PdfRenderer pdfRenderer;
    private RecyclerView recyclerView;
    private PdfAdapter pdfAdapter;
    /**
     * Page count cached for the page indicator.
     */
    private int totalPages;
    private TextView pageIndexTextView;

    /**
     * Starts as the intent's path or URL and is replaced by the path of the downloaded or
     * converted file.
     */
    private String filePath;

    public static final String EXTRA_PDF_PATH = "EXTRA_PDF_PATH";

    public static final String EXTRA_IS_IMAGE = "EXTRA_IS_IMAGE";

    public static final String EXTRA_TITLE = "EXTRA_TITLE";

    public static final String EXTRA_DESC = "EXTRA_DESC";

    private String title;

    private String desc;

    private FileDownLoader downLoader;

    private boolean isImage;
    /**
     * Read from the same extra as filePath but never rewritten, so sharing keeps the link the
     * screen was opened with.
     */
    private String shareUrl;

    /**
     * Printing needs an existing local file, so a preview whose download is still running fails
     * with a toast.
     */
    private void printPdf() {
        if (!checkFile()) {
            return;
        }
        PdfUtils.printPdfFile(PdfPreviewActivity.this, filePath);
    }

    private boolean checkFile() {
        // A null or empty path and a path with no file behind it both fail with a toast. An http
        // URL fails too, since it is not a local file.
        if (TextUtils.isEmpty(filePath) || !new File(filePath).exists()) {
            showToast("文件不存在");
            return false;
        }

        return true;
    }
    @Override
    public void showToast(String text) {
        Toast toast = Toast.makeText(this, text, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pdf_preview_activity);

        Intent intent = getIntent();
        filePath = intent.getStringExtra(EXTRA_PDF_PATH);
        shareUrl = intent.getStringExtra(EXTRA_PDF_PATH);
        desc = intent.getStringExtra(EXTRA_DESC);
        isImage = intent.getBooleanExtra(EXTRA_IS_IMAGE, false);
        TextView closeTv = findViewById(R.id.closeTv);
        ImageView shareIv = findViewById(R.id.shareIv);
        ImageView printIv = findViewById(R.id.printIv);

        TextView centerItem = findViewById(R.id.centerItem);
        // The title keeps the layout's default when the extra is absent or empty.
        title = getIntent().getStringExtra(EXTRA_TITLE);
        if (!TextUtils.isEmpty(title)) {
            centerItem.setText(title);
        }
        closeTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        printIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                printPdf();
            }
        });


        shareIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                System.out.println("shareTv clicked");
                shareLinkToSystemApp(PdfPreviewActivity.this, shareUrl, title, desc);
            }
        });
        pageIndexTextView = findViewById(R.id.indexTv);

        recyclerView = findViewById(R.id.pdfRecyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        showPdf();
    }


    public void shareLinkToSystemApp(Context context, String url, String title, String desc) {
        // The shared text holds the description, the link and a fixed line, each on its own line.
        // A missing description prints as "null", because String.format renders null that way.
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain"); // 设置分享内容的类型为文本

        String shareContent = String.format("%s%n%s%n點擊查看詳情", desc, url);
        shareIntent.putExtra(Intent.EXTRA_TEXT, shareContent); // 将链接添加到分享内容中

        Intent chooserIntent = Intent.createChooser(shareIntent, "分享鏈接到");
        // The chooser starts only when some app accepts the plain send intent; otherwise a toast
        // reports that none is available.
        if (shareIntent.resolveActivity(context.getPackageManager()) != null) {
            context.startActivity(chooserIntent); // 启动分享面板
        } else {
            Toast.makeText(context, "沒有可用的分享應用", Toast.LENGTH_SHORT).show();
        }
    }

    private void showPdf() {
        // Any value starting with "http" (https included) is downloaded first; anything else is
        // opened as a local path, an image being turned into a PDF first.
        if (isHttpUrl(filePath)) {
            initDownLoader();
            showWaitDialog();
            downLoader.startDownLoad();
        } else if (isImage) {
            showPdfWithImagePath(filePath);
        } else {
           showPdfWithPath(filePath);
        }

    }

    private void showPdfWithImagePath(String url) {
        // The converter takes a JSON array string of paths, so the single path is wrapped into a
        // one-element array.
        List<String> urlList = new ArrayList<>();
        urlList.add(url);
        JSONArray jsonArray = new JSONArray(urlList);
        String result = jsonArray.toString();
        PdfInterface.getInstance().createPdf(this, result, new OnCreatePdfListener() {
            @Override
            public void onComplete(String pdfPath) {
                // filePath now points to the made PDF, so checkFile and printing use it.
                filePath = pdfPath;
                showPdfWithPath(pdfPath);
            }

            @Override
            public void onError() {
                // On failure only a toast is shown: filePath keeps the image path and no renderer
                // is made.
                Toast.makeText(PdfPreviewActivity.this, "圖片轉換PDF失敗",Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void showPdfWithPath(String path) {
        try {
            File file = new File(path);
            // PdfRenderer takes ownership of this descriptor and closes it when the renderer
            // itself is closed; a file it refuses has its descriptor closed here.
            ParcelFileDescriptor fileDescriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
            try {
                pdfRenderer = new PdfRenderer(fileDescriptor);
            } catch (IOException e) {
                fileDescriptor.close();
                throw e;
            }
            totalPages = pdfRenderer.getPageCount();
            // The indicator starts at "1/N" before any scrolling.
            updatePageNumber(0);

            pdfAdapter = new PdfAdapter(pdfRenderer);
            pdfAdapter.setContext(this);
            recyclerView.setAdapter(pdfAdapter);

            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                // Runs on each scroll state change, not on every scrolled pixel, so the indicator
                // updates when a drag starts, settles or stops, using the topmost visible page.
                // With no item visible the position is -1 and the indicator shows "0/N".
                @Override
                public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);
                    LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                    int firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition();
                    layoutManager.findLastVisibleItemPosition();
                    updatePageNumber(firstVisibleItemPosition);
                }
            });
        } catch (IOException e) {
            // A missing file, or one PdfRenderer cannot read, lands here and only shows a toast.
            e.printStackTrace();
            Toast.makeText(this, "PDF文件未找到", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void addMenuProvider(@NonNull MenuProvider provider, @NonNull LifecycleOwner owner, @NonNull Lifecycle.State state) {

    }

    @Override
    public void onClick(View v) {

    }

    @Override
    protected void initVariables() {

    }

    @Override
    protected void initViews() {

    }

    @Override
    protected int getContentViewId() {
        // The same layout that onCreate sets directly.
        return R.layout.pdf_preview_activity;
    }

    /**
     * Turns a zero-based position into a one-based label: position 4 of 12 pages shows "5/12".
     */
    private void updatePageNumber(int position) {
        int currentPage = position + 1;
        String pageNumber = currentPage + "/" + totalPages;
        pageIndexTextView.setText(pageNumber);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The adapter's open page is closed first, because PdfRenderer will not close while a page
        // is open.
        if (pdfAdapter != null) {
            pdfAdapter.closeCurrentPage();
        }
        if (pdfRenderer != null) {
            pdfRenderer.close();
        }
    }

    private boolean isHttpUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        return url.trim().startsWith("http");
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
                // Values from 1 up are treated as percentages, so 45 becomes 0.45 and 1 becomes
                // 0.01. A value of 0 passes through unchanged.
                float fProgress = progress;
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
                // The downloaded file replaces the URL in filePath, so checkFile and printing use
                // it. An image still goes through conversion, which rewrites filePath again.
                filePath = path;
                hideWaitDialog();
                if (isImage) {
                    showPdfWithImagePath(path);
                } else {
                    showPdfWithPath(filePath);
                }
            }

            @Override
            public void onError() {
                if (isDestroyed()) {
                    return;
                }
                // Errors and cancels only close the dialog. No message is shown and no renderer is
                // made.
                hideWaitDialog();
            }

            @Override
            public void onCancel() {
                if (isDestroyed()) {
                    return;
                }
                hideWaitDialog();
            }
        };

        // The downloader is given the original URL still held in filePath, so it must be built
        // before filePath is rewritten.
        downLoader = new PdfDownLoader(this, filePath, onDownLoadListener);
    }
}
