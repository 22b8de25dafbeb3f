/*
 * Holds a cached Bundle of settings that callers read through get, and reloads it in the
 * background on request. refresh runs the query on the executor, then applies the outcome through
 * the handler, where the loading, dirty and retry fields change. A refresh asked for mid-load
 * collapses into one rerun; a failed query is retried after growing delays; a success replaces the
 * cache with a copy and runs the updated callback.
 */
package io.github.nortera.localainotif;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import java.util.concurrent.Executor;
import java.util.function.Supplier;

final class AsyncConfig implements Supplier<Bundle> {
    private static final String TAG = "LocalAiNotif";
    private static final long[] RETRY_DELAYS_MS = {2000, 5000, 15000};

    private final Handler handler;
    private final Executor executor;
    private final Supplier<Bundle> query;
    private final Runnable updated;
    private final Runnable retry = this::refresh;

    private Bundle cached = new Bundle();
    private boolean dirty;
    private boolean loading;
    private int retryIndex;

    AsyncConfig(Handler handler, Executor executor, Supplier<Bundle> query, Runnable updated) {
        this.handler = handler;
        this.executor = executor;
        this.query = query;
        this.updated = updated;
    }

    @Override
    public Bundle get() {
        return cached;
    }

    /**
     * Changes only the local copy, so the next successful refresh replaces the whole cache and
     * drops this value.
     */
    void putBooleanLocal(String key, boolean value) {
        cached.putBoolean(key, value);
    }

    void refresh() {
        // Cancels any pending retry so that an explicit refresh supersedes the delayed one.
        handler.removeCallbacks(retry);
        if (loading) {
            dirty = true;
            return;
        }
        loading = true;
        executor.execute(() -> {
            Bundle bundle;
            try {
                bundle = query.get();
            } catch (Exception e) {
                Log.w(TAG, "Failed to refresh configuration", e);
                bundle = null;
            }
            final Bundle result = bundle;
            handler.post(() -> {
                loading = false;
                if (dirty) {
                    // Another refresh was requested while this one was loading; run it again.
                    dirty = false;
                    refresh();
                } else if (result == null) {
                    // Retry with a growing delay, capped at the last entry.
                    handler.postDelayed(retry, RETRY_DELAYS_MS[retryIndex]);
                    // Successive failures wait 2000, then 5000, then 15000 ms, and every later
                    // failure keeps waiting 15000 until a success resets the index.
                    retryIndex = Math.min(retryIndex + 1, RETRY_DELAYS_MS.length - 1);
                } else {
                    retryIndex = 0;
                    cached = new Bundle(result);
                    updated.run();
                }
            });
        });
    }
}
