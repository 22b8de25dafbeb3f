/*
 * Each pre-draw pass scans the priority rows through reflective getters for clip height, alpha,
 * translation and scale, and sorts the surviving rows into docked, detached (swiped) and stacked
 * slots. It then joins the docked rows and the footer into one rounded rectangle. The first docked
 * row's native background is stretched to that rectangle's height, the other docked rows'
 * backgrounds are hidden, and their Z is lifted to the host's. The stack's draw code then calls
 * drawBackground and drawOutline to paint the halo, dividers and rim, through a runtime shader or
 * sweep-gradient fallbacks. Static identity maps and sets publish every override so static entry
 * points can re-apply them after native code resets them. attach must come before any scan and
 * setRows supplies membership; detach and restoreAllManagedBackgrounds undo each change this
 * instance made to foreign views.
 */
package io.github.nortera.localainotif;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.RuntimeShader;
import android.graphics.SweepGradient;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.view.animation.PathInterpolator;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Merges the visible priority rows and the priority footer into one card: the
 * host row's native background is stretched over the merged area, the other
 * docked rows' native backgrounds are suppressed, and this overlay draws the
 * glow outline and the internal dividers.
 */
final class PrioritySectionFrame implements ViewTreeObserver.OnPreDrawListener {
    private static final String TAG = "LocalAiNotif";
    /**
     * Used by resolveCardRadii whenever a row reports no radius or one outside 10 to 42 dp; at
     * density 3 that is 75 px.
     */
    private static final float DEFAULT_CARD_RADIUS_DP = 25f;
    /**
     * Added only to the fallback sweep rotations, so at shimmer progress 0 the fallback gradient
     * rests rotated by -28 degrees; the runtime-shader path leaves it out.
     */
    private static final float REST_ANGLE_DEG = -28f;
    /**
     * Horizontal inset of every divider from the card edges; with 16 dp on each side and the 24 dp
     * minimum line length, dividers need a card wider than 56 dp.
     */
    private static final float CONTENT_INSET_DP = 16f;
    private static final long SHIMMER_DURATION_MS = 1600L;
    /**
     * A card that was hidden for less than this and then shown again does not replay the reveal
     * shimmer, so brief flickers during relayout do not restart the sweep.
     */
    private static final long REVEAL_DEBOUNCE_MS = 450L;
    /**
     * Control points give a fast start and a long, slow settle, so most of the sweep's angle is
     * covered early in the 1600 ms run.
     */
    private static final PathInterpolator SHIMMER_EASE = new PathInterpolator(0.22f, 1f, 0.36f, 1f);
    /**
     * A row whose horizontal translation exceeds this counts as swiping; at density 3 the
     * threshold is 2.25 px, so almost any drag detaches it.
     */
    private static final float SWIPE_DETACH_THRESHOLD_DP = 0.75f;
    /**
     * Added to the base gap only when a non-priority row sits directly above the footer (see
     * adjustGapHeight).
     */
    private static final float EXTRA_GAP_BELOW_FOOTER_DP = 4f;

    /**
     * Fallback rim palette; each style and appearance array has five stops that pair index by
     * index with SWEEP_POSITIONS, and the first and last stops are equal so the sweep joins
     * without a seam at 0 and 360 degrees.
     */
    private static final int[] XIAOAI_DARK_RIM = {
        -251683241, -318805064, -322797313, -329471745, -251683241
    };
    private static final int[] XIAOAI_LIGHT_RIM = {
        -487428833, -588959106, -527480078, -601589003, -487428833
    };
    /**
     * Aura palettes feed the fallback halo strokes; like the rim arrays they have five stops with
     * matching ends.
     */
    private static final int[] XIAOAI_DARK_AURA = {
        -25001, -37960, -4030209, -10704641, -25001
    };
    private static final int[] XIAOAI_LIGHT_AURA = {
        -889569, -1756546, -7386382, -14386443, -889569
    };
    /**
     * Comet palettes have seven stops, one for each entry of COMET_POSITIONS; the first two and
     * the last entries are equal, so the sweep is uniform until the tail.
     */
    private static final int[] XIAOAI_COMET = {
        16752215, 16752215, -922775982, -2318,
        -721463134, 12747007, 16752215
    };

    /**
     * The NEBULA_* arrays mirror the XIAOAI_* arrays; ensureFallbackShaders chooses a set from
     * xiaoAiStyle and darkAppearance.
     */
    private static final int[] NEBULA_DARK_RIM = {
        -396172289, -599288577, -458717953, -320802049, -396172289
    };
    private static final int[] NEBULA_LIGHT_RIM = {
        -568548372, -668240400, -596354830, -962935041, -568548372
    };
    private static final int[] NEBULA_DARK_AURA = {
        -10296321, -12086017, -5733121, -2953985, -10296321
    };
    private static final int[] NEBULA_LIGHT_AURA = {
        -14900244, -13928976, -9152270, -8077569, -14900244
    };
    private static final int[] NEBULA_COMET = {
        6480895, 6480895, -1134369793, -1,
        -861371137, 11044095, 6480895
    };
    /**
     * Evenly spaced stops for the five-entry rim and aura gradients.
     */
    private static final float[] SWEEP_POSITIONS = { 0f, 0.25f, 0.5f, 0.75f, 1f };
    /**
     * Stops bunch in the last 30 percent of the turn, so the comet's varying colours form a short
     * segment at the end of the sweep.
     */
    private static final float[] COMET_POSITIONS = { 0f, 0.70f, 0.80f, 0.88f, 0.94f, 0.99f, 1f };
    /**
     * Four fallback halo strokes from widest to narrowest; they are drawn centred on the card path
     * with the inside clipped out, so only the outer half of each stroke shows.
     */
    private static final float[] FALLBACK_AURA_WIDTHS_DP = { 15f, 10f, 5.6f, 2.6f };
    /**
     * Per-stroke opacity for dark appearance, paired by index with FALLBACK_AURA_WIDTHS_DP;
     * narrower strokes are more opaque, so the glow is densest near the edge.
     */
    private static final float[] FALLBACK_AURA_DARK = { 0.045f, 0.095f, 0.165f, 0.230f };
    /**
     * Light-appearance counterpart with roughly half the opacity of the dark values.
     */
    private static final float[] FALLBACK_AURA_LIGHT = { 0.025f, 0.052f, 0.092f, 0.138f };

    // Reflective members shared with the static hook entry points; filled by
    // ensureRowMetaLookup once the row class is known.
    private static volatile Field sBackgroundNormalField;
    private static volatile Method sGetAttachedChildrenMethod;
    private static volatile Method sGetExtTranslationZMethod;
    private static volatile Method sGetSuperScaleXMethod;
    private static volatile Method sGetSuperScaleYMethod;
    private static volatile Method sGetSuperTranslationYMethod;
    private static volatile Method sGetViewSuperScaleXMethod;
    private static volatile Method sGetViewSuperScaleYMethod;
    private static volatile Method sGetViewSuperTranslationXMethod;
    private static volatile Method sGetViewSuperTranslationZMethod;
    private static volatile Method sIsSummaryWithChildrenMethod;
    /**
     * Declared type of the row's mBackgroundNormal field; used to pick background views out of a
     * row's direct children.
     */
    private static volatile Class<?> sNbvClass;
    private static volatile Method sSetSuperAlphaMethod;
    private static volatile Method sSetSuperScaleXMethod;
    private static volatile Method sSetSuperScaleYMethod;
    private static volatile Method sSetSuperTranslationXMethod;
    private static volatile Method sSetSuperTranslationYMethod;
    private static volatile Method sSetViewSuperTranslationZMethod;

    /**
     * Host background to merged height in pixels; read by mergedHeightOverrideFor. All these
     * static collections compare keys by identity, so views with custom equals are still kept
     * apart.
     */
    private static final Map<View, Integer> sMergedBgHeightOverrides =
            new IdentityHashMap<View, Integer>();
    /**
     * Host background to the larger of the merged card's top and bottom radius.
     */
    private static final Map<View, Float> sMergedBgRadii =
            new IdentityHashMap<View, Float>();
    /**
     * Host row to the same merged height stored for its background.
     */
    private static final Map<View, Integer> sMergedRowHeightOverrides =
            new IdentityHashMap<View, Integer>();
    /**
     * Docked non-host rows and the footer mapped to the super translation Z that lifts them to the
     * host's level.
     */
    private static final Map<View, Float> sDockedSuperTransZOverrides =
            new IdentityHashMap<View, Float>();
    /**
     * Backgrounds that must stay invisible with zero alpha while they belong to a merged card.
     */
    private static final Set<View> sSuppressedBgs =
            Collections.newSetFromMap(new IdentityHashMap<View, Boolean>());
    /**
     * The host background that must stay visible with identity transform while it carries the
     * merged card.
     */
    private static final Set<View> sForcedVisibleHostBgs =
            Collections.newSetFromMap(new IdentityHashMap<View, Boolean>());
    /**
     * Docked rows other than the host; their outlines are invalidated whenever membership changes.
     */
    private static final Set<View> sNonHostDockedRows =
            Collections.newSetFromMap(new IdentityHashMap<View, Boolean>());

    /**
     * Null means no override, so the caller keeps the native height; non-View arguments also give
     * null.
     */
    static Integer mergedHeightOverrideFor(Object backgroundView) {
        if (backgroundView instanceof View) {
            return sMergedBgHeightOverrides.get((View) backgroundView);
        }
        return null;
    }

    static Integer mergedRowHeightOverrideFor(Object row) {
        if (row instanceof View) {
            return sMergedRowHeightOverrides.get((View) row);
        }
        return null;
    }

    static Float dockedSuperTransZOverrideFor(Object view) {
        if (view instanceof View) return sDockedSuperTransZOverrides.get((View) view);
        return null;
    }

    static boolean isNonHostDockedRow(Object row) {
        return row instanceof View && sNonHostDockedRows.contains((View) row);
    }

    /** Corner radius of the merged card bound to this native background, or
     *  {@code fallback} when the view is not currently part of the merge. */
    static float mergedRadiusFor(Object backgroundView, float fallback) {
        if (backgroundView instanceof View) {
            Float r = sMergedBgRadii.get((View) backgroundView);
            // A stored radius of zero or below also falls back, so only a real merged radius
            // replaces the caller's value.
            if (r != null && r > 0f) return r;
        }
        return fallback;
    }

    static boolean isSuppressedBackground(Object view) {
        return view instanceof View && sSuppressedBgs.contains((View) view);
    }

    static boolean isForcedVisibleHostBackground(Object view) {
        return view instanceof View && sForcedVisibleHostBgs.contains((View) view);
    }

    /**
     * Lets static callers skip per-row enforcement when no instance currently manages any
     * background.
     */
    static boolean hasManagedBackgrounds() {
        return !sForcedVisibleHostBgs.isEmpty() || !sSuppressedBgs.isEmpty();
    }

    /** Reapplies the managed-background policy to a single background view:
     *  suppressed backgrounds are hidden, the forced host background is shown
     *  with identity transform. */
    static void enforceManagedBackgroundView(View view) {
        if (view == null) return;
        // Each property is compared before it is set, so repeated enforcement on an already
        // compliant view makes no setter calls.
        if (sSuppressedBgs.contains(view)) {
            if (view.getVisibility() != View.INVISIBLE) {
                view.setVisibility(View.INVISIBLE);
            }
            if (view.getAlpha() > 0f) {
                view.setAlpha(0f);
            }
            // The reflective super-alpha setter is called as well, because the public alpha alone
            // is only one of the two alpha values on this view; a missing setter is skipped.
            invokeFloatSetter(sSetSuperAlphaMethod, view, 0f);
        } else if (sForcedVisibleHostBgs.contains(view)) {
            if (view.getVisibility() != View.VISIBLE) {
                view.setVisibility(View.VISIBLE);
            }
            // The 0.999 tolerance keeps float rounding from triggering a setAlpha on every pass.
            if (view.getAlpha() < 0.999f) {
                view.setAlpha(1f);
            }
            if (view.getTransitionAlpha() < 0.999f) {
                view.setTransitionAlpha(1f);
            }
            invokeFloatSetter(sSetSuperAlphaMethod, view, 1f);
            if (view.getTranslationY() != 0f) {
                view.setTranslationY(0f);
            }
            invokeFloatSetter(sSetSuperTranslationYMethod, view, 0f);
            if (view.getTranslationX() != 0f) {
                view.setTranslationX(0f);
            }
            invokeFloatSetter(sSetSuperTranslationXMethod, view, 0f);
            if (view.getScaleX() != 1f) {
                view.setScaleX(1f);
            }
            if (view.getScaleY() != 1f) {
                view.setScaleY(1f);
            }
            invokeFloatSetter(sSetSuperScaleXMethod, view, 1f);
            invokeFloatSetter(sSetSuperScaleYMethod, view, 1f);
            // Keeping the top at 0 matters because syncManagedNativeBackgrounds sets the bottom to
            // top plus the merged height.
            if (view.getTop() != 0) {
                view.setTop(0);
            }
        }
    }

    static void enforceManagedBackgroundsForRow(View row) {
        if (row == null) return;
        // The Z override is applied before the managed-background check, so a lifted row keeps its
        // Z even when no backgrounds are managed.
        Float z = sDockedSuperTransZOverrides.get(row);
        if (z != null) invokeFloatSetter(sSetViewSuperTranslationZMethod, row, z);
        if (!hasManagedBackgrounds()) return;
        enforceRowOwnBackgrounds(row);
        // Group summaries: also enforce the backgrounds of their attached children.
        Method isSummary = sIsSummaryWithChildrenMethod;
        Method getChildren = sGetAttachedChildrenMethod;
        // Both methods come from ensureRowMetaLookup; until it has run, group children are not
        // visited.
        if (isSummary == null || getChildren == null) return;
        try {
            if (Boolean.TRUE.equals(isSummary.invoke(row))) {
                Object c = getChildren.invoke(row);
                if (c instanceof List) {
                    List<?> children = (List<?>) c;
                    for (int i = 0; i < children.size(); i++) {
                        Object child = children.get(i);
                        if (child instanceof View) {
                            enforceRowOwnBackgrounds((View) child);
                        }
                    }
                }
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * A background may be reached twice, through the field and again as a direct child of the same
     * class; enforcement is idempotent, so the repeat does nothing.
     */
    private static void enforceRowOwnBackgrounds(View row) {
        Field field = sBackgroundNormalField;
        if (field != null) {
            try {
                Object value = field.get(row);
                if (value instanceof View) enforceManagedBackgroundView((View) value);
            } catch (Throwable ignored) {
            }
        }
        // Direct children of the background view's class only.
        Class<?> nbvClass = sNbvClass;
        if (nbvClass != null && row instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) row;
            for (int i = 0, n = group.getChildCount(); i < n; i++) {
                View child = group.getChildAt(i);
                if (nbvClass.isInstance(child)) enforceManagedBackgroundView(child);
            }
        }
    }

    /**
     * A missing setter or null view makes this a no-op; reflective failures are swallowed, so
     * callers never see an exception from here.
     */
    private static void invokeFloatSetter(Method setter, View view, float value) {
        if (setter == null || view == null) return;
        try {
            setter.invoke(view, value);
        } catch (Throwable ignored) {
        }
    }

    /**
     * The fallback is returned when the getter is absent, throws, or yields anything but a Float;
     * callers pass the matching public getter value, for example row.getScaleY(), as the fallback.
     */
    private static float invokeFloatGetter(Method getter, View view, float fallback) {
        if (getter == null || view == null) return fallback;
        try {
            Object value = getter.invoke(view);
            return value instanceof Float ? (Float) value : fallback;
        } catch (Throwable ignored) {
            return fallback;
        }
    }

    /**
     * Single-pixel-class stroke paint recoloured for every divider.
     */
    private final Paint dividerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint auraPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint rimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint cometPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint agslPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * May be null; drawPerimeterHalo and drawPerimeterRim then use the SweepGradient fallbacks
     * instead.
     */
    private final RuntimeShader perimeterShader = GlowStyle.createPriorityCardGlowShader();
    /**
     * Reused clip rectangle so extending the host row's clip does not allocate each frame.
     */
    private final Rect hostClipRect = new Rect();
    /**
     * Reused for each row's visible bounds during the scan and afterwards for the candidate merged
     * rectangle.
     */
    private final RectF scratchRect = new RectF();
    private final RectF footerRect = new RectF();
    private final RectF outlineDrawRect = new RectF();
    private final RectF haloDrawRect = new RectF();
    private final Matrix shaderMatrix = new Matrix();
    /**
     * Slots for rows that pass the visibility filters, in rows order; dockedSlots, detachedSlots
     * and stackedSlots partition the same slot objects and are rebuilt every scan.
     */
    private final ArrayList<RowSlot> visibleSlots = new ArrayList<RowSlot>(4);
    private final ArrayList<RowSlot> dockedSlots = new ArrayList<RowSlot>(4);
    private final ArrayList<RowSlot> detachedSlots = new ArrayList<RowSlot>(2);
    private final ArrayList<RowSlot> stackedSlots = new ArrayList<RowSlot>(2);
    /**
     * Spare slots kept for reuse; trimSlots stops adding at eight.
     */
    private final ArrayList<RowSlot> slotPool = new ArrayList<RowSlot>(6);
    private final ArrayList<DividerLine> internalDividers =
            new ArrayList<DividerLine>(6);
    /**
     * Identity set of the current priority rows, answering isPriorityRow and the gap logic.
     */
    private final Set<View> rowMembership =
            Collections.newSetFromMap(new IdentityHashMap<View, Boolean>());
    /**
     * Rows seen by the previous setRows call; a row absent from it marks a newly arrived row for
     * the shimmer.
     */
    private final Set<View> knownRows =
            Collections.newSetFromMap(new IdentityHashMap<View, Boolean>());
    /**
     * Backgrounds this instance placed in sSuppressedBgs; ownedSuppressedBgOwners remembers each
     * one's row so restoring can ask that row to refresh its own background state.
     */
    private final Set<View> ownedSuppressedBgs =
            Collections.newSetFromMap(new IdentityHashMap<View, Boolean>());
    private final Map<View, View> ownedSuppressedBgOwners =
            new IdentityHashMap<View, View>();
    /**
     * Host rows whose clipChildren or clipToPadding this instance turned off; only these are
     * switched back on, so rows that never clipped stay as they were.
     */
    private final Set<ViewGroup> clipDisabledRows =
            Collections.newSetFromMap(new IdentityHashMap<ViewGroup, Boolean>());
    private final Set<ViewGroup> paddingClipDisabledRows =
            Collections.newSetFromMap(new IdentityHashMap<ViewGroup, Boolean>());
    /**
     * Views whose super Z this instance overrides through sDockedSuperTransZOverrides.
     */
    private final Set<View> ownedDockedZViews =
            Collections.newSetFromMap(new IdentityHashMap<View, Boolean>());
    /**
     * The subset of sNonHostDockedRows added by this instance.
     */
    private final Set<View> ownedNonHostDockedRows =
            Collections.newSetFromMap(new IdentityHashMap<View, Boolean>());
    /**
     * Children containers and private layouts clipped by syncDockedContentViewportClips;
     * releaseStaleViewportClips clears any that fall out of use.
     */
    private final Set<View> clippedChildrenContainers =
            Collections.newSetFromMap(new IdentityHashMap<View, Boolean>());
    private final Set<View> clippedPrivateLayouts =
            Collections.newSetFromMap(new IdentityHashMap<View, Boolean>());
    /**
     * Merged card rectangle in stack coordinates; the halo bounds are outset from it and the rim
     * bounds inset by 0.45 dp.
     */
    private final RectF mergedBounds = new RectF();
    private final RectF mergedHaloBounds = new RectF();
    private final RectF mergedRimBounds = new RectF();
    private final Path mergedPath = new Path();
    private final Path mergedRimPath = new Path();
    /**
     * Row-class methods resolved once by ensureRowMetaLookup from the first row it sees; each
     * stays null when the lookup finds nothing, and every use checks for that.
     */
    private Method getRadiusTopMethod;
    private Method getRadiusBottomMethod;
    private Method isPinnedMethod;
    private Method isGroupExpandedMethod;
    private Method isGroupExpansionChangingMethod;
    private Method isSummaryWithChildrenMethod;
    private Method getAttachedChildrenMethod;
    private Method updateBackgroundForGroupStateMethod;
    private Method updateClippingMethod;
    private Method getChildrenContainerMethod;
    private Method getPrivateLayoutMethod;
    private Method getExtClipBottomAmountMethod;
    private Method getRowInjectorMethod;
    private Method getParentRowMethod;
    private Field injectorStackingProgressField;
    private Field backgroundNormalField;
    // Host native background that currently carries the merged card.
    private View activeHostBg;
    private View activeHostRow;
    // Height last applied to the host background (-1 = none).
    private int activeHostMergedHeightPx = -1;
    /**
     * Width of the host background when its outline and glass size were last refreshed; -1 forces
     * a refresh.
     */
    private int activeHostBgWidthPx = -1;
    /**
     * Bottom of the host background before it was stretched, captured when it became host and used
     * by releaseActiveHostBackdrop to shrink it again.
     */
    private int activeHostBgOrigBottom = -1;
    /**
     * Fields on the background class (nbv*) and on the object held in its injector field (nbvi*),
     * cleared to zero while a background is host.
     */
    private Field nbvClipBottomField;
    private Field nbvBottomOverlapField;
    private Field nbvInjectorField;
    private Field nbviClipBottomField;
    private Field nbviExtClipBottomField;
    private Field nbviBottomOverlapField;
    // NORMAL constant of the injector's outline mode enum.
    private Object nbviOutlineModeNormal;
    private Field nbviOutlineModeField;
    private Method nbvUpdateActualHeightMethod;
    private Method nbvUpdateBackgroundOutlineMethod;
    private Method miGlassSetSdfMaxSizeMethod;
    /**
     * Set on the first call with a non-null row, so the lookup runs at most once per instance even
     * if every member lookup fails.
     */
    private boolean rowMetaLookupDone;

    private final View footer;
    /**
     * Its alpha is set to footerDrawAlpha each scan.
     */
    private final View footerContents;

    private final SystemUiPrioritySection.PriorityFooterView footerView;
    /**
     * Reflective getters called on stack children, except getIsExpanded, which is called on the
     * stack itself; their exceptions propagate out of updateLayoutState.
     */
    private final Method getClipHeight;
    private final Method getSuperAlpha;

    private final Method getSuperTransitionAlpha;

    private final Method getClipTopAmount;
    private final Method getTopOverlap;
    private final Method getIsExpanded;
    /**
     * Display density read once in the constructor; every dp constant in this class is scaled by
     * it.
     */
    private final float density;
    private boolean footerDrawnVisible;

    /**
     * Offsets that the caller applies when drawing the footer so it sits under the last docked
     * row; footerOffsetX follows a lone swiping row.
     */
    private float footerOffsetX;
    private float footerOffsetY;
    private float footerDrawAlpha = 1f;

    // ---- per-frame scanned state ----

    private float mergedTopRadius;
    private float mergedBotRadius;
    /**
     * Smaller of the footer's and the docked rows' drawn alpha; scales halo, rim and dividers.
     */
    private float mergedAlpha;
    private boolean mergedVisible;
    private boolean geometryChanged;
    /**
     * Set when a reflective call inside updateLayoutState throws; onPreDraw then skips the scan
     * and keeps alpha at 0, and detach leaves it set.
     */
    private boolean boundsFailed;

    // ---- fallback (non-AGSL) shaders ----

    private SweepGradient fallbackRimShader;
    private SweepGradient fallbackAuraShader;
    /**
     * Built lazily by ensureFallbackShaders and dropped by invalidateFallbackShaders when style or
     * appearance changes.
     */
    private SweepGradient fallbackCometShader;

    // ---- sweep animation ----

    private ValueAnimator shimmerAnimator;
    /**
     * Animated value from 0 to 1 of the current sweep; multiplied by 360 it becomes the sweep
     * angle.
     */
    private float shimmerProgress;
    /**
     * Envelope from computeShimmerEnvelope, 0 at rest and up to 1 at 22 percent of the sweep.
     */
    private float shimmerBoost;
    /**
     * Uptime when the card last went from shown to hidden; 0 means it has never been hidden.
     */
    private long lastHiddenUptimeMs;
    /**
     * True once the card has been shown at alpha 38 or more and not hidden since.
     */
    private boolean wasVisiblyShown;
    /**
     * Set by setRows when a new row arrives while the card is shown; the next onPreDraw consumes
     * it.
     */
    private boolean pendingNewRowShimmer;
    private ViewGroup stack;
    private ViewTreeObserver observer;
    /**
     * Stack's clipChildren flag before attach, restored by detach.
     */
    private boolean stackOrigClipChildren = true;
    /**
     * Kept by reference as passed to setRows; defaults to an empty immutable list.
     */
    private List<View> rows = List.of();
    private boolean darkAppearance = true;
    private boolean xiaoAiStyle = GlowStyle.isXiaoAi();
    /**
     * Held in a field so the same Runnable instance is registered with GlowStyle.
     */
    private final Runnable styleListener = this::onGlowStyleChanged;
    /**
     * Forces a new text-colour sample on the next scan; set by setRows, attach, detach and
     * night-mode changes.
     */
    private boolean appearanceDirty = true;
    /**
     * True when the last sample found no usable text; a later scan with changed geometry retries.
     */
    private boolean appearanceRetryPending;
    /**
     * Once a sample has succeeded, a failed retry keeps the sampled appearance instead of falling
     * back to night mode.
     */
    private boolean appearanceSampledOnce;
    private int lastUiModeNight;
    /**
     * Overall frame alpha from 0 to 255; the draw methods return at once when it is 0.
     */
    private int alpha;

    PrioritySectionFrame(View footer, View footerContents,
                         SystemUiPrioritySection.PriorityFooterView footerView,
                         Method getClipHeight, Method getClipTopAmount,
                         Method getTopOverlap,
                         Method getSuperAlpha,
                         Method getSuperTransitionAlpha, Method getIsExpanded) {
        this.footer = footer;
        this.footerContents = footerContents;
        this.footerView = footerView;
        this.getClipHeight = getClipHeight;
        this.getClipTopAmount = getClipTopAmount;
        this.getTopOverlap = getTopOverlap;
        this.getSuperAlpha = getSuperAlpha;
        this.getSuperTransitionAlpha = getSuperTransitionAlpha;
        this.getIsExpanded = getIsExpanded;
        // The density is cached here; for example the divider stroke below is max(1, 0.7 x
        // density), 1 px at density 1 and 2.1 px at density 3.
        density = footer.getResources().getDisplayMetrics().density;
        dividerPaint.setStyle(Paint.Style.STROKE);
        dividerPaint.setStrokeCap(Paint.Cap.BUTT);
        // Color and alpha are set per line at draw time.
        dividerPaint.setStrokeWidth(Math.max(1f, density * 0.7f));
        auraPaint.setStyle(Paint.Style.STROKE);
        auraPaint.setStrokeJoin(Paint.Join.ROUND);
        rimPaint.setStyle(Paint.Style.STROKE);
        rimPaint.setStrokeJoin(Paint.Join.ROUND);
        rimPaint.setStrokeWidth(1.25f * density);
        cometPaint.setStyle(Paint.Style.STROKE);
        cometPaint.setStrokeJoin(Paint.Join.ROUND);
        cometPaint.setStrokeWidth(1.5f * density);
        agslPaint.setStyle(Paint.Style.FILL);
        // Without a runtime shader the AGSL paint has no shader, and the draw methods never use it
        // in that case.
        if (perimeterShader != null) {
            agslPaint.setShader(perimeterShader);
        }
        // Style is initialised before being read, so xiaoAiStyle reflects the current setting
        // rather than the field initialiser's early value.
        GlowStyle.initInSystemUi(footer.getContext());
        xiaoAiStyle = GlowStyle.isXiaoAi();
        GlowStyle.addListener(styleListener);
        // Recorded so updateLayoutState can notice a night-mode change and force a new appearance
        // sample.
        lastUiModeNight = footer.getResources().getConfiguration().uiMode
                & Configuration.UI_MODE_NIGHT_MASK;
        darkAppearance = isSystemNightMode();
        if (footerView != null) {
            footerView.setDarkAppearance(darkAppearance);
            footerView.setXiaoAiStyle(xiaoAiStyle);
        }
    }

    private void onGlowStyleChanged() {
        // Does nothing when the style did not actually change.
        boolean xiaoAi = GlowStyle.isXiaoAi();
        if (xiaoAi == xiaoAiStyle) return;
        xiaoAiStyle = xiaoAi;
        // The fallback gradients bake in the style palette, so they must be rebuilt on the next
        // draw.
        invalidateFallbackShaders();
        if (footerView != null) {
            footerView.setXiaoAiStyle(xiaoAi);
        }
        geometryChanged = true;
        // The sweep replays only while the card is visibly shown, so a style change made while
        // hidden does not queue a shimmer.
        if (wasVisiblyShown && alpha > 0) {
            triggerShimmer();
        }
        if (stack != null) {
            stack.invalidate();
        }
    }

    void setRows(List<View> newRows) {
        // Membership is rebuilt from scratch; null entries are skipped and duplicates collapse in
        // the identity set.
        rowMembership.clear();
        boolean hasNewRow = false;
        if (newRows == null || newRows.isEmpty()) {
            knownRows.clear();
        } else {
            for (View r : newRows) {
                if (r == null) continue;
                rowMembership.add(r);
                // Example: rows {A, B} followed by {B, C} sets hasNewRow because C was not in
                // knownRows.
                if (!knownRows.contains(r)) hasNewRow = true;
            }
            knownRows.clear();
            knownRows.addAll(rowMembership);
        }
        rows = newRows != null ? newRows : List.of();
        appearanceDirty = true;
        // An empty list releases every managed view right away instead of waiting for the next
        // pre-draw.
        if (rows.isEmpty()) {
            restoreAllManagedBackgrounds();
        } else if (hasNewRow && wasVisiblyShown) {
            pendingNewRowShimmer = true;
        }
        if (stack != null) {
            stack.invalidate();
        }
    }

    void attach(ViewGroup hyperOsStack) {
        // Rows must be allowed to draw beyond their own bounds, which the stretched host
        // background does, so the stack's child clipping is switched off and the old value saved.
        stack = hyperOsStack;
        stackOrigClipChildren = hyperOsStack.getClipChildren();
        hyperOsStack.setClipChildren(false);
        observer = hyperOsStack.getViewTreeObserver();
        // From here on onPreDraw runs before each frame of the stack's tree.
        observer.addOnPreDrawListener(this);
        appearanceDirty = true;
        hyperOsStack.invalidate();
    }

    ViewGroup detach() {
        // The order matters: managed backgrounds are restored while the stack is still known, and
        // only then is the listener removed and the stack's clipping restored.
        cancelShimmer();
        restoreAllManagedBackgrounds();
        ViewGroup s = stack;
        if (observer != null && observer.isAlive()) {
            observer.removeOnPreDrawListener(this);
        }
        observer = null;
        stack = null;
        if (s != null) {
            s.setClipChildren(stackOrigClipChildren);
        }
        releaseSlots();
        internalDividers.clear();
        alpha = 0;
        mergedVisible = false;

        footerDrawnVisible = false;
        wasVisiblyShown = false;
        pendingNewRowShimmer = false;
        appearanceDirty = true;
        appearanceSampledOnce = false;
        appearanceRetryPending = false;
        if (s != null) {
            s.invalidate();
        }
        // Returns the stack that was attached, or null if none was.
        return s;
    }

    boolean isFooter(Object view) {
        return view == footer;
    }

    boolean isPriorityRow(Object view) {
        return view instanceof View
                && rowMembership.contains((View) view);
    }

    /** True for an unpinned priority row that is a direct child of the stack. */
    boolean shouldUnifyGroupStacking(Object view) {
        if (!(view instanceof View)) return false;
        View v = (View) view;
        // Only direct children of the attached stack qualify; the meta lookup is triggered as a
        // side effect.
        if (stack == null || v.getParent() != stack) return false;
        if (!rowMembership.contains(v) || isPinnedRow(v)) return false;
        ensureRowMetaLookup(v);
        return true;
    }

    boolean isChildOfPriorityGroup(Object view) {
        // Walks up to the ancestor that is a direct child of the stack; true only for a strictly
        // nested descendant of an unpinned priority row, such as a child row inside a group
        // summary.
        if (!(view instanceof View) || stack == null || rowMembership.isEmpty()) {
            return false;
        }
        View sourceChild = (View) view;
        View groupRow = sourceChild;
        while (groupRow.getParent() instanceof View
                && groupRow.getParent() != stack) {
            groupRow = (View) groupRow.getParent();
        }
        return groupRow != sourceChild
                && groupRow.getParent() == stack
                && rowMembership.contains(groupRow)
                && !isPinnedRow(groupRow);
    }

    /**
     * Prefers the laid-out height, then the measured height of footerView, then 40 dp (120 px at
     * density 3).
     */
    private float currentFooterHeightPx() {
        return footer.getHeight() > 0
                ? footer.getHeight()
                : (footerView != null && footerView.getMeasuredHeight() > 0
                        ? footerView.getMeasuredHeight()
                        : 40f * density);
    }

    /** The last priority row docked under the merged card, or null. Uses
     *  dockedSlots when available, otherwise scans the current rows. */
    private View findTailDockedPriorityRow() {
        if (!dockedSlots.isEmpty()) {
            return dockedSlots.get(dockedSlots.size() - 1).row;
        }
        View last = null;
        for (int i = 0; i < rows.size(); i++) {
            View r = rows.get(i);
            // Only visible, unpinned direct children of the stack that are not stacked behind
            // another row count; the last match in rows order wins.
            if (r == null || r.getParent() != stack
                    || r.getVisibility() != View.VISIBLE) continue;
            if (isPinnedRow(r)) continue;
            boolean stacked = false;
            for (int j = 0; j < stackedSlots.size(); j++) {
                if (stackedSlots.get(j).row == r) { stacked = true; break; }
            }
            if (!stacked) last = r;
        }
        return last;
    }

    /** Footer height to reserve below {@code previousChild} when it is the
     *  docked tail of the priority card, otherwise 0. */
    float footerHeightReserveForDockedTail(Object previousChild,
                                           float previousTop,
                                           int viewportBottom) {
        if (!(previousChild instanceof View) || stack == null
                || rows.isEmpty() || footer == null
                || footer.getParent() != stack
                || footer.getVisibility() != View.VISIBLE) return 0f;
        View previous = (View) previousChild;
        if (previous.getParent() != stack
                || previous.getVisibility() != View.VISIBLE
                || !rowMembership.contains(previous)
                || isPinnedRow(previous)) return 0f;
        ensureRowMetaLookup(previous);
        for (int i = 0; i < stackedSlots.size(); i++) {
            if (stackedSlots.get(i).row == previous) return 0f;
        }
        for (int i = 0; i < detachedSlots.size(); i++) {
            if (detachedSlots.get(i).row == previous) return 0f;
        }
        // Only the last docked row reserves space, so the footer is reserved once below the card.
        if (findTailDockedPriorityRow() != previous) return 0f;
        float footerHeight = currentFooterHeightPx();
        // Reserve when the row is an expanded group or when the footer would overflow the
        // viewport. Example: top 1800, footer 120, viewport bottom 1900 gives 1920 > 1900, so 120
        // is reserved; with viewport bottom 0 and no expanded group the result is 0. The negated
        // comparison also treats NaN as not overflowing.
        if (!isExpandedGroupRow(previous)
                && (viewportBottom <= 0
                || !(previousTop + footerHeight > viewportBottom))) return 0f;
        return footerHeight;
    }

    /** Offset for a stack child after the footer (or a stacked priority row):
     *  the footer height minus the docked tail's bottom clip. */
    float lockscreenStackingOffsetFor(Object rowChild) {
        if (!(rowChild instanceof View) || stack == null || rows.isEmpty()
                || footer == null || footer.getParent() != stack
                || footer.getVisibility() != View.VISIBLE
                || rowChild == footer || isChildOfPriorityGroup(rowChild)) return 0f;
        View firstPriority = null;
        // The first visible unpinned priority row is the card's top; it never receives the offset.
        for (int i = 0; i < rows.size(); i++) {
            View r = rows.get(i);
            if (r == null || r.getParent() != stack
                    || r.getVisibility() != View.VISIBLE || isPinnedRow(r))
                continue;
            firstPriority = r;
            break;
        }
        if (firstPriority == null) return 0f;

        View child = (View) rowChild;
        // Nested views are resolved to their stack-level ancestor before comparing positions.
        while (child.getParent() instanceof View
                && child.getParent() != stack) {
            child = (View) child.getParent();
        }
        if (child.getParent() != stack || child == firstPriority) return 0f;
        if (child == footer) return 0f;
        int footerIndex = stack.indexOfChild(footer);
        int childIndex = stack.indexOfChild(child);
        if (childIndex < 0) return 0f;

        // Stacked rows get the offset regardless of order; others only when
        // they follow the footer.
        boolean stacked = false;
        for (int i = 0; i < stackedSlots.size(); i++) {
            if (stackedSlots.get(i).row == child) { stacked = true; break; }
        }
        if (!stacked && (footerIndex < 0 || childIndex <= footerIndex)) return 0f;

        float standard = currentFooterHeightPx();
        View tail = findTailDockedPriorityRow();
        if (tail != null) {
            // The tail's bottom clip already hides part of the card, so that much is taken off the
            // footer height. Example: footer 120 px, clip 30, scaleY 0.9 gives 120 - 27 = 93.
            int ext = getRowExtClipBottomAmount(tail);
            if (ext > 0) {
                float scaleY = invokeFloatGetter(sGetViewSuperScaleYMethod,
                        tail, tail.getScaleY());
                // A scale of 0.05 or below, or NaN, is treated as 1 so a collapsing row cannot
                // blow up the result.
                if (!(scaleY > 0.05f)) scaleY = 1f;
                return Math.max(0f, standard - ext * scaleY);
            }
        }
        return standard;
    }

    /** Gap between two stack children: priority rows and the footer below a
     *  priority row touch; a non-priority row above the footer gets a small
     *  extra gap. */
    float adjustGapHeight(View previous, View next, float base,
                          float topOverlap) {
        if (previous == null || next == null || rowMembership.isEmpty()) {
            return base;
        }
        boolean nextPinned = isPinnedRow(next);
        boolean previousPinned = isPinnedRow(previous);
        // Pinned rows keep the native gap.
        if (nextPinned || previousPinned) return base;

        boolean nextPriority = rowMembership.contains(next);
        boolean previousPriority = rowMembership.contains(previous);
        if (nextPriority && previousPriority) {
            // Returning the negated overlap makes adjacent docked rows, and a row after the
            // footer, close up with no visible seam.
            return -topOverlap;
        }
        if (nextPriority && previous == footer) {
            return -topOverlap;
        }
        if (next == footer && !previousPriority) {
            // Example: a base of 8 dp becomes 12 dp above the footer.
            return base + EXTRA_GAP_BELOW_FOOTER_DP * density;
        }
        return base;
    }

    @Override
    public boolean onPreDraw() {
        // Old values are captured so the stack is invalidated only when something this frame draws
        // has changed.
        int oldAlpha = alpha;
        float oldX = footerOffsetX;
        float oldY = footerOffsetY;
        float oldDrawAlpha = footerDrawAlpha;
        boolean oldFooterVisible = footerDrawnVisible;
        boolean oldMergedVisible = mergedVisible;
        int oldDetachedCount = detachedSlots.size();
        int oldDividerCount = internalDividers.size();
        geometryChanged = false;
        int nextAlpha;
        // Once boundsFailed is set, or with no stack or rows, the scan is skipped and everything
        // managed is released.
        if (boundsFailed || stack == null || rows.isEmpty()) {
            clearFrameVisuals();
            nextAlpha = 0;
        } else {
            try {
                nextAlpha = updateLayoutState();
            } catch (ReflectiveOperationException e) {
                // A reflective failure disables further scans for this instance and restores every
                // managed view before logging.
                boundsFailed = true;
                restoreAllManagedBackgrounds();
                Log.w(TAG, "Failed to update priority merged card state", e);
                nextAlpha = 0;
            }
        }
        if (nextAlpha == 0) {
            clearFrameVisuals();

            if (wasVisiblyShown) {
                wasVisiblyShown = false;
                lastHiddenUptimeMs = SystemClock.uptimeMillis();
                cancelShimmer();
            }
        } else if (!wasVisiblyShown && nextAlpha >= 38) {
            wasVisiblyShown = true;
            // A first reveal counts as hidden for longer than the debounce. Example: hidden at
            // 1000 ms and shown at 1300 ms gives 300 < 450, so no shimmer.
            long hiddenMs = lastHiddenUptimeMs == 0L
                    ? REVEAL_DEBOUNCE_MS + 1L
                    : SystemClock.uptimeMillis() - lastHiddenUptimeMs;
            if (hiddenMs >= REVEAL_DEBOUNCE_MS) triggerShimmer();
        } else if (pendingNewRowShimmer && wasVisiblyShown) {
            pendingNewRowShimmer = false;
            triggerShimmer();
        }

        // Repaint only when the frame-owned state actually changed.
        boolean changed = oldAlpha != nextAlpha
                || oldX != footerOffsetX || oldY != footerOffsetY
                || oldDrawAlpha != footerDrawAlpha
                || oldFooterVisible != footerDrawnVisible
                || oldMergedVisible != mergedVisible
                || oldDetachedCount != detachedSlots.size()
                || oldDividerCount != internalDividers.size()
                || geometryChanged;
        if (stack != null && changed) {
            // Accessibility importance changes only on transitions between zero and non-zero
            // alpha; a hidden card hides the footer's subtree from accessibility services.
            if ((oldAlpha == 0) != (nextAlpha == 0)) {
                footer.setImportantForAccessibility(nextAlpha == 0
                        ? View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS
                        : View.IMPORTANT_FOR_ACCESSIBILITY_AUTO);
            }
            alpha = nextAlpha;
            stack.invalidate();
        } else {
            alpha = nextAlpha;
        }
        // Returning true lets the frame draw in every case.
        return true;
    }

    private void clearFrameVisuals() {
        restoreAllManagedBackgrounds();
        releaseSlots();
        internalDividers.clear();
        mergedVisible = false;

        footerDrawnVisible = false;
        footerOffsetX = 0f;
        footerOffsetY = 0f;
        // Zero rather than the initial 1, so a hidden card leaves footer contents transparent
        // until the next full scan.
        footerDrawAlpha = 0f;
    }

    /**
     * Returns the frame alpha from 0 to 255 and fills the slot lists, merged geometry and
     * dividers; exceptions from the reflective getters propagate to onPreDraw.
     */
    private int updateLayoutState() throws ReflectiveOperationException {
        mergedVisible = false;
        footerDrawnVisible = false;
        dockedSlots.clear();
        detachedSlots.clear();
        stackedSlots.clear();
        internalDividers.clear();
        // The reflective result is cast straight to boolean; a stack that is not shown or not
        // expanded hides the card.
        if (!stack.isShown()
                || !(boolean) getIsExpanded.invoke(stack)) {
            return 0;
        }

        // The footer keeps its full width; only rows are narrowed to their background.
        boolean footerHasBounds = getVisibleBounds(footer, footerRect, false);
        float footerAlpha = footerHasBounds ? getDrawnAlpha(footer) : 0f;
        float detachThreshold = SWIPE_DETACH_THRESHOLD_DP * density;

        int visibleCount = 0;
        float highestRowAlpha = 0f;
        for (int i = 0; i < rows.size(); i++) {
            View row = rows.get(i);
            if (row == null || isPinnedRow(row)) continue;
            float rowAlpha = getDrawnAlpha(row);
            // Rows below 6 percent drawn alpha are ignored, so fading rows drop out of the card
            // before they vanish.
            if (rowAlpha < 0.06f) continue;
            if (!getVisibleBounds(row, scratchRect, true)) continue;
            // Skip rows that are visually collapsed to a thin strip.
            if (scratchRect.width() < row.getWidth() * 0.65f
                    || scratchRect.height() < 12f * density) continue;
            ensureRowMetaLookup(row);
            // Slots are reused by position; oldTop, oldBottom and the flags are kept so geometry
            // is rebuilt only when something changed.
            if (visibleCount == visibleSlots.size()) {
                visibleSlots.add(acquireSlot());
            }
            RowSlot slot = visibleSlots.get(visibleCount++);
            float oldTop = slot.topRadius;
            float oldBottom = slot.botRadius;
            boolean oldSwiping = slot.swiping;
            boolean oldStackedBehind = slot.stackedBehind;
            slot.row = row;
            slot.alpha = rowAlpha;
            // The super getters are preferred, with the public View values as fallback when they
            // are missing.
            slot.translationX = invokeFloatGetter(sGetViewSuperTranslationXMethod,
                    row, row.getTranslationX());
            slot.scaleX = invokeFloatGetter(sGetViewSuperScaleXMethod,
                    row, row.getScaleX());
            slot.scaleY = invokeFloatGetter(sGetViewSuperScaleYMethod,
                    row, row.getScaleY());
            resolveCardRadii(row, slot);
            slot.swiping = Math.abs(slot.translationX) > detachThreshold;
            slot.expandedGroup = isExpandedGroupRow(row);
            // Example: a row shifting down one pixel changes its bounds, so its paths are rebuilt
            // and the frame repaints.
            if (!slot.bounds.equals(scratchRect) || oldTop != slot.topRadius
                    || oldBottom != slot.botRadius || oldSwiping != slot.swiping) {
                slot.bounds.set(scratchRect);
                slot.rebuildGeometry(density);
                geometryChanged = true;
            }
            // A row is stacked behind the previous one when its injector reports
            // stacking progress or it overlaps the previous row's bottom.
            boolean stackedBehind;
            if (visibleCount > 1) {
                RowSlot prev = visibleSlots.get(visibleCount - 2);
                float stackProgress = getRowStackingProgress(row);
                // A non-negative progress means the injector value is available: above 0.015, or a
                // top more than 14 dp inside the previous bottom, stacks the row. Without it a row
                // scaled below 0.985 and overlapping by more than 4 dp, or overlapping by more
                // than 14 dp, is stacked.
                stackedBehind = stackProgress >= 0f
                        ? (stackProgress > 0.015f
                                || slot.bounds.top
                                        < prev.bounds.bottom - 14f * density)
                        // No stacking progress available: fall back to scale
                        // and overlap.
                        : ((slot.scaleX < 0.985f
                                && slot.bounds.top
                                        < prev.bounds.bottom - 4f * density)
                                || slot.bounds.top
                                        < prev.bounds.bottom - 14f * density);
            } else {
                stackedBehind = false;
            }
            slot.stackedBehind = stackedBehind;
            if (oldStackedBehind != stackedBehind) geometryChanged = true;
            highestRowAlpha = Math.max(highestRowAlpha, rowAlpha);
        }
        // Slots beyond the count found this pass go back to the pool.
        trimSlots(visibleCount);

        if (visibleSlots.isEmpty() || highestRowAlpha <= 0f) {
            return 0;
        }
        int baseRowsDocked = 0;
        for (int i = 0; i < visibleSlots.size(); i++) {
            if (!visibleSlots.get(i).stackedBehind) baseRowsDocked++;
        }
        // With a single non-stacked row, a swiping row stays docked and the
        // footer follows its translation.
        boolean singleRowDismissal = baseRowsDocked == 1;
        // Stacked rows are left out of the card, swiping rows detach only when more than one row
        // is docked, and all others join the merged card.
        for (int i = 0; i < visibleSlots.size(); i++) {
            RowSlot slot = visibleSlots.get(i);
            if (slot.stackedBehind) {
                stackedSlots.add(slot);
            } else if (slot.swiping && !singleRowDismissal) {
                detachedSlots.add(slot);
            } else {
                dockedSlots.add(slot);
            }
        }

        int currentUiModeNight = footer.getResources().getConfiguration().uiMode
                & Configuration.UI_MODE_NIGHT_MASK;
        // A night-mode switch discards the old sample so appearance is measured again.
        if (currentUiModeNight != lastUiModeNight) {
            lastUiModeNight = currentUiModeNight;
            appearanceDirty = true;
            appearanceSampledOnce = false;
        }
        // Appearance is sampled again when marked dirty, or when the last sample found no text and
        // the rows have since moved.
        if (appearanceDirty || (appearanceRetryPending && geometryChanged)) {
            updateAppearanceFromVisibleSlots();
        }
        // With only stacked or detached rows there is no merged card; the detached halos still
        // draw at the rows' alpha.
        if (dockedSlots.isEmpty()) {
            restoreAllManagedBackgrounds();
            footerDrawnVisible = false;
            mergedVisible = false;
            return Math.round(highestRowAlpha * 255f);
        }
        RowSlot firstDocked = dockedSlots.get(0);
        RowSlot lastDocked = dockedSlots.get(dockedSlots.size() - 1);
        // Union of the docked rows' bounds; the alpha is the smallest docked row alpha, so one
        // fading row dims the whole card.
        float left = firstDocked.bounds.left;
        float right = firstDocked.bounds.right;
        float top = firstDocked.bounds.top;
        float bottom = lastDocked.bounds.bottom;
        float rowsAlpha = firstDocked.alpha;
        for (int i = 1; i < dockedSlots.size(); i++) {
            RowSlot row = dockedSlots.get(i);
            left = Math.min(left, row.bounds.left);
            right = Math.max(right, row.bounds.right);
            top = Math.min(top, row.bounds.top);
            bottom = Math.max(bottom, row.bounds.bottom);
            rowsAlpha = Math.min(rowsAlpha, row.alpha);
        }

        // A footer at 2 percent alpha or less is ignored and the card covers the rows alone.
        if (footerHasBounds && footerAlpha > 0.02f) {
            float footerHeight = footerRect.height();
            // With no stacked rows, the footer drops below any detached row too, so it does not
            // overlap a swiped card.
            if (stackedSlots.isEmpty() && !detachedSlots.isEmpty()) {
                // Place the footer below detached rows as well.
                for (int i = 0; i < detachedSlots.size(); i++) {
                    float detachedBottom = detachedSlots.get(i).bounds.bottom;
                    if (detachedBottom > bottom) bottom = detachedBottom;
                }
            }
            // Example: card bottom 900 and footer top 700 give an offset of 200, moving the footer
            // under the rows.
            footerOffsetY = bottom - footerRect.top;
            footerOffsetX = baseRowsDocked == 1 && firstDocked.swiping
                    ? firstDocked.translationX : 0f;
            // The ratio of rows alpha to footer alpha, capped at 1: rows 0.5 over footer 0.8 gives
            // 0.625; the 0.01 floor avoids division by zero.
            footerDrawAlpha = Math.min(1f, rowsAlpha
                    / Math.max(0.01f, footerAlpha));
            footerDrawnVisible = footerDrawAlpha > 0.02f;
            // The footer height is added after the offset is computed, so the merged card ends at
            // the footer's bottom.
            bottom += footerHeight;
            mergedAlpha = Math.min(footerAlpha, rowsAlpha);
        } else {
            footerOffsetY = 0f;
            footerOffsetX = 0f;
            footerDrawAlpha = 0f;
            footerDrawnVisible = false;
            mergedAlpha = rowsAlpha;
        }
        if (footerContents != null) {
            footerContents.setAlpha(footerDrawAlpha);
        }
        if (footerView != null) {
            // The card's horizontal extent is handed over relative to the footer's drawn left
            // edge, including its translation and offset.
            float localLeft = footer.getLeft() + footer.getTranslationX()
                    + footerOffsetX;
            footerView.setCardHorizontalSpan(left - localLeft, right - localLeft);
            footerView.setDarkAppearance(darkAppearance);
            footerView.setXiaoAiStyle(xiaoAiStyle);
        }

        // The top corners come from the first docked row and the bottom corners from the last.
        float topRadius = firstDocked.topRadius;
        float bottomRadius = lastDocked.botRadius;
        scratchRect.set(left, top, right, bottom);
        boolean geometryMatches = mergedBounds.equals(scratchRect)
                && mergedTopRadius == topRadius
                && mergedBotRadius == bottomRadius;
        // Paths are rebuilt only when the rectangle or radii differ, keeping still frames free of
        // path work.
        if (!geometryMatches) {
            mergedBounds.set(scratchRect);
            mergedTopRadius = topRadius;
            mergedBotRadius = bottomRadius;
            rebuildMergedGeometry();
            geometryChanged = true;
        }
        // Cards 24 dp or smaller in either dimension are not drawn, though the native backgrounds
        // are still synced.
        mergedVisible = mergedBounds.width() > 24f * density
                && mergedBounds.height() > 24f * density;
        syncManagedNativeBackgrounds(firstDocked, bottom);
        buildInternalDividers(left, right);
        // The highest row alpha keeps the frame alive while detached rows are still opaque, even
        // if the card has faded.
        return Math.round(Math.max(mergedAlpha, highestRowAlpha) * 255f);
    }

    private void rebuildMergedGeometry() {
        buildSquirclePath(mergedBounds, mergedTopRadius, mergedBotRadius, mergedPath);
        // The rim path is inset 0.45 dp and its radii shrink by the same amount, so the rim stroke
        // sits just inside the card edge.
        float rimInset = 0.45f * density;
        mergedRimBounds.set(mergedBounds.left + rimInset, mergedBounds.top + rimInset,
                mergedBounds.right - rimInset, mergedBounds.bottom - rimInset);
        buildSquirclePath(mergedRimBounds, Math.max(0f, mergedTopRadius - rimInset),
                Math.max(0f, mergedBotRadius - rimInset), mergedRimPath);
        mergedHaloBounds.set(mergedBounds);
        // The halo extends outside the card outline.
        float auraDp = darkAppearance ? 12f : 8.5f;
        float safeOuterSpreadPx = auraDp * density + 1f;
        mergedHaloBounds.inset(-safeOuterSpreadPx, -safeOuterSpreadPx);
    }

    /** Stretches the host row's native background over the merged card and
     *  suppresses the native backgrounds of the other docked rows. */
    private void syncManagedNativeBackgrounds(RowSlot host, float mergedBottom) {
        // Without the background field, or without a host background, every managed view is
        // released instead of partly merged.
        if (backgroundNormalField == null || host == null || host.row == null) {
            restoreAllManagedBackgrounds();
            return;
        }
        View hostRow = host.row;
        View hostBg = getRowBackground(hostRow);
        if (hostBg == null) {
            restoreAllManagedBackgrounds();
            return;
        }

        // Host scale at or below 0.05 is treated as 1 to avoid dividing by a near-zero scale.
        float scaleY = host.scaleY > 0.05f ? host.scaleY : 1f;
        // Convert the visual bottom to the row's unscaled coordinates, adding
        // back the top clip.
        int clipTop = 0;
        try {
            clipTop = Math.max(0, Math.max(
                    ((Integer) getClipTopAmount.invoke(hostRow)).intValue(),
                    ((Integer) getTopOverlap.invoke(hostRow)).intValue()));
        } catch (Throwable ignored) {
        }
        // Example: merged bottom 1400, host top 1000, scale 1, top clip 20 gives 420 px; at scale
        // 0.8 it is 400 / 0.8 + 20 = 520 px. The minimum of 1 prevents a zero height.
        int hostHeightPx = Math.max(1,
                Math.round((mergedBottom - host.bounds.top) / scaleY)
                        + clipTop);
        int hostWidth = hostBg.getWidth();

        // Maps each background to suppress to its owning row; the host background is excluded, and
        // group children's backgrounds are added for summaries.
        Map<View, View> desired = new IdentityHashMap<View, View>();
        for (int i = 0; i < dockedSlots.size(); i++) {
            RowSlot slot = dockedSlots.get(i);
            collectRowBackgrounds(slot.row, hostBg, desired);
            if (isSummaryWithChildrenRow(slot.row)) {
                collectGroupChildBackgrounds(slot.row, hostBg, desired);
            }
        }

        // Restore suppressed backgrounds that left the merged card.
        if (!ownedSuppressedBgs.isEmpty()) {
            List<View> obsolete = null;
            for (View owned : ownedSuppressedBgs) {
                if (!desired.containsKey(owned)) {
                    if (obsolete == null) obsolete = new ArrayList<View>();
                    obsolete.add(owned);
                }
            }
            if (obsolete != null) {
                for (View owned : obsolete) {
                    View owner = ownedSuppressedBgOwners.remove(owned);
                    ownedSuppressedBgs.remove(owned);
                    restoreSuppressedBackground(owned, owner);
                }
            }
        }

        // A different host means the old host background must shrink back before the new one is
        // stretched.
        if (activeHostBg != null && activeHostBg != hostBg) {
            releaseActiveHostBackdrop();
        }
        // Clipping is turned off so the stretched background can draw below the row's own bounds.
        // Restoring later turns back on only the clipping that was turned off here.
        if (hostRow instanceof ViewGroup) {
            ViewGroup hostGroup = (ViewGroup) hostRow;
            if (hostGroup.getClipChildren()) {
                clipDisabledRows.add(hostGroup);
                hostGroup.setClipChildren(false);
            }
            if (hostGroup.getClipToPadding()) {
                paddingClipDisabledRows.add(hostGroup);
                hostGroup.setClipToPadding(false);
            }
        }

        // The new host's background may have been suppressed while another row was host, so it is
        // moved from the suppressed sets to the forced-visible set.
        sSuppressedBgs.remove(hostBg);
        ownedSuppressedBgs.remove(hostBg);
        ownedSuppressedBgOwners.remove(hostBg);
        sForcedVisibleHostBgs.add(hostBg);
        // Measured before enforcement, so it records whether native code had disturbed the
        // background since the last pass.
        boolean hostStateDirty = hostBg.getVisibility() != View.VISIBLE
                || hostBg.getAlpha() < 0.999f
                || hostBg.getTransitionAlpha() < 0.999f
                || hostBg.getTop() != 0
                || Math.abs(hostBg.getTranslationY()) > 0.25f
                || Math.abs(hostBg.getTranslationX()) > 0.25f
                || Math.abs(hostBg.getScaleX() - 1f) > 0.002f
                || Math.abs(hostBg.getScaleY() - 1f) > 0.002f
                || Math.abs(invokeFloatGetter(sGetSuperTranslationYMethod, hostBg, 0f)) > 0.25f
                || Math.abs(invokeFloatGetter(sGetSuperScaleXMethod, hostBg, 1f) - 1f) > 0.002f
                || Math.abs(invokeFloatGetter(sGetSuperScaleYMethod, hostBg, 1f) - 1f) > 0.002f;
        enforceManagedBackgroundView(hostBg);
        if (clearHostBottomClipAndOutlineMode(hostBg)) {
            hostStateDirty = true;
        }
        boolean hostChanged = activeHostBg != hostBg;
        boolean hostHeightDirty = activeHostMergedHeightPx != hostHeightPx;
        boolean hostWidthDirty = activeHostBgWidthPx != hostWidth;
        if (hostChanged) {
            activeHostRow = hostRow;
            activeHostBg = hostBg;
            // The original bottom is captured only when a background first becomes host, so later
            // passes do not record an already stretched bottom.
            activeHostBgOrigBottom = hostBg.getBottom();
        }

        sMergedBgHeightOverrides.put(hostBg, hostHeightPx);
        // The larger radius is published, so a reader that needs a single radius gets the bigger
        // corner.
        sMergedBgRadii.put(hostBg, Math.max(mergedTopRadius, mergedBotRadius));
        sMergedRowHeightOverrides.put(hostRow, hostHeightPx);
        // Extend an existing row clip to the merged height.
        int rowWidth = hostRow.getWidth();
        if (rowWidth > 0) {
            Rect clipBounds = hostRow.getClipBounds();
            // Only an existing clip is extended. Example: clip (0, 0, 1000, 300) on a 1080 px row
            // with merged height 420 becomes (0, 0, 1080, 420).
            if (clipBounds != null
                    && (clipBounds.bottom != hostHeightPx || clipBounds.right < rowWidth)) {
                hostClipRect.set(clipBounds.left, clipBounds.top,
                        Math.max(clipBounds.right, rowWidth), hostHeightPx);
                hostRow.setClipBounds(hostClipRect);
            }
        }
        int hostBgBottom = hostBg.getTop() + hostHeightPx;
        boolean bgChanged = hostBg.getBottom() != hostBgBottom;
        if (bgChanged) {
            hostBg.setBottom(hostBgBottom);
        }
        // Outline and glass size are refreshed only when host, size or native state changed,
        // because they invalidate the background.
        if (hostChanged || hostHeightDirty || hostWidthDirty || bgChanged
                || hostStateDirty) {
            activeHostMergedHeightPx = hostHeightPx;
            activeHostBgWidthPx = hostWidth;
            refreshNativeBackgroundOutlineAndGlass(hostBg, hostWidth, hostHeightPx);
            hostRow.invalidateOutline();
            geometryChanged = true;
        }

        for (Map.Entry<View, View> entry : desired.entrySet()) {
            View child = entry.getKey();
            View owner = entry.getValue();
            // The child is also removed from the host-only collections, in case it was the host
            // background in an earlier pass; the owner is invalidated only when membership or
            // visibility actually changed.
            boolean memberChanged = ownedSuppressedBgs.add(child);
            ownedSuppressedBgOwners.put(child, owner);
            sMergedBgHeightOverrides.remove(child);
            sMergedBgRadii.remove(child);
            sForcedVisibleHostBgs.remove(child);
            sSuppressedBgs.add(child);
            boolean suppressionChanged = child.getVisibility() != View.INVISIBLE
                    || child.getAlpha() > 0f;
            enforceManagedBackgroundView(child);
            if (memberChanged || suppressionChanged) {
                if (owner != null) {
                    owner.invalidate();
                }
            }
        }
        // Z order and content clips follow the background changes, because both depend on the same
        // docked set.
        syncDockedZOrder(hostRow);
        syncDockedContentViewportClips();
    }

    /** Lifts the other docked rows and the footer to the host row's Z. */
    private void syncDockedZOrder(View host) {
        if (host == null) {
            releaseDockedZOrder();
            return;
        }
        // The host's own override is removed first so its Z is read from native values rather than
        // from an earlier lift.
        if (ownedDockedZViews.remove(host)) {
            sDockedSuperTransZOverrides.remove(host);
            restoreNativeSuperTransZ(host);
        }
        float topZ = invokeFloatGetter(sGetViewSuperTranslationZMethod,
                host, host.getTranslationZ()) + host.getElevation();
        int hostIndex = stack != null ? stack.indexOfChild(host) : -1;
        Set<View> desired = Collections.newSetFromMap(new IdentityHashMap<View, Boolean>());
        Map<View, Float> desiredZ = new IdentityHashMap<View, Float>();
        // Starts at index 1 because index 0 is the host. Rows drawn before the host gain 0.01 per
        // docked index, so index 2 gets +0.02 and stays above it.
        for (int i = 1; i < dockedSlots.size(); i++) {
            View lifted = dockedSlots.get(i).row;
            if (lifted == null || lifted == host) continue;
            desired.add(lifted);
            int liftedIndex = stack != null ? stack.indexOfChild(lifted) : -1;
            // Rows drawn before the host get a small extra lift.
            float boost = (hostIndex >= 0 && liftedIndex >= 0
                    && liftedIndex < hostIndex)
                    ? 0.01f * i : 0f;
            desiredZ.put(lifted, topZ - lifted.getElevation() + boost);
        }
        // The footer is lifted only while drawn, with +0.02 if it comes before the host in child
        // order.
        if (footer != null && footerDrawnVisible
                && footer.getParent() == stack) {
            int footerIndex = stack.indexOfChild(footer);
            float footerBoost = hostIndex >= 0 && footerIndex >= 0
                    && footerIndex < hostIndex ? 0.02f : 0f;
            desiredZ.put(footer, topZ - footer.getElevation()
                    + footerBoost);
        }
        // Rows that left the docked set are removed from the shared set and their outlines
        // invalidated so they are recomputed.
        if (!ownedNonHostDockedRows.isEmpty()) {
            List<View> retiredRows = null;
            for (View old : ownedNonHostDockedRows) {
                if (!desired.contains(old)) {
                    if (retiredRows == null) retiredRows = new ArrayList<View>();
                    retiredRows.add(old);
                }
            }
            if (retiredRows != null) {
                for (int i = 0; i < retiredRows.size(); i++) {
                    View old = retiredRows.get(i);
                    ownedNonHostDockedRows.remove(old);
                    sNonHostDockedRows.remove(old);
                    old.invalidateOutline();
                }
            }
        }
        for (View row : desired) {
            if (ownedNonHostDockedRows.add(row)) {
                sNonHostDockedRows.add(row);
                row.invalidateOutline();
            }
        }
        if (!ownedDockedZViews.isEmpty()) {
            List<View> retired = null;
            for (View old : ownedDockedZViews) {
                if (!desiredZ.containsKey(old)) {
                    if (retired == null) retired = new ArrayList<View>();
                    retired.add(old);
                }
            }
            if (retired != null) {
                for (int i = 0; i < retired.size(); i++) {
                    View old = retired.get(i);
                    ownedDockedZViews.remove(old);
                    sDockedSuperTransZOverrides.remove(old);
                    restoreNativeSuperTransZ(old);
                }
            }
        }
        for (Map.Entry<View, Float> entry : desiredZ.entrySet()) {
            View lifted = entry.getKey();
            float value = entry.getValue();
            ownedDockedZViews.add(lifted);
            sDockedSuperTransZOverrides.put(lifted, value);
            // The super Z is written only when it differs by more than 0.0005, avoiding a redraw
            // for an unchanged value.
            float current = invokeFloatGetter(
                    sGetViewSuperTranslationZMethod,
                    lifted, lifted.getTranslationZ());
            // Skip writes that would not change the value.
            if (Math.abs(current - value) > 0.0005f) {
                invokeFloatSetter(sSetViewSuperTranslationZMethod, lifted, value);
            }
        }
    }

    /**
     * Undoes every Z lift and every non-host marking made by this instance.
     */
    private void releaseDockedZOrder() {
        if (!ownedDockedZViews.isEmpty()) {
            for (View row : ownedDockedZViews) {
                sDockedSuperTransZOverrides.remove(row);
                restoreNativeSuperTransZ(row);
            }
            ownedDockedZViews.clear();
        }
        if (!ownedNonHostDockedRows.isEmpty()) {
            for (View row : ownedNonHostDockedRows) {
                sNonHostDockedRows.remove(row);
                row.invalidateOutline();
            }
            ownedNonHostDockedRows.clear();
        }
    }

    // Restores the super Z to the public translation Z plus the ext term.
    private static void restoreNativeSuperTransZ(View row) {
        // Without the setter the row's Z is left as it is.
        if (row == null
                || sSetViewSuperTranslationZMethod == null) return;
        float ext = invokeFloatGetter(sGetExtTranslationZMethod, row, 0f);
        invokeFloatSetter(sSetViewSuperTranslationZMethod, row, row.getTranslationZ() + ext);
    }

    /** Clips the children container and private layout of docked rows that
     *  have a bottom clip to the row's visible content height. */
    private void syncDockedContentViewportClips() {
        // Both sets stay null until a view is clipped this pass; releaseStaleViewportClips treats
        // null as keep nothing.
        Set<View> keepContainers = null;
        Set<View> keepLayouts = null;
        for (int i = 0; i < dockedSlots.size(); i++) {
            RowSlot slot = dockedSlots.get(i);
            View row = slot.row;
            if (row == null) continue;

            int ext = getRowExtClipBottomAmount(row);
            // Only rows with a positive ext bottom clip are handled.
            if (ext <= 0) continue;

            int top = 0;
            int clipHeight;
            try {
                top = Math.max(0, Math.max(
                        ((Integer) getClipTopAmount.invoke(row)).intValue(),
                        ((Integer) getTopOverlap.invoke(row)).intValue()));
                clipHeight = (Integer) getClipHeight.invoke(row);
            } catch (Throwable ignored) {
                clipHeight = 0;
            }
            if (clipHeight <= 0) continue;

            // Example: top clip 0 and clip height 300 with a layout top of 40 give a local bottom
            // of 260.
            int contentClipBottom = top + clipHeight;

            if (getChildrenContainerMethod != null
                    && isSummaryWithChildrenRow(row)) {
                try {
                    Object containerValue = getChildrenContainerMethod.invoke(row);
                    if (containerValue instanceof View) {
                        View container = (View) containerValue;
                        if (container.getVisibility() == View.VISIBLE
                                && container.getWidth() > 0) {
                            int localBottom = Math.max(0,
                                    contentClipBottom - container.getTop());
                            Rect current = container.getClipBounds();
                            // The container's clip is forced to exactly the row's width and the
                            // computed bottom.
                            if (current == null
                                    || current.left != 0 || current.top != 0
                                    || current.right != container.getWidth()
                                    || current.bottom != localBottom) {
                                container.setClipBounds(new Rect(
                                        0, 0, container.getWidth(), localBottom));
                            }
                            if (keepContainers == null) {
                                keepContainers = Collections.newSetFromMap(
                                        new IdentityHashMap<View, Boolean>());
                            }
                            keepContainers.add(container);
                            clippedChildrenContainers.add(container);
                        }
                    }
                } catch (Throwable ignored) {
                }
            }

            if (getPrivateLayoutMethod != null) {
                try {
                    Object layoutValue = getPrivateLayoutMethod.invoke(row);
                    if (layoutValue instanceof View) {
                        View layout = (View) layoutValue;
                        if (layout.getVisibility() == View.VISIBLE
                                && layout.getWidth() > 0) {
                            int localBottom = Math.max(0,
                                    contentClipBottom - layout.getTop());
                            Rect current = layout.getClipBounds();
                            // The private layout's clip is only tightened: an existing clip keeps
                            // its other edges and is changed only when its bottom reaches past the
                            // limit.
                            if (current == null
                                    || current.bottom > localBottom) {
                                int left = current != null ? current.left : 0;
                                int layoutTop = current != null ? current.top : 0;
                                int right = current != null
                                        ? current.right : layout.getWidth();
                                layout.setClipBounds(new Rect(
                                        left, layoutTop, right, localBottom));
                            }
                            if (keepLayouts == null) {
                                keepLayouts = Collections.newSetFromMap(
                                        new IdentityHashMap<View, Boolean>());
                            }
                            keepLayouts.add(layout);
                            clippedPrivateLayouts.add(layout);
                        }
                    }
                } catch (Throwable ignored) {
                }
            }
        }
        // Any view clipped in an earlier pass but not this one has its clip released.
        releaseStaleViewportClips(keepContainers, keepLayouts);
    }

    private void releaseStaleViewportClips(Set<View> keepContainers,
            Set<View> keepLayouts) {
        // Null keep sets release every clipped view, as restoreAllManagedBackgrounds does.
        if (!clippedChildrenContainers.isEmpty()) {
            List<View> obsolete = null;
            for (View container : clippedChildrenContainers) {
                if (keepContainers != null && keepContainers.contains(container)) {
                    continue;
                }
                if (obsolete == null) obsolete = new ArrayList<View>();
                obsolete.add(container);
            }
            if (obsolete != null) {
                for (View container : obsolete) {
                    clippedChildrenContainers.remove(container);
                    container.setClipBounds(null);
                }
            }
        }
        if (!clippedPrivateLayouts.isEmpty()) {
            List<View> obsolete = null;
            for (View layout : clippedPrivateLayouts) {
                if (keepLayouts != null && keepLayouts.contains(layout)) continue;
                if (obsolete == null) obsolete = new ArrayList<View>();
                obsolete.add(layout);
            }
            if (obsolete != null) {
                for (View layout : obsolete) {
                    clippedPrivateLayouts.remove(layout);
                    // Prefer the layout's own clipping update; fall back to
                    // clearing the clip bounds.
                    Method update = ModuleMain.findMethod(
                            layout.getClass(), "updateClipping");
                    if (update != null) {
                        try {
                            update.invoke(layout);
                            continue;
                        } catch (Throwable ignored) {
                        }
                    }
                    layout.setClipBounds(null);
                }
            }
        }
    }

    private void releaseActiveHostBackdrop() {
        View hostBg = activeHostBg;
        View hostRow = activeHostRow;
        int origBottom = activeHostBgOrigBottom;
        // The fields are cleared before the views are touched, so this instance no longer treats
        // the old background as host.
        activeHostBg = null;
        activeHostRow = null;
        activeHostMergedHeightPx = -1;
        activeHostBgWidthPx = -1;
        activeHostBgOrigBottom = -1;
        if (hostRow != null) {
            sMergedRowHeightOverrides.remove(hostRow);
        }
        if (hostBg != null) {
            sMergedBgHeightOverrides.remove(hostBg);
            sMergedBgRadii.remove(hostBg);
            sForcedVisibleHostBgs.remove(hostBg);
            // The row's laid-out height is preferred over the saved bottom. Example: top 0, saved
            // bottom 300 and row height 320 give a bottom of 320.
            if (origBottom > hostBg.getTop()) {
                int height = hostRow != null && hostRow.getHeight() > 0
                        ? hostRow.getHeight()
                        : origBottom - hostBg.getTop();
                hostBg.setBottom(hostBg.getTop() + height);
            }
            // Passing -1 skips the outline-mode reset and uses the background's own height for the
            // glass size.
            refreshNativeBackgroundOutlineAndGlass(hostBg, hostBg.getWidth(), -1);
            hostBg.invalidate();
        }
        if (hostRow != null) {
            // The row recomputes its background and clipping from its own state, replacing the
            // merged values.
            if (updateBackgroundForGroupStateMethod != null) {
                try {
                    updateBackgroundForGroupStateMethod.invoke(hostRow);
                } catch (Throwable ignored) {
                }
            }
            if (updateClippingMethod != null) {
                try {
                    updateClippingMethod.invoke(hostRow);
                } catch (Throwable ignored) {
                }
            }
            hostRow.invalidateOutline();
        }
        if (hostRow instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) hostRow;
            if (clipDisabledRows.remove(group)) {
                group.setClipChildren(true);
            }
            if (paddingClipDisabledRows.remove(group)) {
                group.setClipToPadding(true);
            }
        }
    }

    /**
     * Releases the host, Z lifts, content clips, suppressed backgrounds and clip flags in that
     * order; with nothing owned each step is a no-op, so it is called freely.
     */
    private void restoreAllManagedBackgrounds() {
        releaseActiveHostBackdrop();
        releaseDockedZOrder();
        releaseStaleViewportClips(null, null);
        if (!ownedSuppressedBgs.isEmpty()) {
            for (View background : ownedSuppressedBgs) {
                restoreSuppressedBackground(background,
                        ownedSuppressedBgOwners.remove(background));
            }
            ownedSuppressedBgs.clear();
            ownedSuppressedBgOwners.clear();
        }
        if (!clipDisabledRows.isEmpty()) {
            for (ViewGroup group : clipDisabledRows) {
                group.setClipChildren(true);
            }
            clipDisabledRows.clear();
        }
        for (ViewGroup group : paddingClipDisabledRows) {
            group.setClipToPadding(true);
        }
        paddingClipDisabledRows.clear();
    }

    private void restoreSuppressedBackground(View background, View owner) {
        if (background == null) return;
        sSuppressedBgs.remove(background);
        background.setAlpha(1f);
        invokeFloatSetter(sSetSuperAlphaMethod, background, 1f);
        // When the owner can refresh its group background state, visibility is left to it;
        // visibility is set directly only when that call fails for the row's own background, or
        // when there is no owner.
        if (owner != null && updateBackgroundForGroupStateMethod != null) {
            try {
                updateBackgroundForGroupStateMethod.invoke(owner);
            } catch (Throwable ignored) {
                if (background == getRowBackground(owner)
                        && background.getVisibility() != View.VISIBLE) {
                    background.setVisibility(View.VISIBLE);
                }
            }
            owner.invalidate();
        } else if (background.getVisibility() != View.VISIBLE) {
            background.setVisibility(View.VISIBLE);
        }
        background.invalidate();
    }

    /** Clears the bottom clip/overlap amounts of the host background and its
     *  injector and resets the outline mode to NORMAL; true if anything changed. */
    private boolean clearHostBottomClipAndOutlineMode(View background) {
        boolean changed = false;
        try {
            // Each field is written only when non-zero, so the return value reports real changes.
            if (nbvClipBottomField != null && nbvClipBottomField.getInt(background) != 0) {
                nbvClipBottomField.setInt(background, 0);
                changed = true;
            }
            if (nbvBottomOverlapField != null && nbvBottomOverlapField.getInt(background) != 0) {
                nbvBottomOverlapField.setInt(background, 0);
                changed = true;
            }
            if (nbvInjectorField != null) {
                Object injector = nbvInjectorField.get(background);
                if (injector != null) {
                    if (nbviClipBottomField != null && nbviClipBottomField.getInt(injector) != 0) {
                        nbviClipBottomField.setInt(injector, 0);
                        changed = true;
                    }
                    if (nbviExtClipBottomField != null
                            && nbviExtClipBottomField.getInt(injector) != 0) {
                        nbviExtClipBottomField.setInt(injector, 0);
                        changed = true;
                    }
                    if (nbviBottomOverlapField != null
                            && nbviBottomOverlapField.getInt(injector) != 0) {
                        nbviBottomOverlapField.setInt(injector, 0);
                        changed = true;
                    }
                    if (nbviOutlineModeField != null && nbviOutlineModeNormal != null) {
                        Object mode = nbviOutlineModeField.get(injector);
                        // An outline mode other than NORMAL is reset through the update method
                        // when available, otherwise by setting the field; either way it returns
                        // true at once.
                        if (mode != nbviOutlineModeNormal) {
                            if (nbvUpdateBackgroundOutlineMethod != null) {
                                nbvUpdateBackgroundOutlineMethod.invoke(injector, false, false);
                                return true;
                            }
                            nbviOutlineModeField.set(injector, nbviOutlineModeNormal);
                            return true;
                        }
                    }
                }
            }
            return changed;
        } catch (Throwable ignored) {
            return changed;
        }
    }

    private void refreshNativeBackgroundOutlineAndGlass(View background, int width, int height) {
        if (background == null) return;
        try {
            if (nbvInjectorField != null) {
                Object injector = nbvInjectorField.get(background);
                if (injector != null) {
                    // A positive height means the background is stretched, so a non-NORMAL outline
                    // mode is reset before the injector recomputes its height.
                    if (height > 0 && nbvUpdateBackgroundOutlineMethod != null
                            && nbviOutlineModeField != null && nbviOutlineModeNormal != null
                            && nbviOutlineModeField.get(injector) != nbviOutlineModeNormal) {
                        nbvUpdateBackgroundOutlineMethod.invoke(injector, false, false);
                    }
                    if (nbvUpdateActualHeightMethod != null) {
                        nbvUpdateActualHeightMethod.invoke(injector);
                    }
                }
            }
            background.invalidateOutline();
            // The glass size needs both dimensions; a missing height falls back to the
            // background's current height and is skipped if that is zero too.
            if (miGlassSetSdfMaxSizeMethod != null && width > 0) {
                if (height <= 0) {
                    height = background.getHeight();
                }
                if (height > 0) {
                    miGlassSetSdfMaxSizeMethod.invoke(null, background, (float) width, (float) height);
                }
            }
            background.invalidate();
        } catch (Throwable ignored) {
        }
    }

    private void collectRowBackgrounds(View row, View hostBg, Map<View, View> out) {
        if (row == null) return;
        View background = getRowBackground(row);
        // The host background is never collected, so the loop in syncManagedNativeBackgrounds
        // cannot suppress it.
        if (background != null && background != hostBg) {
            out.put(background, row);
        }
        Class<?> nbvClass = sNbvClass;
        if (nbvClass != null && row instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) row;
            for (int i = 0, n = group.getChildCount(); i < n; i++) {
                View child = group.getChildAt(i);
                // A background found through both the field and the child scan maps to the same
                // row, so the second put changes nothing.
                if (child != hostBg && nbvClass.isInstance(child)) {
                    out.put(child, row);
                }
            }
        }
    }

    private void collectGroupChildBackgrounds(View row, View hostBg, Map<View, View> out) {
        if (getAttachedChildrenMethod == null) return;
        try {
            Object children = getAttachedChildrenMethod.invoke(row);
            if (children instanceof List) {
                for (Object child : (List<?>) children) {
                    if (child instanceof View) {
                        collectRowBackgrounds((View) child, hostBg, out);
                    }
                }
            }
        } catch (Throwable ignored) {
        }
    }

    /** Dividers between adjacent docked rows and between the visible children
     *  of expanded groups. */
    private void buildInternalDividers(float left, float right) {
        float inset = CONTENT_INSET_DP * density;
        float lineLeft = left + inset;
        float lineRight = right - inset;
        // Dividers need at least 24 dp of line after the insets.
        if (lineRight - lineLeft < 24f * density) return;
        for (int i = 0; i < dockedSlots.size() - 1; i++) {
            RowSlot upper = dockedSlots.get(i);
            RowSlot lower = dockedSlots.get(i + 1);
            // Rows more than 8 dp apart get no divider; otherwise it sits midway between them, at
            // the lower of their alphas.
            if (lower.bounds.top - upper.bounds.bottom > 8f * density) continue;
            float y = (upper.bounds.bottom + lower.bounds.top) * 0.5f;
            float lineAlpha = Math.min(upper.alpha, lower.alpha);
            if (lineAlpha > 0.05f) {
                internalDividers.add(new DividerLine(lineLeft, lineRight, y, lineAlpha));
            }
        }
        for (int i = 0; i < dockedSlots.size(); i++) {
            RowSlot slot = dockedSlots.get(i);
            if (!slot.expandedGroup || getAttachedChildrenMethod == null) continue;
            try {
                Object value = getAttachedChildrenMethod.invoke(slot.row);
                if (!(value instanceof List)) continue;
                List<?> children = (List<?>) value;
                if (children.isEmpty()) continue;
                float prevBottom = Float.NaN;
                float prevAlpha = 1f;
                for (int j = 0; j < children.size(); j++) {
                    Object childValue = children.get(j);
                    if (!(childValue instanceof View)) continue;
                    View child = (View) childValue;
                    // Hidden children and children below 8 percent alpha are skipped.
                    if (child.getVisibility() != View.VISIBLE || child.getAlpha() < 0.08f) continue;
                    int height = child.getHeight();
                    if (height <= 0) continue;
                    // Offset of the child inside the row.
                    float offset = 0f;
                    // The child's offset is summed over getY of each ancestor up to the row, then
                    // scaled by the row's scale.
                    View v = child;
                    while (v != null && v != slot.row) {
                        offset += v.getY();
                        ViewParent parent = v.getParent();
                        v = parent instanceof View ? (View) parent : null;
                    }
                    float scale = slot.scaleY > 0.05f ? slot.scaleY : 1f;
                    float childTop = slot.bounds.top + offset * scale;
                    float childBottom = height * scale + childTop;
                    float childAlpha = slot.alpha * child.getAlpha();
                    if (Float.isNaN(prevBottom)) {
                        // The first visible child gets a line at its top only if it lies over 24
                        // dp below the row top and 12 dp above the row bottom, which keeps lines
                        // off the header area.
                        if (childTop > slot.bounds.top + 24f * density
                                && childTop < slot.bounds.bottom - 12f * density) {
                            internalDividers.add(new DividerLine(lineLeft, lineRight,
                                    childTop, childAlpha));
                        }
                    } else if (childTop >= prevBottom - 6f * density
                            && childTop <= 24f * density + prevBottom) {
                        float y = (prevBottom + childTop) * 0.5f;
                        if (y > slot.bounds.top + 12f * density
                                && y < slot.bounds.bottom - 8f * density) {
                            internalDividers.add(new DividerLine(lineLeft, lineRight, y,
                                    Math.min(prevAlpha, childAlpha)));
                        }
                    }
                    prevBottom = childBottom;
                    prevAlpha = childAlpha;
                }
            } catch (Throwable ignored) {
            }
        }
    }

    /** Derives dark/light appearance from the text color of a visible row,
     *  falling back to the system night mode. */
    private void updateAppearanceFromVisibleSlots() {
        // The dirty flag is cleared first, so a failed sample waits for appearanceRetryPending
        // rather than running again every frame.
        appearanceDirty = false;
        TextView sample = null;
        for (int i = 0; i < visibleSlots.size(); i++) {
            sample = findSampleTextView(visibleSlots.get(i).row);
            if (sample != null) break;
        }
        boolean dark;
        if (sample != null) {
            appearanceSampledOnce = true;
            appearanceRetryPending = false;
            dark = NebulaSummaryVisuals.isDarkSurfaceFromInk(sample.getCurrentTextColor(),
                    isSystemNightMode());
        } else {
            appearanceRetryPending = true;
            // Without text, the previous sampled result is kept if there ever was one, otherwise
            // the system night mode decides.
            dark = appearanceSampledOnce ? darkAppearance : isSystemNightMode();
        }
        // A changed appearance rebuilds the fallback gradients and the halo bounds, whose outset
        // depends on it.
        if (dark != darkAppearance) {
            darkAppearance = dark;
            geometryChanged = true;
            invalidateFallbackShaders();
            rebuildMergedGeometry();
        }
        if (footerView != null) {
            footerView.setDarkAppearance(darkAppearance);
        }
    }

    static TextView findSampleTextView(View view) {
        // One-element array that carries the first counter-like text found, used only when no
        // other text exists.
        TextView[] counterFallback = new TextView[1];
        TextView found = findSampleTextView(view, 0, counterFallback);
        return found == null ? counterFallback[0] : found;
    }

    private static TextView findSampleTextView(View view, int depth, TextView[] counterFallback) {
        // Recursion stops below depth 10 and skips hidden, nearly transparent or excluded views;
        // text must be non-empty with colour alpha above 40 of 255.
        if (view == null || depth > 10 || view.getVisibility() != View.VISIBLE
                || view.getAlpha() < 0.05f || isExcludedSampleView(view)) {
            return null;
        }
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            CharSequence text = textView.getText();
            if (text != null && text.length() > 0
                    && Color.alpha(textView.getCurrentTextColor()) > 40) {
                if (!isCounterLikeText(text)) {
                    return textView;
                }
                if (counterFallback[0] == null) {
                    counterFallback[0] = textView;
                }
            }
            return null;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0, n = group.getChildCount(); i < n; i++) {
                TextView found = findSampleTextView(group.getChildAt(i), depth + 1, counterFallback);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static boolean isExcludedSampleView(View view) {
        int id = view.getId();
        // Views without an ID, or whose resource name cannot be read, are not excluded.
        if (id == View.NO_ID) return false;
        Resources resources = view.getResources();
        if (resources == null) return false;
        String name;
        try {
            name = resources.getResourceEntryName(id);
            if (name == null) return false;
        } catch (Throwable ignored) {
            return false;
        }
        switch (name) {
            case "fl_group_number":
            case "smart_reply_container":
            case "icon_slot":
            case "actions":
            case "expand_button_pill":
            case "group_number_tv":
            case "icon_parent":
            case "overflow_number":
            case "number_of_children":
            case "actions_container":
            case "expand_button_container":
            case "expand_button_number":
                return true;
            default:
                return false;
        }
    }

    // True when the text only contains digits, whitespace and counter symbols.
    private static boolean isCounterLikeText(CharSequence text) {
        for (int i = 0, n = text.length(); i < n; i++) {
            char c = text.charAt(i);
            // Allowed characters are whitespace, the object replacement character, plus, middle
            // dot, bullet and ASCII digits. Example: "+3" and "12 •" count as counters, while "Hi
            // 3" does not.
            if (!Character.isWhitespace(c) && c != '\ufffc' && c != '+' && c != '\u00b7'
                    && c != '\u2022' && (c < '0' || c > '9')) {
                return false;
            }
        }
        return true;
    }

    private boolean isSystemNightMode() {
        return (footer.getResources().getConfiguration().uiMode
                & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
    }

    private void ensureRowMetaLookup(View row) {
        // Runs at most once per instance; every row is assumed to share the first row's class.
        if (rowMetaLookupDone || row == null) return;
        rowMetaLookupDone = true;
        Class<?> rowClass = row.getClass();
        getRadiusTopMethod = ModuleMain.findMethod(rowClass, "getCurrentBackgroundRadiusTop");
        getRadiusBottomMethod = ModuleMain.findMethod(rowClass, "getCurrentBackgroundRadiusBottom");
        isPinnedMethod = ModuleMain.findMethod(rowClass, "isPinned");
        isGroupExpandedMethod = ModuleMain.findMethod(rowClass, "isGroupExpanded");
        isGroupExpansionChangingMethod = ModuleMain.findMethod(rowClass, "isGroupExpansionChanging");
        isSummaryWithChildrenMethod = ModuleMain.findMethod(rowClass, "isSummaryWithChildren");
        getAttachedChildrenMethod = ModuleMain.findMethod(rowClass, "getAttachedChildren");
        updateBackgroundForGroupStateMethod = ModuleMain.findMethod(rowClass,
                "updateBackgroundForGroupState");
        updateClippingMethod = ModuleMain.findMethod(rowClass, "updateClipping");
        getExtClipBottomAmountMethod = ModuleMain.findMethod(rowClass, "getExtClipBottomAmount");
        getChildrenContainerMethod = ModuleMain.findMethod(rowClass, "getChildrenContainer");
        getPrivateLayoutMethod = ModuleMain.findMethod(rowClass, "getPrivateLayout");
        getRowInjectorMethod = ModuleMain.findMethod(rowClass, "getInjector");
        getParentRowMethod = ModuleMain.findMethod(rowClass, "getParentRow");
        // The second name is tried only when the first is absent.
        if (getParentRowMethod == null) {
            getParentRowMethod = ModuleMain.findMethod(rowClass, "getNotificationParent");
        }
        sGetViewSuperTranslationZMethod = ModuleMain.findMethod(rowClass, "getSuperTranslationZ");
        sSetViewSuperTranslationZMethod = ModuleMain.findMethod(rowClass, "setSuperTranslationZ",
                float.class);
        sGetViewSuperTranslationXMethod = ModuleMain.findMethod(rowClass, "getSuperTranslationX");
        sGetViewSuperScaleXMethod = ModuleMain.findMethod(rowClass, "getSuperScaleX");
        sGetViewSuperScaleYMethod = ModuleMain.findMethod(rowClass, "getSuperScaleY");
        sGetExtTranslationZMethod = ModuleMain.findMethod(rowClass, "getExtTranslationZ");
        if (getRowInjectorMethod != null) {
            try {
                Object injector = getRowInjectorMethod.invoke(row);
                if (injector != null) {
                    // Resolved from this row's injector; getRowStackingProgress retries later if
                    // it is still null.
                    injectorStackingProgressField = ModuleMain.findField(injector.getClass(),
                            "stackingProgress");
                }
            } catch (Throwable ignored) {
            }
        }
        backgroundNormalField = ModuleMain.findField(rowClass, "mBackgroundNormal");
        // The static copies let the static entry points reach the same members after the first
        // instance runs its lookup.
        sBackgroundNormalField = backgroundNormalField;
        sIsSummaryWithChildrenMethod = isSummaryWithChildrenMethod;
        sGetAttachedChildrenMethod = getAttachedChildrenMethod;
        if (backgroundNormalField != null) {
            Class<?> nbvClass = backgroundNormalField.getType();
            sNbvClass = nbvClass;
            sSetSuperTranslationYMethod = ModuleMain.findMethod(nbvClass, "setSuperTranslationY",
                    float.class);
            sSetSuperTranslationXMethod = ModuleMain.findMethod(nbvClass, "setSuperTranslationX",
                    float.class);
            sSetSuperScaleXMethod = ModuleMain.findMethod(nbvClass, "setSuperScaleX", float.class);
            sSetSuperScaleYMethod = ModuleMain.findMethod(nbvClass, "setSuperScaleY", float.class);
            sSetSuperAlphaMethod = ModuleMain.findMethod(nbvClass, "setSuperAlpha", float.class);
            sGetSuperTranslationYMethod = ModuleMain.findMethod(nbvClass, "getSuperTranslationY");
            sGetSuperScaleXMethod = ModuleMain.findMethod(nbvClass, "getSuperScaleX");
            sGetSuperScaleYMethod = ModuleMain.findMethod(nbvClass, "getSuperScaleY");
            nbvClipBottomField = ModuleMain.findField(nbvClass, "mClipBottomAmount");
            nbvBottomOverlapField = ModuleMain.findField(nbvClass, "mBottomOverlap");
            nbvInjectorField = ModuleMain.findField(nbvClass, "mNotificationBackgroundViewInjector");
            if (nbvInjectorField != null) {
                Class<?> injectorClass = nbvInjectorField.getType();
                nbvUpdateActualHeightMethod = ModuleMain.findMethod(injectorClass, "updateActualHeight");
                nbvUpdateBackgroundOutlineMethod = ModuleMain.findMethod(injectorClass,
                        "updateBackgroundOutline", boolean.class, boolean.class);
                nbviClipBottomField = ModuleMain.findField(injectorClass, "clipBottomAmount");
                nbviExtClipBottomField = ModuleMain.findField(injectorClass, "extClipBottomAmount");
                nbviBottomOverlapField = ModuleMain.findField(injectorClass, "bottomOverlap");
                nbviOutlineModeField = ModuleMain.findField(injectorClass, "outlineMode");
                // The NORMAL constant is located by enum name; the field stays null when the type
                // is not an enum.
                if (nbviOutlineModeField != null && nbviOutlineModeField.getType().isEnum()) {
                    Object[] constants = nbviOutlineModeField.getType().getEnumConstants();
                    if (constants != null) {
                        for (Object constant : constants) {
                            if ("NORMAL".equals(((Enum<?>) constant).name())) {
                                nbviOutlineModeNormal = constant;
                                break;
                            }
                        }
                    }
                }
            }
        }
        // The helper class is loaded through the row's class loader; if it is absent the method
        // stays null and glass resizing is skipped.
        try {
            miGlassSetSdfMaxSizeMethod = ModuleMain.findMethod(rowClass.getClassLoader()
                    .loadClass("com.miui.systemui.util.MiGlassCompat"), "setMiGlassSdfMaxSizeCompat",
                    View.class, float.class, float.class);
        } catch (Throwable ignored) {
        }
    }

    private boolean isSummaryWithChildrenRow(View row) {
        if (row == null || isSummaryWithChildrenMethod == null) return false;
        try {
            return Boolean.TRUE.equals(isSummaryWithChildrenMethod.invoke(row));
        } catch (Throwable ignored) {
            return false;
        }
    }

    private int getRowExtClipBottomAmount(View row) {
        if (row == null || getExtClipBottomAmountMethod == null) return 0;
        try {
            Object value = getExtClipBottomAmountMethod.invoke(row);
            if (value instanceof Integer) {
                // Negative amounts are clamped to 0.
                return Math.max(0, (Integer) value);
            }
        } catch (Throwable ignored) {
        }
        return 0;
    }

    // Stacking progress from the row injector, or -1 when unavailable.
    private float getRowStackingProgress(View row) {
        if (row == null || getRowInjectorMethod == null) return -1f;
        try {
            Object injector = getRowInjectorMethod.invoke(row);
            if (injector == null) return -1f;
            // The field is looked up lazily in case the injector was null during
            // ensureRowMetaLookup.
            if (injectorStackingProgressField == null) {
                injectorStackingProgressField = ModuleMain.findField(injector.getClass(),
                        "stackingProgress");
            }
            if (injectorStackingProgressField != null) {
                return injectorStackingProgressField.getFloat(injector);
            }
        } catch (Throwable ignored) {
        }
        return -1f;
    }

    private View getRowBackground(View row) {
        if (row == null || backgroundNormalField == null) return null;
        try {
            Object value = backgroundNormalField.get(row);
            return value instanceof View ? (View) value : null;
        } catch (Throwable ignored) {
            return null;
        }
    }

    private boolean isPinnedRow(View row) {
        if (row == null) return false;
        // Calling this on any row triggers the one-time meta lookup.
        ensureRowMetaLookup(row);
        if (isPinnedMethod == null) return false;
        try {
            return Boolean.TRUE.equals(isPinnedMethod.invoke(row));
        } catch (Throwable ignored) {
            return false;
        }
    }

    private boolean isExpandedGroupRow(View row) {
        if (row == null || isSummaryWithChildrenMethod == null
                || isGroupExpandedMethod == null) return false;
        try {
            if (!Boolean.TRUE.equals(isSummaryWithChildrenMethod.invoke(row))) {
                return false;
            }
            // A group counts as expanded while expanded or while its expansion is changing, so
            // dividers also show during the animation.
            return Boolean.TRUE.equals(isGroupExpandedMethod.invoke(row))
                    || (isGroupExpansionChangingMethod != null
                    && Boolean.TRUE.equals(
                            isGroupExpansionChangingMethod.invoke(row)));
        } catch (Throwable ignored) {
            return false;
        }
    }

    private void resolveCardRadii(View container, RowSlot out) {
        float defaultRadius = DEFAULT_CARD_RADIUS_DP * density;
        float top = defaultRadius;
        float bottom = defaultRadius;
        try {
            if (getRadiusTopMethod != null) {
                top = (Float) getRadiusTopMethod.invoke(container);
                // Values outside 10 to 42 dp, or NaN, fall back to the default. Example at density
                // 3: 30 to 126 px are accepted, otherwise 75 px is used.
                if (!(top >= 10f * density && top <= 42f * density)) {
                    top = defaultRadius;
                }
            }
            if (getRadiusBottomMethod != null) {
                bottom = (Float) getRadiusBottomMethod.invoke(container);
                if (!(bottom >= 10f * density && bottom <= 42f * density)) {
                    bottom = defaultRadius;
                }
            }
        } catch (Throwable ignored) {
            top = defaultRadius;
            bottom = defaultRadius;
        }
        out.topRadius = top;
        out.botRadius = bottom;
    }

    private float getDrawnAlpha(View view) throws ReflectiveOperationException {
        // Drawn alpha is the product of the super alpha and the super transition alpha, for
        // example 0.8 x 0.5 = 0.4.
        return (Float) getSuperAlpha.invoke(view)
                * (Float) getSuperTransitionAlpha.invoke(view);
    }

    private boolean getVisibleBounds(View view, RectF out, boolean alignToBackground)
            throws ReflectiveOperationException {
        // Only visible direct children of the stack with positive width and alpha qualify.
        if (view == null || view.getParent() != stack || view.getVisibility() != View.VISIBLE
                || view.getAlpha() <= 0f || view.getWidth() <= 0) {
            return false;
        }
        int height = (Integer) getClipHeight.invoke(view);
        if (height <= 0) return false;
        // The visible top is the larger of the top clip and the top overlap, never below 0.
        int top = Math.max(0, Math.max(
                ((Integer) getClipTopAmount.invoke(view)).intValue(),
                ((Integer) getTopOverlap.invoke(view)).intValue()));
        float left = 0f;
        float right = view.getWidth();
        if (alignToBackground && backgroundNormalField != null) {
            try {
                Object value = backgroundNormalField.get(view);
                if (value instanceof View) {
                    View background = (View) value;
                    // The row is narrowed to its background only when that background is a direct
                    // child and between 85 and 100 percent of the row's width.
                    if (background.getParent() == view
                            && background.getWidth() > view.getWidth() * 0.85f
                            && background.getWidth() < view.getWidth()) {
                        left = background.getLeft();
                        right = background.getRight();
                    }
                }
            } catch (Throwable ignored) {
            }
        }
        out.set(left, top, right, top + height);
        // Row-local bounds are mapped through the row's transform matrix and offset by its
        // position, giving stack coordinates. Example: (0, 20, 1000, 320) at left 40, top 500 with
        // identity matrix becomes (40, 520, 1040, 820).
        view.getMatrix().mapRect(out);
        out.offset(view.getLeft(), view.getTop());
        return !out.isEmpty();
    }

    private void triggerShimmer() {
        // With system animations off, the shimmer values are reset and no animator is started.
        if (!ValueAnimator.areAnimatorsEnabled()) {
            shimmerProgress = 0f;
            shimmerBoost = 0f;
            if (footerView != null) footerView.setShimmer(0f, 0f);
            return;
        }
        // Cancelling a running animator also runs its end listener, which resets the shared fields
        // before the new animator is stored.
        cancelShimmer();
        shimmerAnimator = ValueAnimator.ofFloat(0f, 1f);
        shimmerAnimator.setDuration(SHIMMER_DURATION_MS);
        shimmerAnimator.setInterpolator(SHIMMER_EASE);
        shimmerAnimator.addUpdateListener(animation -> {
            shimmerProgress = (float) animation.getAnimatedValue();
            // Each tick hands progress and envelope to the footer and repaints the stack.
            shimmerBoost = computeShimmerEnvelope(shimmerProgress);
            SystemUiPrioritySection.PriorityFooterView currentFooter = footerView;
            if (currentFooter != null) {
                currentFooter.setShimmer(shimmerProgress, shimmerBoost);
            }
            if (stack != null) {
                stack.invalidate();
            }
        });
        shimmerAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Ending or cancelling returns everything to rest and repaints.
                shimmerProgress = 0f;
                shimmerBoost = 0f;
                shimmerAnimator = null;
                if (footerView != null) {
                    footerView.setShimmer(0f, 0f);
                }
                if (stack != null) {
                    stack.invalidate();
                }
            }
        });
        shimmerAnimator.start();
    }

    private void cancelShimmer() {
        if (shimmerAnimator != null) {
            shimmerAnimator.cancel();
            shimmerAnimator = null;
        }
        shimmerProgress = 0f;
        shimmerBoost = 0f;
        if (footerView != null) footerView.setShimmer(0f, 0f);
    }

    boolean isFooterVisible() {
        // The footer counts as visible only when the frame, the footer and the merged card are all
        // drawn.
        return alpha > 0 && footerDrawnVisible && mergedVisible;
    }

    float footerOffsetX() {
        return footerOffsetX;
    }

    float footerOffsetY() {
        return footerOffsetY;
    }

    void drawBackground(Canvas canvas) {
        if (alpha <= 0) return;
        // The merged halo is drawn first, then a separate halo for each detached row.
        if (mergedVisible && mergedAlpha > 0.02f) {
            drawPerimeterHalo(canvas, mergedBounds, mergedHaloBounds, mergedPath,
                    mergedTopRadius, mergedBotRadius, mergedAlpha, 0f);
        }
        for (int i = 0; i < detachedSlots.size(); i++) {
            RowSlot slot = detachedSlots.get(i);
            if (slot.alpha <= 0.02f) continue;
            haloDrawRect.set(slot.bounds);
            // Detached halos use the same outset as the merged card; each one's sweep is shifted
            // 20 degrees further, so the first gets 20 and the second 40.
            float outside = (darkAppearance ? 12f : 8.5f) * density + 1f;
            haloDrawRect.inset(-outside, -outside);
            drawPerimeterHalo(canvas, slot.bounds, haloDrawRect, slot.path,
                    slot.topRadius, slot.botRadius, slot.alpha,
                    (i + 1) * 20f);
        }
    }

    void drawOutline(Canvas canvas) {
        if (alpha <= 0) return;
        // Internal dividers first, then the rims.
        if (mergedVisible && !internalDividers.isEmpty()) {
            // Dark appearance uses white at alpha 0x36 (54) and light uses black at 0x1E (30).
            // Example: line alpha 0.8 with merged alpha 1 gives round(43.2) = 43; results of 1 or
            // less are skipped.
            int baseColor = darkAppearance ? 0x36FFFFFF : 0x1E000000;
            int baseAlpha = Color.alpha(baseColor);
            int rgb = baseColor & 0x00FFFFFF;
            for (int i = 0; i < internalDividers.size(); i++) {
                DividerLine line = internalDividers.get(i);
                int a = Math.round(baseAlpha * line.alpha * mergedAlpha);
                if (a > 1) {
                    dividerPaint.setColor((a << 24) | rgb);
                    canvas.drawLine(line.left, line.y, line.right, line.y,
                            dividerPaint);
                }
            }
        }
        // The rims are drawn after the dividers, so they cover the dividers' line ends.
        if (mergedVisible && mergedAlpha > 0.02f) {
            drawPerimeterRim(canvas, mergedBounds, mergedRimPath, mergedTopRadius,
                    mergedBotRadius, mergedAlpha, 0f);
        }
        for (int i = 0; i < detachedSlots.size(); i++) {
            RowSlot slot = detachedSlots.get(i);
            if (slot.alpha <= 0.02f) continue;
            drawPerimeterRim(canvas, slot.bounds, slot.rimPath, slot.topRadius,
                    slot.botRadius, slot.alpha, (i + 1) * 20f);
        }
    }

    private void drawPerimeterHalo(Canvas canvas, RectF bounds, RectF haloBounds,
                                   Path path, float topRadius, float botRadius,
                                   float alphaScale, float phaseOffsetDeg) {
        int save = canvas.save();
        // Clipping out the card path keeps the halo outside the card, so row content is never
        // tinted.
        canvas.clipOutPath(path);
        if (perimeterShader == null) {
            ensureFallbackShaders();
            float centerX = bounds.centerX();
            float centerY = bounds.centerY();
            float auraAngle = shimmerProgress * 360f + REST_ANGLE_DEG + phaseOffsetDeg;
            positionSweep(fallbackAuraShader, auraAngle, centerX, centerY);
            auraPaint.setShader(fallbackAuraShader);
            float[] haloAlpha = darkAppearance ? FALLBACK_AURA_DARK : FALLBACK_AURA_LIGHT;
            // Energy rises to 1.38 at the shimmer peak. Example, narrowest dark stroke at rest and
            // full alpha: 0.23 x 255 = 59.
            float energy = 1f + 0.38f * shimmerBoost;
            for (int i = 0; i < FALLBACK_AURA_WIDTHS_DP.length; i++) {
                int a = Math.min(255, Math.round(haloAlpha[i] * energy * alphaScale * 255f));
                if (a <= 0) continue;
                auraPaint.setStrokeWidth(FALLBACK_AURA_WIDTHS_DP[i] * density);
                auraPaint.setAlpha(a);
                canvas.drawPath(path, auraPaint);
            }
            auraPaint.setShader(null);
        } else {
            float angle = shimmerProgress * 360f + phaseOffsetDeg;
            bindPerimeterShader(bounds, topRadius, botRadius, (float) Math.toRadians(angle),
                    alphaScale, 0f);
            // The runtime shader is given bounds, radii and mode 0 and fills the halo rectangle;
            // the shader shapes the glow itself.
            canvas.drawRect(haloBounds, agslPaint);
        }
        canvas.restoreToCount(save);
    }

    private void drawPerimeterRim(Canvas canvas, RectF bounds, Path rimPath, float topRadius,
                                  float botRadius, float alphaScale, float phaseOffsetDeg) {
        if (perimeterShader != null) {
            // Mode 1 selects the rim; the rectangle is outset by 2.8 dp so a rim drawn on the edge
            // is not cut off.
            float angle = shimmerProgress * 360f + phaseOffsetDeg;
            bindPerimeterShader(bounds, topRadius, botRadius, (float) Math.toRadians(angle),
                    alphaScale, 1f);
            outlineDrawRect.set(bounds);
            float overdraw = 2.8f * density;
            outlineDrawRect.inset(-overdraw, -overdraw);
            canvas.drawRect(outlineDrawRect, agslPaint);
        } else {
            ensureFallbackShaders();
            float centerX = bounds.centerX();
            float centerY = bounds.centerY();
            float rimAngle = shimmerProgress * 360f + REST_ANGLE_DEG + phaseOffsetDeg;
            positionSweep(fallbackRimShader, rimAngle, centerX, centerY);
            rimPaint.setShader(fallbackRimShader);
            // Rim opacity is 0.92 in dark appearance and 0.84 in light, plus up to 0.08 at the
            // shimmer peak, capped at 255.
            float rimAlpha = (darkAppearance ? 0.92f : 0.84f) + 0.08f * shimmerBoost;
            rimPaint.setAlpha(Math.min(255, Math.round(rimAlpha * alphaScale * 255f)));
            canvas.drawPath(rimPath, rimPaint);
            // The comet is drawn only while the shimmer is active, rotated 110 degrees behind the
            // rim sweep.
            if (shimmerBoost > 0.01f) {
                positionSweep(fallbackCometShader, shimmerProgress * 360f - 110f + phaseOffsetDeg,
                        centerX, centerY);
                cometPaint.setShader(fallbackCometShader);
                cometPaint.setAlpha(Math.min(255, Math.round(shimmerBoost * alphaScale * 220f)));
                canvas.drawPath(rimPath, cometPaint);
            }
            // The shaders are detached after drawing so the paints keep no reference between
            // frames.
            rimPaint.setShader(null);
            cometPaint.setShader(null);
        }
    }

    private void bindPerimeterShader(RectF bounds, float topRadius, float botRadius,
                                     float angleRad, float alphaScale, float mode) {
        // Every uniform is set on each call because one shader object serves the halo and the rim
        // of the merged and each detached card within the same frame.
        perimeterShader.setFloatUniform("uBounds", bounds.left, bounds.top,
                bounds.right, bounds.bottom);
        perimeterShader.setFloatUniform("uRadii", topRadius, botRadius);
        perimeterShader.setFloatUniform("uDensity", density);
        perimeterShader.setFloatUniform("uAngle", angleRad);
        perimeterShader.setFloatUniform("uShimmer", shimmerBoost);
        perimeterShader.setFloatUniform("uAlpha", alphaScale);
        perimeterShader.setFloatUniform("uDark", darkAppearance ? 1f : 0f);
        perimeterShader.setFloatUniform("uStyle", xiaoAiStyle ? 1f : 0f);
        perimeterShader.setFloatUniform("uMode", mode);
        // Paint alpha stays at 255 because opacity reaches the shader through uAlpha.
        agslPaint.setAlpha(255);
    }

    private void invalidateFallbackShaders() {
        fallbackRimShader = null;
        fallbackAuraShader = null;
        fallbackCometShader = null;
    }

    private void ensureFallbackShaders() {
        // All three gradients are built together, so checking the rim alone is enough.
        if (fallbackRimShader != null) return;
        // The gradients are centred at the origin and moved onto each card by positionSweep.
        fallbackRimShader = new SweepGradient(0f, 0f,
                xiaoAiStyle ? (darkAppearance ? XIAOAI_DARK_RIM : XIAOAI_LIGHT_RIM)
                        : (darkAppearance ? NEBULA_DARK_RIM : NEBULA_LIGHT_RIM),
                SWEEP_POSITIONS);
        fallbackAuraShader = new SweepGradient(0f, 0f,
                xiaoAiStyle ? (darkAppearance ? XIAOAI_DARK_AURA : XIAOAI_LIGHT_AURA)
                        : (darkAppearance ? NEBULA_DARK_AURA : NEBULA_LIGHT_AURA),
                SWEEP_POSITIONS);
        fallbackCometShader = new SweepGradient(0f, 0f,
                xiaoAiStyle ? XIAOAI_COMET : NEBULA_COMET, COMET_POSITIONS);
    }

    private void positionSweep(SweepGradient shader, float degrees, float centerX, float centerY) {
        // Rotation about the origin comes before translation, so the gradient turns about the card
        // centre.
        shaderMatrix.setRotate(degrees);
        shaderMatrix.postTranslate(centerX, centerY);
        shader.setLocalMatrix(shaderMatrix);
    }

    private RowSlot acquireSlot() {
        if (!slotPool.isEmpty()) {
            // Slots are taken from the end of the pool to avoid shifting the list.
            return slotPool.remove(slotPool.size() - 1);
        }
        return new RowSlot();
    }

    private void releaseSlots() {
        trimSlots(0);
        dockedSlots.clear();
        detachedSlots.clear();
        stackedSlots.clear();
    }

    private void trimSlots(int keepCount) {
        for (int i = visibleSlots.size() - 1; i >= keepCount; i--) {
            RowSlot slot = visibleSlots.remove(i);
            // The row reference is dropped so pooled slots keep no views alive.
            slot.row = null;
            if (slotPool.size() < 8) slotPool.add(slot);
        }
    }

    /** Rounded rectangle with cubic (squircle-like) corners and separate top
     *  and bottom radii. */
    static void buildSquirclePath(RectF bounds, float topRadius, float botRadius, Path out) {
        out.reset();
        float width = bounds.width();
        float height = bounds.height();
        if (width <= 0f || height <= 0f) return;
        float maxRadius = Math.min(width, height) * 0.5f;
        // Radii are enlarged by 1.2 and capped at half the smaller side. Example: 75 px becomes 90
        // px, but on a 150 px tall card it is capped to 75 px.
        float top = Math.max(0f, Math.min(topRadius * 1.2f, maxRadius));
        float bot = Math.max(0f, Math.min(1.2f * botRadius, maxRadius));
        // Each cubic's control points sit 0.3 of the corner size from the corner; for a 90 px
        // corner that is 27 px.
        float topCtrl = top * 0.3f;
        float botCtrl = bot * 0.3f;
        float l = bounds.left;
        float t = bounds.top;
        float r = bounds.right;
        float b = bounds.bottom;
        float startX = l + top;
        out.moveTo(startX, t);
        out.lineTo(r - top, t);
        if (top > 0f) {
            out.cubicTo(r - topCtrl, t, r, t + topCtrl, r, t + top);
        }
        float bottomStartY = b - bot;
        out.lineTo(r, bottomStartY);
        if (bot > 0f) {
            out.cubicTo(r, b - botCtrl, r - botCtrl, b, r - bot, b);
        }
        out.lineTo(bot + l, b);
        if (bot > 0f) {
            out.cubicTo(l + botCtrl, b, l, b - botCtrl, l, bottomStartY);
        }
        out.lineTo(l, top + t);
        if (top > 0f) {
            out.cubicTo(l, t + topCtrl, l + topCtrl, t, startX, t);
        }
        out.close();
    }

    // Smoothstep rise over the first 22% of the sweep, smoothstep fall afterwards.
    private static float computeShimmerEnvelope(float progress) {
        // Example: progress 0.11 gives x = 0.5 and envelope 0.5, the peak of 1 is at 0.22, and
        // 0.61 gives x = 0.5 and 0.5 again.
        if (progress <= 0f || progress >= 1f) return 0f;
        if (progress < 0.22f) {
            float x = progress / 0.22f;
            return x * x * (3f - x * 2f);
        }
        float x = (1f - progress) / 0.78f;
        return x * x * (3f - x * 2f);
    }

    /**
     * One horizontal divider in stack coordinates, with its alpha before the merged alpha is
     * applied.
     */
    private record DividerLine(float left, float right, float y, float alpha) {
    }

    /**
     * Reusable scan result for one row: its bounds, card and rim paths, radii, alpha, transforms
     * and its docked, detached or stacked classification.
     */
    private static final class RowSlot {
        View row;
        final RectF bounds = new RectF();
        final RectF rimBounds = new RectF();
        final Path path = new Path();
        final Path rimPath = new Path();
        float topRadius;
        float botRadius;
        float alpha;
        float translationX;
        float scaleX = 1f;
        float scaleY = 1f;
        boolean swiping;
        boolean expandedGroup;
        boolean stackedBehind;

        /**
         * Same 0.45 dp rim inset as rebuildMergedGeometry, so detached rims match the merged
         * card's.
         */
        void rebuildGeometry(float density) {
            buildSquirclePath(bounds, topRadius, botRadius, path);
            float rimInset = 0.45f * density;
            rimBounds.set(bounds.left + rimInset, bounds.top + rimInset,
                    bounds.right - rimInset, bounds.bottom - rimInset);
            buildSquirclePath(rimBounds, Math.max(0f, topRadius - rimInset),
                    Math.max(0f, botRadius - rimInset), rimPath);
        }
    }
}
