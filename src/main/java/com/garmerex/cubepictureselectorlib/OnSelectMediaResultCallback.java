package com.garmerex.cubepictureselectorlib;

/**
 * Result of a media pick: one image path, or a cancellation.
 */
public interface OnSelectMediaResultCallback {
    void onResult(String imagePath);

    void onCancel();
}
