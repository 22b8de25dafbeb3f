/*
 * Draws a ribbon icon in a 24-unit square: a white stroke when inactive, and a layered gradient
 * stroke with glow and sheen when active, scaled and centered in the bounds. setActive records the
 * new state and may start a one-shot transition animator whose linear progress t drives draw
 * through mode 1, which traces the ribbon with a comet head and star burst, or mode 2, which
 * crossfades back to white. A separate repeating flow animator turns the shared sweep gradient
 * while the drawable is active, visible and on the main looper. Animator callbacks only update t
 * or flowDegrees and invalidate, and draw reads them.
 */
package io.github.nortera.localainotif;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.SweepGradient;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.animation.LinearInterpolator;
import android.view.animation.PathInterpolator;

final class VolumeReduceIconDrawable extends Drawable {
    /**
     * Both transition durations feed a linear animator; the easing is applied later in draw, so
     * different slices of t can be eased on their own.
     */
    private static final long ACTIVATE_MS = 560L;
    private static final long DEACTIVATE_MS = 360L;
    /**
     * One full gradient turn per period, i.e. 60 degrees per second.
     */
    private static final long FLOW_PERIOD_MS = 6000L;
    /**
     * Stroke width in 24-unit icon space; on a 72 px square the canvas scale is 3, so the line is
     * about 5.16 px.
     */
    private static final float STROKE_24 = 1.72f;
    private static final TimeInterpolator EASE = new PathInterpolator(0.22f, 1f, 0.36f, 1f);
    // cx, cy, outerR, start phase for the three stars in the activation burst.
    private static final float[][] STARS = {
            {19.8f, 4.4f, 2.1f, 0.30f},
            {4.0f, 19.4f, 1.6f, 0.42f},
            {20.0f, 19.8f, 1.1f, 0.52f}
    };

    /**
     * Paths, measure and pos are reused on every frame rather than allocated in draw; segment
     * holds the trimmed ribbon and star the burst shape.
     */
    private final Path ribbon = new Path();
    private final Path segment = new Path();
    private final Path star = new Path();
    private final PathMeasure measure = new PathMeasure();
    private final float[] pos = new float[2];
    private final Matrix shaderMatrix = new Matrix();
    private final Paint whitePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint colorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint glowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint sheenPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint starPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint cometPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int intrinsicSize;
    /**
     * Ribbon length measured once; the trim and the comet position are fractions of it.
     */
    private final float length;

    private SweepGradient gradient;
    private ValueAnimator flow;
    private ValueAnimator transition;
    private boolean active;
    private boolean xiaoAi;
    /**
     * 0 is the steady state for the current active value, 1 is activating and 2 is deactivating.
     */
    private int mode;
    private int alpha = 255;
    /**
     * Kept across flow restarts so the gradient resumes where it stopped.
     */
    private float flowDegrees;
    /**
     * Linear transition progress from 0 to 1, read only while mode is non-zero.
     */
    private float t;

    /**
     * With no context the density falls back to 3; the size is 22 dp but never below 24 px, e.g.
     * density 1 gives 24 and density 2.75 gives 61. No animator starts here; flow begins on the
     * next setVisible or state change.
     */
    VolumeReduceIconDrawable(Context context, boolean activeNow) {
        float density = context != null ? context.getResources().getDisplayMetrics().density : 3f;
        intrinsicSize = Math.max(24, Math.round(22f * density));
        initStrokePaint(whitePaint);
        whitePaint.setColor(Color.WHITE);
        initStrokePaint(colorPaint);
        initStrokePaint(glowPaint);
        initStrokePaint(sheenPaint);
        sheenPaint.setColor(Color.WHITE);
        starPaint.setStyle(Paint.Style.FILL);
        cometPaint.setStyle(Paint.Style.FILL);
        cometPaint.setColor(Color.WHITE);
        ReduceInterruptions.buildAppleIntelPath(ribbon);
        // The ribbon must be built before setPath, otherwise the measured length would not match
        // it.
        measure.setPath(ribbon, false);
        length = measure.getLength();
        active = activeNow;
        applyPalette(GlowStyle.isXiaoAi());
    }

    private static void initStrokePaint(Paint paint) {
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
    }

    private void applyPalette(boolean newXiaoAi) {
        // gradient is null on the first call, so the constructor always builds a palette; later
        // calls rebuild only when the palette choice changes.
        if (gradient != null && newXiaoAi == xiaoAi) return;
        xiaoAi = newXiaoAi;
        int[] colors;
        float[] positions;
        if (xiaoAi) {
            colors = new int[]{GlowStyle.XIAOAI_LIGHT_BLUE, GlowStyle.XIAOAI_LIGHT_VIOLET,
                    GlowStyle.XIAOAI_LIGHT_ROSE, GlowStyle.XIAOAI_LIGHT_ORANGE,
                    GlowStyle.XIAOAI_LIGHT_VIOLET, GlowStyle.XIAOAI_LIGHT_BLUE};
            // The first and last colors match, so the seam at 0/360 degrees stays invisible while
            // the gradient turns.
            positions = new float[]{0f, .2f, .42f, .6f, .8f, 1f};
        } else {
            colors = new int[]{GlowStyle.NEBULA_LIGHT_CYAN, GlowStyle.NEBULA_LIGHT_AZURE,
                    GlowStyle.NEBULA_LIGHT_VIOLET, GlowStyle.NEBULA_LIGHT_CYAN};
            positions = new float[]{0f, .34f, .67f, 1f};
        }
        // The center is (12,12), the same pivot used for the shader rotation and the canvas
        // transforms.
        gradient = new SweepGradient(12f, 12f, colors, positions);
        // The three paints share one gradient, so the single setLocalMatrix call in draw rotates
        // them all.
        colorPaint.setShader(gradient);
        glowPaint.setShader(gradient);
        starPaint.setShader(gradient);
    }

    /**
     * The palette is checked on every call; an unchanged state only triggers a redraw.
     */
    void setActive(boolean newActive, boolean animate) {
        applyPalette(GlowStyle.isXiaoAi());
        if (newActive == active) {
            invalidateSelf();
            return;
        }
        active = newActive;
        // cancelTransition clears transition before cancel, so the end listener of the old
        // animator sees a mismatch and leaves mode alone.
        cancelTransition();
        // Without animation the state snaps straight to steady mode 0.
        boolean canAnimate = animate && isVisible() && ValueAnimator.areAnimatorsEnabled()
                && Looper.myLooper() == Looper.getMainLooper();
        if (canAnimate) {
            mode = newActive ? 1 : 2;
            t = 0f;
            ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
            animator.setDuration(newActive ? ACTIVATE_MS : DEACTIVATE_MS);
            animator.setInterpolator(new LinearInterpolator());
            animator.addUpdateListener(animation -> {
                t = (float) animation.getAnimatedValue();
                invalidateSelf();
            });
            animator.addListener(new AnimatorListenerAdapter() {
                @Override public void onAnimationEnd(Animator animation) {
                    // Only the current animator may reset mode; a stale one ending later is
                    // ignored.
                    if (transition == animation) {
                        transition = null;
                        mode = 0;
                        invalidateSelf();
                    }
                }
            });
            transition = animator;
            animator.start();
        } else {
            mode = 0;
        }
        // Deactivating stops the flow at once, so mode 2 fades with the gradient frozen at its
        // last flowDegrees plus phase.
        updateFlow();
        invalidateSelf();
    }

    private void cancelTransition() {
        ValueAnimator animator = transition;
        if (animator != null) {
            transition = null;
            animator.cancel();
        }
        // Mode is reset even with no running animator, so draw falls back to the steady look of
        // active.
        mode = 0;
    }

    private void updateFlow() {
        boolean shouldRun = active && isVisible() && ValueAnimator.areAnimatorsEnabled()
                && Looper.myLooper() == Looper.getMainLooper();
        if (shouldRun && flow == null) {
            // Continue from the current phase when the flow animator restarts.
            float startDegrees = flowDegrees;
            ValueAnimator animator = ValueAnimator.ofFloat(0f, 360f);
            animator.setDuration(FLOW_PERIOD_MS);
            animator.setRepeatCount(ValueAnimator.INFINITE);
            animator.setInterpolator(new LinearInterpolator());
            animator.addUpdateListener(animation -> {
                flowDegrees = (startDegrees + (float) animation.getAnimatedValue()) % 360f;
                invalidateSelf();
            });
            flow = animator;
            animator.start();
        } else if (!shouldRun && flow != null) {
            ValueAnimator animator = flow;
            flow = null;
            animator.cancel();
        }
    }

    @Override public boolean setVisible(boolean visible, boolean restart) {
        // super.setVisible runs first so isVisible already holds the new value when updateFlow
        // checks it.
        boolean changed = super.setVisible(visible, restart);
        // Hiding snaps any transition to its end state; updateFlow then stops the flow.
        if (!visible && transition != null) cancelTransition();
        updateFlow();
        return changed;
    }

    @Override public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        // The icon stays square and centered, e.g. 100x60 bounds give side 60 and dx = left + 20.
        float side = Math.min(bounds.width(), bounds.height());
        if (side <= 0f) return;
        float dx = bounds.left + (bounds.width() - side) * .5f;
        float dy = bounds.top + (bounds.height() - side) * .5f;
        float white = 0f;
        float color = 0f;
        float trim = 1f;
        float scale = 1f;
        float rotation = 0f;
        float cometFade = 0f;
        float phase = 0f;
        // Activation example at t = 0.36: trim is EASE(0.5); white is 1 - 0.06/0.45, about 0.87;
        // scale is 1 + 0.12*sin(0.58π), about 1.12.
        if (mode == 1) {
            float eased = EASE.getInterpolation(t);
            trim = EASE.getInterpolation(clamp(t / 0.72f));
            white = 1f - clamp((t - 0.30f) / 0.45f);
            color = 1f;
            scale = 1f + .12f * (float) Math.sin(Math.PI * clamp(t / 0.62f));
            rotation = -36f * (1f - eased);
            // The comet stays fully visible while the trace grows, then fades between t = 0.72 and
            // 0.86.
            cometFade = trim < 1f ? 1f : 1f - clamp((t - 0.72f) / 0.14f);
            // Offsets the gradient angle, unwinding from 200 degrees to 0 as the ease settles.
            phase = 200f * (1f - eased);
        } else if (mode == 2) {
            float eased = EASE.getInterpolation(t);
            white = eased;
            color = 1f - eased;
            scale = 1f - .10f * (float) Math.sin(Math.PI * t);
            rotation = 18f * (float) Math.sin(Math.PI * t);
            phase = -120f * eased;
        } else {
            white = active ? 0f : 1f;
            color = active ? 1f : 0f;
        }

        canvas.save();
        canvas.translate(dx, dy);
        // Maps icon units to pixels; rotation and scale are then applied about the icon center.
        canvas.scale(side / 24f, side / 24f);
        if (rotation != 0f) canvas.rotate(rotation, 12f, 12f);
        if (scale != 1f) canvas.scale(scale, scale, 12f, 12f);

        // Layers below about one alpha step are skipped instead of drawn invisibly.
        if (white > .004f) {
            whitePaint.setStrokeWidth(STROKE_24);
            whitePaint.setAlpha(toAlpha(white));
            canvas.drawPath(ribbon, whitePaint);
        }
        if (color > .004f) {
            shaderMatrix.setRotate(flowDegrees + phase, 12f, 12f);
            gradient.setLocalMatrix(shaderMatrix);
            Path drawn = ribbon;
            // When trim is 0 the segment is left empty, so only glow-free nothing is drawn for the
            // stroke.
            if (trim < .999f) {
                segment.reset();
                if (trim > 0f && length > 0f) measure.getSegment(0f, length * trim, segment, true);
                drawn = segment;
            }
            // The glow peaks at alpha 26 outer and 48 inner, e.g. color 0.5 with alpha 255 gives
            // 13 and 24.
            int outerGlowAlpha = Math.round(26f * clamp(color) * alpha / 255f);
            if (outerGlowAlpha > 0) {
                // The widths are multiples of STROKE_24: 2.6x outer glow, 1.8x inner glow and
                // 0.34x sheen; the comet radii are 1.9x and 0.95x.
                glowPaint.setStrokeWidth(4.472f);
                glowPaint.setAlpha(outerGlowAlpha);
                canvas.drawPath(drawn, glowPaint);
            }
            int innerGlowAlpha = Math.round(48f * clamp(color) * alpha / 255f);
            if (innerGlowAlpha > 0) {
                glowPaint.setStrokeWidth(3.096f);
                glowPaint.setAlpha(innerGlowAlpha);
                canvas.drawPath(drawn, glowPaint);
            }
            colorPaint.setStrokeWidth(STROKE_24);
            colorPaint.setAlpha(toAlpha(color));
            canvas.drawPath(drawn, colorPaint);
            int sheen = toAlpha(color * .42f);
            if (sheen > 0) {
                sheenPaint.setStrokeWidth(.5848f);
                sheenPaint.setAlpha(sheen);
                canvas.drawPath(drawn, sheenPaint);
            }
            if (cometFade > .004f && trim > 0f && length > 0f) {
                // The comet sits at the leading end of the trimmed segment.
                measure.getPosTan(length * trim, pos, null);
                int coreAlpha = toAlpha(.35f * cometFade);
                if (coreAlpha > 0) {
                    starPaint.setAlpha(coreAlpha);
                    canvas.drawCircle(pos[0], pos[1], 3.2680001f, starPaint);
                }
                int headAlpha = toAlpha(.95f * cometFade);
                if (headAlpha > 0) {
                    cometPaint.setAlpha(headAlpha);
                    canvas.drawCircle(pos[0], pos[1], 1.6340001f, cometPaint);
                }
            }
            // Stars are drawn inside the same transform, so they share the burst rotation and
            // scale.
            if (mode == 1) drawActivationStars(canvas);
        }
        canvas.restore();
    }

    private void drawActivationStars(Canvas canvas) {
        for (float[] spec : STARS) {
            // Each star lives for 0.38 of t from its start phase, e.g. the first one from 0.30 to
            // 0.68; at t = 0.49 local is 0.5 and pulse is 1.
            float local = (t - spec[3]) / .38f;
            if (local <= 0f || local >= 1f) continue;
            float pulse = (float) Math.sin(Math.PI * local);
            // Peak radius is 1.15 times outerR, 2.415 for the first star; the waist pulls the four
            // quads inward to form points.
            float radius = 1.15f * spec[2] * pulse;
            float waist = .28f * radius;
            star.reset();
            star.moveTo(spec[0], spec[1] - radius);
            star.quadTo(spec[0] + waist, spec[1] - waist, spec[0] + radius, spec[1]);
            star.quadTo(spec[0] + waist, spec[1] + waist, spec[0], spec[1] + radius);
            star.quadTo(spec[0] - waist, spec[1] + waist, spec[0] - radius, spec[1]);
            star.quadTo(spec[0] - waist, spec[1] - waist, spec[0], spec[1] - radius);
            star.close();
            canvas.save();
            // Each star turns 90 degrees over its life, and its alpha follows the pulse.
            canvas.rotate(90f * local, spec[0], spec[1]);
            starPaint.setAlpha(toAlpha(pulse));
            canvas.drawPath(star, starPaint);
            canvas.restore();
        }
    }

    private static float clamp(float value) { return Math.max(0f, Math.min(1f, value)); }

    /**
     * Scales by the drawable alpha, e.g. value 0.5 with alpha 128 gives 64.
     */
    private int toAlpha(float value) { return Math.round(255f * clamp(value) * alpha / 255f); }

    @Override public int getIntrinsicWidth() { return intrinsicSize; }

    @Override public int getIntrinsicHeight() { return intrinsicSize; }

    @Override public void setAlpha(int value) {
        // Out-of-range values are clamped, not rejected.
        alpha = Math.max(0, Math.min(255, value));
        invalidateSelf();
    }

    @Override public int getAlpha() { return alpha; }

    /**
     * The filter is applied to all six paints, so every layer is filtered alike.
     */
    @Override public void setColorFilter(ColorFilter colorFilter) {
        whitePaint.setColorFilter(colorFilter);
        colorPaint.setColorFilter(colorFilter);
        glowPaint.setColorFilter(colorFilter);
        sheenPaint.setColorFilter(colorFilter);
        starPaint.setColorFilter(colorFilter);
        cometPaint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }

    /**
     * Tint is ignored; the colors come only from the palette and the color filter.
     */
    @Override public void setTintList(ColorStateList tint) {}
}
