/*
 * Tells the system which notifications have just been drawn, by broadcasting their keys and post
 * times to the "android" package from a single background thread. afterRender stores the newest
 * key-to-post-time map, then reports either at once or after the next frame commit or draw. send
 * reports only entries that are still current and have not been sent with the same post time.
 */
package io.github.nortera.localainotif;

import android.content.Context;
import android.content.Intent;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.view.ViewTreeObserver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

final class NotificationPresentation {

    static final String ACTION =
            "io.github.nortera.localainotif.NOTIFICATIONS_PRESENTED";

    static final String KEYS = "keys";

    static final String TIMES = "post_times";

    private final Map<String, Long> sent = new HashMap<>();

    private Map<String, Long> latest = Map.of();

    private final Executor sender = Executors.newSingleThreadExecutor();

    /**
     * Keys no longer shown are dropped from sent first. If every current entry was already
     * reported with its current time, nothing is sent.
     */
    void afterRender(View root, Map<String, Long> notifications) {
        latest = notifications;
        sent.keySet().retainAll(notifications.keySet());
        if (sent.equals(notifications)) return;
        var context = root.getContext();
        Runnable report = () -> send(context, notifications);
        // When the view is not visible, the report runs at once instead of waiting for a draw.
        if (!root.isShown() || root.getWindowVisibility() != View.VISIBLE) {
            report.run();
            return;
        }
        var observer = root.getViewTreeObserver();
        if (root.isHardwareAccelerated()) {
            observer.registerFrameCommitCallback(report);
        } else {
            observer.addOnDrawListener(new ViewTreeObserver.OnDrawListener() {
                private boolean drawn;

                @Override
                public void onDraw() {
                    // Only the first draw schedules the report. The listener is removed in a
                    // posted task, since ViewTreeObserver forbids removing an OnDrawListener
                    // during onDraw.
                    if (drawn) return;
                    drawn = true;
                    root.post(() -> {
                        if (observer.isAlive()) observer.removeOnDrawListener(this);
                        report.run();
                    });
                }
            });
        }
        root.invalidate();
    }

    private void send(Context context, Map<String, Long> notifications) {
        var keys = new ArrayList<String>();
        for (var entry : notifications.entrySet()) {
            // Entries replaced by a later afterRender are skipped. sent.put records the time and
            // returns the previous one, so a key is added only when its time is new.
            if (entry.getValue().equals(latest.get(entry.getKey()))
                    && !entry.getValue().equals(sent.put(entry.getKey(), entry.getValue()))) {
                keys.add(entry.getKey());
            }
        }
        // Broadcast in batches of at most 64 keys.
        for (int start = 0; start < keys.size(); start += 64) {
            var slice = new ArrayList<>(keys.subList(start, Math.min(start + 64, keys.size())));
            var times = new long[slice.size()];
            for (int i = 0; i < slice.size(); i++) times[i] = notifications.get(slice.get(i));
            var intent = new Intent(ACTION)
                    .setPackage("android")
                    .addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY)
                    .putStringArrayListExtra(KEYS, slice)
                    .putExtra(TIMES, times);
            sender.execute(() -> context.sendBroadcast(intent));
        }
    }

    /**
     * A null item is ignored, and a repeated key keeps the last post time.
     */
    static void add(Map<String, Long> notifications, StatusBarNotification item) {
        if (item != null) notifications.put(item.getKey(), item.getPostTime());
    }
}
