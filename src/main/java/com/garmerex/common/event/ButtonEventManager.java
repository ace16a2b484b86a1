/*
 * Process-wide singleton that forwards back-button presses to one registered listener. A caller
 * registers first, and each later onBackButtonClicked call is handed to that listener.
 */
package com.garmerex.common.event;

import android.util.Log;

public class ButtonEventManager {
    /**
     * The holder class delays creating the instance until getInstance first runs, and JVM class
     * initialisation creates it only once.
     */
    private static class ButtonEventManagerInstance {
        static ButtonEventManager Instance = new ButtonEventManager();
    }


    public static ButtonEventManager getInstance() {
        return ButtonEventManagerInstance.Instance;
    }

    public static String TAG = "ButtonEventManager";

    private BackButtonEventListener backButtonEventListener;

    private ButtonEventManager() {}

    public void registerBackButtonEventListener(BackButtonEventListener backButtonEventListener) {
        Log.w(TAG, "-----registerBackButtonEventListener");
        // Replaces any earlier listener; passing null stops forwarding.
        this.backButtonEventListener = backButtonEventListener;
    }
    public void onBackButtonClicked() {
        Log.w(TAG, "onClickNotification");
        // With no listener, the press is only logged and dropped.
        if (backButtonEventListener != null) {
            Log.w(TAG, "onBackButtonClicked pushMessageListener != null");
            backButtonEventListener.onBackButtonClicked();
        } else {
            Log.w(TAG, "onBackButtonClicked this.data != null");
        }
    }
}
