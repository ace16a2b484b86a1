/*
 * Shares a URL through Facebook's share dialog and relays the outcome to a FacebookShareCallback
 * held by a soft reference. init starts the SDK once and replaces the callback manager, so it
 * should run before shareLink registers the dialog on that manager. The host activity must pass
 * its activity results to onActivityResult for the dialog callback to fire. After any outcome or
 * early failure, clearReferent drops the held callback.
 */
package com.garmerex.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;

import java.lang.ref.SoftReference;

public class FacebookShareManager {
    private static final String TAG = "FacebookShare";

    /**
     * Set before the SDK call and reset if that call throws, so a failed init can be retried.
     */
    private boolean isInit = false;
    private CallbackManager callbackManager = CallbackManager.Factory.create();

    /**
     * Held softly, so outcomes reach the caller only while the garbage collector has not cleared
     * the callback.
     */
    private SoftReference<FacebookShareCallback> shareCallback;

    private FacebookShareManager() {

    }

    private static class FacebookShareManagerInstance {
        private static final FacebookShareManager INSTANCE = new FacebookShareManager();
    }

    public static FacebookShareManager getInstance() {
        return FacebookShareManagerInstance.INSTANCE;
    }

    public void init(Context context) {
        try {
            if (!isInit) {
                isInit = true;
                FacebookSdk.sdkInitialize(context.getApplicationContext());
                // Replaces the manager created at construction; a dialog registered on the old
                // manager would no longer get results through onActivityResult.
                callbackManager = CallbackManager.Factory.create();
            }
        } catch (Exception e) {
            e.printStackTrace();
            isInit = false;
            Log.w(TAG, "FacebookSdk init fail! errorMsg: " + e.getMessage());
        }
    }

    /***
     * 分享链接到Facebook
     */
    public void shareLink(Context context, String url, FacebookShareCallback callback) {
        // A null or empty URL is an error, and nothing is shown.
        if (TextUtils.isEmpty(url)) {
            if (callback != null) {
                callback.onError("url is empty!");
            }
            return;
        }
        if (callback != null) {
            shareCallback = new SoftReference<>(callback);
        }
        // Only an Activity can host the dialog; any other context reports an error right away.
        if (context instanceof Activity) {
            // canShow checks whether a link share can be displayed; if it cannot, the caller gets
            // an error and nothing is shown.
            boolean isSupport = ShareDialog.canShow(ShareLinkContent.class);
            if (!isSupport) {
                if (shareCallback != null && shareCallback.get() != null) {
                    shareCallback.get().onError("not support shareLink!");
                }
                clearReferent();
                return;
            }
            ShareDialog shareDialog = new ShareDialog((Activity) context);
            // Each of the three outcomes notifies the callback if it is still reachable and then
            // clears it, so a stored callback is notified at most once per share.
            shareDialog.registerCallback(callbackManager, new FacebookCallback<Sharer.Result>() {
                @Override
                public void onSuccess(Sharer.Result result) {
                    Log.i(TAG, "Facebook share success!");
                    if (shareCallback != null && shareCallback.get() != null) {
                        shareCallback.get().onSuccess();
                    }
                    clearReferent();
                }

                @Override
                public void onCancel() {
                    Log.i(TAG, "Facebook share cancel!");
                    if (shareCallback != null && shareCallback.get() != null) {
                        shareCallback.get().onCancel();
                    }
                    clearReferent();
                }

                @Override
                public void onError(FacebookException e) {
                    Log.i(TAG, "Facebook share error! errorMsg:" + e.toString());
                    if (shareCallback != null && shareCallback.get() != null) {
                        shareCallback.get().onError(e.toString());
                    }
                    clearReferent();
                }
            });
            // The link is the only content; Uri.parse does not validate it, so a malformed but
            // non-empty URL still reaches the dialog.
            ShareLinkContent shareLinkContent = new ShareLinkContent.Builder()
                    .setContentUrl(Uri.parse(url))
                    .build();
            shareDialog.show(shareLinkContent);
        } else {
            if (shareCallback != null && shareCallback.get() != null) {
                shareCallback.get().onError("The context is not instanceof Activity!");
            }
            clearReferent();
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (callbackManager != null) {
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Clears and drops the reference so a later share cannot reach an earlier caller's callback.
     */
    private void clearReferent() {
        if (shareCallback != null) {
            shareCallback.clear();
            shareCallback = null;
        }
    }
}
