package com.garmerex.whatsappshare;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Sends an image or a link to WhatsApp with a send intent limited to WhatsApp's package. A local
 * image (path, file:// url) is handed over through the app's FileProvider, an http(s) image is
 * downloaded to the cache first, and a content:// url is passed on as it is.
 */
public class WhatsAppShareManager {
    /**
     * Log tag for every warning in this class; it is public and not final, so other code may read
     * or reassign it.
     */
    public static String TAG = "WhatsAppShareManager";
    public static final String WHATSAPP_PACKAGE = "com.whatsapp";

    public static void shareImage(Activity activity, String url) {
        if (TextUtils.isEmpty(url)) {
            Log.w(TAG, "shareImage: empty url");
            Toast.makeText(activity, "分享的图片为空", Toast.LENGTH_SHORT).show();
            return;
        }
        // The network fetch cannot run on the main thread, so it goes to a plain new thread;
        // runOnUiThread brings both the toast and startActivity back to the main thread.
        if (url.startsWith("http://") || url.startsWith("https://")) {
            new Thread(() -> {
                File file = download(activity, url);
                activity.runOnUiThread(() -> {
                    // download returns null on any exception, so a failed fetch shows a toast and
                    // nothing is sent.
                    if (file == null) {
                        Toast.makeText(activity, "图片下载失败", Toast.LENGTH_SHORT).show();
                    } else {
                        sendImage(activity, getFileUri(activity, file));
                    }
                });
            }).start();
        } else if (url.startsWith("content://")) {
            // The uri is passed on unchanged; the receiving app's right to read it comes from the
            // read-grant flag added in sendImage.
            sendImage(activity, Uri.parse(url));
        } else {
            String path = url.startsWith("file://") ? Uri.parse(url).getPath() : url;
            sendImage(activity, getFileUri(activity, new File(path)));
        }
    }

    public static void shareLink(Activity activity, String url) {
        if (TextUtils.isEmpty(url)) {
            Log.w(TAG, "shareLink: empty url");
            Toast.makeText(activity, "分享的链接为空", Toast.LENGTH_SHORT).show();
            return;
        }
        // A link goes as plain text in EXTRA_TEXT, and the receiving app decides how to show it.
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, url);
        startWhatsApp(activity, intent);
    }

    private static void sendImage(Activity activity, Uri uri) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("image/*");
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        // Without this grant, WhatsApp could not open the FileProvider uri, because the file
        // belongs to this app.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startWhatsApp(activity, intent);
    }

    private static void startWhatsApp(Activity activity, Intent intent) {
        // Pinning the package skips the chooser; if WhatsApp is absent, startActivity throws
        // ActivityNotFoundException, which is caught below.
        intent.setPackage(WHATSAPP_PACKAGE);
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.w(TAG, "WhatsApp is not installed", e);
            Toast.makeText(activity, "未安装WhatsApp", Toast.LENGTH_SHORT).show();
        }
    }

    private static Uri getFileUri(Activity activity, File file) {
        // The authority must equal the one the provider is declared with: the package name plus
        // ".whatsappshare.fileprovider", for example "com.example.app.whatsappshare.fileprovider".
        return FileProvider.getUriForFile(activity, activity.getPackageName() + ".whatsappshare.fileprovider", file);
    }

    private static File download(Activity activity, String url) {
        // Downloads go under cache/whatsappshare, and getFileUri only succeeds if the provider
        // shares that folder; mkdirs does nothing if the folder already exists.
        File dir = new File(activity.getCacheDir(), "whatsappshare");
        dir.mkdirs();
        String name = Uri.parse(url).getLastPathSegment();
        File file = new File(dir, TextUtils.isEmpty(name) ? "image" : name);
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            // Both streams close before the finally disconnects. For an HTTP status of 400 or
            // above, getInputStream throws, which the catch turns into null.
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                int len;
                while ((len = in.read(buffer)) != -1) {
                    out.write(buffer, 0, len);
                }
            } finally {
                connection.disconnect();
            }
            return file;
        } catch (Exception e) {
            Log.w(TAG, "download failed: " + url, e);
            return null;
        }
    }
}
