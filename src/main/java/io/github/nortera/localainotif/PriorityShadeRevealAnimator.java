/*
 * Runs a staggered fade-and-slide reveal of ordinary notification rows in the shade whenever
 * priority rows exist, and rebuilds missing panel animator objects. The constructor resolves
 * SystemUI classes and members by reflection and hooks panel controller methods. Those hooks feed
 * visibility, appearance, expansion height and finish events into RevealStateMachine, which owns
 * the phase. For every step the outer class writes an alpha and Y offset into each session row's
 * layered reveal entry and keeps the panel animation entry neutral for those rows. A Choreographer
 * callback advances the machine until it settles, and then every layered entry is removed.
 */
package io.github.nortera.localainotif;

import android.animation.ValueAnimator;
import android.os.SystemClock;
import android.util.Log;
import android.util.SparseArray;
import android.view.Choreographer;
import android.view.View;
import android.view.ViewGroup;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * The constructor stores itself in sInstance as its last step, so the static accessors always read
 * the most recently constructed instance and see nothing until a construction has finished.
 */
final class PriorityShadeRevealAnimator {
    private static final String TAG = "LocalAiNotif";
    private static final String SHADE_PKG =
            "com.android.systemui.shade.";
    private static final String NOTIF_PKG =
            "com.android.systemui.statusbar.notification.";

    // Our layered reveal entry key in ViewStateInjectorImpl.folmeValueMap.
    private static final int KEY_LAYERED_REVEAL = 11901;
    // Panel animation entry key in the same map; neutralized for session rows.
    private static final int KEY_PANEL_ANIM = 11018;

    /** Slide-in start offset in dp; converted to px with the display density. */
    static final float START_OFFSET_DP = -10f;
    /** Minimum delay between panel appearance and the start of the reveal. */
    static final long LEAD_DELAY_MS = 80L;
    /**
     * Each row's start is delayed by this many milliseconds per session index.
     */
    static final long ROW_STAGGER_MS = 25L;
    /**
     * Cap on the per-row delay: indices 0, 1, 2 and 3 start at 0, 25, 50 and 75 ms, and index 4
     * and later also start at 75 ms because min(75, 100) = 75.
     */
    static final long MAX_STAGGER_MS = 75L;
    /**
     * Length of each row's own fade and slide, measured from that row's delayed start.
     */
    static final long ROW_DURATION_MS = 210L;
    /**
     * While the user is dragging, the reveal commits once the height reaches hMax times this
     * value; with hMax 500 that is 950, and with hMax at or below 1 the base of 200 gives 380.
     */
    static final float COMMIT_THRESH_MULTIPLIER = 1.9f;

    /**
     * Volatile so that the static accessors, which may run from other hooks, read the fully
     * published instance.
     */
    private static volatile PriorityShadeRevealAnimator sInstance;

    /**
     * Owns the phase, timing and per-row alpha and offset math; the outer class only feeds it
     * events and applies what it computes.
     */
    private final RevealStateMachine stateMachine = new RevealStateMachine();

    // Membership snapshot from the last updateMembership call.
    private final Set<View> latestPriorityViews =
            Collections.newSetFromMap(new WeakHashMap<>());
    // Ordinary rows passed to updateMembership; eligibility is re-evaluated when the
    // session rows are captured.
    private final List<View> latestOrdinaryViews = new ArrayList<>();
    /**
     * Set by updateMembership and by the startPanelVisibleAnimation hook; it is used for parent
     * checks, for scanning extra children, for invalidation and for density.
     */
    private ViewGroup currentStack;
    /**
     * The heading is excluded from the ordinary rows and from the extra stack children, and it is
     * skipped when computing the lowest priority Y.
     */
    private View currentPriorityHeading;
    /**
     * True only when the priority row list is non-empty; a heading on its own does not count, and
     * while this is false no session rows are captured and the machine is never eligible.
     */
    private boolean hasPriorityRows;

    // Ordinary rows of the current reveal session, sorted by position, and their
    // index in that list.
    private final List<View> sessionOrdinaryRows = new ArrayList<>();
    /**
     * Maps each session row to its position in sessionOrdinaryRows, which is its stagger index;
     * containing a view here is what marks it as a session row for the scheduleUpdate hook and for
     * isActiveRevealRow.
     */
    private final Map<View, Integer> sessionRowIndices = new IdentityHashMap<>();
    // Last Y offset (px) written per row.
    private final Map<View, Float> activeRevealOffsets = new IdentityHashMap<>();
    // Rows that currently hold a KEY_LAYERED_REVEAL entry.
    private final Set<View> layeredEntryAttachedViews =
            Collections.newSetFromMap(new IdentityHashMap<>());
    // Rows that have rowDetachCleaner registered.
    private final Set<View> detachListenerViews =
            Collections.newSetFromMap(new WeakHashMap<>());

    /**
     * The last ambient state and expand controller seen by any hook; while they are null
     * isUnlockedShade skips the matching check and reports the shade as unlocked.
     */
    private Object currentAmbientState;
    private Object currentExpandController;

    // Panel state as reported by the NotificationPanelExpandController hooks.
    private boolean panelVisibleNow;
    /**
     * Tracks the first argument of the last notifyAppearanceChanged call, and is reset when the
     * panel becomes invisible.
     */
    private boolean panelAppearedNow;
    /**
     * Re-entrancy guard that stays set while panelAnimOnAttached runs, so a nested setIndex hook
     * call cannot start a second repair of the same animator.
     */
    private boolean repairingFolme;
    /**
     * Written only on a full appearance; isPanelOpening compares against it for a 380 ms window.
     */
    private long lastPanelAppearMs;
    /**
     * Keeps at most one frame callback posted, and lets stopChoreographer skip removal when
     * nothing was posted.
     */
    private boolean frameCallbackScheduled;

    /**
     * One flag shared by every logOnce message, so only the first failure of any kind is ever
     * logged for this instance.
     */
    private boolean warnedOnce;

    // Drops all per-row state when a row leaves the window.
    private final View.OnAttachStateChangeListener rowDetachCleaner =
            new View.OnAttachStateChangeListener() {
                // Empty on purpose: the listener unregisters itself on detach, and a row that
                // comes back only gets it again when writeLayeredEntry next writes to it.
                @Override
                public void onViewAttachedToWindow(View view) {
                }

                @Override
                public void onViewDetachedFromWindow(View view) {
                    // Clearing the registration mark first lets a later writeLayeredEntry register
                    // the listener again on this row.
                    detachListenerViews.remove(view);
                    view.removeOnAttachStateChangeListener(this);
                    if (layeredEntryAttachedViews.remove(view)) {
                        // The update is not scheduled because the view has already left the
                        // window; the view stays in sessionOrdinaryRows, and applyCurrentFrame
                        // skips it while it is detached.
                        removeLayeredEntry(view, false);
                    }
                    activeRevealOffsets.remove(view);
                    sessionRowIndices.remove(view);
                }
            };

    private final Choreographer.FrameCallback frameCallback = frameTimeNanos -> {
        // The flag is cleared before the work runs so that onChoreographerFrame can post the next
        // frame through scheduleNextFrame.
        frameCallbackScheduled = false;
        // Uses uptimeMillis, the same clock every hook hands to the state machine, instead of
        // frameTimeNanos, so that revealStartMs and frame times can be compared directly.
        onChoreographerFrame(SystemClock.uptimeMillis());
    };

    // Cached reflection handles to the upstream classes.
    private final Class<?> expandableViewClass;
    private final Class<?> nsslClass;
    private final Method getViewState;
    private final Field viewStateYTranslation;
    private final Field viewStateInjector;
    private final Field folmeValueMap;
    private final Method ensureValueEntry; // ViewStateInjectorImpl.ensureValueEntry(int)
    private final Method getViewInjector;
    private final Field viewInjectorAnimator;
    private final Method scheduleUpdateProperties;
    private final Field animDataAlpha;
    private final Field animDataScaleX;
    private final Field animDataScaleY;
    private final Field animDataTranslationX;
    private final Field animDataTranslationY;
    /**
     * Together with the two masks below, these are written in writeLayeredEntry so the layered
     * entry reads as an active animation that has not completed.
     */
    private final Field animDataIsAnimating;
    private final Field animDataActiveOwnerMask;
    private final Field animDataCompleteOwnerMask;
    /**
     * Fields of the panel animator value object, read by the hooks and by
     * neutralizePanelAnimEntry.
     */
    private final Field panelAnimView;
    private final Field panelAnimIndex;
    private final Field panelAnimFolme;
    private final Field panelAnimAmbientState;
    private final Field panelAnimBigTransY;
    private final Field panelAnimSlideTransX;
    private final Field panelAnimIsVisibleRunning;
    private final Method panelAnimOnAttached;  // MiuiPanelAnimValueObjectImpl.onViewAttachedToWindow(view)
    private final Field animCtrlStack;         // MiuiNotificationPanelAnimControllerImpl.notificationStackScrollLayout
    private final Field animCtrlAmbientState;  // MiuiNotificationPanelAnimControllerImpl.ambientState
    private final Field expandCtrlAmbientState; // NotificationPanelExpandController.ambientState
    private final Field expandCtrlVisible;      // NotificationPanelExpandController.visible
    private final Method ambientIsOnKeyguard;
    // Optional chain to the status bar state; any missing hop leaves these null.
    private final Field expandCtrlStatusBarStateExt;
    /**
     * The remaining three handles are set only when each earlier hop resolved, because each hop's
     * declared type is where the next member is looked up.
     */
    private final Field statusBarStateFlow;
    private final Field readonlyFlowDelegate;
    private final Method stateFlowGetValue;

    /**
     * Every class and member lookup finishes before the first hook is installed, and sInstance is
     * assigned last, so an exception from any lookup leaves no hooks and no published instance.
     */
    PriorityShadeRevealAnimator(ModuleMain module, ClassLoader classLoader, Class<?> notificationStackScrollLayoutClass)
            throws ReflectiveOperationException {
        nsslClass = notificationStackScrollLayoutClass;
        expandableViewClass = classLoader.loadClass(
                NOTIF_PKG + "row.ExpandableView");
        Class<?> expandableViewInjectorClass = classLoader.loadClass(
                NOTIF_PKG + "row.ExpandableViewInjector");
        Class<?> expandableViewInjectorBaseClass = classLoader.loadClass(
                "com.miui.systemui.notification.row.ExpandableViewInjectorBase");
        Class<?> viewStateClass = classLoader.loadClass(
                NOTIF_PKG + "stack.ViewState");
        Class<?> viewStateInjectorClass = classLoader.loadClass(
                NOTIF_PKG + "stack.ViewStateInjectorImpl");
        Class<?> animUpdateDataClass = classLoader.loadClass(
                NOTIF_PKG + "stack.MiuiAnimUpdateData");
        Class<?> panelAnimValueClass = classLoader.loadClass(
                SHADE_PKG + "MiuiPanelAnimValueObjectImpl");
        Class<?> panelAnimControllerClass = classLoader.loadClass(
                SHADE_PKG + "MiuiNotificationPanelAnimControllerImpl");
        Class<?> expandControllerClass = classLoader.loadClass(
                SHADE_PKG + "NotificationPanelExpandController");
        Class<?> ambientStateClass = classLoader.loadClass(
                NOTIF_PKG + "stack.AmbientState");

        getViewState = SystemUiPrioritySection.requireMethod(expandableViewClass, "getViewState");
        getViewInjector = SystemUiPrioritySection.requireMethod(expandableViewClass, "getInjector");
        viewInjectorAnimator = SystemUiPrioritySection.requireField(expandableViewInjectorClass, "animator");
        scheduleUpdateProperties = SystemUiPrioritySection.requireMethod(expandableViewInjectorBaseClass, "scheduleUpdateProperties");
        viewStateInjector = SystemUiPrioritySection.requireField(viewStateClass, "mInjector");
        viewStateYTranslation = SystemUiPrioritySection.requireField(viewStateClass, "mYTranslation");
        folmeValueMap = SystemUiPrioritySection.requireField(viewStateInjectorClass, "folmeValueMap");
        ensureValueEntry = SystemUiPrioritySection.requireMethod(viewStateInjectorClass, "ensureValueEntry", int.class);
        animDataAlpha = SystemUiPrioritySection.requireField(animUpdateDataClass, "alpha");
        animDataScaleX = SystemUiPrioritySection.requireField(animUpdateDataClass, "scaleX");
        animDataScaleY = SystemUiPrioritySection.requireField(animUpdateDataClass, "scaleY");
        animDataTranslationX = SystemUiPrioritySection.requireField(animUpdateDataClass, "translationX");
        animDataTranslationY = SystemUiPrioritySection.requireField(animUpdateDataClass, "translationY");
        animDataIsAnimating = SystemUiPrioritySection.requireField(animUpdateDataClass, "isAnimating");
        animDataActiveOwnerMask = SystemUiPrioritySection.requireField(animUpdateDataClass, "activeOwnerMask");
        animDataCompleteOwnerMask = SystemUiPrioritySection.requireField(animUpdateDataClass, "completeOwnerMask");
        panelAnimView = SystemUiPrioritySection.requireField(panelAnimValueClass, "view");
        panelAnimIndex = SystemUiPrioritySection.requireField(panelAnimValueClass, "index");
        panelAnimFolme = SystemUiPrioritySection.requireField(panelAnimValueClass, "folme");
        panelAnimAmbientState = SystemUiPrioritySection.requireField(panelAnimValueClass, "ambientState");
        panelAnimBigTransY = SystemUiPrioritySection.requireField(panelAnimValueClass, "bigTransY");
        panelAnimSlideTransX = SystemUiPrioritySection.requireField(panelAnimValueClass, "slideTransX");
        panelAnimIsVisibleRunning = SystemUiPrioritySection.requireField(panelAnimValueClass, "isVisibleAnimRunning");
        panelAnimOnAttached = SystemUiPrioritySection.requireMethod(panelAnimValueClass, "onViewAttachedToWindow", View.class);
        animCtrlStack = SystemUiPrioritySection.requireField(panelAnimControllerClass, "notificationStackScrollLayout");
        animCtrlAmbientState = SystemUiPrioritySection.requireField(panelAnimControllerClass, "ambientState");
        expandCtrlAmbientState = SystemUiPrioritySection.requireField(expandControllerClass, "ambientState");
        expandCtrlVisible = SystemUiPrioritySection.requireField(expandControllerClass, "visible");
        ambientIsOnKeyguard = SystemUiPrioritySection.requireMethod(ambientStateClass, "isOnKeyguard");
        // statusBarStateControllerExt.statusBarState.$$delegate_0.getValue(); each hop is optional.
        Field _statusBarStateControllerExt = ModuleMain.findField(expandControllerClass, "statusBarStateControllerExt");
        Field _statusBarStateFlow = null;
        Field _readonlyFlowDelegate = null;
        Method _stateFlowGetValue = null;
        // A missing hop stops the chain and leaves the later handles null, which makes
        // isUnlockedShade skip the status bar check entirely.
        if (_statusBarStateControllerExt != null) {
            _statusBarStateFlow = ModuleMain.findField(
                    _statusBarStateControllerExt.getType(), "statusBarState");
            if (_statusBarStateFlow != null) {
                _readonlyFlowDelegate = ModuleMain.findField(
                        _statusBarStateFlow.getType(), "$$delegate_0");
                if (_readonlyFlowDelegate != null) {
                    _stateFlowGetValue = ModuleMain.findMethod(
                            _readonlyFlowDelegate.getType(), "getValue");
                }
            }
        }
        expandCtrlStatusBarStateExt = _statusBarStateControllerExt;
        statusBarStateFlow = _statusBarStateFlow;
        readonlyFlowDelegate = _readonlyFlowDelegate;
        stateFlowGetValue = _stateFlowGetValue;

        // These methods are needed only to install hooks, so they are kept as locals rather than
        // fields.
        Method setIndex =
                SystemUiPrioritySection.requireMethod(panelAnimValueClass, "setIndex$1", int.class);
        Method scheduleUpdate =
                SystemUiPrioritySection.requireMethod(panelAnimValueClass, "scheduleUpdate");
        Method startPanelVisibleAnimation =
                SystemUiPrioritySection.requireMethod(panelAnimControllerClass, "startPanelVisibleAnimation", boolean.class, boolean.class, boolean.class);
        Method setVisible =
                SystemUiPrioritySection.requireMethod(expandControllerClass, "setVisible$2", boolean.class);
        Method notifyAppearanceChanged =
                SystemUiPrioritySection.requireMethod(expandControllerClass, "notifyAppearanceChanged", boolean.class, boolean.class);
        Method notifyExpandHeightChanged =
                SystemUiPrioritySection.requireMethod(expandControllerClass, "notifyExpandHeightChanged", float.class, float.class, boolean.class, boolean.class);
        Method onExpandFinish =
                SystemUiPrioritySection.requireMethod(expandControllerClass, "onExpandFinish");
        Method hide =
                SystemUiPrioritySection.requireMethod(expandControllerClass, "hide", boolean.class);

        // MiuiPanelAnimValueObjectImpl.setIndex$1: re-create a missing folme afterwards.
        module.hook(setIndex).intercept(chain -> {
            // Upstream setIndex runs first, so the repair reads the index it just stored; a
            // negative index makes the repair do nothing.
            Object result = chain.proceed();
            try {
                // Any failure is logged at most once, and the upstream result is still returned so
                // the hooked call behaves as usual.
                repairFolmeIfNeeded(chain.getThisObject());
            } catch (Throwable throwable) {
                logOnce("Failed to repair panel animator folme after setIndex", throwable);
            }
            return result;
        });

        // MiuiNotificationPanelAnimControllerImpl.startPanelVisibleAnimation: cache the stack
        // and ambient state, repair the folme of all stack children, and refresh the session
        // before the upstream animation starts.
        module.hook(startPanelVisibleAnimation).intercept(chain -> {
            // This work runs before proceed so that session rows already hold alpha 0 when the
            // upstream visible animation starts.
            try {
                Object instance = chain.getThisObject();
                Object stack = animCtrlStack.get(instance);
                if (stack instanceof ViewGroup) {
                    currentStack = (ViewGroup) stack;
                    // The cached stack is replaced only when the field really holds a ViewGroup; a
                    // null or other value keeps the previous stack.
                    repairAllStackChildrenFolme((ViewGroup) stack);
                }
                Object ambientState = animCtrlAmbientState.get(instance);
                if (ambientState != null) currentAmbientState = ambientState;
                boolean isVisible = (Boolean) chain.getArg(0);
                boolean isAnim = (Boolean) chain.getArg(1);
                // Only an animated show matters; a hide, or a show without animation, just
                // refreshes the cached stack and ambient state.
                if (isVisible && isAnim) {
                    syncEnvironment();
                    if (stateMachine.phase() == RevealStateMachine.Phase.DRAGGING_HIDDEN) {
                        // The rows are captured again only while shielding, because after commit
                        // their indices drive the running stagger and must stay fixed.
                        captureSessionOrdinaryRows();
                    }
                    if (stateMachine.isShieldingOrRevealing()) {
                        // Writes alpha 0 and the full start offset now, so no upstream frame shows
                        // a session row before the reveal.
                        applyCurrentFrame(SystemClock.uptimeMillis());
                    }
                }
            } catch (Throwable throwable) {
                logOnce("Error preparing panel visible animation", throwable);
            }
            return chain.proceed();
        });

        // MiuiPanelAnimValueObjectImpl.scheduleUpdate rewrites the 11018 entry; re-neutralize
        // it afterwards for session rows.
        module.hook(scheduleUpdate).intercept(chain -> {
            // Runs after proceed because upstream scheduleUpdate has just rewritten the panel
            // animation entry, which would otherwise override the neutral values.
            Object result = chain.proceed();
            try {
                Object instance = chain.getThisObject();
                // Serves as a fallback source for the ambient state when no other hook has
                // supplied one yet.
                if (currentAmbientState == null) {
                    Object ambientState = panelAnimAmbientState.get(instance);
                    if (ambientState != null) currentAmbientState = ambientState;
                }
                Object viewValue = panelAnimView.get(instance);
                // Only rows of the current session are touched.
                if (viewValue instanceof View && sessionRowIndices.containsKey(viewValue)) {
                    boolean isVisibleAnimRunning =
                            panelAnimIsVisibleRunning.getBoolean(instance);
                    // This is true while shielding or revealing, and also after a completed reveal
                    // for as long as the upstream visible animation is still running.
                    if (stateMachine.shouldNeutralizePanelAnim(isVisibleAnimRunning)) {
                        neutralizePanelAnimEntry((View) viewValue, instance);
                    }
                }
            } catch (Throwable throwable) {
                logOnce("Error neutralizing 11018 panel anim entry", throwable);
            }
            return result;
        });

        // NotificationPanelExpandController.setVisible$2(visible).
        module.hook(setVisible).intercept(chain -> {
            // Runs after upstream setVisible$2 so that the controller's own state already reflects
            // the new visibility when it is captured.
            Object result = chain.proceed();
            try {
                captureExpandController(chain.getThisObject());
                handleVisibleChanged((Boolean) chain.getArg(0));
            } catch (Throwable throwable) {
                logOnce("Error handling panel visible change", throwable);
            }
            return result;
        });

        // NotificationPanelExpandController.notifyAppearanceChanged(boolean, boolean).
        module.hook(notifyAppearanceChanged).intercept(chain -> {
            // Runs before proceed, so rows are captured and written before the upstream appearance
            // handling proceeds.
            try {
                captureExpandController(chain.getThisObject());
                handleAppearanceChanged((Boolean) chain.getArg(0), (Boolean) chain.getArg(1));
            } catch (Throwable throwable) {
                logOnce("Error handling panel appearance change", throwable);
            }
            return chain.proceed();
        });

        // NotificationPanelExpandController.notifyExpandHeightChanged(float, float, boolean, boolean).
        module.hook(notifyExpandHeightChanged).intercept(chain -> {
            try {
                captureExpandController(chain.getThisObject());
                // The height, max height, tracking and low-enough flags are passed through
                // unchanged to the state machine.
                handleExpandHeightChanged(
                        (Float) chain.getArg(0), (Float) chain.getArg(1),
                        (Boolean) chain.getArg(2), (Boolean) chain.getArg(3));
            } catch (Throwable throwable) {
                logOnce("Error handling expand height change", throwable);
            }
            return chain.proceed();
        });

        // NotificationPanelExpandController.onExpandFinish().
        module.hook(onExpandFinish).intercept(chain -> {
            // Runs after upstream onExpandFinish, which lets a pending drag commit its reveal.
            Object result = chain.proceed();
            try {
                captureExpandController(chain.getThisObject());
                handleExpandFinish();
            } catch (Throwable throwable) {
                logOnce("Error handling expand finish", throwable);
            }
            return result;
        });

        // NotificationPanelExpandController.hide(boolean): a non-animated hide that leaves the
        // panel invisible closes the session.
        module.hook(hide).intercept(chain -> {
            Object result = chain.proceed();
            try {
                Object instance = chain.getThisObject();
                captureExpandController(instance);
                boolean animate = (Boolean) chain.getArg(0);
                // An animated hide is left to the later setVisible$2 call; only an immediate hide
                // that has already cleared the controller's visible field closes the session here.
                if (!animate && !expandCtrlVisible.getBoolean(instance)) {
                    handleVisibleChanged(false);
                }
            } catch (Throwable throwable) {
                logOnce("Error handling panel hide", throwable);
            }
            return result;
        });

        sInstance = this;
        module.log(Log.INFO, TAG, "Hooked HyperOS panel folme repair and priority layered reveal");
    }

    /**
     * @return true while a reveal session is shielding or revealing, or while the panel
     * is visible but not yet appeared, or appeared less than 380 ms ago.
     */
    static boolean isPanelOpening() {
        // Reads the volatile field once, so every check below uses the same instance.
        PriorityShadeRevealAnimator instance = sInstance;
        if (instance == null) return false;
        if (instance.stateMachine.isShieldingOrRevealing()) return true;
        if (!instance.panelVisibleNow) return false;
        // For example, with a full appearance at 1000 ms this still returns true at 1300 ms and
        // returns false from 1380 ms on, unless a reveal phase keeps it true.
        return !instance.panelAppearedNow
                || SystemClock.uptimeMillis() - instance.lastPanelAppearMs < 380L;
    }

    /**
     * True if the view is an ordinary row of the current reveal session while that
     * session is shielding or revealing.
     */
    static boolean isActiveRevealRow(View view) {
        PriorityShadeRevealAnimator instance = sInstance;
        // This requires both a shielding or revealing phase and session membership, so rows that
        // are frozen during CLOSING do not count as active.
        return instance != null && view != null
                && instance.stateMachine.isShieldingOrRevealing()
                && instance.sessionRowIndices.containsKey(view);
    }

    /**
     * Last layered reveal Y offset written for the view, or 0 outside a session.
     */
    static float getActiveRevealOffsetY(View view) {
        PriorityShadeRevealAnimator instance = sInstance;
        if (instance == null || view == null) return 0f;
        // The CLOSING phase also returns 0 here, even though frozen offsets may still be written
        // to the rows.
        if (!instance.stateMachine.isShieldingOrRevealing()) return 0f;
        Float offset = instance.activeRevealOffsets.get(view);
        return offset != null ? offset : 0f;
    }

    /**
     * Refreshes the priority/ordinary membership snapshot for the stack.
     */
    void updateMembership(
            ViewGroup stack,
            View priorityHeading,
            List<View> priorityViews,
            List<View> ordinaryViews) {
        // A null stack keeps the previously cached stack rather than clearing it.
        if (stack != null) currentStack = stack;
        currentPriorityHeading = priorityHeading;

        latestPriorityViews.clear();
        // The heading joins the priority set so that both ordinary filters reject it, yet it does
        // not count toward hasPriorityRows.
        if (priorityHeading != null) latestPriorityViews.add(priorityHeading);
        if (priorityViews != null) {
            for (View pv : priorityViews) {
                if (pv != null) latestPriorityViews.add(pv);
            }
        }
        hasPriorityRows = priorityViews != null && !priorityViews.isEmpty();

        latestOrdinaryViews.clear();
        if (ordinaryViews != null) {
            for (View ov : ordinaryViews) {
                // A view already classified as priority is never ordinary.
                if (ov != null && !latestPriorityViews.contains(ov)) {
                    latestOrdinaryViews.add(ov);
                }
            }
        }

        // This runs with the new hasPriorityRows, so losing every priority row can move the phase
        // and clear entries before the checks below.
        syncEnvironment();

        // Rows that became priority lose their layered entry and leave the session.
        // Collect matches first, then release, to avoid mutating the set while iterating.
        if (!layeredEntryAttachedViews.isEmpty()) {
            List<View> promoted = null;
            for (View v : layeredEntryAttachedViews) {
                if (latestPriorityViews.contains(v)) {
                    if (promoted == null) promoted = new ArrayList<>();
                    promoted.add(v);
                }
            }
            if (promoted != null) {
                for (View v : promoted) {
                    // The entry is released and an update is scheduled; the row also leaves the
                    // session list, and rebuilding renumbers the remaining rows and updates the
                    // row count.
                    releaseRowLayeredEntry(v, true);
                    sessionOrdinaryRows.remove(v);
                }
                rebuildSessionIndices();
            }
        }

        if (!hasPriorityRows) {
            // Without priority rows there is no reveal to show, so every layered entry is removed
            // and the rows are not captured again.
            clearAllLayeredEntries(true);
            return;
        }

        // While shielding, re-capture the session rows and hide them again right away.
        if (stateMachine.phase() == RevealStateMachine.Phase.DRAGGING_HIDDEN) {
            // New rows that arrive during a drag are hidden at once and join the session with
            // fresh indices.
            captureSessionOrdinaryRows();
            applyCurrentFrame(SystemClock.uptimeMillis());
        }
    }

    // onViewAttachedToWindow creates MiuiPanelAnimValueObjectImpl's folme; replay it for
    // animators with a valid index but no folme whose view is attached under the stack.
    private void repairFolmeIfNeeded(Object pa) throws ReflectiveOperationException {
        // The cheap checks come first; the view must be attached and parented directly by the
        // stack class, so detached or nested views are never repaired.
        if (repairingFolme) return;
        if (pa == null) return;
        if (panelAnimIndex.getInt(pa) < 0) return;
        if (panelAnimFolme.get(pa) != null) return; // already attached
        Object viewValue = panelAnimView.get(pa);
        if (!(viewValue instanceof View)) return;
        View view = (View) viewValue;
        if (!view.isAttachedToWindow()) return;
        if (!nsslClass.isInstance(view.getParent())) return;
        // The finally block resets the guard even if the invoke throws, so one failed repair does
        // not block every later one.
        repairingFolme = true;
        try {
            panelAnimOnAttached.invoke(pa, view);
        } finally {
            repairingFolme = false;
        }
    }

    // Applies repairFolmeIfNeeded to the panel animator of every ExpandableView child.
    private void repairAllStackChildrenFolme(ViewGroup stack) {
        if (stack == null) return;
        int count = stack.getChildCount();
        for (int i = 0; i < count; i++) {
            View child = stack.getChildAt(i);
            // Only ExpandableView children carry an injector with a panel animator, so other
            // children are skipped.
            if (!expandableViewClass.isInstance(child)) continue;
            try {
                Object vi = getViewInjector.invoke(child, (Object[]) null);
                if (vi == null) continue;
                Object pa = viewInjectorAnimator.get(vi);
                if (pa == null) continue;
                repairFolmeIfNeeded(pa);
            } catch (Throwable ignored) {
            }
        }
    }

    private void captureExpandController(Object expandController)
            throws IllegalAccessException {
        // Every NotificationPanelExpandController hook goes through here, which keeps the
        // controller and ambient state that isUnlockedShade reads up to date.
        currentExpandController = expandController;
        Object ambientState = expandCtrlAmbientState.get(expandController);
        if (ambientState != null) currentAmbientState = ambientState;
    }

    private void handleVisibleChanged(boolean visible) {
        // Hiding also clears the appeared flag, so isPanelOpening returns false until the panel is
        // visible again.
        panelVisibleNow = visible;
        if (!visible) panelAppearedNow = false;
        syncEnvironment();
        long now = SystemClock.uptimeMillis();
        if (!visible) {
            // The machine resets to IDLE_CLOSED, then every entry is removed and any pending frame
            // is cancelled, so nothing is left for the next open.
            stateMachine.onVisibleChanged(false, now);
            clearAllLayeredEntries(true);
            stopChoreographer();
            return;
        }
        // Only a transition from IDLE_CLOSED starts a session; further visible=true calls during
        // an open session change nothing.
        if (stateMachine.phase() == RevealStateMachine.Phase.IDLE_CLOSED) {
            // The capture must come before onVisibleChanged, because eligibility needs rowCount
            // above zero, and setRowCount is only called from the capture.
            captureSessionOrdinaryRows();
            stateMachine.onVisibleChanged(true, now);
            if (stateMachine.shouldApplyLayeredEntry()) {
                applyCurrentFrame(now);
            } else {
                clearAllLayeredEntries(true);
            }
        }
    }

    private void handleAppearanceChanged(boolean appearing, boolean isFullAppearing) {
        // The fields that isPanelOpening reads are updated before the machine sees the event.
        panelAppearedNow = appearing;
        long now = SystemClock.uptimeMillis();
        if (appearing) {
            panelVisibleNow = true;
            if (isFullAppearing) lastPanelAppearMs = now;
        }
        syncEnvironment();
        // Re-snapshot the session rows when the panel appears before the reveal is committed.
        if (appearing && isFullAppearing && (stateMachine.phase() == RevealStateMachine.Phase.IDLE_CLOSED
                || stateMachine.phase() == RevealStateMachine.Phase.DRAGGING_HIDDEN)) {
            captureSessionOrdinaryRows();
        }
        stateMachine.onAppearanceChanged(appearing, isFullAppearing, now);
        if (stateMachine.shouldApplyLayeredEntry()) {
            applyCurrentFrame(now);
            // Frames are needed only in WAITING_LEAD and REVEALING; while shielding or in a frozen
            // CLOSING state, a single write is enough.
            if (stateMachine.needsChoreographerFrame()) scheduleNextFrame();
            else stopChoreographer();
        } else {
            clearAllLayeredEntries(true);
            stopChoreographer();
        }
    }

    private void handleExpandHeightChanged(float h, float hMax, boolean tracking, boolean expLowEnough) {
        syncEnvironment();
        long now = SystemClock.uptimeMillis();
        // Capture the session rows during the drag if none were captured yet.
        if (stateMachine.phase() == RevealStateMachine.Phase.DRAGGING_HIDDEN && sessionOrdinaryRows.isEmpty()) {
            captureSessionOrdinaryRows();
        }
        stateMachine.onExpandHeightChanged(h, hMax, tracking, expLowEnough, now);
        if (stateMachine.shouldApplyLayeredEntry()) {
            // A commit during this call puts the machine in WAITING_LEAD or REVEALING, so the
            // first frame is written now and the loop begins.
            if (stateMachine.needsChoreographerFrame()) {
                applyCurrentFrame(now);
                scheduleNextFrame();
            } else if (stateMachine.phase() == RevealStateMachine.Phase.DRAGGING_HIDDEN
                    && !sessionOrdinaryRows.isEmpty()
                    && !layeredEntryAttachedViews.containsAll(sessionOrdinaryRows)) {
                // Some session rows have no layered entry yet.
                applyCurrentFrame(now);
            }
        } else if (stateMachine.phase() == RevealStateMachine.Phase.SETTLED
                || stateMachine.phase() == RevealStateMachine.Phase.IDLE_CLOSED) {
            // Only SETTLED and IDLE_CLOSED clear the entries here; CLOSING is left to the
            // appearance and visibility handlers.
            clearAllLayeredEntries(true);
            stopChoreographer();
        }
    }

    private void handleExpandFinish() {
        syncEnvironment();
        long now = SystemClock.uptimeMillis();
        // This can commit a pending drag, and if that happens the first frame is written and
        // frames are scheduled below.
        stateMachine.onExpandFinish(now);
        if (stateMachine.shouldApplyLayeredEntry()) {
            applyCurrentFrame(now);
            if (stateMachine.needsChoreographerFrame()) scheduleNextFrame();
        } else if (stateMachine.phase() == RevealStateMachine.Phase.SETTLED
                || stateMachine.phase() == RevealStateMachine.Phase.IDLE_CLOSED) {
            clearAllLayeredEntries(true);
            stopChoreographer();
        }
    }

    /**
     * This checks the environment again on every frame, so locking the screen or disabling
     * animators stops the reveal mid-way.
     */
    private void onChoreographerFrame(long frameTimeMs) {
        syncEnvironment();
        if (!stateMachine.shouldApplyLayeredEntry()) {
            clearAllLayeredEntries(true);
            return;
        }
        // For example, in WAITING_LEAD tick returns true and applyCurrentFrame writes alpha 0;
        // once the end time passes tick returns false and the entries are released.
        if (stateMachine.tick(frameTimeMs)) {
            if (stateMachine.shouldApplyLayeredEntry()) {
                applyCurrentFrame(frameTimeMs);
                scheduleNextFrame();
            } else {
                clearAllLayeredEntries(true);
            }
        } else {
            // The reveal finished (or stopped); release the layered entries.
            clearAllLayeredEntries(true);
        }
    }

    private void scheduleNextFrame() {
        if (frameCallbackScheduled) return;
        frameCallbackScheduled = true;
        // Choreographer.getInstance returns the choreographer of the calling thread, so scheduling
        // and removal must happen on the same looper thread.
        Choreographer.getInstance().postFrameCallback(frameCallback);
    }

    private void stopChoreographer() {
        if (!frameCallbackScheduled) return;
        frameCallbackScheduled = false;
        Choreographer.getInstance().removeFrameCallback(frameCallback);
    }

    /**
     * The machine receives the unlocked state, the priority flag and the global animator setting
     * before any event is handled.
     */
    private void syncEnvironment() {
        boolean eligible = isUnlockedShade();
        boolean animatorsEnabled = ValueAnimator.areAnimatorsEnabled();
        RevealStateMachine.Phase before = stateMachine.phase();
        stateMachine.setEnvironment(eligible, hasPriorityRows, animatorsEnabled);
        // Entries are cleared only when this call itself changed the phase into one that does not
        // apply entries; for example, a lock during REVEALING moves to SETTLED or IDLE_CLOSED and
        // removes them at once.
        if (before != stateMachine.phase() && !stateMachine.shouldApplyLayeredEntry()) {
            clearAllLayeredEntries(true);
            stopChoreographer();
        }
    }

    // True unless the ambient state reports keyguard or the status bar state is not 0.
    private boolean isUnlockedShade() {
        try {
            Object ambientState = currentAmbientState;
            // A keyguard report returns false right away, before the status bar chain is read.
            if (ambientState != null
                    && (Boolean) ambientIsOnKeyguard.invoke(ambientState)) {
                return false;
            }
            Object expandController = currentExpandController;
            if (expandController != null) {
                // All four handles must be present; any null object along the chain, or a value
                // that is not a Number, counts as unlocked.
                if (expandCtrlStatusBarStateExt != null && statusBarStateFlow != null && readonlyFlowDelegate != null && stateFlowGetValue != null) {
                    Object statusBarStateExt = expandCtrlStatusBarStateExt.get(expandController);
                    if (statusBarStateExt != null) {
                        Object statusBarState = statusBarStateFlow.get(statusBarStateExt);
                        if (statusBarState != null) {
                            Object flow = readonlyFlowDelegate.get(statusBarState);
                            if (flow != null) {
                                Object valueObj = stateFlowGetValue.invoke(flow);
                                // Any nonzero number read from the flow makes the shade count as
                                // not unlocked.
                                if (valueObj instanceof Number && ((Number) valueObj).intValue() != 0) return false;
                            }
                        }
                    }
                }
            }
            return true;
        } catch (Throwable throwable) {
            // Unreadable state counts as not unlocked, which bypasses the reveal.
            logOnce("Failed to read lockscreen/bar state; failing safe to bypass", throwable);
            return false;
        }
    }

    /**
     * Snapshots the ordinary rows of this reveal session: eligible rows from the last
     * membership update plus eligible stack children, sorted by their Y position.
     */
    private void captureSessionOrdinaryRows() {
        // Clearing both collections first means the result always replaces the previous session
        // rather than merging with it.
        sessionOrdinaryRows.clear();
        sessionRowIndices.clear();
        if (!hasPriorityRows) {
            // A count of zero settles a reveal that is waiting or running, and it keeps the
            // machine from becoming eligible.
            stateMachine.setRowCount(0);
            return;
        }
        // The identity set removes duplicates across both sources, so a membership row that is
        // also a stack child is added only once.
        Set<View> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        List<View> rows = new ArrayList<>();
        for (View ordinaryView : latestOrdinaryViews) {
            if (isEligibleOrdinaryView(ordinaryView) && seen.add(ordinaryView)) {
                rows.add(ordinaryView);
            }
        }
        ViewGroup stack = currentStack;
        if (stack != null) {
            // Also pick up notification-like stack children not in the membership list.
            float maxPriorityY = computeMaxPriorityY();
            int childCount = stack.getChildCount();
            for (int i = 0; i < childCount; i++) {
                View child = stack.getChildAt(i);
                if (isEligibleExtraStackChild(child, maxPriorityY) && seen.add(child)) {
                    rows.add(child);
                }
            }
        }
        // List.sort is stable, so rows with equal Y keep membership-list order first and
        // stack-child order after; reading Y up front avoids a reflective call on every
        // comparison.
        if (rows.size() > 1) {
            // Stable sort by Y, reading each key once.
            Map<View, Float> sortY = new IdentityHashMap<>(rows.size());
            for (View view : rows) sortY.put(view, readSortY(view));
            rows.sort(Comparator.comparingDouble(
                    v -> { Float y = sortY.get(v); return y != null ? y : 0f; }));
        }
        // For example, row A at y 300 and row B at y 120 become [B, A], so B reveals first with no
        // delay and A follows 25 ms later.
        sessionOrdinaryRows.addAll(rows);
        rebuildSessionIndices();
    }

    private void rebuildSessionIndices() {
        sessionRowIndices.clear();
        for (int i = 0; i < sessionOrdinaryRows.size(); i++) {
            sessionRowIndices.put(sessionOrdinaryRows.get(i), i);
        }
        // Setting the row count here can settle a waiting or running reveal when the list becomes
        // empty.
        stateMachine.setRowCount(sessionOrdinaryRows.size());
    }

    private boolean isEligibleOrdinaryView(View view) {
        if (view == null || latestPriorityViews.contains(view)) return false;
        if (!expandableViewClass.isInstance(view)) return false;
        if (view.getVisibility() == View.GONE) return false;
        // A view with no parent passes this test; only a view whose parent is some other group is
        // rejected.
        if (currentStack != null && view.getParent() != null && view.getParent() != currentStack) return false;
        if (isExcludedChromeView(view)) return false;
        return true;
    }

    private boolean isEligibleExtraStackChild(View view, float maxPriorityY) {
        if (view == null || latestPriorityViews.contains(view)) return false;
        if (!expandableViewClass.isInstance(view)) return false;
        if (view.getVisibility() == View.GONE) return false;
        if (isExcludedChromeView(view)) return false;
        // Only notification rows, section headers and aggregate/fold/promotion views.
        String className = view.getClass().getName();
        // The class name is matched on its suffix or a substring, so subclasses whose names differ
        // are not picked up from the stack scan.
        if (!className.endsWith(".ExpandableNotificationRow")
                && !className.endsWith(".SectionHeaderView")
                && !className.contains("Aggregate")
                && !className.contains("Fold")
                && !className.contains("Promotion")) {
            return false;
        }
        // Skip children positioned above the lowest priority row.
        if (maxPriorityY > Float.NEGATIVE_INFINITY && readSortY(view) < (maxPriorityY - 1f)) return false;
        return true;
    }

    private boolean isExcludedChromeView(View view) {
        // The current heading is compared by reference, whatever its class.
        if (view == currentPriorityHeading) return true;
        String className = view.getClass().getName();
        if (className.endsWith(".MiuiMediaHeaderView")
                || className.endsWith(".NotificationShelf")
                || className.endsWith(".EmptyShadeView")
                || className.endsWith(".FooterView")
                || className.contains("DismissView")) {
            return true;
        }
        return false;
    }

    // Largest Y among visible priority rows (heading excluded), or -infinity if none.
    private float computeMaxPriorityY() {
        // Negative infinity tells isEligibleExtraStackChild that no position bound applies.
        float maxPriorityY = Float.NEGATIVE_INFINITY;
        for (View priorityView : latestPriorityViews) {
            if (priorityView == null) continue;
            if (priorityView == currentPriorityHeading) continue;
            if (priorityView.getVisibility() == View.GONE) continue;
            float y = readSortY(priorityView);
            if (y > maxPriorityY) maxPriorityY = y;
        }
        return maxPriorityY;
    }

    /**
     * ViewState Y translation of the view, falling back to its laid-out top plus translation.
     */
    private float readSortY(View view) {
        try {
            // Any reflective failure or null view state falls through to the laid-out position, so
            // sorting never throws.
            Object viewState = getViewState.invoke(view);
            if (viewState != null) {
                return viewStateYTranslation.getFloat(viewState);
            }
        } catch (Throwable ignored) {
        }
        return view.getTop() + view.getTranslationY();
    }

    private void neutralizePanelAnimEntry(View row, Object pa)
            throws ReflectiveOperationException {
        // The entry is only modified, never created; if any link or the entry itself is missing,
        // the method returns without changes.
        Object vs = getViewState.invoke(row);
        if (vs == null) return;
        Object stateInjector = viewStateInjector.get(vs);
        if (stateInjector == null) return;
        @SuppressWarnings("unchecked")
        SparseArray<Object> map = (SparseArray<Object>) folmeValueMap.get(stateInjector);
        if (map == null) return;
        Object data = map.get(KEY_PANEL_ANIM);
        if (data == null) return;
        // Keep the panel entry fully opaque and unscaled, only carrying the panel
        // translation; the layered entry controls the row's alpha and offset.
        float bigTransY = panelAnimBigTransY.getFloat(pa);
        float slideTransX = panelAnimSlideTransX.getFloat(pa);
        animDataScaleX.setFloat(data, 1f);
        animDataScaleY.setFloat(data, 1f);
        animDataAlpha.setFloat(data, 1f);
        animDataTranslationX.setFloat(data, slideTransX);
        // A negative panel translation is clamped to 0, while the horizontal slide is passed
        // through unchanged.
        animDataTranslationY.setFloat(data, Math.max(0f, bigTransY));
    }

    private void applyCurrentFrame(long now) {
        if (sessionOrdinaryRows.isEmpty()) return;
        // The offset is computed once per pass; rows keep their list index even when detached rows
        // are skipped, so the stagger of the others does not shift.
        float offsetPx = startOffsetPx();
        for (int i = 0; i < sessionOrdinaryRows.size(); i++) {
            View row = sessionOrdinaryRows.get(i);
            if (row == null || !row.isAttachedToWindow()) continue;
            // Both values come from the current phase; for instance, in REVEALING at 100 ms after
            // start, row 1 has waited 25 ms and is 75/210 of the way through its own reveal.
            float alpha = stateMachine.rowAlpha(i, now);
            float currentOffset = stateMachine.rowOffsetPx(i, now, offsetPx);
            writeLayeredEntry(row, alpha, currentOffset);
        }
        ViewGroup stack = currentStack;
        // One invalidate of the stack per pass, after all rows have been written.
        if (stack != null) stack.invalidate();
    }

    // START_OFFSET_DP in px, using the stack's (or first session row's) density.
    private float startOffsetPx() {
        View view = currentStack;
        if (view == null && !sessionOrdinaryRows.isEmpty()) view = sessionOrdinaryRows.get(0);
        // The stack is preferred, then the first session row; with neither the density falls back
        // to 3. At density 2.75 the start offset is -27.5 px.
        float density = view != null
                ? view.getResources().getDisplayMetrics().density : 3f;
        return START_OFFSET_DP * density;
    }

    // Writes the row's KEY_LAYERED_REVEAL entry and schedules a property update.
    private void writeLayeredEntry(View row, float panelAlpha, float transY) {
        try {
            Object vs = getViewState.invoke(row);
            if (vs == null) return;
            Object vi = viewStateInjector.get(vs);
            if (vi == null) return;
            // The entry returned for KEY_LAYERED_REVEAL is written directly; if the call returns
            // null the row is left untouched.
            Object data = ensureValueEntry.invoke(vi, KEY_LAYERED_REVEAL);
            if (data == null) return;
            animDataAlpha.setFloat(data, panelAlpha);
            animDataScaleX.setFloat(data, 1f);
            animDataScaleY.setFloat(data, 1f);
            animDataTranslationX.setFloat(data, 0f);
            animDataTranslationY.setFloat(data, transY);
            // Mark the entry as an active, incomplete animation.
            animDataIsAnimating.setBoolean(data, true);
            animDataActiveOwnerMask.setInt(data, 1);
            animDataCompleteOwnerMask.setInt(data, 0);
            // The bookkeeping runs only after every field write succeeded, so a failed write does
            // not mark the row as holding an entry.
            activeRevealOffsets.put(row, transY);
            layeredEntryAttachedViews.add(row);
            // detachListenerViews ensures the detach listener is added at most once per row until
            // that row next detaches.
            if (detachListenerViews.add(row)) {
                row.addOnAttachStateChangeListener(rowDetachCleaner);
            }
            Object viewInjector = getViewInjector.invoke(row);
            // The panel entry is neutralized here only while shielding or revealing; frozen
            // CLOSING writes leave it as upstream set it.
            if (stateMachine.isShieldingOrRevealing() && viewInjector != null) {
                Object pa = viewInjectorAnimator.get(viewInjector);
                if (pa != null) neutralizePanelAnimEntry(row, pa);
            }
            if (viewInjector != null) {
                // Scheduling a property update is what makes the new entry values reach the view.
                scheduleUpdateProperties.invoke(viewInjector);
            }
        } catch (Throwable throwable) {
            logOnce("Failed writing layered reveal entry", throwable);
        }
    }

    // Removes every layered entry; iterates over a copy because the set is cleared first.
    private void clearAllLayeredEntries(boolean invalidate) {
        if (layeredEntryAttachedViews.isEmpty()) {
            // Offsets are cleared even when no entries exist, so getActiveRevealOffsetY falls back
            // to 0 from now on.
            activeRevealOffsets.clear();
            return;
        }
        ArrayList<View> rows = new ArrayList<>(layeredEntryAttachedViews);
        layeredEntryAttachedViews.clear();
        activeRevealOffsets.clear();
        for (View row : rows) {
            // Session rows and detach listeners are kept; only the entries and the offsets are
            // dropped.
            removeLayeredEntry(row, invalidate);
        }
        if (invalidate) {
            ViewGroup stack = currentStack;
            if (stack != null) stack.invalidate();
        }
    }

    private void releaseRowLayeredEntry(View view, boolean invalidate) {
        // This drops one row's entry and offset, leaving every other row untouched.
        layeredEntryAttachedViews.remove(view);
        activeRevealOffsets.remove(view);
        removeLayeredEntry(view, invalidate);
    }

    // Removes the row's KEY_LAYERED_REVEAL entry, optionally scheduling a property update.
    private void removeLayeredEntry(View view, boolean invalidate) {
        if (view == null) return;
        try {
            Object vs = getViewState.invoke(view);
            if (vs == null) return;
            Object vi = viewStateInjector.get(vs);
            if (vi == null) return;
            @SuppressWarnings("unchecked")
            SparseArray<Object> map = (SparseArray<Object>) folmeValueMap.get(vi);
            // A missing entry returns early, so removing the same row twice is harmless and no
            // update is scheduled for it.
            if (map == null || map.get(KEY_LAYERED_REVEAL) == null) return;
            map.remove(KEY_LAYERED_REVEAL);
            if (invalidate) {
                // With invalidate false, as used from the detach listener, the entry is removed
                // silently without an update.
                Object viewInjector = getViewInjector.invoke(view);
                if (viewInjector != null) scheduleUpdateProperties.invoke(viewInjector);
            }
        } catch (Throwable throwable) {
            logOnce("Failed removing layered reveal entry", throwable);
        }
    }

    private void logOnce(String message, Throwable throwable) {
        // After the first warning, every later failure, whatever its message, is silently dropped.
        if (warnedOnce) return;
        warnedOnce = true;
        Log.w(TAG, message, throwable);
    }

    /**
     * State machine for the shade reveal animation. Time is passed in explicitly.
     * Driven by:
     *  * Choreographer frames via {@link #tick(long)}
     *  * Row count changes via {@link #setRowCount(int)}
     *  * Panel callbacks via {@link #onExpandHeightChanged}/{@link #onAppearanceChanged}/{@link #onExpandFinish}/{@link #onVisibleChanged}
     *
     * <p>Each row reveals over ROW_DURATION_MS, delayed by ROW_STAGGER_MS per index up to
     * MAX_STAGGER_MS.
     */
    static final class RevealStateMachine {
        enum Phase {
            /** Panel hidden. No offsets applied. */
            IDLE_CLOSED,
            /** Panel opening before the reveal is committed. Rows hidden (alpha=0). */
            DRAGGING_HIDDEN,
            /** Reveal committed; waiting for the lead delay. */
            WAITING_LEAD,
            /** Staggered per-row reveal running. */
            REVEALING,
            /** Reveal finished or bypassed. */
            SETTLED,
            /** Panel closing after it had appeared. */
            CLOSING,
        }

        /**
         * One shared empty array stands for "nothing frozen", so the frozen lookups fall back to
         * their defaults.
         */
        private static final float[] EMPTY_FLOATS = new float[0];

        private Phase phase = Phase.IDLE_CLOSED;

        /**
         * These environment values start permissive and are overwritten by the first
         * setEnvironment call; rowCount starts at 0, so nothing is eligible before a capture.
         */
        private boolean unlockedShade = true;
        private boolean hasPriority = false;
        private boolean animatorsEnabled = true;
        private int rowCount = 0;

        /**
         * A value of 0 means no appearance time is recorded, and commitReveal then measures the
         * lead delay from the commit time.
         */
        private long appearStartMs = 0L;
        private long revealStartMs = 0L;     // absolute time reveal begins
        private boolean panelVisible = false;
        private boolean panelAppeared = false;
        private boolean tracking = false;
        /**
         * Set only when the panel starts closing during REVEALING; it makes CLOSING keep applying
         * the frozen alpha and offset values.
         */
        private boolean closedFromMidReveal = false;
        /**
         * Set only when tick finishes a reveal; it keeps the panel entry neutral while the
         * upstream visible animation is still running.
         */
        private boolean settledFromLayeredReveal = false;
        private float[] frozenAlphas = EMPTY_FLOATS;
        private float[] frozenOffsets = EMPTY_FLOATS;

        Phase phase() {
            return phase;
        }

        boolean isShieldingOrRevealing() {
            return phase == Phase.DRAGGING_HIDDEN || phase == Phase.WAITING_LEAD || phase == Phase.REVEALING;
        }

        boolean needsChoreographerFrame() {
            return phase == Phase.WAITING_LEAD || phase == Phase.REVEALING;
        }

        /**
         * CLOSING applies entries only when it holds frozen values; a close that begins from
         * SETTLED leaves the rows untouched.
         */
        boolean shouldApplyLayeredEntry() {
            if (isShieldingOrRevealing()) return true;
            return phase == Phase.CLOSING && closedFromMidReveal;
        }

        boolean shouldNeutralizePanelAnim(boolean visibleAnimRunning) {
            if (isShieldingOrRevealing()) return true;
            return phase == Phase.SETTLED && settledFromLayeredReveal && visibleAnimRunning;
        }

        private boolean isEligible() {
            // All four conditions must hold, including at least one captured row.
            return unlockedShade && hasPriority && animatorsEnabled && rowCount > 0;
        }

        void setRowCount(int count) {
            // A negative count is clamped to 0. A count of zero settles only WAITING_LEAD and
            // REVEALING; shielding remains in place with nothing to write.
            rowCount = Math.max(0, count);
            if (rowCount == 0 && (phase == Phase.WAITING_LEAD || phase == Phase.REVEALING)) {
                phase = Phase.SETTLED;
                settledFromLayeredReveal = false;
            }
        }

        void setEnvironment(boolean unlockedShade, boolean hasPriority, boolean animatorsEnabled) {
            this.unlockedShade = unlockedShade;
            this.hasPriority = hasPriority;
            this.animatorsEnabled = animatorsEnabled;
            // Losing the unlocked shade or the priority rows ends any session from any phase,
            // including CLOSING, and discards the frozen values.
            if (!unlockedShade || !hasPriority) {
                settledFromLayeredReveal = false;
                closedFromMidReveal = false;
                frozenAlphas = EMPTY_FLOATS;
                frozenOffsets = EMPTY_FLOATS;
                phase = panelAppeared ? Phase.SETTLED : Phase.IDLE_CLOSED;
                return;
            }
            // Turning animators off ends only a shielding or revealing session; the other phases
            // keep their state.
            if (!animatorsEnabled && isShieldingOrRevealing()) {
                settledFromLayeredReveal = false;
                closedFromMidReveal = false;
                phase = panelAppeared ? Phase.SETTLED : Phase.IDLE_CLOSED;
            }
        }

        void onVisibleChanged(boolean visible, long now) {
            this.panelVisible = visible;
            if (!visible) {
                panelAppeared = false;
                tracking = false;
                settledFromLayeredReveal = false;
                closedFromMidReveal = false;
                appearStartMs = 0L;
                revealStartMs = 0L;
                frozenAlphas = EMPTY_FLOATS;
                frozenOffsets = EMPTY_FLOATS;
                phase = Phase.IDLE_CLOSED;
                return;
            }
            // hidden -> visible: start shielding if eligible.
            if (phase == Phase.IDLE_CLOSED && isEligible()) {
                phase = Phase.DRAGGING_HIDDEN;
                appearStartMs = 0L;
                revealStartMs = 0L;
            }
        }

        void onAppearanceChanged(boolean appearing, boolean isFullAppearing, long now) {
            this.panelAppeared = appearing;
            if (appearing) {
                panelVisible = true;
                // A partial appearance, or any ineligible state, skips the reveal and goes
                // straight to SETTLED with alpha 1.
                if (!isEligible() || !isFullAppearing) {
                    settledFromLayeredReveal = false;
                    closedFromMidReveal = false;
                    phase = Phase.SETTLED;
                    return;
                }
                if (phase == Phase.CLOSING) {
                    // Reopened while closing: drop the frozen state and settle.
                    settledFromLayeredReveal = false;
                    closedFromMidReveal = false;
                    frozenAlphas = EMPTY_FLOATS;
                    frozenOffsets = EMPTY_FLOATS;
                    phase = Phase.SETTLED;
                    return;
                }
                // The appearance time is recorded as the reference for the lead delay; the reveal
                // itself waits for a commit from the drag or the expand finish.
                if (phase == Phase.IDLE_CLOSED || phase == Phase.DRAGGING_HIDDEN) {
                    // Normal open: remember the appearance time for the lead delay.
                    this.appearStartMs = now;
                    this.revealStartMs = 0L;
                    phase = Phase.DRAGGING_HIDDEN;
                }
                // else WAITING_LEAD/REVEALING/SETTLED: no change.
            } else {
                // A partial disappearance resets to IDLE_CLOSED and discards anything frozen.
                if (!isFullAppearing) {
                    settledFromLayeredReveal = false;
                    closedFromMidReveal = false;
                    frozenAlphas = EMPTY_FLOATS;
                    frozenOffsets = EMPTY_FLOATS;
                    phase = Phase.IDLE_CLOSED;
                } else if (phase == Phase.DRAGGING_HIDDEN || phase == Phase.WAITING_LEAD) {
                    this.appearStartMs = 0L;
                    this.revealStartMs = 0L;
                    phase = Phase.DRAGGING_HIDDEN;
                } else if (phase == Phase.REVEALING) {
                    // Closing mid-reveal: freeze each row's current alpha and offset.
                    frozenAlphas = new float[rowCount];
                    frozenOffsets = new float[rowCount];
                    for (int i = 0; i < rowCount; i++) {
                        frozenAlphas[i] = rowAlpha(i, now);
                        frozenOffsets[i] = rowOffsetFraction(i, now);
                    }
                    settledFromLayeredReveal = false;
                    closedFromMidReveal = true;
                    phase = Phase.CLOSING;
                } else if (phase == Phase.SETTLED) {
                    settledFromLayeredReveal = false;
                    closedFromMidReveal = false;
                    phase = Phase.CLOSING;
                }
            }
        }

        void onExpandHeightChanged(float h, float hMax, boolean tracking, boolean expLowEnough, long now) {
            // The tracking flag is stored even when the machine is not eligible.
            this.tracking = tracking;
            if (!isEligible()) return;
            // Once the expansion is no longer low enough, an appeared panel settles at once with
            // rows fully shown.
            if (!expLowEnough) {
                if (panelAppeared) {
                    settledFromLayeredReveal = false;
                    closedFromMidReveal = false;
                    phase = Phase.SETTLED;
                }
                return;
            }
            if (phase == Phase.DRAGGING_HIDDEN && panelAppeared) {
                float thresh = (hMax > 1f ? hMax : 200f) * COMMIT_THRESH_MULTIPLIER;
                // The reveal commits as soon as the finger lifts, or during a drag once the height
                // reaches the threshold; both require the panel to have appeared.
                if (!tracking || h >= thresh) {
                    commitReveal(now);
                }
            }
        }

        void onExpandFinish(long now) {
            tracking = false;
            // Finishing the expansion commits a pending reveal even if the drag never reached the
            // threshold.
            if (phase == Phase.DRAGGING_HIDDEN && panelAppeared && isEligible()) {
                commitReveal(now);
            }
        }

        private void commitReveal(long now) {
            // For example, with an appearance at 1000 and a commit at 1030, revealStartMs becomes
            // 1080 and the phase is WAITING_LEAD; a commit at 1100 starts at 1100 and goes
            // straight to REVEALING.
            long appTime = appearStartMs > 0L ? appearStartMs : now;
            revealStartMs = Math.max(now, appTime + LEAD_DELAY_MS);
            phase = now >= revealStartMs ? Phase.REVEALING : Phase.WAITING_LEAD;
        }

        /**
         * Advance on a Choreographer frame.
         *
         * @return true = animation continues, false = not animating (reveal complete or idle).
         */
        boolean tick(long frameTimeMs) {
            // When the lead delay has passed, control falls through to the REVEALING check within
            // the same call.
            if (phase == Phase.WAITING_LEAD) {
                if (frameTimeMs < revealStartMs) return true;
                phase = Phase.REVEALING;
            }
            if (phase == Phase.REVEALING) {
                // The end is the last row's delayed start plus one row duration; with 4 rows that
                // is revealStartMs + 75 + 210. With zero rows the delay index clamps to 0.
                long end = revealStartMs + rowDelayMs(Math.max(0, rowCount - 1)) + ROW_DURATION_MS;
                if (frameTimeMs >= end) {
                    phase = Phase.SETTLED;
                    settledFromLayeredReveal = true;
                    return false;
                }
                return true;
            }
            return false;
        }

        static long rowDelayMs(int rowIndex) {
            // A negative index is treated as 0; for example, index 2 gives min(75, 50) = 50 and
            // index 6 gives min(75, 150) = 75.
            return Math.min(MAX_STAGGER_MS, Math.max(0, rowIndex) * ROW_STAGGER_MS);
        }

        float rowProgress(int rowIndex, long now) {
            if (phase != Phase.REVEALING) return 0f;
            long delay = rowDelayMs(rowIndex);
            // Progress is linear within the row's own window: with revealStartMs 1000, row 2 at
            // 1155 has an elapsed time of 105, so 105/210 = 0.5.
            long elapsed = now - (revealStartMs + delay);
            if (elapsed <= 0L) return 0f;
            if (elapsed >= ROW_DURATION_MS) return 1f;
            return (float) elapsed / ROW_DURATION_MS;
        }

        float rowAlpha(int rowIndex, long now) {
            switch (phase) {
                case IDLE_CLOSED:
                case SETTLED:
                    return 1f;
                case DRAGGING_HIDDEN:
                case WAITING_LEAD:
                    return 0f;
                case REVEALING:
                    return evalHyperEase(rowProgress(rowIndex, now));
                case CLOSING:
                    if (!closedFromMidReveal) return 1f;
                    // An index outside the frozen array gives alpha 0, so rows captured after the
                    // freeze stay hidden while closing.
                    return rowIndex >= 0 && rowIndex < frozenAlphas.length
                            ? frozenAlphas[rowIndex] : 0f;
            }
            return 0f;
        }

        /** Offset fraction: 1.0 = full start offset, 0.0 = revealed. */
        private float rowOffsetFraction(int rowIndex, long now) {
            switch (phase) {
                case IDLE_CLOSED:
                case SETTLED:
                    return 0f;
                case DRAGGING_HIDDEN:
                case WAITING_LEAD:
                    return 1f;
                case REVEALING:
                    return 1f - evalHyperEase(rowProgress(rowIndex, now));
                case CLOSING:
                    // Without a mid-reveal freeze, or for an out-of-range index, the offset is 0.
                    return closedFromMidReveal && rowIndex >= 0 && rowIndex < frozenOffsets.length
                            ? frozenOffsets[rowIndex] : 0f;
            }
            return 0f;
        }

        /** Pixel offset for the given row. */
        float rowOffsetPx(int rowIndex, long now, float startOffsetPx) {
            // For example, a start offset of -27.5 px at a fraction of 0.5 gives -13.75 px.
            return startOffsetPx * rowOffsetFraction(rowIndex, now);
        }

        /**
         * Solves the timing polynomial for t (Newton steps with bisection fallback),
         * then applies a cubic ease-out to the result.
         */
        static float evalHyperEase(float t) {
            if (t <= 0f) return 0f;
            if (t >= 1f) return 1f;
            float u = t;
            float lo = 0f, hi = 1f;
            float eps = 1e-6f;
            // At most 8 iterations are run, starting from u = t; the loop stops early once p(u) is
            // within 1e-6 of t.
            for (int i = 0; i < 8; i++) {
                float value = ((0.58f * u - 0.24f) * u + 0.66f) * u;
                float err = value - t;
                if (Math.abs(err) < eps) break;
                // The bracket narrows around the root using the sign of the error, so the
                // bisection fallback always stays between the last under- and overshoot.
                if (err < 0f) lo = u; else hi = u;
                float d = (1.74f * u - 0.48f) * u + 0.66f;
                if (!(d > 1e-5f)) { u = (lo + hi) * 0.5f; continue; }
                u = u - err / d;
                // A Newton step that lands outside the open bracket, or gives NaN, is replaced by
                // the bracket midpoint.
                if (!(u > lo) || !(u < hi)) u = (lo + hi) * 0.5f;
            }
            float invert = 1f - u;
            return 1f - invert * invert * invert;
        }
    }
}
