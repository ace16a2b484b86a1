// Stands for MNImageBrowser (com.maning.imagebrowserlibrary), an image browser library that no
// registry serves: a full-screen pager of the images, each loaded through the given ImageEngine,
// with the caller's shade view on top and page changes reported.
package com.maning.imagebrowserlibrary;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.maning.imagebrowserlibrary.listeners.OnPageChangeListener;

import java.util.ArrayList;

public class MNImageBrowser {
    /** The image list of the browser that is open, empty once it is closed. */
    private static ArrayList<String> openImageList = new ArrayList<>();

    private final Context context;
    private int currentPosition;
    private ImageEngine imageEngine;
    private ArrayList<String> imageList = new ArrayList<>();
    private View customShadeView;
    private OnPageChangeListener onPageChangeListener;

    private MNImageBrowser(Context context) {
        this.context = context;
    }

    public static MNImageBrowser with(Context context) {
        return new MNImageBrowser(context);
    }

    public MNImageBrowser setCurrentPosition(int currentPosition) {
        this.currentPosition = currentPosition;
        return this;
    }

    public MNImageBrowser setImageEngine(ImageEngine imageEngine) {
        this.imageEngine = imageEngine;
        return this;
    }

    public MNImageBrowser setImageList(ArrayList<String> imageList) {
        this.imageList = imageList;
        return this;
    }

    public MNImageBrowser setCustomShadeView(View customShadeView) {
        this.customShadeView = customShadeView;
        return this;
    }

    public MNImageBrowser setOnPageChangeListener(OnPageChangeListener onPageChangeListener) {
        this.onPageChangeListener = onPageChangeListener;
        return this;
    }

    public static ArrayList<String> getImageList() {
        return openImageList;
    }

    public void show() {
        final ArrayList<String> images = imageList;
        ViewPager pager = new ViewPager(context);
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return images.size();
            }

            @Override
            public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
                return view == object;
            }

            @NonNull
            @Override
            public Object instantiateItem(@NonNull ViewGroup container, int position) {
                FrameLayout page = new FrameLayout(context);
                // This is a plain ImageView, so pages cannot be pinch-zoomed the way they can in
                // the library's browser, which shows each image in a zoomable view.
                ImageView imageView = new ImageView(context);
                ProgressBar progressBar = new ProgressBar(context);
                page.addView(imageView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                page.addView(progressBar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
                imageEngine.loadImage(context, images.get(position), imageView, progressBar, null);
                container.addView(page);
                return page;
            }

            @Override
            public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
                container.removeView((View) object);
            }
        });
        pager.setCurrentItem(currentPosition, false);
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                if (onPageChangeListener != null) onPageChangeListener.onPageSelected(position);
            }
        });

        FrameLayout root = new FrameLayout(context);
        root.setBackgroundColor(Color.BLACK);
        root.addView(pager, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        if (customShadeView != null) {
            root.addView(customShadeView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }

        // The library opens the browser in an Activity of its own; here a full-screen Dialog on
        // the given context holds the pager.
        Dialog dialog = new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        dialog.setContentView(root);
        dialog.setOnDismissListener(d -> {
            if (openImageList == images) openImageList = new ArrayList<>();
        });
        openImageList = images;
        dialog.show();
        // The first page is reported too, so the shade view's indicator starts filled.
        if (onPageChangeListener != null) onPageChangeListener.onPageSelected(currentPosition);
    }
}
