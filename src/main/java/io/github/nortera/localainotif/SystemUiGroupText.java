/*
 * Replaces the collapsed child lines of a SystemUI notification group with one overlay text view
 * that shows an AI summary, or a scanning wave while a summary is still being produced. The
 * constructor resolves SystemUI classes, methods and fields by reflection, then intercepts
 * hybrid-line, children-container, container-height and row methods. Most of these interceptions
 * end in update(), which reads the summary notification's extras, checks them against a
 * fingerprint of the children, and then shows, hides or clears the overlay. Overlays are kept per
 * container in a weak map, and the single-line views they cover are kept in a weak set. In summary
 * mode the card height comes from the measured text and is reported back through the intercepted
 * height getters and a height-change notification.
 */
package io.github.nortera.localainotif;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.SystemClock;
import android.service.notification.StatusBarNotification;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ReplacementSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.PathInterpolator;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.regex.Pattern;

/**
 * Overlays the AI group summary (or a thinking animation) on the collapsed child
 * lines of a notification group and hides the single-line views it covers.
 */
final class SystemUiGroupText {
    /**
     * Smallest scale of the summary overlay. syncDrag interpolates from it to 1 by the first
     * line's alpha, so alpha 0.5 gives 0.96 + 0.04 * 0.5 = 0.98; startExpandFade uses it as the
     * contracted pose.
     */
    private static final float EXPAND_MIN_SCALE = 0.96f;
    /**
     * Line cap passed to syncStyleAndText in summary mode; text beyond four lines is cut with the
     * END ellipsis set up in ensureOverlay.
     */
    static final int MAX_ADAPTIVE_LINES = 4;
    private static final String TAG = "LocalAiNotif";
    /**
     * Anchored at the start, with a lazy title part, so replaceFirst removes only the leading
     * count-and-colon prefix: "Chat 3 条通知：hello" becomes "hello", and a summary without that
     * prefix is left unchanged.
     */
    private static final Pattern GROUP_PREFIX_PATTERN = Pattern.compile(
            "^.+?\\s+\\d+\\s*条(?:新)?通知\\s*[:：]\\s*"
    );
    /**
     * Minimum uptime gap between two revisit glints in syncRevisitVisibility, so flicking the
     * shade open and shut quickly does not replay the badge sheen every time.
     */
    private static final long REVISIT_GLINT_COOLDOWN_MS = 1_200L;
    /** Minimum off-screen time before reappearing counts as a revisit. */
    private static final long REVISIT_HIDDEN_DEBOUNCE_MS = 450L;
    /** 往返刷屏的稳定摘要仅保留动画指纹，避免长时间挂机累积。 */
    private static final int MAX_REVEALED_CACHE = 64;

    /**
     * Receives wash progress from 0 to 1 on each animation frame, then 1 again on end or cancel;
     * update wires it to applyHybridWashAlpha so the covered lines fade out as the wave passes.
     */
    interface WashProgressListener {
        void onWashProgress(float progress);
    }

    /**
     * Used to install every interception and to write all log output.
     */
    private final ModuleMain module;
    /**
     * findRow walks up the view tree until it finds an instance of this class.
     */
    private final Class<?> rowClass;
    /**
     * Reflective handles resolved once in the constructor. The ones obtained through
     * ModuleMain.findField or findMethod are treated as optional, and each use of them checks for
     * null first.
     */
    private final Method getEntry;
    private final Method getChildren;
    private final Method getParent;
    private final Method getChildrenContainer;
    private final Method getSingleLine;
    private final Method shouldShowPublic;
    private final Field showingPublic;
    private final Method isGroupExpansionChanging;
    private final Method notifyHeightChanged;
    /**
     * View's protected setter, invoked on the container after its own onMeasure so that
     * ensureContainerMeasuredHeight can raise the measured height.
     */
    private final Method setMeasuredDimensionMethod;
    private final Field sbnField;
    private final Field containingRow;
    private final Field attachedChildrenField;
    private final Field childrenExpandedField;
    private final Field userSwipingField;
    private final Field childPaddingField;
    private final Field headerTranslationField;
    private final Field minSingleLineHeightField;
    private final Field collapsedBottomPaddingField;
    private final Field realHeightField;
    private final Field overflowNumberField;
    private final Field injectorField;
    private final Field overflowMarginEndField;
    private final Field miuiAppIconSizeField;
    private final Method showingAsLowPriority;
    private final Method isBundle;
    private final Method getCollapsedHeaderMargin;
    private final Method getMaxAllowedVisibleChildren;
    private final Method getHybridTextView;
    private final Method getHybridTitleView;
    private final Method showMiuiStyle;
    /**
     * Read from static SystemUI fields when they exist, otherwise Decelerate and Accelerate
     * defaults. startExpandFade pairs the collapse interpolator with the overlay fading in, and
     * the expand interpolator with it fading out.
     */
    private final TimeInterpolator expandInterpolator;
    private final TimeInterpolator collapseInterpolator;
    /**
     * Weak keys and weak values, so neither the container nor the state is kept alive by this map.
     * The state is reachable only through its view, which the container holds as a child.
     */
    private final WeakHashMap<ViewGroup, WeakReference<OverlayState>> overlays = new WeakHashMap<>();
    /**
     * Weak set of single-line views whose alpha and accessibility were changed here.
     * restoreSingleLine acts only on members, so a line this class never hid is never reset.
     */
    private final Set<View> hiddenHybrids = Collections.newSetFromMap(new WeakHashMap<>());
    /**
     * Kept in a field so the one Runnable instance registered with GlowStyle stays the same object
     * for the whole lifetime of this instance.
     */
    private final Runnable glowStyleListener = this::onGlowStyleChanged;

    /** LRU: 同组同摘要稳定可见后，再收到相同指纹不再重播首次流光。 */
    private final Map<String, String> revealedSummaries =
            new LinkedHashMap<String, String>(32, 0.75f, true) {
                // The third constructor argument, true, puts the map in access order, so the get()
                // in update also marks a group key as recently used.
                @Override
                protected boolean removeEldestEntry(Map.Entry<String, String> eldest) {
                    // Runs after each put. Returning true drops the least recently used group key,
                    // so the 65th distinct key evicts the oldest and at most 64 entries remain.
                    return size() > MAX_REVEALED_CACHE;
                }
            };

    /**
     * NONE means no overlay. THINKING draws only the wave over child lines that stay visible.
     * SUMMARY draws text and hides the first activeSlots child lines.
     */
    private enum Mode { NONE, THINKING, SUMMARY }

    /**
     * Per-container bookkeeping owned by its NebulaSummaryView. It groups animation flags, the
     * adaptive-height values, a snapshot of collapsed geometry, the cached child fingerprint,
     * revisit timing, the style key of the last applied text, and a cache of the text measurement.
     */
    private static final class OverlayState {
        final NebulaSummaryView view;
        /**
         * Reused Rect filled by bounds() and measureAdaptiveSummary, so no Rect is allocated on
         * each measure.
         */
        final Rect bounds = new Rect();
        final int[] location = new int[2];
        /**
         * Child notifications by position, from the last resolveState run. Entries are compared by
         * identity, and any difference clears versionFingerprint so the fingerprint is recomputed
         * only when the children change.
         */
        final ArrayList<StatusBarNotification> versionChildren = new ArrayList<>();
        Mode mode = Mode.NONE;
        /**
         * True while startExpandFade's ViewPropertyAnimator runs; update and setVisible paths
         * leave alpha and visibility alone while it is set.
         */
        boolean animating;
        /**
         * Allows at most one posted height notification in syncAdaptiveHeight until that post has
         * run.
         */
        boolean heightNotifyScheduled;
        /**
         * Current card height in pixels, or 0 when it is unknown or the mode is not summary; the
         * height getters return it only when it is positive.
         */
        int adaptiveHeight;
        /**
         * Last height for which a notification was triggered, so an unchanged height does not
         * request layout again.
         */
        int reportedAdaptiveHeight;
        /**
         * Collapsed top of the first line and bottom of the last covered line, in container
         * coordinates, snapshotted only while fully collapsed and shown. cachedSlots records the
         * slot count the snapshot was taken for.
         */
        int collapsedTop;
        int collapsedBottom;
        int cachedSlots;
        /**
         * Number of leading child lines covered by the overlay, as set by update;
         * applyHybridWashAlpha prefers it over asking the container.
         */
        int activeSlots;
        /**
         * Cached fingerprint of versionChildren, or null when it must be recomputed.
         */
        String versionFingerprint;
        /**
         * These three fields drive the revisit glint: the visibility seen on the previous
         * pre-draw, when it last went hidden, and when the last glint started.
         */
        boolean wasVisibleOnScreen;
        long lastHiddenUptimeMs;
        long lastRevisitGlintMs;
        /** 最近一次应用的原始摘要文本，用于跳过重复设置。 */
        String rawText;
        /**
         * Style key of the last text applied by syncStyleAndText. nightMask starts at -1, so the
         * first comparison always differs from any real night-mode value.
         */
        boolean darkSurface;
        boolean xiaoAiStyle = GlowStyle.isXiaoAi();
        float fontScale;
        int nightMask = -1;
        float textSizePx;
        /**
         * Bumped whenever the text or an attribute affecting text layout changes. measuredWidth
         * and measuredTextVersion key the cached unbounded-height measurement held in
         * measuredTextHeight.
         */
        int textVersion;
        int measuredWidth;
        int measuredTextVersion;
        int measuredTextHeight;

        OverlayState(NebulaSummaryView view) {
            this.view = view;
        }
    }

    /**
     * Result of resolveState. groupKey, versionFp and summaryText are null for NONE, and
     * summaryText is also null in thinking mode.
     */
    private record GroupState(Mode mode, String groupKey, String versionFp, String summaryText) {
        static final GroupState NONE = new GroupState(Mode.NONE, null, null, null);
    }

    /** Overlay text view that draws the thinking wave, the wave-wash reveal and the AI badge. */
    private final class NebulaSummaryView extends TextView implements ViewTreeObserver.OnPreDrawListener {
        /**
         * The wash lasts 880 ms. Thinking fades in over 200 ms and then sweeps once every 1450 ms.
         */
        private static final long WAVE_WASH_DURATION_MS = 880L;
        private static final long THINKING_FADE_IN_MS = 200L;
        private static final long THINKING_CYCLE_MS = 1450L;
        /**
         * Thinking visuals start only after this delay. A thinking state that ends within 140 ms,
         * through stopThinkingAnimators removing the callback, never starts any animator.
         */
        private static final long THINKING_DEBOUNCE_MS = 140L;
        /**
         * Cubic Bézier easings: WASH_EASE for the reveal and thinking fade-in, THINKING_EASE for
         * each sweep, and GLINT_EASE, with a high first control point, for a fast start of the
         * badge sheen.
         */
        private static final PathInterpolator WASH_EASE =
                new PathInterpolator(0.32f, 0f, 0.22f, 1f);
        private static final PathInterpolator THINKING_EASE =
                new PathInterpolator(0.38f, 0f, 0.22f, 1f);
        private static final PathInterpolator GLINT_EASE =
                new PathInterpolator(0.25f, 0.9f, 0.35f, 1f);

        /**
         * wavePaint fills the wave band. maskPaint uses DST_IN, so the layer keeps text only where
         * the mask is opaque. trailPaint uses SRC_ATOP, so the trail tints only pixels that
         * already hold text.
         */
        private final Paint wavePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint trailPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        /**
         * One matrix reused to translate each shader before drawing, instead of building new
         * shaders for every position.
         */
        private final Matrix shaderMatrix = new Matrix();
        private final float density;
        /**
         * Shaders built lazily and reused. Wave and trail are nulled when surface or style change;
         * the mask is rebuilt only when feather or direction change.
         */
        private Shader scanWaveShader;
        private LinearGradient revealMaskShader;
        private LinearGradient textTrailShader;
        private float cachedMaskFeather;
        private boolean cachedMaskRtl;
        private float cachedTrailWidth;
        private boolean cachedTrailDark;
        private boolean cachedTrailXiaoAi;
        private boolean darkSurface = true;
        private boolean xiaoAiStyle = GlowStyle.isXiaoAi();
        /**
         * 1 means fully revealed; onDraw takes the plain text path whenever washAnimating is
         * false.
         */
        private float washProgress = 1f;
        private boolean washAnimating;
        private ValueAnimator washAnimator;
        private WashProgressListener washProgressListener;
        /**
         * Stored so removeCallbacks can cancel exactly the instance given to postDelayed.
         */
        private final Runnable startThinkingRunnable = this::beginThinkingVisuals;

        private final NebulaBadgeSpan badgeSpan;
        private boolean thinkingMode;
        private boolean thinkingDesiredVisible;
        private boolean thinkingScheduled;
        private float thinkingFadeAlpha;
        private float thinkingPhase;
        private ValueAnimator thinkingFadeAnimator;
        private ValueAnimator thinkingScanAnimator;
        private ValueAnimator glintAnimator;
        /**
         * Created with the view, so the state lives exactly as long as this overlay view does.
         */
        private final OverlayState state = new OverlayState(this);
        /**
         * Passed to the badge as its alpha scale; syncDrag lowers it toward 0.55 as the first line
         * fades.
         */
        private float dragLuminescence = 1f;
        /**
         * -1 means no glint is running; the badge draws the sheen pass only while this is
         * non-negative.
         */
        private float badgeGlintProgress = -1f;
        private float badgeGlintIntensity;
        private float sparkleBloom;

        NebulaSummaryView(Context context) {
            super(context);
            density = context.getResources().getDisplayMetrics().density;
            badgeSpan = new NebulaBadgeSpan(density);
            wavePaint.setStyle(Paint.Style.FILL);
            maskPaint.setStyle(Paint.Style.FILL);
            // DST_IN keeps destination pixels scaled by the mask's alpha, which is what hides text
            // that the wave has not reached yet.
            maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
            trailPaint.setStyle(Paint.Style.FILL);
            // SRC_ATOP paints the trail only where text already exists in the layer, so the empty
            // background is never coloured.
            trailPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));
        }

        /**
         * The badge and the wave and trail shaders take their colours from the surface, so they
         * are dropped here and rebuilt on the next draw. The reveal mask is plain white alpha and
         * is kept.
         */
        void setDarkSurface(boolean dark) {
            if (darkSurface == dark) return;
            darkSurface = dark;
            badgeSpan.invalidateShaders();
            scanWaveShader = null;
            textTrailShader = null;
            invalidate();
        }

        /**
         * Same invalidation as setDarkSurface, because the wave and trail gradients also depend on
         * the style.
         */
        void setGlowStyle(boolean xiaoAi) {
            if (xiaoAiStyle == xiaoAi) return;
            xiaoAiStyle = xiaoAi;
            badgeSpan.setXiaoAiStyle(xiaoAi);
            scanWaveShader = null;
            textTrailShader = null;
            invalidate();
        }

        /**
         * Clamps to 0..1 and ignores changes of 0.005 or less, so drag frames that barely move do
         * not force a redraw. For example, 1.3 becomes 1.
         */
        void setDragLuminescence(float alpha) {
            final float clamped = Math.max(0f, Math.min(1f, alpha));
            if (Math.abs(dragLuminescence - clamped) <= 0.005f) return;
            dragLuminescence = clamped;
            invalidate();
        }

        void setWashProgressListener(WashProgressListener listener) {
            washProgressListener = listener;
        }

        boolean isWashAnimating() {
            return washAnimating;
        }

        float getWashProgress() {
            return washProgress;
        }

        /**
         * The hairline is always turned on here, and the badge span always covers index 0, ahead
         * of the summary text.
         */
        CharSequence buildSummarySpannable(String rawText) {
            badgeSpan.setShowHairline(true);
            final SpannableStringBuilder builder = new SpannableStringBuilder();
            // Object replacement character carrying the badge span.
            builder.append('\uFFFC');
            builder.append(rawText);
            // EXCLUSIVE_EXCLUSIVE over the single placeholder, so text typed or appended around it
            // never extends the badge span.
            builder.setSpan(badgeSpan, 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            return builder;
        }

        /**
         * If thinking mode is already active with the same surface and visibility, only the
         * visibility is re-applied. Any other call cancels the wash and glint first, so a summary
         * reveal cannot overlap the thinking wave.
         */
        void enterThinkingMode(boolean darkSurface, boolean desiredVisible) {
            if (thinkingMode && this.darkSurface == darkSurface
                    && thinkingDesiredVisible == desiredVisible) {
                setThinkingVisible(desiredVisible);
                return;
            }
            setDarkSurface(darkSurface);
            cancelWashAnimator();
            cancelGlintAnimator();
            thinkingMode = true;
            thinkingDesiredVisible = desiredVisible;
            // With animators off, or when the wave is not wanted on screen, the fade alpha stays 0
            // and onDraw in thinking mode draws nothing.
            if (!ValueAnimator.areAnimatorsEnabled() || !desiredVisible) {
                stopThinkingAnimators();
                invalidate();
                return;
            }
            // Schedules only when nothing is pending and no sweep is running; removing first
            // guarantees at most one queued start.
            if (!thinkingScheduled && thinkingScanAnimator == null) {
                thinkingScheduled = true;
                removeCallbacks(startThinkingRunnable);
                postDelayed(startThinkingRunnable, THINKING_DEBOUNCE_MS);
            }
            invalidate();
        }

        /**
         * No effect outside thinking mode. Hiding stops the animators and zeroes alpha; showing
         * again goes through the same 140 ms debounce as entering.
         */
        void setThinkingVisible(boolean desiredVisible) {
            if (!thinkingMode) return;
            thinkingDesiredVisible = desiredVisible;
            if (!desiredVisible) {
                stopThinkingAnimators();
                return;
            }
            if (ValueAnimator.areAnimatorsEnabled()
                    && !thinkingScheduled && thinkingScanAnimator == null) {
                thinkingScheduled = true;
                removeCallbacks(startThinkingRunnable);
                postDelayed(startThinkingRunnable, THINKING_DEBOUNCE_MS);
            }
        }

        /**
         * Re-checks every condition because 140 ms have passed since scheduling. The fade always
         * restarts from the current alpha, but a sweep that is already running is kept, so the
         * phase does not jump.
         */
        private void beginThinkingVisuals() {
            thinkingScheduled = false;
            if (!thinkingMode || !thinkingDesiredVisible || !isAttachedToWindow()
                    || !ValueAnimator.areAnimatorsEnabled()) {
                return;
            }
            if (thinkingFadeAnimator != null) thinkingFadeAnimator.cancel();
            thinkingFadeAnimator = ValueAnimator.ofFloat(thinkingFadeAlpha, 1f);
            thinkingFadeAnimator.setDuration(THINKING_FADE_IN_MS);
            thinkingFadeAnimator.setInterpolator(WASH_EASE);
            thinkingFadeAnimator.addUpdateListener(animation -> {
                thinkingFadeAlpha = (float) animation.getAnimatedValue();
                invalidate();
            });
            thinkingFadeAnimator.start();
            if (thinkingScanAnimator != null && thinkingScanAnimator.isRunning()) return;
            thinkingScanAnimator = ValueAnimator.ofFloat(0f, 1f);
            thinkingScanAnimator.setDuration(THINKING_CYCLE_MS);
            thinkingScanAnimator.setRepeatCount(ValueAnimator.INFINITE);
            thinkingScanAnimator.setInterpolator(THINKING_EASE);
            thinkingScanAnimator.addUpdateListener(animation -> {
                thinkingPhase = (float) animation.getAnimatedValue();
                invalidate();
            });
            thinkingScanAnimator.start();
        }

        /**
         * Returns early when already steady. Otherwise it drops thinking and any wash and sets
         * progress to 1, so onDraw draws the text plainly. A running glint is left alone.
         */
        void enterSteadySummaryMode() {
            if (!thinkingMode && !washAnimating && washProgress == 1f) return;
            thinkingMode = false;
            stopThinkingAnimators();
            cancelWashAnimator();
            washProgress = 1f;
            invalidate();
        }

        /**
         * Always restarts from 0. When animators are off or the view is detached, it jumps
         * straight to the end state and still reports 1, so the covered lines end up fully
         * transparent.
         */
        void startWaveWashReveal() {
            thinkingMode = false;
            stopThinkingAnimators();
            cancelGlintAnimator();
            cancelWashAnimator();
            if (!ValueAnimator.areAnimatorsEnabled() || !isAttachedToWindow()) {
                washAnimating = false;
                washProgress = 1f;
                sparkleBloom = 0f;
                badgeGlintProgress = -1f;
                badgeGlintIntensity = 0f;
                if (washProgressListener != null) washProgressListener.onWashProgress(1f);
                invalidate();
                return;
            }
            washAnimating = true;
            washProgress = 0f;
            washAnimator = ValueAnimator.ofFloat(0f, 1f);
            washAnimator.setDuration(WAVE_WASH_DURATION_MS);
            washAnimator.setInterpolator(WASH_EASE);
            washAnimator.addUpdateListener(animation -> {
                washProgress = (float) animation.getAnimatedValue();
                // The sparkle runs over the first 56% of the wash: progress 0.28 gives phase 0.5,
                // and from 0.56 on the glint is set to -1 while the bloom has faded out.
                final float sparklePhase = Math.min(1f, washProgress / 0.56f);
                sparkleBloom = NebulaSummaryVisuals.smoothEnvelope(sparklePhase, 0.34f);
                badgeGlintProgress = sparklePhase < 1f ? sparklePhase : -1f;
                badgeGlintIntensity = sparkleBloom;
                if (washProgressListener != null) {
                    washProgressListener.onWashProgress(washProgress);
                }
                invalidate();
            });
            // cancel() on a ValueAnimator also calls onAnimationEnd, so cancelWashAnimator runs
            // this block too: progress snaps to 1 and the listener receives 1.
            washAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    washAnimating = false;
                    washProgress = 1f;
                    sparkleBloom = 0f;
                    badgeGlintProgress = -1f;
                    badgeGlintIntensity = 0f;
                    washAnimator = null;
                    if (washProgressListener != null) washProgressListener.onWashProgress(1f);
                    invalidate();
                }
            });
            washAnimator.start();
        }

        /**
         * Skipped during thinking or a wash, and when animators are off or the view is detached.
         * Intensity follows a smooth rise and fall scaled by the caller's value, and the sparkle
         * bloom follows at 85% of it.
         */
        void startBadgeGlint(long durationMs, float intensity) {
            if (thinkingMode || washAnimating || !ValueAnimator.areAnimatorsEnabled()
                    || !isAttachedToWindow()) {
                return;
            }
            cancelGlintAnimator();
            glintAnimator = ValueAnimator.ofFloat(0f, 1f);
            glintAnimator.setDuration(durationMs);
            glintAnimator.setInterpolator(GLINT_EASE);
            glintAnimator.addUpdateListener(animation -> {
                badgeGlintProgress = (float) animation.getAnimatedValue();
                badgeGlintIntensity = NebulaSummaryVisuals.smoothEnvelope(badgeGlintProgress, 0.30f)
                        * intensity;
                sparkleBloom = badgeGlintIntensity * 0.85f;
                invalidate();
            });
            glintAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    badgeGlintProgress = -1f;
                    badgeGlintIntensity = 0f;
                    sparkleBloom = 0f;
                    glintAnimator = null;
                    invalidate();
                }
            });
            glintAnimator.start();
        }

        /**
         * Leaves thinkingMode and thinkingDesiredVisible set, so onVisibilityAggregated can
         * restart the wave later. A running wash is finished at once and the listener is told 1.
         */
        void cancelTransientVisuals() {
            stopThinkingAnimators();
            cancelGlintAnimator();
            if (washAnimating) {
                cancelWashAnimator();
                washProgress = 1f;
                if (washProgressListener != null) washProgressListener.onWashProgress(1f);
            }
        }

        /** 停止全部动画并复位流光、拖拽光效与监听。 */
        void resetAllVisuals() {
            thinkingMode = false;
            thinkingDesiredVisible = false;
            stopThinkingAnimators();
            cancelWashAnimator();
            cancelGlintAnimator();
            washProgress = 1f;
            dragLuminescence = 1f;
            // Dropping the listener means a later wash cannot touch this container's lines until
            // update installs a new one.
            washProgressListener = null;
        }

        /**
         * Zeroing the fade alpha makes onDraw in thinking mode draw nothing until
         * beginThinkingVisuals fades in again.
         */
        private void stopThinkingAnimators() {
            thinkingScheduled = false;
            removeCallbacks(startThinkingRunnable);
            if (thinkingFadeAnimator != null) {
                thinkingFadeAnimator.cancel();
                thinkingFadeAnimator = null;
            }
            if (thinkingScanAnimator != null) {
                thinkingScanAnimator.cancel();
                thinkingScanAnimator = null;
            }
            thinkingFadeAlpha = 0f;
            thinkingPhase = 0f;
        }

        /**
         * Leaves washProgress as it is; every caller sets it to 1 itself where that is needed.
         */
        private void cancelWashAnimator() {
            if (washAnimator != null) {
                washAnimator.cancel();
                washAnimator = null;
            }
            washAnimating = false;
            sparkleBloom = 0f;
            badgeGlintProgress = -1f;
            badgeGlintIntensity = 0f;
        }

        private void cancelGlintAnimator() {
            if (glintAnimator != null) {
                glintAnimator.cancel();
                glintAnimator = null;
            }
            badgeGlintProgress = -1f;
            badgeGlintIntensity = 0f;
            sparkleBloom = 0f;
        }

        @Override
        public void onVisibilityAggregated(boolean isVisible) {
            super.onVisibilityAggregated(isVisible);
            if (!isVisible) {
                cancelTransientVisuals();
                return;
            }
            if (thinkingMode && thinkingDesiredVisible && ValueAnimator.areAnimatorsEnabled()
                    && !thinkingScheduled && thinkingScanAnimator == null) {
                thinkingScheduled = true;
                removeCallbacks(startThinkingRunnable);
                postDelayed(startThinkingRunnable, THINKING_DEBOUNCE_MS);
            }
        }

        @Override
        protected void onAttachedToWindow() {
            super.onAttachedToWindow();
            getViewTreeObserver().addOnPreDrawListener(this);
        }

        @Override
        public boolean onPreDraw() {
            final ViewParent parent = getParent();
            if (parent instanceof ViewGroup) {
                beforeOverlayDraw((ViewGroup) parent, state);
            }
            return true;
        }

        @Override
        protected void onDetachedFromWindow() {
            state.heightNotifyScheduled = false;
            getViewTreeObserver().removeOnPreDrawListener(this);
            cancelExpandAnimation(state);
            cancelTransientVisuals();
            super.onDetachedFromWindow();
        }

        /**
         * Created once with unit geometry for the current surface and style, and rebuilt only
         * after setDarkSurface or setGlowStyle set it to null.
         */
        private void ensureWaveShader() {
            if (scanWaveShader == null) {
                scanWaveShader = NebulaSummaryVisuals.createFeatheredWaveShader(
                        1f, 0f, 1f, darkSurface, xiaoAiStyle);
            }
        }

        /**
         * The gradient spans feather pixels and is clamped. In LTR it runs from opaque to clear,
         * so text left of the wave stays visible; in RTL it runs the other way. Changes under 1 px
         * reuse the cached shader.
         */
        private void ensureMaskShader(float feather, boolean rtl) {
            if (revealMaskShader != null && cachedMaskRtl == rtl
                    && Math.abs(cachedMaskFeather - feather) < 1f) return;
            cachedMaskFeather = feather;
            cachedMaskRtl = rtl;
            revealMaskShader = rtl
                    ? new LinearGradient(0f, 0f, feather, 0f,
                    0x00FFFFFF, 0xFFFFFFFF, Shader.TileMode.CLAMP)
                    : new LinearGradient(0f, 0f, feather, 0f,
                    0xFFFFFFFF, 0x00FFFFFF, Shader.TileMode.CLAMP);
        }

        /**
         * Rebuilt when the width changes by 1 px or more, or when the surface or style changes.
         */
        private void ensureTextTrailShader(float trailWidth) {
            if (textTrailShader != null && cachedTrailDark == darkSurface
                    && cachedTrailXiaoAi == xiaoAiStyle
                    && Math.abs(cachedTrailWidth - trailWidth) < 1f) return;
            cachedTrailWidth = trailWidth;
            cachedTrailDark = darkSurface;
            cachedTrailXiaoAi = xiaoAiStyle;
            textTrailShader = NebulaSummaryVisuals.createTextTrailGradient(
                    trailWidth, darkSurface, xiaoAiStyle);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            final float width = getWidth();
            final float height = getHeight();
            if (width <= 0f || height <= 0f) return;

            final boolean rtl = getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
            if (thinkingMode) {
                if (thinkingFadeAlpha > 0.01f) {
                    // The band is at least 76 dp wide and travels from 40% of its width outside
                    // the start edge to 40% outside the end edge. With width 300 and density 2,
                    // waveWidth is max(152, 138) = 152, start is -60.8, end is 360.8, and phase
                    // 0.5 puts the centre at 150.
                    final float waveWidth = Math.max(76f * density, width * 0.46f);
                    ensureWaveShader();
                    final float start = rtl
                            ? width + waveWidth * 0.40f
                            : -waveWidth * 0.40f;
                    final float end = rtl
                            ? -waveWidth * 0.40f
                            : width + waveWidth * 0.40f;
                    final float travel = end - start;
                    final float wavePhase = thinkingPhase;
                    final float envelope = NebulaSummaryVisuals.smoothEnvelope(wavePhase, 0.16f);
                    // The alpha never drops below 48% of the fade, and the envelope adds up to 52%
                    // in the middle of each sweep.
                    final float alpha = thinkingFadeAlpha * (0.48f + envelope * 0.52f);
                    final float bandAlpha = alpha * (darkSurface ? 1f : 0.92f);
                    NebulaSummaryVisuals.drawTiltedNebulaWave(canvas, 0f, 0f, width, height,
                            start + travel * wavePhase, waveWidth, bandAlpha,
                            darkSurface, scanWaveShader, shaderMatrix, wavePaint);
                }
                return;
            }

            // Synced before any text is drawn, because the badge span draws during super.onDraw.
            badgeSpan.syncAnimationState(darkSurface, xiaoAiStyle, dragLuminescence,
                    sparkleBloom, badgeGlintProgress, badgeGlintIntensity);
            if (!washAnimating) {
                super.onDraw(canvas);
                return;
            }

            // textWidth is the widest line plus 32 dp, clamped between 65% and 100% of the view,
            // so the wave finishes just past short text. With width 600, density 2 and a widest
            // line of 200, it is max(390, 264) = 390.
            final Layout layout = getLayout();
            float textWidth = width;
            if (layout != null && layout.getLineCount() > 0) {
                float measured = 0f;
                for (int i = 0; i < layout.getLineCount(); i++) {
                    measured = Math.max(measured, layout.getLineWidth(i));
                }
                if (measured > 0f) {
                    textWidth = Math.min(width, Math.max(width * 0.65f, measured + 32f * density));
                }
            }

            // The feather is at least 40 dp. Continuing the example, feather is max(80, 109.2) =
            // 109.2 and the overshoot is 125.58, so in LTR the wave runs from -38.22 to 515.58 and
            // fully clears the text.
            final float feather = Math.max(40f * density, textWidth * 0.28f);
            final float overshoot = feather * 1.15f;
            final float start = rtl ? width + feather * 0.35f : -feather * 0.35f;
            final float end = rtl ? width - textWidth - overshoot : textWidth + overshoot;

            // A separate layer makes the DST_IN mask and the SRC_ATOP trail combine only with the
            // text drawn here, not with the notification behind the view.
            final int saveLayer = canvas.saveLayer(0f, 0f, width, height, null);
            super.onDraw(canvas);

            final float progress = washProgress;
            final float waveX = start + (end - start) * progress;
            final float bloom = NebulaSummaryVisuals.smoothEnvelope(progress, 0.24f);

            if (bloom > 0.01f) {
                final float trailWidth = Math.max(58f * density, textWidth * 0.38f);
                ensureTextTrailShader(trailWidth);
                // In LTR the trail spans from 78% of its width behind waveX to 22% ahead; in RTL
                // this is mirrored. Most of the tint therefore sits on the side that is already
                // revealed.
                final float trailStart = waveX - trailWidth * (rtl ? 0.22f : 0.78f);
                shaderMatrix.reset();
                shaderMatrix.setTranslate(trailStart, 0f);
                textTrailShader.setLocalMatrix(shaderMatrix);
                trailPaint.setShader(textTrailShader);
                trailPaint.setAlpha(NebulaSummaryVisuals.clamp255(Math.round(255f * bloom)));
                canvas.drawRect(0f, 0f, width, height, trailPaint);
                trailPaint.setShader(null);
            }

            // The mask is applied after the trail, so both the text and its tint are clipped to
            // the revealed side.
            ensureMaskShader(feather, rtl);
            final float maskStart = rtl ? waveX : waveX - feather;
            shaderMatrix.reset();
            shaderMatrix.setTranslate(maskStart, 0f);
            revealMaskShader.setLocalMatrix(shaderMatrix);
            maskPaint.setShader(revealMaskShader);
            canvas.drawRect(0f, 0f, width, height, maskPaint);
            maskPaint.setShader(null);
            canvas.restoreToCount(saveLayer);

            // The band is drawn after the layer is restored, so the mask does not clip it and it
            // can pass over text that is still hidden.
            if (bloom > 0.01f) {
                final float waveWidth = Math.max(62f * density, textWidth * 0.38f);
                ensureWaveShader();
                final float waveBandAlpha = bloom * (darkSurface ? 1f : 0.94f);
                NebulaSummaryVisuals.drawTiltedNebulaWave(canvas, 0f, 0f, width, height,
                        waveX, waveWidth, waveBandAlpha,
                        darkSurface, scanWaveShader, shaderMatrix, wavePaint);
            }
        }
    }

    /**
     * Replacement span drawing the dual sparkle, the "AI 摘要" label and an
     * optional hairline divider before the summary text.
     */
    private static final class NebulaBadgeSpan extends ReplacementSpan {

        /**
         * The badge caches its geometry and shaders per text size, surface and style.
         * syncAnimationState copies in the per-frame animation values.
         */
        private final float density;
        private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint glintLabelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint hairlinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path sparklePath = new Path();
        private final Matrix shaderMatrix = new Matrix();
        private LinearGradient sparkleShader;
        private LinearGradient labelShader;
        private LinearGradient glintShader;
        private LinearGradient hairlineShader;
        private boolean darkSurface = true;
        private boolean xiaoAiStyle = GlowStyle.isXiaoAi();
        private boolean showHairline = true;
        private float alphaScale = 1f;
        private float sparkleBloom;
        private float glintProgress = -1f;
        private float glintIntensity;
        /**
         * NaN makes the first size comparison in ensureMetrics fail, because abs(NaN) < 0.25 is
         * false.
         */
        private float cachedTextSize = Float.NaN;
        private float cachedPrimaryR;
        private float cachedDualW;
        private float cachedLabelW;
        private float cachedHairlineHalfH;
        private boolean cachedDark;
        private boolean cachedXiaoAi;

        NebulaBadgeSpan(float density) {
            this.density = density;
            // Weight 600 without italic, used for the label and for its sheen pass.
            final Typeface semiBold = Typeface.create(Typeface.DEFAULT, 600, false);
            fillPaint.setStyle(Paint.Style.FILL);
            labelPaint.setTypeface(semiBold);
            labelPaint.setLetterSpacing(0.015f);
            glintLabelPaint.setTypeface(semiBold);
            glintLabelPaint.setLetterSpacing(0.015f);
            hairlinePaint.setStyle(Paint.Style.STROKE);
            hairlinePaint.setStrokeCap(Paint.Cap.ROUND);
            hairlinePaint.setStrokeWidth(Math.max(1f, 0.8f * density));
        }

        void setXiaoAiStyle(boolean xiaoAi) {
            if (xiaoAiStyle == xiaoAi) return;
            xiaoAiStyle = xiaoAi;
            invalidateShaders();
        }

        /**
         * Shaders are invalidated only when the surface or style actually changes; the four
         * animation values are copied on every draw.
         */
        void syncAnimationState(boolean darkSurface, boolean xiaoAiStyle, float alphaScale,
                                float sparkleBloom, float glintProgress, float glintIntensity) {
            if (this.darkSurface != darkSurface || this.xiaoAiStyle != xiaoAiStyle) {
                this.darkSurface = darkSurface;
                this.xiaoAiStyle = xiaoAiStyle;
                invalidateShaders();
            }
            this.alphaScale = alphaScale;
            this.sparkleBloom = sparkleBloom;
            this.glintProgress = glintProgress;
            this.glintIntensity = glintIntensity;
        }

        void setShowHairline(boolean showHairline) {
            this.showHairline = showHairline;
        }

        void invalidateShaders() {
            sparkleShader = null;
            labelShader = null;
            glintShader = null;
            hairlineShader = null;
        }

        /**
         * Recomputes when the text size moves by 0.25 px or more, when the surface or style
         * changed, or after invalidateShaders cleared labelShader. The sparkle radius is max(4.4
         * dp, 35.5% of text size): a 40 px text at density 2.75 gives max(12.1, 14.2) = 14.2.
         */
        private void ensureMetrics(Paint textPaint) {
            final float textSize = textPaint.getTextSize();
            if (Math.abs(textSize - cachedTextSize) < 0.25f
                    && cachedDark == darkSurface
                    && cachedXiaoAi == xiaoAiStyle
                    && labelShader != null) {
                return;
            }
            cachedTextSize = textSize;
            cachedDark = darkSurface;
            cachedXiaoAi = xiaoAiStyle;
            cachedPrimaryR = Math.max(4.4f * density, textSize * 0.355f);
            cachedDualW = NebulaSummaryVisuals.dualSparkleWidth(cachedPrimaryR);
            final float labelSize = textSize * 0.90f;
            labelPaint.setTextSize(labelSize);
            glintLabelPaint.setTextSize(labelSize);
            cachedLabelW = labelPaint.measureText("AI 摘要");
            sparkleShader = NebulaSummaryVisuals.createDiagonalSparkleGradient(
                    0f, -cachedPrimaryR, cachedDualW, cachedPrimaryR,
                    darkSurface, xiaoAiStyle);
            labelShader = NebulaSummaryVisuals.createHorizontalBadgeGradient(
                    0f, cachedLabelW, darkSurface, xiaoAiStyle);
            glintShader = NebulaSummaryVisuals.createGlintSheenGradient(
                    Math.max(24f * density, cachedLabelW * 0.65f), darkSurface, xiaoAiStyle);
            // Left null so draw rebuilds it from the current ascent-based half height.
            hairlineShader = null;
        }

        @Override
        public int getSize(Paint paint, CharSequence text, int start, int end,
                           Paint.FontMetricsInt fontMetrics) {
            ensureMetrics(paint);
            if (!showHairline) {
                return Math.round(cachedDualW + 3f * density + cachedLabelW);
            }
            final float hairlineW = Math.max(1f, 0.8f * density);
            final float after = 5f * density;
            return Math.round(cachedDualW + 3f * density + cachedLabelW
                    + 4.8f * density + hairlineW + after);
        }

        @Override
        public void draw(Canvas canvas, CharSequence text, int start, int end,
                         float x, int top, int y, int bottom, Paint textPaint) {
            ensureMetrics(textPaint);
            if (alphaScale <= 0.01f) return;

            // Half height is 36% of the ascent, and the badge is centred that far above the
            // baseline: ascent -40 gives halfOrbH 14.4 and cy = y - 14.4.
            final float halfOrbH = -textPaint.ascent() * 0.72f * 0.5f;
            final float cy = y - halfOrbH;
            shaderMatrix.reset();
            shaderMatrix.setTranslate(x, cy);
            sparkleShader.setLocalMatrix(shaderMatrix);
            NebulaSummaryVisuals.drawDualSparkle(canvas, x, cy, cachedPrimaryR,
                    darkSurface, xiaoAiStyle, alphaScale, sparkleBloom, sparkleShader,
                    fillPaint, sparklePath);

            final float labelX = x + cachedDualW + 3f * density;
            // Offsets the baseline by half of ascent plus descent, which centres the label's glyph
            // box on cy.
            final float labelY = cy - (labelPaint.ascent() + labelPaint.descent()) * 0.5f;
            shaderMatrix.reset();
            shaderMatrix.setTranslate(labelX, 0f);
            labelShader.setLocalMatrix(shaderMatrix);
            labelPaint.setShader(labelShader);
            labelPaint.setAlpha(NebulaSummaryVisuals.clamp255(
                    Math.round(alphaScale * 255f)));
            canvas.drawText("AI 摘要", labelX, labelY, labelPaint);
            labelPaint.setShader(null);

            // The sheen redraws the label with a moving gradient. Progress 0 puts it glintW left
            // of x, and progress 1 puts it glintW past the label's end, so it enters and leaves
            // fully outside the label.
            if (glintProgress >= 0f && glintIntensity > 0.01f) {
                final float glintW = Math.max(24f * density, cachedLabelW * 0.65f);
                final float travelW = cachedDualW + 3f * density + cachedLabelW + glintW * 2f;
                final float glintX = x - glintW + travelW * glintProgress;
                shaderMatrix.reset();
                shaderMatrix.setTranslate(glintX, 0f);
                glintShader.setLocalMatrix(shaderMatrix);
                glintLabelPaint.setShader(glintShader);
                glintLabelPaint.setAlpha(NebulaSummaryVisuals.clamp255(
                        Math.round(glintIntensity * 255f * alphaScale)));
                canvas.drawText("AI 摘要", labelX, labelY, glintLabelPaint);
                glintLabelPaint.setShader(null);
            }

            if (!showHairline) return;

            final float hairlineW = Math.max(1f, 0.8f * density);
            final float hairlineX = labelX + cachedLabelW + 4.8f * density + hairlineW * 0.5f;
            // Rebuilt only when the half height shifts by more than 0.5 px, or after the shaders
            // were invalidated.
            if (hairlineShader == null || Math.abs(cachedHairlineHalfH - halfOrbH) > 0.5f) {
                cachedHairlineHalfH = halfOrbH;
                hairlineShader = NebulaSummaryVisuals.createHairlineGradient(
                        -halfOrbH, halfOrbH, darkSurface, xiaoAiStyle);
            }
            shaderMatrix.reset();
            shaderMatrix.setTranslate(0f, cy);
            hairlineShader.setLocalMatrix(shaderMatrix);
            hairlinePaint.setShader(hairlineShader);
            // The base is 86% and the bloom adds up to 25%, capped at 1. Full bloom at alphaScale
            // 1 gives 1.11, which is clamped to 1.
            final float lineAlpha = Math.min(1f, (0.86f + sparkleBloom * 0.25f) * alphaScale);
            hairlinePaint.setAlpha(NebulaSummaryVisuals.clamp255(Math.round(lineAlpha * 255f)));
            canvas.drawLine(hairlineX, cy - halfOrbH, hairlineX, cy + halfOrbH, hairlinePaint);
            hairlinePaint.setShader(null);
        }
    }

    /**
     * Classes are loaded from the SystemUI class loader. Anything thrown before the hook calls at
     * the end leaves no interception installed, and install logs the failure.
     */
    private SystemUiGroupText(ModuleMain module, ClassLoader classLoader) throws Exception {
        this.module = module;
        rowClass = classLoader.loadClass(
                "com.android.systemui.statusbar.notification.row.ExpandableNotificationRow"
        );
        Class<?> containerClass = classLoader.loadClass(
                "com.android.systemui.statusbar.notification.stack.NotificationChildrenContainer"
        );
        Class<?> hybridClass = classLoader.loadClass(
                "com.android.systemui.statusbar.notification.row.HybridNotificationView"
        );
        Class<?> entryClass = classLoader.loadClass(
                "com.android.systemui.statusbar.notification.collection.NotificationEntry"
        );
        getEntry = SystemUiPrioritySection.requireMethod(rowClass, "getEntry");
        getChildren = SystemUiPrioritySection.requireMethod(rowClass, "getAttachedChildren");
        getParent = SystemUiPrioritySection.requireMethod(rowClass, "getNotificationParent");
        getChildrenContainer = SystemUiPrioritySection.requireMethod(rowClass, "getChildrenContainer");
        getSingleLine = SystemUiPrioritySection.requireMethod(rowClass, "getSingleLineView");
        shouldShowPublic = SystemUiPrioritySection.requireMethod(rowClass, "shouldShowPublic");
        // Optional here: needsPublicView also checks mShowingPublic only when the field exists.
        showingPublic = ModuleMain.findField(rowClass, "mShowingPublic");
        isGroupExpansionChanging =
                ModuleMain.findMethod(rowClass, "isGroupExpansionChanging");
        notifyHeightChanged = ModuleMain.findMethod(rowClass, "notifyHeightChanged",
                String.class, boolean.class);
        setMeasuredDimensionMethod = ModuleMain.findMethod(
                View.class, "setMeasuredDimension", int.class, int.class);
        sbnField = SystemUiPrioritySection.requireField(entryClass, "mSbn");
        containingRow = SystemUiPrioritySection.requireField(containerClass, "mContainingNotification");
        attachedChildrenField = ModuleMain.findField(containerClass, "mAttachedChildren");
        childrenExpandedField = ModuleMain.findField(containerClass, "mChildrenExpanded");
        userSwipingField = ModuleMain.findField(containerClass, "mIsUserSwipingToExpandRow");
        childPaddingField = SystemUiPrioritySection.requireField(
                containerClass, "mChildPadding");
        headerTranslationField = SystemUiPrioritySection.requireField(
                containerClass, "mCurrentHeaderTranslation");
        minSingleLineHeightField = SystemUiPrioritySection.requireField(
                containerClass, "mMinSingleLineHeight");
        collapsedBottomPaddingField = ModuleMain.findField(
                containerClass, "mCollapsedBottomPadding");
        realHeightField = ModuleMain.findField(containerClass, "mRealHeight");
        overflowNumberField = SystemUiPrioritySection.requireField(
                containerClass, "mOverflowNumber");
        // The optional injector supplies the overflow margin and app icon size. Both are resolved
        // from the field's declared type, and both stay null when it is absent.
        injectorField = ModuleMain.findField(containerClass, "mInjector");
        if (injectorField != null) {
            final Class<?> injectorClass = injectorField.getType();
            overflowMarginEndField = ModuleMain.findField(injectorClass, "mOverflowNumberMarginEnd");
            miuiAppIconSizeField = ModuleMain.findField(injectorClass, "mMiuiAppIconSize");
        } else {
            overflowMarginEndField = null;
            miuiAppIconSizeField = null;
        }
        showingAsLowPriority = SystemUiPrioritySection.requireMethod(
                containerClass, "showingAsLowPriority"
        );
        isBundle = ModuleMain.findMethod(containerClass, "isBundle");
        getCollapsedHeaderMargin = SystemUiPrioritySection.requireMethod(
                containerClass, "getCollapsedHeaderMargin");
        getMaxAllowedVisibleChildren = SystemUiPrioritySection.requireMethod(
                containerClass, "getMaxAllowedVisibleChildren", boolean.class);
        getHybridTextView = SystemUiPrioritySection.requireMethod(hybridClass, "getTextView");
        getHybridTitleView = SystemUiPrioritySection.requireMethod(hybridClass, "getTitleView");
        Method miui = null;
        try {
            Class<?> settings = classLoader.loadClass(
                    "com.miui.systemui.notification.NotificationSettingsHelper"
            );
            miui = ModuleMain.findMethod(settings, "showMiuiStyle");
        } catch (Throwable ignored) {
            // Not present on every build; isMiuiStyle() then defaults to true.
        }
        showMiuiStyle = miui;

        // Defaults used when the SystemUI interpolator fields are missing, inaccessible, or hold
        // something that is not a TimeInterpolator.
        TimeInterpolator expand = new DecelerateInterpolator();
        TimeInterpolator collapse = new AccelerateInterpolator();
        try {
            final Class<?> groupAnim = classLoader.loadClass(
                    "com.android.systemui.statusbar.notification.stack.MiuiNotificationAnimationExtensionsKt"
            );
            final Field expandField = ModuleMain.findField(
                    groupAnim, "GROUP_ELEMENT_INTERPOLATOR");
            final Field collapseField = ModuleMain.findField(
                    groupAnim, "GROUP_ELEMENT_COLLAPSE_INTERPOLATOR");
            if (expandField != null) {
                final Object value = expandField.get(null);
                if (value instanceof TimeInterpolator) expand = (TimeInterpolator) value;
            }
            if (collapseField != null) {
                final Object value = collapseField.get(null);
                if (value instanceof TimeInterpolator) collapse = (TimeInterpolator) value;
            }
        } catch (Throwable ignored) {
            // Keep the default interpolators.
        }
        expandInterpolator = expand;
        collapseInterpolator = collapse;

        // Interceptions are installed only after every required lookup above succeeded, followed
        // by the glow style listener.
        hookHybridView(hybridClass);
        hookContainer(containerClass);
        hookContainerHeight(containerClass);
        hookRow(rowClass);
        GlowStyle.addListener(glowStyleListener);
    }

    /**
     * The instance is not stored. The interception lambdas and the GlowStyle listener capture it,
     * which keeps it reachable.
     */
    static void install(ModuleMain module, ClassLoader classLoader) {
        try {
            new SystemUiGroupText(module, classLoader);
            module.log(Log.INFO, TAG, "Hooked merged group summary view (Nebula Aurora)");
        } catch (Exception e) {
            module.log(Log.ERROR, TAG, "Failed to hook merged group summary view", e);
        }
    }

    /**
     * Iterates over a copy of the keys because update can add overlays through ensureOverlay while
     * the loop runs. The 550 ms glint at 0.78 marks a live style change on a summary that is
     * visible and not washing.
     */
    private void onGlowStyleChanged() {
        final boolean xiaoAi = GlowStyle.isXiaoAi();
        for (ViewGroup container : new ArrayList<>(overlays.keySet())) {
            final OverlayState state = overlayFor(container);
            if (state == null) continue;
            state.view.setGlowStyle(xiaoAi);
            if (state.mode == Mode.NONE) continue;
            try {
                final Object row = containingRow.get(container);
                if (row != null) {
                    update(row);
                    if (state.mode == Mode.SUMMARY
                            && container.isShown()
                            && state.view.getVisibility() == View.VISIBLE
                            && !state.view.isWashAnimating()) {
                        state.view.startBadgeGlint(550L, 0.78f);
                    }
                }
            } catch (Throwable e) {
                module.log(Log.WARN, TAG, "Failed to live-refresh group summary glow style", e);
            }
        }
    }

    /** Mirrors the first hybrid line's bind, visibility and transform calls onto the overlay. */
    private void hookHybridView(Class<?> hybridClass) {
        // Intercepts every declared overload with one of the four names, and the original method
        // always runs first, so the overlay reacts to the state the method leaves behind.
        for (Method method : hybridClass.getDeclaredMethods()) {
            final String name = method.getName();
            final Class<?>[] params = method.getParameterTypes();
            if (!name.equals("bind")
                    && !name.equals("setVisible")
                    && !name.equals("transformTo")
                    && !name.equals("transformFrom")) continue;
            method.setAccessible(true);
            // The two-parameter overloads whose second argument is a float are the progress-driven
            // transforms followed during a drag. Other transformTo and transformFrom overloads
            // start a timed fade.
            final boolean progressTransform = (name.equals("transformTo") || name.equals("transformFrom"))
                    && params.length == 2
                    && params[1] == float.class;
            module.hook(method).intercept(chain -> {
                Object result = chain.proceed();
                try {
                    final View hybrid = (View) chain.getThisObject();
                    final Object row = findRow(hybrid);
                    // Only hybrid lines inside a row that has a group parent matter; anything else
                    // returns the original result untouched.
                    if (row == null) return result;
                    final Object parent = getParent.invoke(row, (Object[]) null);
                    if (parent == null) return result;
                    // A rebind can change the content, so the whole group is re-resolved instead
                    // of just this line.
                    if (name.equals("bind")) {
                        update(parent);
                        return result;
                    }
                    final List<?> childrenList =
                            (List<?>) getChildren.invoke(parent, (Object[]) null);
                    if (childrenList == null || childrenList.isEmpty()) return result;
                    // Only the first child's line drives the overlay, because the overlay takes
                    // that line's place; the other lines' transitions are ignored.
                    if (childrenList.get(0) != row) return result;
                    final ViewGroup container =
                            (ViewGroup) getChildrenContainer.invoke(parent, (Object[]) null);
                    final OverlayState state = overlayFor(container);
                    if (state == null || state.mode == Mode.NONE) return result;
                    // Mirrors visibility at once, cancelling any fade and dropping drag transforms
                    // so the overlay matches the line exactly.
                    if (name.equals("setVisible")) {
                        final boolean visible = (boolean) chain.getArg(0);
                        cancelExpandAnimation(state);
                        resetRestTransform(state);
                        state.view.setAlpha(visible ? 1f : 0f);
                        state.view.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
                        if (!visible) state.view.cancelTransientVisuals();
                        return result;
                    }
                    if (progressTransform) {
                        syncDrag(state, hybrid);
                    } else if (name.equals("transformTo")) {
                        // A timed transformTo means the line is leaving, as the group expands, so
                        // the overlay fades out; transformFrom fades it back in.
                        startExpandFade(state, false);
                    } else if (name.equals("transformFrom")) {
                        startExpandFade(state, true);
                    }
                } catch (Exception e) {
                    module.log(Log.ERROR, TAG, "Failed to sync hybrid transition", e);
                }
                return result;
            });
        }
    }

    private void hookContainer(Class<?> containerClass) {
        // Intercepts onMeasure, onLayout and several state changes on the container. onMeasure
        // also gets a pass before the original runs; everything else is handled after it.
        for (Method method : containerClass.getDeclaredMethods()) {
            final String name = method.getName();
            if (!name.equals("onMeasure")
                    && !name.equals("onLayout")
                    && !name.equals("updateState")
                    && !name.equals("onNotificationUpdated")
                    && !name.equals("updateChildrenAppearance")
                    && !name.equals("removeNotification")
                    && !name.equals("onConfigurationChanged")) continue;
            method.setAccessible(true);
            module.hook(method).intercept(chain -> {
                // Measured before the original onMeasure, so adaptiveHeight is already known when
                // that method consults the height getters intercepted in hookContainerHeight. It
                // runs only when the height is unknown, the width changed or the text version
                // moved.
                if (name.equals("onMeasure")) {
                    try {
                        final ViewGroup container = (ViewGroup) chain.getThisObject();
                        final OverlayState state = overlayFor(container);
                        if (state != null && state.mode == Mode.SUMMARY
                                && state.view.getVisibility() != View.GONE) {
                            final int width = View.MeasureSpec.getSize((int) chain.getArg(0));
                            if (width > 0
                                    && (state.adaptiveHeight <= 0
                                    || state.measuredWidth != width
                                    || state.measuredTextVersion != state.textVersion)) {
                                measureOverlay(container, state, width, false, true);
                            }
                        }
                    } catch (Exception e) {
                        module.log(Log.ERROR, TAG,
                                "Failed pre-measuring adaptive summary height", e);
                    }
                }
                final Object result = chain.proceed();
                try {
                    final ViewGroup container = (ViewGroup) chain.getThisObject();
                    switch (name) {
                        // After the original, the overlay is measured again against the final
                        // spec, and the container's measured height is raised to fit the card if
                        // needed.
                        case "onMeasure" -> {
                            final OverlayState state = overlayFor(container);
                            if (state == null || state.view.getVisibility() == View.GONE) break;
                            final int widthSpec = (int) chain.getArg(0);
                            final int heightSpec = (int) chain.getArg(1);
                            measureOverlay(container, state,
                                    View.MeasureSpec.getSize(widthSpec), false, true);
                            ensureContainerMeasuredHeight(container, state, heightSpec);
                        }
                        case "onLayout" -> {
                            final OverlayState state = overlayFor(container);
                            if (state == null || state.view.getVisibility() == View.GONE) break;
                            // The onLayout arguments are changed, l, t, r, b, so the width is r
                            // minus l.
                            measureOverlay(container, state,
                                    (int) chain.getArg(3) - (int) chain.getArg(1),
                                    true, true
                            );
                        }
                        // The removed child is no longer in the children list, so its line is
                        // restored here first; otherwise it could stay transparent.
                        case "removeNotification" -> {
                            final Object child = chain.getArg(0);
                            if (child != null) {
                                restoreSingleLine((View) getSingleLine.invoke(child, (Object[]) null));
                            }
                            update(containingRow.get(container));
                        }
                        default -> update(containingRow.get(container));
                    }
                } catch (Exception e) {
                    module.log(Log.ERROR, TAG, "Failed in container hook: " + name, e);
                }
                return result;
            });
        }
    }

    /** Reports the adaptive card height from the collapsed container height getters. */
    private void hookContainerHeight(Class<?> containerClass) {
        // Only zero-argument getters with these four names are intercepted.
        for (Method method : containerClass.getDeclaredMethods()) {
            final String name = method.getName();
            if (method.getParameterCount() != 0) continue;
            final boolean intrinsic = name.equals("getIntrinsicHeight");
            final boolean collapsedNoHeader = name.equals("getCollapsedHeightWithoutHeader");
            final boolean collapsed = name.equals("getCollapsedHeight");
            final boolean min = name.equals("getMinHeight");
            if (!intrinsic && !collapsedNoHeader && !collapsed && !min) continue;
            method.setAccessible(true);
            module.hook(method).intercept(chain -> {
                final ViewGroup container = (ViewGroup) chain.getThisObject();
                final OverlayState state = overlayFor(container);
                // The original height is used unless the container is in summary mode with a known
                // card height.
                if (state == null || state.mode != Mode.SUMMARY
                        || state.adaptiveHeight <= 0) {
                    return chain.proceed();
                }
                try {
                    // 展开中或用户正在下拉展开时保留原生 intrinsic 高度。
                    if (intrinsic) {
                        final Field expanded = childrenExpandedField;
                        if (expanded != null && expanded.getBoolean(container)) {
                            return chain.proceed();
                        }
                        final Field swiping = userSwipingField;
                        if (swiping != null && swiping.getBoolean(container)) {
                            return chain.proceed();
                        }
                    }
                    // Checked on every getter call, because the priority, bundle, child-count and
                    // privacy state can change between updates.
                    if (!canUseAdaptiveCollapsedHeight(container)) return chain.proceed();
                    // The value without the header subtracts the current header translation, never
                    // going below 1: adaptive 300 with translation 40 gives 260.
                    if (collapsedNoHeader) {
                        return Math.max(1, state.adaptiveHeight
                                - headerTranslationField.getInt(container));
                    }
                    return state.adaptiveHeight;
                } catch (Exception e) {
                    module.log(Log.ERROR, TAG, "Failed in adaptive height hook: " + name, e);
                    return chain.proceed();
                }
            });
        }
    }

    /**
     * Mirrors the gating in resolveState. The child-count test is skipped when mAttachedChildren
     * is missing or is not a List.
     */
    private boolean canUseAdaptiveCollapsedHeight(ViewGroup container) throws Exception {
        if ((boolean) showingAsLowPriority.invoke(container, (Object[]) null)) return false;
        if (isBundle != null && (boolean) isBundle.invoke(container, (Object[]) null)) {
            return false;
        }
        if (attachedChildrenField != null) {
            Object kids = attachedChildrenField.get(container);
            if (kids instanceof List && ((List<?>) kids).size() < 2) return false;
        }
        final Object row = containingRow.get(container);
        return row != null && !needsPublicView(row);
    }

    /**
     * After each listed row method, the group is refreshed: the parent when this row is a child,
     * otherwise the row itself.
     */
    private void hookRow(Class<?> rowClass) {
        for (Method method : rowClass.getDeclaredMethods()) {
            final String name = method.getName();
            if (!name.equals("addChildNotification")
                    && !name.equals("onNotificationUpdated")
                    && !name.equals("setHideSensitive")
                    && !name.equals("setHideSensitiveForIntrinsicHeight")
                    && !name.equals("setSensitive")
                    && !name.equals("setIsSummaryWithChildren")) continue;
            method.setAccessible(true);
            module.hook(method).intercept(chain -> {
                final Object result = chain.proceed();
                try {
                    final Object row = chain.getThisObject();
                    final Object parent = getParent.invoke(row, (Object[]) null);
                    update(parent != null ? parent : row);
                } catch (Exception e) {
                    module.log(Log.ERROR, TAG, "Failed to refresh group summary row state", e);
                }
                return result;
            });
        }
    }

    private Object findRow(View view) {
        // Returns the nearest ancestor that is a row, which for a hybrid line is the child row
        // that owns it.
        for (ViewParent parent = view.getParent(); parent != null; parent = parent.getParent()) {
            if (rowClass.isInstance(parent)) return parent;
        }
        return null;
    }

    /**
     * Returns null when the row has no entry; callers treat that as not eligible.
     */
    private StatusBarNotification sbn(Object row) throws Exception {
        final Object entry = getEntry.invoke(row, (Object[]) null);
        return entry != null ? (StatusBarNotification) sbnField.get(entry) : null;
    }

    /**
     * At least two slots: if the container allows 1 visible child, 2 are still covered.
     */
    private int maxCollapsedSlots(ViewGroup container) throws Exception {
        return Math.max(2, (int) getMaxAllowedVisibleChildren.invoke(container, true));
    }

    private boolean needsPublicView(Object row) throws ReflectiveOperationException {
        // True if the row either wants or is currently showing its public (redacted) version.
        if ((boolean) shouldShowPublic.invoke(row, (Object[]) null)
                || (showingPublic != null && showingPublic.getBoolean(row))) {
            return true;
        }
        return false;
    }

    /**
     * The summary and every child are checked; a single child that needs public content disables
     * the overlay for the group.
     */
    private boolean needsPublicView(Object row, List<?> children) throws ReflectiveOperationException {
        if (needsPublicView(row)) return true;
        for (Object child : children) {
            if (needsPublicView(child)) return true;
        }
        return false;
    }

    /**
     * Checks run in order: structure, low priority or bundle, summary extras, privacy, then each
     * child's group and marking, and finally a fingerprint match with the summary or the thinking
     * fingerprint.
     */
    private GroupState resolveState(ViewGroup container, Object row, List<?> children) throws Exception {
        if (container == null || row == null || children == null || children.size() < 2) {
            return GroupState.NONE;
        }
        if ((boolean) showingAsLowPriority.invoke(container, (Object[]) null)) {
            return GroupState.NONE;
        }
        if (isBundle != null && (boolean) isBundle.invoke(container, (Object[]) null)) {
            return GroupState.NONE;
        }

        final StatusBarNotification summary = sbn(row);
        if (summary == null) return GroupState.NONE;
        final Bundle extras = summary.getNotification().extras;
        final String summaryText = extras.getString("localai.group_summary");
        final String summaryFp = extras.getString("localai.group_fingerprint");
        final String thinkingFp = extras.getString("localai.group_summarizing_fp");
        // A summary counts only with non-blank text and a fingerprint to compare against the
        // children.
        final boolean hasSummary = summaryText != null && !summaryText.isBlank()
                && summaryFp != null;
        final boolean thinkingActive = thinkingFp != null && !thinkingFp.isBlank();
        if (!hasSummary && !thinkingActive) return GroupState.NONE;
        if (needsPublicView(row)) return GroupState.NONE;
        final boolean prioritySummary = PriorityNotification.isGroupSummary(summary);

        final OverlayState existing = overlayFor(container);
        // An existing overlay's list is reused; a new group gets a throwaway list, and without an
        // overlay the fingerprint is recomputed on every call.
        final ArrayList<StatusBarNotification> versionChildren = existing != null
                ? existing.versionChildren : new ArrayList<>(children.size());
        if (versionChildren.size() != children.size()) {
            versionChildren.clear();
            if (existing != null) existing.versionFingerprint = null;
        }
        // Every child must share the summary's group key, and under a priority summary every child
        // must be marked. Entries are compared by identity, so a new StatusBarNotification object
        // at any position invalidates the fingerprint.
        for (int i = 0; i < children.size(); i++) {
            final Object child = children.get(i);
            if (needsPublicView(child)) return GroupState.NONE;
            final StatusBarNotification notification = sbn(child);
            if (notification == null
                    || !summary.getGroupKey().equals(notification.getGroupKey())) {
                return GroupState.NONE;
            }
            if (prioritySummary && !PriorityNotification.isMarked(notification)) {
                return GroupState.NONE;
            }
            if (i == versionChildren.size()) {
                versionChildren.add(notification);
            } else if (versionChildren.get(i) != notification) {
                versionChildren.set(i, notification);
                if (existing != null) existing.versionFingerprint = null;
            }
        }
        String versionFp = existing != null ? existing.versionFingerprint : null;
        if (versionFp == null) {
            versionFp = GroupSummaryData.versionFingerprint(versionChildren);
            if (existing != null) existing.versionFingerprint = versionFp;
        }
        // A matching summary takes precedence over thinking. A summary for an older set of
        // children falls back to thinking if the thinking fingerprint matches, and otherwise
        // yields NONE.
        if (hasSummary && versionFp.equals(summaryFp)) {
            return new GroupState(Mode.SUMMARY, summary.getGroupKey(), versionFp, summaryText);
        }
        if (thinkingActive && versionFp.equals(thinkingFp)) {
            return new GroupState(Mode.THINKING, summary.getGroupKey(), versionFp, null);
        }
        return GroupState.NONE;
    }

    private void update(Object row) throws Exception {
        // Central refresh called from every interception. It resolves the mode and then applies
        // thinking or summary visuals, line hiding, visibility and sizing.
        if (row == null) return;
        final ViewGroup container =
                (ViewGroup) getChildrenContainer.invoke(row, (Object[]) null);
        final List<?> children = (List<?>) getChildren.invoke(row, (Object[]) null);
        // Without a children container there is nothing to cover, so every child line hidden
        // earlier is restored.
        if (container == null) {
            if (children != null) {
                for (Object child : children) {
                    restoreSingleLine((View) getSingleLine.invoke(child, (Object[]) null));
                }
            }
            return;
        }

        final GroupState state = resolveState(container, row, children);
        if (state.mode == Mode.NONE) {
            clearOverlay(container, row, overlayFor(container), children, false);
            return;
        }

        final View firstLine = (View) getSingleLine.invoke(
                children.get(0), (Object[]) null);
        // The overlay is positioned from the first line, so without one nothing changes until a
        // later update.
        if (firstLine == null) return;
        // For example, 5 children with a maximum of 3 visible gives 3 covered slots.
        final int slots = Math.min(children.size(), maxCollapsedSlots(container));
        final OverlayState overlay = ensureOverlay(container);
        overlay.mode = state.mode;
        overlay.activeSlots = slots;

        if (state.mode == Mode.THINKING) {
            // In thinking mode every line stays visible under the wave, and the text is cleared so
            // only the band is drawn.
            for (int i = 0; i < children.size(); i++) {
                restoreSingleLine((View) getSingleLine.invoke(
                        children.get(i), (Object[]) null));
            }
            overlay.rawText = null;
            if (overlay.view.length() != 0) overlay.view.setText(null);
            if (overlay.view.getContentDescription() != null) {
                overlay.view.setContentDescription(null);
            }
            // Height 0 makes the intercepted getters return SystemUI's own collapsed heights while
            // thinking.
            syncAdaptiveHeight(container, row, overlay, 0, false);
            final TextView innerText =
                    (TextView) getHybridTextView.invoke(firstLine, (Object[]) null);
            final boolean darkSurface = detectDarkSurface(container, innerText);
            final boolean firstVisible = firstLine.getVisibility() == View.VISIBLE;
            overlay.view.setGlowStyle(GlowStyle.isXiaoAi());
            overlay.view.enterThinkingMode(darkSurface, container.isShown() && firstVisible);
            // While a fade is running, alpha and visibility are left to it so the update does not
            // cut the animation short.
            if (!overlay.animating) {
                resetRestTransform(overlay);
                overlay.view.setAlpha(firstVisible ? 1f : 0f);
                overlay.view.setVisibility(firstVisible
                        ? View.VISIBLE : View.INVISIBLE);
            }
            layoutOrRequest(container, overlay);
            return;
        }

        // The key combines the children fingerprint and the text hash, so a regenerated summary
        // for the same children still counts as a first reveal and plays the wash.
        final String versionKey = state.versionFp + "#" + state.summaryText.hashCode();
        final String previousKey = revealedSummaries.get(state.groupKey);
        final boolean firstReveal = !versionKey.equals(previousKey);
        // Recorded even when the wash is not played, so a summary first seen off-screen never
        // plays the entrance wash later and gets the revisit glint instead.
        revealedSummaries.put(state.groupKey, versionKey);
        final boolean playEntranceWash = firstReveal
                && container.isShown()
                && firstLine.getVisibility() == View.VISIBLE
                && ValueAnimator.areAnimatorsEnabled();

        // The text is applied before the wash starts, so the wave reveals the new summary rather
        // than the old one.
        syncStyleAndText(container, overlay, firstLine, state.summaryText, MAX_ADAPTIVE_LINES);

        if (playEntranceWash) {
            overlay.view.setWashProgressListener(
                    progress -> applyHybridWashAlpha(container, progress));
            overlay.view.startWaveWashReveal();
            // The first apply happens at progress 0, which leaves covered lines opaque until the
            // wave advances.
            applyHybridWashAlpha(container, overlay.view.getWashProgress());
        } else if (overlay.view.isWashAnimating()) {
            // A wash started by an earlier update keeps driving the line alpha, so the lines are
            // not hidden abruptly before it ends.
            applyHybridWashAlpha(container, overlay.view.getWashProgress());
        } else {
            if (firstReveal && !container.isShown()) {
                // 折叠/后台里第一次得到终版摘要：记入不可见基线，下次进入屏幕视作重访。
                overlay.wasVisibleOnScreen = false;
                // Back-dating by the debounce makes the first on-screen appearance count as a
                // revisit straight away.
                overlay.lastHiddenUptimeMs =
                        SystemClock.uptimeMillis() - REVISIT_HIDDEN_DEBOUNCE_MS;
            }
            overlay.view.enterSteadySummaryMode();
            // Steady state: the first slots lines are made transparent and any lines beyond the
            // slots are restored.
            for (int i = 0; i < children.size(); i++) {
                final View singleLine = (View) getSingleLine.invoke(
                        children.get(i), (Object[]) null);
                if (i < slots) hideSingleLine(singleLine);
                else restoreSingleLine(singleLine);
            }
        }

        if (!overlay.animating) {
            // Visibility follows the first line; an invisible overlay keeps its size, so layout
            // does not shift when it reappears.
            final boolean firstVisible = firstLine.getVisibility() == View.VISIBLE;
            resetRestTransform(overlay);
            overlay.view.setAlpha(firstVisible ? 1f : 0f);
            overlay.view.setVisibility(firstVisible ? View.VISIBLE : View.INVISIBLE);
        }
        layoutOrRequest(container, overlay);
    }

    /**
     * When the container is laid out, the overlay is measured and placed at once. Otherwise, in
     * summary mode, it is pre-measured with a fallback width so adaptiveHeight is ready for the
     * first layout, and then layout is requested.
     */
    private void layoutOrRequest(ViewGroup container, OverlayState overlay) throws Exception {
        if (container.getWidth() > 0) {
            measureOverlay(container, overlay, container.getWidth(), true, false);
        } else {
            if (overlay.mode == Mode.SUMMARY) {
                final int fallbackWidth =
                        resolveFallbackWidth(container, containingRow.get(container));
                if (fallbackWidth > 0) {
                    measureOverlay(container, overlay, fallbackWidth, false, false);
                }
            }
            container.requestLayout();
        }
    }

    /**
     * 容器尚未布局（{@code getWidth()} 为 0）时的宽度探测：依次取容器 measuredWidth、
     * row 的宽度与 measuredWidth、row 父视图去掉左右 padding 的宽度。
     */
    private static int resolveFallbackWidth(ViewGroup container, Object row) {
        final int containerWidth = container.getMeasuredWidth();
        if (containerWidth > 0) return containerWidth;
        if (row instanceof View) {
            final View rowView = (View) row;
            final int layoutWidth = rowView.getWidth();
            if (layoutWidth > 0) return layoutWidth;
            final int measured = rowView.getMeasuredWidth();
            if (measured > 0) return measured;
            final ViewParent rowParent = rowView.getParent();
            if (rowParent instanceof View) {
                final View parent = (View) rowParent;
                final int available = parent.getWidth()
                        - parent.getPaddingLeft()
                        - parent.getPaddingRight();
                if (available > 0) return available;
            }
        }
        return 0;
    }

    /** 沿 View 父链累加 top + translationY；不在祖先链上时返回 -1。 */
    private static int localTopInAncestor(View view, ViewGroup ancestor) {
        if (view == null || ancestor == null) return -1;
        float y = 0f;
        View current = view;
        while (current != null && current != ancestor) {
            // Each step adds the view's top and translation, so a line at top 10 with translation
            // 2 inside a parent at top 30 gives 42.
            y += current.getTop() + current.getTranslationY();
            final ViewParent parent = current.getParent();
            if (!(parent instanceof View)) return -1;
            current = (View) parent;
        }
        return current == ancestor ? Math.round(y) : -1;
    }

    /** 波纹推进时淡出被覆盖的单行视图，越过 44% 进度后完全透明。 */
    private void applyHybridWashAlpha(ViewGroup container, float progress) {
        try {
            final Object row = containingRow.get(container);
            if (row == null) return;
            final List<?> children = (List<?>) getChildren.invoke(row, (Object[]) null);
            if (children == null || children.isEmpty()) return;
            final OverlayState overlay = overlayFor(container);
            // Uses the slot count update stored when there is one, otherwise the container's
            // maximum.
            final int slots = overlay != null && overlay.activeSlots > 0
                    ? Math.min(children.size(), overlay.activeSlots)
                    : Math.min(children.size(), maxCollapsedSlots(container));
            // Alpha falls linearly to 0 at 44% progress: progress 0.22 gives 0.5, so the lines are
            // gone before the wave has crossed the text.
            final float firstAlpha = progress >= 0.44f
                    ? 0f
                    : Math.max(0f, Math.min(1f, 1f - progress / 0.44f));
            for (int i = 0; i < children.size(); i++) {
                final View view = (View) getSingleLine.invoke(children.get(i), (Object[]) null);
                if (view == null) continue;
                if (i < slots) {
                    hiddenHybrids.add(view);
                    if (Math.abs(view.getAlpha() - firstAlpha) > 0.005f) {
                        view.setAlpha(firstAlpha);
                    }
                    if (view.getImportantForAccessibility()
                            != View.IMPORTANT_FOR_ACCESSIBILITY_NO) {
                        view.setImportantForAccessibility(
                                View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                    }
                } else {
                    restoreSingleLine(view);
                }
            }
        } catch (Exception e) {
            module.log(Log.ERROR, TAG, "Failed to update hybrid alpha during wave wash", e);
        }
    }

    /** Resets the overlay and restores the single-line views it was hiding. */
    private void clearOverlay(ViewGroup container, Object row, OverlayState overlay,
                              List<?> children, boolean duringPreDraw)
            throws ReflectiveOperationException {
        // The full reset runs only once. A second clear finds NONE, null text and zero height and
        // skips to line restoration.
        if (overlay != null && (overlay.mode != Mode.NONE
                || overlay.rawText != null || overlay.adaptiveHeight != 0)) {
            cancelExpandAnimation(overlay);
            overlay.mode = Mode.NONE;
            overlay.rawText = null;
            overlay.activeSlots = 0;
            overlay.measuredWidth = 0;
            overlay.measuredTextHeight = 0;
            overlay.wasVisibleOnScreen = false;
            overlay.view.resetAllVisuals();
            resetRestTransform(overlay);
            overlay.view.setAlpha(0f);
            overlay.view.setVisibility(View.GONE);
            overlay.view.setText(null);
            overlay.view.setContentDescription(null);
            overlay.versionChildren.clear();
            overlay.versionFingerprint = null;
            // duringPreDraw is passed as the layout flag, so a clear made during pre-draw
            // posts the height notify instead of running it while drawing.
            syncAdaptiveHeight(container, row, overlay, 0, duringPreDraw);
        }
        // Restoration is skipped when no line is hidden anywhere, which avoids reflective calls
        // for every child.
        if (children != null && !hiddenHybrids.isEmpty()) {
            for (Object child : children) {
                restoreSingleLine((View) getSingleLine.invoke(child, (Object[]) null));
            }
        }
    }

    /**
     * Returns null once the view is no longer a child of this container, so ensureOverlay creates
     * a fresh overlay for it.
     */
    private OverlayState overlayFor(ViewGroup container) {
        final WeakReference<OverlayState> ref = overlays.get(container);
        final OverlayState overlay = ref != null ? ref.get() : null;
        return overlay != null && overlay.view.getParent() == container ? overlay : null;
    }

    private OverlayState ensureOverlay(ViewGroup container) {
        // Creates a hidden overlay, non-clickable and non-focusable, adds it as the container's
        // last child, and stores its state weakly under the container.
        GlowStyle.initInSystemUi(container.getContext());
        final OverlayState existing = overlayFor(container);
        if (existing != null) return existing;
        final NebulaSummaryView view = new NebulaSummaryView(container.getContext());
        view.setClickable(false);
        view.setLongClickable(false);
        view.setFocusable(false);
        view.setSingleLine(false);
        view.setEllipsize(TextUtils.TruncateAt.END);
        view.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        view.setTextDirection(View.TEXT_DIRECTION_LOCALE);
        final float density = container.getResources().getDisplayMetrics().density;
        // Initial spacing only; syncStyleAndText sets 3 dp on every summary update.
        view.setLineSpacing(Math.round(2.4f * density), 1f);
        view.setVisibility(View.GONE);
        container.addView(view);
        overlays.put(container, new WeakReference<>(view.state));
        return view.state;
    }

    /** 绘制前复核组条件与隐私状态：不满足则清除叠加层，否则同步尺寸与重访光效。 */
    private void beforeOverlayDraw(ViewGroup container, OverlayState overlay) {
        if (overlay.mode == Mode.NONE) return;
        List<?> children = null;
        Object row = null;
        boolean eligible = false;
        try {
            row = containingRow.get(container);
            if (row != null) {
                children = (List<?>) getChildren.invoke(row, (Object[]) null);
                // An exception while checking leaves eligible false, so the overlay is cleared
                // rather than drawn over content that might be private.
                eligible = children != null && children.size() >= 2
                        && !needsPublicView(row, children);
            }
        } catch (Exception e) {
            module.log(Log.ERROR, TAG, "Failed to check group summary privacy on pre-draw", e);
        }
        try {
            if (!eligible) {
                clearOverlay(container, row, overlay, children, true);
                return;
            }
            // Measurement and the revisit logic run only for a laid-out, non-gone overlay.
            if (overlay.view.getVisibility() != View.GONE && container.getWidth() > 0) {
                measureOverlay(container, overlay, container.getWidth(), true, true);
                syncRevisitVisibility(container, overlay);
            }
        } catch (Exception e) {
            module.log(Log.ERROR, TAG, "Failed to update group summary on pre-draw", e);
        }
    }

    private void syncRevisitVisibility(ViewGroup container, OverlayState overlay) {
        // Treated as seen only when shown, VISIBLE and at least 25% opaque, so a mid-fade overlay
        // does not count as a visit.
        final boolean visible = container.isShown()
                && overlay.view.getVisibility() == View.VISIBLE
                && overlay.view.getAlpha() >= 0.25f;
        if (overlay.mode == Mode.THINKING) {
            overlay.view.setThinkingVisible(visible);
            overlay.wasVisibleOnScreen = visible;
            return;
        }
        if (overlay.mode != Mode.SUMMARY) return;
        if (!visible) {
            if (overlay.wasVisibleOnScreen) {
                overlay.wasVisibleOnScreen = false;
                overlay.lastHiddenUptimeMs = SystemClock.uptimeMillis();
            }
            // Effects are cancelled only when the container itself is off screen; a temporary fade
            // keeps them.
            if (!container.isShown()) overlay.view.cancelTransientVisuals();
            return;
        }
        if (overlay.wasVisibleOnScreen) return;
        overlay.wasVisibleOnScreen = true;
        final long now = SystemClock.uptimeMillis();
        // A glint needs at least 450 ms hidden and 1200 ms since the last one. Hidden at 1000 and
        // seen at 1300 gives no glint; seen at 1500 plays one.
        final boolean revisitedAfterHide =
                overlay.lastHiddenUptimeMs > 0L
                        && now - overlay.lastHiddenUptimeMs >= REVISIT_HIDDEN_DEBOUNCE_MS;
        if (revisitedAfterHide
                && now - overlay.lastRevisitGlintMs >= REVISIT_GLINT_COOLDOWN_MS
                && !overlay.animating
                && !overlay.view.isWashAnimating()) {
            overlay.lastRevisitGlintMs = now;
            overlay.view.startBadgeGlint(550L, 0.72f);
        }
    }

    private boolean detectDarkSurface(ViewGroup container, TextView innerText) {
        // The line's current ink colour decides the surface, with night mode as a hint; without a
        // text view only night mode decides.
        final boolean nightMode = (container.getResources().getConfiguration().uiMode
                & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
        if (innerText == null) return nightMode;
        return NebulaSummaryVisuals.isDarkSurfaceFromInk(
                innerText.getCurrentTextColor(), nightMode);
    }

    private void syncStyleAndText(ViewGroup container, OverlayState overlay,
                                  View hybrid, String text, int maxLines) throws Exception {
        final TextView innerText =
                (TextView) getHybridTextView.invoke(hybrid, (Object[]) null);
        final boolean darkSurface = detectDarkSurface(container, innerText);
        final boolean xiaoAiStyle = GlowStyle.isXiaoAi();
        final int baseBodyColor = innerText != null
                ? innerText.getCurrentTextColor()
                : (darkSurface ? 0xD9FFFFFF : 0xCC000000);
        final int tinted = NebulaSummaryVisuals.tintSummaryBodyColor(
                baseBodyColor, darkSurface, xiaoAiStyle);

        boolean textChanged = false;
        if (innerText != null) {
            if (overlay.view.getTextSize() != innerText.getTextSize()) {
                overlay.view.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                        innerText.getTextSize());
                textChanged = true;
            }
            if (overlay.view.getIncludeFontPadding() != innerText.getIncludeFontPadding()) {
                overlay.view.setIncludeFontPadding(innerText.getIncludeFontPadding());
                textChanged = true;
            }
            Typeface typeface = innerText.getTypeface();
            // Italic bodies are converted to the normal style of the same family so the summary
            // always renders upright.
            if (typeface != null && typeface.isItalic()) {
                typeface = Typeface.create(typeface, Typeface.NORMAL);
            }
            if (!Objects.equals(overlay.view.getTypeface(), typeface)) {
                overlay.view.setTypeface(typeface);
                textChanged = true;
            }
        }
        if (overlay.view.getCurrentTextColor() != tinted) {
            overlay.view.setTextColor(tinted);
        }
        final float density = container.getResources().getDisplayMetrics().density;
        overlay.view.setLineSpacing(Math.round(3f * density), 1f);
        if (overlay.view.getMaxLines() != maxLines) {
            overlay.view.setMaxLines(maxLines);
            textChanged = true;
        }

        final Configuration config = container.getResources().getConfiguration();
        final float fontScale = config.fontScale;
        final int nightMask = config.uiMode & Configuration.UI_MODE_NIGHT_MASK;
        final float textSizePx = overlay.view.getTextSize();
        // These fields key the spannable rebuild. Any change, or different text, rebuilds the
        // badge and text.
        final boolean styleChanged = overlay.darkSurface != darkSurface
                || overlay.xiaoAiStyle != xiaoAiStyle
                || overlay.fontScale != fontScale
                || overlay.nightMask != nightMask
                || Math.abs(overlay.textSizePx - textSizePx) > 0.5f;
        // Same text and style: the spannable is kept, but layout-affecting changes still bump the
        // version so the next measure redoes the text height.
        if (text.equals(overlay.rawText) && !styleChanged) {
            if (textChanged) overlay.textVersion++;
            return;
        }

        // A font scale or size change drops the collapsed top snapshot, so the next measure takes
        // a new snapshot or falls back to the computed top.
        final boolean fontMetricsDirty = overlay.fontScale != fontScale
                || Math.abs(overlay.textSizePx - textSizePx) > 0.5f;
        overlay.rawText = text;
        overlay.darkSurface = darkSurface;
        overlay.xiaoAiStyle = xiaoAiStyle;
        overlay.fontScale = fontScale;
        overlay.nightMask = nightMask;
        overlay.textSizePx = textSizePx;
        if (fontMetricsDirty) {
            overlay.collapsedTop = 0;
        }
        overlay.view.setDarkSurface(darkSurface);
        overlay.view.setGlowStyle(xiaoAiStyle);
        // The content description repeats the cleaned text with the label, because the covered
        // lines were removed from accessibility.
        final String display = formatForDisplay(text, isMiuiStyle());
        overlay.view.setText(overlay.view.buildSummarySpannable(display));
        overlay.view.setContentDescription("AI 摘要：" + display);
        overlay.textVersion++;
    }

    /**
     * Strips the {@code "title N条通知："} prefix and joins multi-line summaries
     * into a single paragraph.
     */
    static String formatForDisplay(String raw, boolean miuiStyle) {
        if (raw == null) return "";
        String out = raw.trim();
        if (out.isEmpty()) return "";
        out = GROUP_PREFIX_PATTERN.matcher(out).replaceFirst("").trim();
        // If stripping the prefix leaves nothing, the trimmed original is shown instead.
        if (out.isEmpty()) out = raw.trim();
        if (out.indexOf('\n') < 0 && out.indexOf('\r') < 0) {
            return out;
        }
        final String[] parts = out.split("\\r?\\n");
        final ArrayList<String> tokens = new ArrayList<>(parts.length);
        for (String part : parts) {
            final String trimmed = part.trim();
            if (!trimmed.isEmpty()) tokens.add(trimmed);
        }
        if (tokens.isEmpty()) return out;
        // Blank lines are dropped and the rest joined: "A\n\nB" becomes "A；B" for CJK-primary text
        // and "A B" otherwise.
        final String separator = GroupSummaryData.isCjkPrimary(out) ? "；" : " ";
        return String.join(separator, tokens);
    }

    /** @return adaptive card height, or 0 when text height is unknown. */
    static int computeAdaptiveCardHeight(int textHeight, int top, int bottom, int minHeight) {
        if (textHeight <= 0) return 0;
        // For example, text 120, top 36, bottom 36 and minimum 176 gives max(176, 192) = 192.
        return Math.max(minHeight, top + textHeight + bottom);
    }

    /**
     * Summary mode sizes the card from its text; other modes cover the
     * collapsed child lines.
     */
    private void measureOverlay(ViewGroup container, OverlayState overlay, int parentWidth,
                                boolean layout, boolean originalPass)
            throws Exception {
        if (overlay.mode == Mode.SUMMARY) {
            measureAdaptiveSummary(container, overlay, parentWidth, layout, originalPass);
            return;
        }

        // Non-summary modes cover exactly the collapsed lines' rectangle, taken from bounds().
        final Rect bounds = bounds(container, overlay, parentWidth);
        if (bounds == null) return;
        final int width = bounds.width();
        final int height = bounds.height();
        // On a non-layout pass it always measures; on a layout pass it measures only when the size
        // changed.
        if (!layout || overlay.view.getMeasuredWidth() != width
                || overlay.view.getMeasuredHeight() != height) {
            overlay.view.measure(
                    View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY)
            );
        }
        if (layout && (overlay.view.getLeft() != bounds.left
                || overlay.view.getTop() != bounds.top
                || overlay.view.getRight() != bounds.right
                || overlay.view.getBottom() != bounds.bottom)) {
            overlay.view.layout(bounds.left, bounds.top, bounds.right, bounds.bottom);
        }
        applyScalePivot(overlay.view, width, height);
    }

    /**
     * Left and right come from the first line's padding, minus the overflow counter when more
     * children exist than slots. Top is a collapsed snapshot or a style default, the bottom
     * padding mirrors it, and the height comes from the measured text.
     */
    private void measureAdaptiveSummary(ViewGroup container, OverlayState overlay,
                                        int parentWidth, boolean layout, boolean originalPass)
            throws Exception {
        final Object row = containingRow.get(container);
        if (row == null || parentWidth <= 0) return;
        final List<?> children = (List<?>) getChildren.invoke(row, (Object[]) null);
        if (children == null || children.size() < 2) return;
        final View firstLine = (View) getSingleLine.invoke(children.get(0), (Object[]) null);
        if (firstLine == null) return;

        final int slots = maxCollapsedSlots(container);
        final boolean rtl = container.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
        int left = rtl ? firstLine.getPaddingEnd() : firstLine.getPaddingStart();
        int right = parentWidth - (rtl ? firstLine.getPaddingStart() : firstLine.getPaddingEnd());
        final View overflow = (View) overflowNumberField.get(container);
        if (overflow != null && overflow.getVisibility() != View.GONE
                && overflow.getMeasuredWidth() > 0 && children.size() > slots) {
            int marginEnd = 0;
            if (injectorField != null && overflowMarginEndField != null) {
                final Object injector = injectorField.get(container);
                if (injector != null) {
                    marginEnd = overflowMarginEndField.getInt(injector);
                }
            }
            final int overflowSpace = overflow.getMeasuredWidth() + marginEnd;
            if (rtl) left += overflowSpace;
            else right -= overflowSpace;
        }
        final int width = right - left;
        if (width <= 0) return;

        final float density = container.getResources().getDisplayMetrics().density;
        final boolean expanded = childrenExpandedField != null
                && childrenExpandedField.getBoolean(container);
        final boolean transforming = isGroupExpansionChanging != null
                && (boolean) isGroupExpansionChanging.invoke(row, (Object[]) null);
        // 仅在完全折叠、非过渡期间快照首行 top。
        if (!expanded && !transforming && container.isShown()
                && firstLine.getHeight() > 0) {
            final int top = localTopInAncestor(firstLine, container);
            // A snapshot is accepted only between 0 and 96 dp, so a transient or unrelated
            // position is not kept.
            if (top > 0 && top < Math.round(96f * density)) {
                overlay.collapsedTop = top;
            }
        }
        final boolean miuiStyle = isMiuiStyle();
        int top;
        // The top is chosen by priority: snapshot, then 13 dp when isMiuiStyle() is true, then the
        // header margin plus the current header translation.
        if (overlay.collapsedTop > 0) {
            top = overlay.collapsedTop;
        } else if (miuiStyle) {
            top = Math.round(13f * density);
        } else {
            final int header = (int) getCollapsedHeaderMargin.invoke(container, (Object[]) null);
            top = header + headerTranslationField.getInt(container);
        }
        // MIUI 上下留白一致；其他样式沿用容器的折叠底部 padding，缺省 14dp。
        final int bottomPadding;
        if (miuiStyle) {
            bottomPadding = top;
        } else if (collapsedBottomPaddingField != null) {
            final int designBottom = Math.round(collapsedBottomPaddingField.getFloat(container));
            bottomPadding = designBottom > 0 ? designBottom : Math.round(14f * density);
        } else {
            bottomPadding = Math.round(14f * density);
        }

        // The unbounded measurement is reused until the width or textVersion changes, so repeated
        // measure passes skip text layout.
        if (overlay.measuredWidth != width
                || overlay.measuredTextVersion != overlay.textVersion
                || overlay.measuredTextHeight <= 0) {
            // 宽度精确、高度不限，测出摘要全文所需高度。
            overlay.view.measure(
                    View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
            );
            overlay.measuredWidth = width;
            overlay.measuredTextVersion = overlay.textVersion;
            overlay.measuredTextHeight = overlay.view.getMeasuredHeight();
        }
        final int textHeight = overlay.measuredTextHeight;
        if (textHeight <= 0) return;

        final int minHeight = minAdaptiveCardHeight(container, density, top, bottomPadding);
        final int adaptiveHeight = computeAdaptiveCardHeight(
                textHeight, top, bottomPadding, minHeight);
        // The text area stretches to fill the minimum card height and is centred vertically by
        // gravity. Minimum 176, top 36, bottom 36 and text 60 give adaptive 176 and text height
        // max(60, 104) = 104.
        final int measureHeight = Math.max(textHeight, adaptiveHeight - top - bottomPadding);
        // originalPass is passed as the layout flag, so during SystemUI's own measure, layout or
        // pre-draw the height notification is posted rather than run inline.
        syncAdaptiveHeight(container, row, overlay, adaptiveHeight, originalPass);
        if (!layout || overlay.view.getMeasuredWidth() != width
                || overlay.view.getMeasuredHeight() != measureHeight) {
            overlay.view.measure(
                    View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(measureHeight, View.MeasureSpec.EXACTLY)
            );
        }
        final int bottom = top + measureHeight;
        overlay.bounds.set(left, top, right, bottom);
        if (layout && (overlay.view.getLeft() != left || overlay.view.getTop() != top
                || overlay.view.getRight() != right || overlay.view.getBottom() != bottom)) {
            overlay.view.layout(left, top, right, bottom);
        }
        applyScalePivot(overlay.view, width, measureHeight);
    }

    private int minAdaptiveCardHeight(ViewGroup container, float density,
                                      int top, int bottomPadding) {
        // When isMiuiStyle() is false, the minimum is top + max(mMinSingleLineHeight, 20 dp) +
        // bottom; a failed read falls back to 20 dp.
        if (!isMiuiStyle()) {
            int min = 0;
            try {
                min = minSingleLineHeightField.getInt(container);
            } catch (Throwable ignored) {
                // Falls back to the 20dp minimum below.
            }
            return top + Math.max(min, Math.round(20f * density)) + bottomPadding;
        }
        // MIUI：至少 64dp，或应用图标尺寸（缺省 40dp）加 30dp。
        int iconSize = Math.round(40f * density);
        try {
            if (injectorField != null) {
                final Object injector = injectorField.get(container);
                if (injector != null && miuiAppIconSizeField != null) {
                    final int icon = miuiAppIconSizeField.getInt(injector);
                    if (icon > 0) iconSize = icon;
                }
            }
        } catch (Throwable ignored) {
            // 保留默认图标尺寸。
        }
        final int textMin = iconSize + Math.round(30f * density);
        // When isMiuiStyle() is true, the minimum is max(64 dp, icon + 30 dp): at density 3 with
        // the default icon that is max(192, 210) = 210.
        return Math.max(Math.round(64f * density), textMin);
    }

    private void syncAdaptiveHeight(ViewGroup container, Object row, OverlayState overlay,
                                    int adaptiveHeight, boolean layout) {
        // The height is always stored, because the getters read it; a notification happens only
        // when it differs from the last value reported.
        overlay.adaptiveHeight = adaptiveHeight;
        if (overlay.reportedAdaptiveHeight == adaptiveHeight) return;
        overlay.reportedAdaptiveHeight = adaptiveHeight;
        if (container == null) return;
        // Outside layout the row is notified directly; a detached container only needs a new
        // layout; inside layout a single notification is posted.
        if (!layout && !container.isInLayout()) {
            notifyRowHeightChanged(container, row);
            return;
        }
        if (!container.isAttachedToWindow()) {
            container.requestLayout();
            return;
        }
        if (overlay.heightNotifyScheduled) return;
        overlay.heightNotifyScheduled = true;
        // The posted task reads the row again, because the container's row may have changed before
        // it runs.
        container.post(() -> {
            overlay.heightNotifyScheduled = false;
            try {
                notifyRowHeightChanged(container, containingRow.get(container));
            } catch (Throwable t) {
                module.log(Log.WARN, TAG, "Failed to post adaptive summary height update", t);
            }
        });
    }

    private void notifyRowHeightChanged(ViewGroup container, Object row) {
        container.requestLayout();
        if (notifyHeightChanged == null || row == null) return;
        try {
            // The height change is animated only when the group is shown, the panel is not
            // opening, and animators are enabled.
            final boolean animate = container.isShown()
                    && !PriorityShadeRevealAnimator.isPanelOpening()
                    && ValueAnimator.areAnimatorsEnabled();
            notifyHeightChanged.invoke(row, "LocalAiNotif.summary", animate);
        } catch (Throwable t) {
            module.log(Log.WARN, TAG, "Failed to notify row height change", t);
        }
    }

    /**
     * Raises the container's measured height to the adaptive card height as far
     * as the height spec allows.
     */
    private void ensureContainerMeasuredHeight(ViewGroup container, OverlayState overlay,
                                               int heightMeasureSpec) {
        if (overlay.mode != Mode.SUMMARY || overlay.adaptiveHeight <= 0) return;
        final int current = container.getMeasuredHeight();
        if (current >= overlay.adaptiveHeight) return;

        final int mode = View.MeasureSpec.getMode(heightMeasureSpec);
        final int specified = View.MeasureSpec.getSize(heightMeasureSpec);
        int target = overlay.adaptiveHeight;
        if (mode == View.MeasureSpec.EXACTLY) {
            target = specified;
        } else if (mode == View.MeasureSpec.AT_MOST) {
            target = Math.min(specified, overlay.adaptiveHeight);
        }
        if (target <= current) return;
        try {
            if (realHeightField != null
                    && realHeightField.getInt(container) < overlay.adaptiveHeight) {
                realHeightField.setInt(container, overlay.adaptiveHeight);
            }
            if (setMeasuredDimensionMethod != null) {
                setMeasuredDimensionMethod.invoke(container,
                        container.getMeasuredWidth(), target);
            }
        } catch (Throwable t) {
            module.log(Log.WARN, TAG, "Failed to expand container measured height", t);
        }
    }

    /** 缩放中心：靠近文字起始边，垂直居中。 */
    private static void applyScalePivot(View view, int width, int height) {
        // The pivot sits 12% in from the text start edge and halfway down: width 800 gives 96 in
        // LTR and 704 in RTL.
        if (width <= 0 || height <= 0) return;
        view.setPivotX(view.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL
                ? width * 0.88f : width * 0.12f);
        view.setPivotY(height * 0.5f);
    }

    /**
     * Rectangle covering the collapsed lines for thinking mode. It uses a geometry snapshot taken
     * while fully collapsed, and falls back to summing line heights and padding under the header.
     */
    private Rect bounds(ViewGroup container, OverlayState overlay, int parentWidth) throws Exception {
        Object row = containingRow.get(container);
        if (row == null || parentWidth <= 0) return null;
        List<?> children = (List<?>) getChildren.invoke(row, (Object[]) null);
        if (children == null || children.size() < 2) return null;
        View firstLine = (View) getSingleLine.invoke(children.get(0), (Object[]) null);
        if (firstLine == null) return null;
        final int slots = maxCollapsedSlots(container);
        final int unclippedSlots = Math.min(children.size(), slots);

        final boolean rtl = container.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
        int left = rtl ? firstLine.getPaddingEnd() : firstLine.getPaddingStart();
        int right = parentWidth - (rtl ? firstLine.getPaddingStart() : firstLine.getPaddingEnd());
        final View overflow = (View) overflowNumberField.get(container);
        if (overflow != null && overflow.getVisibility() != View.GONE
                && overflow.getMeasuredWidth() > 0 && children.size() > slots) {
            int marginEnd = 0;
            if (injectorField != null && overflowMarginEndField != null) {
                final Object injector = injectorField.get(container);
                if (injector != null) {
                    marginEnd = overflowMarginEndField.getInt(injector);
                }
            }
            final int overflowSpace = overflow.getMeasuredWidth() + marginEnd;
            if (rtl) left += overflowSpace;
            else right -= overflowSpace;
        }
        if (right <= left) return null;

        final boolean expanded = childrenExpandedField != null
                && childrenExpandedField.getBoolean(container);
        final boolean transforming = isGroupExpansionChanging != null
                && (boolean) isGroupExpansionChanging.invoke(row, (Object[]) null);
        View lastCollapsedLine = (View) getSingleLine.invoke(
                children.get(unclippedSlots - 1), (Object[]) null);
        // A snapshot is taken only when fully collapsed, shown and laid out, and only when the
        // last line's bottom lies below the first line's top.
        if (!expanded && !transforming && container.isShown()
                && firstLine.getHeight() > 0 && lastCollapsedLine != null
                && lastCollapsedLine.getHeight() > 0) {
            final int top = localTopInAncestor(firstLine, container);
            final int lastTop = localTopInAncestor(lastCollapsedLine, container);
            final int bottom = lastTop >= 0 ? lastTop + lastCollapsedLine.getHeight() : -1;
            if (top > 0 && bottom > top) {
                overlay.collapsedTop = top;
                overlay.collapsedBottom = bottom;
                overlay.cachedSlots = unclippedSlots;
            }
        }
        // A snapshot is reused only for the slot count it was taken with; a change in child count
        // forces the estimate below.
        if (overlay.cachedSlots == unclippedSlots && overlay.collapsedBottom > overlay.collapsedTop) {
            overlay.bounds.set(left, overlay.collapsedTop, right, overlay.collapsedBottom);
            return overlay.bounds;
        }

        // 无快照时按折叠行高度与行间距估算。
        final int childPadding = childPaddingField.getInt(container);
        final int minLineHeight = minSingleLineHeightField.getInt(container);
        int height = 0;
        // Each line uses its measured height, then its laid-out height, then the minimum; three 60
        // px lines with padding 8 give 196.
        for (int i = 0; i < unclippedSlots; i++) {
            if (i > 0) height += childPadding;
            final View line = (View) getSingleLine.invoke(children.get(i), (Object[]) null);
            height += line != null && line.getMeasuredHeight() > 0 ? line.getMeasuredHeight()
                    : line != null && line.getHeight() > 0 ? line.getHeight() : minLineHeight;
        }
        if (height <= 0) return null;

        int top;
        if (isMiuiStyle()) {
            top = Math.round(container.getResources().getDisplayMetrics().density * 13f);
        } else {
            final int collapsedHeaderMargin = (int) getCollapsedHeaderMargin
                    .invoke(container, (Object[]) null);
            top = collapsedHeaderMargin + headerTranslationField.getInt(container);
        }
        overlay.bounds.set(left, top, right, top + height);
        return overlay.bounds;
    }

    private TextView activeInnerText(View hybrid) throws Exception {
        // The body when it is not GONE, otherwise the title, which is the text the line shows in
        // its current state.
        final TextView body = (TextView) getHybridTextView.invoke(hybrid, (Object[]) null);
        if (body != null && body.getVisibility() != View.GONE) return body;
        return (TextView) getHybridTitleView.invoke(hybrid, (Object[]) null);
    }

    /** 拖拽过渡：跟随首行文字的 alpha 与 translationY，摘要模式下按 alpha 缩放并调整光效。 */
    private void syncDrag(OverlayState overlay, View hybrid) throws Exception {
        cancelExpandAnimation(overlay);
        if (overlay.view.isWashAnimating()) {
            overlay.view.cancelTransientVisuals();
        }
        final TextView innerText = activeInnerText(hybrid);
        // Alpha is clamped to 0..1; with no text view it is 0, which also makes the overlay
        // invisible.
        final float alpha = innerText != null
                ? Math.max(0f, Math.min(1f, innerText.getAlpha()))
                : 0f;
        final boolean visible = hybrid.getVisibility() == View.VISIBLE
                && innerText != null
                && innerText.getVisibility() == View.VISIBLE
                && alpha > 0f;
        overlay.view.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        overlay.view.setAlpha(alpha);
        overlay.view.setTranslationY(innerText != null ? innerText.getTranslationY() : 0f);
        if (overlay.mode == Mode.SUMMARY && ValueAnimator.areAnimatorsEnabled()) {
            applyScalePivot(overlay.view, overlay.view.getWidth(), overlay.view.getHeight());
            // Scale grows with alpha from 0.96 to 1, and the badge dims to 0.55 at alpha 0.
            final float scale = EXPAND_MIN_SCALE + (1f - EXPAND_MIN_SCALE) * alpha;
            overlay.view.setScaleX(scale);
            overlay.view.setScaleY(scale);
            overlay.view.setDragLuminescence(0.55f + 0.45f * alpha);
        } else {
            overlay.view.setScaleX(1f);
            overlay.view.setScaleY(1f);
            overlay.view.setDragLuminescence(1f);
        }
    }

    /** 展开/收起时淡入淡出叠加层；摘要模式附带轻微位移与缩放。 */
    private void startExpandFade(OverlayState overlay, boolean fadingIn) {
        cancelExpandAnimation(overlay);
        // A fade-out also ends any running wash, so the covered lines reach alpha 0 before the
        // card leaves.
        if (!fadingIn && overlay.view.isWashAnimating()) {
            overlay.view.cancelTransientVisuals();
        }
        final boolean animatorsEnabled = ValueAnimator.areAnimatorsEnabled();
        final float density = overlay.view.getResources().getDisplayMetrics().density;
        // The -2.4 dp offset and the 0.96 scale apply only in summary mode with animators enabled;
        // thinking mode only fades.
        final float expandedOffsetY = animatorsEnabled
                && overlay.mode == Mode.SUMMARY ? -2.4f * density : 0f;
        final float expandedScale = animatorsEnabled
                && overlay.mode == Mode.SUMMARY ? EXPAND_MIN_SCALE : 1f;
        applyScalePivot(overlay.view, overlay.view.getWidth(), overlay.view.getHeight());
        if (fadingIn) {
            // A fade-in from a hidden state starts from the contracted pose, so it animates toward
            // rest.
            if (overlay.view.getVisibility() != View.VISIBLE) {
                overlay.view.setAlpha(0f);
                overlay.view.setScaleX(expandedScale);
                overlay.view.setScaleY(expandedScale);
                overlay.view.setTranslationY(expandedOffsetY);
                overlay.view.setVisibility(View.VISIBLE);
            }
        } else if (overlay.view.getVisibility() != View.VISIBLE) {
            overlay.view.setAlpha(0f);
            return;
        }
        if (!animatorsEnabled) {
            resetRestTransform(overlay);
            overlay.view.setAlpha(fadingIn ? 1f : 0f);
            overlay.view.setVisibility(fadingIn ? View.VISIBLE : View.INVISIBLE);
            return;
        }
        overlay.animating = true;
        // The fade takes 225 ms in and 205 ms out when isMiuiStyle() is true, and 155 ms either
        // way otherwise.
        final long duration = isMiuiStyle() ? (fadingIn ? 225L : 205L) : 155L;
        final TimeInterpolator interpolator = fadingIn ? collapseInterpolator : expandInterpolator;
        overlay.view.animate()
                .alpha(fadingIn ? 1f : 0f)
                .scaleX(fadingIn ? 1f : expandedScale)
                .scaleY(fadingIn ? 1f : expandedScale)
                .translationY(fadingIn ? 0f : expandedOffsetY)
                .setDuration(duration)
                .setInterpolator(interpolator)
                .setListener(new AnimatorListenerAdapter() {
                    // onAnimationEnd also runs after a cancel, so this flag keeps a cancelled fade
                    // from snapping to its end state.
                    private boolean canceled;

                    @Override
                    public void onAnimationCancel(Animator animation) {
                        canceled = true;
                        overlay.animating = false;
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        overlay.animating = false;
                        // The listener is detached because a ViewPropertyAnimator keeps its
                        // listener for later animate() calls on the same view.
                        overlay.view.animate().setListener(null);
                        if (!canceled) {
                            resetRestTransform(overlay);
                            overlay.view.setAlpha(fadingIn ? 1f : 0f);
                            overlay.view.setVisibility(fadingIn
                                    ? View.VISIBLE : View.INVISIBLE);
                            if (fadingIn
                                    && overlay.mode == Mode.SUMMARY
                                    && !overlay.view.isWashAnimating()) {
                                // A short, softer glint marks the summary coming back after the
                                // group collapses, unless a wash is showing.
                                overlay.view.startBadgeGlint(350L, 0.58f);
                            }
                        }
                    }
                })
                .start();
    }

    private void cancelExpandAnimation(OverlayState overlay) {
        // The listener is removed before cancel, so the cancel callbacks do not run; animating is
        // cleared here instead.
        if (!overlay.animating) return;
        overlay.animating = false;
        overlay.view.animate().setListener(null);
        overlay.view.animate().cancel();
    }

    /** 复位 translationY、缩放与拖拽光效。 */
    private static void resetRestTransform(OverlayState overlay) {
        overlay.view.setTranslationY(0f);
        overlay.view.setScaleX(1f);
        overlay.view.setScaleY(1f);
        overlay.view.setDragLuminescence(1f);
    }

    private boolean isMiuiStyle() {
        // Invoked with a null receiver as a static method. When the method is missing or fails,
        // this returns true.
        if (showMiuiStyle == null) return true;
        try {
            return (boolean) showMiuiStyle.invoke(null, (Object[]) null);
        } catch (Throwable t) {
            return true;
        }
    }

    private void hideSingleLine(View view) {
        if (view == null) return;
        hiddenHybrids.add(view);
        // Only alpha is changed, so the line keeps its layout space. Accessibility is turned off
        // because the overlay's content description stands in for it.
        if (view.getAlpha() != 0f) view.setAlpha(0f);
        if (view.getImportantForAccessibility() != View.IMPORTANT_FOR_ACCESSIBILITY_NO) {
            view.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        }
    }

    private void restoreSingleLine(View view) {
        // Only lines recorded as hidden are touched. They go back to alpha 1 and AUTO, not to any
        // earlier values.
        if (view == null || !hiddenHybrids.remove(view)) return;
        view.setAlpha(1f);
        view.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_AUTO);
    }
}
