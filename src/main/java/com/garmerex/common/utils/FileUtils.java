/*
 * Recursive delete and copy of File trees, plus the app's root directory that PathUtils builds its
 * paths on. Both recursive methods deal with each child before finishing the directory itself.
 */
package com.garmerex.common.utils;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtils {

    /**
     * Deletes a file, or a directory with everything in it.
     */
    public static boolean delFile(File file) {
        // False for null or a path that does not exist.
        if (file == null || !file.exists()) {
            return false;
        }
        if (file.isDirectory()) {
            // listFiles gives null when the directory can't be read; it is then deleted as if
            // empty.
            File[] files = file.listFiles();
            if (files != null) {
                for (File item : files) {
                    // Child results are ignored. If any child survives, deleting the non-empty
                    // directory fails, and that false is what the caller sees.
                    delFile(item);
                }
            }
        }
        return file.delete();
    }

    /**
     * Copies a file, or a directory tree, to newPath. Missing parent directories are created.
     */
    public static void copyFileOrFolder(String oldPath, String newPath) throws IOException {
        File oldFile = new File(oldPath);
        File newFile = new File(newPath);
        if (!oldFile.exists()) {
            throw new IOException("the file is not exists: " + oldPath);
        }
        if (oldFile.isDirectory()) {
            // An existing target directory is merged into, and files with the same names are
            // overwritten. Failing to create a missing one throws.
            if (!newFile.exists() && !newFile.mkdirs()) {
                throw new IOException("create dir is fail: " + newPath);
            }
            File[] files = oldFile.listFiles();
            if (files != null) {
                for (File item : files) {
                    // Each child keeps its name under newFile, so the copied tree mirrors the
                    // source.
                    copyFileOrFolder(item.getAbsolutePath(), new File(newFile, item.getName()).getAbsolutePath());
                }
            }
            return;
        }
        File parent = newFile.getParentFile();
        if (parent != null && !parent.exists()) {
            // The mkdirs result is not checked; a failure shows up as FileNotFoundException from
            // the output stream.
            parent.mkdirs();
        }
        // An existing target file is truncated before writing.
        try (InputStream in = new FileInputStream(oldFile); OutputStream out = new FileOutputStream(newFile)) {
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
        }
    }

    /**
     * The app's root directory: the parent of its (external if mounted, else internal) files dir.
     */
    public static String getAppRootDirPath(Context context) {
        File filesDir = null;
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            // Usually .../Android/data/<package>/files, so the root returned is
            // .../Android/data/<package>.
            filesDir = context.getExternalFilesDir(null);
        }
        if (filesDir == null) {
            // Internal fallback; its parent is the app's private data directory.
            filesDir = context.getFilesDir();
        }
        if (!filesDir.exists()) {
            filesDir.mkdirs();
        }
        // The files dir is created, but only its parent path is returned.
        return filesDir.getParent();
    }

    public static boolean isFileExists(String path) {
        // isEmpty covers both null and "".
        if (TextUtils.isEmpty(path)) {
            return false;
        }
        return new File(path).exists();
    }
}
