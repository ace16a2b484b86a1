/*
 * Image file helpers: base64 to file, EXIF rotation, rotating a Bitmap, writing a JPEG, and
 * publishing to the photo albums. The angle readPictureDegree returns can be passed straight to
 * rotateBitmap to turn a photo upright. The writers create missing parent directories and report
 * failure as false instead of throwing.
 */
package com.garmerex.common.utils;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;

import androidx.exifinterface.media.ExifInterface;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;

public class BitmapUtils {

    /**
     * Decodes base64 image data (a "data:...;base64," prefix is allowed) and writes the bytes to
     * path. Returns false on bad data or a failed write.
     */
    public static boolean saveBase64ToPath(String base64, String path) {
        if (base64 == null || path == null) {
            return false;
        }
        String data = base64;
        if (data.startsWith("data:") && data.contains(",")) {
            // "data:image/png;base64,AAAA" keeps only "AAAA", the text after the first comma.
            // Plain base64 has no comma, so it is left as it is.
            data = data.substring(data.indexOf(",") + 1);
        }
        try {
            // Malformed base64 throws IllegalArgumentException, which the catch below turns into
            // false.
            byte[] bytes = Base64.decode(data, Base64.DEFAULT);
            File file = new File(path);
            File parent = file.getParentFile();
            if (parent != null && !parent.exists()) {
                // The mkdirs result is not checked; a folder that can't be made shows up as the
                // FileOutputStream exception.
                parent.mkdirs();
            }
            try (OutputStream out = new FileOutputStream(file)) {
                out.write(bytes);
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * The clockwise rotation (0, 90, 180 or 270) recorded in the image's EXIF orientation.
     */
    public static int readPictureDegree(String path) {
        try {
            ExifInterface exifInterface = new ExifInterface(path);
            // An image without the tag reads as NORMAL and so gives 0.
            int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    // Mirrored and transposed orientations also land here as 0, so a flip is not
                    // reported.
                    return 0;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Returns bitmap turned clockwise by angle degrees; angle 0 returns it unchanged.
     */
    public static Bitmap rotateBitmap(int angle, Bitmap bitmap) {
        // Any multiple of 360 counts as no turn, such as 0, 360 or -720. Negative angles turn
        // counter-clockwise.
        if (bitmap == null || angle % 360 == 0) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        // For 90 or 270 the result's width and height are swapped. Filtering smooths the resampled
        // pixels.
        Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        // createBitmap can return the same object. The source is recycled only when a new bitmap
        // came back, so the returned one stays usable. Callers must use the return value, not the
        // bitmap they passed in.
        if (rotated != bitmap) {
            bitmap.recycle();
        }
        return rotated;
    }

    /**
     * Writes bitmap to path as a JPEG. Returns false when there is no bitmap or the write fails.
     */
    public static boolean saveFileFromBitmap(String path, Bitmap bitmap) {
        if (bitmap == null || path == null) {
            return false;
        }
        File file = new File(path);
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        try (OutputStream out = new FileOutputStream(file)) {
            // Quality 100. The result of compress is what this method returns.
            return bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Makes the image visible in the photo albums: copied into MediaStore's Pictures from Android
     * 10, handed to the media scanner before.
     */
    public static void syncPhotoAlbums(Context context, File file) {
        if (file == null || !file.exists()) {
            return;
        }
        // Q is API 29.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            String mimeType = URLConnection.guessContentTypeFromName(file.getName());
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.DISPLAY_NAME, file.getName());
            // "a.png" gives image/png; a name whose type can't be guessed falls back to
            // image/jpeg.
            values.put(MediaStore.Images.Media.MIME_TYPE, mimeType != null ? mimeType : "image/jpeg");
            // RELATIVE_PATH puts the copy in the shared Pictures folder.
            values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES);
            ContentResolver resolver = context.getContentResolver();
            // insert creates an empty entry whose bytes are written below; null means no entry was
            // made.
            Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            if (uri == null) {
                return;
            }
            try (InputStream in = new FileInputStream(file); OutputStream out = resolver.openOutputStream(uri)) {
                byte[] buffer = new byte[8192];
                int len;
                while ((len = in.read(buffer)) != -1) {
                    out.write(buffer, 0, len);
                }
            } catch (Exception e) {
                e.printStackTrace();
                // If the copy fails, the entry is removed so no empty or partial picture stays in
                // the album.
                resolver.delete(uri, null, null);
            }
        } else {
            // Before Q the file is indexed where it lies, with no copy; no completion callback is
            // given.
            MediaScannerConnection.scanFile(context, new String[]{file.getAbsolutePath()}, null, null);
        }
    }
}
