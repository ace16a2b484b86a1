package com.garmerex.malimalihome.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowBitmapFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.UncheckedIOException;
import java.util.Arrays;

/**
 * Stand-in for the phone's photo picker (MediaStore.ACTION_PICK_IMAGES): the user picks the
 * gallery's photos, or videos, of the kind asked, as many as the request allows, in name order.
 * The gallery is the folder that the system property "phone.gallery" names; the picked files come
 * back as content uris that read them. With no gallery, or nothing of the kind in it, the user
 * cancels.
 */
public class PhotoPickerStandIn {

    public static void answer(Activity caller, IntentForResult request) {
        String kind = request.intent.getType() == null ? "" : request.intent.getType().replace("*", "");
        File[] gallery = new File(System.getProperty("phone.gallery", "")).listFiles(file -> type(file).startsWith(kind));
        if (gallery == null || gallery.length == 0) {
            shadowOf(caller).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
            return;
        }
        Arrays.sort(gallery);
        Intent picked = new Intent();
        int max = request.intent.getIntExtra(MediaStore.EXTRA_PICK_IMAGES_MAX, 1);
        for (File file : Arrays.copyOf(gallery, Math.min(max, gallery.length))) {
            Uri uri = Uri.parse("content://media/picker/0/" + Uri.encode(file.getName()));
            shadowOf(caller.getContentResolver()).registerInputStreamSupplier(uri, () -> {
                try {
                    return new FileInputStream(file);
                } catch (FileNotFoundException e) {
                    throw new UncheckedIOException(e);
                }
            });
            // the phone's media store decodes an image of its own size
            BitmapFactory.Options size = new BitmapFactory.Options();
            size.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(file.getPath(), size);
            ShadowBitmapFactory.provideWidthAndHeightHints(uri, size.outWidth, size.outHeight);
            if (picked.getClipData() == null) {
                picked.setClipData(ClipData.newRawUri(null, uri));
            } else {
                picked.getClipData().addItem(new ClipData.Item(uri));
            }
        }
        shadowOf(caller).receiveResult(request.intent, Activity.RESULT_OK, picked);
    }

    private static String type(File file) {
        String extension = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(file).toString());
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());
        return type == null ? "?" : type;
    }
}
