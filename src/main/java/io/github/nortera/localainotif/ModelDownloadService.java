/*
 * Keeps a foreground notification showing the progress of an on-device model download, and stops
 * itself once the tracked download is no longer active. Callers use the static helpers, which send
 * intents that onStartCommand dispatches: pause, cancel and stop act and then shut the service
 * down, while a track request promotes the service to foreground. While it runs, the service is
 * registered as a listener on the ModelDownloadManager singleton, and onDownloadStateChanged
 * refreshes the notification, throttled while downloading. Completion and failure notices are
 * posted under a separate ID after tracking stops, so removing the foreground notification leaves
 * them visible.
 */
package io.github.nortera.localainotif;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.Log;

/**
 * 前台服务：在用户把下载页面切到后台时维持端侧模型下载进度。
 * <p>
 * 服务监听 {@link ModelDownloadManager} 的状态，并把状态翻译成通知文本。当跟踪的任务不再
 * 活动时 {@link #onDownloadStateChanged} 会把服务关闭,避免前台通知常驻。
 */
public final class ModelDownloadService extends Service
        implements ModelDownloadManager.Listener {

    private static final String TAG = "LocalAiNotif";

    /**
     * These actions are all routed back into onStartCommand; the pause and cancel intents are
     * attached to the progress notification's buttons.
     */
    private static final String ACTION_TRACK =
            "io.github.nortera.localainotif.action.TRACK_DOWNLOAD";
    private static final String ACTION_STOP =
            "io.github.nortera.localainotif.action.STOP_TRACKING";
    private static final String ACTION_PAUSE =
            "io.github.nortera.localainotif.action.PAUSE_DOWNLOAD";
    private static final String ACTION_CANCEL =
            "io.github.nortera.localainotif.action.CANCEL_DOWNLOAD";
    private static final String EXTRA_MODEL_ID = "model_id";

    private static final String CHANNEL_ID = "localai_model_download";
    /**
     * Progress and result notices use different IDs, so stopForeground with STOP_FOREGROUND_REMOVE
     * clears only the progress notice and not a completion or failure notice posted just after it.
     */
    private static final int PROGRESS_NOTIF_ID = 4997377;
    private static final int RESULT_NOTIF_ID = 4997378;

    private ModelDownloadManager mManager;
    private NotificationManager mNotifManager;
    /**
     * Null until a start intent carries a model ID; while null, snapshots come from
     * getActiveSnapshot instead of a specific model. The value persists across later start
     * commands that lack the extra.
     */
    private String mTrackingModelId;
    /**
     * Uptime of the last progress post, used by the 500 ms throttle; it starts at 0, so the first
     * update always posts.
     */
    private long mLastNotifyMs;

    /** 启动前台服务以便在用户切到后台时继续维持下载进度。 */
    static void startTracking(Context context, String modelId) {
        Intent intent = new Intent(context, ModelDownloadService.class);
        intent.setAction(ACTION_TRACK);
        intent.putExtra(EXTRA_MODEL_ID, modelId);
        try {
            // A service started this way must call startForeground soon, which onStartCommand does
            // for track requests. Any throwable is logged and swallowed, so the caller's download
            // flow is not interrupted.
            context.startForegroundService(intent);
        } catch (Throwable throwable) {
            Log.w(TAG, "Unable to start foreground download service: " + throwable);
        }
    }

    /** 停止服务;前台通知由服务自身清理。 */
    static void stopTracking(Context context) {
        Intent intent = new Intent(context, ModelDownloadService.class);
        intent.setAction(ACTION_STOP);
        try {
            // The service is not stopped with stopService here. The STOP action is sent instead so
            // that it reaches onStartCommand, which removes the foreground notification before
            // calling stopSelf.
            context.startService(intent);
        } catch (Throwable ignored) {
            // 服务可能未运行,忽略。
        }
    }

    /** 停止跟踪并推送一条一次性完成通知。 */
    static void notifyCompleted(Context context, String displayName, boolean enabled) {
        // Tracking stops first, so the ongoing progress notice is gone before the one-shot result
        // is shown.
        stopTracking(context);
        try {
            NotificationManager manager = context.getSystemService(NotificationManager.class);
            if (manager == null) {
                return;
            }
            // The channel has to exist before anything is posted on it; ensureChannel returns
            // early when it is already there.
            ensureChannel(manager);
            String title = "端侧模型下载完成";
            String message = enabled
                    ? displayName + " 已下载并自动启用，推理引擎已就绪。"
                    : displayName + " 已下载完成，点击前往启用。";
            Notification notification = new Notification.Builder(context, CHANNEL_ID)
                    .setSmallIcon(android.R.drawable.stat_sys_download_done)
                    .setContentTitle(title)
                    .setContentText(message)
                    .setAutoCancel(true)
                    .setContentIntent(openDownloadPageIntent(context))
                    .build();
            manager.notify(RESULT_NOTIF_ID, notification);
        } catch (Throwable ignored) {
            // 通知失败不影响核心流程。
        }
    }

    /**
     * Follows the same flow as notifyCompleted but uses an error icon. When error is null, the
     * text falls back to a hint that the download can be resumed from the app.
     */
    static void notifyFailed(Context context, String displayName, String error) {
        stopTracking(context);
        try {
            NotificationManager manager = context.getSystemService(NotificationManager.class);
            if (manager == null) {
                return;
            }
            ensureChannel(manager);
            Notification notification = new Notification.Builder(context, CHANNEL_ID)
                    .setSmallIcon(android.R.drawable.stat_notify_error)
                    .setContentTitle(displayName + " 下载中断")
                    .setContentText(error == null ? "可返回应用断点续传。" : error)
                    .setAutoCancel(true)
                    .setContentIntent(openDownloadPageIntent(context))
                    .build();
            manager.notify(RESULT_NOTIF_ID, notification);
        } catch (Throwable ignored) {
            // ignore
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The listener is added once per service instance and removed in onDestroy.
        mManager = ModelDownloadManager.getInstance(this);
        mNotifManager = getSystemService(NotificationManager.class);
        if (mNotifManager != null) {
            // If the manager service is unavailable, the channel is skipped, and later progress
            // refreshes in onDownloadStateChanged are skipped too.
            ensureChannel(mNotifManager);
        }
        mManager.addListener(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent has no action, so it falls through to the track path without changing the
        // tracked ID.
        String action = intent != null ? intent.getAction() : null;
        // Pause and cancel come from the notification buttons; after acting, the service shuts
        // itself down instead of waiting for a state callback.
        if (ACTION_PAUSE.equals(action)) {
            String id = intent.getStringExtra(EXTRA_MODEL_ID);
            mManager.pauseDownload(id);
            stopForegroundAndSelf();
            return START_NOT_STICKY;
        }
        if (ACTION_CANCEL.equals(action)) {
            String id = intent.getStringExtra(EXTRA_MODEL_ID);
            mManager.cancelDownload(id);
            stopForegroundAndSelf();
            return START_NOT_STICKY;
        }
        if (ACTION_STOP.equals(action)) {
            stopForegroundAndSelf();
            return START_NOT_STICKY;
        }

        // The ID is overwritten only when the extra is present, so a start command without it
        // keeps tracking the earlier model.
        if (intent != null && intent.hasExtra(EXTRA_MODEL_ID)) {
            mTrackingModelId = intent.getStringExtra(EXTRA_MODEL_ID);
        }

        ModelDownloadManager.Snapshot snapshot = mTrackingModelId != null
                ? mManager.getSnapshot(mTrackingModelId)
                : mManager.getActiveSnapshot();
        Notification notification = buildProgressNotification(snapshot);
        try {
            // startForeground is called even when there is no active download, because a service
            // started through startForegroundService must do so. The service then stops
            // immediately below. The data-sync type is the foreground service type declared for
            // this work.
            startForeground(
                    PROGRESS_NOTIF_ID,
                    notification,
                    android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        } catch (Throwable throwable) {
            // If promotion fails, the service stops rather than running in the background without
            // a notification.
            Log.w(TAG, "startForeground failed: " + throwable);
            stopSelf();
            return START_NOT_STICKY;
        }

        if (snapshot == null || !snapshot.isActive()) {
            // 没有活动下载立即退出,避免空 foreground service。
            stopForegroundAndSelf();
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDownloadStateChanged() {
        // Uses the same snapshot selection as onStartCommand, so the notification and the stop
        // decision follow the same model.
        ModelDownloadManager.Snapshot snapshot = mTrackingModelId != null
                ? mManager.getSnapshot(mTrackingModelId)
                : mManager.getActiveSnapshot();
        if (snapshot == null || !snapshot.isActive()) {
            stopForegroundAndSelf();
            return;
        }
        long now = SystemClock.uptimeMillis();
        // Only DOWNLOADING updates are throttled. For example, callbacks at 0, 200 and 600 ms post
        // at 0 and 600 and skip the one at 200. Changes to other states, such as VERIFYING, always
        // post at once.
        if (now - mLastNotifyMs < 500L && snapshot.state == ModelDownloadManager.State.DOWNLOADING) {
            return;
        }
        mLastNotifyMs = now;
        if (mNotifManager != null) {
            mNotifManager.notify(PROGRESS_NOTIF_ID, buildProgressNotification(snapshot));
        }
    }

    /**
     * Exceptions from stopForeground are ignored so that stopSelf still runs.
     */
    private void stopForegroundAndSelf() {
        try {
            stopForeground(STOP_FOREGROUND_REMOVE);
        } catch (Throwable ignored) {
        }
        stopSelf();
    }

    @Override
    public void onDestroy() {
        // The null check covers a service whose onCreate did not get as far as assigning the
        // manager.
        if (mManager != null) {
            mManager.removeListener(this);
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound.
        return null;
    }

    /**
     * Picks one of three layouts. Fetching metadata (or no snapshot) and verifying show an
     * indeterminate bar; every other state shows byte progress and speed.
     */
    private Notification buildProgressNotification(ModelDownloadManager.Snapshot snapshot) {
        // Falls back to the tracked ID when there is no snapshot; an unknown ID gets a generic
        // display name.
        String modelId = snapshot != null ? snapshot.modelId : mTrackingModelId;
        ModelCatalog.ModelSpec spec = ModelCatalog.findById(modelId);
        String displayName = spec != null ? spec.displayName : "端侧模型";
        String title;
        String text;
        int progress = 0;
        boolean indeterminate = true;
        if (snapshot == null || snapshot.state == ModelDownloadManager.State.FETCHING_META) {
            title = "正在准备下载 " + displayName;
            text = "正在获取模型文件清单…";
        } else if (snapshot.state == ModelDownloadManager.State.VERIFYING) {
            title = "正在校验 " + displayName;
            text = "正在检查模型文件完整性…";
        } else {
            // The determinate bar goes back to indeterminate below when totalBytes is zero or
            // less, because the percentage then has no total to measure against.
            progress = snapshot.progressPercent();
            indeterminate = false;
            title = "正在下载 " + displayName + "（" + progress + "%）";
            String speed = ModelCatalog.formatSpeed(snapshot.speedBytesPerSec);
            // An empty speed string drops the speed suffix entirely, leaving only "downloaded /
            // total".
            text = ModelCatalog.formatBytes(snapshot.downloadedBytes) + " / "
                    + ModelCatalog.formatBytes(snapshot.totalBytes)
                    + (speed.isEmpty() ? "" : "  " + speed);
            if (snapshot.totalBytes <= 0) {
                indeterminate = true;
            }
        }
        Notification.Builder builder = new Notification.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle(title)
                .setContentText(text)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setProgress(100, progress, indeterminate)
                .setContentIntent(openDownloadPageIntent(this));
        // Pause and cancel buttons are offered only when a model ID is known and the state is not
        // VERIFYING.
        if (modelId != null && (snapshot == null || snapshot.state != ModelDownloadManager.State.VERIFYING)) {
            Intent pauseIntent = new Intent(this, ModelDownloadService.class);
            pauseIntent.setAction(ACTION_PAUSE);
            pauseIntent.putExtra(EXTRA_MODEL_ID, modelId);
            // Request codes 1 and 2, together with the different actions, keep the two service
            // PendingIntents separate. FLAG_UPDATE_CURRENT replaces the stored model ID extra with
            // the current one.
            PendingIntent pausePendingIntent = PendingIntent.getService(
                    this,
                    1,
                    pauseIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            Intent cancelIntent = new Intent(this, ModelDownloadService.class);
            cancelIntent.setAction(ACTION_CANCEL);
            cancelIntent.putExtra(EXTRA_MODEL_ID, modelId);
            PendingIntent cancelPendingIntent = PendingIntent.getService(
                    this,
                    2,
                    cancelIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            builder.addAction(new Notification.Action.Builder(null, "暂停", pausePendingIntent).build());
            builder.addAction(new Notification.Action.Builder(null, "取消", cancelPendingIntent).build());
        }
        return builder.build();
    }

    private static PendingIntent openDownloadPageIntent(Context context) {
        Intent intent = new Intent(context, ModelDownloadActivity.class);
        // CLEAR_TOP with SINGLE_TOP brings an existing download page to the front instead of
        // stacking a new copy.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return PendingIntent.getActivity(
                context,
                0,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private static void ensureChannel(NotificationManager manager) {
        // Skips creation when a channel with this ID already exists.
        if (manager.getNotificationChannel(CHANNEL_ID) != null) {
            return;
        }
        NotificationChannel channel = new NotificationChannel(
                CHANNEL_ID,
                "端侧模型下载",
                NotificationManager.IMPORTANCE_LOW);
        channel.setDescription("显示端侧语言模型下载进度与完成提醒");
        channel.setShowBadge(false);
        manager.createNotificationChannel(channel);
    }
}
