/*
 * Stand-in for system_server's NotificationRecord, under its real name: one posted notification
 * and the service's state for it that the module reads or sets. See NotificationManagerService here.
 */
package com.android.server.notification;

import android.service.notification.StatusBarNotification;

public final class NotificationRecord {
    private final StatusBarNotification sbn;
    private boolean intercepted;
    int suppressedVisualEffects;
    boolean postSilently;

    public NotificationRecord(StatusBarNotification sbn) {
        this.sbn = sbn;
    }

    public StatusBarNotification getSbn() {
        return sbn;
    }

    public boolean isIntercepted() {
        return intercepted;
    }

    public void setIntercepted(boolean intercepted) {
        this.intercepted = intercepted;
    }

    public void setSuppressedVisualEffects(int effects) {
        suppressedVisualEffects = effects;
    }

    public void setPostSilently(boolean postSilently) {
        this.postSilently = postSilently;
    }

    public void setOverrideGroupKey(String overrideGroupKey) {
        sbn.setOverrideGroupKey(overrideGroupKey);
    }
}
