/*
 * Stand-in for system_server's GroupHelper, under its real name, with only what the module
 * reaches: the callback through which summaries are asked of the service, and the attributes such
 * a summary takes. It groups nothing itself. See NotificationManagerService here.
 */
package com.android.server.notification;

import android.graphics.drawable.Icon;

public class GroupHelper {
    final Callback mCallback;

    GroupHelper(Callback callback) {
        mCallback = callback;
    }

    public interface Callback {
        void addAutoGroupSummary(int userId, String pkg, String triggeringKey, String groupName,
                                 int summaryId, NotificationAttributes summaryAttr);
    }

    public record NotificationAttributes(int flags, Icon icon, int iconColor, int visibility,
                                         int importance, String channelId) {
    }
}
