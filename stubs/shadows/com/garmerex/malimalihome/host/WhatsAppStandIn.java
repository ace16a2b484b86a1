package com.garmerex.malimalihome.host;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import org.robolectric.shadows.ShadowPackageManager;

/**
 * Stand-in for the WhatsApp app (com.whatsapp) on the phone: installed with a screen that takes a
 * sent text or image, so that WhatsApp shares and the system's share chooser find a target.
 */
public class WhatsAppStandIn {

    public static void install(Context context) {
        ComponentName share = new ComponentName("com.whatsapp", "com.whatsapp.Share");
        ShadowPackageManager packages = shadowOf(context.getPackageManager());
        packages.addActivityIfNotPresent(share);
        IntentFilter send = new IntentFilter(Intent.ACTION_SEND);
        send.addCategory(Intent.CATEGORY_DEFAULT);
        try {
            send.addDataType("text/plain");
            send.addDataType("image/*");
        } catch (IntentFilter.MalformedMimeTypeException e) {
            throw new IllegalStateException(e);
        }
        packages.addIntentFilterForActivity(share, send);
    }
}
