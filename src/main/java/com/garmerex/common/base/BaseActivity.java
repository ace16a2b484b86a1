/*
 * Gives every screen a shared setup: it applies the common theme, draws the window edge to edge
 * under a transparent status bar, and pads the content root down by the status bar height.
 * onCreate then runs the subclass hooks in a fixed order: first the layout id, then initVariables,
 * then initViews, after the helper is ready. Toasts, wait dialogs, screen starts and keyboard
 * hiding are all handed to a SimpleBehavior built on this activity, which is dropped again in
 * onDestroy.
 */
package com.garmerex.common.base;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import com.garmerex.common.R;
import com.kongzue.dialogx.dialogs.WaitDialog;

public abstract class BaseActivity extends AppCompatActivity implements BaseBehavior, View.OnClickListener {

    /**
     * Helper that does the real work for every BaseBehavior method here. It is null after
     * onDestroy, so those methods must not be called from then on.
     */
    protected BaseBehavior behavior;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate and setContentView so the inflated layout picks
        // up its attributes.
        setTheme(R.style.common_common_theme);
        // 设置透明状态栏和沉浸式效果
        setupStatusBar();
        super.onCreate(savedInstanceState);
        setContentView(getContentViewId());

        // Built after the layout and before the init hooks, so subclasses can already show toasts
        // or dialogs from initVariables and initViews.
        behavior = new BaseBehavior.SimpleBehavior(this);
        
        // 应用状态栏 padding
        applyStatusBarPadding();
        initVariables();
        initViews();
    }
    
    /**
     * 设置透明状态栏
     */
    private void setupStatusBar() {
        // 让内容延伸到状态栏区域
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        
        // 设置状态栏颜色为透明
        getWindow().setStatusBarColor(Color.TRANSPARENT);
    }
    
    /**
     * 应用状态栏高度的 padding，避免内容被状态栏遮挡
     */
    private void applyStatusBarPadding() {
        View contentView = findViewById(android.R.id.content);
        if (contentView != null) {
            // Each inset pass rewrites only the top padding, so repeated passes do not add up. For
            // a 72 px status bar the content top padding becomes exactly 72, while left, right and
            // bottom keep their current values.
            ViewCompat.setOnApplyWindowInsetsListener(contentView, (view, insets) -> {
                int statusBarHeight = insets.getInsets(WindowInsetsCompat.Type.statusBars()).top;
                view.setPadding(view.getPaddingLeft(), statusBarHeight, view.getPaddingRight(), view.getPaddingBottom());
                // Returning CONSUMED stops the insets from reaching child views, so nested layouts
                // will not pad for the status bar a second time.
                return WindowInsetsCompat.CONSUMED;
            });
        }
    }

    protected abstract void initVariables();

    protected abstract void initViews();

    protected abstract int getContentViewId();

    @Override
    protected void onDestroy() {
        if (behavior != null) {
            behavior = null;
        }
        super.onDestroy();
    }

    @Override
    public void showToast(int resId) {
        behavior.showToast(resId);
    }

    @Override
    public void showToast(String msg) {
        behavior.showToast(msg);
    }

    @Override
    public void showWaitDialog() {
        behavior.showWaitDialog();
    }

    @Override
    public void showWaitDialog(int resId) {
        behavior.showWaitDialog(resId);
    }

    @Override
    public void showWaitDialog(String msg) {
        behavior.showWaitDialog(msg);
    }

    @Override
    public void hideWaitDialog() {
        behavior.hideWaitDialog();
    }

    public WaitDialog getWaitDialog(){
        return WaitDialog.getInstance();
    }

    @Override
    public void startActivity(Class<?> clazz) {
        behavior.startActivity(clazz);
    }

    @Override
    public void startActivity(Class<?> clazz, Bundle bundle) {
        behavior.startActivity(clazz, bundle);
    }

    @Override
    public void startActivityForResult(Class<?> clazz, int requestCode) {
        behavior.startActivityForResult(clazz, requestCode);
    }

    @Override
    public void startActivityForResult(Class<?> clazz, int requestCode, Bundle bundle) {
        behavior.startActivityForResult(clazz, requestCode, bundle);
    }


    @Override
    public void hideKeyboard() {
        behavior.hideKeyboard();
    }
}
