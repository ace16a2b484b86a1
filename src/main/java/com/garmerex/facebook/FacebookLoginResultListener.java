/*
 * Receives the outcome of FacebookLoginManager.login: success, cancellation, or an error message.
 */
package com.garmerex.facebook;

public interface FacebookLoginResultListener {
    void onSuccess(FacebookLoginResult loginResult);

    void onCancel();

    void onError(String errorMsg);
}
