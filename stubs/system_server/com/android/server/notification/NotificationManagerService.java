/*
 * Stand-in for system_server's NotificationManagerService, under its real name, with only what the
 * module reaches: the active notifications (a list and a map by key, under mNotificationLock) and
 * the listeners. Its caller posts and removes notifications the way the service does. Built into
 * target/system-server and loaded through standin.SystemServerClassLoader, since Robolectric's
 * sandbox holds Android's own class of this name.
 */
package com.android.server.notification;

import android.content.Context;
import android.service.notification.NotificationStats;
import android.service.notification.StatusBarNotification;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class NotificationManagerService {
    final Object mNotificationLock = new Object();
    final ArrayList<NotificationRecord> mNotificationList = new ArrayList<>();
    final HashMap<String, NotificationRecord> mNotificationsByKey = new HashMap<>();
    final NotificationListeners mListeners = new NotificationListeners();
    private final Context mContext;

    public NotificationManagerService(Context context) {
        mContext = context;
    }

    public final Context getContext() {
        return mContext;
    }

    /** Nothing to set up: the fields above are ready from the constructor. */
    public void onBootPhase(int phase) {
    }

    /** The listeners: each call keeps a copy of the notification, as a listener gets it over binder. */
    public class NotificationListeners {
        public final List<StatusBarNotification> posted = new ArrayList<>();
        public final List<StatusBarNotification> removed = new ArrayList<>();

        public void notifyPostedLocked(NotificationRecord r, NotificationRecord old) {
            posted.add(r.getSbn().clone());
        }

        public void notifyRemovedLocked(NotificationRecord r, int reason, NotificationStats stats) {
            removed.add(r.getSbn().clone());
        }
    }
}
