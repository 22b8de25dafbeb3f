/*
 * Decides whether an upward swipe on the lockscreen should reveal hidden notifications instead of
 * reaching SystemUI, by intercepting dispatchTouchEvent of the shade window view. A Swipe is
 * recorded on ACTION_DOWN only when a touchscreen gesture starts outside the media header and
 * canReveal approves. Later events of that gesture are passed through until they travel beyond the
 * touch slop. A mostly upward move is then claimed: SystemUI receives a synthetic cancel and
 * SystemUiReduceInterruptions.requestLockReveal is called. canReveal reads SystemUI's keyguard
 * state through reflective handles resolved once in the constructor.
 */
package io.github.nortera.localainotif;

import android.graphics.Rect;
import android.util.Log;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.WeakHashMap;

final class LockscreenRevealGesture {
    private static final String SHADE = "com.android.systemui.shade.";
    private static final int STATUS_BAR_KEYGUARD = 1;
    /**
     * The reflective handles below are resolved once in the constructor, so each touch only reads
     * fields. eventController is the synthetic this$0 field, which holds the enclosing instance of
     * the interaction handler's inner class.
     */
    private final Field eventHandler;
    private final Field eventController;
    private final Field windowController;
    private final Field occlusionTransition;
    private final Field surfaces;
    private final Field keyguardManager;
    private final Method bouncerShowingOrPending;
    private final Field currentState;
    private final Field statusBarState;
    private final Field keyguardShowing;
    /**
     * Boolean flags in the shade window state. If any of them is true, the lockscreen is not in a
     * state where the reveal gesture applies.
     */
    private final Field[] excludedStates;
    /**
     * Tracks at most one gesture per shade view. Weak keys let an entry disappear together with a
     * discarded view.
     */
    private final WeakHashMap<View, Swipe> swipes = new WeakHashMap<>();
    /**
     * Reused for every media header bounds check, so no Rect is allocated per touch.
     */
    private final Rect cardBounds = new Rect();
    /**
     * -1 means the stack id has not been looked up yet. 0 means getIdentifier found no such id.
     */
    private int stackId = -1;

    /**
     * Each lookup takes its class from the type of the previous field, so the steps must run in
     * this order. The hook is installed only after every handle has resolved.
     */
    LockscreenRevealGesture(ModuleMain module, ClassLoader loader)
            throws ReflectiveOperationException {
        Class<?> shadeWindow = loader.loadClass(
                SHADE + "NotificationShadeWindowView");
        eventHandler = SystemUiPrioritySection.requireField(
                shadeWindow, "mInteractionEventHandler");
        eventController = SystemUiPrioritySection.requireField(
                eventHandler.getType(), "this$0");
        Class<?> shadeEvents = eventController.getType();
        windowController = SystemUiPrioritySection.requireField(
                shadeEvents, "mNotificationShadeWindowController");
        occlusionTransition = SystemUiPrioritySection.requireField(
                shadeEvents, "mIsOcclusionTransitionRunning");
        surfaces = SystemUiPrioritySection.requireField(shadeEvents, "mService");
        keyguardManager = SystemUiPrioritySection.requireField(loader.loadClass(
                "com.android.systemui.statusbar.phone.CentralSurfacesImpl"),
                "mStatusBarKeyguardViewManager");
        Class<?> keyguardViews = keyguardManager.getType();
        bouncerShowingOrPending = SystemUiPrioritySection.requireMethod(
                keyguardViews, "primaryBouncerIsOrWillBeShowing");
        currentState = SystemUiPrioritySection.requireField(loader.loadClass(
                SHADE + "NotificationShadeWindowControllerImpl"),
                "mCurrentState");
        Class<?> state = currentState.getType();
        statusBarState = SystemUiPrioritySection.requireField(state, "statusBarState");
        keyguardShowing = SystemUiPrioritySection.requireField(state, "keyguardShowing");
        String[] names = {
                "keyguardOccluded", "bouncerShowing", "keyguardGoingAway",
                "keyguardFadingAway", "dozing", "dreaming", "qsExpanded",
                "controlCenterExpanded", "remoteInputActive"
        };
        excludedStates = new Field[names.length];
        for (int index = 0; index < names.length; index++) {
            excludedStates[index] = SystemUiPrioritySection.requireField(state, names[index]);
        }

        Method dispatch = SystemUiPrioritySection.requireMethod(
                shadeWindow, "dispatchTouchEvent", MotionEvent.class);
        // A gesture is identified by its down time. The map entry lives from an accepted
        // ACTION_DOWN until UP, CANCEL, a mismatch or a rejected direction. chain.proceed hands
        // the event on to the hooked dispatch.
        module.hook(dispatch).setPriority(Integer.MIN_VALUE)
                .intercept(chain -> {
                    View view = (View) chain.getThisObject();
                    MotionEvent event = (MotionEvent) chain.getArg(0);
                    int action = event.getActionMasked();
                    // A new down always discards the previous entry, even when the new gesture is
                    // not tracked.
                    if (action == MotionEvent.ACTION_DOWN) {
                        swipes.remove(view);
                        if (event.isFromSource(InputDevice.SOURCE_TOUCHSCREEN)
                                && canReveal(view)
                                && !onMediaHeader(view, event)) {
                            swipes.put(view, new Swipe(view, event));
                        }
                        // If SystemUI does not consume the down, the rest of the gesture will not
                        // be routed here, so the entry is dropped.
                        Boolean consumed = (Boolean) chain.proceed();
                        if (!consumed) {
                            swipes.remove(view);
                        }
                        return consumed;
                    }
                    Swipe swipe = swipes.get(view);
                    if (swipe == null) {
                        return chain.proceed();
                    }
                    // A different down time means this event belongs to a gesture whose down was
                    // never recorded.
                    if (swipe.downTime != event.getDownTime()) {
                        swipes.remove(view);
                        return chain.proceed();
                    }
                    // The entry is removed before the checks below, but this final event is still
                    // handled. An UP that already passes the slop can still claim the swipe.
                    if (action == MotionEvent.ACTION_CANCEL
                            || action == MotionEvent.ACTION_UP) {
                        swipes.remove(view);
                    }
                    // After a claim, every remaining event of the gesture is swallowed so SystemUI
                    // never sees it.
                    if (swipe.claimed) {
                        return true;
                    }
                    // Pointer-down, an unclaimed cancel and any other action end tracking.
                    if (action != MotionEvent.ACTION_MOVE
                            && action != MotionEvent.ACTION_UP) {
                        swipes.remove(view);
                        return chain.proceed();
                    }
                    // Y grows downward, so upward is positive for an upward move. For example,
                    // down at y=800 and now y=760 gives 40.
                    float upward = swipe.downY - event.getY();
                    float horizontal = Math.abs(event.getX() - swipe.downX);
                    // No direction is chosen until the finger leaves the slop square. For example,
                    // with a slop of 24, a 20px move keeps tracking.
                    if (Math.max(Math.abs(upward), horizontal)
                            <= swipe.slop) {
                        return chain.proceed();
                    }
                    // The move must be strictly more vertical than horizontal and upward. State is
                    // checked again because it can change during the gesture. For example, upward
                    // 40 with horizontal 10 claims the swipe, while a downward swipe gives a
                    // negative upward and is dropped.
                    if (upward <= horizontal || !canReveal(view)) {
                        swipes.remove(view);
                        return chain.proceed();
                    }

                    // Claim the upward swipe and cancel the gesture already delivered to SystemUI.
                    swipe.claimed = true;
                    // The copy carries no history and its position is set back to the down point,
                    // so SystemUI ends its gesture where it began. It is recycled even if proceed
                    // throws.
                    MotionEvent cancel = MotionEvent.obtainNoHistory(event);
                    try {
                        cancel.setAction(MotionEvent.ACTION_CANCEL);
                        cancel.setLocation(swipe.downX, swipe.downY);
                        chain.proceed(new Object[] {cancel});
                    } finally {
                        cancel.recycle();
                    }
                    SystemUiReduceInterruptions.requestLockReveal();
                    return true;
                });
    }

    /**
     * Reports whether the touch falls inside the first visible, non-transparent stack child whose
     * class name ends with the media header suffix. Touches there are left to SystemUI.
     */
    private boolean onMediaHeader(View shade, MotionEvent event) {
        // The id is looked up lazily and cached. A result of 0 makes every later call return false
        // without looking it up again.
        if (stackId == -1) {
            stackId = shade.getResources().getIdentifier(
                    "notification_stack_scroller", "id", "com.android.systemui");
        }
        if (stackId == 0) {
            return false;
        }
        View stack = shade.findViewById(stackId);
        if (!(stack instanceof ViewGroup) || !stack.isShown()
                || stack.getAlpha() <= 0f) {
            return false;
        }
        ViewGroup group = (ViewGroup) stack;
        // Only the first matching child is tested. Its bounds decide the answer even when other
        // children follow.
        for (int index = 0; index < group.getChildCount(); index++) {
            View child = group.getChildAt(index);
            if (child.getVisibility() != View.VISIBLE
                    || child.getAlpha() <= 0f
                    || !child.getClass().getName()
                            .endsWith(".MiuiMediaHeaderView")
                    || !child.getGlobalVisibleRect(cardBounds)) {
                continue;
            }
            return cardBounds.contains((int) event.getX(), (int) event.getY());
        }
        return false;
    }

    /**
     * Requires the quiet-hidden mode to be active with at least one hidden item and a keyguard
     * surface. Any reflective failure is logged and treated as no, so the touch goes to SystemUI.
     */
    private boolean canReveal(View shadeView) {
        try {
            return SystemUiReduceInterruptions.lockQuietHiddenActive()
                    && SystemUiReduceInterruptions.lockQuietCount() > 0
                    && isKeyguardSurface(shadeView);
        } catch (ReflectiveOperationException exception) {
            Log.w("LocalAiNotif", "Could not read lockscreen gesture state", exception);
            return false;
        }
    }

    /**
     * Walks shade view, then handler, then controller, then window state and surfaces. A missing
     * link or any blocking flag yields false.
     */
    private boolean isKeyguardSurface(View shadeView)
            throws ReflectiveOperationException {
        Object handler = eventHandler.get(shadeView);
        if (handler == null) {
            return false;
        }
        Object events = eventController.get(handler);
        if (occlusionTransition.getBoolean(events)) {
            return false;
        }
        Object windows = windowController.get(events);
        // The type is checked before Field.get. A receiver of the wrong class would throw
        // IllegalArgumentException, which canReveal's catch does not handle.
        if (!currentState.getDeclaringClass().isInstance(windows)) {
            return false;
        }
        Object shadeState = currentState.get(windows);
        // STATUS_BAR_KEYGUARD must match and keyguardShowing must be set. A null state counts as
        // not keyguard.
        if (shadeState == null
                || statusBarState.getInt(shadeState) != STATUS_BAR_KEYGUARD
                || !keyguardShowing.getBoolean(shadeState)) {
            return false;
        }
        for (Field excluded : excludedStates) {
            if (excluded.getBoolean(shadeState)) {
                return false;
            }
        }

        Object surface = surfaces.get(events);
        if (!keyguardManager.getDeclaringClass().isInstance(surface)) {
            return false;
        }
        Object manager = keyguardManager.get(surface);
        // The swipe is refused while the primary bouncer is showing or about to show.
        return manager != null
                && !(Boolean) bouncerShowingOrPending.invoke(manager);
    }

    /**
     * State for one tracked gesture. The down time and position are fixed at ACTION_DOWN. claimed
     * flips once, when the swipe is taken over.
     */
    private static final class Swipe {
        final long downTime;
        final float downX;
        final float downY;
        final int slop;
        boolean claimed;

        Swipe(View view, MotionEvent event) {
            downTime = event.getDownTime();
            downX = event.getX();
            downY = event.getY();
            slop = ViewConfiguration.get(view.getContext())
                    .getScaledTouchSlop();
        }
    }
}
