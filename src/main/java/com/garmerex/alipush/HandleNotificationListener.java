/*
 * Callback the notification-opened receiver calls after copying push data into MainActivity's
 * intent.
 */
package com.garmerex.alipush;

public interface HandleNotificationListener {
    void processNotification();
}
