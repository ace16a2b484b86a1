/*
 * Receives the outcome of FacebookShareManager.shareLink: success, cancellation, or error text.
 */
package com.garmerex.facebook;

public interface FacebookShareCallback {
    void onSuccess();

    void onCancel();

    void onError(String errorMsg);
}
