/*
 * Stand-in for system_server's NotificationRecord, under its real name: one posted notification.
 * See NotificationManagerService here.
 */
package com.android.server.notification;

import android.service.notification.StatusBarNotification;

public final class NotificationRecord {
    private final StatusBarNotification sbn;

    public NotificationRecord(StatusBarNotification sbn) {
        this.sbn = sbn;
    }

    public StatusBarNotification getSbn() {
        return sbn;
    }
}
