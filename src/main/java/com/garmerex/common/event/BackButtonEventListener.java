/*
 * Callback contract for a back-button press, relayed through ButtonEventManager.
 */
package com.garmerex.common.event;

public interface BackButtonEventListener {
    public void onBackButtonClicked();
}
