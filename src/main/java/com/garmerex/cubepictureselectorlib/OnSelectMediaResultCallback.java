package com.garmerex.cubepictureselectorlib;

/**
 * Result of a media pick: the picked files as a JSON array, or a cancellation.
 */
public interface OnSelectMediaResultCallback {
    void onResult(String resultJson);

    void onCancel();
}
