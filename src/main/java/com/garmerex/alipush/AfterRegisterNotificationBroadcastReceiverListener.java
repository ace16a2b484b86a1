/*
 * Callback fired once, right after MainActivity registers its notification-opened receiver.
 */
package com.garmerex.alipush;

public interface AfterRegisterNotificationBroadcastReceiverListener {
    void registered();
}
