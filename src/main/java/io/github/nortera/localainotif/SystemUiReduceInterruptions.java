/*
 * Hooks SystemUI so that, while the module's Reduce Interruptions state is active, the quiet mode
 * tile shows as off and a click requests the module's strict mode instead, the zen status icon is
 * swapped or moved next to the clock, and breakthrough notifications peek, sound and wake as if
 * zen were off. A single instance, reachable through sInstance, holds the shared state
 * (reduceActive, filterIcons, lockScreenOnly, keyguardShowing, lockRevealed), which hook lambdas
 * on SystemUI threads and the static accessors used by other classes read. State arrives by a
 * permission-guarded broadcast, with a provider read at first initialization as a fallback. Each
 * change flows through refreshUiAfterStateChange to tiles, icon views and status bar indicators.
 * Nothing is registered until ensureInitialized receives a context, which several hooks supply
 * lazily.
 */
package io.github.nortera.localainotif;

import android.app.KeyguardManager;
import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.session.MediaSession;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.service.quicksettings.Tile;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

final class SystemUiReduceInterruptions {

    private static final String TAG = "LocalAiNotif";

    private static final String COLLECTION =
            "com.android.systemui.statusbar.notification.collection.";
    private static final String INTERRUPTION =
            "com.android.systemui.statusbar.notification.interruption.";
    private static final String COORDINATOR = COLLECTION + "coordinator.";
    private static final String NOTIFICATION =
            "com.android.systemui.statusbar.notification.";

    /**
     * Set by the constructor so the static lock screen accessors below reach the live state;
     * volatile so readers on other threads see the assignment.
     */
    private static volatile SystemUiReduceInterruptions sInstance;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Single background thread for the provider read and outgoing broadcasts, keeping them off the
     * main thread; its tasks run in submission order.
     */
    private final Executor ioExecutor = Executors.newSingleThreadExecutor();
    /**
     * Flipped once by ensureInitialized, so receivers and the keyguard listener are registered
     * only on the first call that has a non-null context.
     */
    private final AtomicBoolean receiverRegistered = new AtomicBoolean(false);
    /**
     * Per-thread flag read by the isZenModeOn hook; only runWithZenBypass sets it, so zen reads as
     * off only inside the wrapped call on that same thread.
     */
    private final ThreadLocal<Boolean> bypassZenCheck =
            ThreadLocal.withInitial(() -> Boolean.FALSE);
    /** Quiet mode tiles seen so far, weakly referenced; refreshed when the state changes. */
    private final Set<Object> quietTiles = Collections.newSetFromMap(new WeakHashMap<>());
    /**
     * Status bar icon views showing the zen slot, collected by the getIcon hook so
     * refreshUiAfterStateChange can redraw them; weak keys let detached views be collected, and
     * access is synchronized because WeakHashMap is not thread-safe.
     */
    private final Set<View> zenIconViews = Collections.newSetFromMap(new WeakHashMap<>());
    private final Set<ModeIndicator> modeIndicators = Collections.newSetFromMap(new WeakHashMap<>());
    /**
     * Maps each status icon container view to the wrapper that edits its ignoredSlots list; weak
     * keys keep discarded status bars from lingering.
     */
    private final Map<View, ZenSlot> zenSlots = new WeakHashMap<>();
    /**
     * Last breakthrough alert sequence re-alerted per notification key by the onEntryUpdated hook;
     * an update with an equal or lower sequence passes through untouched.
     */
    private final Map<String, Long> alertedBreakthroughSeqs = new ConcurrentHashMap<>();
    /**
     * Last alert sequence per key for which the AlertCoordinator listener was let through; keeps
     * that listener to one run per sequence and lets the delayed replay skip when it already ran.
     */
    private final Map<String, Long> soundWakeSeqByKey = new ConcurrentHashMap<>();
    private final SystemUiNotificationIcons notificationIcons;
    private final KeyguardZenRow keyguardZenRow;
    private final HyperMusicCoverDate hyperMusicCoverDate;

    /**
     * Reflective handles on the quick settings tile base class and its state objects, filled by
     * hookQuietModeTile; any may stay null when a lookup returns null.
     */
    private Field tileContextField;
    private Method tileRefreshState;
    private Field boolStateValue;
    private Field boolStateState;
    private Field boolStateIcon;
    private Method resourceIconGet;

    /**
     * Reflective handles for notification entries and status bar icon views, resolved by the icon
     * and interruption hooks.
     */
    private Field entrySbnField;
    private Field iconViewSlot;
    private Method iconViewUpdateDrawable;
    private Field entryInterruptionField;
    private Field expandedBuzzBeepedField;
    /**
     * Captured by the AlertCoordinator listener hook: the lambda instance and its method, so a
     * delayed call can replay sound and wake for an entry outside the normal pipeline.
     */
    private volatile Object alertViewBoundListener;
    private volatile Method alertOnViewBound;

    /**
     * Whether the left-hand mode indicator may replace the right-hand zen icon; set from
     * broadcasts or the startup provider read.
     */
    private boolean filterIcons;
    /**
     * Set by the first state broadcast; once true, the slower startup provider result is
     * discarded.
     */
    private boolean receivedControllerState;
    private volatile boolean lockScreenOnly;
    /**
     * Deadline from the broadcast, forwarded to SystemUiVolumeReduce and compared to detect
     * changes; not otherwise read here.
     */
    private volatile long reduceDeadline;
    /**
     * Starts true so lock screen behavior applies until the first keyguard report;
     * onKeyguardChanged ignores reports that match it.
     */
    private boolean keyguardShowing = true;
    private volatile boolean reduceActive;
    /**
     * Set when muted notifications were revealed on the lock screen; cleared on screen off, on a
     * keyguard change and on a reduce state change.
     */
    private volatile boolean lockRevealed;
    /**
     * Only stored and returned through the static accessors, for other classes.
     */
    private volatile int lockQuietCount;
    private volatile Context appContext;

    /**
     * Assigns sInstance before any hook exists, so hook lambdas and static accessors resolve this
     * instance. Each optional helper is built in its own try block, so a failure leaves its field
     * null, which every later use checks, and the remaining hooks still install.
     * SystemUiNotificationIcons and SystemUiVolumeReduce receive ensureInitialized so their own
     * hooks can also supply the context that starts initialization.
     */
    private SystemUiReduceInterruptions(ModuleMain main, ClassLoader classLoader) {
        sInstance = this;
        SystemUiNotificationIcons icons = null;
        try {
            icons = new SystemUiNotificationIcons(main, classLoader, this::ensureInitialized);
        } catch (Throwable t) {
            main.log(Log.WARN, TAG, "Could not install status bar notification icon filter", t);
        }
        notificationIcons = icons;
        hookQuietModeTile(main, classLoader);
        hookStatusBarZenIcon(main, classLoader);
        hookPhoneStatusBar(main, classLoader);
        hookKeyguardStatusBar(main, classLoader);
        KeyguardZenRow rows = null;
        try {
            rows = new KeyguardZenRow(main, classLoader);
        } catch (Throwable t) {
            main.log(Log.WARN, TAG, "Could not hook keyguard notification-count DND row", t);
        }
        keyguardZenRow = rows;
        HyperMusicCoverDate date = null;
        try {
            date = new HyperMusicCoverDate(main);
        } catch (ReflectiveOperationException | RuntimeException t) {
            main.log(Log.WARN, TAG, "Could not observe the optional lockscreen date extension", t);
        }
        hyperMusicCoverDate = date;
        hookVisualInterruptionAndAlerts(main, classLoader);
        SystemUiVolumeReduce.install(main, classLoader, this::ensureInitialized);
    }

    /**
     * Entry point; any Throwable from construction is logged rather than thrown into SystemUI.
     */
    static void install(ModuleMain main, ClassLoader classLoader) {
        try {
            new SystemUiReduceInterruptions(main, classLoader);
            main.log(Log.INFO, TAG, "Hooked SystemUI Reduce Interruptions (tile, status icon, breakthrough alerts)");
        } catch (Throwable t) {
            main.log(Log.ERROR, TAG, "Failed to install SystemUI Reduce Interruptions hooks", t);
        }
    }

    /**
     * Resolves tile internals, then hooks two methods. The state update lets the original run,
     * then, while reduce is active, overwrites the result with an inactive state and the off icon.
     * The click is swallowed while reduce is active and turned into a strict mode request. Both
     * hooks register the tile so later state changes can refresh it.
     */
    private void hookQuietModeTile(ModuleMain main, ClassLoader classLoader) {
        try {
            Class<?> quietModeTileClass = classLoader.loadClass(
                    "com.android.systemui.qs.tiles.QuietModeTile");
            Class<?> qsTileImplClass = classLoader.loadClass(
                    "com.android.systemui.qs.tileimpl.QSTileImpl");
            Class<?> stateClass = classLoader.loadClass("com.android.systemui.plugins.qs.QSTile$State");
            Class<?> booleanStateClass = classLoader.loadClass(
                    "com.android.systemui.plugins.qs.QSTile$BooleanState");
            Class<?> resourceIconClass = classLoader.loadClass(
                    "com.android.systemui.qs.tileimpl.QSTileImpl$ResourceIcon");
            Class<?> expandableClass = classLoader.loadClass("com.android.systemui.animation.Expandable");
            tileContextField = ModuleMain.findField(qsTileImplClass, "mContext");
            tileRefreshState = ModuleMain.findMethod(qsTileImplClass, "refreshState", Object.class);
            boolStateValue = ModuleMain.findField(booleanStateClass, "value");
            boolStateState = ModuleMain.findField(stateClass, "state");
            boolStateIcon = ModuleMain.findField(stateClass, "icon");
            resourceIconGet = ModuleMain.findMethod(resourceIconClass, "get", int.class);

            final Method updateState = ModuleMain.findMethod(quietModeTileClass,
                    "handleUpdateState", stateClass, Object.class);
            final Method handleClick = ModuleMain.findMethod(quietModeTileClass,
                    "handleClick", expandableClass);
            if (updateState != null) {
                main.hook(updateState).intercept(chain -> {
                    Object tile = chain.getThisObject();
                    // Registering before proceed lets the first state update of a tile also start
                    // initialization through its context.
                    trackQuietTile(tile);
                    Object result = chain.proceed();
                    // With reduce inactive the stock state is returned unchanged.
                    if (!reduceActive) {
                        return result;
                    }
                    try {
                        Object state = chain.getArg(0);
                        if (state != null) {
                            if (boolStateValue != null) {
                                // These writes come after the original ran, so they win over
                                // whatever it set for zen.
                                boolStateValue.setBoolean(state, false);
                            }
                            if (boolStateState != null) {
                                boolStateState.setInt(state, Tile.STATE_INACTIVE);
                            }
                            Context context = (Context) tileContextField.get(tile);
                            if (context != null && boolStateIcon != null && resourceIconGet != null) {
                                // getIdentifier returns 0 when the drawable does not exist; the
                                // original icon is then kept.
                                int icon = context.getResources().getIdentifier(
                                        "ic_qs_dnd_off", "drawable", "com.android.systemui");
                                if (icon != 0) {
                                    // ResourceIcon.get is static, hence the null receiver.
                                    boolStateIcon.set(state, resourceIconGet.invoke(null, icon));
                                }
                            }
                        }
                    } catch (Throwable t) {
                        Log.w(TAG, "Failed to update QuietModeTile mutual exclusion state", t);
                    }
                    return result;
                });
            }
            if (handleClick != null) {
                main.hook(handleClick).intercept(chain -> {
                    Object tile = chain.getThisObject();
                    trackQuietTile(tile);
                    // The original click handler runs only when reduce is inactive; otherwise it
                    // is skipped and null returned, so stock zen is not toggled.
                    if (!reduceActive) {
                        return chain.proceed();
                    }
                    Context context = (Context) tileContextField.get(tile);
                    if (context != null) {
                        requestSystemMode(context, ReduceInterruptions.MODE_STRICT_DND);
                    }
                    return null;
                });
            }
        } catch (Throwable t) {
            main.log(Log.WARN, TAG, "Failed to hook QuietModeTile", t);
        }
    }

    /**
     * After the phone status bar inflates, inserts a ModeIndicator right after the clock. It also
     * wraps the right-hand icon container's ignoredSlots list in a ZenSlot, so the right zen icon
     * hides while the indicator shows on the left. All five reflective handles must resolve or
     * nothing is hooked.
     */
    private void hookPhoneStatusBar(ModuleMain main, ClassLoader classLoader) {
        try {
            Class<?> statusBarViewClass = classLoader.loadClass(
                    "com.android.systemui.statusbar.phone.MiuiPhoneStatusBarView");
            Class<?> statusIconsClass = classLoader.loadClass(
                    "com.android.systemui.statusbar.views.MiuiStatusIconContainer");
            Field leftContainerField = ModuleMain.findField(statusBarViewClass, "mStatusBarLeftContainer");
            Field statusIconsField = ModuleMain.findField(statusBarViewClass, "mStatusBarStatusIcons");
            Field ignoredSlotsField = ModuleMain.findField(statusIconsClass, "ignoredSlots");
            Method onFinishInflate = ModuleMain.findMethod(statusBarViewClass, "onFinishInflate");
            Method addIgnoredSlots = ModuleMain.findMethod(statusIconsClass, "addIgnoredSlots", List.class);
            if (leftContainerField == null || statusIconsField == null || ignoredSlotsField == null
                    || onFinishInflate == null || addIgnoredSlots == null) {
                return;
            }
            // If SystemUI itself ignores the zen slot, it no longer belongs to this module;
            // then reapply the module's own ignore state.
            main.hook(addIgnoredSlots).intercept(chain -> {
                // Runs after the original, so the list already holds the slots SystemUI just
                // added.
                Object result = chain.proceed();
                View view = (View) chain.getThisObject();
                ZenSlot zenSlot = zenSlots.get(view);
                if (zenSlot != null) {
                    @SuppressWarnings("unchecked")
                    List<String> slots = (List<String>) chain.getArg(0);
                    if (slots.contains("zen")) {
                        zenSlot.ownsZen = false;
                    }
                    // Reapplies the desired state: keyguard containers hide zen whenever reduce is
                    // active, the phone bar only while the left indicator shows.
                    zenSlot.update(view, zenSlot.keyguard ? reduceActive : showModeIconOnLeft());
                }
                return result;
            });
            main.hook(onFinishInflate).intercept(chain -> {
                Object result = chain.proceed();
                View view = (View) chain.getThisObject();
                Object leftContainer = leftContainerField.get(view);
                if (!(leftContainer instanceof LinearLayout)) {
                    return result;
                }
                LinearLayout left = (LinearLayout) leftContainer;
                Object statusIcons = statusIconsField.get(view);
                if (!(statusIcons instanceof View)) {
                    return result;
                }
                View rightIcons = (View) statusIcons;
                int clockId = view.getResources().getIdentifier(
                        "clock", "id", "com.android.systemui");
                View clock = left.findViewById(clockId);
                // Requires a TextView clock that is a direct child of the left container, since
                // the indicator is inserted by index next to it.
                if (!(clock instanceof TextView) || clock.getParent() != left) {
                    return result;
                }

                @SuppressWarnings("unchecked")
                List<String> ignoredSlots = (List<String>) ignoredSlotsField.get(rightIcons);
                ZenSlot zenSlot = new ZenSlot(ignoredSlots, false);
                zenSlots.put(rightIcons, zenSlot);
                zenSlot.update(rightIcons, showModeIconOnLeft());

                ModeIndicator indicator = new ModeIndicator((TextView) clock);
                // Square size from the drawable's intrinsic width. The end margin is 2dp in
                // pixels, e.g. density 2.75 gives round(5.5) = 6 px.
                int size = indicator.getDrawable().getIntrinsicWidth();
                LinearLayout.LayoutParams parameters =
                        new LinearLayout.LayoutParams(size, size);
                parameters.gravity = Gravity.CENTER_VERTICAL;
                parameters.setMarginEnd(Math.round(
                        view.getResources().getDisplayMetrics().density * 2));
                // indexOfChild(clock) + 1 places the indicator immediately after the clock.
                left.addView(indicator, left.indexOfChild(clock) + 1, parameters);
                modeIndicators.add(indicator);
                indicator.setVisibility(showModeIconOnLeft() ? View.VISIBLE : View.GONE);
                // The inflated view's context starts initialization if no earlier hook has.
                ensureInitialized(view.getContext());
                return result;
            });
        } catch (Throwable t) {
            main.log(Log.WARN, TAG, "Could not attach Reduce Interruptions status bar indicator", t);
        }
    }

    /**
     * Gives the lock screen status bar's icon container a ZenSlot marked keyguard, so its zen icon
     * hides whenever reduce is active, regardless of filterIcons. ignoredSlots is looked up on the
     * declared type of mStatusIconContainer.
     */
    private void hookKeyguardStatusBar(ModuleMain main, ClassLoader classLoader) {
        try {
            Class<?> clazz = classLoader.loadClass(
                    "com.android.systemui.statusbar.phone.MiuiKeyguardStatusBarView");
            Field container = ModuleMain.findField(clazz, "mStatusIconContainer");
            if (container == null) {
                return;
            }
            Field ignoredSlots = ModuleMain.findField(container.getType(), "ignoredSlots");
            Method onFinishInflate = ModuleMain.findMethod(clazz, "onFinishInflate");
            if (ignoredSlots == null || onFinishInflate == null) {
                return;
            }
            main.hook(onFinishInflate).intercept(chain -> {
                Object result = chain.proceed();
                Object view = container.get(chain.getThisObject());
                if (view instanceof View) {
                    @SuppressWarnings("unchecked")
                    List<String> slots = (List<String>) ignoredSlots.get(view);
                    ZenSlot zenSlot = new ZenSlot(slots, true);
                    zenSlots.put((View) view, zenSlot);
                    zenSlot.update((View) view, reduceActive);
                    ensureInitialized(((View) view).getContext());
                }
                return result;
            });
        } catch (Throwable t) {
            main.log(Log.WARN, TAG, "Could not attach keyguard zen status icon", t);
        }
    }

    /**
     * Applies the current showModeIconOnLeft result to every left indicator and each ZenSlot;
     * keyguard slots follow reduceActive alone. Both callers, onKeyguardChanged and
     * refreshUiAfterStateChange, run on the main thread.
     */
    private void updateStatusIndicators() {
        boolean onLeft = showModeIconOnLeft();
        for (ModeIndicator indicator : modeIndicators) {
            indicator.setVisibility(onLeft ? View.VISIBLE : View.GONE);
        }
        for (Map.Entry<View, ZenSlot> entry : zenSlots.entrySet()) {
            ZenSlot slot = entry.getValue();
            slot.update(entry.getKey(), slot.keyguard ? reduceActive : onLeft);
        }
    }

    /**
     * Hooks StatusBarIconView.getIcon. For the zen slot it records the view and, while reduce is
     * active, returns the module's drawable instead of the system icon.
     */
    private void hookStatusBarZenIcon(ModuleMain main, ClassLoader classLoader) {
        try {
            Class<?> iconViewClass = classLoader.loadClass(
                    "com.android.systemui.statusbar.StatusBarIconView");
            Class<?> statusBarIconClass = classLoader.loadClass(
                    "com.android.internal.statusbar.StatusBarIcon");
            iconViewSlot = ModuleMain.findField(iconViewClass, "mSlot");
            iconViewUpdateDrawable = ModuleMain.findMethod(iconViewClass, "updateDrawable", boolean.class);
            Method getIcon = ModuleMain.findMethod(iconViewClass, "getIcon", statusBarIconClass);
            // updateDrawable may still be null here; refreshUiAfterStateChange then skips
            // redrawing.
            if (getIcon == null || iconViewSlot == null) {
                return;
            }
            // System zen uses a fixed slot.  Substitute the module-owned drawable for
            // that one ordinary status bar icon while leaving every other view intact.
            main.hook(getIcon).intercept(chain -> {
                View iconView = (View) chain.getThisObject();
                String slot = (String) iconViewSlot.get(iconView);
                if (!"zen".equals(slot)) {
                    return chain.proceed();
                }
                ensureInitialized(iconView.getContext());
                synchronized (zenIconViews) {
                    zenIconViews.add(iconView);
                }
                if (reduceActive) {
                    return ReduceInterruptions.createStatusBarDrawable(iconView.getContext());
                }
                return chain.proceed();
            });
        } catch (Throwable t) {
            main.log(Log.WARN, TAG, "Failed to hook StatusBarIconView for custom zen icon", t);
        }
    }

    /**
     * Opens a scoped zen bypass in the notification interruption pipeline for entries that
     * qualify. isZenModeOn is the switch: while runWithZenBypass is active on a thread it reports
     * false. The other hooks wrap the original decision in that bypass, force visual suppressors
     * to answer false, or replay the alert listener for new breakthrough sequences. Class lookups
     * outside the inner try blocks share the outer one, so one missing class there stops every
     * later hook.
     */
    private void hookVisualInterruptionAndAlerts(ModuleMain main, ClassLoader classLoader) {
        try {
            Class<?> entryClass = classLoader.loadClass(
                    COLLECTION + "NotificationEntry");
            Class<?> expandedClass = classLoader.loadClass(
                    NOTIFICATION + "ExpandedNotification");
            entrySbnField = ModuleMain.findField(entryClass, "mSbn");
            entryInterruptionField = ModuleMain.findField(entryClass, "interruption");
            expandedBuzzBeepedField = ModuleMain.findField(expandedClass, "buzzBeeped");

            Class<?> zenExtClass = classLoader.loadClass(
                    "com.android.systemui.statusbar.policy.ZenModeControllerExtKt");
            Class<?> zenControllerClass = classLoader.loadClass(
                    "com.android.systemui.statusbar.policy.ZenModeController");
            Method isZenModeOn = ModuleMain.findMethod(zenExtClass, "isZenModeOn", zenControllerClass);
            if (isZenModeOn != null) {
                main.hook(isZenModeOn).intercept(chain -> {
                    // Only this thread's flag counts, so concurrent zen checks elsewhere still see
                    // the real state.
                    if (Boolean.TRUE.equals(bypassZenCheck.get())) {
                        return Boolean.FALSE;
                    }
                    return chain.proceed();
                });
            }

            // Breakthrough notifications, and in lock-screen-only mode every notification
            // while the phone is unlocked, may peek as if zen were off.
            Class<?> decisionInjectorClass = classLoader.loadClass(
                    INTERRUPTION + "VisualInterruptionDecisionProviderImplInjector");
            Method shouldPeek = ModuleMain.findMethod(decisionInjectorClass, "shouldPeek", entryClass);
            if (shouldPeek != null) {
                main.hook(shouldPeek).intercept(chain -> {
                    Object entry = chain.getArg(0);
                    if (reduceActive && shouldBypassVisualSuppression(entry)) {
                        // The original decision still runs, only with zen read as off, so other
                        // peek rules keep applying.
                        return runWithZenBypass(chain::proceed);
                    }
                    return chain.proceed();
                });
            }

            String[] visualSuppressors = {
                    INTERRUPTION + "PeekDndSuppressor",
                    INTERRUPTION + "PulseEffectSuppressor",
            };
            // Each suppressor is hooked in its own try, so a missing class skips only that one.
            for (String visualSuppressorName : visualSuppressors) {
                try {
                    Class<?> suppressorClass = classLoader.loadClass(visualSuppressorName);
                    Method shouldSuppress = ModuleMain.findMethod(
                            suppressorClass, "shouldSuppress", entryClass);
                    if (shouldSuppress != null) {
                        main.hook(shouldSuppress).intercept(chain -> {
                            Object entry = chain.getArg(0);
                            if (reduceActive && shouldBypassVisualSuppression(entry)) {
                                // Returning false means not suppressed, letting the peek or pulse
                                // through.
                                return Boolean.FALSE;
                            }
                            return chain.proceed();
                        });
                    }
                } catch (Throwable t) {
                    Log.w(TAG, "Failed to hook " + visualSuppressorName, t);
                }
            }

            // The AlertCoordinator view-bound listener sounds and wakes for an entry.
            // While Reduce Interruptions is active, let it run with zen treated as off
            // for breakthroughs, at most once per alert sequence.
            try {
                Class<?> alertListenerClass = classLoader.loadClass(
                        COORDINATOR + "AlertCoordinator$$ExternalSyntheticLambda0");
                Method viewBoundListener = null;
                // The synthetic lambda has no meaningful method name, so the first declared method
                // taking exactly one NotificationEntry is taken as the view-bound callback.
                for (Method method : alertListenerClass.getDeclaredMethods()) {
                    if (method.getParameterCount() == 1
                            && method.getParameterTypes()[0] == entryClass) {
                        method.setAccessible(true);
                        viewBoundListener = method;
                        break;
                    }
                }
                if (viewBoundListener != null) {
                    alertOnViewBound = viewBoundListener;
                    main
                            .hook(viewBoundListener)
                            .intercept(chain -> {
                                // The receiver is stored on each call so
                                // triggerBreakthroughSoundAndWake can invoke the same lambda
                                // later.
                                alertViewBoundListener = chain.getThisObject();
                                Object entry = chain.getArg(0);
                                StatusBarNotification sbn = entrySbn(entry);
                                if (reduceActive && sbn != null) {
                                    long seq = ReduceInterruptions.alertSeq(sbn);
                                    // A breakthrough with a positive sequence runs once per
                                    // sequence. Example: seq 7 seen first, put returns null and
                                    // the listener runs with bypass; a second call with seq 7
                                    // finds 7 stored and returns null without running it.
                                    if (seq > 0L && ReduceInterruptions.isBreakthrough(sbn)) {
                                        // Skip if this alert sequence was already sounded.
                                        Long previousSeq = soundWakeSeqByKey.put(
                                                sbn.getKey(), seq);
                                        if (Long.valueOf(seq).equals(previousSeq)) {
                                            return null;
                                        }
                                        return runWithZenBypass(chain::proceed);
                                    }
                                    // Non-breakthrough entries that still qualify, as in
                                    // lock-screen-only mode while unlocked, run with bypass every
                                    // time, with no sequence tracking.
                                    if (shouldBypassVisualSuppression(entry)) {
                                        return runWithZenBypass(chain::proceed);
                                    }
                                }
                                return chain.proceed();
                            });
                }
            } catch (Throwable t) {
                Log.w(TAG, "Failed to hook AlertCoordinator listener", t);
            }

            // In the heads-up collection listener, an update carrying a newer breakthrough
            // sequence is treated as a fresh alert, and removal clears the per-key tracking.
            Class<?> headsUpListenerClass = classLoader.loadClass(
                    COORDINATOR + "HeadsUpCoordinator$mNotifCollectionListener$1");
            Method entryUpdated = ModuleMain.findMethod(headsUpListenerClass,
                    "onEntryUpdated", entryClass, classLoader
                            .loadClass("com.android.systemui.statusbar.notification.collection.notifcollection.UpdateSource"));
            Method entryRemoved = ModuleMain.findMethod(headsUpListenerClass,
                    "onEntryRemoved", entryClass, int.class);
            if (entryUpdated != null) {
                main.hook(entryUpdated).intercept(chain -> {
                    Object entry = chain.getArg(0);
                    StatusBarNotification sbn = entrySbn(entry);
                    if (!reduceActive || sbn == null) {
                        return chain.proceed();
                    }
                    long seq = ReduceInterruptions.alertSeq(sbn);
                    if (seq <= 0L || !ReduceInterruptions.isBreakthrough(sbn)) {
                        return chain.proceed();
                    }
                    String key = sbn.getKey();
                    Long previous = alertedBreakthroughSeqs.get(key);
                    // Example: stored 4, an update with seq 4 passes through normally; seq 5 is
                    // recorded, the interruption flag cleared, the original run with bypass, then
                    // a delayed sound and wake replay scheduled.
                    if (previous != null && seq <= previous) {
                        return chain.proceed();
                    }
                    alertedBreakthroughSeqs.put(key, seq);
                    // Clear the entry's interruption flag so the update may alert again.
                    if (entryInterruptionField != null) {
                        entryInterruptionField.setBoolean(entry, false);
                    }
                    // The replay is scheduled after proceed, so the original update is applied
                    // first.
                    Object result = runWithZenBypass(chain::proceed);
                    triggerBreakthroughSoundAndWake(entry, key, seq);
                    return result;
                });
            }
            if (entryRemoved != null) {
                main.hook(entryRemoved).intercept(chain -> {
                    StatusBarNotification sbn = entrySbn(chain.getArg(0));
                    if (sbn != null) {
                        // Clearing both maps lets a later notification under the same key alert
                        // again, even with a lower sequence.
                        alertedBreakthroughSeqs.remove(sbn.getKey());
                        soundWakeSeqByKey.remove(sbn.getKey());
                    }
                    return chain.proceed();
                });
            }
        } catch (Throwable t) {
            main.log(Log.WARN, TAG, "Failed to hook SystemUI interruption/alert pipeline", t);
        }
    }

    /**
     * Replays the captured view-bound listener for an updated breakthrough entry 120 ms later, for
     * updates where the listener does not run on its own. Nothing is scheduled until the listener
     * hook has run once.
     */
    private void triggerBreakthroughSoundAndWake(
            Object entry, String key, long seq) {
        Object listener = alertViewBoundListener;
        Method alert = alertOnViewBound;
        if (listener == null || alert == null || entry == null) {
            return;
        }
        mainHandler.postDelayed(() -> {
            // Skips when reduce ended meanwhile, or when the listener hook already recorded this
            // sequence for the key, meaning sound and wake already ran.
            if (!reduceActive
                    || Long.valueOf(seq).equals(soundWakeSeqByKey.get(key))) {
                return;
            }
            StatusBarNotification current = entrySbn(entry);
            // Rechecks the entry's current notification, since a newer update or a lost
            // breakthrough mark within the delay makes this replay stale.
            if (current == null
                    || ReduceInterruptions.alertSeq(current) != seq
                    || !ReduceInterruptions.isBreakthrough(current)) {
                return;
            }
            try {
                // Clear buzzBeeped so the alert listener sounds for this entry again.
                if (expandedBuzzBeepedField != null) {
                    expandedBuzzBeepedField.setBoolean(current, false);
                }
                alert.invoke(listener, entry);
            } catch (Throwable t) {
                Log.w(TAG, "Failed to trigger breakthrough sound/wake for " + key, t);
            }
        }, 120L);
    }

    /**
     * Breakthrough notifications always qualify; others only in lock-screen-only mode while the
     * device is awake and unlocked. An entry whose notification cannot be read never qualifies.
     */
    private boolean shouldBypassVisualSuppression(Object entry) {
        StatusBarNotification sbn = entrySbn(entry);
        if (sbn == null) {
            return false;
        }
        if (ReduceInterruptions.isBreakthrough(sbn)) {
            return true;
        }
        return lockScreenOnly && isUnlockedAndInteractive();
    }

    /**
     * Without a context it answers false. A missing service counts as meeting its condition, so
     * only an explicit non-interactive or locked report gives false.
     */
    private boolean isUnlockedAndInteractive() {
        Context context = appContext;
        if (context == null) {
            return false;
        }
        PowerManager powerManager = context.getSystemService(PowerManager.class);
        KeyguardManager keyguardManager = context.getSystemService(KeyguardManager.class);
        return (powerManager == null || powerManager.isInteractive())
                && (keyguardManager == null || !keyguardManager.isKeyguardLocked());
    }

    /**
     * Returns null when the entry or field is absent or the read throws, so callers treat
     * unreadable entries as plain ones.
     */
    private StatusBarNotification entrySbn(Object entry) {
        if (entry == null || entrySbnField == null) {
            return null;
        }
        try {
            return (StatusBarNotification) entrySbnField.get(entry);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * The set is changed under its own lock because hooks may run on several threads. A failed
     * context read is ignored, since tracking the tile alone is enough.
     */
    private void trackQuietTile(Object tile) {
        if (tile == null) {
            return;
        }
        synchronized (quietTiles) {
            quietTiles.add(tile);
        }
        try {
            if (tileContextField != null) {
                ensureInitialized((Context) tileContextField.get(tile));
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Records the application context on every call. Only the first call registers a keyguard
     * state listener, a screen-off reveal reset and the state broadcast receiver, and starts the
     * provider fallback read and a mode query. Any hook holding a context may call it; later calls
     * only refresh appContext.
     */
    private void ensureInitialized(Context context) {
        if (context == null) {
            return;
        }
        if (context.getApplicationContext() != null) {
            context = context.getApplicationContext();
        }
        appContext = context;
        if (!receiverRegistered.compareAndSet(false, true)) {
            return;
        }
        // The local shadows the field, so the listeners keep the context captured at registration.
        final Context appContext = context;
        mainHandler.post(() -> {
            KeyguardManager keyguardManager = appContext.getSystemService(KeyguardManager.class);
            if (keyguardManager != null) {
                try {
                    // Keyguard callbacks arrive through mainHandler::post, keeping keyguardShowing
                    // updates on the main thread.
                    keyguardManager.addKeyguardLockedStateListener(
                            mainHandler::post, this::onKeyguardChanged);
                } catch (RuntimeException ex) {
                    Log.w(TAG, "Using screen broadcasts for status bar icon placement", ex);
                    // When the listener API throws, screen broadcasts approximate lock state:
                    // screen off counts as locked, otherwise the keyguard is queried.
                    IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
                    filter.addAction(Intent.ACTION_SCREEN_ON);
                    filter.addAction(Intent.ACTION_USER_PRESENT);
                    appContext.registerReceiver(new BroadcastReceiver() {
                        @Override
                        public void onReceive(Context context, Intent intent) {
                            boolean locked = Intent.ACTION_SCREEN_OFF.equals(
                                    intent.getAction()) || keyguardManager.isKeyguardLocked();
                            onKeyguardChanged(locked);
                        }
                    }, filter, null, mainHandler, Context.RECEIVER_NOT_EXPORTED);
                }
                // Seeds keyguardShowing from the current lock state after either path is set up.
                onKeyguardChanged(keyguardManager.isKeyguardLocked());
            }
        });
        // Hide revealed notifications again once the screen turns off.
        try {
            appContext.registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (reduceActive && lockRevealed) {
                        lockRevealed = false;
                        SystemUiPrioritySection.requestListInvalidation();
                    }
                }
            }, new IntentFilter(Intent.ACTION_SCREEN_OFF), null, mainHandler,
                    Context.RECEIVER_NOT_EXPORTED);
        } catch (Throwable t) {
            Log.w(TAG, "Failed to register screen-off reveal reset", t);
        }
        try {
            IntentFilter filter = new IntentFilter(
                    "io.github.nortera.localainotif.REDUCE_STATE_CHANGED");
            filter.addAction("io.github.nortera.localainotif.REDUCE_ICON_FILTER");
            appContext.registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // The icon filter action only forwards the allowed list, null when the extra
                    // is absent, and leaves reduce state alone.
                    if ("io.github.nortera.localainotif.REDUCE_ICON_FILTER".equals(
                            intent.getAction())) {
                        if (notificationIcons != null) {
                            notificationIcons.setAllowedVersions(
                                    intent.getStringArrayListExtra("allowed_versions"));
                        }
                        return;
                    }
                    // Marks that controller state arrived, which cancels the pending provider
                    // fallback.
                    receivedControllerState = true;
                    boolean nextActive = intent.getBooleanExtra("active", false);
                    // Absent extras fall back differently: the icon filter keeps its current
                    // value, the other fields become false or 0.
                    boolean nextFilter = intent.getBooleanExtra("reduce_filter_icons", filterIcons);
                    boolean nextLockScreenOnly = intent.getBooleanExtra(
                            "lock_screen_only", false);
                    long nextDeadline = intent.getLongExtra(
                            "localai.reduce_deadline", 0L);
                    // changed is computed before the fields are overwritten. Volume state and the
                    // announcement are applied on every broadcast, the UI refresh only on change.
                    boolean changed = nextActive != reduceActive
                            || nextLockScreenOnly != lockScreenOnly
                            || nextDeadline != reduceDeadline
                            || nextFilter != filterIcons;
                    reduceActive = nextActive;
                    filterIcons = nextFilter;
                    lockScreenOnly = nextLockScreenOnly;
                    reduceDeadline = nextDeadline;
                    // Leaving reduce forgets all sequence tracking, so the next activation alerts
                    // afresh.
                    if (!reduceActive) {
                        alertedBreakthroughSeqs.clear();
                        soundWakeSeqByKey.clear();
                    }
                    SystemUiVolumeReduce.applyReduceState(reduceActive, nextDeadline,
                            intent.getBooleanExtra(
                                    "localai.reduce_suppress_dnd_exit", false));
                    if (intent.getBooleanExtra(
                            "localai.reduce_announce", false)) {
                        SystemUiReduceIsland.onReduceChanged(reduceActive);
                    }
                    if (changed) {
                        if (keyguardZenRow != null) {
                            keyguardZenRow.setReduceActive(reduceActive);
                        }
                        // Any change hides revealed notifications again; the list is rebuilt only
                        // while the keyguard shows, where the hiding applies.
                        lockRevealed = false;
                        if (keyguardShowing) {
                            SystemUiPrioritySection.requestListInvalidation();
                        }
                        refreshUiAfterStateChange();
                    }
                }
            }, filter, "android.permission.STATUS_BAR_SERVICE", mainHandler,
                    Context.RECEIVER_EXPORTED);
        } catch (Throwable t) {
            Log.w(TAG, "Failed to register SystemUI ReduceInterruptions receiver", t);
        }

        // Reads the provider off the main thread, then applies the result on the main thread,
        // where the receiver also runs; that shared thread makes the receivedControllerState check
        // reliable.
        ioExecutor.execute(() -> {
            try {
                Bundle reply = ModuleMain.callProvider(appContext, "get_config", null);
                if (reply == null) {
                    return;
                }
                boolean moduleEnabled = reply.getBoolean(
                        "reduce_interruptions_enabled", false);
                boolean filter = reply.getBoolean("reduce_filter_icons", false);
                boolean scope = reply.getBoolean("reduce_lock_screen_only", false);
                int zenMode = Settings.Global.getInt(
                        appContext.getContentResolver(), "zen_mode", 0);
                mainHandler.post(() -> {
                    // Startup reconciliation is only a fallback. Do not overwrite a
                    // newer controller broadcast that may have arrived while this
                    // provider call was in flight.
                    if (receivedControllerState) {
                        return;
                    }
                    // zen_mode 1: important interruptions only
                    reduceActive = moduleEnabled && zenMode == 1;
                    filterIcons = filter;
                    lockScreenOnly = scope;
                    // The fallback has no deadline and never suppresses the zen exit, hence 0L and
                    // false.
                    SystemUiVolumeReduce.applyReduceState(reduceActive, 0L, false);
                    if (reduceActive && keyguardShowing) {
                        SystemUiPrioritySection.requestListInvalidation();
                    }
                    if (keyguardZenRow != null) {
                        keyguardZenRow.setReduceActive(reduceActive);
                    }
                    refreshUiAfterStateChange();
                });
            } catch (Throwable ignored) {
            }
        });
        // Sends a query-mode request to registered receivers in the android package without
        // waiting for any answer; errors are dropped.
        ioExecutor.execute(() -> {
            try {
                appContext.sendBroadcast(new Intent(
                        "io.github.nortera.localainotif.REDUCE_REQUEST_MODE")
                        .setPackage("android")
                        .addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY)
                        .putExtra("mode", ReduceInterruptions.MODE_QUERY));
            } catch (Throwable ignored) {
            }
        });
    }

    /**
     * Example: active, filtering and unlocked shows the left indicator; the same with the keyguard
     * showing leaves the zen icon on the right.
     */
    private boolean showModeIconOnLeft() {
        return reduceActive && filterIcons && !keyguardShowing;
    }

    /**
     * Runs on the main thread and ignores repeats of the current value. A real change moves icons
     * and refreshes the date extension, and while reduce is active it hides revealed notifications
     * and rebuilds the list.
     */
    private void onKeyguardChanged(boolean locked) {
        if (keyguardShowing == locked) {
            return;
        }
        keyguardShowing = locked;
        updateStatusIndicators();
        if (hyperMusicCoverDate != null) {
            hyperMusicCoverDate.refresh();
        }
        if (reduceActive) {
            lockRevealed = false;
            SystemUiPrioritySection.requestListInvalidation();
        }
    }

    /**
     * Always runs as a later main-thread task. Weak sets are copied under their locks and iterated
     * outside them, so reflective calls never run while a lock is held; tiles or views that throw
     * are skipped.
     */
    private void refreshUiAfterStateChange() {
        mainHandler.post(() -> {
            updateStatusIndicators();
            if (hyperMusicCoverDate != null) {
                hyperMusicCoverDate.refresh();
            }
            ArrayList<Object> tiles;
            synchronized (quietTiles) {
                tiles = new ArrayList<>(quietTiles);
            }
            for (Object tile : tiles) {
                if (tile == null || tileRefreshState == null) {
                    continue;
                }
                try {
                    // refreshState takes one argument; the explicit array passes a single null
                    // rather than an empty vararg list.
                    tileRefreshState.invoke(tile, new Object[]{null});
                } catch (Throwable ignored) {
                }
            }
            ArrayList<View> views;
            synchronized (zenIconViews) {
                views = new ArrayList<>(zenIconViews);
            }
            for (View view : views) {
                if (view == null || iconViewUpdateDrawable == null) {
                    continue;
                }
                try {
                    iconViewUpdateDrawable.invoke(view, true);
                    view.invalidate();
                } catch (Throwable ignored) {
                }
            }
        });
    }

    /** Whether reduce-muted notifications are currently hidden on the lock screen. */
    static boolean lockQuietHiddenActive() {
        // Before install no instance exists and the answer is false.
        SystemUiReduceInterruptions instance = sInstance;
        return instance != null && instance.reduceActive
                && instance.keyguardShowing && !instance.lockRevealed;
    }

    /** True while Reduce Interruptions is active and the keyguard is showing. */
    static boolean lockPillShowing() {
        SystemUiReduceInterruptions instance = sInstance;
        return instance != null && instance.reduceActive && instance.keyguardShowing;
    }

    /** True after the muted notifications were revealed on the lock screen. */
    static boolean lockPillRevealed() {
        SystemUiReduceInterruptions instance = sInstance;
        return instance != null && instance.lockRevealed;
    }

    /**
     * Returns 0 before an instance exists; other classes set the count through setLockQuietCount.
     */
    static int lockQuietCount() {
        SystemUiReduceInterruptions instance = sInstance;
        return instance == null ? 0 : instance.lockQuietCount;
    }

    /**
     * Ignored before an instance exists.
     */
    static void setLockQuietCount(int count) {
        SystemUiReduceInterruptions instance = sInstance;
        if (instance != null) {
            instance.lockQuietCount = count;
        }
    }

    /**
     * Takes effect once per lock session: it needs reduce active, the keyguard showing and no
     * reveal yet. Screen off, a keyguard change or a state change clears the flag again.
     */
    static void requestLockReveal() {
        SystemUiReduceInterruptions instance = sInstance;
        if (instance == null || !instance.reduceActive
                || !instance.keyguardShowing || instance.lockRevealed) {
            return;
        }
        instance.lockRevealed = true;
        Log.i(TAG, "Lockscreen reveal: showing reduce-muted notifications");
        SystemUiPrioritySection.requestListInvalidation();
    }

    /**
     * Marked and breakthrough notifications, time-critical categories and media
     * notifications stay visible on the lock screen; everything else is muted.
     */
    static boolean isLockScreenImportant(StatusBarNotification sbn) {
        // Unreadable notifications count as important, so they are never hidden.
        if (sbn == null) {
            return true;
        }
        Notification notification = sbn.getNotification();
        if (notification == null) {
            return true;
        }
        if (PriorityNotification.isMarked(sbn) || ReduceInterruptions.isBreakthrough(sbn)) {
            return true;
        }
        String category = notification.category;
        if (Notification.CATEGORY_CALL.equals(category)
                || Notification.CATEGORY_ALARM.equals(category)
                || Notification.CATEGORY_REMINDER.equals(category)
                || Notification.CATEGORY_EVENT.equals(category)
                || Notification.CATEGORY_NAVIGATION.equals(category)
                || Notification.CATEGORY_TRANSPORT.equals(category)) {
            return true;
        }
        if (notification.extras != null) {
            // A media session token or a MediaStyle template marks media; e.g. a notification of
            // category msg with neither falls through to false.
            if (notification.extras.getParcelable("android.mediaSession",
                    MediaSession.Token.class) != null) {
                return true;
            }
            String template = notification.extras.getString("android.template");
            if (template != null && template.contains("MediaStyle")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Sent on ioExecutor, only to registered receivers in the android package; failures are
     * logged, not thrown.
     */
    private void requestSystemMode(Context context, int mode) {
        ioExecutor.execute(() -> {
            try {
                Intent request = new Intent("io.github.nortera.localainotif.REDUCE_REQUEST_MODE")
                        .setPackage("android")
                        .addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY)
                        .putExtra("mode", mode);
                context.sendBroadcast(request);
            } catch (Throwable t) {
                Log.w(TAG, "Failed to request system ReduceInterruptions mode=" + mode, t);
            }
        });
    }

    @FunctionalInterface
    private interface ThrowingSupplier<T> {
        T get() throws Throwable;
    }

    /**
     * Restores the previous value in finally, so nested bypasses and exceptions both leave the
     * flag as it was.
     */
    private <T> T runWithZenBypass(ThrowingSupplier<T> supplier) throws Throwable {
        Boolean previous = bypassZenCheck.get();
        bypassZenCheck.set(Boolean.TRUE);
        try {
            return supplier.get();
        } finally {
            bypassZenCheck.set(previous);
        }
    }

    /**
     * Adds or removes zen in a status icon container's ignored list and remembers whether this
     * module added it. update(view, true) adds zen only if absent; update(view, false) removes it
     * only when ownsZen, so an entry SystemUI put there stays. Each real edit requests layout so
     * the container measures again.
     */
    private static final class ZenSlot {
        final List<String> ignoredSlots;
        final boolean keyguard;
        boolean ownsZen;

        /**
         * Keeps the container's own list object, so edits apply to it directly.
         */
        ZenSlot(List<String> ignoredSlots, boolean keyguard) { this.ignoredSlots = ignoredSlots; this.keyguard = keyguard; }
        void update(View view, boolean ignore) {
            if (ignore && !ignoredSlots.contains("zen")) {
                ignoredSlots.add("zen");
                ownsZen = true;
                view.requestLayout();
            } else if (!ignore && ownsZen) {
                ignoredSlots.remove("zen");
                ownsZen = false;
                view.requestLayout();
            }
        }
    }

    /**
     * Image view beside the clock that follows the clock's text color. While attached it listens
     * before each draw and, whenever the clock color differs from the last applied tint, retints
     * its drawable, with no other hook needed.
     */
    private static final class ModeIndicator extends ImageView implements ViewTreeObserver.OnPreDrawListener {
        final TextView clock;
        int tint;
        ModeIndicator(TextView clock) {
            super(clock.getContext());
            this.clock = clock;
            // Accessibility label is a fixed string.
            setContentDescription("\u51cf\u5c11\u5e72\u6270");
            setImageDrawable(ReduceInterruptions.createStatusBarDrawable(getContext()));
            tint = clock.getCurrentTextColor();
            getDrawable().setTint(tint);
        }
        @Override protected void onAttachedToWindow() {
            super.onAttachedToWindow();
            getViewTreeObserver().addOnPreDrawListener(this);
        }
        @Override protected void onDetachedFromWindow() {
            getViewTreeObserver().removeOnPreDrawListener(this);
            super.onDetachedFromWindow();
        }
        @Override public boolean onPreDraw() {
            if (getVisibility() == View.VISIBLE && clock.getCurrentTextColor() != tint) {
                tint = clock.getCurrentTextColor();
                getDrawable().setTint(tint);
            }
            // Returning true never cancels the pending draw.
            return true;
        }
    }
}
