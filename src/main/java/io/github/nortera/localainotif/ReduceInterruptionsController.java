/*
 * Runs inside the notification manager service and adds a "Reduce Interruptions" session on top of
 * the system important-interruptions Zen mode. While a session is active, hooks keep intercepting
 * ordinary notifications, let breakthrough notifications through, and relax the audio restrictions
 * when normal sounds are kept. Each newly intercepted notification is stored as pending under its
 * key and content fingerprint, and the classifier callback is posted. onClassifiedLocked later
 * re-alerts VIP results by clearing interception and re-posting the record to listeners. Config
 * updates, a permission-guarded broadcast, a timer and external Zen changes all start or stop the
 * session, and each path ends in broadcastState, which also publishes the SystemUI status-icon
 * filter.
 */
package io.github.nortera.localainotif;

import android.app.AppOpsManager;
import android.app.KeyguardManager;
import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.os.Process;
import android.os.SystemClock;
import android.os.UserHandle;
import android.service.notification.Condition;
import android.service.notification.StatusBarNotification;
import android.util.Log;

import io.github.libxposed.api.XposedInterface;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;
import java.util.function.IntPredicate;

final class ReduceInterruptionsController {
    private static final String TAG = "LocalAiNotif";
    private static final int ZEN_MODE_OFF = 0;
    private static final int ZEN_MODE_IMPORTANT_INTERRUPTIONS = 1;
    private static final int ORIGIN_USER_IN_SYSTEMUI = 5;
    /**
     * Negative duration that means "no explicit length". applyMode then takes the deadline from
     * the vendor's remaining Zen time and does not set Zen with a countdown condition.
     */
    private static final int KEEP_DURATION = -1;
    /**
     * Mute result that the re-alert hook checks for. Any other result from
     * shouldMuteNotificationLocked is returned unchanged.
     */
    private static final int MUTE_REASON_SILENT_UPDATE = 64;
    private static final int OP_PLAY_AUDIO = 28;
    private static final int STREAM_ASSISTANT = 11;
    /**
     * Lifetime of the one-shot re-alert allowance, on the elapsed-realtime clock. A re-alert at
     * elapsedRealtime 100,000 ms allows the mute bypass until 106,000 ms.
     */
    private static final long REALERT_ALLOW_WINDOW_MS = 6_000L;

    private final Context context;
    /**
     * NotificationManagerService instance. Its fields and ZenModeHelper are read from it by
     * reflection.
     */
    private final Object service;
    /**
     * Monitor that guards the service's record collections. The snapshot and the icon scan both
     * hold it while they iterate records.
     */
    private final Object lock;
    private final Field recordsField;
    /**
     * Live key-to-record map from the service. onClassifiedLocked uses it to confirm the record is
     * still current, and publishIconFilter scans it.
     */
    private final Map<?, ?> recordsByKey;
    private final Object listeners;
    private final Method getSbn;
    private final Method notifyPosted;
    private final Handler handler;
    private final Runnable onNeedClassify;
    private final PowerManager powerManager;
    private final KeyguardManager keyguardManager;
    private final Method recordIsIntercepted;
    private final Method recordSetIntercepted;
    private final Method recordSetSuppressedVisualEffects;
    private final Object zenModeHelper;
    private final Method zenGetZenMode;
    private final Method zenSetManualZenMode;
    private final Method zenApplyRestrictions;
    private final Field zenUserField;
    /**
     * Not final because installSoundPolicy assigns it after the audio hooks are in place. It stays
     * null if that lookup fails or an earlier step throws.
     */
    private Method refreshAudioStreams;
    /**
     * Calls the original shouldIntercept without going through the hook installed below, so the
     * icon scan sees native Zen's decision without the breakthrough override.
     */
    private final XposedInterface.Invoker<?, Method> nativeShouldIntercept;
    /**
     * AudioService binder object, looked up lazily by safeApplyRestrictions and then cached.
     */
    private Object audioService;

    /**
     * Last icon set that was sent successfully. null means no filter is in force.
     * publishIconFilter compares against it to skip identical broadcasts.
     */
    private Set<String> lastIconVersions;

    /**
     * These flags are volatile because hook bodies on service threads read them while config and
     * handler code write them.
     */
    private volatile boolean reduceActive;
    private volatile boolean filterIcons;
    private volatile boolean lockScreenOnly;
    private volatile boolean normalSounds;
    /**
     * Wall-clock deadline in milliseconds for a timed session. 0 means the session has no end
     * time.
     */
    private volatile long reduceDeadline;
    /**
     * The first onConfigUpdated call only adopts the current Zen state. Later calls may change the
     * mode.
     */
    private volatile boolean configInitialized;
    /**
     * Re-checks the wall clock before turning off, because the delay was computed earlier and was
     * floored to one second. Turning off goes through applyMode with syncState true, so the
     * provider also learns that the session ended.
     */
    private final Runnable deadlineExpiryRunnable = () -> {
        long deadline = reduceDeadline;
        if (reduceActive && deadline > 0L && System.currentTimeMillis() >= deadline) {
            Log.i(TAG, "Timed Reduce Interruptions expired; turning off");
            applyMode(ZEN_MODE_OFF, true, KEEP_DURATION);
        }
    };

    /**
     * Key-to-fingerprint map of notifications that were present when the session started. A
     * re-post with the same fingerprint is not sent for classification.
     */
    private final Map<String, String> preExistingFingerprints = new ConcurrentHashMap<>();

    /**
     * Notifications intercepted this session that still await a classification result, stored by
     * key and fingerprint.
     */
    private final Map<String, String> pendingFingerprints = new ConcurrentHashMap<>();

    /**
     * Fingerprints already classified this session. They stop an identical re-post from being
     * queued a second time.
     */
    private final Map<String, String> resolvedFingerprints = new ConcurrentHashMap<>();

    /**
     * Per-key re-alert allowance deadlines, which consumeRealertAllowance reads.
     */
    private final Map<String, Long> realertDeadlines = new ConcurrentHashMap<>();
    /**
     * Receives the new enabled state synchronously before the provider is updated in the
     * background.
     */
    private final Consumer<Boolean> onLocalStateMirrored;

    private ReduceNotificationSounds notificationSounds;

    /**
     * Resolves NotificationRecord and ZenModeHelper members by name through ModuleMain lookups.
     * Construction throws when mZenModeHelper cannot be read. The user and countdown paths fall
     * back when mUser is missing, and restrictions are skipped when applyRestrictions is missing.
     * Hooks and receivers are installed only after every final field is assigned, because their
     * bodies read those fields.
     */
    ReduceInterruptionsController(ModuleMain main, Context context, Object service, ClassLoader classLoader,
                                  Object lock, Field recordsField, Map<?, ?> recordsByKey, Object listeners,
                                  Method getSbn, Method notifyPosted, Handler handler,
                                  Runnable onNeedClassify, Consumer<Boolean> onLocalStateMirrored) throws Exception {
        this.context = context;
        this.service = service;
        this.lock = lock;
        this.recordsField = recordsField;
        this.recordsByKey = recordsByKey;
        this.listeners = listeners;
        this.getSbn = getSbn;
        this.notifyPosted = notifyPosted;
        this.handler = handler;
        this.onNeedClassify = onNeedClassify;
        this.onLocalStateMirrored = onLocalStateMirrored;
        this.powerManager = context.getSystemService(PowerManager.class);
        this.keyguardManager = context.getSystemService(KeyguardManager.class);

        Class<?> serviceClass = service.getClass();
        Class<?> recordClass = classLoader.loadClass("com.android.server.notification.NotificationRecord");
        this.recordIsIntercepted = ModuleMain.findMethod(recordClass, "isIntercepted");
        this.recordSetIntercepted = ModuleMain.findMethod(recordClass, "setIntercepted", boolean.class);
        this.recordSetSuppressedVisualEffects = ModuleMain.findMethod(
                recordClass, "setSuppressedVisualEffects", int.class);

        Field zenField = ModuleMain.findField(serviceClass, "mZenModeHelper");
        this.zenModeHelper = zenField != null ? zenField.get(service) : null;
        if (zenModeHelper == null) {
            throw new IllegalStateException("mZenModeHelper unavailable on NotificationManagerService");
        }
        Class<?> helperClass = zenModeHelper.getClass();
        this.zenGetZenMode = ModuleMain.findMethod(helperClass, "getZenMode");
        Method shouldIntercept = ModuleMain.findMethod(helperClass, "shouldIntercept", recordClass);
        // The ORIGIN invoker type makes nativeShouldIntercept bypass hooks, which the icon scan
        // relies on.
        this.nativeShouldIntercept = shouldIntercept != null
                ? main.getInvoker(shouldIntercept).setType(XposedInterface.Invoker.Type.ORIGIN) : null;
        this.zenSetManualZenMode = ModuleMain.findMethod(helperClass, "setManualZenMode",
                UserHandle.class, int.class, Uri.class, int.class, String.class, String.class,
                boolean.class, int.class);
        this.zenApplyRestrictions = ModuleMain.findMethod(helperClass, "applyRestrictions");
        this.zenUserField = ModuleMain.findField(helperClass, "mUser");

        installHooks(main, classLoader, recordClass, helperClass);
        registerReceivers();
        Log.i(TAG, "ReduceInterruptionsController ready");
    }

    private void installHooks(ModuleMain main, ClassLoader classLoader, Class<?> recordClass, Class<?> helperClass) {
        // Audio policy hooks go in first. Each hook group below sits in its own try, so one
        // missing vendor class or method only skips that group.
        installSoundPolicy(main, classLoader, helperClass);

        // Track sound-handled records and remember those still awaiting classification.
        try {
            // The supplier lets the sound helper keep normal sounds only while the session is
            // actually in effect. The callback tracks each record it handles. If that notification
            // is still pending classification, the record is parked so onClassifiedLocked can play
            // its sound later.
            notificationSounds = new ReduceNotificationSounds(main, classLoader, recordClass,
                    () -> normalSounds && isEffectiveNow(),
                    (record, sbn) -> {
                        trackInterceptedCandidate(sbn);
                        if (pendingFingerprints.containsKey(sbn.getKey())) {
                            deferredSoundRecords.put(sbn.getKey(), record);
                        }
                    });
        } catch (Throwable e) {
            Log.w(TAG, "Could not install Reduce Interruptions notification sound handling", e);
        }

        // While Reduce Interruptions is active, always intercept unless in
        // lock-screen-only mode; there, intercept only while locked or screen off.
        try {
            // Hook outcome traced: session inactive, so the original runs. lockScreenOnly false,
            // so it always intercepts. Argument at index 1 true, so it returns false. Otherwise it
            // returns the live screen-off or keyguard check.
            Method unlockedIntercept = ModuleMain.findMethod(
                    classLoader.loadClass("com.android.server.notification.ZenModeStubImpl"),
                    "shouldInterceptWhenUnLocked", Context.class, boolean.class);
            if (unlockedIntercept != null) {
                main.hook(unlockedIntercept).intercept(chain -> {
                    if (!reduceActive) {
                        return chain.proceed();
                    }
                    boolean locked = (boolean) chain.getArg(1);
                    if (!lockScreenOnly) {
                        return true;
                    }
                    if (locked) {
                        return false;
                    }
                    return isDeviceLockedOrScreenOff();
                });
            }
        } catch (Throwable e) {
            Log.w(TAG, "Failed to hook ZenModeStubImpl.shouldInterceptWhenUnLocked", e);
        }

        // ZenModeHelper.shouldIntercept(record) → return false for breakthroughs
        try {
            // Breakthrough records return false before the original runs, so they are never
            // tracked as candidates. Any other record keeps native Zen's verdict, and a true
            // verdict is recorded through trackInterceptedCandidate.
            Method shouldIntercept = ModuleMain.findMethod(helperClass, "shouldIntercept", recordClass);
            if (shouldIntercept != null) {
                main.hook(shouldIntercept).intercept(chain -> {
                    if (!reduceActive) {
                        return chain.proceed();
                    }
                    StatusBarNotification sbn = safeGetSbn(chain.getArg(0));
                    if (sbn != null && ReduceInterruptions.isBreakthrough(sbn)) {
                        return false;
                    }
                    boolean result = (boolean) chain.proceed();
                    if (result && sbn != null) {
                        trackInterceptedCandidate(sbn);
                    }
                    return result;
                });
            }
        } catch (Throwable e) {
            Log.w(TAG, "Failed to hook ZenModeHelper.shouldIntercept", e);
        }

        // ZenModeExtractor.process(record) → set visual suppression from the intercepted state
        try {
            Method extractorProcess = ModuleMain.findMethod(
                    classLoader.loadClass("com.android.server.notification.ZenModeExtractor"),
                    "process", recordClass);
            if (extractorProcess != null) {
                // Runs after the original, so its value overwrites whatever suppression the
                // extractor set. An intercepted record gets
                // ReduceInterruptions.SUPPRESSED_VISUAL_EFFECTS, and a record that is not
                // intercepted gets 0, which clears suppression.
                main.hook(extractorProcess).intercept(chain -> {
                    Object result = chain.proceed();
                    if (!reduceActive) {
                        return result;
                    }
                    Object record = chain.getArg(0);
                    if (record != null) {
                        boolean intercepted = (boolean) recordIsIntercepted.invoke(record);
                        // full-screen intent, lights, peek and ambient
                        int suppress = intercepted ? ReduceInterruptions.SUPPRESSED_VISUAL_EFFECTS : 0;
                        recordSetSuppressedVisualEffects.invoke(record, suppress);
                    }
                    return result;
                });
            }
        } catch (Throwable e) {
            Log.w(TAG, "Failed to hook ZenModeExtractor.process", e);
        }

        try {
            Class<?> injectorClass = classLoader.loadClass(
                    "com.android.server.notification.ZenModeHelperInjector");
            Method miuiRestrictions = ModuleMain.findMethod(injectorClass, "applyMiuiRestrictions",
                    recordClass, AppOpsManager.class);
            Method applyRestriction = ModuleMain.findMethod(injectorClass, "applyRestriction",
                    boolean.class, int.class, AppOpsManager.class, String[].class);
            if (miuiRestrictions != null && applyRestriction != null) {
                // After the original restrictions are applied, applyRestriction is called again
                // with false for the listed system packages. A failure is logged and the original
                // result is still returned.
                main.hook(miuiRestrictions).intercept(chain -> {
                    Object result = chain.proceed();
                    if (reduceActive) {
                        try {
                            AppOpsManager appOpsManager = (AppOpsManager) chain.getArg(1);
                            if (appOpsManager != null) {
                                applyRestriction.invoke(null, false, ORIGIN_USER_IN_SYSTEMUI,
                                        appOpsManager, new String[]{
                                                "com.android.systemui", "android",
                                                "com.android.cellbroadcastreceiver",
                                                "com.android.server.telecom"
                                        });
                            }
                        } catch (Throwable e) {
                            Log.w(TAG, "Failed to ensure ReduceInterruptions notification AppOps exemption", e);
                        }
                    }
                    return result;
                });
            }
        } catch (Throwable e) {
            Log.w(TAG, "Failed to hook ZenModeHelperInjector.applyMiuiRestrictions", e);
        }

        // NotificationManagerServiceImpl.isSilenceMode(record) → Miui-specific silence check
        try {
            Method isSilenceMode = ModuleMain.findMethod(
                    classLoader.loadClass("com.android.server.notification.NotificationManagerServiceImpl"),
                    "isSilenceMode", recordClass);
            if (isSilenceMode != null) {
                // While the session is active, breakthrough records and records that are not
                // intercepted are reported as not silenced. Only intercepted, non-breakthrough
                // records reach the original check.
                main.hook(isSilenceMode).intercept(chain -> {
                    if (!reduceActive) {
                        return chain.proceed();
                    }
                    Object record = chain.getArg(0);
                    if (record == null) {
                        return chain.proceed();
                    }
                    StatusBarNotification sbn = safeGetSbn(record);
                    if (ReduceInterruptions.isBreakthrough(sbn)
                            || !(boolean) recordIsIntercepted.invoke(record)) {
                        return false;
                    }
                    return chain.proceed();
                });
            }
        } catch (Throwable e) {
            Log.w(TAG, "Failed to hook NotificationManagerServiceImpl.isSilenceMode", e);
        }

        // Let a freshly re-alerted breakthrough bypass the only-alert-once mute.
        try {
            Method shouldMute = ModuleMain.findMethod(
                    classLoader.loadClass("com.android.server.notification.NotificationAttentionHelper"),
                    "shouldMuteNotificationLocked", recordClass,
                    classLoader.loadClass("com.android.server.notification.NotificationAttentionHelper$Signals"),
                    boolean.class);
            if (shouldMute != null) {
                // The original runs first, and only a MUTE_REASON_SILENT_UPDATE result during a
                // session is reconsidered. The allowance is consumed before the breakthrough test,
                // so it is used up either way. For a breakthrough, FLAG_ONLY_ALERT_ONCE is cleared
                // and the original is asked again. The finally block restores the exact prior
                // flags even if that call throws.
                main.hook(shouldMute).intercept(chain -> {
                    int result = (int) chain.proceed();
                    if (result != MUTE_REASON_SILENT_UPDATE || !reduceActive) {
                        return result;
                    }
                    StatusBarNotification sbn = safeGetSbn(chain.getArg(0));
                    if (sbn == null || !consumeRealertAllowance(sbn.getKey())
                            || !ReduceInterruptions.isBreakthrough(sbn)) {
                        return result;
                    }
                    int flags = sbn.getNotification().flags;
                    sbn.getNotification().flags = flags & ~Notification.FLAG_ONLY_ALERT_ONCE;
                    try {
                        return chain.proceed();
                    } finally {
                        sbn.getNotification().flags = flags;
                    }
                });
            }
        } catch (Throwable e) {
            Log.w(TAG, "Failed to hook NotificationAttentionHelper.shouldMuteNotificationLocked", e);
        }

        // Detect external ZenModeHelper changes (other apps/tiles setting ZenMode)
        try {
            // Mode changes made by setSystemZenMode are skipped here through internalZenMutation.
            // Changes made through setZenViaSoundMode do not set that flag and arrive here too.
            // With a session active and the mode at important-interruptions, they only cause a
            // rebroadcast. The mode is read on the hook thread and handled on the handler thread.
            Method dispatchZen = ModuleMain.findMethod(helperClass, "dispatchOnZenModeChanged");
            if (dispatchZen != null) {
                main.hook(dispatchZen).intercept(chain -> {
                    Object result = chain.proceed();
                    if (!internalZenMutation.get()) {
                        int newMode = safeGetZenMode();
                        handler.post(() -> handleExternalZenChanged(newMode));
                    }
                    return result;
                });
            }
        } catch (Throwable e) {
            Log.w(TAG, "Failed to hook ZenModeHelper.dispatchOnZenModeChanged", e);
        }
    }

    private static final int STREAM_MUSIC = 3;
    private static final int STREAM_NOTIFICATION = 5;
    private static final int STREAM_SYSTEM = 1;

    /**
     * Installs the audio side of the policy in order: the play-audio restriction filter, the
     * stream-affected check, deoptimization, and the refresh method lookup. An exception at any
     * step skips the steps after it.
     */
    private void installSoundPolicy(ModuleMain main, ClassLoader classLoader, Class<?> helperClass) {
        try {
            // Exempt app and system playback usages from the play-audio
            // restriction while normal sounds are kept.
            Method applyRestrictions = ModuleMain.findMethod(helperClass, "applyRestrictions",
                    boolean.class, IntPredicate.class, int.class);
            if (applyRestrictions != null) {
                main.hook(applyRestrictions).intercept(chain -> {
                    // Changes only the call that enables the OP_PLAY_AUDIO restriction during a
                    // session that keeps normal sounds. Calls that lift the restriction, or that
                    // use other ops, run unchanged.
                    if ((boolean) chain.getArg(0) && (int) chain.getArg(2) == OP_PLAY_AUDIO
                            && reduceActive && normalSounds) {
                        IntPredicate original = (IntPredicate) chain.getArg(1);
                        // The wrapped predicate restricts a usage only if the original one does
                        // and it is not app or system playback. USAGE_MEDIA therefore always
                        // becomes unrestricted, while other usages keep the original answer.
                        return chain.proceed(new Object[]{true,
                                (IntPredicate) usage -> !isAppOrSystemPlayback(usage) && original.test(usage),
                                OP_PLAY_AUDIO});
                    }
                    return chain.proceed();
                });
            }
            Class<?> audioServiceClass = classLoader.loadClass("com.android.server.audio.AudioService");
            Method isAffected = ModuleMain.findMethod(audioServiceClass,
                    "isStreamAffectedByCurrentZen", int.class);
            if (isAffected == null) {
                return;
            }
            // During a session that keeps normal sounds, the music, system, assistant and
            // notification streams report that they are not affected by Zen. Every other stream
            // gets the original answer.
            main.hook(isAffected).intercept(chain -> {
                int streamType = (int) chain.getArg(0);
                if (reduceActive && normalSounds && (streamType == STREAM_MUSIC
                        || streamType == STREAM_SYSTEM
                        || streamType == STREAM_ASSISTANT
                        || streamType == STREAM_NOTIFICATION)) {
                    return false;
                }
                return chain.proceed();
            });
            Method updateRingerMute = ModuleMain.findMethod(audioServiceClass, "updateStreamMuteFromRingerMode");
            if (updateRingerMute != null) {
                // Deoptimize so its calls to the hooked stream check are not inlined away.
                main.deoptimize(updateRingerMute);
            }

            // safeApplyRestrictions invokes this method so AudioService recomputes its muted
            // streams after each Zen or policy change.
            refreshAudioStreams = ModuleMain.findMethod(audioServiceClass, "updateRingerModeMutedStreams");
        } catch (Throwable e) {
            Log.w(TAG, "Could not install Reduce Interruptions audio policy", e);
        }
    }

    private void registerReceivers() {
        // Mode requests from senders holding STATUS_BAR_SERVICE; mode 3 only re-broadcasts state.
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A request without the mode extra defaults to ZEN_MODE_OFF, so it ends the
                // session.
                int requestedMode = intent.getIntExtra("mode", ZEN_MODE_OFF);
                if (requestedMode == ReduceInterruptions.MODE_QUERY) {
                    // A query only rebroadcasts state and forces the icon filter to be resent,
                    // even when the filter has not changed.
                    broadcastState(safeGetZenMode(), false, false, true);
                    return;
                }
                // Without a duration extra, KEEP_DURATION is used, so applyMode adopts the
                // vendor's remaining Zen time.
                int durationMinutes = intent.getIntExtra("localai.reduce_duration_minutes", KEEP_DURATION);
                // syncState is true here, so a broadcast request is written back to the provider,
                // unlike a config-driven change.
                applyMode(requestedMode, true, durationMinutes);
            }
        }, new IntentFilter("io.github.nortera.localainotif.REDUCE_REQUEST_MODE"),
                "android.permission.STATUS_BAR_SERVICE", handler, Context.RECEIVER_EXPORTED);

        // Refresh the icon filter on lock and screen transitions in lock-screen-only mode.
        IntentFilter lockTransitions = new IntentFilter(Intent.ACTION_USER_PRESENT);
        lockTransitions.addAction(Intent.ACTION_SCREEN_OFF);
        lockTransitions.addAction(Intent.ACTION_SCREEN_ON);
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only in lock-screen-only mode does the effective state depend on the screen and
                // keyguard. publishIconFilter(false) sends only when the allowed set actually
                // changed.
                if (filterIcons && reduceActive && lockScreenOnly) {
                    publishIconFilter(false);
                }
            }
        }, lockTransitions, null, handler, Context.RECEIVER_NOT_EXPORTED);

        if (keyguardManager != null) {
            try {
                // handler::post as the executor delivers callbacks on the handler thread.
                // onNotificationListChanged coalesces bursts and only acts while icons are
                // filtered and a session is active.
                keyguardManager.addKeyguardLockedStateListener(handler::post, locked -> {
                    if (lockScreenOnly) {
                        onNotificationListChanged();
                    }
                });
            } catch (RuntimeException e) {
                // Without this listener, the screen and user-present broadcasts above remain the
                // only lock refresh path.
                Log.w(TAG, "Keyguard listener unavailable, using screen broadcasts", e);
            }
        }
    }

    /**
     * A null bundle is ignored. Missing keys read as false, so an empty bundle disables the
     * session and every option.
     */
    void onConfigUpdated(Bundle config) {
        if (config == null) {
            return;
        }

        boolean enabled = config.getBoolean("reduce_interruptions_enabled", false);
        boolean lockScreenOnly = config.getBoolean("reduce_lock_screen_only", false);
        // Each change is detected before the field is overwritten, because the comparisons read
        // the old values.
        boolean reducePolicyChanged = lockScreenOnly != this.lockScreenOnly;
        this.lockScreenOnly = lockScreenOnly;
        boolean iconPolicyChanged = this.filterIcons
                != config.getBoolean("reduce_filter_icons", false);
        this.filterIcons = config.getBoolean("reduce_filter_icons", false);
        boolean soundsChanged = this.normalSounds != config.getBoolean("reduce_normal_sounds", false);
        this.normalSounds = config.getBoolean("reduce_normal_sounds", false);

        // The first call never changes the system Zen mode. It starts the session only if enabled
        // and Zen is already in important-interruptions mode, for example after the service
        // restarts during a session.
        if (!configInitialized) {
            configInitialized = true;
            int zenMode = safeGetZenMode();
            if (enabled && zenMode == ZEN_MODE_IMPORTANT_INTERRUPTIONS) {
                snapshotExistingNotifications();
                reduceActive = true;
                // Picks up the vendor's remaining Zen countdown as the session deadline, or 0 when
                // there is none.
                scheduleReduceDeadline(adoptNativeRemainDeadline());
                safeApplyRestrictions();
                broadcastState(zenMode);
            } else if (enabled) {
                reduceActive = false;
                // Enabled but Zen is not in important-interruptions mode:
                // store the inactive state.
                syncProviderStateAsync(false);
                broadcastState(zenMode);
            } else {
                reduceActive = false;
                broadcastState(zenMode);
            }
            return;
        }

        // A session toggle takes priority, and applyMode broadcasts the new policy itself. Policy
        // or sound changes re-apply restrictions only while active. An icon-only change just
        // rebroadcasts, which also republishes the filter.
        if (enabled != reduceActive) {
            // syncState is false, so a change that came from config is not written back to the
            // provider.
            applyMode(enabled ? ZEN_MODE_IMPORTANT_INTERRUPTIONS : ZEN_MODE_OFF, false, KEEP_DURATION);
        } else if ((reducePolicyChanged || soundsChanged) && reduceActive) {
            safeApplyRestrictions();
            broadcastState(safeGetZenMode());
        } else if (iconPolicyChanged) {
            broadcastState(safeGetZenMode());
        }
    }

    /**
     * Runs on the handler thread. Any system mode other than important-interruptions ends the
     * session, including stricter Zen modes. Only a change to fully off sets the suppress-DND-exit
     * flag.
     */
    private void handleExternalZenChanged(int newMode) {
        if (reduceActive && newMode != ZEN_MODE_IMPORTANT_INTERRUPTIONS) {
            Log.i(TAG, "System ZenMode changed externally to " + newMode + "; exiting Reduce Interruptions");
            deactivateStateOnly();
            // With the session ended, the audio hooks stop exempting streams, so restrictions are
            // re-applied only if normal sounds had relaxed them.
            if (normalSounds) {
                safeApplyRestrictions();
            }
            syncProviderStateAsync(false);
            // Suppress the DND-exit notice when Zen went fully off.
            broadcastState(newMode, true, newMode == ZEN_MODE_OFF);
            return;
        }
        broadcastState(newMode);
    }

    /**
     * The duration maps to a deadline as follows. A negative value adopts the vendor's remaining
     * time, 0 means no deadline, and a positive value gives now plus minutes × 60,000 ms. A
     * 30-minute request at now gives now + 1,800,000 ms.
     */
    private void applyMode(int zenMode, boolean syncState, int requestedDurationMinutes) {
        if (zenMode == ZEN_MODE_IMPORTANT_INTERRUPTIONS) {
            // A zero-minute request does not start an inactive session.
            if (requestedDurationMinutes == 0 && !reduceActive) {
                return;
            }
            boolean announce = !reduceActive;
            // Only a new session snapshots the current notifications and clears per-session
            // tracking, so a repeated request keeps pending classifications.
            if (announce) {
                snapshotExistingNotifications();
                pendingFingerprints.clear();
                resolvedFingerprints.clear();
                realertDeadlines.clear();
                reduceActive = true;
            }
            long deadline = requestedDurationMinutes < 0
                    ? adoptNativeRemainDeadline()
                    : requestedDurationMinutes == 0 ? 0L
                    : System.currentTimeMillis() + requestedDurationMinutes * 60_000L;
            scheduleReduceDeadline(deadline);
            // This first broadcast goes out before Zen changes and carries the announce flag only
            // for a new session. The final broadcast below reports the mode actually read back.
            broadcastState(ZEN_MODE_IMPORTANT_INTERRUPTIONS, announce, false);
            // Explicit durations, including 0, always set the manual mode. The countdown condition
            // is null for 0, so Zen stays on without a timer.
            if (requestedDurationMinutes >= 0) {
                // Explicit durations set Zen directly with a native countdown condition.
                Uri condition = requestedDurationMinutes > 0
                        ? nativeCountdownCondition(requestedDurationMinutes) : null;
                setSystemZenMode(ZEN_MODE_IMPORTANT_INTERRUPTIONS, condition,
                        "localai_reduce_timer");
            } else if (safeGetZenMode() != ZEN_MODE_IMPORTANT_INTERRUPTIONS) {
                if (!setZenViaSoundMode(true)) {
                    setSystemZenMode(ZEN_MODE_IMPORTANT_INTERRUPTIONS, null, "localai_reduce_on");
                }
            } else {
                safeApplyRestrictions();
            }
            if (syncState) {
                syncProviderStateAsync(true);
            }
            broadcastState(safeGetZenMode());
            Log.i(TAG, "Reduce Interruptions enabled (lockScreenOnly=" + lockScreenOnly
                    + ", deadline=" + reduceDeadline + ")");
        } else {
            boolean wasActive = reduceActive;
            deactivateStateOnly();
            // Turning off changes Zen only if it is currently on. suppressDndExit is set only when
            // a session was active and Zen was on.
            if (zenMode == ZEN_MODE_OFF) {
                int currentMode = safeGetZenMode();
                boolean zenWasOn = currentMode != ZEN_MODE_OFF;
                if (zenWasOn
                        && !setZenViaSoundMode(false)) {
                    // Fall back to ZenModeHelper when MIUI SoundMode is unavailable.
                    setSystemZenMode(ZEN_MODE_OFF, null, "localai_reduce_off");
                }
                if (syncState) {
                    syncProviderStateAsync(false);
                }
                broadcastState(safeGetZenMode(), wasActive,
                        wasActive && zenWasOn);
                Log.i(TAG, "Reduce Interruptions disabled (no retroactive re-alerts)");
            } else {
                // Any other requested mode ends the session. The requested value itself is not
                // passed on: Zen is set to important-interruptions, which now runs natively
                // because reduceActive is false.
                if (!setZenViaSoundMode(true)) {
                    setSystemZenMode(ZEN_MODE_IMPORTANT_INTERRUPTIONS,
                            null, "localai_switch_strict_dnd");
                }
                if (syncState) {
                    syncProviderStateAsync(false);
                }
                broadcastState(safeGetZenMode(), wasActive, false);
                Log.i(TAG, "Switched from Reduce Interruptions to traditional strict DND");
            }
        }
    }

    /**
     * Each call replaces the previous timer. A deadline of 0 or less only clears it. The delay is
     * floored at 1,000 ms, so a deadline 300 ms away fires after one second and is then re-checked
     * by deadlineExpiryRunnable.
     */
    private void scheduleReduceDeadline(long deadline) {
        cancelFallbackDeadline();
        this.reduceDeadline = deadline;
        if (deadline > 0L) {
            handler.postDelayed(deadlineExpiryRunnable, Math.max(1_000L,
                    deadline - System.currentTimeMillis()));
        }
    }

    private void cancelFallbackDeadline() {
        handler.removeCallbacks(deadlineExpiryRunnable);
    }

    /**
     * Clears the session and every per-key map but leaves the system Zen mode and broadcasts to
     * the caller.
     */
    private void deactivateStateOnly() {
        reduceActive = false;
        reduceDeadline = 0L;
        cancelFallbackDeadline();
        preExistingFingerprints.clear();
        pendingFingerprints.clear();
        resolvedFingerprints.clear();
        realertDeadlines.clear();
        deferredSoundRecords.clear();
        grantedIconVersions.clear();
    }

    /**
     * Both maps are cleared before reading, so a missing record list or a failed read leaves an
     * empty snapshot rather than stale data.
     */
    private void snapshotExistingNotifications() {
        grantedIconVersions.clear();
        preExistingFingerprints.clear();
        synchronized (lock) {
            try {
                List<?> records = (List<?>) recordsField.get(service);
                if (records == null) {
                    return;
                }
                for (Object record : records) {
                    StatusBarNotification sbn = safeGetSbn(record);
                    if (sbn != null) {
                        preExistingFingerprints.put(sbn.getKey(), GroupSummaryData.itemFingerprint(sbn));
                    }
                }
            } catch (Throwable e) {
                Log.w(TAG, "Failed to snapshot existing notifications", e);
            }
        }
    }

    /**
     * Ignores candidates while the session is not in effect or when the notification is not
     * eligible for classification. A fingerprint already known as pre-existing, resolved or
     * pending is skipped.
     */
    private void trackInterceptedCandidate(StatusBarNotification sbn) {
        if (!reduceActive || !isEffectiveNow()
                || !ReduceInterruptions.isEligibleForClassification(sbn.getNotification())) {
            return;
        }
        String key = sbn.getKey();
        String fingerprint = GroupSummaryData.itemFingerprint(sbn);
        if (fingerprint.equals(preExistingFingerprints.get(key))) {
            return;
        }
        if (fingerprint.equals(resolvedFingerprints.get(key))
                || fingerprint.equals(pendingFingerprints.get(key))) {
            return;
        }
        // A changed fingerprint drops the pre-existing entry for good. Example: key K has F at the
        // snapshot, is re-posted as G and becomes pending G. A later re-post as F is queued again
        // instead of skipped.
        preExistingFingerprints.remove(key);
        pendingFingerprints.put(key, fingerprint);
        // Posts onNeedClassify once for each new pending entry.
        handler.post(onNeedClassify);
    }

    boolean isActive() {
        return reduceActive;
    }

    void onNotificationListChanged() {
        // compareAndSet queues at most one refresh. The flag is cleared before publishing, so a
        // change during the publish queues another refresh.
        if (filterIcons && reduceActive
                && iconRefreshPending.compareAndSet(false, true)) {
            handler.post(() -> {
                iconRefreshPending.set(false);
                publishIconFilter(false);
            });
        }
    }

    /**
     * null means no filtering and is sent when icon filtering is off or the session is not in
     * effect. When Zen is not in important-interruptions mode, an empty set is sent. Otherwise the
     * set holds versions granted a breakthrough plus records that native Zen would not intercept.
     */
    private void publishIconFilter(boolean force) {
        Set<String> allowed = null;
        if (filterIcons && isEffectiveNow()) {
            Set<String> versions = new HashSet<>();
            // Icon exemptions are only collected while Zen is in important-interruptions mode.
            if (safeGetZenMode() == ZEN_MODE_IMPORTANT_INTERRUPTIONS) {
                synchronized (lock) {
                    try {
                        for (Object record : recordsByKey.values()) {
                            StatusBarNotification sbn = safeGetSbn(record);
                            if (sbn == null) {
                                continue;
                            }
                            String version = GroupSummaryData.versionPart(sbn);
                            // Allow granted versions and records native Zen would not intercept.
                            if (version.equals(grantedIconVersions.get(sbn.getKey()))
                                    || (nativeShouldIntercept != null
                                    && Boolean.FALSE.equals(nativeShouldIntercept.invoke(
                                    zenModeHelper, record)))) {
                                versions.add(version);
                            }
                        }
                    } catch (ReflectiveOperationException e) {
                        Log.w(TAG, "Could not read native status icon exemptions", e);
                    }
                }
            }
            allowed = versions;
        }
        // force resends even an unchanged set. Otherwise a broadcast goes out only when the set
        // differs from the last one sent.
        if (force || !Objects.equals(allowed, lastIconVersions)) {
            sendIconFilter(allowed);
        }
    }

    private void sendIconFilter(Set<String> allowed) {
        Intent filter = new Intent("io.github.nortera.localainotif.REDUCE_ICON_FILTER")
                .setPackage("com.android.systemui")
                .addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY
                        | Intent.FLAG_RECEIVER_FOREGROUND);
        if (allowed != null) {
            filter.putStringArrayListExtra("allowed_versions",
                    new ArrayList<>(allowed));
        }
        try {
            context.sendBroadcast(filter, "android.permission.STATUS_BAR_SERVICE");
            // lastIconVersions changes only after a successful send, so a failed send is retried
            // on the next publish because the comparison still differs.
            lastIconVersions = allowed;
        } catch (RuntimeException e) {
            Log.w(TAG, "Could not publish status icon filter", e);
        }
    }

    boolean isEffectiveNow() {
        // In lock-screen-only mode, an active session applies only while the screen is off or the
        // keyguard is locked.
        return reduceActive && (!lockScreenOnly || isDeviceLockedOrScreenOff());
    }

    boolean isPending(String key, String fingerprint) {
        return reduceActive && fingerprint != null
                && fingerprint.equals(pendingFingerprints.get(key));
    }

    boolean hasPendingNotifications() {
        return reduceActive && !pendingFingerprints.isEmpty();
    }

    Set<String> pendingKeys() {
        // Returns an immutable copy, so callers can iterate while the live map changes.
        return Set.copyOf(pendingFingerprints.keySet());
    }

    /**
     * Drops tracking for notifications no longer posted. A null set leaves every map unchanged.
     */
    void retainActiveKeys(Set<String> activeKeys) {
        if (activeKeys == null) {
            return;
        }
        preExistingFingerprints.keySet().retainAll(activeKeys);
        pendingFingerprints.keySet().retainAll(activeKeys);
        resolvedFingerprints.keySet().retainAll(activeKeys);
        realertDeadlines.keySet().retainAll(activeKeys);
        deferredSoundRecords.keySet().retainAll(activeKeys);
        grantedIconVersions.keySet().retainAll(activeKeys);
    }

    void onClassifiedLocked(
            String key,
            String fingerprint,
            boolean cachePriority,
            boolean vip,
            Object record,
            StatusBarNotification sbn
    ) {
        // A result whose fingerprint no longer matches the pending one is stale and ignored.
        String pending = pendingFingerprints.get(key);
        if (pending == null || !pending.equals(fingerprint)) {
            return;
        }
        // The two-argument remove takes the entry out only if it still maps to this fingerprint.
        // The result is then recorded as resolved whatever the outcome, so the same content is not
        // classified again.
        pendingFingerprints.remove(key, fingerprint);
        resolvedFingerprints.put(key, fingerprint);
        Object deferredSoundRecord = deferredSoundRecords.remove(key);
        // A re-alert needs all of these: a session in effect, cached priority and VIP results, the
        // same live record, unchanged content, and a notification not already marked breakthrough.
        if (!isEffectiveNow() || !cachePriority || !vip
                || record == null || sbn == null || recordsByKey.get(key) != record
                || !fingerprint.equals(GroupSummaryData.itemFingerprint(sbn))
                || ReduceInterruptions.isBreakthrough(sbn)) {
            return;
        }

        try {
            // A deferred record that is no longer intercepted was never hidden, so at most its
            // deferred sound is played, and only if it is the same record object and normal sounds
            // are kept.
            if (deferredSoundRecord != null
                    && !(boolean) recordIsIntercepted.invoke(record)) {
                if (normalSounds && deferredSoundRecord == record) {
                    notificationSounds.playApprovedSound(record, key);
                }
                return;
            }
            // The generator starts at 1, so the first breakthrough in the process gets seq 2.
            long seq = alertSeqGen.incrementAndGet();
            // The breakthrough mark goes on first, so the hooks treat the re-posted record as a
            // breakthrough. The allowance is stored before notifyPosted, so the mute hook can
            // consume it during the re-post.
            ReduceInterruptions.markBreakthrough(sbn, seq);
            recordSetIntercepted.invoke(record, false);
            recordSetSuppressedVisualEffects.invoke(record, 0);
            // One-shot allowance consumed by the mute check for the re-posted record.
            realertDeadlines.put(key,
                    SystemClock.elapsedRealtime() + REALERT_ALLOW_WINDOW_MS);
            notifyPosted.invoke(listeners, record, record);
            // The granted version keeps this notification's status icon allowed until its content
            // version changes.
            grantedIconVersions.put(key, GroupSummaryData.versionPart(sbn));
            onNotificationListChanged();

            Log.i(TAG, "Reduce Interruptions VIP breakthrough re-alert: " + key + " (seq=" + seq + ")");
        } catch (Throwable e) {
            Log.e(TAG, "Failed to re-alert VIP breakthrough notification: " + key, e);
        }
    }

    private boolean consumeRealertAllowance(String key) {
        // Removes the entry whether or not it is still valid, so each allowance works at most
        // once.
        Long deadline = realertDeadlines.remove(key);
        return deadline != null && SystemClock.elapsedRealtime() <= deadline;
    }

    private boolean isDeviceLockedOrScreenOff() {
        // A non-interactive screen counts as locked even when no keyguard is set.
        if (powerManager != null && !powerManager.isInteractive()) {
            return true;
        }
        return keyguardManager != null && keyguardManager.isKeyguardLocked();
    }

    private int safeGetZenMode() {
        try {
            return (int) zenGetZenMode.invoke(zenModeHelper);
        } catch (Throwable e) {
            Log.w(TAG, "Failed to read ZenModeHelper.getZenMode()", e);
            return ZEN_MODE_OFF;
        }
    }
    /**
     * True only while setSystemZenMode runs, so the dispatch hook can skip changes made by this
     * class.
     */
    private final AtomicBoolean internalZenMutation = new AtomicBoolean(false);

    /**
     * Clears the binder calling identity so the helper call runs as this process rather than the
     * broadcast sender. The user comes from the helper's mUser, or 0 if that field is missing. The
     * flag and the identity are restored in finally even when the call fails.
     */
    private void setSystemZenMode(int zenMode, Uri manualRuleId, String reason) {
        long identity = Binder.clearCallingIdentity();
        internalZenMutation.set(true);
        try {
            int userId = zenUserField != null ? zenUserField.getInt(zenModeHelper) : 0;
            zenSetManualZenMode.invoke(zenModeHelper, userHandleOf(userId), zenMode,
                    manualRuleId, ORIGIN_USER_IN_SYSTEMUI, reason,
                    "io.github.nortera.localainotif", true, Process.SYSTEM_UID);
            safeApplyRestrictions();
        } catch (Throwable e) {
            Log.e(TAG, "Failed to set system ZenMode to " + zenMode, e);
        } finally {
            internalZenMutation.set(false);
            Binder.restoreCallingIdentity(identity);
        }
    }

    /**
     * Returns false on any failure, and callers then fall back to setSystemZenMode. The calling
     * identity is cleared here as well.
     */
    private boolean setZenViaSoundMode(boolean enabled) {
        long identity = Binder.clearCallingIdentity();
        try {
            Class.forName("android.provider.MiuiSettings$SoundMode")
                    .getMethod("setZenModeOn", Context.class, boolean.class, String.class)
                    .invoke(null, context, enabled, "miui_manual");
            safeApplyRestrictions();
            return true;
        } catch (Throwable e) {
            Log.w(TAG, "SoundMode.setZenModeOn(" + enabled + ") unavailable, falling back", e);
            return false;
        } finally {
            Binder.restoreCallingIdentity(identity);
        }
    }

    /**
     * Builds a countdown condition for the given minutes and returns its id. The id becomes the
     * condition argument of setManualZenMode. null, on a reflection failure, sets Zen without a
     * countdown.
     */
    private Uri nativeCountdownCondition(int durationMinutes) {
        try {
            Method toTimeCondition = Class.forName("android.service.notification.ZenModeConfig")
                    .getMethod("toTimeCondition", Context.class, int.class,
                            int.class, boolean.class);
            int userId = zenUserField != null ? zenUserField.getInt(zenModeHelper) : 0;
            return ((Condition) toTimeCondition.invoke(null, context,
                    durationMinutes, userId, true)).id;
        } catch (ReflectiveOperationException e) {
            Log.w(TAG, "Native Zen countdown unavailable", e);
            return null;
        }
    }

    // Reads the vendor's remaining Zen duration via reflection.
    private long adoptNativeRemainDeadline() {
        // A positive remaining time becomes an absolute wall-clock deadline. A zero, negative or
        // unreadable value gives 0, meaning no deadline.
        try {
            Method getRemainTime = Class.forName("android.app.ExtraNotificationManager")
                    .getMethod("getRemainTime", Context.class);
            long remain = ((Number) getRemainTime.invoke(null, context)).longValue();
            if (remain > 0L) {
                return System.currentTimeMillis() + remain;
            }
        } catch (Throwable e) {
            Log.w(TAG, "ExtraNotificationManager.getRemainTime unavailable", e);
        }
        return 0L;
    }

    /**
     * The fallback derives the handle from a uid: userId 10 gives uid 1,000,000, and a negative id
     * is clamped to 0.
     */
    private static UserHandle userHandleOf(int userId) {
        try {
            Object handle = UserHandle.class.getMethod("of", int.class).invoke(null, userId);
            if (handle instanceof UserHandle) {
                return (UserHandle) handle;
            }
        } catch (Throwable ignored) {
        }
        return UserHandle.getUserHandleForUid(Math.max(0, userId) * 100_000);
    }

    /**
     * null makes broadcastState fall back to a plain sendBroadcast.
     */
    private static UserHandle userHandleAll() {
        try {
            Object all = UserHandle.class.getField("ALL").get(null);
            if (all instanceof UserHandle) {
                return (UserHandle) all;
            }
        } catch (Throwable ignored) {
        }
        return null;
    }

    /**
     * Without the helper's applyRestrictions, the audio refresh is skipped as well. AudioService
     * is fetched once and refreshed only when it is an instance of the class that declares the
     * refresh method.
     */
    private void safeApplyRestrictions() {
        if (zenApplyRestrictions == null) {
            return;
        }
        long identity = Binder.clearCallingIdentity();
        try {
            zenApplyRestrictions.invoke(zenModeHelper);
            // Also refresh the audio service's ringer-mode stream mutes.
            if (refreshAudioStreams != null) {
                if (audioService == null) {
                    audioService = Class.forName("android.os.ServiceManager")
                            .getMethod("getService", String.class).invoke(null, "audio");
                }
                if (refreshAudioStreams.getDeclaringClass().isInstance(audioService)) {
                    refreshAudioStreams.invoke(audioService);
                }
            }
        } catch (Throwable e) {
            Log.w(TAG, "Failed to re-apply ZenMode restrictions", e);
        } finally {
            Binder.restoreCallingIdentity(identity);
        }
    }

    /**
     * Any lookup failure yields null, and hook bodies treat that as "no notification".
     */
    private StatusBarNotification safeGetSbn(Object record) {
        if (record == null) {
            return null;
        }
        try {
            return (StatusBarNotification) getSbn.invoke(record);
        } catch (Throwable e) {
            return null;
        }
    }

    private void broadcastState(int zenMode) {
        broadcastState(zenMode, false, false);
    }

    private void broadcastState(int zenMode, boolean announce, boolean suppressDndExit) {
        broadcastState(zenMode, announce, suppressDndExit, false);
    }

    /**
     * Publishes the icon filter first, then sends one state broadcast each to SystemUI and to the
     * module's own package. The flags are read once, so both targets get the same values. A
     * failure for one target does not stop the other.
     */
    private void broadcastState(int zenMode, boolean announce, boolean suppressDndExit,
                                boolean forceIconFilter) {
        publishIconFilter(forceIconFilter);
        boolean active = reduceActive;
        boolean lockOnly = lockScreenOnly;
        UserHandle broadcastUser = userHandleAll();
        String[] targets = {"com.android.systemui", "io.github.nortera.localainotif"};
        for (String target : targets) {
            try {
                Intent state = new Intent("io.github.nortera.localainotif.REDUCE_STATE_CHANGED")
                        .setPackage(target)
                        .addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY
                                | Intent.FLAG_RECEIVER_FOREGROUND)
                        .putExtra("active", active)
                        .putExtra("reduce_filter_icons", filterIcons)
                        .putExtra("lock_screen_only", lockOnly)
                        .putExtra("zen_mode", zenMode)
                        .putExtra("localai.reduce_deadline", reduceDeadline)
                        .putExtra("localai.reduce_announce", announce)
                        .putExtra("localai.reduce_suppress_dnd_exit", suppressDndExit);
                if (broadcastUser != null) {
                    Context.class.getMethod("sendBroadcastAsUser", Intent.class, UserHandle.class)
                            .invoke(context, state, broadcastUser);
                } else {
                    context.sendBroadcast(state);
                }
            } catch (Throwable e) {
                Log.w(TAG, "Failed to broadcast ReduceInterruptions state to " + target, e);
            }
        }
    }

    /**
     * Source of breakthrough sequence numbers, which are passed to
     * ReduceInterruptions.markBreakthrough.
     */
    private final AtomicLong alertSeqGen = new AtomicLong(1L);
    // Records whose sound was deferred while their classification was pending.
    private final Map<String, Object> deferredSoundRecords = new ConcurrentHashMap<>();

    /**
     * The local mirror runs synchronously on the caller's thread. The provider call runs on a
     * single-thread executor, so writes reach the provider in the order they were made.
     */
    private void syncProviderStateAsync(boolean enabled) {
        if (onLocalStateMirrored != null) {
            onLocalStateMirrored.accept(enabled);
        }
        syncExecutor.execute(() -> {
            Bundle extras = new Bundle();
            extras.putBoolean("reduce_interruptions_enabled", enabled);
            if (ModuleMain.callProvider(context, "sync_reduce_state", extras) == null) {
                Log.w(TAG, "Failed to sync ReduceInterruptions state back to provider");
            }
        });
    }

    private final Executor syncExecutor = Executors.newSingleThreadExecutor();

    /**
     * Usages that stay audible under the play-audio filter while normal sounds are kept.
     */
    static boolean isAppOrSystemPlayback(int usage) {
        return usage == android.media.AudioAttributes.USAGE_UNKNOWN
                || usage == android.media.AudioAttributes.USAGE_MEDIA
                || usage == android.media.AudioAttributes.USAGE_ASSISTANT
                || usage == android.media.AudioAttributes.USAGE_ASSISTANCE_ACCESSIBILITY
                || usage == android.media.AudioAttributes.USAGE_ASSISTANCE_NAVIGATION_GUIDANCE
                || usage == android.media.AudioAttributes.USAGE_ASSISTANCE_SONIFICATION
                || usage == android.media.AudioAttributes.USAGE_GAME;
    }

    /**
     * True while an icon refresh is queued on the handler. It coalesces repeated list-change
     * calls.
     */
    private final AtomicBoolean iconRefreshPending = new AtomicBoolean();
    // Version part of each notification granted a breakthrough; its status icon stays allowed.
    private final Map<String, String> grantedIconVersions = new HashMap<>();

}
