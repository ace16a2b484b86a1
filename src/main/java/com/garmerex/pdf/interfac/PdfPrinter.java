/*
 * Turns PDF paths or lists of image paths into printed or previewed PDFs. Remote paths are
 * downloaded through PdfDownLoader. isLoading and pdfDownLoader are shared so that only one
 * download runs and cancelDownLoadPdf can reach it. Local paths are checked for existence first.
 * Image lists are rendered to a PDF on an IO thread, and results are delivered on the main thread.
 * Print or preview starts only after the caller's listener has heard of success, and previews open
 * PdfPreviewActivity with the path and optional title and description as extras.
 */
package com.garmerex.pdf.interfac;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.garmerex.common.common.ObserverAdapter;
import com.garmerex.common.utils.DateUtils;
import com.garmerex.common.utils.PathUtils;
import com.garmerex.pdf.ui.PdfPreviewActivity;
import com.garmerex.pdf.utils.FileDownLoader;
import com.garmerex.pdf.utils.PdfDownLoader;
import com.garmerex.pdf.utils.PdfUtils;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.List;

public class PdfPrinter {

    /**
     * Non-null only while a download started by printWithPdfPath is running; onComplete, onError,
     * onCancel and cancelDownLoadPdf clear it.
     */
    private PdfDownLoader pdfDownLoader;
    /**
     * Busy flag that makes printWithPdfPath reject any new path while a download runs; only the
     * downloader's finishing callbacks clear it.
     */
    private boolean isLoading;

    public PdfPrinter(){

    }




    /**
     * 根据指定的路径打印
     * @param context
     * @param pdfPath
     */
    public void printWithPdfPath(final Context context , String pdfPath, final OnPdfLoadingListener listener ){
        // A blank path or a download already in progress is reported as an error without touching
        // the current download.
        if(TextUtils.isEmpty(pdfPath) || isLoading){
            if(listener != null){
                listener.onError();
            }
            return;
        }
        if(isHttpUrl(pdfPath)){  //http路径

            isLoading = true;
            pdfDownLoader = new PdfDownLoader(context, pdfPath, new FileDownLoader.OnDownLoadListener() {
                @Override
                public void onLoading(int progress) {
                    if(listener != null){
                        listener.onLoading(progress);
                    }
                }

                @Override
                public void onComplete(String downloadedPath) {
                    isLoading = false;
                    pdfDownLoader = null;
                    if(listener != null){
                        listener.onComplete(downloadedPath);
                    }
                    // The caller hears onComplete before printing begins, and the download state
                    // is already cleared, so a new request is accepted from here on.
                    printPdfFile(context , downloadedPath);
                }

                @Override
                public void onError() {
                    pdfDownLoader = null;
                    isLoading = false;
                    if(listener != null){
                        listener.onError();
                    }
                }

                @Override
                public void onCancel() {
                    pdfDownLoader = null;
                    isLoading = false;
                    // A cancellation reaches the caller as a plain error, since
                    // OnPdfLoadingListener has no cancel callback.
                    if(listener != null){
                        listener.onError();
                    }
                }
            });
            pdfDownLoader.startDownLoad();
        }else{//本地路径
            // Local files are not downloaded and leave the busy state untouched; a path that does
            // not exist is reported as an error.
            if(checkFile(pdfPath)){
                if(listener != null){
                    listener.onComplete(pdfPath);
                }
                printPdfFile(context , pdfPath);
            }else{
                if(listener != null){
                    listener.onError();
                }
            }

        }
    }

    /**
     * 取消下载pdf
     */
    public void cancelDownLoadPdf(){
        // Only the reference is cleared here; isLoading is reset when the downloader's onCancel or
        // onError runs.
        if(pdfDownLoader != null){
            pdfDownLoader.cancelDownLoad();
            pdfDownLoader = null;
        }
    }

    /**
     * 根据指定图片生成pdf  并打印
     * @param context
     * @param listener
     */
    public void printWithPicPaths(Context context , List<String> imagePaths  , final OnPrintPdfWithPicPathsListener listener ){
        if(imagePaths == null || imagePaths.isEmpty()){
            if(listener != null){
                listener.onError();
            }
            return;
        }
        // Writes to a fresh temporary path so that the file can be printed right after it is
        // built.
        createPdf(context , imagePaths   ,  getPdfTmpPath(context )  ,new OnCreatePdfListener() {
            @Override
            public void onComplete( String pdfPath) {
                if(listener != null){
                    listener.onComplete();
                }
                // Runs on the main thread, because createPdf observes its result there.
                printPdfFile(context , pdfPath);
            }

            @Override
            public void onError() {
                if(listener != null){
                    listener.onError();
                }
            }
        });
    }


    /**
     * 根据指定图片生成pdf 并预览
     */
    public void previewWithPicPaths(Context context , List<String> imagePaths  , final OnPreviewPdfWithPicPathsListener listener ){
        previewWithPicPaths(context , null , imagePaths  ,listener);
    }

    /**
     * 根据指定图片生成pdf 并预览
     */
    public void previewWithPicPaths(final Context context ,  final String title, List<String> imagePaths  , final OnPreviewPdfWithPicPathsListener listener ){
        if(imagePaths == null || imagePaths.isEmpty()){
            if(listener != null){
                listener.onError();
            }
            return;
        }
        createPdf(context , imagePaths   ,getPdfTmpPath(context ) ,new OnCreatePdfListener() {
            @Override
            public void onComplete(String pdfPath) {
                if(listener != null){
                    listener.onComplete();
                }
                previewPdfFile(context , pdfPath , title ,null );
            }

            @Override
            public void onError() {
                if(listener != null){
                    listener.onError();
                }
            }
        });
    }



    /**
     *  通过图片生成pdf
     * @param context
     * @param imagePaths
     * @param listener
     */
    public void createPdf(Context context , List<String> imagePaths  , OnCreatePdfListener listener ){
        // A null save path makes the private overload let PdfUtils choose the file and return its
        // path.
        createPdf(context , imagePaths ,null , listener );
    }


    /**
     *  通过图片生成pdf
     * @param context
     * @param imagePaths
     * @param savePath
     * @param listener
     */
    private void createPdf(final Context context , final List<String> imagePaths , final String savePath ,  final OnCreatePdfListener listener ){
        // Building runs on the IO scheduler and results are observed on the main thread, so
        // listeners may touch the UI; the subscription is not kept, so the work cannot be
        // cancelled from here.
        Observable.create(new ObservableOnSubscribe<String>() {
            @Override
            public void subscribe(ObservableEmitter<String> emitter) throws Exception {
                String pdfPath ;
                // With savePath empty, PdfUtils.createPdf(context, images) supplies the path; with
                // savePath set, the file is written there and savePath itself is emitted.
                if(TextUtils.isEmpty(savePath)){
                    pdfPath = PdfUtils.createPdf(context , imagePaths);
                }else{
                    PdfUtils.createPdf(savePath , imagePaths);
                    pdfPath = savePath;
                }
                // An empty result is turned into an exception so that it reaches onError rather
                // than onNext.
                if(TextUtils.isEmpty(pdfPath)){
                    throw new Exception();
                }
                emitter.onNext(pdfPath);
                emitter.onComplete();
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new ObserverAdapter<String>(){
            @Override
            public void onNext(String pdfPath) {
                super.onNext(pdfPath);
                if(listener != null){
                    listener.onComplete(pdfPath);
                }
            }

            @Override
            public void onError(Throwable t) {
                // Any exception thrown while building, including the one for an empty path, ends
                // here as a bare onError.
                super.onError(t);
                if(listener != null){
                    listener.onError();
                }
            }
        });
    }


    /**
     * 预览pdf
     * @param context
     * @param pdfPath
     */
    public void previewPdfFile(Context context , String pdfPath     ){
        previewPdfFile(context , pdfPath  , null ,null );
    }



    /**
     * 预览pdf
     * @param context
     * @param pdfPath
     */
    public void previewPdfFile(Context context , String pdfPath , String title  ,  String desc  ){
        // A blank path returns silently, since this method has no listener to report to.
        if(TextUtils.isEmpty(pdfPath)){
            return;
        }
        Intent intent = new Intent(context , PdfPreviewActivity.class);
        intent.putExtra(PdfPreviewActivity.EXTRA_PDF_PATH , pdfPath);
        // Title and description extras are added only when non-empty, so the activity finds them
        // absent rather than blank.
        if(!TextUtils.isEmpty(title)){
            intent.putExtra(PdfPreviewActivity.EXTRA_TITLE , title);
        }
        if(!TextUtils.isEmpty(desc)){
            intent.putExtra(PdfPreviewActivity.EXTRA_DESC , desc);
        }
        context.startActivity(intent);
    }


    /**
     * 预览pdf
     * @param context
     * @param picPath
     */
    public void previewPdfWithPic(Context context , String picPath     ){
        previewPdfWithPic(context , null , picPath  , null );
    }

    /**
     * 预览pdf
     * @param context
     * @param picPath
     */
    public void previewPdfWithPic(Context context ,  String title , String picPath   , String desc    ){
        if(TextUtils.isEmpty(picPath)){
            return;
        }
        Intent intent = new Intent(context , PdfPreviewActivity.class);
        // The image path is sent under the same key as a PDF path and marked by EXTRA_IS_IMAGE set
        // to true.
        intent.putExtra(PdfPreviewActivity.EXTRA_PDF_PATH , picPath);
        intent.putExtra(PdfPreviewActivity.EXTRA_IS_IMAGE , true);
        // Unlike the title, the description is put even when it is null or empty.
        intent.putExtra(PdfPreviewActivity.EXTRA_DESC , desc);
        if(!TextUtils.isEmpty(title)){
            intent.putExtra(PdfPreviewActivity.EXTRA_TITLE , title);
        }
        context.startActivity(intent);
    }



    private void printPdfFile(Context context, String pdfPath) {
        PdfUtils.printPdfFile(context , pdfPath);
    }

    private boolean checkFile(String pdfPath) {
        if(TextUtils.isEmpty(pdfPath)){
            return false;
        }
        File file = new File(pdfPath);
        // Only existence is checked; the file is not opened or verified as a PDF.
        return file.exists();
    }


    private boolean isHttpUrl(String pdfPath){
        if(TextUtils.isEmpty(pdfPath)){
            return false;
        }
        // Any path whose trimmed text begins with those four letters, https included, counts as a
        // URL; the downloader receives the untrimmed path.
        return pdfPath.trim().startsWith("http");
    }

    /**
     * 生成pdf地址  用于生成之后直接预览或者打印
     * @param context
     * @return
     */
    private static String getPdfTmpPath(Context context){
        // Each call names the file pdf_tmp_T.pdf inside the PDF temp directory, where T is the
        // value DateUtils returns at that moment.
        return PathUtils.getPdfTmpDirPath(context) + "/" + String.format("pdf_tmp_%s.pdf"   ,  DateUtils.getUnixTimeByCalendar() );
    }


}
