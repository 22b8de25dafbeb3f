/*
 * Helpers for priority notifications: marking and reading the mark in extras, checking eligibility
 * by flags, and recognising grouped records and summaries by the shared override group key.
 * notifyUpdated republishes a changed record to listeners, and a thread-local marks which record
 * is being republished so isPublishing can recognise that repost.
 */
package io.github.nortera.localainotif;

import android.app.Notification;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;

import java.lang.reflect.Method;

final class PriorityNotification {
    static final String VIP_LIST = "localai_vip_list";
    static final String CLASS_LIST = "localai_class_list";
    static final String EXTRA_PRIORITY = "localai.priority";
    static final String EXTRA_GROUP_SUMMARY = "localai.priority_group_summary";

    private static final String GROUP_NAME = "io.github.nortera.localainotif.priority";
    /**
     * Per thread, so a repost running on one thread is not mistaken for one on another.
     */
    private static final ThreadLocal<Object> publishingRecord = new ThreadLocal<>();

    private PriorityNotification() {
    }

    /**
     * A notification is ineligible if any one of the listed flag bits is set.
     */
    static boolean isEligible(Notification notification) {
        return (notification.flags
                & (Notification.FLAG_ONGOING_EVENT
                | Notification.FLAG_FOREGROUND_SERVICE
                | Notification.FLAG_GROUP_SUMMARY
                | 0x08000000)) == 0;
    }

    static boolean isMarked(StatusBarNotification sbn) {
        return sbn != null
                && sbn.getNotification().extras != null
                && sbn.getNotification().extras.getBoolean(EXTRA_PRIORITY);
    }

    static boolean isGroupSummary(StatusBarNotification sbn) {
        var notification = sbn.getNotification();
        // All three are needed: the summary flag, the priority override key, and the summary
        // extra.
        return (notification.flags & Notification.FLAG_GROUP_SUMMARY) != 0
                && isGrouped(sbn)
                && notification.extras != null
                && notification.extras.getBoolean(EXTRA_GROUP_SUMMARY);
    }

    static boolean isGrouped(StatusBarNotification sbn) {
        return groupKey(sbn.getUserId(), sbn.getPackageName())
                .equals(sbn.getOverrideGroupKey());
    }

    // Override group key shared by all priority notifications of one app and user.
    static String groupKey(int userId, String packageName) {
        // Example: user 0 and package com.example.app give
        // "0|com.example.app|g:io.github.nortera.localainotif.priority".
        return userId + "|" + packageName + "|g:" + GROUP_NAME;
    }

    /**
     * Returns whether anything changed. Unmarking only runs when isMarked was true, so extras is
     * non-null there.
     */
    static boolean setMarked(StatusBarNotification sbn, boolean marked) {
        if (isMarked(sbn) == marked) return false;
        var notification = sbn.getNotification();
        if (marked) {
            if (notification.extras == null) notification.extras = new Bundle();
            notification.extras.putBoolean(EXTRA_PRIORITY, true);
        } else {
            notification.extras.remove(EXTRA_PRIORITY);
        }
        return true;
    }

    static boolean isImportant(String field, String value) {
        return "important".equals(field) && "true".equals(value);
    }

    static void notifyUpdated(
            Object listeners,
            Method notifyPosted,
            Object record,
            StatusBarNotification sbn
    ) throws ReflectiveOperationException {
        // Set before reposting so the update does not alert again.
        sbn.getNotification().flags |= Notification.FLAG_ONLY_ALERT_ONCE;
        var previous = publishingRecord.get();
        publishingRecord.set(record);
        try {
            // The same record is passed as both the new and the old record, so listeners see it as
            // an update of itself.
            notifyPosted.invoke(listeners, record, record);
        } finally {
            // Restores the outer value so nested calls keep the right record.
            if (previous == null) publishingRecord.remove();
            else publishingRecord.set(previous);
        }
    }

    static boolean isPublishing(Object record) {
        return record != null && record == publishingRecord.get();
    }
}
