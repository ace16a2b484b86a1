package com.garmerex.common.utils;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;

import java.io.File;

/**
 * Directories the app writes to. Every directory handed out is created first.
 */
public class PathUtils {
    private static final String SELECT_DIR = "select";
    private static final String DOWN_PDF_DIR = "download/pdf";
    private static final String DOWN_IMG_DIR = "download/img";
    private static final String PDF_RESULT_DIR = "pdf";
    private static final String PDF_TMP_DIR = "pdf_tmp";

    private static String downLoadPath;
    private static String pdfResultPath;

    /**
     * The download dir set by setDownLoadPath, else the public Download directory.
     */
    public static String getDownLoadDirPath() {
        String path = downLoadPath;
        if (TextUtils.isEmpty(path)) {
            path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
        }
        return makeDir(path);
    }

    /**
     * An absolute path is used as it is; a relative one is taken under the app's root dir.
     */
    public static void setDownLoadPath(Context context, String path) {
        downLoadPath = resolveDir(context, path);
    }

    public static String getAppDirPath(Context context, String dirName) {
        StringBuilder pathBuilder = new StringBuilder(FileUtils.getAppRootDirPath(context));
        if (!TextUtils.isEmpty(dirName)) {
            if (!dirName.startsWith("/")) {
                pathBuilder.append("/");
            }
            pathBuilder.append(dirName);
        }
        return makeDir(pathBuilder.toString());
    }

    public static String getSelectPicAndVideoDirPath(Context context) {
        return getAppDirPath(context, SELECT_DIR);
    }

    /**
     * A new file path for a downloaded PDF.
     */
    public static String getDownPDFPath(Context context) {
        return getAppDirPath(context, DOWN_PDF_DIR) + "/" + DateUtils.getUnixTimeByCalendar() + ".pdf";
    }

    /**
     * A new file path for a downloaded image.
     */
    public static String getDownImgPath(Context context) {
        return getAppDirPath(context, DOWN_IMG_DIR) + "/" + DateUtils.getUnixTimeByCalendar() + ".jpg";
    }

    /**
     * The dir set by setPdfResultSavePath, else a dir under the app's root dir.
     */
    public static String getPDFResultDirPath(Context context) {
        if (!TextUtils.isEmpty(pdfResultPath)) {
            return makeDir(pdfResultPath);
        }
        return getAppDirPath(context, PDF_RESULT_DIR);
    }

    public static void setPdfResultSavePath(Context context, String path) {
        pdfResultPath = resolveDir(context, path);
    }

    public static String getPdfTmpDirPath(Context context) {
        return getAppDirPath(context, PDF_TMP_DIR);
    }

    private static String resolveDir(Context context, String path) {
        if (TextUtils.isEmpty(path)) {
            return null;
        }
        if (new File(path).isAbsolute()) {
            return makeDir(path);
        }
        return getAppDirPath(context, path);
    }

    private static String makeDir(String path) {
        File dir = new File(path);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return path;
    }
}
