/*
 * Offers one app-wide entry point for PDF work and hands each request to a single PdfPrinter it
 * owns, so the printer's download state is shared by all callers. Methods that take images accept
 * the text of a JSON array of paths and turn it into a list. Empty, blank or unparsable input is
 * reported to the listener's onError. Preview and print-by-path calls pass their arguments
 * through, changing only argument order or filling in default nulls.
 */
package com.garmerex.pdf.interfac;

import android.content.Context;
import android.text.TextUtils;

import com.garmerex.common.utils.PathUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class PdfInterface {

    /**
     * Owned for the singleton's lifetime, so the busy check in printWithPdfPath applies across
     * every caller.
     */
    private PdfPrinter pdfPrinter = new PdfPrinter();
    private PdfInterface(){

    }

    private static class PdfInterfaceInstance{
        static PdfInterface instance = new PdfInterface();
    }

    public static PdfInterface getInstance(){
        return PdfInterfaceInstance.instance;
    }

    /**
     * 设置pdf文件生成路径
     * @param pdfPath
     */
    public void setPdfResultPath(Context context , String pdfPath){
        // Stores nothing here; the path is handed to PathUtils together with the context.
        PathUtils.setPdfResultSavePath(context , pdfPath);
    }
    /**
     * 根据指定的pdf路径去打印
     * @param context
     * @param pdfPath
     */
    public void printWithPdfPath(Context context , String pdfPath, OnPdfLoadingListener listener ){
        pdfPrinter.printWithPdfPath(context , pdfPath , listener );
    }

    /**
     * 取消下载pdf
     */
    public void cancelPdfDownLoad(){
        pdfPrinter.cancelDownLoadPdf();
    }

    /**
     * 根据指定的图片路径去打印
     * @param context
     * @param listener
     */
    public void printWithPicPaths(Context context , String imagePaths  , OnPrintPdfWithPicPathsListener listener ){
        try {
            if(!TextUtils.isEmpty(imagePaths)){
                List<String> picPaths = new ArrayList<>();
                // For example, the text ["/a.jpg","/b.jpg"] yields a two-item list; malformed text
                // throws and lands in the catch, which calls onError.
                JSONArray jsonArray = new JSONArray(imagePaths);
                for(int i  = 0 ; i   < jsonArray.length() ; i++){
                    picPaths.add(jsonArray.getString(i));
                }
                // Text such as [] parses to an empty list; with a listener it is reported here,
                // otherwise PdfPrinter receives the empty list and rejects it itself.
                if(picPaths.isEmpty() && listener != null) {
                    listener.onError();
                    return;
                }
                pdfPrinter.printWithPicPaths(context , picPaths   ,listener);
            }else{
                if(listener != null){
                    listener.onError();
                }
            }
        }catch (Exception e){
            // Catches parsing errors and any exception thrown synchronously by the printer call,
            // turning both into onError.
            e.printStackTrace();
            if(listener != null){
                listener.onError();
            }
        }
    }



    /**
     * 根据指定的路径去预览pdf
     * @param context
     * @param pdfPath
     */
    public void previewPdf(Context context , String pdfPath     ){
        pdfPrinter.previewPdfFile(context , pdfPath  );
    }


    /**
     * 根据指定的路径去预览pdf
     * @param context
     * @param pdfPath
     */
    public void previewPdf(Context context ,String title ,  String pdfPath  , String desc   ){
        // This method takes the title before the path, while PdfPrinter takes the path first, so
        // the arguments are reordered here.
        pdfPrinter.previewPdfFile(context , pdfPath  ,title ,desc );
    }

    /**
     * 根据指定的路径去预览图片
     * @param context
     * @param picPath
     */
    public void previewPdfWithPic(Context context , String picPath     ){
        // Passes a null title and description, so no title extra is added.
        pdfPrinter.previewPdfWithPic(context ,null  , picPath  ,null );
    }

    /**
     * 根据指定的路径去预览图片
     * @param context
     * @param picPath
     */
    public void previewPdfWithPic(Context context  ,String title, String picPath  ,  String desc  ){
        pdfPrinter.previewPdfWithPic(context , title ,picPath  ,desc);
    }




    /**
     * 根据指定图片生成pdf
     * @param context
     * @param imagePaths
     * @param listener
     */
    public void previewPdfWithPicPaths(Context context , String imagePaths  , OnPreviewPdfWithPicPathsListener listener ){
        // Delegates with a null title, so the preview screen gets no title extra.
        previewPdfWithPicPaths(context , null , imagePaths , listener );
    }

    /**
     * 根据指定图片生成pdf
     * @param context
     * @param imagePaths
     * @param listener
     */
    public void previewPdfWithPicPaths(Context context  , String title,  String imagePaths  , OnPreviewPdfWithPicPathsListener listener ){
        try {
            if(!TextUtils.isEmpty(imagePaths)){
                List<String> picPaths = new ArrayList<>();
                JSONArray jsonArray = new JSONArray(imagePaths);
                for(int i  = 0 ; i   < jsonArray.length() ; i++){
                    picPaths.add(jsonArray.getString(i));
                }
                if(picPaths.isEmpty() && listener != null) {
                    listener.onError();
                    return;
                }
                // Same parsing and error rules as printWithPicPaths; only the final printer call
                // differs.
                pdfPrinter.previewWithPicPaths(context , title ,   picPaths   ,listener);
            }else{
                if(listener != null){
                    listener.onError();
                }
            }
        }catch (Exception e){
            e.printStackTrace();
            if(listener != null){
                listener.onError();
            }
        }
    }


    /**
     *  通过图片生成pdf
     * @param context
     * @param imagePaths
     * @param listener
     */
    public void createPdf(Context context , String imagePaths   , OnCreatePdfListener listener ){

         try {
            if(!TextUtils.isEmpty(imagePaths)){
                List<String> picPaths = new ArrayList<>();
                JSONArray jsonArray = new JSONArray(imagePaths);
                for(int i  = 0 ; i   < jsonArray.length() ; i++){
                    picPaths.add(jsonArray.getString(i));
                }
                if(picPaths.isEmpty() && listener != null) {
                    listener.onError();
                    return;
                }
                // Uses the printer's public createPdf, which leaves the output location to
                // PdfUtils rather than using the temporary path that print and preview use.
                pdfPrinter.createPdf(context ,  picPaths   ,listener);
            }else{
                if(listener != null){
                    listener.onError();
                }
            }
        }catch (Exception e){
            e.printStackTrace();
            if(listener != null){
                listener.onError();
            }
        }
    }

}
