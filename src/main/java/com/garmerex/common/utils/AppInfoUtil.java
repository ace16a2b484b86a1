/*
 * Reads this app's own PackageInfo for its version, and checks or asks for an exemption from
 * battery optimizations. Both version getters go through getPackageInfo, which turns a failed
 * lookup into null, so they fall back to "" or 0 instead of throwing.
 */
package com.garmerex.common.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.PowerManager;
import android.provider.Settings;

public class AppInfoUtil {

    /**
     * The app's versionName, or "" when the package can't be read.
     */
    public static String getAppVersionValue(Context context) {
        PackageInfo info = getPackageInfo(context);
        // A package that sets no versionName also gives "".
        return info != null && info.versionName != null ? info.versionName : "";
    }

    /**
     * The app's versionCode, or 0 when the package can't be read.
     */
    public static int getAppVersionCode(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info != null ? info.versionCode : 0;
    }

    public static boolean isIgnoringBatteryOptimizations(Context context) {
        // False when the power service is unavailable. PowerManager.isIgnoringBatteryOptimizations
        // was added in API 23.
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        return powerManager != null && powerManager.isIgnoringBatteryOptimizations(context.getPackageName());
    }

    /**
     * Asks the user, through the system dialog, to exempt the app from battery optimizations.
     */
    public static void requestIgnoreBatteryOptimizations(Activity activity) {
        try {
            Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
            // The "package:" Uri names this app in the dialog. If no activity can take the intent,
            // the failure is caught below and only printed.
            intent.setData(Uri.parse("package:" + activity.getPackageName()));
            activity.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static PackageInfo getPackageInfo(Context context) {
        try {
            // Flags 0 asks for no extra sections; versionName and versionCode are filled without
            // any flag.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return null;
    }
}
