/*
 * Adds a priority notification section to SystemUI's notification pipeline through reflective
 * hooks. The constructor resolves SystemUI types and members, then hooks sectioning, promotion and
 * bundling so that marked notifications form their own leading section. It also hooks node-spec
 * building so each render can drop quiet lockscreen entries, insert a footer header after the last
 * priority row and put a reduce pill at the top. Touch gestures hold back visual-stability changes
 * for priority rows, and many view, outline and stacking hooks reshape the merged priority card.
 * Weak maps keyed by sectioners, controllers and stack views hold the shared state.
 */
package io.github.nortera.localainotif;

import android.animation.Animator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RenderNode;
import android.graphics.Typeface;
import android.service.notification.StatusBarNotification;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import io.github.libxposed.api.XposedInterface;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.function.Consumer;

/**
 * Created once by install; the instance is kept reachable through sInstance and through the hook
 * lambdas that capture it.
 */
final class SystemUiPrioritySection {
    private static final String TAG = "LocalAiNotif";
    /**
     * LABEL names the added sectioner, promoter and footer node, and is the reason passed when a
     * refresh is requested after a touch ends; REDUCE_LABEL does the same for the reduce pill and
     * for refreshes after a reduce-state change.
     */
    private static final String LABEL = "LocalAiNotif priority";
    private static final String REDUCE_LABEL = "LocalAiNotif reduce";
    /**
     * Package prefixes that are joined with simple names to build the SystemUI class names passed
     * to loadClass.
     */
    private static final String NOTIFICATION = "com.android.systemui.statusbar.notification.";
    private static final String COLLECTION = NOTIFICATION + "collection.";
    private static final String COORDINATOR = COLLECTION + "coordinator.";
    private static final String RENDER = COLLECTION + "render.";
    /**
     * Refers to the latest constructed instance and is read by the static requestListInvalidation;
     * volatile makes the constructor's write visible to callers on other threads.
     */
    private static volatile SystemUiPrioritySection sInstance;

    /**
     * Class of the anonymous sectioner declared in RankingCoordinator; addSection uses it to find
     * a template in the sectioner list, and newSectioner creates the priority sectioner from the
     * same class.
     */
    private final Class<?> sectionerType;
    private final Class<?> entryType;
    private final Class<?> groupType;
    private final Class<?> nodeControllerType;
    private final Constructor<?> newSectioner;
    /**
     * Creates a render node spec from a parent spec and a node controller; used to add the footer
     * and pill nodes to the root spec's children.
     */
    private final Constructor<?> newNode;
    /**
     * Synthetic outer reference of the anonymous sectioner, copied from a template so that the new
     * sectioner belongs to the same RankingCoordinator.
     */
    private final Field sectionerOwner;
    private final Field sectionerName;
    private final Field sectionerBucket;
    private final Field sbn;
    private final Field groupChildren;
    private final Field groupSummary;
    private final Field bundleChildren;
    private final Field attachState;
    /**
     * Together with attachState, these lead from a pipeline entry to the sectioner of the section
     * it is attached to, which is how the hooks test membership in the priority section after
     * sectioning.
     */
    private final Field attachedSection;
    private final Field activeSectioner;
    private final Field nodeChildren;
    private final Field nodeController;
    private final Field headerContents;
    private final Method getView;
    private final Method setHeaderVisible;
    private final Method setContentVisible;
    private final Method notifyHeaderHeightChanged;
    private final Method getClipHeight;
    private final Method getClipTopAmount;
    private final Method getTopOverlap;
    private final Method getSuperAlpha;
    private final Method getSuperTransitionAlpha;
    private final Method getIsExpanded;
    private final Method buildNotifNode;
    /**
     * Priority sectioners made by addSection. Weak keys let sectioners that SystemUI drops fall
     * out. Hooks placed on the shared sectioner class use membership here to tell these apart from
     * the stock instances, which keep their original behaviour.
     */
    private final Set<Object> sectioners = Collections.newSetFromMap(new WeakHashMap<>());
    /**
     * Promoters registered by the attach hook in hookPromotion; only these get the priority
     * promotion rule.
     */
    private final Set<Object> promoters = Collections.newSetFromMap(new WeakHashMap<>());
    /**
     * Footer presentation for each root node controller, built once by headerFor and reused on
     * every render, so the same header view and frame outlive list rebuilds.
     */
    private final Map<Object, PriorityPresentation> headers = new WeakHashMap<>();
    /**
     * One reduce pill for each root node controller, created on first need by addReducePill and
     * reused afterwards.
     */
    private final Map<Object, ReducePill> reducePills = new WeakHashMap<>();
    /**
     * Frames whose footer header is attached, keyed by the header's parent, the notification
     * stack. The attach listener in headerFor fills and clears this map. The draw and gap hooks
     * only act on stacks that have an entry, and the stacking hooks consult every frame in it.
     */
    private final Map<ViewGroup, PrioritySectionFrame> activeFrames = new WeakHashMap<>();
    /**
     * Stacks that have a touch gesture in progress. While any is present, isEveryChangeAllowed
     * answers false and the stability checks for priority entries refuse changes.
     */
    private final Set<View> touchedStacks = Collections.newSetFromMap(new WeakHashMap<>());
    private final NotificationPresentation presentation = new NotificationPresentation();
    /**
     * Set by hookGestureStability and by the isEveryChangeAllowed hook; requestListInvalidation
     * returns without effect until both this and stabilityManager are set.
     */
    private Method stabilityInvalidate;
    private Object stabilityManager;
    /**
     * A manager that refused a priority change during a touch; endTouch invalidates it once the
     * last touch ends, then clears it.
     */
    private Object deferredStabilityManager;
    /**
     * Null when the reveal animator's hooks could not be set up; each use checks for null first.
     */
    private PriorityShadeRevealAnimator shadeRevealAnimator;
    /**
     * Reset at the start of each finalize filter pass and raised by the keyguard filter hook;
     * filterReduceQuiet starts its hidden count from this value.
     */
    private int islandQuietCount;

    /**
     * A missing class or member among the lookups below throws before any hook is placed, and
     * install logs the failure. After hookPromotion and hookMergedCardLayout, the core hooks are
     * placed. The optional features at the end each have their own try and only log when they
     * fail.
     */
    private SystemUiPrioritySection(ModuleMain main, ClassLoader loader) throws Exception {
        // Assigned before any lookup, so the field points at this instance even if construction
        // later throws; requestListInvalidation then finds no manager and returns.
        sInstance = this;
        Class<?> listBuilderType = loader.loadClass(COLLECTION + "ShadeListBuilder");
        Class<?> pipelineEntryType = loader.loadClass(COLLECTION + "PipelineEntry");
        Class<?> sectionType = loader.loadClass(COLLECTION + "listbuilder.NotifSection");
        Class<?> rankingType = loader.loadClass(COORDINATOR + "RankingCoordinator");
        Class<?> notifSectionerType = loader.loadClass(COLLECTION + "listbuilder.pluggable.NotifSectioner");
        Class<?> builderType = loader.loadClass(RENDER + "NodeSpecBuilder");
        Class<?> specType = loader.loadClass(RENDER + "NodeSpecImpl");
        Class<?> headerType = loader.loadClass(NOTIFICATION + "stack.SectionHeaderView");
        Class<?> stackType = loader.loadClass(NOTIFICATION + "stack.NotificationStackScrollLayout");
        // The first anonymous class of RankingCoordinator is the sectioner type that this code
        // clones; its constructor takes the coordinator and an int, which matches the newSectioner
        // lookup.
        Class<?> sectionerImpl = loader.loadClass(rankingType.getName() + "$1");
        Class<?> notificationEntryType = loader.loadClass(COLLECTION + "NotificationEntry");
        Class<?> groupEntryType = loader.loadClass(COLLECTION + "GroupEntry");
        Class<?> bundleEntryType = loader.loadClass(COLLECTION + "BundleEntry");
        Class<?> nodeControllerClass = loader.loadClass(RENDER + "NodeController");
        this.sectionerType = sectionerImpl;
        this.entryType = notificationEntryType;
        this.groupType = groupEntryType;
        this.nodeControllerType = nodeControllerClass;
        newSectioner = sectionerImpl.getDeclaredConstructor(rankingType, int.class);
        newSectioner.setAccessible(true);
        newNode = specType.getDeclaredConstructor(specType, nodeControllerClass);
        newNode.setAccessible(true);
        sectionerOwner = requireField(sectionerImpl, "this$0");
        sectionerName = requireField(notifSectionerType, "mName");
        sectionerBucket = requireField(notifSectionerType, "mBucket");
        sbn = requireField(notificationEntryType, "mSbn");
        groupChildren = requireField(groupEntryType, "mUnmodifiableChildren");
        groupSummary = requireField(groupEntryType, "mSummary");
        bundleChildren = requireField(bundleEntryType, "children");
        attachState = requireField(pipelineEntryType, "attachState");
        // The section field is looked up on the declared type of attachState;
        // hookIslandQuietFilter reads the parent field from the same type.
        attachedSection = requireField(attachState.getType(), "section");
        activeSectioner = requireField(sectionType, "sectioner");
        nodeChildren = requireField(specType, "children");
        nodeController = requireField(specType, "controller");
        headerContents = requireField(headerType, "mContents");
        getView = requireMethod(nodeControllerClass, "getView");
        setHeaderVisible = requireMethod(headerType, "setVisible", boolean.class, boolean.class);
        setContentVisible = requireMethod(headerType, "setContentVisible",
            boolean.class, boolean.class, Consumer.class);
        notifyHeaderHeightChanged = requireMethod(headerType, "notifyHeightChanged", String.class, boolean.class);
        getClipHeight = requireMethod(headerType, "getClipHeight");
        getClipTopAmount = requireMethod(headerType, "getClipTopAmount");
        getTopOverlap = requireMethod(headerType, "getTopOverlap");
        getSuperAlpha = requireMethod(headerType, "getSuperAlpha");
        getSuperTransitionAlpha = requireMethod(headerType, "getSuperTransitionAlpha");
        getIsExpanded = requireMethod(stackType, "getIsExpanded");
        buildNotifNode = requireMethod(builderType, "buildNotifNode", specType, pipelineEntryType);
        // These three fields lead from the root node controller to the stack view: listContainer,
        // then the container's outer stack controller, then that controller's mView.
        // applyLockQuietFilter follows this path after each render.
        Class<?> stackController = loader.loadClass(stackType.getName() + "Controller");
        Field rootController = requireField(
            loader.loadClass(RENDER + "RootNodeController"), "listContainer");
        Field stackCoordinator = requireField(
            loader.loadClass(stackController.getName() + "$NotificationListContainerImpl"), "this$0");
        Field stackView = requireField(stackController, "mView");

        // isInSection, getHeaderNodeController and onEntriesUpdated are hooked on the shared
        // sectioner class, so each hook checks the sectioners set before changing anything.
        Method isInSection = requireMethod(
            sectionerImpl, "isInSection", pipelineEntryType);
        Method specFactory = requireMethod(
            builderType, "buildNodeSpec", nodeControllerClass, List.class);
        Method setSectioners = requireMethod(
            listBuilderType, "setSectioners", List.class);
        Method plainHeader = requireMethod(
            sectionerImpl, "getHeaderNodeController");
        Method entriesUpdated = requireMethod(
            sectionerImpl, "onEntriesUpdated", List.class);
        Method stackDispatchDraw =
            requireMethod(stackType, "dispatchDraw", Canvas.class);
        Method stackDrawChild =
            requireMethod(stackType, "drawChild", Canvas.class, View.class, long.class);

        // hookPromotion can throw and end the install here, while hookMergedCardLayout catches and
        // logs its own failures.
        hookPromotion(main, loader);
        hookMergedCardLayout(main, loader);
        // Draws the footer header translated by the frame's offsets, or skips it while the frame
        // reports it hidden. drawChild returns a boolean, so false means nothing was drawn for
        // that child. Stacks without an active frame draw unchanged.
        main.hook(stackDrawChild).intercept(chain -> {
            PrioritySectionFrame frame =
                activeFrames.get(chain.getThisObject());
            if (frame != null && frame.isFooter(chain.getArg(1))) {
                if (!frame.isFooterVisible()) return false;
                Canvas canvas = (Canvas) chain.getArg(0);
                // restoreToCount in the finally block undoes the translation even when drawing
                // throws, so the children drawn after it are not shifted.
                int save = canvas.save();
                try {
                    canvas.translate(frame.footerOffsetX(), frame.footerOffsetY());
                    return chain.proceed();
                } finally {
                    canvas.restoreToCount(save);
                }
            }
            return chain.proceed();
        });
        // The background is painted before the stack's children and the outline after them, so the
        // card fill lies under the rows and the outline lies over them.
        main.hook(stackDispatchDraw).intercept(chain -> {
            PrioritySectionFrame frame = activeFrames.get(chain.getThisObject());
            if (frame == null) return chain.proceed();
            Canvas canvas = (Canvas) chain.getArg(0);
            frame.drawBackground(canvas);
            Object result = chain.proceed();
            frame.drawOutline(canvas);
            return result;
        });
        main.hook(specFactory).intercept(chain ->
            applyLockQuietFilter(main, rootController, stackCoordinator, stackView, chain));
        // Only priority sectioners answer from isPriorityRow; a reflection failure is logged and
        // leaves the row out of the section instead of breaking the pipeline.
        main.hook(isInSection).intercept(chain -> {
            if (!sectioners.contains(chain.getThisObject())) return chain.proceed();
            try {
                return isPriorityRow(chain.getArg(0));
            } catch (Exception e) {
                main.log(Log.WARN, TAG, "Failed to read priority section membership", e);
                return false;
            }
        });
        // For a priority sectioner both calls return null without running the original, so the
        // section gets no stock header and ignores entry updates.
        main.hook(plainHeader).intercept(chain ->
            sectioners.contains(chain.getThisObject()) ? null : chain.proceed());
        main.hook(entriesUpdated).intercept(chain ->
            sectioners.contains(chain.getThisObject()) ? null : chain.proceed());
        // Prepends the priority sectioner each time the list is set. When addSection throws or
        // finds no template, next is still the same list, and the identity check then passes the
        // original arguments through.
        main.hook(setSectioners).intercept(chain -> {
            List<?> list = (List<?>) chain.getArg(0);
            List<?> next = list;
            try {
                next = addSection(list);
            } catch (Exception e) {
                main.log(Log.WARN, TAG, "Failed to register priority section", e);
            }
            return next == list
                ? chain.proceed() : chain.proceed(new Object[]{next});
        });
        // Each optional feature below is set up in its own try, so a failure logs a warning and
        // leaves the others and the core hooks in place.
        try {
            hookGestureStability(main, loader, stackType, pipelineEntryType);
        } catch (ReflectiveOperationException e) {
            main.log(Log.WARN, TAG, "Failed to hook priority gesture handling", e);
        }
        try {
            new LockscreenRevealGesture(main, loader);
        } catch (ReflectiveOperationException e) {
            main.log(Log.WARN, TAG, "Failed to hook lockscreen reveal gesture", e);
        }
        try {
            hookIslandQuietFilter(main, loader, listBuilderType);
        } catch (ReflectiveOperationException | RuntimeException e) {
            main.log(Log.WARN, TAG, "Could not connect to the keyguard island filter", e);
        }
        try {
            shadeRevealAnimator = new PriorityShadeRevealAnimator(
                main, loader, stackType);
        } catch (ReflectiveOperationException | RuntimeException e) {
            main.log(Log.ERROR, TAG, "Failed to hook priority shade reveal animator", e);
        }
    }

    /**
     * Entry point for the module: construction does all the hooking, and any exception from it is
     * logged, not rethrown.
     */
    static void install(ModuleMain main, ClassLoader loader) {
        try {
            new SystemUiPrioritySection(main, loader);
            main.log(Log.INFO, TAG,
                "Hooked priority section for lockscreen and notification shade");
        } catch (Exception e) {
            main.log(Log.ERROR, TAG, "Failed to hook priority section", e);
        }
    }

    /**
     * Wraps buildNodeSpec, whose argument 1 holds the top-level list entries to render. The quiet
     * filter may swap in a shorter list, the original builds the spec, and the rendered list then
     * drives the presentation bookkeeping, the footer header and the reduce pill on the returned
     * root spec. Failures after rendering are logged and the spec is still returned.
     */
    Object applyLockQuietFilter(ModuleMain main,
                                        Field rootController, Field stackCoordinator,
                                        Field stackView, XposedInterface.Chain chain) throws Throwable {
        Object builder = chain.getThisObject();
        List<?> sections = (List<?>) chain.getArg(1);
        List<?> rendered = sections;
        try {
            // With lockscreen quiet hiding off, the published count is reset to zero so that a
            // count from an earlier render does not linger; a filter failure also resets it and
            // renders the unfiltered list.
            if (SystemUiReduceInterruptions.lockQuietHiddenActive()) {
                rendered = filterReduceQuiet(sections);
            } else {
                SystemUiReduceInterruptions.setLockQuietCount(0);
            }
        } catch (Exception e) {
            main.log(Log.WARN, TAG, "Failed to apply lockscreen quiet filter", e);
            SystemUiReduceInterruptions.setLockQuietCount(0);
        }
        // The identity check keeps the original call untouched when nothing was filtered.
        Object result = rendered == sections
            ? chain.proceed()
            : chain.proceed(new Object[]{chain.getArg(0), rendered});
        try {
            // Collects every rendered notification, including group summaries, group children and
            // bundle members, into the map that afterRender receives.
            Map<String, Long> lastAlerted = new HashMap<>();
            for (Object item : rendered) collectPresented(item, lastAlerted);
            // Follows the fields resolved in the constructor from the root spec's controller to
            // the stack view; when the result is not a ViewGroup, addHeader receives null as the
            // stack.
            View view = (View) stackView.get(
                stackCoordinator.get(rootController.get(nodeController.get(result))));
            presentation.afterRender(view, lastAlerted);
            // addHeader inserts the footer right after the last priority row; addReducePill then
            // inserts the pill at index 0 of the same children list, above everything else.
            addHeader(result, builder, rendered, view instanceof ViewGroup group ? group : null);
            addReducePill(result);
        } catch (Exception e) {
            main.log(Log.WARN, TAG, "Failed to render priority section heading", e);
        }
        return result;
    }

    /**
     * Hides quiet lockscreen entries through the keyguard filter while the HyperMusicCoverDate
     * module is loaded and lockscreen quiet hiding is active. The filterNotifs hook recognises the
     * finalize pass and records where the keyguard filter sits in it. The keyguard filter hook
     * then filters out every kept entry that is not lock-screen important, counting those the
     * later filters would have kept.
     */
    private void hookIslandQuietFilter(ModuleMain main, ClassLoader loader, Class<?> listBuilderType)
            throws ReflectiveOperationException {
        Class<?> keyguardFilterType = loader.loadClass(COORDINATOR
            + "KeyguardCoordinator$notifFilter$1");
        Class<?> notifFilterType = loader.loadClass(COLLECTION + "listbuilder.pluggable.NotifFilter");
        Field finalizeFilters = requireField(listBuilderType, "mNotifFinalizeFilters");
        Field attachParent = requireField(attachState.getType(), "parent");
        Method filterNotifs = requireMethod(
            listBuilderType, "filterNotifs", Collection.class, List.class, List.class);
        Method keyguardShouldFilterOut = requireMethod(
            keyguardFilterType, "shouldFilterOut", entryType, long.class);
        Method shouldFilterOut = requireMethod(
            notifFilterType, "shouldFilterOut", entryType, long.class);
        // Mutable holder shared by both lambdas: the filter list of the finalize pass in progress
        // and the keyguard filter's index in it; filters is null outside such a pass.
        final class FinalizePass {
            List<?> filters;
            int keyguardIndex;
        }
        FinalizePass activePass = new FinalizePass();

        main.hook(filterNotifs).intercept(chain -> {
            List<?> pass = (List<?>) chain.getArg(2);
            // Other filter passes go through untouched; only the list identical to
            // mNotifFinalizeFilters marks the finalize pass.
            if (pass != finalizeFilters.get(chain.getThisObject())) return chain.proceed();
            // Reset at the start of each finalize pass, even when the feature is off, so the count
            // covers only the latest pass.
            islandQuietCount = 0;
            if (!HyperMusicCoverDate.isModuleLoaded()
                    || !SystemUiReduceInterruptions.lockQuietHiddenActive()) {
                return chain.proceed();
            }
            // Only the first keyguard filter is recorded; when none is found, filters stays null
            // and the keyguard hook leaves its results as they are.
            for (int i = 0; i < pass.size(); i++) {
                if (keyguardFilterType.isInstance(pass.get(i))) {
                    activePass.filters = pass;
                    activePass.keyguardIndex = i;
                    break;
                }
            }
            try {
                return chain.proceed();
            } finally {
                // Cleared in finally so that keyguard filter calls outside this pass, or after a
                // throw, see no active pass.
                activePass.filters = null;
            }
        });
        // Uses the lowest hook priority and lets the filter decide first. Entries that are already
        // filtered, calls made outside a finalize pass and calls on any other keyguard filter
        // instance keep the original result.
        main.hook(keyguardShouldFilterOut)
            .setPriority(Integer.MIN_VALUE)
            .intercept(chain -> {
                Object result = chain.proceed();
                boolean filtered = (Boolean) result;
                List<?> filters = activePass.filters;
                if (filtered || filters == null
                        || chain.getThisObject() != filters.get(activePass.keyguardIndex)) {
                    return result;
                }
                Object entry = chain.getArg(0);
                // Lock-screen important entries always stay visible.
                if (SystemUiReduceInterruptions.isLockScreenImportant((StatusBarNotification) sbn.get(entry))) {
                    return false;
                }
                try {
                    // Runs the filters that come after the keyguard filter, with the same time
                    // argument. An entry that one of them would remove still returns true but is
                    // not counted.
                    for (int i = activePass.keyguardIndex + 1; i < filters.size(); i++) {
                        if ((boolean) shouldFilterOut.invoke(filters.get(i), entry, chain.getArg(1))) {
                            return true;
                        }
                    }
                    // Entries that are the summary of their attached parent group are not counted,
                    // so a quiet group adds only its other members to the count.
                    Object parent = attachParent.get(attachState.get(entry));
                    if (!groupType.isInstance(parent) || groupSummary.get(parent) != entry) {
                        islandQuietCount++;
                    }
                } catch (ReflectiveOperationException | RuntimeException e) {
                    main.log(Log.WARN, TAG,
                        "Could not determine island reveal eligibility", e);
                }
                // Every quiet entry that reaches this point is hidden by the keyguard filter.
                return true;
            });
    }

    /**
     * Walks one rendered item recursively: plain entries are added, groups add their summary when
     * present and then each child, and bundles add each child. Items of any other type add
     * nothing.
     */
    private void collectPresented(Object item, Map<String, Long> out)
            throws IllegalAccessException {
        if (entryType.isInstance(item)) {
            NotificationPresentation.add(out, (StatusBarNotification) sbn.get(item));
            return;
        }
        if (groupType.isInstance(item)) {
            Object summary = groupSummary.get(item);
            if (summary != null) collectPresented(summary, out);
            for (Object child : (List<?>) groupChildren.get(item)) {
                collectPresented(child, out);
            }
            return;
        }
        if (bundleChildren.getDeclaringClass().isInstance(item)) {
            for (Object child : (List<?>) bundleChildren.get(item)) {
                collectPresented(child, out);
            }
        }
    }

    /**
     * Holds back visual-stability changes for priority rows while the user touches a stack. The
     * dispatchTouchEvent hook tracks gestures per stack, the stability hooks refuse priority
     * changes during a gesture and remember the manager, and endTouch asks that manager to
     * invalidate the list once the last gesture ends.
     */
    private void hookGestureStability(ModuleMain main,
                                      ClassLoader loader, Class<?> stackType, Class<?> pipelineEntryType)
            throws ReflectiveOperationException {
        Class<?> visualStability = loader.loadClass(COORDINATOR
            + "VisualStabilityCoordinator$2");
        Field previousAttachState = requireField(pipelineEntryType, "previousAttachState");
        Method invalidateList = requireMethod(
            visualStability, "invalidateList", String.class);
        // Kept in a field so requestListInvalidation can use the same method outside a gesture.
        stabilityInvalidate = invalidateList;
        Method everyChange = requireMethod(
            visualStability, "isEveryChangeAllowed");
        Method touchEvent = requireMethod(
            stackType, "dispatchTouchEvent", MotionEvent.class);
        Method sectionChange = requireMethod(
            visualStability, "isSectionChangeAllowed", entryType);
        Method entryParent = requireMethod(
            visualStability, "isParentChangeAllowed", entryType);
        Method groupParent = requireMethod(
            visualStability, "isParentChangeAllowed", groupType);
        Method groupPrune = requireMethod(
            visualStability, "isGroupPruneAllowed", groupType);

        // A one-element array lets the listener refer to itself, so endTouch can remove the
        // listener from the stack being detached.
        View.OnAttachStateChangeListener[] detachListener = new View.OnAttachStateChangeListener[1];
        detachListener[0] = new View.OnAttachStateChangeListener() {
            @Override public void onViewAttachedToWindow(View view) {}

            @Override public void onViewDetachedFromWindow(View view) {
                endTouch(view, detachListener[0], invalidateList);
            }
        };
        // Tracks gestures: a down registers the stack and its detach listener, and the gesture
        // ends on up, cancel, an unhandled down, a throwing dispatch of those actions, or
        // detachment.
        main.hook(touchEvent).intercept(chain -> {
            View stack = (View) chain.getThisObject();
            int action = ((MotionEvent) chain.getArg(0)).getActionMasked();
            // add returns false for a stack that is already tracked, so the detach listener is
            // attached once per gesture.
            if (action == MotionEvent.ACTION_DOWN && touchedStacks.add(stack)) {
                stack.addOnAttachStateChangeListener(detachListener[0]);
            }
            boolean handled;
            try {
                handled = (boolean) chain.proceed();
            } catch (Throwable e) {
                // If dispatch throws on a down, up or cancel, the gesture is ended before the
                // exception is rethrown, so the stack is not left marked as touched.
                if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_UP
                        || action == MotionEvent.ACTION_DOWN) {
                    endTouch(stack, detachListener[0], invalidateList);
                }
                throw e;
            }
            // An unhandled down also ends the gesture, because a view that rejects the down
            // receives no further events from that gesture.
            if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_UP
                    || (action == MotionEvent.ACTION_DOWN && !handled)) {
                endTouch(stack, detachListener[0], invalidateList);
            }
            return handled;
        });
        // Records the manager for requestListInvalidation and, while any stack is touched, answers
        // false without calling the original.
        main.hook(everyChange).intercept(chain -> {
            stabilityManager = chain.getThisObject();
            return touchedStacks.isEmpty() && (boolean) chain.proceed();
        });
        // The same rule covers section, parent and group-prune changes. A subject matters when it
        // was last in a priority section, is marked now, or is a priority group summary; other
        // subjects keep SystemUI's answer. Matching subjects are always allowed outside a touch;
        // during one they are refused and the manager is kept for a refresh when the gesture ends.
        for (Method hooked : new Method[]{
            sectionChange, entryParent, groupParent, groupPrune
        }) {
            main.hook(hooked).intercept(chain -> {
                Object subject = chain.getArg(0);
                Object previous = attachedSection.get(previousAttachState.get(subject));
                boolean priority = previous != null
                    && sectioners.contains(activeSectioner.get(previous));
                // For a group, the summary's notification decides; a group without a summary gives
                // a null notification here.
                Object entry = groupType.isInstance(subject) ? groupSummary.get(subject) : subject;
                StatusBarNotification sbn = entry == null
                    ? null : (StatusBarNotification) this.sbn.get(entry);
                boolean current = PriorityNotification.isMarked(sbn)
                    || sbn != null && PriorityNotification.isGroupSummary(sbn);
                if (!priority && !current) return chain.proceed();
                if (touchedStacks.isEmpty()) return true;
                deferredStabilityManager = chain.getThisObject();
                return false;
            });
        }
    }

    /**
     * Does nothing for a stack that is not tracked, which makes repeated calls for the same
     * gesture harmless. Only when the last tracked stack ends and a change was refused is the list
     * invalidated, with LABEL as the reason, and the deferred manager is cleared first.
     */
    private void endTouch(View stack,
                          View.OnAttachStateChangeListener listener,
                          Method invalidateList) {
        if (!touchedStacks.remove(stack)) return;
        stack.removeOnAttachStateChangeListener(listener);
        if (touchedStacks.isEmpty() && deferredStabilityManager != null) {
            Object manager = deferredStabilityManager;
            deferredStabilityManager = null;
            try {
                invalidateList.invoke(manager, LABEL);
            } catch (ReflectiveOperationException e) {
                Log.w(TAG, "Failed to refresh priority order after touch", e);
            }
        }
    }

    /**
     * Static hook for reduce-state changes elsewhere in the module. It returns without effect
     * until the section exists, isEveryChangeAllowed has been seen once and the invalidate method
     * is resolved, and it logs instead of throwing on failure.
     */
    static void requestListInvalidation() {
        SystemUiPrioritySection section = sInstance;
        Object manager = section == null ? null : section.stabilityManager;
        Method invalidate =
            section == null ? null : section.stabilityInvalidate;
        if (manager == null || invalidate == null) return;
        try {
            invalidate.invoke(manager, REDUCE_LABEL);
        } catch (Throwable e) {
            Log.w(TAG, "Failed to refresh notification list after reduce state change", e);
        }
    }

    /**
     * Copy-on-write filter: the new list is made only at the first hidden item, with everything
     * before it copied, so a render with nothing hidden returns the same list. For example,
     * sections [A, Q, B, G], where Q and a two-child group G are hidden and islandQuietCount is 1,
     * give [A, B] and publish 1 + 1 + 2 = 4.
     */
    private List<?> filterReduceQuiet(List<?> sections)
            throws IllegalAccessException {
        List<Object> filtered = null;
        int hidden = islandQuietCount;
        for (int i = 0; i < sections.size(); i++) {
            Object item = sections.get(i);
            if (isReduceQuietHidden(item)) {
                hidden += quietNotificationCount(item);
                if (filtered == null) {
                    filtered = new ArrayList<>(sections.size());
                    filtered.addAll(sections.subList(0, i));
                }
            } else if (filtered != null) {
                filtered.add(item);
            }
        }
        // The count is published even when nothing was hidden, so it always reflects this render
        // plus the island pass.
        SystemUiReduceInterruptions.setLockQuietCount(hidden);
        return filtered != null ? filtered : sections;
    }

    /**
     * A group is hidden only when its summary and all of its children are hidden; a group with no
     * summary is never hidden, since null matches none of the type tests. A bundle is hidden when
     * all its children are, which holds for an empty bundle too. A plain entry is hidden when it
     * is not lock-screen important, and any other type is kept.
     */
    private boolean isReduceQuietHidden(Object item) throws IllegalAccessException {
        if (groupType.isInstance(item)) {
            if (isReduceQuietHidden(groupSummary.get(item))) {
                for (Object child : (List<?>) groupChildren.get(item)) {
                    if (!isReduceQuietHidden(child)) return false;
                }
                return true;
            }
            return false;
        }
        if (bundleChildren.getDeclaringClass().isInstance(item)) {
            for (Object child : (List<?>) bundleChildren.get(item)) {
                if (!isReduceQuietHidden(child)) return false;
            }
            return true;
        }
        return entryType.isInstance(item)
            && !SystemUiReduceInterruptions.isLockScreenImportant(
                (StatusBarNotification) sbn.get(item));
    }

    /**
     * Counts notifications below an item: groups add up their children without the summary,
     * bundles add up their children, and anything else counts as 1. A group with a summary and
     * three children gives 3, and an empty group gives 0.
     */
    private int quietNotificationCount(Object item) throws IllegalAccessException {
        if (groupType.isInstance(item)) {
            int count = 0;
            for (Object child : (List<?>) groupChildren.get(item)) {
                count += quietNotificationCount(child);
            }
            return count;
        }
        if (bundleChildren.getDeclaringClass().isInstance(item)) {
            int count = 0;
            for (Object child : (List<?>) bundleChildren.get(item)) {
                count += quietNotificationCount(child);
            }
            return count;
        }
        return 1;
    }

    /**
     * Runs only while the lockscreen pill is showing. The pill view is reused for each root
     * controller, and a new node wrapping its controller is added to the spec returned by this
     * render.
     */
    private void addReducePill(Object root) throws Exception {
        if (!SystemUiReduceInterruptions.lockPillShowing()) return;
        Object rootController = nodeController.get(root);
        ReducePill pill = reducePills.get(rootController);
        if (pill == null) {
            pill = createReducePill(rootController);
            reducePills.put(rootController, pill);
        }
        // The pill takes clicks only while quiet entries are actually hidden and the published
        // count is above zero.
        pill.view.setClickable(SystemUiReduceInterruptions.lockQuietHiddenActive()
            && SystemUiReduceInterruptions.lockQuietCount() > 0);
        @SuppressWarnings("unchecked")
        List<Object> children = (List<Object>) nodeChildren.get(root);
        // Index 0 places the pill above every other node in the root spec.
        children.add(0, newNode.newInstance(root, pill.controller));
    }

    /**
     * Reuses SystemUI's section header layout as the container, empties its contents, and hosts
     * the pill in a horizontally centred wrapper. The returned controller is a proxy, so the
     * pipeline treats the pill like any other node. If the layout is not found, getIdentifier
     * returns 0, inflation throws, and applyLockQuietFilter logs the failure.
     */
    private ReducePill createReducePill(Object rootController) throws Exception {
        View root = (View) getView.invoke(rootController);
        Context context = root.getContext();
        GlowStyle.initInSystemUi(context);
        int layout = context.getResources().getIdentifier(
            "status_bar_notification_section_header", "layout", "com.android.systemui");
        ViewGroup header = (ViewGroup) LayoutInflater.from(context).inflate(layout, null, false);
        ViewGroup contents = (ViewGroup) headerContents.get(header);
        // Clipping is turned off on the header, its contents and the wrapper, so drawing is not
        // cut at their bounds.
        header.setClipChildren(false);
        header.setClipToPadding(false);
        contents.setClipChildren(false);
        contents.setClipToPadding(false);
        contents.removeAllViews();
        ReducePill pill = new ReducePill();
        pill.view = new ReduceLockPillView(context, header);
        FrameLayout wrapper = new FrameLayout(context);
        wrapper.setClipChildren(false);
        // The click only requests a reveal when the published quiet count is above zero.
        pill.view.setOnClickListener(v -> {
            if (SystemUiReduceInterruptions.lockQuietCount() > 0) {
                SystemUiReduceInterruptions.requestLockReveal();
            }
        });
        wrapper.addView(pill.view, new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
            Gravity.CENTER_HORIZONTAL));
        contents.addView(wrapper, new ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        header.setLayoutParams(new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        header.setClickable(false);
        header.setFocusable(false);
        setHeaderVisible.invoke(header, true, false);
        // Reports only real height changes, so a relayout at the same height sends no notification
        // to SystemUI.
        header.addOnLayoutChangeListener((v, l, t, r, b,
                                          ol, ot, or, ob) -> {
            if (b - t == ob - ot) return;
            try {
                notifyHeaderHeightChanged.invoke(v, REDUCE_LABEL, false);
            } catch (ReflectiveOperationException e) {
                Log.w(TAG, "Failed to update reduce pill height", e);
            }
        });
        // Proxy NodeController for the pill: it reports REDUCE_LABEL, hands out the header, has no
        // children, shows its content when the view is added, uses identity for equals and
        // hashCode, refuses to be kept for animation, and returns null from any other method.
        pill.controller = Proxy.newProxyInstance(nodeControllerType.getClassLoader(), new Class<?>[]{nodeControllerType},
            (p, m, a) -> switch (m.getName()) {
                case "getNodeLabel", "toString" -> REDUCE_LABEL;
                case "getView" -> header;
                case "getChildCount" -> 0;
                case "onViewAdded" -> setContentVisible.invoke(header, true, false, null);
                case "equals" -> p == a[0];
                case "hashCode" -> System.identityHashCode(p);
                case "offerToKeepInParentForAnimation",
                    "removeFromParentIfKeptForAnimation" -> false;
                default -> null;
            });
        return pill;
    }

    /**
     * Registers a second MiuiNotifCoordinator promoter that lifts marked, ungrouped notifications
     * to top level, and keeps priority notifications out of bundles. It throws when a class or
     * member is missing, which ends install.
     */
    private void hookPromotion(ModuleMain main, ClassLoader loader)
            throws Exception {
        Class<?> coordinator = loader.loadClass(COORDINATOR
            + "MiuiNotifCoordinator");
        Class<?> promoter = loader.loadClass(coordinator.getName()
            + "$notifPromoter$1");
        Class<?> pipeline = loader.loadClass(COLLECTION + "NotifPipeline");
        Class<?> listEntry = loader.loadClass(COLLECTION + "ListEntry");
        Class<?> bundler = loader.loadClass(COORDINATOR
            + "BundleCoordinator$bundler$1");
        Constructor<?> newPromoter = promoter.getDeclaredConstructor(coordinator);
        newPromoter.setAccessible(true);
        Field promoterName = requireField(promoter, "mName");
        Method attachPromoter = requireMethod(
            coordinator, "attach", pipeline);
        Method addPromoter = requireMethod(
            pipeline, "addPromoter", promoter.getSuperclass());
        Method shouldPromote = requireMethod(
            promoter, "shouldPromoteToTopLevel", entryType);
        Method groupKey = requireMethod(
            bundler, "getBundleIdOrNull", listEntry);

        // Only the promoters created below use the priority rule; the stock promoter keeps its
        // own.
        main.hook(shouldPromote).intercept(chain ->
            promoters.contains(chain.getThisObject())
                ? shouldPromote(chain.getArg(0))
                : chain.proceed());
        // After the original attach, a fresh promoter is built for the same coordinator, named
        // LABEL, recorded and added to the pipeline passed to attach. A reflection failure is
        // logged and leaves the original attach result.
        main.hook(attachPromoter).intercept(chain -> {
            Object result = chain.proceed();
            try {
                Object priorityPromoter = newPromoter.newInstance(chain.getThisObject());
                promoterName.set(priorityPromoter, LABEL);
                promoters.add(priorityPromoter);
                addPromoter.invoke(chain.getArg(0), priorityPromoter);
            } catch (ReflectiveOperationException e) {
                main.log(Log.WARN, TAG, "Failed to register priority notification promoter", e);
            }
            return result;
        });
        // A bundle id is removed when the entry itself is a priority entry, or when it is a group
        // that has any priority child, so such rows are not bundled. Entries without a bundle id
        // stay that way.
        main.hook(groupKey).intercept(chain -> {
            Object result = chain.proceed();
            if (result == null) return null;
            Object subject = chain.getArg(0);
            if (isPriorityEntry(subject)) return null;
            if (groupType.isInstance(subject)) {
                for (Object child : (List<?>) groupChildren.get(subject)) {
                    if (isPriorityEntry(child)) return null;
                }
            }
            return result;
        });
    }

    /**
     * Uses the first instance of the stock sectioner class as template. The new sectioner shares
     * the template's coordinator, is named LABEL, takes the bucket of the list's first sectioner
     * and is put in front. A list without a template, including an empty one, comes back
     * unchanged, so sections.get(0) is only read when the list has items.
     */
    private List<?> addSection(List<?> sections)
            throws ReflectiveOperationException {
        for (Object template : sections) {
            if (!sectionerType.isInstance(template)) continue;
            Object sectioner = newSectioner.newInstance(
                sectionerOwner.get(template), 0);
            sectionerName.set(sectioner, LABEL);
            sectionerBucket.setInt(sectioner, sectionerBucket.getInt(sections.get(0)));
            sectioners.add(sectioner);
            List<Object> next = new ArrayList<>(sections.size() + 1);
            next.add(sectioner);
            next.addAll(sections);
            return next;
        }
        return sections;
    }

    /**
     * Only plain notification entries can be priority entries; groups and bundles always give
     * false.
     */
    private boolean isPriorityEntry(Object entry) throws IllegalAccessException {
        return entryType.isInstance(entry)
            && PriorityNotification.isMarked(
            (StatusBarNotification) sbn.get(entry));
    }

    /**
     * Promotes marked notifications only when they are not grouped; grouped ones stay in their
     * group, where isPriorityRow judges the whole group.
     */
    private boolean shouldPromote(Object entry) throws IllegalAccessException {
        StatusBarNotification sbn = (StatusBarNotification) this.sbn.get(entry);
        return PriorityNotification.isMarked(sbn)
            && !PriorityNotification.isGrouped(sbn);
    }

    /**
     * A plain entry counts when marked. A group counts only when its summary is a priority group
     * summary and it has at least one child, every one of them marked; for example [P1, P2] both
     * marked gives true, while one unmarked child or no children gives false.
     */
    private boolean isPriorityRow(Object item) throws IllegalAccessException {
        if (!groupType.isInstance(item)) return isPriorityEntry(item);
        Object summary = groupSummary.get(item);
        if (summary == null || !PriorityNotification.isGroupSummary(
                (StatusBarNotification) sbn.get(summary))) {
            return false;
        }
        List<?> children = (List<?>) groupChildren.get(item);
        if (children.isEmpty()) return false;
        for (Object child : children) {
            if (!isPriorityEntry(child)) return false;
        }
        return true;
    }

    /**
     * Finds the rendered sections attached to a priority sectioner, builds their nodes to get
     * their controllers and views, and locates the first and last of them among the root spec's
     * children by controller identity. The footer node is inserted right after the last one, and
     * the reveal animator learns the priority rows and the rows that follow. For example, root
     * children [X, P1, P2, Y] give first index 1 and tail index 2, put the footer at index 3 and
     * make Y the following row.
     */
    private void addHeader(Object root, Object builder, List<?> sections,
                           ViewGroup stack) throws Exception {
        Object rootController = nodeController.get(root);
        List<View> priorityRows = new ArrayList<>();
        Object first = null;
        Object trailingController = null;
        for (Object section : sections) {
            Object attached = attachedSection.get(attachState.get(section));
            if (attached != null && sectioners.contains(activeSectioner.get(attached))) {
                // Builds a node for each priority section through buildNotifNode to reach its
                // controller and row view.
                Object node = buildNotifNode.invoke(builder, root, section);
                trailingController = nodeController.get(node);
                if (first == null) first = trailingController;
                priorityRows.add((View) getView.invoke(trailingController));
            }
        }
        PriorityPresentation presentation = headers.get(rootController);
        // With no priority rows, the existing frame is emptied and the animator is told about an
        // empty membership, and no footer is inserted.
        if (priorityRows.isEmpty()) {
            if (presentation != null) presentation.frame().setRows(priorityRows);
            if (shadeRevealAnimator != null) {
                shadeRevealAnimator.updateMembership(stack,
                    presentation == null ? null : presentation.header(),
                    priorityRows, Collections.emptyList());
            }
            return;
        }

        List<?> nodes = (List<?>) nodeChildren.get(root);
        int firstIndex = -1;
        int tailIndex = -1;
        // firstIndex keeps the first match, while tailIndex is overwritten so that it ends at the
        // last match.
        for (int i = 0; i < nodes.size(); i++) {
            Object controller = nodeController.get(nodes.get(i));
            if (firstIndex < 0 && controller == first) firstIndex = i;
            if (controller == trailingController) tailIndex = i;
        }
        // Collects the views of every node after the tail, skipping nodes without a controller and
        // views that are not View instances.
        List<View> followingRows = new ArrayList<>();
        if (tailIndex >= 0) {
            for (int i = tailIndex + 1; i < nodes.size(); i++) {
                Object controller = nodeController.get(nodes.get(i));
                if (controller == null) continue;
                Object view = getView.invoke(controller);
                if (view instanceof View child) followingRows.add(child);
            }
        }
        // When either priority row is missing from the root children, there is nowhere to insert
        // the footer; only the animator is updated.
        if (firstIndex < 0 || tailIndex < 0) {
            if (shadeRevealAnimator != null) {
                shadeRevealAnimator.updateMembership(stack,
                    presentation == null ? null : presentation.header(),
                    priorityRows, followingRows);
            }
            return;
        }

        // The presentation is created on first use and reused afterwards; its frame gets this
        // render's rows before the footer node is added.
        presentation = headerFor(rootController);
        presentation.frame().setRows(priorityRows);
        @SuppressWarnings("unchecked")
        List<Object> children = (List<Object>) nodeChildren.get(root);
        children.add(tailIndex + 1, newNode.newInstance(root, presentation.controller()));
        if (shadeRevealAnimator != null) {
            shadeRevealAnimator.updateMembership(stack, presentation.header(),
                priorityRows, followingRows);
        }
    }

    /**
     * Reshapes the merged priority card through many SystemUI layout, outline and background
     * hooks. Each group of hooks sits in its own try, so a missing class only disables that group
     * and logs a warning. Most hooks ask PrioritySectionFrame whether a view is overridden and
     * otherwise run the original unchanged.
     */
    private void hookMergedCardLayout(ModuleMain main, ClassLoader loader) {
        try {
            Class<?> algorithm = loader.loadClass(NOTIFICATION + "stack.StackScrollAlgorithm");
            Class<?> expandableView = loader.loadClass(NOTIFICATION + "row.ExpandableView");
            Method gapHeight = requireMethod(algorithm, "getGapHeightForChild", expandableView, expandableView);
            Field paddingBetween = requireField(algorithm, "mPaddingBetweenElements");
            Field hostView = requireField(algorithm, "mHostView");
            // When the algorithm's host stack has an active frame, the frame adjusts the gap
            // between two children, given the original gap and the padding between elements; on
            // any failure the original gap is kept.
            main.hook(gapHeight).intercept(chain -> {
                Float gap = (Float) chain.proceed();
                float gapValue = gap;
                try {
                    Object algorithmInstance = chain.getThisObject();
                    PrioritySectionFrame frame = activeFrames.get(hostView.get(algorithmInstance));
                    if (frame == null) return gap;
                    return frame.adjustGapHeight((View) chain.getArg(0), (View) chain.getArg(1), gapValue,
                        paddingBetween.getFloat(algorithmInstance));
                } catch (Throwable e) {
                    return gap;
                }
            });
        } catch (Throwable e) {
            main.log(Log.WARN, TAG, "Failed to hook StackScrollAlgorithm gap for merged priority card", e);
        }
        try {
            Class<?> backgroundView = loader.loadClass(NOTIFICATION + "row.NotificationBackgroundView");
            Class<?> backgroundInjector = loader.loadClass(NOTIFICATION + "row.NotificationBackgroundViewInjectorImpl");
            Class<?> outlineProvider = loader.loadClass(NOTIFICATION
                + "row.NotificationBackgroundViewInjectorImpl$outlineProvider$1");
            Method getActualHeight = requireMethod(backgroundView, "getActualHeight");
            Method setClipBottomAmount = requireMethod(backgroundView, "setClipBottomAmount", int.class);
            Method setBottomOverlap = requireMethod(backgroundView, "setBottomOverlap", int.class);
            Method backgroundOutline = requireMethod(outlineProvider, "getOutline", View.class, Outline.class);
            Method getRenderNode = ModuleMain.findMethod(View.class, "getRenderNode");
            // Background views with a merged height override report that height instead of their
            // own.
            main.hook(getActualHeight).intercept(chain -> {
                Object height = PrioritySectionFrame.mergedHeightOverrideFor(chain.getThisObject());
                return height == null ? chain.proceed() : height;
            });
            // While a height override applies, bottom clipping and bottom overlap are forced to
            // zero so that the merged background is not cut.
            main.hook(setClipBottomAmount).intercept(chain -> {
                if (PrioritySectionFrame.mergedHeightOverrideFor(chain.getThisObject()) != null) {
                    return chain.proceed(new Object[]{0});
                }
                return chain.proceed();
            });
            main.hook(setBottomOverlap).intercept(chain -> {
                if (PrioritySectionFrame.mergedHeightOverrideFor(chain.getThisObject()) != null) {
                    return chain.proceed(new Object[]{0});
                }
                return chain.proceed();
            });
            // After the original outline is computed, a background with a positive override gets a
            // rounded rectangle of that height. Its render node is first moved to match, and a
            // failure there still leaves the outline set.
            main.hook(backgroundOutline).intercept(chain -> {
                Object result = chain.proceed();
                View view = (View) chain.getArg(0);
                Integer height = PrioritySectionFrame.mergedHeightOverrideFor(view);
                if (height != null && height > 0) {
                    Outline outline = (Outline) chain.getArg(1);
                    int width = view.getWidth();
                    if (width > 0 && outline != null) {
                        int left = view.getLeft();
                        int top = view.getTop();
                        int right = view.getRight();
                        if (getRenderNode != null) {
                            try {
                                Object node = getRenderNode.invoke(view);
                                if (node instanceof RenderNode renderNode) {
                                    renderNode.setPosition(left, top, right, height + top);
                                }
                            } catch (Throwable ignored) {
                                // The outline is still set below.
                            }
                        }
                        // The radius comes from the frame, falling back to 25dp; at density 3 that
                        // is 75 pixels.
                        float radius = PrioritySectionFrame.mergedRadiusFor(view,
                            view.getResources().getDisplayMetrics().density * 25f);
                        outline.setRoundRect(0, 0, width, height, radius);
                    }
                }
                return result;
            });
            try {
                Field injectorView = requireField(backgroundInjector, "view");
                Method updateBackgroundOutline = requireMethod(backgroundInjector, "updateBackgroundOutline",
                    boolean.class, boolean.class);
                // For a forced-visible host background, the summary outline update is replaced by
                // a plain updateBackgroundOutline(false, false); any failure falls back to the
                // original update.
                main.hook(requireMethod(backgroundInjector, "updateSummaryBackgroundOutline", int.class, boolean.class))
                    .intercept(chain -> {
                        Object injector = chain.getThisObject();
                        try {
                            if (PrioritySectionFrame.isForcedVisibleHostBackground(injectorView.get(injector))) {
                                updateBackgroundOutline.invoke(injector, false, false);
                                return null;
                            }
                        } catch (Throwable ignored) {
                            // Fall back to the original outline update.
                        }
                        return chain.proceed();
                    });
            } catch (Throwable e) {
                main.log(Log.WARN, TAG, "Failed to hook updateSummaryBackgroundOutline", e);
            }
            try {
                // Replaces the glass effect's third size argument with the merged height whenever
                // a positive override exists.
                main.hook(requireMethod(loader.loadClass("com.miui.systemui.util.MiGlassCompat"),
                    "setMiGlassSdfMaxSizeCompat", View.class, float.class, float.class)).intercept(chain -> {
                        Integer height = PrioritySectionFrame.mergedHeightOverrideFor(chain.getArg(0));
                        if (height != null && height > 0) {
                            return chain.proceed(new Object[]{chain.getArg(0), chain.getArg(1),
                                (float) height.intValue()});
                        }
                        return chain.proceed();
                    });
            } catch (Throwable e) {
                main.log(Log.WARN, TAG, "Failed to hook MiGlassCompat SDF max size", e);
            }
        } catch (Throwable e) {
            main.log(Log.WARN, TAG, "Failed to hook NotificationBackgroundView for unified glass card", e);
        }
        try {
            Class<?> expandableView = loader.loadClass(NOTIFICATION + "row.ExpandableView");
            // After the original clipping update, a row with a positive override gets its clip
            // bottom set to that height and its clip right widened to at least the view width.
            // getClipBounds returns a copy, so the change is applied through setClipBounds, which
            // only happens when a value differs; a row without clip bounds is left alone.
            main.hook(requireMethod(expandableView, "updateClipping")).intercept(chain -> {
                Object result = chain.proceed();
                Object target = chain.getThisObject();
                if (target instanceof View view) {
                    Integer height = PrioritySectionFrame.mergedRowHeightOverrideFor(view);
                    if (height != null && height > 0) {
                        int width = view.getWidth();
                        Rect clipBounds = view.getClipBounds();
                        if (clipBounds != null && width > 0
                                && (clipBounds.bottom != height || clipBounds.right < width)) {
                            clipBounds.bottom = height;
                            clipBounds.right = Math.max(clipBounds.right, width);
                            view.setClipBounds(clipBounds);
                        }
                    }
                }
                return result;
            });
            // Suppressed background children are not drawn at all; returning false reports that
            // nothing was drawn.
            main.hook(requireMethod(loader.loadClass(NOTIFICATION + "row.ExpandableOutlineView"),
                "drawChild", Canvas.class, View.class, long.class)).intercept(chain -> {
                    if (PrioritySectionFrame.isSuppressedBackground(chain.getArg(1))) {
                        return false;
                    }
                    return chain.proceed();
                });
            Class<?> backgroundBase = loader.loadClass("com.miui.systemui.notification.row.NotificationBackgroundViewBase");
            // Forced-visible host backgrounds stay fully opaque and suppressed ones fully
            // transparent, whatever alpha SystemUI sets.
            main.hook(requireMethod(backgroundBase, "setAlpha", float.class)).intercept(chain -> {
                Object background = chain.getThisObject();
                if (PrioritySectionFrame.isForcedVisibleHostBackground(background)) {
                    return chain.proceed(new Object[]{1f});
                }
                if (PrioritySectionFrame.isSuppressedBackground(background)) {
                    return chain.proceed(new Object[]{0f});
                }
                return chain.proceed();
            });
            // Host backgrounds keep a zero horizontal translation.
            main.hook(requireMethod(backgroundBase, "setTranslationX", float.class)).intercept(chain -> {
                if (PrioritySectionFrame.isForcedVisibleHostBackground(chain.getThisObject())) {
                    return chain.proceed(new Object[]{0f});
                }
                return chain.proceed();
            });
            Class<?> propertiesLayout = loader.loadClass("com.miui.systemui.widget.PropertiesFrameLayout");
            Method setTranslationY = requireMethod(propertiesLayout, "setTranslationY", float.class);
            Method setSuperTranslationY = requireMethod(propertiesLayout, "setSuperTranslationY", float.class);
            Method setScaleX = requireMethod(propertiesLayout, "setScaleX", float.class);
            Method setScaleY = requireMethod(propertiesLayout, "setScaleY", float.class);
            Method setSuperScaleX = requireMethod(propertiesLayout, "setSuperScaleX", float.class);
            Method setSuperScaleY = requireMethod(propertiesLayout, "setSuperScaleY", float.class);
            Method setSuperTranslationZ = requireMethod(propertiesLayout, "setSuperTranslationZ", float.class);
            // For forced-visible host backgrounds these setters are pinned to identity values:
            // zero translation and a scale of 1, both for the plain and the super variants.
            main.hook(setTranslationY).intercept(chain -> {
                if (PrioritySectionFrame.isForcedVisibleHostBackground(chain.getThisObject())) {
                    return chain.proceed(new Object[]{0f});
                }
                return chain.proceed();
            });
            main.hook(setSuperTranslationY).intercept(chain -> {
                if (PrioritySectionFrame.isForcedVisibleHostBackground(chain.getThisObject())) {
                    return chain.proceed(new Object[]{0f});
                }
                return chain.proceed();
            });
            main.hook(setScaleX).intercept(chain -> {
                if (PrioritySectionFrame.isForcedVisibleHostBackground(chain.getThisObject())) {
                    return chain.proceed(new Object[]{1f});
                }
                return chain.proceed();
            });
            main.hook(setScaleY).intercept(chain -> {
                if (PrioritySectionFrame.isForcedVisibleHostBackground(chain.getThisObject())) {
                    return chain.proceed(new Object[]{1f});
                }
                return chain.proceed();
            });
            main.hook(setSuperScaleX).intercept(chain -> {
                if (PrioritySectionFrame.isForcedVisibleHostBackground(chain.getThisObject())) {
                    return chain.proceed(new Object[]{1f});
                }
                return chain.proceed();
            });
            main.hook(setSuperScaleY).intercept(chain -> {
                if (PrioritySectionFrame.isForcedVisibleHostBackground(chain.getThisObject())) {
                    return chain.proceed(new Object[]{1f});
                }
                return chain.proceed();
            });
            // Uses the frame's translation Z for docked views when one is given; otherwise the
            // original value passes through.
            main.hook(setSuperTranslationZ).intercept(chain -> {
                Float translationZ = PrioritySectionFrame.dockedSuperTransZOverrideFor(chain.getThisObject());
                if (translationZ != null) {
                    return chain.proceed(new Object[]{translationZ});
                }
                return chain.proceed();
            });
            try {
                Method stackingOutline = requireMethod(loader.loadClass(NOTIFICATION
                    + "row.ExpandableViewInjector$stackingOutlineProvider$1"),
                    "getOutline", View.class, Outline.class);
                Method rowClipHeight = requireMethod(expandableView, "getClipHeight");
                // After the original outline, a row with a positive override gets a rounded
                // rectangle of that height, and a non-host docked row gets a plain rectangle of
                // its clip height; rows with zero width are left as they are.
                main.hook(stackingOutline).intercept(chain -> {
                    Object result = chain.proceed();
                    View view = (View) chain.getArg(0);
                    Outline outline = (Outline) chain.getArg(1);
                    if (view != null && outline != null) {
                        int width = view.getWidth();
                        if (width <= 0) {
                            return result;
                        }
                        Integer height = PrioritySectionFrame.mergedRowHeightOverrideFor(view);
                        View background = null;
                        if (height != null && height > 0) {
                            float fallbackRadius = view.getResources().getDisplayMetrics().density * 25f;
                            try {
                                // The radius is taken from the row's mBackgroundNormal view when
                                // it can be read, otherwise from the row itself.
                                Field backgroundField = ModuleMain.findField(view.getClass(), "mBackgroundNormal");
                                if (backgroundField != null) {
                                    Object value = backgroundField.get(view);
                                    if (value instanceof View) {
                                        background = (View) value;
                                    }
                                }
                            } catch (Throwable ignored) {
                                // The row itself is used for the radius.
                            }
                            float radius = PrioritySectionFrame.mergedRadiusFor(
                                background != null ? background : view, fallbackRadius);
                            outline.setRoundRect(0, 0, width, height, radius);
                            return result;
                        }
                        // Non-host docked rows get a square-cornered outline limited to their clip
                        // height, and only when that height is positive.
                        if (PrioritySectionFrame.isNonHostDockedRow(view)) {
                            try {
                                int clipHeight = (Integer) rowClipHeight.invoke(view);
                                if (clipHeight > 0) {
                                    outline.setRect(0, 0, width, clipHeight);
                                }
                            } catch (Throwable ignored) {
                                // Keep the original outline.
                            }
                        }
                    }
                    return result;
                });
            } catch (Throwable e) {
                main.log(Log.WARN, TAG, "Failed to hook stackingOutlineProvider for priority merge", e);
            }
            Class<?> row = loader.loadClass(NOTIFICATION + "row.ExpandableNotificationRow");
            Field backgroundNormal = requireField(row, "mBackgroundNormal");
            // After SystemUI updates a row's group background state, the frame's managed state is
            // applied again to the row's normal background.
            main.hook(requireMethod(row, "updateBackgroundForGroupState")).intercept(chain -> {
                Object result = chain.proceed();
                try {
                    Object background = backgroundNormal.get(chain.getThisObject());
                    if (background instanceof View) {
                        PrioritySectionFrame.enforceManagedBackgroundView((View) background);
                    }
                } catch (Throwable ignored) {
                    // Background state is left as SystemUI set it.
                }
                return result;
            });
            try {
                // After a row's view state is applied, managed backgrounds are enforced again, but
                // only while any exist.
                main.hook(requireMethod(loader.loadClass(NOTIFICATION
                    + "row.ExpandableNotificationRow$NotificationViewState"),
                    "applyToView", View.class)).intercept(chain -> {
                        Object result = chain.proceed();
                        if (PrioritySectionFrame.hasManagedBackgrounds()) {
                            Object target = chain.getArg(0);
                            if (target instanceof View) {
                                PrioritySectionFrame.enforceManagedBackgroundsForRow((View) target);
                            }
                        }
                        return result;
                    });
            } catch (Throwable e) {
                main.log(Log.WARN, TAG, "Failed to hook NotificationViewState.applyToView", e);
            }
            // Both background animation end listeners are hooked alike; a failure for one suffix
            // is logged and does not stop the other.
            String[] listenerSuffixes = {"$startBackgroundAnimation$3", "$startBackgroundAnimation$5"};
            for (int i = 0; i < 2; i++) {
                String suffix = listenerSuffixes[i];
                try {
                    Class<?> animationListener = loader.loadClass(NOTIFICATION
                        + "stack.NotificationChildrenContainerInjectorImpl" + suffix);
                    Field summaryBackground = requireField(animationListener, "$summaryBackground");
                    Field firstChildBackground = requireField(animationListener, "$firstChildBackground");
                    main.hook(requireMethod(animationListener, "onAnimationEnd", Animator.class)).intercept(chain -> {
                        Object result = chain.proceed();
                        if (PrioritySectionFrame.hasManagedBackgrounds()) {
                            try {
                                Object listener = chain.getThisObject();
                                Object summary = summaryBackground.get(listener);
                                if (summary instanceof View) {
                                    PrioritySectionFrame.enforceManagedBackgroundView((View) summary);
                                }
                                Object firstChild = firstChildBackground.get(listener);
                                if (firstChild instanceof View) {
                                    PrioritySectionFrame.enforceManagedBackgroundView((View) firstChild);
                                }
                            } catch (Throwable ignored) {
                                // Background state is left as the animation set it.
                            }
                        }
                        return result;
                    });
                } catch (Throwable e) {
                    main.log(Log.WARN, TAG, "Failed to hook group background animation listener " + suffix, e);
                }
            }
        } catch (Throwable e) {
            main.log(Log.WARN, TAG, "Failed to hook group background / clip state for priority merge", e);
        }
        try {
            // Hooks MIUI notification stacking. calculateStackingInfo and the EMPTY stacking info
            // are required, while the other members are looked up with findMethod and findField;
            // the optional hooks are only placed when the members they need were found.
            Class<?> interactor = loader.loadClass(
                "com.miui.systemui.notification.domain.interactor.NotificationStackingInteractor");
            Class<?> viewBase = loader.loadClass("com.miui.systemui.notification.row.ExpandableViewBase");
            Class<?> expandableView = loader.loadClass(NOTIFICATION + "row.ExpandableView");
            Class<?> row = loader.loadClass(NOTIFICATION + "row.ExpandableNotificationRow");
            Class<?> viewInjector = loader.loadClass(NOTIFICATION + "row.ExpandableViewInjector");
            // The static EMPTY stacking info is read once and returned for footers and priority
            // group children.
            Object emptyStackingInfo = requireField(
                loader.loadClass("com.miui.systemui.notification.view.NotificationRowStackingInfo"),
                "EMPTY").get(null);
            Field bigNotificationHeight = ModuleMain.findField(interactor, "miuiBigNotificationHeight");
            Method calculateStackingInfo = requireMethod(interactor, "calculateStackingInfo",
                viewBase, float.class, float.class, boolean.class, float.class);
            Method updateChildStackingInfo = ModuleMain.findMethod(interactor, "updateChildStackingInfo",
                viewBase, float.class, float.class);
            Method updateParentStackingInfo = ModuleMain.findMethod(interactor, "updateParentStackingInfo",
                viewBase, float.class, float.class);
            Method resetGroupChildren = ModuleMain.findMethod(interactor, "resetGroupChildrenStackingInfo", row);
            Method getInjector = ModuleMain.findMethod(expandableView, "getInjector");
            Field isLastNotif = ModuleMain.findField(viewInjector, "isLastNotif");
            Field isLastFocusNotif = ModuleMain.findField(viewInjector, "isLastFocusNotif");
            Method calculateWithTransition = ModuleMain.findMethod(viewInjector, "calculateWithTransition",
                expandableView, float.class, float.class, boolean.class, float.class);
            Method setExtTranslationZ = ModuleMain.findMethod(viewBase, "setExtTranslationZ", float.class);
            Method getViewState = ModuleMain.findMethod(expandableView, "getViewState");
            Field viewStateInjector = getViewState != null
                ? ModuleMain.findField(loader.loadClass(NOTIFICATION + "stack.ViewState"), "mInjector")
                : null;
            Method combineTranslationZ = viewStateInjector != null
                ? ModuleMain.findMethod(viewStateInjector.getType(), "combineFolmeTranslationZ")
                : null;
            Method getChildrenContainer = ModuleMain.findMethod(row, "getChildrenContainer");
            Field containerInjector = getChildrenContainer != null
                ? ModuleMain.findField(loader.loadClass(NOTIFICATION + "stack.NotificationChildrenContainer"),
                    "mInjector")
                : null;
            Field iconArea = containerInjector != null
                ? ModuleMain.findField(containerInjector.getType(), "iconArea") : null;
            Field groupHeader = containerInjector != null
                ? ModuleMain.findField(containerInjector.getType(), "mMiuiGroupHeader") : null;
            Method setStackingDistance = groupHeader != null
                ? ModuleMain.findMethod(groupHeader.getType(), "setStackingDistance", float.class) : null;
            Method setSuperTranslationY = groupHeader != null
                ? ModuleMain.findMethod(groupHeader.getType(), "setSuperTranslationY", float.class) : null;
            Method setSuperScaleX = groupHeader != null
                ? ModuleMain.findMethod(groupHeader.getType(), "setSuperScaleX", float.class) : null;
            Method setSuperScaleY = groupHeader != null
                ? ModuleMain.findMethod(groupHeader.getType(), "setSuperScaleY", float.class) : null;
            Method setSuperAlpha = groupHeader != null
                ? ModuleMain.findMethod(groupHeader.getType(), "setSuperAlpha", float.class) : null;
            if (updateChildStackingInfo != null) {
                main.hook(updateChildStackingInfo).intercept(chain -> dockChildStacking(setExtTranslationZ,
                    getViewState, viewStateInjector, combineTranslationZ, emptyStackingInfo, chain));
            }
            if (updateParentStackingInfo != null && getInjector != null && calculateWithTransition != null) {
                main.hook(updateParentStackingInfo).intercept(chain -> unifyParentStacking(resetGroupChildren,
                    getChildrenContainer, containerInjector, iconArea, groupHeader, setStackingDistance,
                    setSuperTranslationY, setSuperScaleX, setSuperScaleY, setSuperAlpha, getInjector,
                    isLastNotif, isLastFocusNotif, calculateWithTransition, chain));
            }
            // Reads the interactor's big notification height, or 0 when it cannot be read, then
            // checks each active frame. The first frame that marks the view as its footer or as a
            // priority group child gives empty stacking; otherwise a positive footer reserve
            // extends argument 2, or a positive lockscreen offset lowers argument 1. For example,
            // an extent of 300 with a reserve of 40 proceeds with 340.
            main.hook(calculateStackingInfo).intercept(chain -> {
                int bigHeight = 0;
                Object view = chain.getArg(0);
                if (view != null) {
                    if (bigNotificationHeight != null) {
                        try {
                            bigHeight = bigNotificationHeight.getInt(chain.getThisObject());
                        } catch (Throwable ignored) {
                            // Treated as no big notification.
                        }
                    }
                    for (PrioritySectionFrame frame : activeFrames.values()) {
                        if (frame == null) {
                            continue;
                        }
                        if (frame.isFooter(view) || frame.isChildOfPriorityGroup(view)) {
                            return emptyStackingInfo;
                        }
                        Float extent = (Float) chain.getArg(2);
                        float extentValue = extent;
                        float reserve = frame.footerHeightReserveForDockedTail(view, extentValue, bigHeight);
                        if (reserve > 0f) {
                            return chain.proceed(new Object[]{view, chain.getArg(1), extentValue + reserve,
                                chain.getArg(3), chain.getArg(4)});
                        }
                        float offset = frame.lockscreenStackingOffsetFor(view);
                        if (offset > 0f) {
                            return chain.proceed(new Object[]{view, ((Float) chain.getArg(1)) - offset, extent,
                                chain.getArg(3), chain.getArg(4)});
                        }
                    }
                }
                return chain.proceed();
            });
        } catch (Throwable e) {
            main.log(Log.WARN, TAG, "Failed to hook NotificationStackingInteractor for priority footer", e);
        }
    }

    /** Rows inside a priority group get no stacking of their own; only their translation Z is kept. */
    Object dockChildStacking(Method setExtTranslationZ, Method getViewState, Field viewStateInjector,
                                     Method combineTranslationZ, Object emptyStackingInfo,
                                     XposedInterface.Chain chain) throws Throwable {
        // Views that belong to no priority group fall through to the original stacking.
        Object view = chain.getArg(0);
        if (view != null) {
            for (PrioritySectionFrame frame : activeFrames.values()) {
                if (frame != null && frame.isChildOfPriorityGroup(view)) {
                    if (setExtTranslationZ != null) {
                        float translationZ = 0f;
                        // The translation Z is the view state's combined value when every member
                        // is present and the call returns a Float; otherwise it is 0.
                        if (getViewState != null && viewStateInjector != null && combineTranslationZ != null) {
                            try {
                                Object viewState = getViewState.invoke(view);
                                Object injector = viewState != null ? viewStateInjector.get(viewState) : null;
                                if (injector != null) {
                                    Object combined = combineTranslationZ.invoke(injector);
                                    if (combined instanceof Float) {
                                        translationZ = (Float) combined;
                                    }
                                }
                            } catch (Throwable ignored) {
                                // Falls back to zero.
                            }
                        }
                        try {
                            setExtTranslationZ.invoke(view, translationZ);
                        } catch (Throwable ignored) {
                            // Translation Z stays as it was.
                        }
                    }
                    // The empty stacking info is returned even when the translation Z could not be
                    // set.
                    return emptyStackingInfo;
                }
            }
        }
        return chain.proceed();
    }

    /** Resets the group header of a unified priority group and stacks the row as a single card. */
    Object unifyParentStacking(Method resetGroupChildren, Method getChildrenContainer,
                                       Field containerInjector, Field iconArea, Field groupHeader,
                                       Method setStackingDistance, Method setSuperTranslationY,
                                       Method setSuperScaleX, Method setSuperScaleY, Method setSuperAlpha,
                                       Method getInjector, Field isLastNotif, Field isLastFocusNotif,
                                       Method calculateWithTransition, XposedInterface.Chain chain)
            throws Throwable {
        // Only views that some active frame wants unified skip the original; all others proceed
        // unchanged.
        Object target = chain.getArg(0);
        if (target instanceof View view) {
            boolean unified = false;
            for (PrioritySectionFrame frame : activeFrames.values()) {
                if (frame != null && frame.shouldUnifyGroupStacking(view)) {
                    unified = true;
                    break;
                }
            }
            if (!unified) {
                return chain.proceed();
            }
            try {
                if (resetGroupChildren != null) {
                    // The reset is invoked with a null receiver, so it runs as a static method on
                    // the row.
                    resetGroupChildren.invoke(null, view);
                }
                if (getChildrenContainer != null && containerInjector != null) {
                    Object container = getChildrenContainer.invoke(view);
                    Object injector = container != null ? containerInjector.get(container) : null;
                    if (injector != null) {
                        // Clears the group icon area's translation, scale and clip bounds so that
                        // no stacking transform is left on it.
                        if (iconArea != null) {
                            Object icons = iconArea.get(injector);
                            if (icons instanceof View iconView) {
                                iconView.setTranslationX(0f);
                                iconView.setTranslationY(0f);
                                iconView.setScaleX(1f);
                                iconView.setScaleY(1f);
                                iconView.setClipBounds(null);
                            }
                        }
                        // The header's stacking distance is zeroed and its super translation,
                        // scale and alpha are set from its current values, so the group header
                        // keeps its present look.
                        if (groupHeader != null) {
                            Object headerObject = groupHeader.get(injector);
                            if (headerObject instanceof View headerView) {
                                if (setStackingDistance != null) {
                                    setStackingDistance.invoke(headerView, 0f);
                                }
                                if (setSuperTranslationY != null) {
                                    setSuperTranslationY.invoke(headerView, headerView.getTranslationY());
                                }
                                if (setSuperScaleX != null) {
                                    setSuperScaleX.invoke(headerView, headerView.getScaleX());
                                }
                                if (setSuperScaleY != null) {
                                    setSuperScaleY.invoke(headerView, headerView.getScaleY());
                                }
                                if (setSuperAlpha != null) {
                                    setSuperAlpha.invoke(headerView, headerView.getAlpha());
                                }
                            }
                        }
                    }
                }
                // The row counts as last when either injector flag is set, and is then stacked as
                // one card through calculateWithTransition with the original offsets and the
                // view's pivot Y.
                Object injector = getInjector.invoke(view);
                if (injector != null) {
                    boolean last = isLastNotif != null && isLastNotif.getBoolean(injector)
                        || isLastFocusNotif != null && isLastFocusNotif.getBoolean(injector);
                    Float first = (Float) chain.getArg(1);
                    // Unboxing here throws on a null argument, and the catch below turns that into
                    // the original stacking.
                    first.floatValue();
                    Float second = (Float) chain.getArg(2);
                    second.floatValue();
                    return calculateWithTransition.invoke(injector, view, first, second, last, view.getPivotY());
                }
            } catch (Throwable ignored) {
                // Falls back to the original stacking.
            }
        }
        return chain.proceed();
    }

    /**
     * Returns the cached presentation for a root controller or builds one. The header is inflated
     * from SystemUI's section header layout, stripped of padding, minimum height and margins so
     * that the footer view alone sets its size, and wrapped in a PrioritySectionFrame. Its attach
     * listener registers the frame under the stack, and a proxy controller lets the pipeline place
     * it like a section header.
     */
    private PriorityPresentation headerFor(Object root) throws Exception {
        PriorityPresentation existing = headers.get(root);
        if (existing != null) return existing;
        Context context = ((View) getView.invoke(root)).getContext();
        GlowStyle.initInSystemUi(context);
        int layout = context.getResources().getIdentifier(
            "status_bar_notification_section_header", "layout", "com.android.systemui");
        ViewGroup header = (ViewGroup) LayoutInflater.from(context).inflate(layout, null, false);
        ViewGroup contents = (ViewGroup) headerContents.get(header);
        // Padding and minimum heights are zeroed on both levels, so the footer's fixed height
        // decides the header's height.
        header.setPadding(0, 0, 0, 0);
        header.setMinimumHeight(0);
        header.setClipChildren(false);
        header.setClipToPadding(false);
        contents.setPadding(0, 0, 0, 0);
        contents.setMinimumHeight(0);
        if (contents.getLayoutParams() instanceof ViewGroup.MarginLayoutParams margins) {
            margins.setMargins(0, 0, 0, 0);
            margins.width = ViewGroup.LayoutParams.MATCH_PARENT;
            margins.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        }
        contents.setClipChildren(false);
        contents.setClipToPadding(false);
        contents.removeAllViews();
        PriorityFooterView footer = new PriorityFooterView(context);
        contents.addView(footer, new ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT));
        header.setLayoutParams(new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        header.setClickable(false);
        header.setFocusable(false);
        setHeaderVisible.invoke(header, true, false);
        PrioritySectionFrame frame = new PrioritySectionFrame(header, contents, footer,
            getClipHeight, getClipTopAmount, getTopOverlap, getSuperAlpha,
            getSuperTransitionAlpha, getIsExpanded);
        // The header's parent at attach time becomes the frame's stack and the key in
        // activeFrames; on detach the frame reports which stack it left.
        header.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View attached) {
                ViewParent parent = attached.getParent();
                if (parent instanceof ViewGroup group) {
                    frame.attach(group);
                    activeFrames.put(group, frame);
                }
            }

            @Override
            public void onViewDetachedFromWindow(View detached) {
                ViewGroup old = frame.detach();
                // Two-argument remove deletes the entry only if it still maps to this frame, so a
                // newer frame registered for the same stack stays.
                activeFrames.remove(old, frame);
            }
        });
        // Only height changes notify SystemUI, tagged with LABEL; same-height relayouts pass
        // silently.
        header.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, ob) -> {
            int height = b - t;
            int oldHeight = ob - ot;
            if (height == oldHeight) return;
            try {
                notifyHeaderHeightChanged.invoke(v, LABEL, false);
            } catch (ReflectiveOperationException e) {
                Log.w(TAG, "Failed to update priority section footer height", e);
            }
        });
        // Proxy NodeController for the footer: it reports LABEL, hands out the header, has no
        // children, shows its content when added, uses identity for equals and hashCode, refuses
        // animation keeping, and returns null from any other method.
        Object controller = Proxy.newProxyInstance(
            nodeControllerType.getClassLoader(), new Class<?>[]{nodeControllerType},
            (p, m, a) -> switch (m.getName()) {
                case "getNodeLabel", "toString" -> LABEL;
                case "getView" -> header;
                case "getChildCount" -> 0;
                case "onViewAdded" -> setContentVisible.invoke(header, true, false, null);
                case "equals" -> p == a[0];
                case "hashCode" -> System.identityHashCode(p);
                case "offerToKeepInParentForAnimation",
                    "removeFromParentIfKeptForAnimation" -> false;
                default -> null;
            });
        PriorityPresentation created = new PriorityPresentation(controller, header, frame);
        headers.put(root, created);
        return created;
    }

    /**
     * Converts dp to whole pixels; for example 12dp at density 2.75 gives 33.
     */
    private static int dp(Context context, int value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    /**
     * Turns a missing field into NoSuchFieldException naming the class and field, so the
     * constructor and the hook setups fail with a clear message.
     */
    static Field requireField(Class<?> type, String name) throws NoSuchFieldException {
        Field field = ModuleMain.findField(type, name);
        if (field == null) {
            throw new NoSuchFieldException(type.getName() + "." + name);
        }
        return field;
    }

    /**
     * Same as requireField, for methods looked up with their parameter types.
     */
    static Method requireMethod(Class<?> type, String name, Class<?>... parameterTypes)
            throws NoSuchMethodException {
        Method method = ModuleMain.findMethod(type, name, parameterTypes);
        if (method == null) {
            throw new NoSuchMethodException(type.getName() + "." + name);
        }
        return method;
    }

    /**
     * Everything a footer needs across renders: its proxy controller, the header view and the
     * frame that draws the merged card.
     */
    private record PriorityPresentation(Object controller, View header, PrioritySectionFrame frame) {
    }

    /**
     * Pill state kept per root controller; both fields are set once in createReducePill.
     */
    private static final class ReducePill {
        Object controller;
        ReduceLockPillView view;
    }

    /** Small "Reduce Interruptions" label with a monochrome logo mark. */
    static final class ReduceLockPillView extends View implements ViewTreeObserver.OnPreDrawListener {
        /**
         * Header whose parent chain places the pill; null for a cover copy, which disables that
         * copy's pre-draw placement.
         */
        private final View header;
        private final String label;
        private final float logoSize;
        private final float iconTextGap;
        private final float padTop;
        private final float padBottom;
        private final Paint logoPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path logoPath = new Path();
        private final int[] location = new int[2];
        /**
         * Floating copy placed above the media header and the media header view found last, both
         * cleared when this view detaches.
         */
        private ReduceLockPillView coverLabel;
        private View mediaHeader;

        ReduceLockPillView(Context context, View header) {
            super(context);
            this.header = header;
            float d = context.getResources().getDisplayMetrics().density;
            String language = context.getResources().getConfiguration().getLocales().get(0).getLanguage();
            // The language code zh selects the escaped label; every other language gets the
            // English one.
            label = "zh".equals(language) ? "\u51cf\u5c11\u5e72\u6270" : "Reduce Interruptions";
            logoSize = 15.5f * d;
            iconTextGap = 5.5f * d;
            padTop = 5f * d;
            padBottom = 8f * d;
            // Weight 500 at 14sp, with a soft shadow; the logo is drawn in the text colour.
            textPaint.setTypeface(Typeface.create(Typeface.DEFAULT, 500, false));
            textPaint.setTextSize(TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_SP, 14f, context.getResources().getDisplayMetrics()));
            textPaint.setLetterSpacing(0.01f);
            textPaint.setColor(0xF2FFFFFF);
            textPaint.setShadowLayer(1.6f * d, 0f, 0.6f * d, 0x50000000);
            logoPaint.setColor(textPaint.getColor());
            setClickable(false);
            setFocusable(false);
            setContentDescription(label);
        }

        @Override
        protected void onAttachedToWindow() {
            super.onAttachedToWindow();
            // Only a pill with a header listens for pre-draw; the cover copy is created without
            // one.
            if (header != null) getViewTreeObserver().addOnPreDrawListener(this);
        }

        @Override
        protected void onDetachedFromWindow() {
            if (header != null) getViewTreeObserver().removeOnPreDrawListener(this);
            removeCoverLabel();
            mediaHeader = null;
            super.onDetachedFromWindow();
        }

        /**
         * Before each draw, decides whether a cover copy should float above a visible media
         * header. If the module is absent, the pill is hidden, the parent chain is missing, or the
         * media header is missing, hidden, transparent or empty, the copy is removed and this view
         * is shown again. Always returns true so drawing goes on.
         */
        @Override
        public boolean onPreDraw() {
            if (!HyperMusicCoverDate.isModuleLoaded()
                    || !SystemUiReduceInterruptions.lockPillShowing()) {
                removeCoverLabel();
                return true;
            }
            ViewParent parent = header.getParent();
            if (!(parent instanceof ViewGroup notificationHeader)) {
                removeCoverLabel();
                return true;
            }
            parent = notificationHeader.getParent();
            if (!(parent instanceof ViewGroup root)) {
                removeCoverLabel();
                return true;
            }
            // The media header is searched only when none is cached or it moved to another parent;
            // its class name is matched by suffix.
            if (mediaHeader == null || mediaHeader.getParent() != notificationHeader) {
                mediaHeader = null;
                for (int i = 0; i < notificationHeader.getChildCount(); i++) {
                    View child = notificationHeader.getChildAt(i);
                    if (child.getClass().getName().endsWith(".MiuiMediaHeaderView")) {
                        mediaHeader = child;
                        break;
                    }
                }
            }
            if (mediaHeader == null || !mediaHeader.isShown() || mediaHeader.getAlpha() <= 0f
                    || mediaHeader.getHeight() <= 0 || notificationHeader.getAlpha() <= 0f
                    || getWidth() <= 0) {
                removeCoverLabel();
                return true;
            }
            // A new copy is added to the grandparent root at this pill's current size whenever
            // none exists or it sits under a different root.
            if (coverLabel == null || coverLabel.getParent() != root) {
                removeCoverLabel();
                coverLabel = new ReduceLockPillView(getContext(), null);
                coverLabel.setOnClickListener(v ->
                    SystemUiReduceInterruptions.requestLockReveal());
                root.addView(coverLabel, getWidth(), getHeight());
            }
            // Centres the copy over the media header and puts it 12dp above it, converting from
            // screen to root coordinates. For example, a media header at screen (100, 800) that is
            // 600 wide, a 200 by 60 pill and 36 pixels for 12dp give target (300, 704); with the
            // root at (0, 50) the copy lands at (300, 654).
            mediaHeader.getLocationOnScreen(location);
            int targetX = location[0] + (mediaHeader.getWidth() - getWidth()) / 2;
            int targetY = location[1] - dp(getContext(), 12) - getHeight();
            root.getLocationOnScreen(location);
            coverLabel.setX(targetX - location[0]);
            coverLabel.setY(targetY - location[1]);
            // The copy fades with both the media header and its container, and takes clicks only
            // when this pill does.
            coverLabel.setAlpha(mediaHeader.getAlpha() * notificationHeader.getAlpha());
            coverLabel.setClickable(isClickable());
            // INVISIBLE keeps this pill's layout space while the copy is showing.
            setVisibility(INVISIBLE);
            return true;
        }

        /**
         * Removes the copy from whatever parent holds it and makes this pill visible again; safe
         * to call when there is no copy.
         */
        private void removeCoverLabel() {
            if (coverLabel != null) {
                ViewParent parent = coverLabel.getParent();
                if (parent instanceof ViewGroup group) group.removeView(coverLabel);
            }
            coverLabel = null;
            if (getVisibility() != VISIBLE) setVisibility(VISIBLE);
        }

        /**
         * Width is padding plus logo, gap and measured label; height is padding plus the vertical
         * insets around the taller of the logo and the text line.
         */
        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            Paint.FontMetrics metrics = textPaint.getFontMetrics();
            float textHeight = metrics.descent - metrics.ascent;
            float width = getPaddingLeft() + logoSize + iconTextGap
                + textPaint.measureText(label) + getPaddingRight();
            float height = getPaddingTop() + padTop
                + Math.max(logoSize, textHeight) + padBottom + getPaddingBottom();
            setMeasuredDimension(resolveSize(Math.round(width), widthMeasureSpec),
                resolveSize(Math.round(height), heightMeasureSpec));
        }

        /**
         * Content is centred between the inset top and bottom. The baseline is derived from the
         * font metrics, so the text box is centred on the same line as the logo.
         */
        @Override
        protected void onDraw(Canvas canvas) {
            Paint.FontMetrics metrics = textPaint.getFontMetrics();
            float contentTop = getPaddingTop() + padTop;
            float contentBottom = getHeight() - getPaddingBottom() - padBottom;
            float centerY = (contentTop + contentBottom) * 0.5f;
            float x = getPaddingLeft();
            float textY = centerY - (metrics.ascent + metrics.descent) * 0.5f;
            ReduceInterruptions.drawAppleIntelMono(canvas, x, centerY - logoSize * 0.5f,
                logoSize, logoPaint, 1.78f, logoPath);
            canvas.drawText(label, x + logoSize + iconTextGap, textY, textPaint);
        }
    }

    /**
     * Footer drawn under the priority rows: a thin divider along the top, then the logo and a
     * label, inset within the card's horizontal span and mirrored for right-to-left layouts, with
     * an optional shimmer glint on the logo.
     */
    static final class PriorityFooterView extends View {
        private static final float FOOTER_HEIGHT_DP = 40f;
        private static final float CONTENT_INSET_DP = 16f;
        private static final float ICON_SIZE_DP = 15.8f;
        private static final float ICON_TEXT_GAP_DP = 6.5f;
        private final Paint dividerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint iconPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint iconGlintPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path iconPath = new Path();
        private final float footerHeightPx;
        private final float contentInsetPx;
        private final float iconSizePx;
        private final float iconTextGapPx;
        private final String label;
        private final float density;
        private boolean darkAppearance = true;
        private boolean xiaoAiStyle = GlowStyle.isXiaoAi();
        /**
         * NaN until the frame supplies a span; onDraw then uses the full view width.
         */
        private float cardLocalLeft = Float.NaN;
        private float cardLocalRight = Float.NaN;
        private float shimmerBoost;

        PriorityFooterView(Context context) {
            super(context);
            density = context.getResources().getDisplayMetrics().density;
            String language = context.getResources().getConfiguration().getLocales().get(0).getLanguage();
            label = "zh".equals(language) ? "\u91cd\u8981\u901a\u77e5" : "Priority Notifications";
            footerHeightPx = FOOTER_HEIGHT_DP * density;
            contentInsetPx = CONTENT_INSET_DP * density;
            iconSizePx = ICON_SIZE_DP * density;
            iconTextGapPx = ICON_TEXT_GAP_DP * density;
            dividerPaint.setStyle(Paint.Style.STROKE);
            dividerPaint.setStrokeCap(Paint.Cap.BUTT);
            dividerPaint.setStrokeWidth(Math.max(1f, 0.7f * density));
            textPaint.setTypeface(Typeface.create(Typeface.DEFAULT, 500, false));
            textPaint.setTextSize(TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_SP, 13.2f, context.getResources().getDisplayMetrics()));
            textPaint.setLetterSpacing(0.01f);
            setContentDescription(label);
            setAccessibilityHeading(true);
            setClickable(false);
            setFocusable(false);
            applyInkStyle();
        }

        /**
         * Ignores changes below half a pixel; because comparisons with NaN are false, the first
         * real span is always applied.
         */
        void setCardHorizontalSpan(float left, float right) {
            if (Math.abs(cardLocalLeft - left) < 0.5f
                    && Math.abs(cardLocalRight - right) < 0.5f) return;
            cardLocalLeft = left;
            cardLocalRight = right;
            invalidate();
        }

        void setDarkAppearance(boolean darkAppearance) {
            if (this.darkAppearance == darkAppearance) return;
            this.darkAppearance = darkAppearance;
            applyInkStyle();
            invalidate();
        }

        void setXiaoAiStyle(boolean xiaoAiStyle) {
            if (this.xiaoAiStyle == xiaoAiStyle) return;
            this.xiaoAiStyle = xiaoAiStyle;
            invalidate();
        }

        /**
         * Only the boost affects drawing, and a redraw happens only when it changes.
         */
        void setShimmer(float position, float boost) {
            if (shimmerBoost == boost) return;
            shimmerBoost = boost;
            invalidate();
        }

        /**
         * Dark appearance uses translucent light ink and light appearance translucent dark ink;
         * called on construction and whenever the appearance flips.
         */
        private void applyInkStyle() {
            if (darkAppearance) {
                dividerPaint.setColor(0x36FFFFFF);
                iconPaint.setColor(0xDCFFFFFF);
                textPaint.setColor(0xDCFFFFFF);
            } else {
                dividerPaint.setColor(0x1E000000);
                iconPaint.setColor(0xA6000000);
                textPaint.setColor(0xA6000000);
            }
        }

        /**
         * The natural width is used only for an UNSPECIFIED width spec, otherwise the offered
         * size; the height is fixed at the footer height.
         */
        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width = View.MeasureSpec.getMode(widthMeasureSpec) == View.MeasureSpec.UNSPECIFIED
                ? Math.round(2f * contentInsetPx + iconSizePx + iconTextGapPx + textPaint.measureText(label))
                : View.MeasureSpec.getSize(widthMeasureSpec);
            int height = Math.round(footerHeightPx);
            setMeasuredDimension(resolveSize(width, widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
        }

        /**
         * Skips drawing until the view has a size. The divider spans the card minus the insets on
         * both sides, and the icon and label are centred between the divider and the bottom.
         */
        @Override
        protected void onDraw(Canvas canvas) {
            float viewWidth = getWidth();
            float height = getHeight();
            if (viewWidth <= 0f || height <= 0f) return;
            float cardLeft = Float.isNaN(cardLocalLeft) ? 0f : cardLocalLeft;
            float cardRight = Float.isNaN(cardLocalRight) ? viewWidth : cardLocalRight;
            // A span too narrow for both insets plus the icon falls back to the full width; at
            // density 3 the minimum is 48 + 48 + 47.4 = 143.4 pixels.
            if (cardRight - cardLeft < 2f * contentInsetPx + iconSizePx) {
                cardLeft = 0f;
                cardRight = viewWidth;
            }
            float left = cardLeft + contentInsetPx;
            float right = cardRight - contentInsetPx;
            // The divider sits at half a dp from the top, never less than half a pixel.
            float dividerY = Math.max(0.5f, 0.5f * density);
            canvas.drawLine(left, dividerY, right, dividerY, dividerPaint);

            boolean rtl = getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
            float contentTop = dividerY;
            float contentBottom = height;
            float centerY = (contentTop + contentBottom) * 0.5f - 0.5f * density;
            // In right-to-left layouts the icon sits at the right edge and the label ends just
            // before it.
            float labelX = rtl
                ? right - iconSizePx - iconTextGapPx - textPaint.measureText(label)
                : left + iconSizePx + iconTextGapPx;
            float textY = centerY - (textPaint.ascent() + textPaint.descent()) * 0.5f;

            float iconX = rtl ? right - iconSizePx : left;
            float iconY = centerY - iconSizePx * 0.5f;
            ReduceInterruptions.drawAppleIntelMono(canvas, iconX, iconY,
                iconSizePx, iconPaint, 1.85f, iconPath);
            // The glint and rim are drawn only for a noticeable boost. The glint colour is picked
            // by style and appearance, and both overlays take their alpha from the boost.
            if (shimmerBoost > 0.01f) {
                int colored = xiaoAiStyle
                    ? (darkAppearance ? 0xFFFFB28A : 0xFFE53882)
                    : (darkAppearance ? 0xFF8BEAFF : 0xFF3D8BFF);
                // Alpha is the boost times a per-appearance factor, capped at 255 and shifted into
                // the top byte; for a boost of 0.5 in dark appearance the glint gets 70 and the
                // rim 55.
                iconGlintPaint.setColor((Math.min(255, Math.round(shimmerBoost
                    * (darkAppearance ? 140f : 115f))) << 24) | (colored & 0x00FFFFFF));
                ReduceInterruptions.drawAppleIntelMono(canvas, iconX, iconY,
                    iconSizePx, iconGlintPaint, 2.05f, iconPath);
                int rim = Math.min(255, Math.round(shimmerBoost
                    * (darkAppearance ? 110f : 60f)));
                if (rim > 0) {
                    iconGlintPaint.setColor(Color.argb(rim, 0xFF, 0xFF, 0xFF));
                    ReduceInterruptions.drawAppleIntelMono(canvas, iconX, iconY,
                        iconSizePx, iconGlintPaint, 1.55f, iconPath);
                }
            }
            canvas.drawText(label, labelX, textY, textPaint);
        }
    }
}
