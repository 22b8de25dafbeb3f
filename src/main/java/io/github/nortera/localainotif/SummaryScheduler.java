/*
 * Runs a dispatch once notifications have stayed ready for the configured wait, using an exact
 * wakeup alarm delivered on the shared handler. refresh and broadcasts post schedule onto the
 * handler, and the alarm calls it there directly, so readySince is only touched on that handler's
 * thread. A null from prepareDispatch resets the wait.
 */
package io.github.nortera.localainotif;

import android.app.AlarmManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.os.SystemClock;

import java.util.function.IntFunction;
import java.util.function.Supplier;

/** Decides when a prepared summary dispatch runs, delaying it by the configured wait time. */
final class SummaryScheduler extends BroadcastReceiver implements AlarmManager.OnAlarmListener {
    private final Handler handler;
    private final AlarmManager alarms;
    private final PowerManager power;
    private final Supplier<Bundle> config;
    private final IntFunction<Runnable> prepareDispatch;
    /**
     * -1 means no ready period is running. Otherwise it holds the elapsed-realtime time at which
     * readiness was first seen.
     */
    private long readySince = -1L;

    SummaryScheduler(Context context, Handler handler, Supplier<Bundle> config,
            IntFunction<Runnable> prepareDispatch) {
        this.handler = handler;
        alarms = context.getSystemService(AlarmManager.class);
        power = context.getSystemService(PowerManager.class);
        this.config = config;
        this.prepareDispatch = prepareDispatch;
    }

    void refresh() {
        handler.post(this::schedule);
    }

    @Override public void onReceive(Context context, Intent intent) {
        refresh();
    }

    @Override public void onAlarm() {
        schedule();
    }

    private void schedule() {
        Bundle snapshot = config.get();
        if (snapshot == null) snapshot = new Bundle();
        boolean screenOnEnabled = snapshot.getBoolean("summarize_screen_on", true);
        // The threshold is clamped to at least 1, and the wait to at least zero seconds.
        int threshold = Math.max(1, snapshot.getInt("notification_threshold", Config.DEFAULT_NOTIFICATION_THRESHOLD));
        long waitMillis = Math.max(0, snapshot.getInt("wait_seconds", Config.DEFAULT_WAIT_SECONDS)) * 1000L;
        // Any pending alarm is cancelled first, so at most one is ever outstanding.
        alarms.cancel(this);

        Runnable dispatch = prepareDispatch.apply(threshold);
        // When screen-on summaries are disabled and the screen is interactive, the wait restarts
        // later from scratch.
        if (dispatch == null || (!screenOnEnabled && power.isInteractive())) {
            readySince = -1L;
            return;
        }

        long now = SystemClock.elapsedRealtime();
        if (readySince < 0) readySince = now;
        long dueAt = readySince + waitMillis;
        // Example: ready at 1000 ms with a 30 s wait gives dueAt 31000. A refresh at 5000 only
        // re-arms the alarm for 31000, because readySince is kept.
        if (dueAt <= now) {
            readySince = -1L;
            dispatch.run();
        } else {
            alarms.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, dueAt, "LocalAiNotif",
                    this, handler);
        }
    }
}
