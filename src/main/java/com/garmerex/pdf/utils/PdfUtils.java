/*
 * Turns a list of image files into a PDF, one image per page, each scaled to fit A4 inside a
 * margin of BORDER_WIDTH points and centred, and hands an existing PDF to the Android print
 * service. createPdf(Context, List) picks a timestamped name under the PDF result directory and
 * returns it, or null on failure, while the path-taking overload does the writing and throws.
 * PdfBackground is attached as a page event so each page ends with a white background under the
 * image and a white frame along its edges.
 */
package com.garmerex.pdf.utils;

import android.content.Context;
import android.print.PrintManager;

import com.garmerex.common.utils.DateUtils;
import com.garmerex.common.utils.PathUtils;
import com.garmerex.pdf.printadapter.PrintPdfAdapter;
import com.itextpdf.text.BaseColor;
import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Image;
import com.itextpdf.text.PageSize;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.PdfContentByte;
import com.itextpdf.text.pdf.PdfPageEventHelper;
import com.itextpdf.text.pdf.PdfWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

/**
 * 创建pdf相关工具
 *
 */
public class PdfUtils {

    private final static String TAG = "PdfUtils";
    private final static int BORDER_WIDTH = 10;
    private final static String SAVE_PDF_FILE_PREFIX = "pdf_";

    /**
     * Example: a timestamp T gives the result directory followed by /pdf_T.pdf.
     */
    private static String getDefaultPdfPath(Context context) {
        return PathUtils.getPDFResultDirPath(context) + "/" + String.format("%s%s.pdf", SAVE_PDF_FILE_PREFIX, DateUtils
                .getUnixTimeByCalendar());
    }

    public static String createPdf(Context context, List<String> imgPaths) {
        // A null or empty list, or any exception while writing, gives null rather than a path.
        if (imgPaths != null && !imgPaths.isEmpty()) {
            String pdfPath = getDefaultPdfPath(context);
            try {
                createPdf(pdfPath, imgPaths);
                return pdfPath;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Creates PDF
     *
     * @param pdfFilePath save path
     * @param imgPaths list of paths containing images
     * @throws IOException
     */
    public static void createPdf(String pdfFilePath, List<String> imgPaths) throws IOException {
        // Document() uses the iText default page size A4, which matches the PageSize.A4 figures
        // used below for scaling and centring.
        Document document = new Document();
        FileOutputStream out = new FileOutputStream(pdfFilePath);
        try {
            PdfWriter writer = PdfWriter.getInstance(document, out);
            writer.setPageEvent(new PdfBackground());
            document.open();
            for (int i = 0; i < imgPaths.size(); i++) {
                document.newPage();
                Image image = Image.getInstance(imgPaths.get(i));
                // With A4 at 595 by 842 points the box is 575 by 822, so the image keeps its
                // aspect ratio and at least 10 points stay clear on each side.
                image.scaleToFit(PageSize.A4.getWidth() - BORDER_WIDTH * 2, PageSize.A4.getHeight() - BORDER_WIDTH * 2);
                // Centring example: an image scaled to 575 wide sits at x = (595 - 575) / 2 = 10.
                image.setAbsolutePosition((PageSize.A4.getWidth() - image.getScaledWidth()) / 2,
                        (PageSize.A4.getHeight() - image.getScaledHeight()) / 2);
                document.add(image);
            }
        } catch (DocumentException e) {
            // The document is closed before the error is rethrown unchecked, which
            // createPdf(Context, List) still catches as an Exception.
            document.close();
            throw new RuntimeException(e);
        } catch (IOException e) {
            // An image that cannot be read leaves no half-written PDF behind.
            out.close();
            new File(pdfFilePath).delete();
            throw e;
        }
        // Closing the document writes out the finished PDF; it is reached only when every image
        // was added.
        document.close();
    }

    public static void printPdfFile(Context context, String pdfFilePath) {
        // Null attributes leave page setup to the print defaults; "scanner_print" is the job name.
        PrintManager printManager = (PrintManager) context.getSystemService(Context.PRINT_SERVICE);
        printManager.print("scanner_print", new PrintPdfAdapter(pdfFilePath), null);
    }

    private static class PdfBackground extends PdfPageEventHelper {
        @Override
        public void onEndPage(PdfWriter writer, Document document) {
            //用白色填充页面背景
            PdfContentByte cb = writer.getDirectContentUnder();
            // Fills the whole page rectangle on the layer under all content, so every page gets a
            // white background.
            Rectangle pageSize = document.getPageSize();
            cb.setColorFill(BaseColor.WHITE);
            cb.rectangle(pageSize.getLeft(), pageSize.getBottom(), pageSize.getWidth(), pageSize.getHeight());
            cb.fill();
            //填充白边参数
            PdfContentByte contentByte = writer.getDirectContent();
            // Then draws a white frame of width BORDER_WIDTH along all four page edges on the
            // layer above content, covering the margin left by the image scaling.
            Rectangle rect = document.getPageSize();
            //设置边框 默认没有四边，如果需要哪边就填充哪边
            rect.setBorder(Rectangle.LEFT | Rectangle.RIGHT | Rectangle.TOP | Rectangle.BOTTOM);
            rect.setBorderWidth(BORDER_WIDTH);
            //设置为白色
            rect.setBorderColor(BaseColor.WHITE);
            rect.setUseVariableBorders(true);
            contentByte.rectangle(rect);
        }
    }
}
