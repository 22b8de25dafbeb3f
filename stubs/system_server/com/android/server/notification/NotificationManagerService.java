/*
 * Stand-in for system_server's NotificationManagerService, under its real name, with only what the
 * module reaches: the active notifications (a list and a map by key, under mNotificationLock), the
 * listeners, Zen mode and the group helper's summaries. post() and cancel() do what the service
 * does for a notification, and every call it makes to a method the module hooks runs through the
 * framework stand-in's chain, as on a device. Built into target/system-server and loaded through
 * standin.SystemServerClassLoader, since Robolectric's sandbox holds Android's own class of this name.
 */
package com.android.server.notification;

import android.app.Notification;
import android.content.Context;
import android.os.UserHandle;
import android.service.notification.NotificationListenerService;
import android.service.notification.NotificationStats;
import android.service.notification.StatusBarNotification;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import standin.XposedFramework;

public class NotificationManagerService {
    final Object mNotificationLock = new Object();
    final ArrayList<NotificationRecord> mNotificationList = new ArrayList<>();
    final HashMap<String, NotificationRecord> mNotificationsByKey = new HashMap<>();
    /** Empty: post() puts a notification straight into the list. */
    final ArrayList<NotificationRecord> mEnqueuedNotifications = new ArrayList<>();
    final NotificationListeners mListeners = new NotificationListeners();
    final ZenModeHelper mZenModeHelper = new ZenModeHelper(this);
    final GroupHelper mGroupHelper = new GroupHelper((userId, pkg, triggeringKey, groupName,
            summaryId, summaryAttr) -> {
        NotificationRecord summary = (NotificationRecord) hooked(this, "createAutoGroupSummary",
                userId, pkg, triggeringKey, groupName, summaryId, summaryAttr);
        if (summary != null) post(summary);
    });
    private final Context mContext;
    private final XposedFramework framework;

    /** framework is the one loaded into this system_server, with the module's hooks. */
    public NotificationManagerService(Context context, XposedFramework framework) {
        mContext = context;
        this.framework = framework;
    }

    public final Context getContext() {
        return mContext;
    }

    /** Nothing to set up: the fields above are ready from the constructor. */
    public void onBootPhase(int phase) {
    }

    /** Posts as the service does: Zen's verdict, into the list and map, then to the listeners. */
    public void post(NotificationRecord r) {
        synchronized (mNotificationLock) {
            r.setIntercepted((boolean) hooked(mZenModeHelper, "shouldIntercept", r));
            NotificationRecord old = mNotificationsByKey.put(r.getSbn().getKey(), r);
            mNotificationList.remove(old);
            mNotificationList.add(r);
            hooked(mListeners, "notifyPostedLocked", r, old);
        }
    }

    /** Cancels as the service does: out of the list and map, then tells the listeners. */
    public void cancel(String key, int reason) {
        synchronized (mNotificationLock) {
            NotificationRecord r = mNotificationsByKey.remove(key);
            if (r == null) return;
            mNotificationList.remove(r);
            hooked(mListeners, "notifyRemovedLocked", r, reason, new NotificationStats());
        }
    }

    /** The group helper's summary for groupKey, posted by its callback; null without the notification that triggered it. */
    NotificationRecord createAutoGroupSummary(int userId, String pkg, String triggeringKey,
            String groupKey, int summaryId, GroupHelper.NotificationAttributes attrs) {
        NotificationRecord triggering = mNotificationsByKey.get(triggeringKey);
        if (triggering == null) return null;
        StatusBarNotification child = triggering.getSbn();
        Notification summary = new Notification.Builder(mContext, attrs.channelId())
                .setSmallIcon(attrs.icon()).setColor(attrs.iconColor())
                .setVisibility(attrs.visibility()).setGroup(groupKey).setGroupSummary(true).build();
        summary.flags |= attrs.flags();
        return new NotificationRecord(new StatusBarNotification(pkg, pkg, summaryId, groupKey,
                child.getUid(), child.getInitialPid(), summary, UserHandle.of(userId), groupKey,
                System.currentTimeMillis()));
    }

    /** Cancels the group helper's summary for groupKey, if there is one. */
    void clearAutogroupSummaryLocked(int userId, String pkg, String groupKey) {
        for (NotificationRecord r : new ArrayList<>(mNotificationList)) {
            StatusBarNotification sbn = r.getSbn();
            if (sbn.getUserId() == userId && sbn.getPackageName().equals(pkg)
                    && groupKey.equals(sbn.getOverrideGroupKey())
                    && (sbn.getNotification().flags & Notification.FLAG_AUTOGROUP_SUMMARY) != 0) {
                cancel(sbn.getKey(), NotificationListenerService.REASON_UNAUTOBUNDLED);
            }
        }
    }

    /** Calls target's method as a device would: through the hooks the module put on it. */
    Object hooked(Object target, String name, Object... args) {
        for (Method method : target.getClass().getDeclaredMethods()) {
            if (!method.getName().equals(name)) continue;
            try {
                return framework.call(method, target, args);
            } catch (Throwable e) {
                throw new IllegalStateException(e);
            }
        }
        throw new IllegalArgumentException(name);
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
