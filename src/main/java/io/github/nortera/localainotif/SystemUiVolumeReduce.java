/*
 * Adds a "reduce interruptions" button column to the system volume panel's ringer row, beside the
 * do-not-disturb column, by hooking SystemUI plugin loading and LayoutInflater.inflate through
 * ModuleMain's hook API. Once a plugin class loader is seen, installPluginHooks hooks the ringer
 * layout, button helper, timer item, panel measuring, animators and DND notices for that loader.
 * tryAttach then builds a Binding per inflated ringer layout, reusing the plugin's own helper and
 * timer classes for the new column, and every hook finds that Binding through the weak bindings
 * map. The volatile reduce state is written only by applyReduceState and read by every hook.
 * Button presses never change it directly; they broadcast a mode request and wait for
 * applyReduceState.
 */
package io.github.nortera.localainotif;

import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.function.Consumer;

import org.xmlpull.v1.XmlPullParser;

final class SystemUiVolumeReduce {
    private static final String TAG = "LocalAi.VolumeReduce";
    private static final String VOLUME =
            "com.android.systemui.miui.volume.";
    private static final String PLUGIN_PACKAGE = "miui.systemui.plugin";
    private static final String RINGER_LAYOUT = VOLUME + "MiuiRingerModeLayout";
    /**
     * Fixed resource ids resolved against the plugin's resources; findViewById with them returns
     * null when the inflated layout lacks the view, and RID_COLUMN_LAYOUT is inflated as a layout
     * rather than looked up as a view.
     */
    private static final int RID_RINGER_LAYOUT_ROOT = 0x7f0a0330;
    private static final int RID_BUTTON_ROW = 0x7f0a0329;
    private static final int RID_HOST_FRAME = 0x7f0a032a;
    private static final int RID_DIVIDER = 0x7f0a032f;
    private static final int RID_DND_COLUMN = 0x7f0a0188;
    private static final int RID_COLUMN_LAYOUT = 0x7f0d0126;
    private static final int RID_RINGER_COLUMN = 0x7f0a045c;
    private static final int RID_TIMER_LAYOUT = 0x7f0a052a;
    private static final int RID_TIMER_SEEKBAR = 0x7f0a052b;
    /**
     * Alpha applied to the DND column while reduce mode is on; updateButtonsAndTimer restores 1.0
     * when it is off.
     */
    private static final float MOON_DIM_ALPHA = 0.4f;
    /**
     * Length of the window during which "DND off" notices are hidden; for example,
     * applyReduceState(false, 0, true) at elapsedRealtime 10000 hides them until 11500.
     */
    private static final long DND_EXIT_NOTICE_WINDOW_MS = 1500L;
    /**
     * Keys are ringer layout views held weakly. Each value is also weak because Binding.layout
     * points back at its key, and a strong value would keep that key reachable so the entry would
     * never be dropped.
     */
    private static final WeakHashMap<Object, WeakReference<Binding>> bindings =
            new WeakHashMap<>();
    /**
     * Holds only the TimerItem instances created for added columns, so the TimerItem hooks divert
     * these and leave the plugin's own timers alone.
     */
    private static final Set<Object> reduceTimers = Collections.newSetFromMap(
            new WeakHashMap<>());
    /**
     * Holds the DND column helpers whose drawn state is masked by the updateState hook.
     */
    private static final Set<Object> moonHelpers = Collections.newSetFromMap(
            new WeakHashMap<>());
    /**
     * Set on the measuring thread while getExpandedStates or updateExpandBgSize runs, so the
     * nested getHeight hook knows which panel is being measured.
     */
    private static final ThreadLocal<Binding> measuringPanel = new ThreadLocal<>();
    /**
     * The loader whose hooks are fully installed; tryAttach only runs for layouts from this
     * loader.
     */
    private static volatile ClassLoader hookedLoader;
    private static volatile boolean reduceActive;
    /**
     * Wall-clock end of reduce mode in milliseconds, compared with System.currentTimeMillis.
     */
    private static volatile long reduceDeadline;
    /**
     * elapsedRealtime limit for hiding "DND off" notices; 0 means no window is open.
     */
    private static volatile long suppressDndExitUntil;

    static void install(ModuleMain owner, ClassLoader systemUiLoader,
                        Consumer<Context> onHostContext) {
        try {
            Class<?> pluginFactory = systemUiLoader.loadClass(
                    "com.android.systemui.shared.plugins.PluginInstance$PluginFactory");
            // The hostContext field is checked for null below, so if it is missing only the
            // onHostContext callback is skipped.
            var hostContext = ModuleMain.findField(pluginFactory, "hostContext");
            var createPluginContext = pluginFactory.getDeclaredMethod("createPluginContext");
            owner.hook(createPluginContext).intercept(chain -> {
                // The original call runs first so the plugin context exists; its class loader is
                // the only one that can load the plugin's volume classes.
                Object result = chain.proceed();
                if (result instanceof Context pluginContext
                        && PLUGIN_PACKAGE.equals(pluginContext.getPackageName())) {
                    // Repeated plugin contexts from the same loader return early inside
                    // installPluginHooks.
                    installPluginHooks(owner, pluginContext.getClassLoader());
                    if (hostContext != null) {
                        onHostContext.accept((Context) hostContext.get(
                                chain.getThisObject()));
                    }
                }
                return result;
            });
        } catch (ReflectiveOperationException | RuntimeException exception) {
            Log.w(TAG, "Volume plugin loader hook unavailable", exception);
        }
        try {
            var inflate = LayoutInflater.class.getMethod(
                    "inflate", XmlPullParser.class, ViewGroup.class, boolean.class);
            owner.hook(inflate).intercept(chain -> {
                Object result = chain.proceed();
                // Only roots whose class lies in the volume package are searched, which keeps the
                // per-inflate cost low for every other layout.
                if (result instanceof View root
                        && root.getClass().getName().startsWith(VOLUME)) {
                    View ringerRoot = root.findViewById(RID_RINGER_LAYOUT_ROOT);
                    if (ringerRoot != null) {
                        ClassLoader loader = ringerRoot.getClass().getClassLoader();
                        installPluginHooks(owner, loader);
                        // Attaching is skipped unless hooks succeeded for this exact loader;
                        // otherwise the added column would have no hooks to keep it in sync.
                        if (hookedLoader == loader) {
                            tryAttach(ringerRoot);
                        }
                    }
                }
                return result;
            });
        } catch (ReflectiveOperationException | RuntimeException exception) {
            Log.e(TAG, "Volume layout hook unavailable", exception);
        }
    }

    /**
     * stateChanged is computed before the fields are written. suppressDndExit opens a fresh notice
     * window, turning reduce on closes it, and turning reduce off without suppressDndExit leaves
     * any open window as it is.
     */
    static void applyReduceState(boolean active, long deadline,
                                 boolean suppressDndExit) {
        boolean stateChanged = active != reduceActive || deadline != reduceDeadline;
        if (suppressDndExit) {
            suppressDndExitUntil = SystemClock.elapsedRealtime()
                    + DND_EXIT_NOTICE_WINDOW_MS;
        } else if (active) {
            suppressDndExitUntil = 0L;
        }
        reduceDeadline = deadline;
        reduceActive = active;
        if (stateChanged) {
            // A snapshot of the values is iterated, so weak entries cleared or bindings added
            // during the updates do not disturb the loop; bindings that have been collected are
            // skipped.
            for (var reference : new ArrayList<>(bindings.values())) {
                Binding binding = reference.get();
                if (binding != null) updateButtonsAndTimer(binding);
            }
        }
    }

    /**
     * Synchronized because the plugin-context hook and the inflate hook can both arrive here.
     * hookedLoader is assigned only after every hook is placed, so any failure leaves it unchanged
     * and tryAttach stays off for that loader.
     */
    private static synchronized void installPluginHooks(
            ModuleMain owner, ClassLoader loader) {
        if (hookedLoader == loader) return;
        try {
            Class<?> layout = loader.loadClass(RINGER_LAYOUT);
            Class<?> timerItem = loader.loadClass(VOLUME + "TimerItem");
            Class<?> helper = loader.loadClass(RINGER_LAYOUT + "$RingerButtonHelper");
            Method setTimer = ModuleMain.findMethod(
                    loader.loadClass(VOLUME + "Util"), "setLastTotalCountDownTime",
                    Context.class, int.class, boolean.class);
            Method scheduleTimerUpdate = ModuleMain.findMethod(
                    timerItem, "scheduleTimerUpdateH", boolean.class);
            Field timerContext = ModuleMain.findField(timerItem, "mContext");
            Field helperState = ModuleMain.findField(helper, "mState");

            owner.hook(ModuleMain.findMethod(
                    layout, "updateExpandedH", boolean.class, boolean.class))
                    .intercept(chain -> {
                        // After the original expand or collapse, the added column follows the new
                        // state without animation.
                        Object result = chain.proceed();
                        Binding binding = bindingFor(chain.getThisObject());
                        if (binding != null) {
                            applyExpanded(binding, (Boolean) chain.getArg(0), false);
                        }
                        return result;
                    });
            owner.hook(ModuleMain.findMethod(
                    layout, "setNeedShowDialog", boolean.class)).intercept(chain -> {
                // The dialog flag is forwarded to the column's own timer, then the expanded state
                // is reapplied with animation.
                Object result = chain.proceed();
                Binding binding = bindingFor(chain.getThisObject());
                if (binding != null) {
                    invoke(binding.timer, "setNeedShowDialog",
                            (Boolean) chain.getArg(0));
                    applyExpanded(binding, binding.expanded, true);
                }
                return result;
            });
            // After a theme or resource refresh, the added timer's seekbar and the column's
            // expanded look are rebuilt, just as the plugin rebuilds its own columns.
            for (String refreshName : new String[]{
                    "onMaterialModeChanged", "updateResources"}) {
                owner.hook(ModuleMain.findMethod(layout, refreshName)).intercept(chain -> {
                    Object result = chain.proceed();
                    Binding binding = bindingFor(chain.getThisObject());
                    if (binding != null) {
                        invoke(binding.timer, "updateTimerSeekbar");
                        applyExpanded(binding, binding.expanded, true);
                    }
                    return result;
                });
            }
            owner.hook(ModuleMain.findMethod(
                    layout, "setZenModeByUser", boolean.class)).intercept(chain -> {
                // While reduce is on, a user DND toggle on a bound layout is replaced by a
                // strict-DND request; the original never runs, and -1 leaves out any duration.
                if (reduceActive && bindingFor(chain.getThisObject()) != null) {
                    requestMode(((View) chain.getThisObject()).getContext(), ReduceInterruptions.MODE_STRICT_DND, -1);
                    return null;
                }
                return chain.proceed();
            });
            // While reduce mode is on, the DND button is drawn as off.
            owner.hook(ModuleMain.findMethod(helper, "updateState")).intercept(chain -> {
                Object thisObject = chain.getThisObject();
                if (!reduceActive || !moonHelpers.contains(thisObject)) {
                    return chain.proceed();
                }
                // mState is forced to false only for the duration of the original updateState and
                // restored in finally even if it throws, so only the drawn state changes and the
                // real flag is kept.
                boolean actual = helperState.getBoolean(thisObject);
                helperState.setBoolean(thisObject, false);
                try {
                    return chain.proceed();
                } finally {
                    helperState.setBoolean(thisObject, actual);
                }
            });
            owner.hook(timerItem.getMethod("onTimeSet", int.class)).intercept(chain -> {
                Object target = chain.getThisObject();
                // For added timers the original onTimeSet never runs. The duration is in seconds,
                // as the minutes value shows: choosing 1800 persists the time and requests reduce
                // for 30 minutes. A zero duration is ignored while reduce is off.
                if (!reduceTimers.contains(target)) return chain.proceed();
                int duration = (Integer) chain.getArg(0);
                if (duration > 0 || reduceActive) {
                    Context context = (Context) timerContext.get(target);
                    setTimer.invoke(null, context, chain.getArg(0), true);
                    requestMode(context, ReduceInterruptions.MODE_REDUCE, duration / 60);
                }
                return null;
            });
            owner.hook(timerItem.getMethod("updateRemainTimeH",
                    boolean.class, int.class)).intercept(chain -> {
                Object target = chain.getThisObject();
                if (!reduceTimers.contains(target)) return chain.proceed();
                // The remaining time is derived from reduceDeadline and rounded up to whole
                // seconds: 1500 ms left gives 2, and a past deadline or inactive mode gives 0. The
                // original runs with (true, remainingSec) in place of its arguments.
                long remainingMs = reduceActive
                        ? reduceDeadline - System.currentTimeMillis() : 0L;
                int remainingSec = (int) ((Math.max(0L, remainingMs)
                        + 999L) / 1000L);
                Object result = chain.proceed(true, remainingSec);
                // When nothing remains, scheduleTimerUpdateH(false) is called on the timer after
                // the original has shown zero.
                if (remainingSec == 0) scheduleTimerUpdate.invoke(target, false);
                return result;
            });
            // hookPanelHeight and hookDndNotice throw into the catch below, which aborts
            // installation. hookPanelMotion catches its own errors, so a missing animation class
            // only loses motion syncing.
            hookPanelHeight(owner, loader);
            hookDndNotice(owner, loader);
            hookPanelMotion(owner, loader);
            hookedLoader = loader;
            Log.i(TAG, "Volume panel hooks ready");
        } catch (ReflectiveOperationException | RuntimeException | LinkageError exception) {
            Log.e(TAG, "Volume plugin hooks failed", exception);
        }
    }

    private static void hookPanelMotion(ModuleMain owner, ClassLoader loader) {
        try {
            Class<?> animator = loader.loadClass(
                    VOLUME + "VolumeExpandCollapsedAnimator");
            // The animator's field pointing to the ringer layout; it is used to find the Binding
            // from inside animation callbacks.
            Field ringerLayout = animator.getDeclaredField("mRingerModeLayout");
            ringerLayout.setAccessible(true);
            owner.hook(animator.getDeclaredMethod(
                    "frameCallback$lambda$9", animator, long.class)).intercept(chain -> {
                Object result = chain.proceed();
                Binding binding = bindingFor(ringerLayout.get(chain.getArg(0)));
                if (binding != null) syncExpandedFrame(binding);
                return result;
            });
            owner.hook(animator.getDeclaredMethod(
                    "setVolumeContainerTranslationZ", boolean.class)).intercept(chain -> {
                Object result = chain.proceed();
                Binding binding = bindingFor(ringerLayout.get(chain.getThisObject()));
                if (binding != null) {
                    // Index 0 is the blur part. Its z is copied from the DND column's blur part so
                    // the new button shares its elevation.
                    binding.buttonParts[0].setTranslationZ(
                            binding.moonButtonParts[0].getTranslationZ());
                }
                return result;
            });
            hookCollapsedRenderThreadMotion(owner, loader);
            hookCollapsedUiMotion(owner, loader);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError exception) {
            Log.w(TAG, "Volume panel animation hook unavailable", exception);
        }
    }

    /**
     * Each frame of the expand animation places the added column below the DND column by the same
     * distance the DND column sits below the ringer column: with a ringer top of 0 and a DND top
     * of 120, the column goes to 240. Button parts and the timer are positioned within their own
     * columns, so they are copied with no offset.
     */
    private static void syncExpandedFrame(Binding binding) {
        View moon = binding.moonColumn;
        int yOffset = moon.getTop() - binding.ringerColumn.getTop();
        copyBounds(moon, binding.column, yOffset);
        for (int i = 0; i < binding.buttonParts.length; i++) {
            copyBounds(binding.moonButtonParts[i], binding.buttonParts[i], 0);
        }
        View timer = binding.timerLayout;
        View moonTimer = binding.moonTimerLayout;
        copyBounds(moonTimer, timer, 0);
        // Pivot, scale and alpha are copied along with the bounds so the added timer animates
        // exactly like the DND timer.
        timer.setPivotX(moonTimer.getPivotX());
        timer.setPivotY(moonTimer.getPivotY());
        timer.setScaleX(moonTimer.getScaleX());
        timer.setScaleY(moonTimer.getScaleY());
        timer.setAlpha(moonTimer.getAlpha());
    }

    private static void copyBounds(View source, View target, int yOffset) {
        target.setLeftTopRightBottom(source.getLeft(), source.getTop() + yOffset,
                source.getRight(), source.getBottom() + yOffset);
    }

    /**
     * The render-thread show/hide animator normally tracks two ringer columns. resetState extends
     * it to three, and the two later hooks supply the third column's translation base and
     * animation steps.
     */
    private static void hookCollapsedRenderThreadMotion(
            ModuleMain owner, ClassLoader loader) throws ReflectiveOperationException {
        Class<?> renderThread = loader.loadClass(
                VOLUME + "VolumeShowHideAnimatorRT");
        Field ringerLayoutRefs = renderThread.getDeclaredField("ringerBtnLayouts");
        Field ringerTranslateBases = renderThread.getDeclaredField("ringerTranslateBases");
        Field ringerArgs = renderThread.getDeclaredField("ringerArgs");
        Field rtRingerLayout = renderThread.getDeclaredField("ringerLayout");
        ringerLayoutRefs.setAccessible(true);
        ringerTranslateBases.setAccessible(true);
        ringerArgs.setAccessible(true);
        rtRingerLayout.setAccessible(true);

        owner.hook(renderThread.getDeclaredMethod("computeGeometry")).intercept(chain -> {
            Object result = chain.proceed();
            Object animator = chain.getThisObject();
            View[] refs = (View[]) ringerLayoutRefs.get(animator);
            // Runs only once resetState has made the array three long and the layout has a
            // Binding; in any other case the animator's own data stays untouched.
            if (refs.length != 3
                    || bindingFor(rtRingerLayout.get(animator)) == null) return result;
            float[] translations = (float[]) ringerTranslateBases.get(animator);
            // The third base continues the spacing of the first two cells: with tops of 0, 120 and
            // 240 and bases [0, 40], the cell height is 120 and the bases become [0, 40, 160].
            int cellHeight = refs[2].getTop() - refs[1].getTop();
            ringerTranslateBases.set(animator, new float[]{
                    translations[0], translations[1],
                    translations[1] + cellHeight});
            return result;
        });
        owner.hook(renderThread.getDeclaredMethod(
                "computeRingerArgs", boolean.class)).intercept(chain -> {
            Object result = chain.proceed();
            Object animator = chain.getThisObject();
            Binding binding = bindingFor(rtRingerLayout.get(animator));
            View[] refs = (View[]) ringerLayoutRefs.get(animator);
            if (binding != null && refs.length == 3 && refs[2] == binding.column) {
                Object[] steps = (Object[]) ringerArgs.get(animator);
                // The added column reuses the DND column's animation step object.
                steps[2] = steps[1];
            }
            return result;
        });
        owner.hook(renderThread.getDeclaredMethod(
                "resetState", String.class, boolean.class)).intercept(chain -> {
            Object animator = chain.getThisObject();
            View[] refs = (View[]) ringerLayoutRefs.get(animator);
            Binding binding = bindingFor(rtRingerLayout.get(animator));
            // The array is replaced before the original runs so it sees three columns. The check
            // for exactly two refs, with the DND column second, stops the column from being
            // appended again on later resets.
            if (binding != null && refs.length == 2
                    && refs[1] == binding.moonColumn) {
                ringerLayoutRefs.set(animator, new View[]{
                        refs[0], refs[1], binding.column});
            }
            return chain.proceed();
        });
    }

    private static void hookCollapsedUiMotion(ModuleMain owner, ClassLoader loader)
            throws ReflectiveOperationException {
        Class<?> updateListener = loader.loadClass(
                VOLUME + "VolumeShowHideAnimator$listener$1");
        Field animator = updateListener.getDeclaredField("this$0");
        Field ringerLayout = animator.getType().getDeclaredField("mRingerLayout");
        animator.setAccessible(true);
        ringerLayout.setAccessible(true);
        owner.hook(updateListener.getDeclaredMethod(
                "onUpdate", Object.class, Collection.class)).intercept(chain -> {
            Object result = chain.proceed();
            // The listener's outer animator is read through this$0, and from it the ringer layout
            // whose Binding is wanted.
            Binding binding = bindingFor(ringerLayout.get(
                    animator.get(chain.getThisObject())));
            if (binding != null) {
                View moon = binding.moonColumn;
                // The column continues the cascade linearly: with a ringer translationY of 10 and
                // a DND translationY of 30, the column gets 50. X translation and scale are copied
                // from the DND column unchanged.
                float moonYDelta = moon.getTranslationY()
                        - binding.ringerColumn.getTranslationY();
                binding.column.setTranslationX(moon.getTranslationX());
                binding.column.setTranslationY(moon.getTranslationY()
                        + moonYDelta);
                binding.column.setScaleX(moon.getScaleX());
                binding.column.setScaleY(moon.getScaleY());
            }
            return result;
        });
    }

    private static void hookPanelHeight(ModuleMain owner, ClassLoader loader)
            throws ReflectiveOperationException {
        Class<?> motion = loader.loadClass(VOLUME + "MiuiVolumeDialogMotion");
        Class<?> resources = loader.loadClass(VOLUME + "MiuiVolumeDialogRes");
        Class<?> buttonRes = loader.loadClass(VOLUME + "RingerButtonRes");
        Field ringerLayoutRef = ModuleMain.findField(
                motion, "mRingerModeLayout");
        Method buttonHeight = ModuleMain.findMethod(
                buttonRes, "getHeight", Context.class, boolean.class, boolean.class);
        Method dividerHeight = ModuleMain.findMethod(
                resources, "getRingerModeLayoutDividerHeight", Context.class, boolean.class);
        // Both motion methods measure the panel; for bound layouts they run with measuringPanel
        // set so getHeight can add the extra room.
        for (String methodName : new String[]{"getExpandedStates", "updateExpandBgSize"}) {
            owner.hook(ModuleMain.findMethod(motion, methodName)).intercept(chain -> {
                Binding binding = bindingFor(ringerLayoutRef.get(chain.getThisObject()));
                if (binding == null) return chain.proceed();
                measuringPanel.set(binding);
                try {
                    return chain.proceed();
                } finally {
                    // Removed in finally so an exception cannot leave the binding set and inflate
                    // later, unrelated getHeight calls on this thread.
                    measuringPanel.remove();
                }
            });
        }
        // While the panel is measured, add room for the extra divider and button.
        owner.hook(resources.getMethod("getHeight",
                Context.class, boolean.class, boolean.class)).intercept(chain -> {
            Object result = chain.proceed();
            Binding binding = measuringPanel.get();
            // The height is adjusted only when the third argument is true and a measurement for a
            // bound panel is in progress; otherwise the original value is returned unchanged.
            if (binding == null || !(Boolean) chain.getArg(2)) return result;
            int divider = (Integer) dividerHeight.invoke(null, chain.getArg(0), chain.getArg(1));
            // The added divider view takes the same height that is added to the total, so its
            // layout matches the measured height.
            binding.divider.getLayoutParams().height = divider;
            // With a result of 300, a divider of 2 and a button height of 100, the returned height
            // is 402.
            int heightWithDivider = (Integer) result + divider;
            return heightWithDivider + (Integer) buttonHeight.invoke(
                    null, chain.getArg(0), true, chain.getArg(1));
        });
    }

    private static void hookDndNotice(ModuleMain owner, ClassLoader loader)
            throws ReflectiveOperationException {
        Class<?> observer = loader.loadClass(VOLUME + "VolumePanelViewController$SilenceModeObserver");
        Method showToast = ModuleMain.findMethod(
                observer, "showToastOrStatusBar", boolean.class, boolean.class);
        Field silenceMode = ModuleMain.findField(observer, "mIsSilenceMode");
        Field zenMode = ModuleMain.findField(observer, "mIsZenMode");
        owner.hook(showToast).intercept(chain -> {
            Object thisObject = chain.getThisObject();
            boolean currentZenMode = zenMode.getBoolean(thisObject);
            // Notices pass unchanged unless mIsZenMode differs from the second argument while
            // mIsSilenceMode matches the first, that is, unless only the DND state changed.
            if (currentZenMode == (Boolean) chain.getArg(1)
                    || silenceMode.getBoolean(thisObject) != (Boolean) chain.getArg(0)) {
                return chain.proceed();
            }
            if (shouldSuppressDndNotice(currentZenMode)) return null;
            // Once a DND-on notice is allowed through, the exit window is closed so a later
            // off-notice is not hidden by a stale window.
            if (currentZenMode) suppressDndExitUntil = 0L;
            return chain.proceed();
        });
        Class<?> panel = loader.loadClass(VOLUME + "VolumePanelViewController");
        Method showStatusText = ModuleMain.findMethod(
                panel, "showToastInStatusBar", String.class, String.class,
                String.class, int.class, String.class);
        // findMethod can return null here; without this method, only status-bar text notices go
        // unfiltered.
        if (showStatusText == null) return;
        owner.hook(showStatusText).intercept(chain -> {
            Object textKey = chain.getArg(2);
            // The same suppression rule is applied through the status-bar path, which is matched
            // by text key: "on" keys are checked as DND on and "off" keys as DND off.
            if (("disturb_mode_on".equals(textKey) && shouldSuppressDndNotice(true))
                    || ("disturb_mode_off".equals(textKey)
                    && shouldSuppressDndNotice(false))) return null;
            return chain.proceed();
        });
    }

    private static boolean shouldSuppressDndNotice(boolean currentZenMode) {
        // Every DND notice is hidden while reduce is on; off-notices are also hidden until the
        // exit window ends.
        return reduceActive || (!currentZenMode && SystemClock.elapsedRealtime()
                < suppressDndExitUntil);
    }

    private static Binding bindingFor(Object layout) {
        var reference = bindings.get(layout);
        // Returns null for layouts that were never attached and for bindings that have been
        // collected.
        return reference == null ? null : reference.get();
    }

    private static void tryAttach(View root) {
        // A layout gets one Binding; inflating it again does not add a second column.
        if (bindingFor(root) != null) return;
        try {
            Context context = root.getContext();
            LinearLayout buttonRow = root.findViewById(RID_BUTTON_ROW);
            View divider = buttonRow.findViewById(RID_DIVIDER);
            LinearLayout moonColumn = buttonRow.findViewById(RID_DND_COLUMN);
            // The column is inflated with buttonRow as its parent to get matching layout params,
            // but it is not attached yet; it is added below, after the divider.
            LinearLayout column = (LinearLayout) LayoutInflater.from(context).inflate(
                    RID_COLUMN_LAYOUT, buttonRow, false);
            // A generated id keeps the copied column from sharing the DND column's id inside the
            // same row.
            column.setId(View.generateViewId());
            Class<?> helperClass = root.getClass().getClassLoader().loadClass(
                    RINGER_LAYOUT + "$RingerButtonHelper");
            Constructor<?> helperConstructor = helperClass.getDeclaredConstructor(
                    root.getClass(), View.class, boolean.class, boolean.class);
            helperConstructor.setAccessible(true);
            // The plugin's own button helper drives the new column, seeded with the current reduce
            // state as its ringer mode.
            Object helper = helperConstructor.newInstance(
                    root, column, true, reduceActive);
            Class<?> timerClass = root.getClass().getClassLoader().loadClass(
                    VOLUME + "TimerItem");
            Constructor<?> timerConstructor = timerClass.getDeclaredConstructor(
                    Context.class, View.class, boolean.class, View.class);
            timerConstructor.setAccessible(true);
            Object timer = timerConstructor.newInstance(
                    context, column, true, root);

            Binding binding = new Binding();
            binding.layout = root;
            // A plain View serves as the divider; its layout params are copied from the existing
            // divider, and its height is set during measuring.
            binding.divider = new View(context);
            binding.column = column;
            binding.ringerColumn = buttonRow.findViewById(RID_RINGER_COLUMN);
            binding.moonColumn = moonColumn;
            binding.moonTimerLayout = moonColumn.findViewById(RID_TIMER_LAYOUT);
            binding.timerLayout = column.findViewById(RID_TIMER_LAYOUT);
            binding.moonSeekBar = moonColumn.findViewById(RID_TIMER_SEEKBAR);
            binding.helper = helper;
            binding.moonHelper = ModuleMain.findField(
                    root.getClass(), "mDndHelper").get(root);
            binding.timer = timer;
            binding.icon = (ImageView) ModuleMain.findField(
                    helperClass, "mIcon").get(helper);
            binding.sparkle = new VolumeReduceIconDrawable(context, reduceActive);
            var blur = (View) ModuleMain.findField(helperClass, "mBlurView").get(helper);
            var standard = (View) ModuleMain.findField(helperClass, "mStandardView").get(helper);
            binding.buttonParts = new View[]{blur, standard, binding.icon};
            // The DND column's counterparts are found by the ids of the new helper's views,
            // pairing index by index for syncExpandedFrame.
            binding.moonButtonParts = new View[]{
                    moonColumn.findViewById(blur.getId()),
                    moonColumn.findViewById(standard.getId()),
                    moonColumn.findViewById(binding.icon.getId())};
            standard.setContentDescription("减少干扰");
            // Accessibility reports the button as a checkable Button whose checked state reads
            // reduceActive at query time.
            standard.setAccessibilityDelegate(new View.AccessibilityDelegate() {
                @Override
                public void onInitializeAccessibilityNodeInfo(
                        View host, AccessibilityNodeInfo info) {
                    super.onInitializeAccessibilityNodeInfo(host, info);
                    info.setClassName(Button.class.getName());
                    info.setCheckable(true);
                    info.setChecked(reduceActive);
                }
            });
            // A tap only sends a request to turn reduce off or on; the visible state changes when
            // applyReduceState is later called with the result.
            blur.setOnClickListener(view -> {
                invoke(binding.layout, "performHapticFeedback");
                requestMode(view.getContext(), reduceActive
                        ? ReduceInterruptions.MODE_OFF : ReduceInterruptions.MODE_REDUCE, -1);
            });

            View host = root.findViewById(RID_HOST_FRAME);
            var params = host.getLayoutParams();
            // The host frame is switched to WRAP_CONTENT so the extra divider and column are not
            // clipped.
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            host.setLayoutParams(params);
            // Registration happens only after every lookup above has succeeded, so a failure
            // leaves nothing registered and the next inflate can try again.
            bindings.put(root, new WeakReference<>(binding));
            moonHelpers.add(binding.moonHelper);
            reduceTimers.add(timer);
            buttonRow.addView(binding.divider,
                    new LinearLayout.LayoutParams(
                            (LinearLayout.LayoutParams) divider.getLayoutParams()));
            buttonRow.addView(column);
            // The timer's showing state follows the column's window attachment; the check below
            // covers a column that is already attached.
            column.addOnAttachStateChangeListener(
                    new View.OnAttachStateChangeListener() {
                        @Override
                        public void onViewAttachedToWindow(View view) {
                            invoke(timer, "updateShowingState", true);
                        }

                        @Override
                        public void onViewDetachedFromWindow(View view) {
                            invoke(timer, "updateShowingState", false);
                        }
                    });
            if (column.isAttachedToWindow()) {
                invoke(timer, "updateShowingState", true);
            }
            updateButtonsAndTimer(binding);
            Log.i(TAG, "Reduce Interruptions row attached");
        } catch (ReflectiveOperationException | RuntimeException exception) {
            Log.e(TAG, "Volume panel attach failed", exception);
        }
    }

    private static void applyExpanded(
            Binding binding, boolean expanded, boolean animate) {
        binding.expanded = expanded;
        // The orientation is copied from the DND column so both columns lay out the same way when
        // expanded and collapsed.
        binding.column.setOrientation(binding.moonColumn.getOrientation());
        invoke(binding.timer, "updateExpanded", expanded);
        invoke(binding.helper, "onExpanded", expanded, animate);
        updateButtonsAndTimer(binding);
    }

    private static void updateButtonsAndTimer(Binding binding) {
        invoke(binding.helper, "setRingerMode", reduceActive);
        invoke(binding.helper, "updateState");
        // The sparkle drawable is put back whenever the icon holds a different one, and the call
        // is skipped when it is already set.
        if (binding.icon.getDrawable() != binding.sparkle) {
            binding.icon.setImageDrawable(binding.sparkle);
        }
        // The state change is animated only while the icon is attached and shown.
        binding.sparkle.setActive(reduceActive,
                binding.icon.isAttachedToWindow() && binding.icon.isShown());
        binding.moonColumn.setAlpha(reduceActive ? MOON_DIM_ALPHA : 1.0f);
        binding.moonSeekBar.setEnabled(!reduceActive);
        invoke(binding.moonHelper, "updateState");
        // The arguments (false, 0) are replaced by the updateRemainTimeH hook with the real
        // remaining seconds, since this timer is in reduceTimers.
        invoke(binding.timer, "updateRemainTimeH", false, 0);
        invoke(binding.timer, "setupCountDownProgress");
        invoke(binding.timer, "updateCountProgressH", reduceActive);
    }

    // Boolean arguments map to boolean parameters, all others to int.
    private static void invoke(Object target, String name, Object... args) {
        // Failures are logged and not thrown, so one missing plugin method does not stop the
        // updates that follow it.
        try {
            Class<?>[] types = new Class<?>[args.length];
            for (int i = 0; i < args.length; i++) {
                types[i] = args[i] instanceof Boolean
                        ? boolean.class : int.class;
            }
            ModuleMain.findMethod(target.getClass(), name, types).invoke(target, args);
        } catch (ReflectiveOperationException | RuntimeException exception) {
            Log.w(TAG, "Volume panel " + name + " failed", exception);
        }
    }

    private static void requestMode(Context context, int mode, int minutes) {
        // The request is sent to the "android" package and only to registered receivers. A
        // negative minutes value, such as -1, leaves out the duration extra.
        var intent = new Intent("io.github.nortera.localainotif.REDUCE_REQUEST_MODE")
                .setPackage("android")
                .addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY)
                .putExtra("mode", mode);
        if (minutes >= 0) {
            intent.putExtra("localai.reduce_duration_minutes", minutes);
        }
        context.sendBroadcast(intent);
    }

    /**
     * Per-layout state tying the added column and its helper and timer to the matching DND column
     * views, which the motion hooks copy from.
     */
    private static final class Binding {
        View layout;
        View[] buttonParts;
        View ringerColumn;
        LinearLayout column;
        LinearLayout moonColumn;
        View timerLayout;
        View moonSeekBar;
        View divider;
        View moonTimerLayout;
        View[] moonButtonParts;
        Object helper;
        Object moonHelper;
        Object timer;
        ImageView icon;
        VolumeReduceIconDrawable sparkle;
        /**
         * The last expanded state applied, reused by the refresh and dialog hooks, which have no
         * expanded argument of their own.
         */
        boolean expanded;
    }
}
