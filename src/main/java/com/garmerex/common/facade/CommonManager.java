/*
 * Static helpers that act on the given Activity: one opens the system page of this app's details,
 * the other sends the app's task to the background.
 */
package com.garmerex.common.facade;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

public class CommonManager {

    /**
     * Opens the system's details screen for this app.
     */
    public static void openAppSysSetting(Activity activity) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // A "package:<name>" Uri tells the settings screen which app to show.
        intent.setData(Uri.fromParts("package", activity.getPackageName(), null));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
    }

    public static void moveAppToBackground(Activity activity) {
        // With true, the task is moved back even when this activity is not its root, and nothing
        // is finished.
        activity.moveTaskToBack(true);
    }
}
