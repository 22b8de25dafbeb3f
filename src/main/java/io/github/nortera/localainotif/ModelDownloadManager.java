/*
 * Downloads a catalogued model's files on one background worker thread, verifies them and installs
 * them into the app's private models directory. Progress is published as immutable Snapshot
 * objects, and listeners are told about each change on the main thread. startDownload stores a
 * FETCHING_META snapshot and spawns runDownload. runDownload lists the remote files, resumes each
 * file's .part file through downloadSingleFile and openWithRedirects, checks sizes and SHA-256
 * hashes, renames the staging directory into place and may switch the provider to it.
 * pauseDownload and cancelDownload only set volatile flags and disconnect the live connection;
 * checkInterrupted then throws a signal that lands in runDownload's matching catch block.
 * Snapshots and the active id are guarded by the instance monitor, and at most one model is active
 * at a time.
 */
package io.github.nortera.localainotif;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArraySet;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 内置模型应用内下载管理器。
 *
 * <p>职责：
 * <ul>
 *   <li>从 HF-Mirror / ModelScope 拉取文件树，逐文件流式下载（断点续传）</li>
 *   <li>校验并安装到应用私有目录，无可用模型时通过 Provider 的 model_path 自动启用</li>
 *   <li>导入本地模型目录</li>
 * </ul>
 *
 * <p>单线程逐文件下载。
 */
final class ModelDownloadManager {

    private static final String TAG = "LocalAiNotif";
    private static final String USER_AGENT = "LocalAiNotif/1.0 (Android)";
    private static final int CONNECT_TIMEOUT_MS = 20000;
    private static final int READ_TIMEOUT_MS = 30000;
    /**
     * openWithRedirects sends the first request plus up to this many redirect hops, so at most 9
     * requests go out before it gives up.
     */
    private static final int MAX_REDIRECTS = 8;
    // 下载前除剩余字节外额外保留的存储空间（200 MB）
    private static final long STORAGE_HEADROOM_BYTES = 209715200L;
    /**
     * Content provider that answers the get_config, reset_engine and set_model_path calls made
     * around installation.
     */
    private static final Uri PROVIDER = Uri.parse("content://io.github.nortera.localainotif.provider");

    /**
     * Immutable progress record; every update stores a new instance in mSnapshots, so a reader
     * never sees half-updated fields. source is null when no download was started in this process.
     */
    static final class Snapshot {
        final String modelId;
        final State state;
        final long downloadedBytes;
        final long totalBytes;
        final int completedFiles;
        final int totalFiles;
        final long speedBytesPerSec;
        final String currentFile;
        final String errorMessage;
        final String source;

        Snapshot(String modelId, State state, long downloadedBytes, long totalBytes,
                 int completedFiles, int totalFiles, long speedBytesPerSec,
                 String currentFile, String errorMessage, String source) {
            this.modelId = modelId;
            this.state = state;
            this.downloadedBytes = downloadedBytes;
            this.totalBytes = totalBytes;
            this.completedFiles = completedFiles;
            this.totalFiles = totalFiles;
            this.speedBytesPerSec = speedBytesPerSec;
            this.currentFile = currentFile;
            this.errorMessage = errorMessage;
            this.source = source;
        }

        /**
         * Clamped integer percent, e.g. 750 of 1000 bytes gives 75. A downloadedBytes above
         * totalBytes (real size larger than the estimate) still shows 100. A zero or unknown total
         * returns 0 and avoids a division by zero.
         */
        int progressPercent() {
            if (totalBytes <= 0) return 0;
            return (int) Math.max(0, Math.min(100, downloadedBytes * 100 / totalBytes));
        }

        /**
         * PAUSED, FAILED and IDLE count as inactive, so startDownload lets another model take the
         * slot while one of these is stored.
         */
        boolean isActive() {
            return state == State.FETCHING_META || state == State.DOWNLOADING
                    || state == State.VERIFYING;
        }
    }

    /**
     * There is no completed state: success resets the snapshot to IDLE and reports through
     * mLastCompletionNotice.
     */
    enum State {
        IDLE, FETCHING_META, DOWNLOADING, PAUSED, VERIFYING, FAILED
    }

    // ─── 单例 ───

    private static volatile ModelDownloadManager sInstance;

    /**
     * Double-checked locking on the volatile field. Only the application context is kept, so the
     * singleton never holds on to the caller's context.
     */
    static ModelDownloadManager getInstance(Context context) {
        if (sInstance == null) {
            synchronized (ModelDownloadManager.class) {
                if (sInstance == null) {
                    sInstance = new ModelDownloadManager(context.getApplicationContext());
                }
            }
        }
        return sInstance;
    }

    // ─── 内部状态 ───

    private final Context mAppContext;
    /**
     * Every listener callback is posted here, so onDownloadStateChanged always runs on the main
     * thread, whichever thread changed the state.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    /**
     * The copy-on-write set lets listeners add or remove themselves while notifyListeners
     * iterates, and it ignores duplicates.
     */
    private final CopyOnWriteArraySet<Listener> mListeners = new CopyOnWriteArraySet<>();

    // 各模型的下载快照（同一时间最多一个活动任务，模型间互斥）
    private final Map<String, Snapshot> mSnapshots = new HashMap<>();
    /**
     * Id of the model that owns the worker slot. startDownload sets it and every terminal branch
     * of runDownload clears it. Guarded by this.
     */
    private String mActiveModelId;
    /**
     * Polled by checkInterrupted. Only startDownload resets it, so a request that arrives after
     * the worker ended stays set until the next start.
     */
    private volatile boolean mPauseRequested;
    /**
     * Checked before the pause flag in checkInterrupted, so cancel wins when both are set.
     */
    private volatile boolean mCancelRequested;
    /**
     * Connection the worker may be blocked on. pause and cancel read it under the lock and
     * disconnect it to break a pending read.
     */
    private volatile HttpURLConnection mCurrentConn;

    private ModelDownloadManager(Context appContext) {
        mAppContext = appContext;
        // 启动时清理已退役模型 id 遗留的下载目录。
        new Thread(() -> {
            File root = ModelCatalog.modelsRoot(appContext);
            // Removes the hidden ".<id>.downloading" directories of these ids under the models
            // root. This runs on its own thread because getInstance may be called on the main
            // thread.
            for (String retiredId : List.of(
                    "qwen3-0.6b-mnn", "qwen3-1.7b-mnn", "qwen3-4b-mnn")) {
                ModelCatalog.deleteRecursively(new File(root, "." + retiredId + ".downloading"));
            }
        }, "LocalAiNotif-retired-downloads").start();
    }

    // ─── 公开 API ───

    private volatile boolean mImporting;
    /**
     * One-shot message for the UI. The import thread writes it, and so does runDownload on
     * success; consumeLastCompletionNotice reads and clears it. Only the latest value survives.
     */
    private volatile String mLastCompletionNotice;

    boolean isImporting() {
        return mImporting;
    }

    /** 异步将所选目录导入为本地模型，并通知监听器。 */
    synchronized void importLocalModel(Uri treeUri) {
        // A second call while an import runs is ignored; the synchronized method plus the flag
        // keep it to one import thread.
        if (mImporting) {
            return;
        }
        mImporting = true;
        // Notifies before the thread starts, so the UI can show the busy state at once.
        notifyListeners();
        new Thread(() -> {
            try {
                String id = LocalModels.importTree(mAppContext, treeUri);
                mLastCompletionNotice = "已导入 " + id;
            } catch (IOException | RuntimeException e) {
                mLastCompletionNotice = "导入失败：" + e.getLocalizedMessage();
            } finally {
                // Runs on both success and failure, so the busy flag is always cleared and
                // listeners always hear the result.
                mImporting = false;
                notifyListeners();
            }
        }, "LocalAiNotif-model-import").start();
    }

    interface Listener {
        void onDownloadStateChanged();
    }

    void addListener(Listener listener) {
        if (listener != null) mListeners.add(listener);
    }

    void removeListener(Listener listener) {
        if (listener != null) mListeners.remove(listener);
    }

    /**
     * Prefers the stored snapshot. Otherwise state is derived from disk, so staging left by an
     * earlier process shows as PAUSED with its size, e.g. 300 MB staged of a 1 GB estimate gives
     * 30%. Unknown ids and models with no staging get a fresh IDLE snapshot, which is not stored.
     */
    synchronized Snapshot getSnapshot(String modelId) {
        Snapshot s = mSnapshots.get(modelId);
        if (s != null) return s;
        // 若存在 staging 但无已装目录 → 视为已暂停但有部分可恢复字节
        ModelCatalog.ModelSpec spec = ModelCatalog.findById(modelId);
        if (spec != null && !ModelCatalog.isInstalled(mAppContext, spec)
                && ModelCatalog.hasPartialStaging(mAppContext, spec)) {
            long partial = ModelCatalog.directorySizeBytes(ModelCatalog.stagingDir(mAppContext, spec));
            return new Snapshot(modelId, State.PAUSED, partial,
                    spec.estimatedSizeBytes, 0, 0, 0L, null, null, null);
        }
        return new Snapshot(modelId, State.IDLE, 0L, 0L, 0, 0, 0L, null, null, null);
    }

    /** 返回当前活动下载的快照；没有进行中的下载时为 null。 */
    synchronized Snapshot getActiveSnapshot() {
        // A PAUSED or FAILED snapshot under the active id also yields null; only FETCHING_META,
        // DOWNLOADING and VERIFYING count.
        if (mActiveModelId == null) return null;
        Snapshot s = mSnapshots.get(mActiveModelId);
        return (s != null && s.isActive()) ? s : null;
    }

    synchronized String getActiveModelId() {
        return mActiveModelId;
    }

    /** 取一次性通知文本（下载完成 / 导入结果），取后清空。 */
    String consumeLastCompletionNotice() {
        // Returns null when nothing is pending or the message was already taken.
        String notice = mLastCompletionNotice;
        mLastCompletionNotice = null;
        return notice;
    }

    /**
     * 当前网络是否为 Wi-Fi 或以太网。ConnectivityManager 不可用或查询失败时返回 true。
     */
    boolean isOnUnmeteredWifi() {
        try {
            ConnectivityManager cm = mAppContext.getSystemService(ConnectivityManager.class);
            if (cm == null) return true;
            Network net = cm.getActiveNetwork();
            if (net == null) return false;
            NetworkCapabilities caps = cm.getNetworkCapabilities(net);
            if (caps == null) return false;
            return caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                    || caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET);
        } catch (Throwable t) {
            return true;
        }
    }

    /**
     * 当前是否存在具备互联网能力的网络连接（Wi-Fi / 蜂窝均可，不过滤计费）。
     * ConnectivityManager 不可用或查询失败时返回 true。
     */
    boolean hasActiveNetwork() {
        try {
            ConnectivityManager cm = mAppContext.getSystemService(ConnectivityManager.class);
            if (cm == null) return true;
            Network net = cm.getActiveNetwork();
            if (net == null) return false;
            NetworkCapabilities caps = cm.getNetworkCapabilities(net);
            return caps != null
                    && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        } catch (Throwable t) {
            return true;
        }
    }

    /**
     * 启动下载。若其它模型已有任务在进行则返回错误信息。
     *
     * @param modelId   目标模型 ID
     * @param source    下载源：{@code modelscope} 走 ModelScope（魔搭社区），其它值走 Hugging Face 风格接口；
     *                  为 {@code null} 默认 ModelScope。
     * @return 非空错误信息（null = 已启动或已在下载）
     */
    synchronized String startDownload(String modelId, String source) {
        ModelCatalog.ModelSpec spec = ModelCatalog.findById(modelId);
        if (spec == null) return "未找到该模型配置";

        // 他处已有活跃下载
        if (mActiveModelId != null && !mActiveModelId.equals(modelId)) {
            Snapshot s = mSnapshots.get(mActiveModelId);
            if (s != null && s.isActive()) {
                ModelCatalog.ModelSpec active = ModelCatalog.findById(mActiveModelId);
                return "正在下载 " + (active != null ? active.displayName : mActiveModelId)
                        + "，请先暂停或取消当前任务";
            }
        }
        // 已在下载同一模型
        if (mActiveModelId != null && mActiveModelId.equals(modelId)) {
            // Same model with a live worker: no second thread. If the earlier worker has ended, a
            // new one is started below.
            Thread t = mWorkerThread;
            if (t != null && t.isAlive()) return null; // 已在跑
        }

        // Clears flags left by an earlier pause or cancel; otherwise the new worker would stop at
        // its first checkInterrupted.
        mPauseRequested = false;
        mCancelRequested = false;
        mActiveModelId = modelId;
        String src = source != null ? source : "modelscope";

        // 先放入占位快照
        long partialBytes = ModelCatalog.directorySizeBytes(
                ModelCatalog.stagingDir(mAppContext, spec));
        Snapshot init = new Snapshot(modelId, State.FETCHING_META, partialBytes,
                spec.estimatedSizeBytes, 0, 0, 0L, "正在获取文件清单…", null, src);
        mSnapshots.put(modelId, init);
        // Tracking starts before the worker runs. runDownload's terminal branches later call
        // stopTracking, notifyCompleted or notifyFailed.
        ModelDownloadService.startTracking(mAppContext, modelId);
        notifyListeners();

        // The thread is stored under the lock before it starts, so a following cancelDownload sees
        // it alive and routes through the flag path.
        Thread worker = new Thread(() -> runDownload(spec, src),
                "LocalAiNotif-dl-" + modelId);
        mWorkerThread = worker;
        worker.start();
        return null;
    }

    /** 请求暂停当前下载（modelId 为 null 时暂停活动任务）；文件保留 staging 目录，字节进度持久。 */
    void pauseDownload(String modelId) {
        // A null id means the active task. A mismatched id or no active task is a no-op. The lock
        // covers only reading state; the disconnect happens outside it.
        HttpURLConnection toClose = null;
        synchronized (this) {
            if (modelId != null && !modelId.equals(mActiveModelId)) return;
            if (mActiveModelId == null) return;
            mPauseRequested = true;
            toClose = mCurrentConn;
        }
        // 关闭当前 HTTP 连接以让阻塞 read 尽快抛 IOException，转入 paused 状态
        if (toClose != null) {
            // Disconnect runs on another thread. The worker's blocked read then fails with
            // IOException, whose handler calls checkInterrupted and throws PausedSignal.
            abortConnectionAsync(toClose);
        }
    }

    /** 取消指定模型的下载/未完成的 staging，删除 staging 目录；非本次会话活跃任务也会清残留。 */
    void cancelDownload(String modelId) {
        // With a running worker, cancel only sets the flag, and the worker's CancelledSignal
        // branch deletes staging. Otherwise the IDLE snapshot is stored at once and staging is
        // deleted on a helper thread.
        if (modelId == null) return;
        boolean workerActive;
        HttpURLConnection toClose = null;
        synchronized (this) {
            workerActive = modelId.equals(mActiveModelId)
                    && mWorkerThread != null && mWorkerThread.isAlive();
            if (workerActive) {
                mCancelRequested = true;
                toClose = mCurrentConn;
            } else {
                // 没有运行中的下载线程：直接把快照置为空闲，避免 UI 回退到 staging 残留的 PAUSED 状态
                mSnapshots.put(modelId, new Snapshot(modelId, State.IDLE, 0L, 0L, 0, 0, 0L,
                        null, null, null));
            }
        }
        if (toClose != null) {
            abortConnectionAsync(toClose);
        }
        // Listeners are notified only after the deletion, so a refresh sees the staging directory
        // gone.
        if (!workerActive) {
            // 删除磁盘上的 staging 目录（若有）。用入参 modelId 查目录名（不依赖 mActiveModelId）。
            ModelCatalog.ModelSpec spec = ModelCatalog.findById(modelId);
            if (spec != null) {
                new Thread(() -> {
                    ModelCatalog.deleteRecursively(ModelCatalog.stagingDir(mAppContext, spec));
                    notifyListeners();
                }, "LocalAiNotif-clean").start();
            } else {
                // 未知模型 id：UI 快照已抹，只需通知监听器
                notifyListeners();
            }
        }
    }

    /** 在后台线程断开连接，避免阻塞调用方。 */
    private void abortConnectionAsync(HttpURLConnection conn) {
        // Errors from disconnect are ignored; the worker's own handling decides the final state.
        new Thread(() -> {
            try { conn.disconnect(); } catch (Throwable ignored) {}
        }, "LocalAiNotif-abort").start();
    }

    // ─── 内部下载线程 ───

    private Thread mWorkerThread;

    /**
     * Runs on the worker thread and goes through network check, directory setup, file listing,
     * pre-scan, storage check, per-file download, verification, install and activation. Each exit
     * stores a terminal snapshot and clears mActiveModelId: IDLE on success or cancel, PAUSED on
     * pause, FAILED on any other throwable.
     */
    private void runDownload(ModelCatalog.ModelSpec spec, String source) {
        File modelsRoot = ModelCatalog.modelsRoot(mAppContext);
        File staging = ModelCatalog.stagingDir(mAppContext, spec);
        File finalDir = ModelCatalog.modelDir(mAppContext, spec);
        long totalBytesHint = spec.estimatedSizeBytes;
        // These locals are declared outside the try so the catch blocks can report how far the
        // download got.
        int totalFilesHint = 0;
        int completedFiles = 0;
        long downloadedBytes = 0L;
        String errorMessage = null;

        try {
            // An absent network fails fast with a specific message instead of a generic connection
            // error.
            if (!hasActiveNetwork()) {
                throw new DownloadException("当前无网络连接，请检查网络后重试");
            }
            if (!modelsRoot.exists() && !modelsRoot.mkdirs()) {
                throw new DownloadException("无法创建本地模型目录");
            }
            if (!staging.exists() && !staging.mkdirs()) {
                throw new DownloadException("无法创建下载缓存目录");
            }

            // 写入 incomplete 标记
            ensureIncompleteMarker(staging);

            // 拉取文件树（source 决定走 HF-Mirror 还是 ModelScope）
            List<RemoteFile> files = fetchFileTree(spec, source);
            // An empty list also covers a tree whose entries were all filtered out by
            // shouldDownloadFile.
            if (files.isEmpty()) {
                throw new DownloadException("未从下载源获取到有效模型文件，可切换下载源重试");
            }

            // 预扫描：已存在且大小匹配的文件计入完成；其余文件累计 .part 已下载字节
            totalFilesHint = files.size();
            // The pre-scan counts .part bytes as progress but not as completed files, and it sums
            // the declared sizes.
            long preScannedBytes = 0L;
            int preScannedFiles = 0;
            // 同时累加总目标大小
            long declaredTotal = 0L;
            boolean sawConfig = false;
            boolean sawMnnGraph = false;
            // 要求文件树中至少包含 config.json 以及一个 *.mnn 图文件
            for (RemoteFile rf : files) {
                // config.json must sit at the root of the tree, while a .mnn file at any depth
                // counts.
                if ("config.json".equals(rf.path)) sawConfig = true;
                if (rf.path.endsWith(".mnn")) sawMnnGraph = true;
                // Files of unknown size (-1) add nothing to declaredTotal.
                if (rf.size > 0) declaredTotal += rf.size;
                File target = new File(staging, rf.path);
                File part = new File(staging, rf.path + ".part");
                // A file counts as done when its length matches, or when the size is unknown and
                // the file exists; the same test is repeated in later passes.
                if (target.isFile() && (rf.size <= 0 || target.length() == rf.size)) {
                    preScannedBytes += target.length();
                    preScannedFiles++;
                } else if (part.isFile()) {
                    preScannedBytes += part.length();
                }
            }
            completedFiles = preScannedFiles;
            if (!sawConfig || !sawMnnGraph) {
                throw new DownloadException("下载源目录缺少 MNN 模型核心文件，请切换下载源");
            }
            // Example: sizes 1000, 2000 and unknown give declaredTotal 3000. If every size is
            // unknown, the catalog estimate is used instead.
            totalBytesHint = declaredTotal > 0 ? declaredTotal : spec.estimatedSizeBytes;
            downloadedBytes = preScannedBytes;
            // Example: total 1,000,000,000 with 400,000,000 already staged leaves 600,000,000
            // remaining, so 809,715,200 bytes must be free. A negative availableBytes skips the
            // check.
            long remainingBytes = Math.max(0L, totalBytesHint - preScannedBytes);
            long requiredFreeBytes = remainingBytes + STORAGE_HEADROOM_BYTES;
            long availableBytes = ModelCatalog.availableStorageBytes(mAppContext);
            if (availableBytes >= 0L && availableBytes < requiredFreeBytes) {
                throw new DownloadException("存储空间不足，至少需要保留 "
                        + ModelCatalog.formatBytes(requiredFreeBytes));
            }

            updateSnapshot(new Snapshot(spec.id, State.DOWNLOADING, downloadedBytes,
                    totalBytesHint, completedFiles, totalFilesHint, 0L, null, null, source));

            // 下载进度基数只计已完整存在的文件；.part 的已有字节由下载回调计入
            long completedBytes = 0L;
            // Unlike preScannedBytes, .part bytes are excluded here, because downloadSingleFile
            // reports them through its first cb.onBytes(startOffset); counting them here too would
            // add them twice.
            for (RemoteFile rf : files) {
                File target = new File(staging, rf.path);
                if (target.isFile() && (rf.size <= 0 || target.length() == rf.size)) {
                    completedBytes += target.length();
                }
            }

            // 第二遍真正下载；速度采样以时间窗口化，避免逐字节抖动
            final long[] lastSampleTime = {System.nanoTime()};
            // Single-element arrays let the lambda update sampling state that persists across
            // files; only the worker thread touches them.
            final long[] lastSampleBytes = {completedBytes};
            final long[] smoothedSpeed = {0L};
            final long[] lastEmitMillis = {0L};

            // Checked before each file, so a pause takes effect between files even when no
            // connection is open.
            for (RemoteFile rf : files) {
                checkInterrupted();
                File target = new File(staging, rf.path);
                // Finished files are skipped and keep their place in completedBytes.
                if (target.isFile() && (rf.size <= 0 || target.length() == rf.size)) {
                    continue;
                }
                // 创建父目录
                File parent = target.getParentFile();
                if (parent != null && !parent.exists() && !parent.mkdirs()) {
                    throw new DownloadException("无法创建子目录：" + rf.path);
                }
                File part = new File(staging, rf.path + ".part");

                // Final copies for the lambda; baseBytes is the total of the files finished before
                // this one.
                final long baseBytes = completedBytes;
                final long totalBytes = totalBytesHint;
                final int doneFiles = completedFiles;
                final int totalFiles = totalFilesHint;
                final String currentPath = rf.path;
                final ProgressCallback cb = bytesRead -> {
                    // bytesRead is cumulative for the current file and includes any resumed
                    // prefix.
                    long overall = baseBytes + bytesRead;
                    long now = SystemClock.uptimeMillis();
                    // Callbacks within 350 ms of the last emit are dropped entirely; the snapshot
                    // after each file then reports the exact count.
                    if (now - lastEmitMillis[0] < 350) return;
                    long sNow = System.nanoTime();
                    long elapsed = sNow - lastSampleTime[0];
                    // Speed is resampled at most every 0.4 s. Example: 8,000,000 bytes over
                    // 500,000,000 ns gives 16,000,000 B/s; with a previous 10,000,000 the smoothed
                    // value becomes (60,000,000 + 64,000,000) / 10 = 12,400,000.
                    if (elapsed >= 400_000_000L) {
                        long dBytes = Math.max(0L, overall - lastSampleBytes[0]);
                        long instantSpeed = elapsed > 0 ? dBytes * 1_000_000_000L / elapsed : 0L;
                        // 指数移动平均（0.6 权重保留之前速度，0.4 接收新速度）
                        smoothedSpeed[0] = smoothedSpeed[0] == 0 ? instantSpeed
                                : (smoothedSpeed[0] * 6L + instantSpeed * 4L) / 10L;
                        lastSampleTime[0] = sNow;
                        lastSampleBytes[0] = overall;
                    }
                    lastEmitMillis[0] = now;
                    updateSnapshot(new Snapshot(spec.id, State.DOWNLOADING,
                            overall, totalBytes, doneFiles,
                            totalFiles, smoothedSpeed[0], currentPath, null, source));
                };

                // Returns the final length of the .part file, including any resumed prefix.
                long bytes = downloadSingleFile(spec, source, rf, part, cb);
                // The check applies only when the tree gave a size; files of unknown size are
                // accepted at any length.
                if (rf.size > 0 && bytes != rf.size) {
                    throw new DownloadException("文件大小校验失败（" + rf.path + "），请重试");
                }
                // 重命名为最终文件
                if (target.exists() && !target.delete()) {
                    throw new DownloadException("无法覆盖缓存文件：" + rf.path);
                }
                if (!part.renameTo(target)) {
                    throw new DownloadException("保存文件失败：" + rf.path);
                }
                // completedBytes moves past this file for the next base, and downloadedBytes keeps
                // the same value for the catch blocks.
                downloadedBytes = completedBytes + bytes;
                completedBytes = downloadedBytes;
                completedFiles++;
                updateSnapshot(new Snapshot(spec.id, State.DOWNLOADING, downloadedBytes,
                        totalBytesHint, completedFiles, totalFilesHint, smoothedSpeed[0],
                        rf.path, null, source));
            }

            checkInterrupted();
            // 完整性校验：所有文件校验大小，提供 SHA-256 的文件再校验哈希
            updateSnapshot(new Snapshot(spec.id, State.VERIFYING, totalBytesHint,
                    totalBytesHint, totalFilesHint, totalFilesHint, 0L,
                    "正在校验模型文件完整性…", null, source));
            for (RemoteFile rf : files) {
                checkInterrupted();
                File target = new File(staging, rf.path);
                // Sizes are checked again after the download loop, which also catches files
                // changed on disk since.
                if (!target.isFile() || (rf.size > 0 && target.length() != rf.size)) {
                    throw new DownloadException("模型文件不完整，请重试下载");
                }
                // Only 64-character digests are compared; an empty or other-length value means the
                // file is checked by size alone. RemoteFile lowercases the digest so it matches
                // sha256Hex's output.
                if (!rf.sha256.isEmpty() && rf.sha256.length() == 64) {
                    String actual = sha256Hex(target);
                    if (!rf.sha256.equals(actual)) {
                        // The bad file is deleted because its size matches; otherwise the next
                        // pre-scan would count it as done and never fetch it again.
                        target.delete();
                        throw new DownloadException(
                                "文件校验未通过（" + rf.path + "），请重新下载");
                    }
                }
            }

            // 标记完成（删除 .incomplete）
            File incomplete = new File(staging, ".incomplete");
            // The marker goes only after every file passed. A staging directory that failed
            // earlier keeps it.
            incomplete.delete();

            if (!ModelCatalog.isModelDirValid(staging)) {
                throw new DownloadException("下载目录缺少有效的 config.json 或模型图文件");
            }

            // 通知运行时停止当前可能引用旧模型的引擎（仅在该目录正被使用时 reset）
            if (finalDir.exists()) {
                // The engine is reset only when the provider currently uses this directory. The
                // old install is then deleted, because renaming onto an existing non-empty
                // directory fails.
                callResetEngineIfNeeded(finalDir);
                ModelCatalog.deleteRecursively(finalDir);
            }
            // 直接 rename staging → finalDir
            if (!staging.renameTo(finalDir)) {
                throw new DownloadException("安装模型到私有目录失败，请重试");
            }

            // 无可用模型时自动启用新安装的模型
            boolean activated = activateIfNoReadyModel(finalDir);
            // 简短完成通知（UI 端消费一次后清除）
            mLastCompletionNotice = activated
                    ? (spec.displayName + " 下载完成并已自动启用")
                    : (spec.displayName + " 下载完成，可随时切换启用");
            // 持锁清空本次活动任务状态
            synchronized (this) {
                // Success stores an IDLE snapshot. The active id is cleared only if it still names
                // this model.
                mSnapshots.put(spec.id, new Snapshot(spec.id, State.IDLE, 0L, 0L, 0, 0, 0L,
                        null, null, source));
                if (spec.id.equals(mActiveModelId)) {
                    mActiveModelId = null;
                }
            }
            // Listeners are notified after the lock is released, so their callbacks can call back
            // into synchronized getters.
            notifyListeners();
            ModelDownloadService.notifyCompleted(mAppContext, spec.displayName, activated);
        } catch (PausedSignal pausedSignal) {
            // 暂停：保留 staging 与已下载字节
            long partialBytes = ModelCatalog.directorySizeBytes(staging);
            // 取内存累计值与磁盘占用中的较大者
            partialBytes = Math.max(downloadedBytes, partialBytes);
            // Pause keeps staging and stores PAUSED with zero speed. Freeing the slot lets another
            // model start, and a later startDownload for this id resumes from the .part files.
            synchronized (this) {
                mSnapshots.put(spec.id, new Snapshot(spec.id, State.PAUSED, partialBytes,
                        totalBytesHint, completedFiles, totalFilesHint, 0L, null,
                        null, source));
                if (spec.id.equals(mActiveModelId)) mActiveModelId = null;
            }
            notifyListeners();
            ModelDownloadService.stopTracking(mAppContext);
        } catch (CancelledSignal cancel) {
            // Staging is deleted on the worker thread after the connection is gone, so no stream
            // still writes into it.
            ModelCatalog.deleteRecursively(staging);
            synchronized (this) {
                mSnapshots.put(spec.id, new Snapshot(spec.id, State.IDLE, 0L, 0L, 0, 0, 0L,
                        null, null, source));
                if (spec.id.equals(mActiveModelId)) mActiveModelId = null;
            }
            notifyListeners();
            ModelDownloadService.stopTracking(mAppContext);
        } catch (Throwable t) {
            // 捕获 Throwable（含 Error）：任何下载错误都转为失败态并上报，
            // 避免工作线程静默退出而 mActiveModelId 永不清空。
            errorMessage = (t instanceof DownloadException)
                    ? t.getMessage() : "连接下载源失败，请重试或切换下载源";
            // Only DownloadException messages reach the user. IOException, JSON errors and even
            // Error get the generic text and are logged with details.
            Log.e(TAG, "Model download failed (" + spec.id + "): " + t);
            // The larger of the in-memory count and the on-disk size is kept, so a failure during
            // the pre-scan still reports staged bytes.
            long partial = Math.max(downloadedBytes, ModelCatalog.directorySizeBytes(staging));
            synchronized (this) {
                mSnapshots.put(spec.id, new Snapshot(spec.id, State.FAILED, partial,
                        totalBytesHint, completedFiles, totalFilesHint, 0L, null,
                        errorMessage, source));
                if (spec.id.equals(mActiveModelId)) mActiveModelId = null;
            }
            notifyListeners();
            ModelDownloadService.notifyFailed(mAppContext, spec.displayName, errorMessage);
        } finally {
            // Makes sure a later pause or cancel never disconnects a connection from a finished
            // run.
            mCurrentConn = null;
        }
    }

    /** 下载单个文件，支持 Range 断点续传，返回最终字节数。 */
    private long downloadSingleFile(ModelCatalog.ModelSpec spec, String source,
                                    RemoteFile remote, File part,
                                    ProgressCallback cb) throws Exception {
        // Fetches one file into its .part file and returns the final length. A complete part
        // returns at once with no request; a part longer than the known size is discarded first.
        long existing = part.isFile() ? part.length() : 0L;
        if (remote.size > 0 && existing == remote.size) {
            cb.onBytes(existing);
            return existing;
        }
        // 若 part 已经超过 remote.size，丢弃重下
        if (remote.size > 0 && existing > remote.size) {
            part.delete();
            existing = 0L;
        }
        // The literal "modelscope" selects the ModelScope URL; any other source string goes to the
        // Hugging Face-style URL builder as its first argument.
        String url = "modelscope".equals(source)
                ? ModelCatalog.modelScopeFileUrl(spec, remote.path)
                : ModelCatalog.huggingFaceFileUrl(source, spec, remote.path);

        // resume 逻辑：
        //   - 仅在已有 part 字节且「remote.size 未知」或「remote.size 大于 64KB」时启用断点续传
        //   - 服务器未按请求的 offset 续传时，绝不能以 append 方式写入，须从头写 part
        boolean supportsResume = (remote.size < 0 || remote.size > 65536L)
                && existing > 0L;
        // Example: size 40,000 with 10,000 bytes already stored is not resumed, so the part is
        // deleted. A size of -1 with 5,000 stored resumes with Range bytes=5000-.
        if (!supportsResume && existing > 0L) {
            // 不续传 → 清空 part，从 0 开始下载
            part.delete();
            existing = 0L;
        }
        // openWithRedirects adds a Range header only for a positive offset, so -1 requests the
        // whole file.
        HttpURLConnection conn = openWithRedirects(url, supportsResume ? existing : -1L);
        mCurrentConn = conn;
        try {
            int code = conn.getResponseCode();
            // 416 Range Not Satisfiable：part 已完整
            if (code == 416
                    && remote.size > 0 && existing >= remote.size) {
                cb.onBytes(existing);
                return existing;
            }
            boolean resumeAccepted;
            String contentRange = conn.getHeaderField("Content-Range");
            // Example: existing 5000 and header "bytes 5000-9999/10000" match the prefix "bytes
            // 5000-", so the bytes are appended. A 206 while resuming is appended without checking
            // Content-Range. A 200 without Content-Range rewrites from zero. A 200 with a
            // different range triggers a fresh full request. Any other status fails.
            if ((code == HttpURLConnection.HTTP_PARTIAL && supportsResume)
                    || (code == HttpURLConnection.HTTP_OK && supportsResume && contentRange != null
                            && contentRange.startsWith("bytes " + existing + "-"))) {
                // 服务器从请求的 offset 续传：追加写入
                resumeAccepted = true;
            } else if (code == HttpURLConnection.HTTP_OK && contentRange == null) {
                // 服务器返回完整实体：从头覆盖 part
                resumeAccepted = false;
            } else if (code == HttpURLConnection.HTTP_OK && supportsResume) {
                // Content-Range 起点与 part 不符 → 清空 part，重新发起不带 Range 的请求
                conn.disconnect();
                part.delete();
                // Reassigning conn makes the finally block disconnect this new connection, and
                // mCurrentConn lets pause abort it.
                conn = openWithRedirects(url, -1L);
                mCurrentConn = conn;
                code = conn.getResponseCode();
                if (code != HttpURLConnection.HTTP_OK) {
                    throw new DownloadException("下载源响应异常（HTTP " + code + "），可稍后重试或切换镜像");
                }
                resumeAccepted = false;
            } else {
                throw new DownloadException("下载源响应异常（HTTP " + code + "），可稍后重试或切换镜像");
            }
            // The offset is the resumed prefix or zero; this first callback is what puts .part
            // bytes into runDownload's progress.
            long startOffset = resumeAccepted ? existing : 0L;
            cb.onBytes(startOffset);

            long written = startOffset;
            // Append mode follows resumeAccepted; false truncates the part, so a full response
            // never lands after stale bytes.
            try (InputStream in = new BufferedInputStream(conn.getInputStream(), 64 * 1024);
                 FileOutputStream out = new FileOutputStream(part, resumeAccepted)) {
                // 显式 64KB 缓冲
                byte[] buf = new byte[64 * 1024];
                int n;
                while ((n = in.read(buf)) != -1) {
                    // Checked for every chunk of up to 64 KB, so a pause stops writing even if the
                    // disconnect has not yet landed.
                    checkInterrupted();
                    out.write(buf, 0, n);
                    written += n;
                    cb.onBytes(written);
                }
                out.flush();
            }
            checkInterrupted();
            return written;
        } catch (IOException e) {
            // 暂停/取消时连接被断开引发的 IOException 转为对应的中断信号
            checkInterrupted();
            // An IOException with no pending pause or cancel reaches runDownload's generic failure
            // branch.
            throw e;
        } finally {
            // Runs on every exit, including the signals thrown from inside the loop.
            mCurrentConn = null;
            conn.disconnect();
        }
    }

    /**
     * Receives the cumulative byte count for the current file, not a delta.
     */
    private interface ProgressCallback {
        void onBytes(long totalBytesSoFar);
    }

    // ─── 文件树抓取 ───

    private List<RemoteFile> fetchFileTree(ModelCatalog.ModelSpec spec, String source) throws Exception {
        // ModelScope returns one flat listing. Any other source is walked directory by directory
        // into one list.
        if ("modelscope".equals(source)) {
            return fetchModelScopeTree(spec);
        }
        ArrayList<RemoteFile> out = new ArrayList<>();
        fetchHuggingFaceTree(source, spec, "", out);
        return out;
    }

    /**
     * Needs Success true and a Data.Files array. It keeps only blob entries, strips a leading
     * "./", applies shouldDownloadFile, and uses -1 for a missing size and "" for a missing hash.
     */
    private List<RemoteFile> fetchModelScopeTree(ModelCatalog.ModelSpec spec) throws Exception {
        String body = httpGetString(ModelCatalog.modelScopeTreeUrl(spec));
        JSONObject root = new JSONObject(body);
        if (!root.optBoolean("Success", false)) {
            throw new DownloadException("魔搭社区返回失败，可尝试切换 HF-Mirror");
        }
        JSONObject data = root.optJSONObject("Data");
        JSONArray arr = data != null ? data.optJSONArray("Files") : null;
        if (arr == null) {
            throw new DownloadException("魔搭社区未返回文件列表");
        }
        List<RemoteFile> out = new ArrayList<>();
        for (int i = 0; i < arr.length(); i++) {
            JSONObject entry = arr.optJSONObject(i);
            if (entry == null) continue;
            String type = entry.optString("Type", "");
            if (!"blob".equals(type)) continue;
            String path = entry.optString("Path", "");
            if (path.startsWith("./")) path = path.substring(2);
            if (!ModelCatalog.shouldDownloadFile(path)) continue;
            long size = entry.optLong("Size", -1L);
            String sha256 = entry.optString("Sha256", "");
            out.add(new RemoteFile(path, size, sha256));
        }
        return out;
    }

    /**
     * Depth-first recursion, one request per directory, with an interruption check before each.
     * Directories whose path starts with "." are skipped. Size prefers lfs.size, then size. The
     * hash comes only from lfs.oid, so non-LFS files are checked by size alone.
     */
    private void fetchHuggingFaceTree(String source, ModelCatalog.ModelSpec spec, String dirPath,
                                      List<RemoteFile> out) throws Exception {
        checkInterrupted();
        String body = httpGetString(ModelCatalog.huggingFaceTreeUrl(source, spec, dirPath));
        JSONArray arr = new JSONArray(body);
        for (int i = 0; i < arr.length(); i++) {
            JSONObject entry = arr.optJSONObject(i);
            if (entry == null) continue;
            String type = entry.optString("type", "");
            String path = entry.optString("path", "");
            if ("directory".equals(type) && !path.isEmpty() && !path.startsWith(".")) {
                fetchHuggingFaceTree(source, spec, path, out);
            } else if ("file".equals(type) && ModelCatalog.shouldDownloadFile(path)) {
                JSONObject lfs = entry.optJSONObject("lfs");
                long size = lfs != null ? lfs.optLong("size", entry.optLong("size", -1L))
                        : entry.optLong("size", -1L);
                String sha256 = lfs != null ? lfs.optString("oid", "") : "";
                out.add(new RemoteFile(path, size, sha256));
            }
        }
    }

    // ─── HTTP（带重定向，自定义 UA）───

    /**
     * 打开 HTTP 连接（带 UA、限定重定向）。
     *
     * @param rangeFrom 传 {@code > 0} 自动加 {@code Range} 头；传 {@code -1} 不加 Range 头。
     */
    private HttpURLConnection openWithRedirects(String urlString, long rangeFrom) throws Exception {
        // Redirects are followed by hand, so User-Agent, Accept-Encoding and Range are set again
        // on every hop, and a hop that switches between http and https is followed too.
        String current = urlString;
        for (int hop = 0; hop <= MAX_REDIRECTS; hop++) {
            checkInterrupted();
            URL url = new URL(current);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setInstanceFollowRedirects(false);
            conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
            conn.setReadTimeout(READ_TIMEOUT_MS);
            conn.setRequestProperty("User-Agent", USER_AGENT);
            // 关闭 gzip：按原始字节流下载，字节数与 Range 偏移才与文件一致
            conn.setRequestProperty("Accept-Encoding", "identity");
            // An offset of 0 also sends no Range header, so the response is the whole file.
            if (rangeFrom > 0) {
                conn.setRequestProperty("Range", "bytes=" + rangeFrom + "-");
            }
            // Published on every hop, so a pause can abort a connection during a redirect chain.
            mCurrentConn = conn;
            // Sends the request; the connection returned later already holds this response, so
            // callers' getResponseCode adds no new request.
            int code = conn.getResponseCode();
            if (code == HttpURLConnection.HTTP_MOVED_PERM
                    || code == HttpURLConnection.HTTP_MOVED_TEMP
                    || code == HttpURLConnection.HTTP_SEE_OTHER
                    || code == 307 || code == 308) {
                String location = conn.getHeaderField("Location");
                conn.disconnect();
                if (location == null || location.isEmpty()) {
                    throw new DownloadException("下载链接重定向异常");
                }
                // A relative Location, such as a path only, is resolved against the URL of the
                // request that returned it.
                current = new URL(url, location).toString();
                continue;
            }
            return conn;
        }
        throw new DownloadException("下载重定向次数过多");
    }

    /**
     * Reads a whole metadata response into memory as UTF-8. Any status other than 200 becomes a
     * DownloadException.
     */
    private String httpGetString(String urlString) throws Exception {
        HttpURLConnection conn = openWithRedirects(urlString, -1L);
        mCurrentConn = conn;
        try {
            int code = conn.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new DownloadException("获取模型信息失败（HTTP " + code + "），可切换下载源重试");
            }
            try (InputStream in = new BufferedInputStream(conn.getInputStream());
                 ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                byte[] buf = new byte[8192];
                int read;
                while ((read = in.read(buf)) != -1) {
                    // Checked per 8 KB chunk, so large listings can be paused mid-read.
                    checkInterrupted();
                    out.write(buf, 0, read);
                }
                return out.toString(StandardCharsets.UTF_8.name());
            }
        } catch (IOException e) {
            // 暂停/取消时连接被断开引发的 IOException 转为对应的中断信号
            checkInterrupted();
            throw e;
        } finally {
            mCurrentConn = null;
            conn.disconnect();
        }
    }

    // ─── 校验 / 激活 / 通知 ───

    private void ensureIncompleteMarker(File dir) {
        // A failure to create the marker is ignored and does not stop the download.
        File marker = new File(dir, ".incomplete");
        if (!marker.exists()) {
            try { marker.createNewFile(); } catch (IOException ignored) {}
        }
    }

    /**
     * Hashes in 256 KB chunks and checks for pause or cancel after each, so long files stay
     * interruptible. The result is 64 lowercase hex characters.
     */
    private String sha256Hex(File file) throws Exception {
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        // 256KB 缓冲
        try (InputStream in = new BufferedInputStream(new FileInputStream(file), 256 * 1024)) {
            byte[] buf = new byte[256 * 1024];
            int n;
            while ((n = in.read(buf)) != -1) {
                checkInterrupted();
                md.update(buf, 0, n);
            }
        }
        byte[] hash = md.digest();
        StringBuilder sb = new StringBuilder(hash.length * 2);
        // Formatter treats a negative byte as unsigned for %x, so -1 becomes ff and every byte
        // takes two characters.
        for (byte b : hash) sb.append(String.format(Locale.US, "%02x", b));
        return sb.toString();
    }

    /**
     * Compares canonical paths, so different spellings of the same directory match. A null config
     * or any exception skips the reset and lets the install go on. A missing model_path falls back
     * to a fixed default path.
     */
    private void callResetEngineIfNeeded(File dirToReplace) {
        try {
            Bundle current = mAppContext.getContentResolver().call(PROVIDER, "get_config", null, null);
            if (current == null) return;
            String cur = current.getString("model_path",
                    "/data/user/0/io.github.nortera.localainotif/files/models/qwen3.5-0.8b-mnn");
            if (ModelCatalog.canonicalOrAbsolute(new File(cur))
                    .equals(ModelCatalog.canonicalOrAbsolute(dirToReplace))) {
                mAppContext.getContentResolver().call(PROVIDER, "reset_engine", null, null);
            }
        } catch (Throwable ignored) {}
    }

    /**
     * 当前无 ready 模型，或 Provider 的 model_path 已指向 {@code dir} 时，调用
     * Provider {@code set_model_path} 启用该目录，使用户下载完不需要再点【启用】。
     *
     * @return true 仅当本次调用把模型路径写入 Provider 且返回 status 为 "0"
     */
    private boolean activateIfNoReadyModel(File dir) {
        try {
            // A null config counts as not ready, so activation is attempted. If the provider is
            // ready and points elsewhere, nothing is written and false is returned.
            Bundle cur = mAppContext.getContentResolver().call(PROVIDER, "get_config", null, null);
            boolean ready = cur != null && cur.getBoolean("model_ready", false);
            String curPath = cur != null
                    ? cur.getString("model_path",
                            "/data/user/0/io.github.nortera.localainotif/files/models/qwen3.5-0.8b-mnn")
                    : "/data/user/0/io.github.nortera.localainotif/files/models/qwen3.5-0.8b-mnn";
            boolean pointsToDir = ModelCatalog.canonicalOrAbsolute(new File(curPath))
                    .equals(ModelCatalog.canonicalOrAbsolute(dir));
            if (!ready || pointsToDir) {
                Bundle args = new Bundle();
                args.putString("model_path", dir.getAbsolutePath());
                Bundle res = mAppContext.getContentResolver().call(PROVIDER, "set_model_path", null, args);
                return res != null && "0".equals(res.getString("status"));
            }
        } catch (Throwable t) {
            Log.w(TAG, "activateIfNoReadyModel: " + t);
        }
        return false;
    }

    // ─── 中断信号（带统一异常）───

    private void checkInterrupted() {
        // Unchecked exceptions let these signals pass through lambdas and methods without throws
        // clauses.
        if (mCancelRequested) throw new CancelledSignal();
        if (mPauseRequested) throw new PausedSignal();
    }

    /**
     * Kept apart from DownloadException, so runDownload's catch order sends them to the pause and
     * cancel branches before the catch-all Throwable.
     */
    private static final class CancelledSignal extends RuntimeException {}
    private static final class PausedSignal extends RuntimeException {}

    /**
     * Its message is shown to the user verbatim; every other exception gets the generic text.
     */
    private static final class DownloadException extends Exception {
        DownloadException(String message) { super(message); }
    }

    // ─── 内部记录 ───

    private static final class RemoteFile {
        final String path;
        /**
         * -1 when the listing gave no size; the size checks then accept any length.
         */
        final long size;
        final String sha256; // empty when not provided
        RemoteFile(String path, long size, String sha256) {
            this.path = path;
            this.size = size;
            // Trimmed and lowercased, so the digest compares equal to sha256Hex's output.
            this.sha256 = sha256 == null ? "" : sha256.trim().toLowerCase(Locale.ROOT);
        }
    }

    /**
     * Only the map put is locked; listeners are notified outside the lock.
     */
    private void updateSnapshot(Snapshot snap) {
        synchronized (this) {
            mSnapshots.put(snap.modelId, snap);
        }
        notifyListeners();
    }

    private void notifyListeners() {
        // Posts one runnable per call with no payload, so listeners read fresh state through
        // getSnapshot or getActiveSnapshot.
        mMainHandler.post(() -> {
            for (Listener l : mListeners) {
                l.onDownloadStateChanged();
            }
        });
    }
}
