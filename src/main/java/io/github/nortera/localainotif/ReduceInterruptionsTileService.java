/*
 * A Quick Settings tile that toggles the reduce-interruptions setting through the app's content
 * provider and shows its state. Provider calls run on one background thread and post their results
 * to the main thread. There, applyConfig and renderTile update the cached fields and the tile.
 * While the tile is listening, a broadcast receiver also applies state pushed with
 * ACTION_STATE_CHANGED. A click flips the state at once, then confirms or reverts it when the
 * provider answers.
 */
package io.github.nortera.localainotif;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class ReduceInterruptionsTileService extends TileService {
    private static final Uri PROVIDER = Uri.parse("content://io.github.nortera.localainotif.provider");

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private volatile boolean active;
    private volatile boolean lockScreenOnly;
    private volatile boolean modelReady;
    private volatile boolean busy;
    private boolean receiverRegistered;
    /**
     * Updates only the active and lock-screen-only flags; model readiness keeps the last value
     * that came from the provider.
     */
    private final BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!ReduceInterruptions.ACTION_STATE_CHANGED.equals(intent.getAction())) {
                return;
            }
            active = intent.getBooleanExtra(ReduceInterruptions.EXTRA_ACTIVE, false);
            lockScreenOnly = intent.getBooleanExtra(ReduceInterruptions.EXTRA_LOCK_SCREEN_ONLY, false);
            renderTile();
        }
    };

    @Override
    public void onTileAdded() {
        super.onTileAdded();
        refreshFromProvider();
    }

    @Override
    public void onStartListening() {
        super.onStartListening();
        // The flag stops a repeated onStartListening from registering twice. The receiver is
        // exported so broadcasts sent from other processes reach it.
        if (!receiverRegistered) {
            registerReceiver(stateReceiver,
                    new IntentFilter(ReduceInterruptions.ACTION_STATE_CHANGED), Context.RECEIVER_EXPORTED);
            receiverRegistered = true;
        }
        // Draws the cached state at once, then asks the provider for fresh values, which redraw
        // the tile when they arrive.
        renderTile();
        refreshFromProvider();
    }

    @Override
    public void onStopListening() {
        if (receiverRegistered) {
            try {
                // Unregistering a receiver that is not registered throws IllegalArgumentException,
                // which is ignored here.
                unregisterReceiver(stateReceiver);
            } catch (IllegalArgumentException ignored) {
            }
            receiverRegistered = false;
        }
        super.onStopListening();
    }

    @Override
    public void onClick() {
        super.onClick();
        // Clicks are ignored while a set_config call is in flight; busy is cleared only in the
        // main-thread post below.
        if (busy) {
            return;
        }
        // The tile shows the new state before the provider has answered.
        boolean desired = !active;
        busy = true;
        active = desired;
        renderTile();
        executor.execute(() -> {
            Bundle result = null;
            try {
                Bundle request = new Bundle();
                request.putBoolean("reduce_interruptions_enabled", desired);
                Bundle response = getContentResolver().call(PROVIDER, "set_config",
                        null, request);
                // Only a "0" status counts as success; an unreadable response is kept as is.
                try {
                    if (response != null && "0".equals(response.getString("status"))) {
                        result = response;
                    }
                } catch (RuntimeException e) {
                    result = response;
                }
            } catch (RuntimeException ignored) {
            }
            Bundle finalResult = result;
            mainHandler.post(() -> {
                // On success the provider's own values replace the optimistic state. On a failed
                // call, a null response or a status other than "0", the tile goes back to its
                // state before the click.
                if (finalResult != null) {
                    applyConfig(finalResult);
                } else {
                    active = !desired;
                    renderTile();
                }
                busy = false;
            });
        });
    }

    @Override
    public void onDestroy() {
        // Drops queued provider calls and interrupts the one that is running.
        executor.shutdownNow();
        super.onDestroy();
    }

    private void refreshFromProvider() {
        executor.execute(() -> {
            Bundle result = null;
            try {
                result = getContentResolver().call(PROVIDER, "get_config",
                        null, null);
            } catch (RuntimeException ignored) {
            }
            Bundle finalResult = result;
            mainHandler.post(() -> {
                if (finalResult != null) {
                    applyConfig(finalResult);
                } else {
                    // When the provider could not be reached, the tile is still drawn from the
                    // cached fields.
                    renderTile();
                }
            });
        });
    }

    private void applyConfig(Bundle bundle) {
        active = bundle.getBoolean("reduce_interruptions_enabled", false);
        lockScreenOnly = bundle.getBoolean("reduce_lock_screen_only", false);
        String modelPath = bundle.getString("model_path",
                "/data/user/0/io.github.nortera.localainotif/files/models/qwen3.5-0.8b-mnn");
        // When the bundle has no model_ready key, readiness falls back to checking the model
        // directory on disk, at model_path or the default path.
        modelReady = bundle.getBoolean("model_ready",
                ModelCatalog.isModelDirValid(new File(modelPath)));
        renderTile();
    }

    private void renderTile() {
        Tile tile = getQsTile();
        // getQsTile gives null while the tile is not bound, and then nothing is drawn.
        if (tile == null) {
            return;
        }
        tile.setLabel("减少干扰");
        tile.setIcon(ReduceInterruptions.createTileIcon(this));
        tile.setState(active ? Tile.STATE_ACTIVE : Tile.STATE_INACTIVE);
        // A missing model takes priority: the subtitle then says that an active tile acts like Do
        // Not Disturb. Only with a model present does it choose between lock-screen-only and
        // letting important notifications through.
        if (!modelReady) {
            tile.setSubtitle(active ? "未下载模型，当前等同勿扰" : "未下载模型");
        } else if (active) {
            tile.setSubtitle(lockScreenOnly ? "仅锁屏生效" : "放行重要通知");
        } else {
            tile.setSubtitle("已关闭");
        }
        tile.updateTile();
    }
}
