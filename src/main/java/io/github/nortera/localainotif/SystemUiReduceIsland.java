/*
 * Shows a short-lived island card in the system UI process whenever reduce-interruption mode is
 * switched, and restyles that card's glow and title text. install hooks the island content getter
 * to capture the content object, the system UI context and the plugin class loader. It also hooks
 * plugin context creation as a second route to that loader. installPluginHooks then hooks the
 * plugin's glow check, its light background shader and its text view holders, once per loader.
 * onReduceChanged builds an island data object by reflection, replaces any earlier card under
 * CARD_KEY and schedules a removal. The static glow flags are written by showCard and the glow
 * check hook and read by the shader hook, so showCard works only after the getter hook has run.
 */
package io.github.nortera.localainotif;

import android.animation.ValueAnimator;
import android.app.ActivityManager;
import android.content.Context;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.RuntimeShader;
import android.graphics.Shader;
import android.graphics.drawable.Icon;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Layout;
import android.text.TextPaint;
import android.util.Log;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Super Island takeover for reduce-interruption events (SystemUI process).
 */
final class SystemUiReduceIsland {
    private static final String TAG = "LocalAi.ReduceIsland";
    private static final String PLUGIN_PACKAGE = "miui.systemui.plugin";
    private static final String CNAME_PLUGIN_CONTROLLER =
            "com.android.systemui.statusbar.notification.DynamicIslandPluginController";
    private static final String CNAME_ISLAND_DATA =
            "com.android.systemui.plugins.miui.dynamicisland.DynamicIslandData";
    private static final String METHOD_GET_CONTENT = "getContent$packages__apps__MiuiSystemUI__packages__SystemUI__miuiModules__Notification__android_common__MiuiNotification";

    private static final String CARD_KEY = "localai_reduce_island";
    private static final String PIC_KEY = "localai_reduce_sparkle";
    /**
     * Sent as islandTimeout in the ticker JSON; the forced removal comes 2500 ms later, at 6000
     * ms.
     */
    private static final long SHOW_MS = 3500L;
    private static final long SAFETY_REMOVE_DELAY_MS = SHOW_MS + 2500L;
    private static final String EXTRA_BIG_ISLAND_EFFECT = "miui.bigIsland.effect.src";
    /**
     * Put into the extras only for the "on" card; the text holder hook glows a title only when
     * this flag is true.
     */
    private static final String EXTRA_LOCAL_ACTIVE = "localai.reduce_island_active";

    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * One shared Runnable instance, so removeCallbacks in onReduceChanged cancels exactly the
     * removal posted by the previous call.
     */
    private static final Runnable safetyRemove = SystemUiReduceIsland::removeCard;
    /**
     * Weak-keyed set of plugin class loaders already hooked; a loader that is collected drops out
     * instead of being kept alive.
     */
    private static final Set<ClassLoader> hookedPluginLoaders =
            Collections.newSetFromMap(new WeakHashMap<>());

    private static ModuleMain module;
    private static Class<?> islandDataClass;
    /**
     * Last non-null result of the hooked content getter; showCard and removeCard call add and
     * remove methods on it.
     */
    private static Object islandContent;
    private static Context systemUiContext;
    /**
     * Null until the first announcement, so the first call always shows a card whatever its value.
     */
    private static Boolean lastAnnounced;
    /**
     * Volatile because showCard and the glow check hook write these flags while the shader hook
     * reads them on each shader update.
     */
    private static volatile boolean ourBigIslandGlowActive;
    private static volatile boolean ourBigIslandGlowXiaoAi = true;
    /**
     * Palette last written to each LightBgShader instance (true means nebula colors), so the
     * uniform is only rewritten when the wanted palette changes.
     */
    private static final Map<Object, Boolean> shaderNebulaApplied = Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * Length of one 0 to 1 sweep of the title animator, which repeats forever.
     */
    private static final long TEXT_SWEEP_PERIOD_MS = 1750L;
    /**
     * One controller per title view, held with weak keys and weak values so a dropped view does
     * not stay alive through this map. The view's own listeners keep its controller alive.
     */
    private static final Map<TextView, WeakReference<IslandTextGlowController>> activeTextControllers = new WeakHashMap<>();

    /**
     * Both hooks sit in separate try blocks, so a failure to find the content getter does not stop
     * the plugin context hook, and the reverse. Errors are logged, never thrown to the caller.
     */
    static void install(ModuleMain main, ClassLoader sysUiLoader) {
        module = main;
        try {
            Class<?> controllerClass = sysUiLoader.loadClass(CNAME_PLUGIN_CONTROLLER);
            islandDataClass = sysUiLoader.loadClass(CNAME_ISLAND_DATA);
            Method m = ModuleMain.findMethod(controllerClass, METHOD_GET_CONTENT);
            if (m == null) {
                Log.w(TAG, "getContent$...MiuiNotification not found; island effect disabled");
                return;
            }
            // The original getter runs first; only a non-null result is kept. Its class loader
            // feeds installPluginHooks, which ignores loaders it has seen before, so this runs
            // cheaply on every call.
            main.hook(m).intercept(chain -> {
                Object res = chain.proceed();
                if (res != null) {
                    islandContent = res;
                    // The context is read once from the controller's "context" field; GlowStyle is
                    // initialised only when that read gives a non-null value.
                    if (systemUiContext == null) {
                        Field fCtx = ModuleMain.findField(controllerClass, "context");
                        systemUiContext = (Context) fCtx.get(chain.getThisObject());
                        if (systemUiContext != null) {
                            GlowStyle.initInSystemUi(systemUiContext);
                        }
                    }
                    installPluginHooks(main, res.getClass().getClassLoader());
                }
                return res;
            });
            Log.i(TAG, "DynamicIsland hook installed");
        } catch (Throwable t) {
            Log.e(TAG, "install failed", t);
        }

        try {
            Class<?> pluginFactory = sysUiLoader.loadClass(
                    "com.android.systemui.shared.plugins.PluginInstance$PluginFactory");
            Method createCtx = pluginFactory.getDeclaredMethod("createPluginContext");
            // Plugin contexts are created for many plugins; only the one whose package name
            // matches PLUGIN_PACKAGE gets GlowStyle set up and its loader hooked.
            main.hook(createCtx).intercept(chain -> {
                Object res = chain.proceed();
                if (res instanceof Context) {
                    Context ctx = (Context) res;
                    if (PLUGIN_PACKAGE.equals(ctx.getPackageName())) {
                        GlowStyle.initInSystemUi(ctx);
                        installPluginHooks(main, ctx.getClassLoader());
                    }
                }
                return res;
            });
        } catch (Throwable t) {
            Log.w(TAG, "PluginFactory hook unavailable; will attach via DynamicIslandContent", t);
        }
    }

    /**
     * Synchronized together with the set check, so the two hook routes cannot hook the same loader
     * twice even when they run at once.
     */
    private static synchronized void installPluginHooks(ModuleMain main, ClassLoader pluginLoader) {
        if (main == null || pluginLoader == null || hookedPluginLoaders.contains(pluginLoader)) {
            return;
        }
        hookedPluginLoaders.add(pluginLoader);
        hookBigIslandGlowPalette(main, pluginLoader);
        hookTextViewHolder(main, pluginLoader,
                "miui.systemui.dynamicisland.module.IslandRightTextViewHolder");
        hookTextViewHolder(main, pluginLoader,
                "miui.systemui.dynamicisland.module.IslandTextViewHolder");
    }

    private static void hookBigIslandGlowPalette(ModuleMain main, ClassLoader pluginLoader) {
        try {
            Class<?> utils = pluginLoader.loadClass("miui.systemui.dynamicisland.DynamicIslandUtils");
            // Falls back to loading the data class through the plugin loader when install could
            // not load it from the system UI loader.
            Class<?> islandDataType = islandDataClass != null ? islandDataClass
                    : pluginLoader.loadClass(CNAME_ISLAND_DATA);
            Method isGlowEnabled = ModuleMain.findMethod(utils, "isGlowEffectEnabledForBigState$miui_dynamicisland_release",
                    islandDataType);
            if (isGlowEnabled != null) {
                // getKey is looked up on the method's real parameter type, not on islandDataType,
                // so it matches the class the hooked method is declared with.
                Class<?> dataClass = isGlowEnabled.getParameterTypes()[0];
                Method getKey = ModuleMain.findMethod(dataClass, "getKey");
                main.hook(isGlowEnabled).intercept(chain -> {
                    Object result = chain.proceed();
                    // Only a true result updates the flags: our key sets the glow active and
                    // records the current style, any other key clears it. A false result leaves
                    // both flags as they were.
                    if (Boolean.TRUE.equals(result) && getKey != null) {
                        Object data = chain.getArg(0);
                        String key = data != null ? (String) getKey.invoke(data) : null;
                        ourBigIslandGlowActive = CARD_KEY.equals(key);
                        if (ourBigIslandGlowActive) {
                            ourBigIslandGlowXiaoAi = GlowStyle.isXiaoAi();
                        }
                    }
                    return result;
                });
            }
        } catch (Throwable t) {
            Log.w(TAG, "DynamicIslandUtils glow hook unavailable", t);
        }

        try {
            Class<?> lightBg = pluginLoader.loadClass("com.mi.widget.shader.LightBgShader");
            Method updateShader = ModuleMain.findMethod(lightBg, "updateShader");
            Method getShader = ModuleMain.findMethod(lightBg, "getMTextureShader");
            final Field fLightColors = ModuleMain.findField(lightBg, "U_LIGHT_COLORS");
            if (updateShader != null && getShader != null && fLightColors != null) {
                // Runs before the original updateShader. Example: glow active and xiaoAi false
                // gives the nebula palette; xiaoAi true or glow inactive restores the static
                // U_LIGHT_COLORS array. The uniform is written only for a 33-float array, and
                // errors are swallowed so the original update still proceeds.
                main.hook(updateShader).intercept(chain -> {
                    try {
                        Object shader = chain.getThisObject();
                        boolean wantNebula = ourBigIslandGlowActive && !ourBigIslandGlowXiaoAi;
                        Boolean last = shaderNebulaApplied.get(shader);
                        if (last == null || last.booleanValue() != wantNebula) {
                            Object inner = getShader.invoke(shader);
                            if (inner instanceof RuntimeShader) {
                                RuntimeShader rt = (RuntimeShader) inner;
                                float[] colors = wantNebula
                                        ? GlowStyle.NEBULA_ISLAND_LIGHT_COLORS_33
                                        : (float[]) fLightColors.get(null);
                                if (colors != null && colors.length == 33) {
                                    rt.setFloatUniform("uLightColors", colors);
                                    shaderNebulaApplied.put(shader, wantNebula);
                                }
                            }
                        }
                    } catch (Throwable ignore) {
                    }
                    return chain.proceed();
                });
                Log.i(TAG, "Hooked native LightBgShader for dual-style Super Island glow");
            }
        } catch (Throwable t) {
            Log.w(TAG, "LightBgShader hook unavailable", t);
        }
    }

    /**
     * Hooks bind and, where it exists, updatePartial on the given holder class; without bind, the
     * title field or getKey nothing is hooked.
     */
    private static void hookTextViewHolder(ModuleMain main, ClassLoader pluginLoader,
                                           String holderClassName) {
        try {
            Class<?> holderClass = pluginLoader.loadClass(holderClassName);
            Class<?> template = pluginLoader.loadClass(
                    "miui.systemui.dynamicisland.model.IslandTemplate");
            Class<?> islandDataType = islandDataClass != null ? islandDataClass
                    : pluginLoader.loadClass(CNAME_ISLAND_DATA);
            Method bind = ModuleMain.findMethod(holderClass, "bind", template, islandDataType);
            Method updatePartial = ModuleMain.findMethod(holderClass, "updatePartial", template, islandDataType);
            Field fTitle = ModuleMain.findField(holderClass, "title");
            Method getKey = ModuleMain.findMethod(islandDataType, "getKey");
            Method getExtras = ModuleMain.findMethod(islandDataType, "getExtras");
            if (bind == null || fTitle == null || getKey == null) {
                return;
            }
            Method[] methods = updatePartial != null
                    ? new Method[]{bind, updatePartial}
                    : new Method[]{bind};
            for (Method method : methods) {
                main.hook(method).intercept(chain -> {
                    // The original bind runs first, so the title text and layout are in place
                    // before the glow is attached or removed.
                    Object result = chain.proceed();
                    try {
                        Object holder = chain.getThisObject();
                        Object title = fTitle.get(holder);
                        if (!(title instanceof TextView)) {
                            return result;
                        }
                        TextView tv = (TextView) title;
                        // Argument 1 is the island data, following the (template, data) parameter
                        // order used in the lookup.
                        Object island = chain.getArg(1);
                        String key = island != null ? (String) getKey.invoke(island) : null;
                        if (CARD_KEY.equals(key) && getExtras != null) {
                            Bundle extras = (Bundle) getExtras.invoke(island);
                            if (extras != null && extras.getBoolean(EXTRA_LOCAL_ACTIVE, false)) {
                                attachTextGlow(tv, GlowStyle.isXiaoAi());
                                return result;
                            }
                        }
                        // Reached for every other card and for our "off" card, so a holder reused
                        // for another card loses any glow left on its title.
                        detachTextGlow(tv);
                    } catch (Throwable t) {
                        Log.w(TAG, "Failed to apply Super Island text glow", t);
                    }
                    return result;
                });
            }
            Log.i(TAG, "Hooked " + holderClassName + " for Super Island text glow");
        } catch (Throwable t) {
            Log.w(TAG, "TextViewHolder hook unavailable for " + holderClassName, t);
        }
    }

    /**
     * Reuses the controller already tied to this view; a cleared weak reference or no entry gives
     * a fresh controller, which then registers itself on the view.
     */
    private static void attachTextGlow(TextView tv, boolean xiaoAi) {
        if (tv == null) {
            return;
        }
        WeakReference<IslandTextGlowController> ref = activeTextControllers.get(tv);
        IslandTextGlowController ctl = ref != null ? ref.get() : null;
        if (ctl == null) {
            ctl = new IslandTextGlowController(tv);
            activeTextControllers.put(tv, new WeakReference<>(ctl));
        }
        ctl.start(xiaoAi);
    }

    /**
     * Removing the entry before release means a later attach builds a new controller instead of
     * finding this released one.
     */
    private static void detachTextGlow(TextView tv) {
        if (tv == null) {
            return;
        }
        WeakReference<IslandTextGlowController> ref = activeTextControllers.remove(tv);
        IslandTextGlowController ctl = ref != null ? ref.get() : null;
        if (ctl != null) {
            ctl.release();
        }
    }

    /**
     * Repeated calls with the same state are ignored. Otherwise the pending forced removal is
     * cancelled, the card is shown and a new removal is posted 6000 ms later, so the last toggle
     * always decides when the card goes.
     */
    static void onReduceChanged(boolean on) {
        if (lastAnnounced != null && lastAnnounced == on) {
            return;
        }
        lastAnnounced = on;
        mainHandler.removeCallbacks(safetyRemove);
        showCard(on);
        mainHandler.postDelayed(safetyRemove, SAFETY_REMOVE_DELAY_MS);
    }

    /**
     * Needs the content object, data class and context captured by the getter hook; until then it
     * only logs.
     */
    private static void showCard(boolean on) {
        if (islandContent == null || islandDataClass == null || systemUiContext == null) {
            Log.w(TAG, "island content not ready, skip card");
            return;
        }
        try {
            boolean xiaoAi = GlowStyle.isXiaoAi();
            String headline = on ? "减少干扰已开启" : "减少干扰已关闭";
            String headlineColor = on ? GlowStyle.islandFallbackHighlightHex(xiaoAi) : "#B4BAC6";
            Bundle picBundle = new Bundle();
            picBundle.putParcelable(PIC_KEY, islandIcon(on));

            Bundle extras = new Bundle();
            extras.putBundle("miui.focus.pics", picBundle);
            extras.putInt("miui.user.id", currentUserId());
            // Only the "on" card carries the effect source and the active flag. The "off" card
            // clears the glow flag, so the shader hook goes back to the static palette on its next
            // update.
            if (on) {
                extras.putString(EXTRA_BIG_ISLAND_EFFECT, "localai_reduce_glow");
                extras.putBoolean(EXTRA_LOCAL_ACTIVE, true);
                ourBigIslandGlowActive = true;
                ourBigIslandGlowXiaoAi = xiaoAi;
            } else {
                ourBigIslandGlowActive = false;
            }

            // Big island: icon in the left image slot, headline as the highlighted title.
            String ticker = "{\"islandTimeout\":" + SHOW_MS
                    + ",\"highlightColor\":\"" + headlineColor + "\""
                    + ",\"bigIslandArea\":{"
                    + "\"imageTextInfoLeft\":{"
                    + "\"type\":1,"
                    + "\"picInfo\":{"
                    + "\"pic\":\"" + PIC_KEY + "\","
                    + "\"type\":4"
                    + "}"
                    + "},"
                    + "\"textInfo\":{"
                    + "\"title\":\"" + headline + "\","
                    + "\"showHighlightColor\":true,"
                    + "\"turnAnim\":false"
                    + "}"
                    + "}"
                    + "}";

            // The data object is built with its no-arg constructor and filled through setters
            // found by name on each call; a missing setter throws and lands in the catch below.
            Object data = islandDataClass.getDeclaredConstructor().newInstance();
            Method setKey = ModuleMain.findMethod(islandDataClass, "setKey", String.class);
            Method setTickerDataJson = ModuleMain.findMethod(islandDataClass, "setTickerData", String.class);
            Method setProperties = ModuleMain.findMethod(islandDataClass, "setProperties", Integer.class);
            Method setPriority = ModuleMain.findMethod(islandDataClass, "setPriority", Integer.class);
            Method setExtras = ModuleMain.findMethod(islandDataClass, "setExtras", Bundle.class);
            setKey.invoke(data, CARD_KEY);
            setTickerDataJson.invoke(data, ticker);
            setProperties.invoke(data, 0);
            setPriority.invoke(data, 1);
            setExtras.invoke(data, extras);

            // Removing the earlier card with the same key first means a quick toggle replaces the
            // card instead of stacking two.
            removeCard();
            Method addIsland = islandContent.getClass().getMethod(
                    "addDynamicIslandView", islandDataClass, boolean.class);
            addIsland.invoke(islandContent, data, Boolean.FALSE);
            Log.i(TAG, "island card shown: " + headline
                    + " (glow=" + (on ? GlowStyle.currentKey() : "off") + ")");
        } catch (Throwable t) {
            Log.e(TAG, "showCard failed", t);
        }
    }

    /**
     * Also serves as the forced removal posted by onReduceChanged; before the content object is
     * captured it does nothing.
     */
    private static void removeCard() {
        if (islandContent == null) {
            return;
        }
        try {
            Method m = islandContent.getClass().getMethod("removeDynamicIslandView", String.class);
            m.invoke(islandContent, CARD_KEY);
        } catch (Throwable t) {
            Log.w(TAG, "removeCard failed", t);
        }
    }

    private static Icon islandIcon(boolean on) {
        return ReduceInterruptions.createIslandIcon(systemUiContext, on);
    }

    /**
     * Calls the hidden static ActivityManager.getCurrentUser by reflection; any failure, such as a
     * missing or blocked method, gives user 0.
     */
    private static int currentUserId() {
        try {
            Method m = ActivityManager.class.getDeclaredMethod("getCurrentUser");
            m.setAccessible(true);
            return (Integer) m.invoke(null);
        } catch (Throwable t) {
            return 0;
        }
    }

    /**
     * Per-title-view sweeping text highlight: the theme AGSL sheen when GlowStyle provides
     * a shader, otherwise a themed gradient via the title paint.
     */
    private static final class IslandTextGlowController
            implements View.OnAttachStateChangeListener, View.OnLayoutChangeListener {
        private final TextView target;
        private final float density;
        private RuntimeShader agslShader;
        private ValueAnimator animator;
        private boolean active;
        /**
         * Style used for the shadow color, the shader's uStyle uniform and the fallback colors;
         * start overwrites it.
         */
        private boolean xiaoAi = true;
        /**
         * Built lazily from the current text width, and dropped on start and on width changes so
         * its period follows the text.
         */
        private LinearGradient fallbackGradient;
        private final Matrix fallbackMatrix = new Matrix();
        /**
         * Last animated sweep value, reused to redraw the same frame on attach and on layout
         * changes.
         */
        private float progress;

        /**
         * Density is read once for the dp thresholds. The shader may be null, in which case every
         * frame uses the gradient fallback. Registering as a listener ties the controller's
         * lifetime to the view.
         */
        IslandTextGlowController(TextView target) {
            this.target = target;
            this.density = target.getResources().getDisplayMetrics().density;
            this.agslShader = GlowStyle.createIslandTextGlowShader();
            target.addOnAttachStateChangeListener(this);
            target.addOnLayoutChangeListener(this);
        }

        /**
         * The shadow radius is 3.2 dp, for example 9.6 px at density 3. A first frame at sweep
         * 0.18 is painted at once, so the glow shows even when animators are disabled and the loop
         * never starts.
         */
        void start(boolean xiaoAi) {
            this.xiaoAi = xiaoAi;
            active = true;
            fallbackGradient = null;
            target.setShadowLayer(3.2f * density, 0f, 0f,
                    GlowStyle.islandTextShadowColor(xiaoAi));
            applyShaderFrame(0.18f);
            if (!ValueAnimator.areAnimatorsEnabled()) {
                stopAnimator();
                target.invalidate();
                return;
            }
            // A running animator from an earlier start is cancelled before being replaced, so two
            // update listeners never drive one view.
            if (animator != null) {
                animator.cancel();
            }
            animator = ValueAnimator.ofFloat(0f, 1f);
            animator.setDuration(TEXT_SWEEP_PERIOD_MS);
            animator.setRepeatCount(ValueAnimator.INFINITE);
            animator.setInterpolator(new LinearInterpolator());
            animator.addUpdateListener(this::onFrame);
            animator.start();
        }

        /**
         * Clears the active flag first so that any frame still queued returns early. It then
         * removes the listeners, the paint shader and the shadow, and invalidates so the plain
         * title is drawn.
         */
        void release() {
            active = false;
            stopAnimator();
            target.removeOnAttachStateChangeListener(this);
            target.removeOnLayoutChangeListener(this);
            TextPaint paint = target.getPaint();
            if (paint != null && paint.getShader() != null) {
                paint.setShader(null);
            }
            target.setShadowLayer(0f, 0f, 0f, 0);
            target.invalidate();
        }

        private void onFrame(ValueAnimator anim) {
            // Stops itself once the controller is released or the view has left the window. The
            // animator is kept, so attaching the view starts it again.
            if (!active || !target.isAttachedToWindow()) {
                anim.cancel();
                return;
            }
            // A linear 0 to 1 value over one sweep period, restarting at 0 on each repeat.
            progress = (Float) anim.getAnimatedValue();
            applyShaderFrame(progress);
            target.invalidate();
        }

        private void stopAnimator() {
            if (animator != null) {
                animator.cancel();
                animator = null;
            }
        }

        /**
         * Positions the effect on the first text line. With the shader at tSweep 0.5, uPhase is
         * 0.225 and uSheenPos is -0.32 + 0.82 = 0.5; over one sweep uSheenPos runs from -0.32 to
         * 1.32.
         */
        private void applyShaderFrame(float tSweep) {
            if (!active) {
                return;
            }
            TextPaint paint = target.getPaint();
            if (paint == null) {
                return;
            }
            Layout layout = target.getLayout();
            // With no layout yet, or no lines, the effect starts at x = 0.
            float originX = layout != null && layout.getLineCount() > 0
                    ? layout.getLineLeft(0) : 0f;
            float width = measureSpanWidth(paint, layout);
            if (agslShader != null) {
                agslShader.setFloatUniform("uOriginX", originX);
                agslShader.setFloatUniform("uWidth", width);
                agslShader.setFloatUniform("uPhase", 0.45f * tSweep);
                agslShader.setFloatUniform("uSheenPos", -0.32f + tSweep * 1.64f);
                agslShader.setFloatUniform("uStyle", xiaoAi ? 1f : 0f);
                agslShader.setFloatUniform("uDark", 1f);
                paint.setShader(agslShader);
                return;
            }
            // Fallback: themed repeating gradient shifted across the text.
            if (fallbackGradient == null) {
                // Each color list starts and ends with the same color, so the repeated gradient
                // tiles without a seam.
                int[] colors = xiaoAi
                        ? new int[]{0xffffb06e, 0xffff6ca8, 0xfffff8f2, 0xffc89bff, 0xff72c2ff, 0xffffb06e}
                        : new int[]{0xff7cebff, 0xff8cc4ff, 0xfff4faff, 0xffcdb4ff, 0xff7cebff};
                fallbackGradient = new LinearGradient(0f, 0f, Math.max(1f, width), 0f,
                        colors, null, Shader.TileMode.REPEAT);
            }
            // The gradient period equals the text width, so the shift runs one full period per
            // sweep. Example: width 200 and tSweep 0.25 shift it by originX + 50, and tSweep 1
            // looks the same as 0.
            fallbackMatrix.setTranslate(originX + width * tSweep, 0f);
            fallbackGradient.setLocalMatrix(fallbackMatrix);
            paint.setShader(fallbackGradient);
        }

        /**
         * Tries the first layout line, then the measured full text, then the padded view width;
         * each counts only above 12 dp. Example at density 3: anything up to 36 px is skipped, and
         * the final default is 80 dp = 240 px, never below 1.
         */
        private float measureSpanWidth(TextPaint paint, Layout layout) {
            if (layout != null && layout.getLineCount() > 0) {
                float w = layout.getLineWidth(0);
                if (w > 12f * density) {
                    return w;
                }
            }
            CharSequence text = target.getText();
            if (text != null && text.length() > 0) {
                float w = paint.measureText(text, 0, text.length());
                if (w > 12f * density) {
                    return w;
                }
            }
            float w = target.getWidth() - target.getPaddingLeft() - target.getPaddingRight();
            return Math.max(w > 12f * density ? w : 80f * density, 1f);
        }

        /**
         * Redraws the saved frame and restarts the kept animator, unless animators are disabled.
         */
        @Override
        public void onViewAttachedToWindow(View v) {
            if (active) {
                applyShaderFrame(progress);
                if (animator != null && !animator.isRunning() && ValueAnimator.areAnimatorsEnabled()) {
                    animator.start();
                }
            }
        }

        /**
         * Detaching drops the controller entirely; the next bind or updatePartial hook makes a
         * fresh one for the view.
         */
        @Override
        public void onViewDetachedFromWindow(View v) {
            activeTextControllers.remove(target);
            release();
        }

        @Override
        public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                   int oldLeft, int oldTop, int oldRight, int oldBottom) {
            // Only width changes matter, because the fallback gradient's period is the width; a
            // height-only change keeps the cached gradient.
            if (active && (right - left) != (oldRight - oldLeft)) {
                fallbackGradient = null;
                applyShaderFrame(progress);
            }
        }
    }
}
