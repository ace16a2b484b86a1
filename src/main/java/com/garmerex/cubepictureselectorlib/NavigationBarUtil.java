/*
 * Adjusts an activity's system bars. On devices at or above the edge-to-edge API level it pads the
 * content view by the system bar insets. Separately, it sets the status and navigation bar colors
 * and turns their light-appearance flags on or off on the decor view. One shared instance is
 * created lazily by getInstance, and the setup methods only call the color and light-mode setters
 * in order, status bar first.
 */
package com.garmerex.cubepictureselectorlib;

import android.app.Activity;
import android.graphics.Insets;
import android.os.Build;
import android.view.View;

import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

public class NavigationBarUtil {

    public static final int SUPPORT_EDGE_TO_EDGE_VERSION = Build.VERSION_CODES.VANILLA_ICE_CREAM;

    /**
     * Evaluated once when the class loads; below Android 15 (API 35), applyNavigationBarPadding
     * does nothing.
     */
    public static final boolean isEdgeToEdgeSupported = Build.VERSION.SDK_INT >= SUPPORT_EDGE_TO_EDGE_VERSION;

    private static NavigationBarUtil instance;

    public static NavigationBarUtil getInstance() {
        if (instance == null) {
            instance = new NavigationBarUtil();
        }
        return instance;
    }

    /**
     * 设置导航栏的边距
     *
     * @param activity 当前的activity
     */
    public void applyNavigationBarPadding(Activity activity) {
        // Targets android.R.id.content, the frame that holds the activity's layout; if it is not
        // found, no listener is registered.
        if (isEdgeToEdgeSupported) {
            View view = activity.getWindow().getDecorView().findViewById(android.R.id.content);
            if (view != null) {
                applyNavigationBarInsets(view);
            }
        }
    }

    /**
     * 设置导航栏的边距
     *
     * @param view view
     */
    public void applyNavigationBarInsets(View view) {
        // 记录初始 Padding
        int paddingTop = view.getPaddingTop();
        int paddingBottom = view.getPaddingBottom();
        // The listener can run many times, so it adds the insets to the captured original padding
        // instead of the current one: with a bottom padding of 8 and an inset of 48, each pass
        // sets 56 rather than 56 and then 104. Left and right padding are read fresh each time and
        // left unchanged.
        ViewCompat.setOnApplyWindowInsetsListener(view, new OnApplyWindowInsetsListener() {
            @Override
            public WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets) {
                Insets platformInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars()).toPlatformInsets();
                v.setPadding(v.getPaddingLeft(), paddingTop + platformInsets.top, v.getPaddingRight(),
                        (paddingBottom + platformInsets.bottom));

                // The insets are returned unconsumed, so child views still receive them.
                return insets;
            }
        });
    }


    public void setNavigationBarColor(Activity activity, int color) {
        activity.getWindow().setNavigationBarColor(color);
    }

    public void setNavigationBarLightMode(Activity activity, boolean lightMode) {
        View decorView = activity.getWindow().getDecorView();
        // Only the light-bar bit is set or cleared; every other visibility flag already on the
        // decor view is kept.
        int flags = decorView.getSystemUiVisibility();

        if (lightMode) {
            flags |= View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
        } else {
            flags &= ~View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
        }

        decorView.setSystemUiVisibility(flags);
    }

    public void setStatusBarColor(Activity activity, int color) {
        activity.getWindow().setStatusBarColor(color);
    }

    public void setStatusBarLightMode(Activity activity, boolean lightMode) {
        View decorView = activity.getWindow().getDecorView();
        int flags = decorView.getSystemUiVisibility();

        if (lightMode) {
            flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        } else {
            flags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        }

        decorView.setSystemUiVisibility(flags);
    }

    public void setupStatusBar(Activity activity, int statusBarColor, boolean isLightStatusBar) {
        setStatusBarColor(activity, statusBarColor);
        setStatusBarLightMode(activity, isLightStatusBar);
    }

    public void setupNavigationBar(Activity activity, int navigationBarColor, boolean isLightNavigationBar) {
        setNavigationBarColor(activity, navigationBarColor);
        setNavigationBarLightMode(activity, isLightNavigationBar);
    }

    public void setupSystemBars(
            Activity activity,
            int statusBarColor,
            boolean isLightStatusBar,
            int navigationBarColor,
            boolean isLightNavigationBar
    ) {
        // Each bar gets its color first and its light flag second.
        setupStatusBar(activity, statusBarColor, isLightStatusBar);
        setupNavigationBar(activity, navigationBarColor, isLightNavigationBar);
    }


}
