/*
 * Stand-in for system_server's ZenModeHelper, under its real name, with only what the module
 * reaches: the Zen mode, which a manual change sets and announces, and the verdict that holds a
 * notification back while Zen is on. See NotificationManagerService here.
 */
package com.android.server.notification;

import android.net.Uri;
import android.os.UserHandle;

public class ZenModeHelper {
    private final NotificationManagerService service;
    int mUser;
    private volatile int zenMode;

    ZenModeHelper(NotificationManagerService service) {
        this.service = service;
    }

    public int getZenMode() {
        return zenMode;
    }

    public void setManualZenMode(UserHandle user, int zenMode, Uri conditionId, int origin,
                                 String reason, String caller, boolean setRingerMode, int callingUid) {
        this.zenMode = zenMode;
        service.hooked(this, "dispatchOnZenModeChanged");
    }

    /** Tells Zen's listeners of a change; there are none here besides the module's hook. */
    void dispatchOnZenModeChanged() {
    }

    public boolean shouldIntercept(NotificationRecord record) {
        return zenMode != 0;
    }

    /** Zen's audio and app-op restrictions; nothing plays sound here. */
    public void applyRestrictions() {
    }
}
