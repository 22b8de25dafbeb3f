/*
 * Hooks into the system notification service by reflection and rewrites the extras of its active
 * notifications with AI group summaries, priority and promotion marks, and single-notification
 * recaps. A refresh is debounced onto a private handler thread, where collect snapshots the record
 * list under the service's lock, turns records into Entry snapshots and groups them into Batch
 * objects. The scheduler then asks prepareDispatch for work, and dispatch hands each unsent batch
 * to a three-thread executor that calls the companion app's content provider. Results are posted
 * back to the handler, written into extras under the lock, and announced to listeners through
 * notifyPostedLocked. A revision counter bumped by every refresh makes a collect pass give up with
 * an empty list whenever the list changed under it.
 */
package io.github.nortera.localainotif;

import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.PowerManager;
import android.service.notification.StatusBarNotification;
import android.util.Log;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Supplier;

/**
 * Summarizes and classifies the active notifications held by NotificationManagerService and
 * rewrites their extras through the service's existing listener update path.
 */
final class NotificationSummaries {
    private static final String TAG = "LocalAiNotif";
    /**
     * Used when the config bundle has no "classify_enabled" value.
     */
    private static final boolean DEFAULT_CLASSIFY_ENABLED = true;
    /**
     * Sorts oldest to newest by the notification's when field, with the key as a tie-breaker so
     * equal times still give a fixed order; Batch keeps the tail of this order, which is the
     * newest items.
     */
    private static final Comparator<Entry> REQUEST_ORDER = Comparator
            .<Entry>comparingLong(entry -> entry.when)
            .thenComparing(entry -> entry.sbn.getKey());

    private final Context context;
    /**
     * The notification manager service instance whose private fields are read below; only reached
     * through reflection.
     */
    private final Object service;
    /**
     * The service's own notification lock; reads of the record list and any write to a
     * notification's extras are synchronized on it.
     */
    private final Object lock;
    /**
     * Field handle rather than a cached list, so each scan reads whatever list object the service
     * currently holds.
     */
    private final Field records;
    /**
     * Live key to record map of the service, used to check that an Entry's record is still the
     * current one for its key before acting on it.
     */
    private final Map<?, ?> recordsByKey;
    private final PowerManager power;
    private final Handler handler;
    private final AsyncConfig config;
    private final SummaryScheduler scheduler;
    private final Method getSbn;
    private final Object listeners;
    /**
     * Listener dispatch method used after extras change so listeners receive the updated
     * notification again.
     */
    private final Method notifyPosted;
    /**
     * Null when its setup threw in the constructor; every use checks for null first.
     */
    private final PriorityGroups priorityGroups;
    /**
     * Computed once and sent with each hook-active report.
     */
    private final String frameworkSummary;

    private boolean modelReady;
    /**
     * False until the first async config update arrives; schedulerRefresh and the keep-alive retry
     * do nothing before then.
     */
    private boolean configReady;
    private boolean keepAliveBound;

    private boolean promotionEnabled;
    /**
     * Key to the post time at which the notification was known to be on screen; extras are only
     * rewritten when this matches the notification's current post time, so a repost starts
     * unpresented.
     */
    private final Map<String, Long> presented = new HashMap<>();
    /**
     * Entry cache reused by entryFor so unchanged notifications keep their computed fingerprint
     * between passes.
     */
    private final Map<String, Entry> entriesByKey = new HashMap<>();
    /**
     * Batch id to the group fingerprint last dispatched; unsent reports nothing to send while the
     * current fingerprint equals this value.
     */
    private final Map<String, String> attempted = new HashMap<>();
    /**
     * Key to the item fingerprint last sent for that notification; single-item batches count only
     * items whose fingerprint differs.
     */
    private final Map<String, String> submittedItems = new HashMap<>();
    /**
     * Ids of batches whose provider request has not finished; finish removes the id.
     */
    private final Set<String> inFlight = new HashSet<>();
    /**
     * Batch id to the summary text returned by the provider, kept while the group fingerprint
     * stays the same.
     */
    private final Map<String, CachedGroup> cachedGroups = new HashMap<>();
    /**
     * Key to the last classification outcome together with the fingerprint and channel it was made
     * for.
     */
    private final Map<String, PriorityDecision> priorityDecisions = new HashMap<>();
    /**
     * Classification tokens (key plus fingerprint) with a request outstanding, so the same content
     * is not sent for classification twice at once.
     */
    private final Set<String> classificationInFlight = new HashSet<>();
    /**
     * Key to the post time for which a promotion classification was started or applied, so each
     * posting is tried once.
     */
    private final Map<String, Long> promotionAttempts = new HashMap<>();
    /**
     * Key to the record last chosen for a recap; compared by identity, so a new record under the
     * same key counts as not yet attempted.
     */
    private final Map<String, Object> recapAttempts = new HashMap<>();

    /**
     * Re-evaluates the keep-alive binding after it died; does nothing until config has arrived.
     */
    private final Runnable retryKeepAlive = () -> {
        if (configReady) {
            updateModelKeepAlive(shouldKeepModelAlive(settings()));
        }
    };
    private final ServiceConnection keepAliveConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            Log.i(TAG, "Model keep-alive service connected");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.w(TAG, "Model keep-alive service disconnected; waiting for reconnect");
        }

        @Override
        public void onBindingDied(ComponentName name) {
            // Moves the state change onto the handler thread, the same thread that runs
            // retryKeepAlive.
            handler.post(() -> {
                // Clearing the flag first lets updateModelKeepAlive see the connection as unbound
                // and bind again on retry; the dead connection is released before that.
                if (keepAliveBound) {
                    keepAliveBound = false;
                    try {
                        context.unbindService(this);
                    } catch (Throwable ignored) {
                    }
                }
                Log.w(TAG, "Model keep-alive binding died; scheduling rebind");
                handler.removeCallbacks(retryKeepAlive);
                if (configReady && shouldKeepModelAlive(settings())) {
                    // Retries the bind two seconds later, only while the settings still ask for a
                    // loaded model.
                    handler.postDelayed(retryKeepAlive, 2000L);
                }
            });
        }

        @Override
        public void onNullBinding(ComponentName name) {
            // The service bound but gave no binder; the binding is dropped and, unlike a dead
            // binding, no retry is scheduled here.
            handler.post(() -> {
                if (keepAliveBound) {
                    keepAliveBound = false;
                    try {
                        context.unbindService(this);
                    } catch (Throwable ignored) {
                    }
                }
            });
        }
    };
    /**
     * Null when its constructor threw; all uses check for null.
     */
    private final ReduceInterruptionsController reduceController;
    /**
     * Runs provider calls for hook reports, recaps, batch requests and pending classifications off
     * the handler thread.
     */
    private final ExecutorService executor = Executors.newFixedThreadPool(3);
    /**
     * Set while a debounced pass is queued so repeated refresh calls share one pass.
     */
    private final AtomicBoolean refreshPending = new AtomicBoolean();
    /**
     * Bumped by every refresh; collect and the recap code read it under the lock and abandon their
     * work if it moved, so no pass acts on a list that changed after it was scanned.
     */
    private final AtomicLong listRevision = new AtomicLong();
    /**
     * Model path the current recap state belongs to, or null while recaps are off or the model is
     * not ready.
     */
    private String recapModelPath;
    /**
     * Incremented whenever recapModelPath changes; finishRecap drops a response carrying an older
     * generation.
     */
    private long recapGeneration;
    /**
     * Only one recap request runs at a time; reconcileRecaps picks nothing while this is set.
     */
    private boolean recapInFlight;
    private String recapInFlightKey;
    private Object recapInFlightRecord;
    private volatile boolean priorityEnabled = true;

    /**
     * Summary text for one batch plus the fingerprint it was made for; pendingPresentation stays
     * true until the text is first written into the summary notification's extras.
     */
    private static final class CachedGroup {
        final String fingerprint;
        final String summary;

        boolean pendingPresentation = true;

        CachedGroup(String fp, String summary) {
            this.fingerprint = fp;
            this.summary = summary;
        }
    }

    /**
     * Classification outcome for one notification; it applies only while both the content
     * fingerprint and the channel are unchanged.
     */
    private record PriorityDecision(
            String fingerprint,
            String channelId,
            boolean important,
            boolean promotion
    ) {
        boolean matches(String fingerprint, String channelId) {
            // Channel ids may be null, hence Objects.equals; the stored fingerprint is never null
            // because it comes from a prepared Entry.
            return Objects.equals(this.channelId, channelId)
                    && this.fingerprint.equals(fingerprint);
        }
    }

    /**
     * Snapshot of one active notification for one pass. The final fields are fixed at
     * construction, while the grouping fields are copied by captureGrouping under the lock and
     * read afterwards without it.
     */
    private static final class Entry {
        final Object record;
        final StatusBarNotification sbn;
        final boolean eligible;
        final long when;
        final String channelId;
        final String title;
        final String text;
        String fingerprint;
        String groupKey;
        String classificationToken;
        boolean visible;
        int flags;
        boolean priority;
        boolean prioritySummary;
        boolean priorityGrouped;
        boolean promotion;

        Entry(
                Object record,
                StatusBarNotification sbn,
                boolean eligible,
                String title,
                String text,
                String fingerprint
        ) {
            this.record = record;
            this.sbn = sbn;
            this.eligible = eligible;
            this.title = title;
            this.text = text;
            this.fingerprint = fingerprint;
            this.channelId = sbn.getNotification().getChannelId();
            this.when = sbn.getNotification().when;
        }

        /**
         * Copies grouping data and marks from the notification under the lock so the grouping
         * steps that follow work on a stable copy; visible records whether extras may be changed
         * now.
         */
        void captureGrouping(boolean visible) {
            this.visible = visible;
            groupKey = sbn.getGroupKey();
            flags = sbn.getNotification().flags;
            priority = PriorityNotification.isMarked(sbn);
            prioritySummary = PriorityNotification.isGroupSummary(sbn);
            priorityGrouped = PriorityNotification.isGrouped(sbn);
            promotion = PromotionNotification.isMarked(sbn);
        }

        /**
         * Idempotent and run outside the lock; a fingerprint carried over by entryFor is reused.
         * For key "k1" and fingerprint "f1" the token is "k1:f1".
         */
        void prepareFingerprint() {
            if (classificationToken != null) return;
            if (fingerprint == null) {
                fingerprint = GroupSummaryData.itemFingerprint(sbn.getKey(), title, text);
            }
            classificationToken = sbn.getKey() + ":" + fingerprint;
        }
    }

    /**
     * One unit of provider work. Ids start with "g:" for a regular group, "vip:" for a priority
     * group and "s:" for a single notification sent only for classification.
     */
    private final class Batch {
        final String id;
        final Entry summary;
        final List<Entry> children;
        final List<Entry> requested;
        final List<Entry> toClassify;
        final boolean priorityGroup;
        final String fingerprint;
        final String versionFingerprint;

        Batch(String id, Entry summary, List<Entry> children, boolean classify) {
            this.id = id;
            this.summary = summary;
            this.children = new ArrayList<>(children);
            priorityGroup = summary != null && summary.prioritySummary;
            fingerprint = groupFingerprint(children);
            versionFingerprint = groupVersionFingerprint(children);
            // A single child needs no sorting or trimming.
            if (children.size() == 1) {
                requested = this.children;
            } else {
                // Only the ten most recent notifications are sent.
                List<Entry> sorted = new ArrayList<>(children);
                // With MAX_ITEMS at ten and 14 children, start is 4 and the ten newest by when are
                // requested, while totalCount still reports all 14.
                sorted.sort(REQUEST_ORDER);
                int start = Math.max(0, sorted.size() - GroupSummaryData.MAX_ITEMS);
                requested = new ArrayList<>(sorted.subList(start, sorted.size()));
            }
            // Empty for priority groups or when classification is off, so the request then only
            // summarizes.
            toClassify = unclassifiedItems(requested, classify, priorityGroup);
        }
    }

    /**
     * Any missing service field or method throws here and fails construction, while priority
     * groups and the Reduce Interruptions controller are optional and only logged on failure.
     */
    NotificationSummaries(ModuleMain module, Context context, Object service,
                          ClassLoader classLoader, Supplier<Bundle> initialConfig)
            throws Exception {
        this.context = context;
        this.service = service;
        frameworkSummary = formatFrameworkSummary(module);
        power = context.getSystemService(PowerManager.class);

        Class<?> serviceClass = service.getClass();
        // Loaded through the given loader because the record class lives in the system server.
        Class<?> recordClass = classLoader.loadClass(
                "com.android.server.notification.NotificationRecord");
        // notifyPostedLocked is looked up by its two NotificationRecord parameters.
        Class<?>[] recordArgs = {recordClass, recordClass};
        lock = ModuleMain.findField(serviceClass, "mNotificationLock").get(service);
        records = ModuleMain.findField(serviceClass, "mNotificationList");
        recordsByKey = (Map<?, ?>) ModuleMain.findField(serviceClass, "mNotificationsByKey")
                .get(service);
        listeners = ModuleMain.findField(serviceClass, "mListeners").get(service);
        getSbn = ModuleMain.findMethod(recordClass, "getSbn");
        notifyPosted = ModuleMain.findMethod(
                listeners.getClass(), "notifyPostedLocked", recordArgs);
        PriorityGroups groups = null;
        try {
            groups = new PriorityGroups(module, service, lock, recordClass, getSbn,
                    listeners, notifyPosted);
        } catch (Exception error) {
            Log.w(TAG, "Failed to set up native priority groups", error);
        }
        priorityGroups = groups;

        // Dedicated thread for receivers, config callbacks, the scheduler and every posted result,
        // so bookkeeping updates happen on it in order.
        HandlerThread worker = new HandlerThread("LocalAiNotif-notifications");
        worker.start();
        handler = new Handler(worker.getLooper());
        ReduceInterruptionsController reduce = null;
        try {
            reduce = new ReduceInterruptionsController(
                    module, context, service, classLoader, lock, records, recordsByKey,
                    listeners, getSbn, notifyPosted, handler,
                    this::dispatchPendingClassifications,
                    this::onReduceStateMirrored);
        } catch (Exception error) {
            Log.w(TAG, "Failed to initialize Reduce Interruptions controller", error);
        }
        reduceController = reduce;
        // Config is fetched on its own single-thread executor and onAsyncConfigUpdated runs once
        // it is available.
        config = new AsyncConfig(
                handler,
                Executors.newSingleThreadExecutor(),
                initialConfig,
                this::onAsyncConfigUpdated);
        // The scheduler calls prepareDispatch to obtain work when it decides to run.
        scheduler = new SummaryScheduler(context, handler, config, this::prepareDispatch);

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_SCREEN_ON);
        intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
        intentFilter.addAction(Intent.ACTION_USER_UNLOCKED);
        intentFilter.addAction("io.github.nortera.localainotif.CONFIG_CHANGED");
        intentFilter.addAction("io.github.nortera.localainotif.PING_SYSTEM_HOOK");
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context ctx, Intent intent) {
                // Screen on and off fall to the last branch and trigger a refresh, since screen
                // state decides which notifications count as presented.
                String action = intent.getAction();
                if ("io.github.nortera.localainotif.PING_SYSTEM_HOOK".equals(action)) {
                    reportHookActiveAsync();
                } else if ("io.github.nortera.localainotif.CONFIG_CHANGED".equals(action)
                        || Intent.ACTION_USER_UNLOCKED.equals(action)) {
                    NotificationSummaries.this.config.refresh();
                    if (Intent.ACTION_USER_UNLOCKED.equals(action)) {
                        reportHookActiveAsync();
                    }
                } else {
                    refresh();
                }
            }
        }, intentFilter, null, handler, Context.RECEIVER_EXPORTED);

        // Only senders holding the status bar service permission are accepted. keys and post_times
        // are parallel lists; a missing list or a length mismatch discards the whole broadcast.
        IntentFilter presentedFilter = new IntentFilter(
                "io.github.nortera.localainotif.NOTIFICATIONS_PRESENTED");
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context ctx, Intent intent) {
                ArrayList<String> keys = intent.getStringArrayListExtra("keys");
                long[] postTimes = intent.getLongArrayExtra("post_times");
                if (keys == null || postTimes == null || keys.size() != postTimes.length) return;
                synchronized (lock) {
                    try {
                        for (int i = 0; i < keys.size(); i++) {
                            String key = keys.get(i);
                            Object record = recordsByKey.get(key);
                            if (record == null) continue;
                            StatusBarNotification sbn = (StatusBarNotification)
                                    NotificationSummaries.this.getSbn.invoke(record);
                            // Only a matching post time is recorded, so a notification reposted
                            // after it was rendered is not treated as presented.
                            if (sbn.getPostTime() == postTimes[i]) {
                                presented.put(key, postTimes[i]);
                            }
                        }
                    } catch (ReflectiveOperationException error) {
                        Log.w(TAG, "Failed to match rendered notifications", error);
                    }
                }
                refresh();
            }
        }, presentedFilter, "android.permission.STATUS_BAR_SERVICE", handler,
                Context.RECEIVER_EXPORTED);

        // First config load is queued on the handler; until it completes configReady stays false.
        handler.post(config::refresh);
        reportHookActiveAsync();
    }

    private void reportHookActiveAsync() {
        // Tells the companion app's provider that the hook is running and which version and
        // framework host it; any failure, such as the provider being unreachable, is swallowed.
        executor.execute(() -> {
            try {
                Bundle extras = new Bundle();
                extras.putInt("system_hook_version_code", Config.MODULE_VERSION_CODE);
                extras.putString("system_hook_framework", frameworkSummary);
                context.getContentResolver().call(
                        Uri.parse("content://io.github.nortera.localainotif.provider"),
                        "report_hook_active", "system", extras);
            } catch (Throwable ignored) {
            }
        });
    }

    /**
     * Example: name " Host ", version "1.2" and API 100 give "Host 1.2 (API 100)". A null or empty
     * name, or any exception, falls back to the fixed default name.
     */
    static String formatFrameworkSummary(ModuleMain module) {
        try {
            String name = module.getFrameworkName();
            String version = module.getFrameworkVersion();
            int api = module.getApiVersion();
            StringBuilder summary = new StringBuilder();
            summary.append(name != null && !name.isEmpty() ? name.trim() : "LSPosed");
            if (version != null && !version.isEmpty()) summary.append(' ').append(version.trim());
            if (api > 0) summary.append(" (API ").append(api).append(')');
            return summary.toString();
        } catch (Throwable ignored) {
            return "LSPosed";
        }
    }

    void refresh() {
        // Incremented before the debounce so a collect pass already running sees the change and
        // aborts.
        listRevision.incrementAndGet();
        if (reduceController != null) reduceController.onNotificationListChanged();
        // Three calls within 150 ms queue one pass; calls made after the flag is reset queue the
        // next one.
        if (refreshPending.compareAndSet(false, true)) {
            handler.postDelayed(() -> {
                // Reset before the pass runs so a refresh triggered by the pass itself schedules
                // another.
                refreshPending.set(false);
                schedulerRefresh();
            }, 150L);
        }
    }

    private Bundle settings() {
        return config.get();
    }

    /**
     * Stores the controller's enabled state in the local config cache only.
     */
    private void onReduceStateMirrored(boolean enabled) {
        AsyncConfig cache = config;
        if (cache != null) {
            cache.putBooleanLocal("reduce_interruptions_enabled", enabled);
        }
    }

    private void onAsyncConfigUpdated() {
        // The first config delivery unlocks schedulerRefresh and the keep-alive retry.
        configReady = true;
        if (reduceController != null) reduceController.onConfigUpdated(settings());
        schedulerRefresh();
    }

    private void schedulerRefresh() {
        // Nothing is scheduled before config arrives.
        if (!configReady) return;
        Bundle current = settings();
        updateModelKeepAlive(shouldKeepModelAlive(current));
        boolean newPriority = current.getBoolean("priority_enabled", true);
        boolean newModelReady = current.getBoolean("model_ready");
        // && binds tighter than ||, so this reads as priority switching on, or the model becoming
        // ready; either one clears attempt records so earlier groups and items can be sent again.
        if (newPriority && !priorityEnabled || (newModelReady && !modelReady)) {
            // Enabling priority or a newly ready model allows earlier attempts to be retried.
            attempted.clear();
            submittedItems.clear();
        }
        modelReady = newModelReady;
        priorityEnabled = newPriority;
        boolean newPromotionEnabled = current.getBoolean("promotion_filter");
        // Any change of the promotion filter forgets promotion attempts; switching it off also
        // removes every promotion mark.
        if (promotionEnabled != newPromotionEnabled) {
            promotionAttempts.clear();
            promotionEnabled = newPromotionEnabled;
            if (!promotionEnabled) clearPromotions();
        }
        scheduler.refresh();
    }

    /**
     * Keep-alive is wanted only when both "always_load_model" and "model_ready" are true; a null
     * bundle means no.
     */
    private static boolean shouldKeepModelAlive(Bundle config) {
        return config != null
                && config.getBoolean("always_load_model", false)
                && config.getBoolean("model_ready", false);
    }

    private void updateModelKeepAlive(boolean enabled) {
        // A pending retry is cancelled first, then nothing more happens when the binding already
        // has the wanted state.
        handler.removeCallbacks(retryKeepAlive);
        if (enabled == keepAliveBound) return;
        if (enabled) {
            Intent intent = new Intent().setClassName(
                    "io.github.nortera.localainotif",
                    "io.github.nortera.localainotif.ModelKeepAliveService");
            try {
                keepAliveBound = context.bindService(intent, keepAliveConnection,
                        Context.BIND_AUTO_CREATE | Context.BIND_NOT_FOREGROUND);
                Log.i(TAG, "Model keep-alive bind " + (keepAliveBound ? "active" : "failed"));
                // A false return still leaves the connection registered, so it is released right
                // away.
                if (!keepAliveBound) {
                    try {
                        context.unbindService(keepAliveConnection);
                    } catch (Throwable ignored) {
                    }
                }
            } catch (Throwable error) {
                keepAliveBound = false;
                Log.w(TAG, "Failed to bind model keep-alive service", error);
            }
        } else {
            // The flag is cleared before unbinding so a failing unbind still leaves the state as
            // unbound.
            keepAliveBound = false;
            try {
                context.unbindService(keepAliveConnection);
                Log.i(TAG, "Model keep-alive unbound");
            } catch (Throwable error) {
                Log.w(TAG, "Failed to unbind model keep-alive service", error);
            }
        }
    }

    private boolean isPriorityEligible(StatusBarNotification sbn, Bundle config) {
        return PriorityNotification.isEligible(sbn.getNotification());
    }

    /**
     * True only while the stored decision matches the entry's current fingerprint and channel, so
     * changed content is classified again.
     */
    private boolean hasPriorityDecision(Entry entry) {
        PriorityDecision decision = priorityDecisions.get(entry.sbn.getKey());
        return decision != null && decision.matches(entry.fingerprint, entry.channelId);
    }

    private List<Entry> unclassifiedItems(List<Entry> items, boolean classifyEnabled,
                                          boolean isPriorityGroup) {
        // Priority groups are never classified through this path.
        if (!classifyEnabled || isPriorityGroup) return List.of();
        ArrayList<Entry> result = new ArrayList<>();
        for (Entry entry : items) {
            // An item qualifies when it is eligible, has a non-blank title or text, and lacks a
            // matching decision.
            if (entry.eligible && (!entry.title.isBlank() || !entry.text.isBlank())
                    && !hasPriorityDecision(entry)) {
                result.add(entry);
            }
        }
        return result;
    }

    private void updatePriority(Entry entry) throws ReflectiveOperationException {
        Notification notification = entry.sbn.getNotification();
        PriorityDecision decision = priorityDecisions.get(entry.sbn.getKey());
        // Marked important only when priority is on, the item is eligible and a stored important
        // decision matches its current fingerprint and channel; otherwise the mark is removed.
        boolean important = priorityEnabled && entry.eligible
                && decision != null
                && decision.important()
                && decision.matches(entry.fingerprint, notification.getChannelId());
        // setMarked returns false when nothing changed, so unchanged notifications are not
        // re-announced.
        if (!PriorityNotification.setMarked(entry.sbn, important)) return;
        PriorityNotification.notifyUpdated(
                listeners, notifyPosted, entry.record, entry.sbn);
        // A changed mark alters grouping, so another pass is queued.
        refresh();
    }

    /**
     * Builds the batches for one pass in phases: scan records under the lock, fingerprint outside
     * it, recheck and apply presented state and priority marks under the lock, group outside it,
     * prune bookkeeping, then build batches. Any revision change between phases returns an empty
     * list.
     */
    private List<Batch> collect(Bundle config) throws Exception {
        // Screen state is read once so every decision in this pass uses the same value.
        boolean interactive = power.isInteractive();
        List<Entry> current = new ArrayList<>();
        List<Object> priorityCandidates = new ArrayList<>();
        long revision;
        synchronized (lock) {
            revision = listRevision.get();
            for (Object record : (List<?>) records.get(service)) {
                StatusBarNotification sbn = (StatusBarNotification) getSbn.invoke(record);
                boolean eligible = isPriorityEligible(sbn, config);
                // Eligible notifications have their original content stored before anything in
                // this pass rewrites them.
                if (eligible) GroupSummaryData.rememberOriginal(sbn.getNotification());
                current.add(entryFor(record, sbn, eligible));
                if (PriorityNotification.isMarked(sbn)
                        || PriorityNotification.isGroupSummary(sbn)) {
                    priorityCandidates.add(record);
                }
            }
            // Native priority groups are reconciled from records that carry a priority mark or are
            // priority group summaries.
            if (priorityGroups != null) {
                priorityGroups.reconcile(priorityCandidates, priorityEnabled);
            }
        }
        // Cached entries already hold a token, so only new or changed notifications are
        // fingerprinted here, outside the lock.
        for (Entry entry : current) entry.prepareFingerprint();
        Map<String, List<Entry>> groups = new LinkedHashMap<>();
        Map<String, Entry> summaries = new HashMap<>();
        Map<String, List<Entry>> priorityBatches = new HashMap<>();
        Set<String> classifyEligibleKeys = new HashSet<>();
        Set<String> currentKeys = new HashSet<>();
        Set<String> groupsWithHiddenEntries = new HashSet<>();
        // Minimum total child text length a regular group needs before it is summarized.
        int minimumLength = config.getInt("min_length", Config.DEFAULT_MIN_LENGTH);
        boolean generateRegularGroupSummaries =
                config.getBoolean("group_summary", true);
        boolean classifyEnabled = isClassifyEnabled(config);
        List<Entry> pendingReduceCandidates = new ArrayList<>();
        // Work queued by collectPending under the lock is submitted in the finally block even when
        // the pass aborts, because collectPending has already marked those tokens as in flight.
        try {
            synchronized (lock) {
                // Give up if the notification list changed since the scan above.
                if (listRevision.get() != revision) return List.of();
                boolean hasPendingReduce = reduceController != null
                        && reduceController.hasPendingNotifications();
                for (Entry entry : current) {
                    StatusBarNotification sbn = entry.sbn;
                    String key = sbn.getKey();
                    // A replaced record means the snapshot is stale, so the pass ends.
                    if (recordsByKey.get(key) != entry.record) return List.of();
                    // Pending classification is only considered while Reduce Interruptions has
                    // waiting items or the promotion filter is on with a ready model.
                    if (hasPendingReduce || (promotionEnabled && modelReady)) {
                        collectPending(entry, hasPendingReduce, pendingReduceCandidates);
                    }
                    if (!interactive) {
                        // Notifications posted while the screen is off count as presented.
                        presented.put(key, sbn.getPostTime());
                    }
                    // Presented means the recorded post time equals the current one; a missing
                    // entry compares null with a long and is false.
                    boolean canBeAlteredNow = Objects.equals(presented.get(key), sbn.getPostTime());
                    // Group summary notifications never get priority marks here.
                    if (canBeAlteredNow
                            && (sbn.getNotification().flags & Notification.FLAG_GROUP_SUMMARY) == 0) {
                        updatePriority(entry);
                    }
                    entry.captureGrouping(canBeAlteredNow);
                }
                if (listRevision.get() != revision) return List.of();
            }
        } finally {
            // Submitted only after the lock is released.
            submitPending(pendingReduceCandidates);
        }
        reconcileRecaps(current, config, revision, interactive);
        for (Entry entry : current) {
            String key = entry.sbn.getKey();
            currentKeys.add(key);
            // A group holding any notification not yet presented is not summarized. This includes
            // its summary notification.
            if (!entry.visible) groupsWithHiddenEntries.add(entry.groupKey);
            // Summary notifications never become children; they are kept as summaries only when
            // visible.
            if ((entry.flags & Notification.FLAG_GROUP_SUMMARY) != 0) {
                if (entry.visible) summaries.put(entry.groupKey, entry);
                continue;
            }
            // Every non-summary key may keep classification state, even hidden ones.
            classifyEligibleKeys.add(key);
            // Hidden notifications and promotion-marked ones while the filter is on are left out
            // of all grouping.
            if (entry.visible && (!promotionEnabled || !entry.promotion)) {
                // A priority-marked item that is not natively grouped leaves its app group and is
                // only collected into the per-app priority batch below.
                if (!priorityEnabled || !entry.priority || entry.priorityGrouped) {
                    groups.computeIfAbsent(entry.groupKey, k -> new ArrayList<>()).add(entry);
                }
                // Priority batches are only built when group summaries are switched on.
                if (generateRegularGroupSummaries && priorityEnabled && entry.priority) {
                    priorityBatches.computeIfAbsent(priorityBatchId(entry.sbn),
                            k -> new ArrayList<>()).add(entry);
                }
            }
        }

        if (listRevision.get() != revision) return List.of();
        // Bookkeeping is trimmed to current keys; submittedItems and priorityDecisions keep only
        // non-summary keys.
        promotionAttempts.keySet().retainAll(currentKeys);
        submittedItems.keySet().retainAll(classifyEligibleKeys);
        priorityDecisions.keySet().retainAll(classifyEligibleKeys);
        presented.keySet().retainAll(currentKeys);
        entriesByKey.keySet().retainAll(currentKeys);
        synchronized (lock) {
            // Reduce Interruptions is trimmed only when the list is still the one scanned, so a
            // concurrent change cannot make it drop new keys.
            if (reduceController != null && listRevision.get() == revision) {
                reduceController.retainActiveKeys(currentKeys);
            }
        }
        List<Batch> result = new ArrayList<>();
        Set<String> cachedBatches = new HashSet<>();
        for (Map.Entry<String, List<Entry>> group : groups.entrySet()) {
            List<Entry> children = group.getValue();
            Entry summary = summaries.get(group.getKey());
            boolean priorityGroup = summary != null && summary.prioritySummary;
            // Example: a visible summary with three visible eligible children of 40, 35 and 30
            // characters gives a total of 105, so with a min_length of 100 the group is
            // summarized; one empty text or one hidden member stops it.
            boolean full = generateRegularGroupSummaries
                    && modelReady && summary != null && children.size() >= 2
                    && !groupsWithHiddenEntries.contains(group.getKey());
            for (int i = 0; full && i < children.size(); i++) {
                // A priority group needs every child priority-marked; a regular group needs every
                // child eligible with non-empty text.
                Entry child = children.get(i);
                full = priorityGroup
                        ? child.priority
                        : child.eligible && !child.text.isEmpty();
            }
            // Priority groups skip the length check.
            int totalTextLength = priorityGroup ? 0 : children.stream()
                    .mapToInt(child -> child.text.trim().length())
                    .sum();
            boolean shouldSummarize = full && (priorityGroup
                    || totalTextLength > minimumLength);
            if (shouldSummarize) {
                // A priority group uses the per-user, per-app id, the same id priorityBatches
                // uses, so that entry is removed there and not handled twice.
                String id = priorityGroup ? priorityBatchId(summary.sbn)
                        : "g:" + group.getKey();
                Batch batch = new Batch(id, summary, children, classifyEnabled);
                result.add(batch);
                cachedBatches.add(batch.id);
                if (priorityGroup) {
                    priorityBatches.remove(id);
                    // An attempt recorded for other content is dropped.
                    if (!batch.fingerprint.equals(attempted.get(id))) attempted.remove(id);
                }
                // Children beyond the newest requested window are not classified by the group
                // batch, so each gets its own single-item batch.
                if (classifyEnabled && !priorityGroup) {
                    Set<Entry> requested = new HashSet<>(batch.requested);
                    for (Entry child : children) {
                        if (!requested.contains(child) && child.eligible
                                && (!child.title.isBlank() || !child.text.isBlank())
                                && !hasPriorityDecision(child)) {
                            result.add(new Batch("s:" + child.sbn.getKey(), null,
                                    List.of(child), true));
                        }
                    }
                }
                // A cached summary made for other content is discarded.
                CachedGroup cached = cachedGroups.get(batch.id);
                if (cached != null && !cached.fingerprint.equals(batch.fingerprint)) {
                    cachedGroups.remove(batch.id);
                    cached = null;
                }
                if (cached != null) {
                    // A summary never shown yet is held back while the screen is on if
                    // summarize_screen_on is off; only the summarizing marker is cleared and the
                    // cache entry is kept.
                    if (cached.pendingPresentation && interactive
                            && !config.getBoolean("summarize_screen_on", true)) {
                        clearSummaryState(summary, revision, false, true);
                    } else {
                        synchronized (lock) {
                            // The summary is written only if its record is still current and the
                            // list has not changed.
                            if (isCurrentSummary(summary, revision)) {
                                setGroup(summary, batch.versionFingerprint, cached.summary);
                                if (cached.pendingPresentation) {
                                    Log.i(TAG, "Applied group summary");
                                }
                                cached.pendingPresentation = false;
                            }
                        }
                    }
                } else {
                    // Without a cached summary any old summary extras are removed; the summarizing
                    // marker survives while a request for this batch is in flight.
                    clearSummaryState(summary, revision, true, !inFlight.contains(batch.id));
                }
            } else {
                // Groups not summarized lose any summary extras and marker.
                if (summary != null) {
                    clearSummaryState(summary, revision, true, true);
                }
                // Each child is offered for classification alone; items already carrying the AI
                // flag are skipped.
                for (Entry child : children) {
                    if (classifyEnabled && child.eligible
                            && (!child.title.isBlank() || !child.text.isBlank())
                            && (child.flags & GroupSummaryData.AI_FLAG) == 0
                            && !hasPriorityDecision(child)) {
                        result.add(new Batch("s:" + child.sbn.getKey(), null,
                                List.of(child), true));
                    }
                }
            }
        }
        // A visible summary notification whose children were all filtered out loses its summary
        // extras.
        for (Map.Entry<String, Entry> stale : summaries.entrySet()) {
            if (!groups.containsKey(stale.getKey())) {
                clearSummaryState(stale.getValue(), revision, true, true);
            }
        }
        // Ids whose attempt records survive this pass; every batch returned counts.
        Set<String> activeBatches = new HashSet<>();
        for (Batch batch : result) activeBatches.add(batch.id);
        for (Map.Entry<String, List<Entry>> grouped : priorityBatches.entrySet()) {
            String id = grouped.getKey();
            String attemptedFingerprint = attempted.get(id);
            CachedGroup cached = cachedGroups.get(id);
            // Priority batches left over here have no summarized group this pass; their state is
            // kept only if they have two or more items, earlier state, and unchanged content.
            if (grouped.getValue().size() < 2
                    || (attemptedFingerprint == null && cached == null)) {
                continue;
            }
            String currentFingerprint = groupFingerprint(grouped.getValue());
            if (currentFingerprint.equals(attemptedFingerprint)) activeBatches.add(id);
            if (cached != null && currentFingerprint.equals(cached.fingerprint)) {
                cachedBatches.add(id);
            }
        }
        if (listRevision.get() != revision) return List.of();
        for (Entry entry : current) {
            // Summaries of groups with hidden children keep their cached state.
            if (groupsWithHiddenEntries.contains(entry.groupKey)
                    && (entry.flags & Notification.FLAG_GROUP_SUMMARY) != 0) {
                String id = entry.prioritySummary
                        ? priorityBatchId(entry.sbn) : "g:" + entry.groupKey;
                cachedBatches.add(id);
                activeBatches.add(id);
            }
        }
        // Cache and attempt entries for any other id are dropped.
        cachedGroups.keySet().retainAll(cachedBatches);
        attempted.keySet().retainAll(activeBatches);
        if (listRevision.get() != revision) return List.of();
        return result;
    }

    /**
     * Chooses at most one notification for a recap per pass, clears stale recap extras on the
     * others, marks the chosen one as in flight and asks the provider on the executor; finishRecap
     * applies the answer on the handler.
     */
    private void reconcileRecaps(List<Entry> current, Bundle config, long revision,
                                 boolean interactive)
            throws ReflectiveOperationException {
        boolean enabled = config.getBoolean("notification_recap", false);
        boolean allowScreenOn = config.getBoolean("recap_screen_on", true);
        int minimumLength = Config.sanitizeRecapMinLength(
                config.getInt("recap_min_length", Config.DEFAULT_RECAP_MIN_LENGTH));
        // A null path means recaps are off or the model is not ready.
        String modelPath = enabled && modelReady
                ? config.getString("model_path",
                "/data/user/0/io.github.nortera.localainotif/files/models/qwen3.5-0.8b-mnn")
                : null;
        boolean screenAllows = !interactive || allowScreenOn;
        int selected = -1;
        String selectedBody = "";
        long generation;
        synchronized (lock) {
            if (listRevision.get() != revision) return;
            // Any change of path, including to or from null, starts a new generation and forgets
            // every attempt, so older responses are discarded.
            boolean modelChanged = !Objects.equals(modelPath, recapModelPath);
            if (modelChanged) {
                recapModelPath = modelPath;
                recapGeneration++;
                recapAttempts.clear();
            }
            // Attempts for notifications no longer posted are dropped.
            recapAttempts.keySet().retainAll(recordsByKey.keySet());
            for (int i = 0; i < current.size(); i++) {
                Entry entry = current.get(i);
                String key = entry.sbn.getKey();
                if (recordsByKey.get(key) != entry.record) continue;
                Notification notification = entry.sbn.getNotification();
                boolean eligible = modelPath != null && entry.eligible
                        && (!promotionEnabled || !entry.promotion);
                String body = NotificationRecap.body(notification);
                // A candidate must be eligible, not promotion-marked while the filter is on, and
                // have a body long enough for NotificationRecap.isLong.
                boolean poolCandidate = eligible
                        && NotificationRecap.isLong(body, minimumLength);
                if (!poolCandidate) {
                    recapAttempts.remove(key);
                }
                // True only for the exact record whose recap is currently requested.
                boolean processing = recapInFlight && key.equals(recapInFlightKey)
                        && entry.record == recapInFlightRecord;
                if (notification.extras != null) {
                    boolean clearedExtras = false;
                    // A stored recap is removed when the notification no longer qualifies or was
                    // made by another model.
                    if ((!poolCandidate || modelChanged)
                            && notification.extras.containsKey("localai.notification_recap")) {
                        notification.extras.remove("localai.notification_recap");
                        clearedExtras = true;
                    }
                    // The in-flight marker is also removed from any record that is not the one
                    // being processed.
                    if ((!poolCandidate || modelChanged || !processing)
                            && notification.extras.containsKey(
                                    "localai.notification_recap_in_flight")) {
                        notification.extras.remove("localai.notification_recap_in_flight");
                        clearedExtras = true;
                    }
                    if (clearedExtras) {
                        PriorityNotification.notifyUpdated(
                                listeners, notifyPosted, entry.record, entry.sbn);
                    }
                }
                // Pick the most recently posted candidate not yet attempted for this record.
                if (poolCandidate && screenAllows && !recapInFlight && entry.visible
                        && recapAttempts.get(key) != entry.record
                        && (selected < 0 || current.get(selected).sbn.getPostTime()
                        <= entry.sbn.getPostTime())) {
                    selected = i;
                    selectedBody = body;
                }
            }
            // Nothing is sent when no candidate was found or a recap is already running.
            if (selected < 0) return;
            generation = recapGeneration;
            String selectedKey = current.get(selected).sbn.getKey();
            recapInFlight = true;
            recapInFlightKey = selectedKey;
            recapInFlightRecord = current.get(selected).record;
            // The record is recorded as attempted before the request, so a failed or empty answer
            // does not make it selectable again until its content changes.
            recapAttempts.put(selectedKey, current.get(selected).record);
            Notification selectedNotification = current.get(selected).sbn.getNotification();
            if (selectedNotification.extras != null) {
                // The marker holds a fingerprint of the body being recapped.
                selectedNotification.extras.putString(
                        "localai.notification_recap_in_flight",
                        NotificationRecap.bodyFingerprint(selectedBody));
                PriorityNotification.notifyUpdated(
                        listeners, notifyPosted, current.get(selected).record,
                        current.get(selected).sbn);
            }
        }
        final Entry target = current.get(selected);
        final String sourceBody = selectedBody;
        // The title is clipped to 120 characters and the body to the recap input limit before the
        // call.
        executor.execute(() -> {
            Bundle request = new Bundle();
            request.putString("title", LlmEngine.clip(target.title, 120));
            request.putString("body", LlmEngine.clip(sourceBody, NotificationRecap.MAX_INPUT_LENGTH));
            request.putInt("min_length", minimumLength);
            Bundle response = ModuleMain.callProvider(context, "summarize_recap", request);
            // A null response or a status other than "0" gives an empty summary; the result is
            // still posted so the in-flight state is reset.
            String summary = response != null
                    && "0".equals(response.getString("status"))
                    ? response.getString("localai.notification_recap", "")
                    : "";
            handler.post(() -> finishRecap(target, sourceBody, generation, summary));
        });
    }

    /**
     * Clears the in-flight state first so the next pass can select again, applies the summary only
     * if the generation, settings and model path still agree and the notification is unchanged,
     * and always asks the scheduler for another pass.
     */
    private void finishRecap(Entry entry, String sourceBody, long generation, String summary) {
        recapInFlight = false;
        recapInFlightKey = null;
        recapInFlightRecord = null;
        try {
            Bundle config = settings();
            boolean recapApplicable = !summary.isBlank() && generation == recapGeneration
                    && config.getBoolean("notification_recap", false)
                    && config.getBoolean("model_ready")
                    && Objects.equals(recapModelPath,
                    config.getString("model_path",
                    "/data/user/0/io.github.nortera.localainotif/files/models/qwen3.5-0.8b-mnn"));
            int minimumLength = Config.sanitizeRecapMinLength(
                    config.getInt("recap_min_length", Config.DEFAULT_RECAP_MIN_LENGTH));
            synchronized (lock) {
                String key = entry.sbn.getKey();
                // A replaced or removed record gets nothing.
                if (recordsByKey.get(key) != entry.record) return;
                StatusBarNotification current =
                        (StatusBarNotification) getSbn.invoke(entry.record);
                Notification notification = current.getNotification();
                boolean changed = false;
                if (notification.extras != null && notification.extras.containsKey(
                        "localai.notification_recap_in_flight")) {
                    notification.extras.remove("localai.notification_recap_in_flight");
                    changed = true;
                }
                String latestBody = NotificationRecap.body(notification);
                // Changed body or title forgets the attempt so the new content can be recapped;
                // the two-argument remove only drops it while it still points at this record.
                if (!sourceBody.equals(latestBody)
                        || !entry.title.equals(GroupSummaryData.title(notification))) {
                    recapAttempts.remove(key, entry.record);
                } else if (!NotificationRecap.isLong(latestBody, minimumLength)) {
                    recapAttempts.remove(key, entry.record);
                } else if (recapApplicable && PriorityNotification.isEligible(notification)
                        && (!promotionEnabled
                        || !PromotionNotification.isMarked(current))
                        && notification.extras != null) {
                    notification.extras.putString("localai.notification_recap", summary);
                    changed = true;
                }
                if (changed) {
                    PriorityNotification.notifyUpdated(
                            listeners, notifyPosted, entry.record, current);
                }
            }
        } catch (Exception error) {
            Log.w(TAG, "Failed to apply notification recap", error);
        } finally {
            scheduler.refresh();
        }
    }

    /**
     * True only while the list revision is unchanged and the key still maps to the same record.
     */
    private boolean isCurrentSummary(Entry summary, long revision) {
        return listRevision.get() == revision
                && recordsByKey.get(summary.sbn.getKey()) == summary.record;
    }

    /**
     * Caller chooses whether to remove summary extras, the summarizing marker, or both; nothing
     * happens when the summary record is stale.
     */
    private void clearSummaryState(Entry summary, long revision, boolean group,
                                   boolean summarizing) throws Exception {
        synchronized (lock) {
            if (!isCurrentSummary(summary, revision)) return;
            if (group) clearGroup(summary);
            if (summarizing) clearSummarizing(summary);
        }
    }

    /**
     * Example: user 0 and package "com.example.chat" give "vip:0:com.example.chat", so one
     * priority batch exists per app and user.
     */
    private static String priorityBatchId(StatusBarNotification sbn) {
        return "vip:" + sbn.getUserId() + ":" + sbn.getPackageName();
    }

    /**
     * Built from classification tokens, so it changes when any member's key or content changes.
     */
    private static String groupFingerprint(List<Entry> entries) {
        ArrayList<String> parts = new ArrayList<>(entries.size());
        for (Entry entry : entries) parts.add(entry.classificationToken);
        return GroupSummaryData.fingerprintParts(parts);
    }

    /**
     * Built from GroupSummaryData.versionPart of each notification; this value is what gets
     * written into the summary's extras.
     */
    private static String groupVersionFingerprint(List<Entry> entries) {
        ArrayList<String> parts = new ArrayList<>(entries.size());
        for (Entry entry : entries) parts.add(GroupSummaryData.versionPart(entry.sbn));
        return GroupSummaryData.fingerprintParts(parts);
    }

    /**
     * Counts the provider requests a batch would add: zero when in flight, already attempted with
     * this fingerprint, a cached group with nothing to classify, or any item already being
     * classified; otherwise all children for a group and only changed items for a single batch.
     */
    private int unsent(Batch batch) {
        if (inFlight.contains(batch.id)) return 0;
        if (batch.fingerprint.equals(attempted.get(batch.id))) return 0;
        if (batch.summary != null && batch.toClassify.isEmpty()
                && cachedGroups.containsKey(batch.id)) return 0;
        if (!classificationInFlight.isEmpty()) {
            for (Entry entry : batch.toClassify) {
                if (classificationInFlight.contains(entry.classificationToken)) return 0;
            }
        }
        if (batch.summary != null) return batch.children.size();
        int count = 0;
        for (Entry entry : batch.children) {
            if (!entry.fingerprint.equals(submittedItems.get(entry.sbn.getKey()))) count++;
        }
        return count;
    }

    /**
     * Returns dispatch work once the running unsent count reaches remaining, else null. Example:
     * remaining 3 and batches counting 1 then 2 reach 3 on the second batch; with remaining at 0
     * or below the first batch alone suffices.
     */
    private Runnable prepareDispatch(int remaining) {
        try {
            List<Batch> batches = collect(settings());
            int requests = 0;
            for (Batch batch : batches) {
                requests += unsent(batch);
                if (requests >= remaining) {
                    return () -> dispatch(batches);
                }
            }
        } catch (Exception error) {
            Log.e(TAG, "Failed to collect active notifications", error);
        }
        return null;
    }

    private void dispatch(List<Batch> batches) {
        try {
            for (Batch batch : batches) {
                // Rechecked because state may have changed between prepare and dispatch.
                if (unsent(batch) == 0) continue;
                // Attempt, in-flight and token records are set before the executor runs, so a pass
                // in between does not send the same work again.
                attempted.put(batch.id, batch.fingerprint);
                inFlight.add(batch.id);
                for (Entry item : batch.children) {
                    submittedItems.put(item.sbn.getKey(), item.fingerprint);
                }
                for (Entry item : batch.toClassify) {
                    classificationInFlight.add(item.classificationToken);
                }
                // A cached summary means the request only classifies.
                boolean sendSummary = batch.summary != null
                        && !cachedGroups.containsKey(batch.id);
                executor.execute(() -> request(batch, sendSummary));
            }
        } catch (Exception error) {
            Log.e(TAG, "Failed to dispatch summaries", error);
        }
    }

    private boolean isClassifyEnabled(Bundle config) {
        // Classification runs when priority or active Reduce Interruptions needs it, the model is
        // ready and classify_enabled is not off.
        boolean reduceActive = reduceController != null && reduceController.isActive();
        return (priorityEnabled || reduceActive) && config != null
                && config.getBoolean("model_ready")
                && config.getBoolean("classify_enabled", DEFAULT_CLASSIFY_ENABLED);
    }

    /**
     * Removes promotion marks from every record; a failure on one record is logged and the loop
     * continues.
     */
    private void clearPromotions() {
        synchronized (lock) {
            try {
                for (Object record : (List<?>) records.get(service)) {
                    try {
                        StatusBarNotification sbn =
                                (StatusBarNotification) getSbn.invoke(record);
                        updatePromotion(record, sbn, false);
                    } catch (ReflectiveOperationException | RuntimeException error) {
                        Log.w(TAG, "Could not restore promotion notification", error);
                    }
                }
            } catch (ReflectiveOperationException error) {
                Log.w(TAG, "Could not restore promotion notifications", error);
            }
        }
    }

    private void updatePromotion(Object record, StatusBarNotification sbn, boolean important)
            throws ReflectiveOperationException {
        if (PromotionNotification.setMarked(sbn, important)) {
            PriorityNotification.notifyUpdated(listeners, notifyPosted, record, sbn);
        }
    }

    /**
     * Classifies notifications Reduce Interruptions is holding; called by the controller and after
     * each batch classification finishes.
     */
    private void dispatchPendingClassifications() {
        if (!configReady || reduceController == null
                || !reduceController.hasPendingNotifications()) {
            return;
        }
        ArrayList<Entry> current = new ArrayList<>();
        ArrayList<Entry> candidates = new ArrayList<>();
        synchronized (lock) {
            try {
                for (String key : reduceController.pendingKeys()) {
                    Object record = recordsByKey.get(key);
                    if (record == null) continue;
                    StatusBarNotification sbn =
                            (StatusBarNotification) getSbn.invoke(record);
                    current.add(entryFor(record, sbn, isPriorityEligible(sbn, settings())));
                }
            } catch (Exception error) {
                Log.e(TAG, "Failed to scan pending Reduce Interruptions notifications", error);
            }
        }
        try {
            // Fingerprinting happens outside the lock, and each record is checked again under the
            // lock before being queued.
            for (Entry entry : current) {
                entry.prepareFingerprint();
                synchronized (lock) {
                    if (recordsByKey.get(entry.sbn.getKey()) == entry.record) {
                        collectPending(entry, true, candidates);
                    }
                }
            }
        } finally {
            submitPending(candidates);
        }
    }

    /** Caller owns the notification lock; callers submit returned work after release. */
    private void collectPending(Entry entry, boolean reduceEligible, List<Entry> candidates) {
        // Decides whether this notification needs classification for Reduce Interruptions or the
        // promotion filter; a matching stored decision is applied at once, otherwise the entry is
        // queued once per token. With no ready model or blank content, Reduce Interruptions is
        // told it is unclassified.
        StatusBarNotification sbn = entry.sbn;
        Notification notification = sbn.getNotification();
        if ((notification.flags & Notification.FLAG_GROUP_SUMMARY) != 0) return;
        String key = sbn.getKey();
        boolean fallbackReduce = reduceEligible && reduceController.isPending(
                key, entry.fingerprint);
        // Promotion is tried once per posting: a stored post time equal to the current one skips
        // it.
        boolean fallbackPromotion = promotionEnabled && modelReady
                && PromotionNotification.isCandidate(notification)
                && !Objects.equals(promotionAttempts.get(key), sbn.getPostTime());
        if (!fallbackReduce && !fallbackPromotion) return;
        if (modelReady
                && (!entry.title.isBlank() || !entry.text.isBlank())) {
            PriorityDecision cached = priorityDecisions.get(key);
            if (cached != null && cached.matches(
                    entry.fingerprint, notification.getChannelId())) {
                if (fallbackPromotion) {
                    try {
                        updatePromotion(entry.record, sbn, cached.promotion());
                        promotionAttempts.put(key, sbn.getPostTime());
                    } catch (ReflectiveOperationException error) {
                        Log.w(TAG, "Failed to update promotion", error);
                    }
                }
                if (fallbackReduce) {
                    reduceController.onClassifiedLocked(
                            key, entry.fingerprint, true, cached.important(),
                            entry.record, sbn);
                }
                return;
            }
            // add returns false when the same content is already being classified, so it is not
            // queued again.
            if (!classificationInFlight.add(entry.classificationToken)) return;
            if (fallbackPromotion) {
                promotionAttempts.put(key, sbn.getPostTime());
            }
            candidates.add(entry);
        } else if (fallbackReduce) {
            reduceController.onClassifiedLocked(
                    key, entry.fingerprint, false, false, entry.record, sbn);
        }
    }

    /**
     * Example: 23 candidates go out as requests of 10, 10 and 3, each result posted to the handler
     * separately.
     */
    private void submitPending(List<Entry> candidates) {
        if (candidates.isEmpty()) return;
        executor.execute(() -> {
            // Classify in chunks of ten.
            for (int start = 0; start < candidates.size(); start += 10) {
                int end = Math.min(start + 10, candidates.size());
                List<Entry> request = candidates.subList(start, end);
                Bundle result = classify(request);
                handler.post(() -> finishPendingClassification(request, result));
            }
        });
    }

    /**
     * Applies one chunk of pending classification results. Every token is released even on
     * failure; outcomes are stored and marks set only when the result succeeded and the record,
     * fingerprint and channel still match.
     */
    private void finishPendingClassification(List<Entry> request, Bundle result) {
        boolean ok = result != null && "0".equals(result.getString("status"));
        List<String> classes = ok ? result.getStringArrayList("localai_class_list") : null;
        List<String> vips = ok ? result.getStringArrayList("localai_vip_list") : null;
        List<String> codes = ok ? result.getStringArrayList("errorcode_list") : null;
        int size = request.size();
        // The three result lists must each have one value per requested item, or every item is
        // treated as failed.
        boolean validLists = ok && classes != null && vips != null && codes != null
                && classes.size() == size && vips.size() == size && codes.size() == size;
        synchronized (lock) {
            for (int i = 0; i < size; i++) {
                Entry requested = request.get(i);
                String key = requested.sbn.getKey();
                classificationInFlight.remove(requested.classificationToken);
                try {
                    boolean success = validLists && "0".equals(codes.get(i));
                    boolean important = success
                            && PriorityNotification.isImportant(classes.get(i), vips.get(i));
                    Object record = recordsByKey.get(key);
                    StatusBarNotification current = record != null
                            ? (StatusBarNotification) getSbn.invoke(record) : null;
                    boolean matched = record == requested.record && current != null
                            && requested.fingerprint.equals(
                            GroupSummaryData.itemFingerprint(current))
                            && Objects.equals(requested.channelId,
                            current.getNotification().getChannelId());
                    if (success && matched) {
                        boolean promotion = "noise".equals(classes.get(i));
                        priorityDecisions.put(key, new PriorityDecision(
                                requested.fingerprint, requested.channelId, important,
                                promotion));
                        submittedItems.put(key, requested.fingerprint);
                        // Built like a single-item Batch fingerprint from token "key:fingerprint",
                        // so collect's "s:" batch for this item counts as already attempted.
                        attempted.put("s:" + key, GroupSummaryData.fingerprintParts(
                                new ArrayList<>(List.of(key + ":" + requested.fingerprint))));
                        boolean priorityChanged = PriorityNotification.setMarked(
                                current, priorityEnabled && important
                                        && isPriorityEligible(current, settings()));
                        boolean promotionChanged = PromotionNotification.setMarked(
                                current, promotionEnabled && promotion
                                        && PromotionNotification.isCandidate(
                                        current.getNotification()));
                        ReduceInterruptionsController reduce = reduceController;
                        // While Reduce Interruptions still holds an important item, the listener
                        // update is skipped here; onClassifiedLocked below receives the record
                        // instead.
                        boolean reducePending = important && reduce != null
                                && reduce.isPending(key, requested.fingerprint);
                        if ((priorityChanged | promotionChanged) && !reducePending) {
                            PriorityNotification.notifyUpdated(
                                    listeners, notifyPosted, record, current);
                        }
                    }
                    ReduceInterruptionsController reduce = reduceController;
                    if (reduce != null) {
                        // The controller hears about every item; unmatched results pass null
                        // record and notification and count as unsuccessful.
                        reduce.onClassifiedLocked(
                                key, requested.fingerprint, success && matched,
                                important && matched, matched ? record : null,
                                matched ? current : null);
                    }
                } catch (Exception error) {
                    Log.e(TAG, "Failed to apply Reduce Interruptions classification",
                            error);
                }
            }
        }
        refresh();
    }

    /**
     * Runs on the executor: marks the group as summarizing, classifies, posts classification
     * results to the handler, then requests the summary unless an important item was found, and
     * posts finish.
     */
    private void request(Batch batch, boolean summarize) {
        if (summarize) markSummarizing(batch);
        Bundle classification = classify(batch.toClassify);
        if (!batch.toClassify.isEmpty()) {
            // Tokens are released in the finally block even if applying the results throws, and
            // pending Reduce Interruptions items are dispatched afterwards.
            handler.post(() -> {
                try {
                    if (classification != null) {
                        applyPriorityClassification(batch.toClassify, classification);
                    }
                } finally {
                    for (Entry entry : batch.toClassify) {
                        classificationInFlight.remove(entry.classificationToken);
                    }
                    if (reduceController != null
                            && reduceController.hasPendingNotifications()) {
                        dispatchPendingClassifications();
                    }
                }
            });
        }
        // Regular groups containing an Important notification are not summarized.
        boolean skipVip = batch.summary != null && !batch.priorityGroup
                && priorityEnabled
                && containsImportantVip(classification);
        // A skipped or failed summary leaves result null, which finish treats as no summary.
        Bundle result = null;
        try {
            if (summarize && !skipVip) {
                Bundle request = new Bundle();
                ArrayList<String> messages = new ArrayList<>();
                ArrayList<String> titles = new ArrayList<>();
                for (Entry requestItem : batch.requested) {
                    messages.add(requestItem.text);
                    titles.add(requestItem.title);
                }
                request.putStringArrayList("messageList", messages);
                request.putStringArrayList("titles", titles);
                // Package and label come from the first child; regular groups share one group key.
                String packageName = batch.children.get(0).sbn.getPackageName();
                request.putString("package", packageName);
                request.putString("appLabel", appLabel(packageName));
                // totalCount covers all children while messageList holds only the requested
                // subset.
                request.putInt("totalCount", batch.children.size());
                request.putInt("distinctTitles", countDistinctTitles(batch.children));
                request.putBoolean("include_item_summaries", false);
                Log.i(TAG, "Requesting group summary: " + batch.requested.size()
                        + " notification(s)");
                result = ModuleMain.callProvider(context, "summarize_group", request);
            }
        } catch (Exception error) {
            Log.e(TAG, "Summary request failed", error);
        }
        Bundle finalResult = result;
        handler.post(() -> finish(batch, finalResult, skipVip));
    }

    /**
     * Titles are trimmed and lowercased and blanks ignored; "Alice", "alice " and "" count as one.
     */
    private static int countDistinctTitles(List<Entry> entries) {
        if (entries == null || entries.isEmpty()) return 0;
        Set<String> titles = new HashSet<>();
        for (Entry entry : entries) {
            String title = entry.title == null ? "" : entry.title.trim().toLowerCase(Locale.ROOT);
            if (!title.isEmpty()) titles.add(title);
        }
        return titles.size();
    }

    /**
     * Any lookup failure, such as an unknown package, gives an empty label.
     */
    private String appLabel(String packageName) {
        try {
            PackageManager pm = context.getPackageManager();
            CharSequence label = pm.getApplicationLabel(pm.getApplicationInfo(packageName, 0));
            return label == null ? "" : label.toString().trim();
        } catch (Exception ignored) {
            return "";
        }
    }

    /** Returns true if any successfully classified item is Important. */
    private static boolean containsImportantVip(Bundle response) {
        // Mismatched or missing lists count as no important item.
        if (response == null || !"0".equals(response.getString("status"))) return false;
        ArrayList<String> classes = response.getStringArrayList("localai_class_list");
        ArrayList<String> vips = response.getStringArrayList("localai_vip_list");
        ArrayList<String> codes = response.getStringArrayList("errorcode_list");
        if (classes == null || vips == null || codes == null
                || classes.size() != vips.size() || classes.size() != codes.size()) return false;
        for (int i = 0; i < classes.size(); i++) {
            if ("0".equals(codes.get(i))
                    && PriorityNotification.isImportant(classes.get(i), vips.get(i))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Stores classification outcomes from a batch request. Results are ignored for failed items,
     * removed notifications or changed content; an existing matching decision is kept; marks are
     * only changed when the record is still the one sent.
     */
    private void applyPriorityClassification(List<Entry> requested, Bundle response) {
        if (!"0".equals(response.getString("status"))) return;
        List<String> classes = response.getStringArrayList("localai_class_list");
        List<String> vips = response.getStringArrayList("localai_vip_list");
        List<String> codes = response.getStringArrayList("errorcode_list");
        int count = requested.size();
        if (classes == null || vips == null || codes == null
                || classes.size() != count || vips.size() != count || codes.size() != count) {
            return;
        }
        Bundle config = settings();
        synchronized (lock) {
            try {
                for (int i = 0; i < count; i++) {
                    if (!"0".equals(codes.get(i))) continue;
                    Entry entry = requested.get(i);
                    Object current = recordsByKey.get(entry.sbn.getKey());
                    if (current == null) continue;
                    StatusBarNotification sbn = (StatusBarNotification)
                            getSbn.invoke(current);
                    PriorityDecision decision = new PriorityDecision(
                            entry.fingerprint, entry.channelId,
                            PriorityNotification.isImportant(classes.get(i), vips.get(i)),
                            "noise".equals(classes.get(i)));
                    if (!decision.matches(GroupSummaryData.itemFingerprint(sbn),
                            sbn.getNotification().getChannelId())) continue;
                    // A decision stored earlier for the same content, such as by
                    // finishPendingClassification, is not overwritten.
                    PriorityDecision existing = priorityDecisions.get(sbn.getKey());
                    if (existing != null && existing.matches(
                            entry.fingerprint, entry.channelId)) continue;
                    // The decision is stored for the key even when the record was replaced with
                    // identical content.
                    priorityDecisions.put(sbn.getKey(), decision);
                    if (current != entry.record) {
                        continue;
                    }
                    boolean changed = PriorityNotification.setMarked(
                            sbn, priorityEnabled && isPriorityEligible(sbn, config)
                                    && decision.important());
                    changed |= PromotionNotification.setMarked(
                            sbn, promotionEnabled && decision.promotion()
                                    && PromotionNotification.isCandidate(
                                    sbn.getNotification()));
                    if (changed) {
                        PriorityNotification.notifyUpdated(
                                listeners, notifyPosted, current, sbn);
                    }
                    if (reduceController != null) {
                        reduceController.onClassifiedLocked(sbn.getKey(), entry.fingerprint,
                                true, decision.important(), current, sbn);
                    }
                }
            } catch (Exception updateError) {
                Log.e(TAG, "Failed to apply priority classification", updateError);
            }
        }
    }

    private Bundle classify(List<Entry> entries) {
        // Null for nothing to classify or any failure; callers treat null as no classification.
        if (entries == null || entries.isEmpty()) return null;
        try {
            Bundle input = new Bundle();
            // Parallel lists; the response lists are expected in the same order and length.
            ArrayList<String> messages = new ArrayList<>(entries.size());
            ArrayList<String> titles = new ArrayList<>(entries.size());
            ArrayList<String> packages = new ArrayList<>(entries.size());
            ArrayList<String> channels = new ArrayList<>(entries.size());
            for (Entry entry : entries) {
                messages.add(entry.text);
                titles.add(entry.title);
                packages.add(entry.sbn.getPackageName());
                channels.add(entry.channelId);
            }
            input.putStringArrayList("messageList", messages);
            input.putStringArrayList("titles", titles);
            input.putStringArrayList("packages", packages);
            input.putStringArrayList("channels", channels);
            Log.i(TAG, "Requesting classification for " + entries.size() + " notification(s)");
            return ModuleMain.callProvider(context, "classify", input);
        } catch (Exception error) {
            Log.e(TAG, "Classification request failed; batch treated as normal", error);
            return null;
        }
    }

    private void finish(Batch batch, Bundle result, boolean skippedVip) {
        String summary = result != null && "0".equals(result.getString("status"))
                ? result.getString("group_summary", "") : "";
        // A non-blank summary is cached and written into extras by the next collect pass.
        if (batch.summary != null && !summary.isBlank()) {
            cachedGroups.put(batch.id, new CachedGroup(
                    batch.fingerprint,
                    summary));
        } else {
            boolean deferredWhileScreenOn = batch.summary != null
                    && !settings().getBoolean("summarize_screen_on", true)
                    && power.isInteractive();
            // Only these two cases clear the attempt; after any other empty result the fingerprint
            // stays attempted so the same content is not requested again until it changes.
            if (skippedVip || deferredWhileScreenOn) {
                // Allow the same group to be requested again later.
                attempted.remove(batch.id, batch.fingerprint);
            }
            clearSummarizing(batch);
        }
        inFlight.remove(batch.id);
        // In-flight is cleared before the refresh so the next pass can schedule the batch's next
        // change.
        refresh();
    }

    /**
     * Returns the cached Entry when record, notification, eligibility, when and channel are
     * identical; if only title and text match, a new Entry reuses the old fingerprint, and
     * otherwise the fingerprint is computed later.
     */
    private Entry entryFor(
            Object record,
            StatusBarNotification sbn,
            boolean eligible
    ) {
        String key = sbn.getKey();
        String title = GroupSummaryData.title(sbn.getNotification());
        String text = GroupSummaryData.text(sbn.getNotification());
        Entry cached = entriesByKey.get(key);
        boolean textUnchanged = cached != null && cached.title.equals(title) && cached.text.equals(text);
        if (textUnchanged && cached.record == record && cached.sbn == sbn
                && cached.eligible == eligible && cached.when == sbn.getNotification().when
                && Objects.equals(
                cached.channelId, sbn.getNotification().getChannelId())) {
            return cached;
        }
        Entry entry = new Entry(record, sbn, eligible, title, text,
                textUnchanged ? cached.fingerprint : null);
        entriesByKey.put(key, entry);
        return entry;
    }

    private void setGroup(Entry entry, String versionFingerprint, String summary)
            throws Exception {
        // Does nothing when no summarizing marker is present and both version fingerprint and
        // summary already match, so listeners are not re-notified needlessly.
        Bundle extras = entry.sbn.getNotification().extras;
        if (!extras.containsKey("localai.group_summarizing_fp")
                && versionFingerprint.equals(extras.getString("localai.group_fingerprint"))
                && summary.equals(extras.getString("localai.group_summary"))) return;
        extras.remove("localai.group_summarizing_fp");
        extras.putString("localai.group_fingerprint", versionFingerprint);
        extras.putString("localai.group_summary", summary);
        PriorityNotification.notifyUpdated(
                listeners, notifyPosted, entry.record, entry.sbn);
    }

    /**
     * Removes summary text and version fingerprint, notifying listeners only when either was
     * present.
     */
    private void clearGroup(Entry entry) throws Exception {
        Bundle extras = entry.sbn.getNotification().extras;
        if (!extras.containsKey("localai.group_summary")
                && !extras.containsKey("localai.group_fingerprint")) return;
        extras.remove("localai.group_fingerprint");
        extras.remove("localai.group_summary");
        PriorityNotification.notifyUpdated(
                listeners, notifyPosted, entry.record, entry.sbn);
    }

    /**
     * Sets the summarizing marker to the batch's version fingerprint on the current record, unless
     * a non-blank summary for that version is shown or the same marker is already set.
     */
    private void markSummarizing(Batch batch) {
        if (batch == null || batch.summary == null) return;
        String key = batch.summary.sbn.getKey();
        synchronized (lock) {
            try {
                Object currentRecord = recordsByKey.get(key);
                if (currentRecord == null) return;
                StatusBarNotification current =
                        (StatusBarNotification) getSbn.invoke(currentRecord);
                if (current == null) return;
                Bundle extras = current.getNotification().extras;
                String existingSummary = extras.getString("localai.group_summary");
                if (existingSummary != null && !existingSummary.isBlank()
                        && batch.versionFingerprint.equals(
                        extras.getString("localai.group_fingerprint"))) return;
                if (batch.versionFingerprint.equals(
                        extras.getString("localai.group_summarizing_fp"))) return;
                extras.putString("localai.group_summarizing_fp", batch.versionFingerprint);
                PriorityNotification.notifyUpdated(
                        listeners, notifyPosted, currentRecord, current);
            } catch (Exception error) {
                Log.w(TAG, "Failed to mark summarizing state", error);
            }
        }
    }

    /**
     * Called from clearSummaryState with the lock held; works on the Entry's notification.
     */
    private void clearSummarizing(Entry entry) throws Exception {
        if (entry == null) return;
        Bundle extras = entry.sbn.getNotification().extras;
        if (!extras.containsKey("localai.group_summarizing_fp")) return;
        extras.remove("localai.group_summarizing_fp");
        PriorityNotification.notifyUpdated(
                listeners, notifyPosted, entry.record, entry.sbn);
    }

    /**
     * Looks up the current record for the key instead of the batch's snapshot, since the record
     * may have been replaced while the request ran.
     */
    private void clearSummarizing(Batch batch) {
        if (batch == null || batch.summary == null) return;
        String key = batch.summary.sbn.getKey();
        synchronized (lock) {
            try {
                Object currentRecord = recordsByKey.get(key);
                if (currentRecord == null) return;
                StatusBarNotification current =
                        (StatusBarNotification) getSbn.invoke(currentRecord);
                if (current == null) return;
                Bundle extras = current.getNotification().extras;
                String marker = extras.getString("localai.group_summarizing_fp");
                if (marker == null) return;
                // Leave a different marker alone while a request for this batch is in flight.
                if (!batch.versionFingerprint.equals(marker)
                        && inFlight.contains(batch.id)) return;
                extras.remove("localai.group_summarizing_fp");
                PriorityNotification.notifyUpdated(
                        listeners, notifyPosted, currentRecord, current);
            } catch (Exception error) {
                Log.w(TAG, "Failed to clear summarizing state", error);
            }
        }
    }
}
