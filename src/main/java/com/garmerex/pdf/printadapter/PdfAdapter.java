/*
 * Shows each page of an already opened PdfRenderer as one RecyclerView item, drawing the page into
 * a bitmap inside a zoomable PhotoView when the item is bound. Only one page is held open at a
 * time, in currentPage. Binding closes the previous page before opening the next, and the owner
 * calls closeCurrentPage before closing the renderer.
 */
package com.garmerex.pdf.printadapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.garmerex.pdf.R;
import com.github.chrisbanes.photoview.PhotoView;

public class PdfAdapter extends RecyclerView.Adapter<PdfAdapter.PdfViewHolder>{
    private PdfRenderer pdfRenderer;
    /**
     * The last page opened by onBindViewHolder. It is null until the first bind.
     */
    private PdfRenderer.Page currentPage;
    private Context context;

    public PdfAdapter(PdfRenderer pdfRenderer) {
        this.pdfRenderer = pdfRenderer;
    }

    public void setContext(Context context) {
        this.context = context;
    }
    /**
     * Reports the page last bound, not the one on screen: index 2 of 10 pages gives "3/10". It
     * needs a bind to have happened, since currentPage is null before that.
     */
    public  String getPageInfo(){
        int pageIndex = currentPage.getIndex();
        return (pageIndex + 1) + "/" + getItemCount();
    }

    @NonNull
    @Override
    public PdfAdapter.PdfViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        View itemView = inflater.inflate(R.layout.pdf_page, parent, false);
        return new PdfViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull PdfAdapter.PdfViewHolder holder, int position) {
        // PdfRenderer allows only one open page, so the previous page must be closed before
        // openPage is called.
        if (currentPage != null) {
            currentPage.close();
        }

        currentPage = pdfRenderer.openPage(position);
        // The bitmap takes the page's own width and height, one pixel per page unit, and white is
        // painted first so unfilled paper does not show through as transparent.
        Bitmap bitmap = Bitmap.createBitmap(currentPage.getWidth(), currentPage.getHeight(), Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE); // 由于紙若沒有填充顏色為白色，背景將展現出透明色背景；
        currentPage.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
        holder.photoView.setImageBitmap(bitmap);
    }

    @Override
    public int getItemCount() {
        return pdfRenderer.getPageCount();
    }

    public void closeCurrentPage() {
        if (currentPage != null) {
            currentPage.close();
        }
    }

    public class PdfViewHolder extends RecyclerView.ViewHolder {
        private PhotoView photoView;
        public PdfViewHolder(@NonNull View itemView) {
            super(itemView);
            photoView = itemView.findViewById(R.id.photo_view);
        }
    }
}
