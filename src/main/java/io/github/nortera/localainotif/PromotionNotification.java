/*
 * Marks promotional notifications by storing their post time in extras, so a mark lapses once the
 * notification is posted again with a new post time.
 */
package io.github.nortera.localainotif;

import android.app.Notification;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;

final class PromotionNotification {
    static final String TITLE = "推广通知";

    private static final String VERSION = "localai.promotion_version";

    private PromotionNotification() {
    }

    static boolean isCandidate(Notification notification) {
        return ReduceInterruptions.isEligibleForClassification(notification);
    }

    // A mark is only valid for the post time it was set for.
    static boolean isMarked(StatusBarNotification sbn) {
        // Example: a mark stored as 1000 on a notification now posted at 2000 reads as unmarked.
        var extras = sbn.getNotification().extras;
        return extras != null
                && extras.getLong(VERSION, Long.MIN_VALUE) == sbn.getPostTime();
    }

    static boolean setMarked(StatusBarNotification sbn, boolean marked) {
        var extras = sbn.getNotification().extras;
        if (marked) {
            if (isMarked(sbn)) return false;
            if (extras == null) {
                extras = new Bundle();
                sbn.getNotification().extras = extras;
            }
            extras.putLong(VERSION, sbn.getPostTime());
            return true;
        }
        // Unmarking also removes a stale value and returns false only when none is stored.
        if (extras == null || !extras.containsKey(VERSION)) return false;
        extras.remove(VERSION);
        return true;
    }
}
