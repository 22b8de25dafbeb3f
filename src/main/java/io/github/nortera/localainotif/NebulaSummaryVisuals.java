/*
 * Supplies the colours, gradients and shapes for an AI summary row: a default nebula palette and a
 * xiaoAi palette, each with dark and light variants, picked by the dark and xiaoAi flags. The
 * gradient factories build shaders sized to the bounds the caller passes in. The sparkle and wave
 * drawers paint through a caller-owned Paint, Path and Matrix, which they overwrite, and clear the
 * paint's shader after drawing. Overloads without an xiaoAi argument read it from
 * GlowStyle.isXiaoAi() on every call. Animation is driven by the caller through alpha, activity
 * and position arguments, and smoothEnvelope gives a rise-and-fall curve for these.
 */
package io.github.nortera.localainotif;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ComposeShader;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.Shader;

final class NebulaSummaryVisuals {

    static final String LABEL = "AI 摘要";

    static final int DARK_CYAN = 0xff7cebff;

    static final int DARK_AZURE = 0xff8cc4ff;

    static final int DARK_VIOLET = 0xffcdb4ff;

    static final int LIGHT_CYAN = 0xff0e99e6;

    static final int LIGHT_AZURE = 0xff256ceb;

    static final int LIGHT_VIOLET = 0xff6f4ff0;

    static final String RECAP_LABEL = "AI 概括";

    static final int DARK_MOON = 0xfff2f9ff;

    static final int LIGHT_MOON = 0xffffffff;

    static final int DARK_BODY_TINT_TARGET = 0xffaedbff;

    static final int LIGHT_BODY_TINT_TARGET = 0xff1f4ec4;

    static final int XIAOAI_DARK_BODY_TINT_TARGET = 0xffeae4ff;

    static final int XIAOAI_LIGHT_BODY_TINT_TARGET = 0xff2c2658;

    /**
     * Each colour array must have the same length as the stop array paired with it, or
     * LinearGradient throws.
     */
    private static final int[] NEBULA_DARK_BADGE_COLORS = {
            DARK_CYAN,
            DARK_AZURE,
            DARK_VIOLET
    };

    /**
     * Pairs with NEBULA_BADGE_STOPS, three entries each, just like the dark array.
     */
    private static final int[] NEBULA_LIGHT_BADGE_COLORS = {
            LIGHT_CYAN,
            LIGHT_AZURE,
            LIGHT_VIOLET
    };

    /**
     * Shared by both nebula badge palettes; the middle colour sits at 0.48, slightly left of
     * centre.
     */
    private static final float[] NEBULA_BADGE_STOPS = {0f, 0.48f, 1f};

    /**
     * Alpha is zero at both ends, so the band fades out at its left and right edges instead of
     * cutting off; the six entries match NEBULA_WAVE_STOPS.
     */
    private static final int[] NEBULA_DARK_WAVE_COLORS = {
            0x007cebff,
            0x4c7cebff,
            0x6270b8ff,
            0x7ceff9ff,
            0x54cdb4ff,
            0x00cdb4ff
    };

    private static final int[] NEBULA_LIGHT_WAVE_COLORS = {
            0x000e99e6,
            0x360e99e6,
            0x48256ceb,
            0x5678b8ff,
            0x3c6f4ff0,
            0x006f4ff0
    };

    private static final float[] NEBULA_WAVE_STOPS =
            {0f, 0.20f, 0.42f, 0.56f, 0.78f, 1f};

    /**
     * Four colours, matching the four XIAOAI_BADGE_STOPS.
     */
    private static final int[] XIAOAI_DARK_BADGE_COLORS = {
            0xffffa552,
            0xffff5c9e,
            0xffc185ff,
            0xff66b8ff
    };

    private static final int[] XIAOAI_LIGHT_BADGE_COLORS = {
            0xffea641c,
            0xffd92b77,
            0xff7d45ec,
            0xff1e70eb
    };

    private static final float[] XIAOAI_BADGE_STOPS = {0f, 0.34f, 0.68f, 1f};

    /**
     * Seven entries matching XIAOAI_WAVE_STOPS, with transparent ends like the nebula wave.
     */
    private static final int[] XIAOAI_DARK_WAVE_COLORS = {
            0x00ff9238,
            0x4eff8e44,
            0x64ff4b94,
            0x84fff4f8,
            0x5ec078ff,
            0x4a4c9cff,
            0x004c9cff
    };

    private static final int[] XIAOAI_LIGHT_WAVE_COLORS = {
            0x00f26d1f,
            0x38f26d1f,
            0x48e52b7a,
            0x58b47bff,
            0x428c46f2,
            0x341e78f5,
            0x001e78f5
    };

    private static final float[] XIAOAI_WAVE_STOPS =
            {0f, 0.16f, 0.36f, 0.52f, 0.70f, 0.86f, 1f};

    /**
     * Cycled by index in bulletDotColor; the nebula style uses one fixed colour instead.
     */
    private static final int[] XIAOAI_DARK_BULLETS = {
            0xe6ff9e54,
            0xe6ff66a6,
            0xe67cb4ff
    };

    private static final int[] XIAOAI_LIGHT_BULLETS = {
            0xe0e5621e,
            0xe0d42e7b,
            0xe05e54ec
    };

    /**
     * White whose alpha is zero at the top and bottom and full at the centre; multiplied over the
     * wave, it fades the band vertically without changing its hue.
     */
    private static final int[] VERT_FEATHER_COLORS = {
            0x00ffffff,
            0xeeffffff,
            0xffffffff,
            0xeeffffff,
            0x00ffffff
    };

    private static final float[] VERT_FEATHER_STOPS =
            {0f, 0.24f, 0.50f, 0.76f, 1f};

    private NebulaSummaryVisuals() {
    }

    /**
     * Treats light ink as a sign of a dark surface. Ink with alpha below 24 gives no usable
     * signal, so the fallback decides. Otherwise it uses Rec. 601 luma weights: white ink gives
     * 255, which is at least 136, so true; mid-grey 0x80 ink gives 128, so false.
     */
    static boolean isDarkSurfaceFromInk(int ink, boolean preferDarkFallback) {
        if (Color.alpha(ink) < 24) {
            return preferDarkFallback;
        }
        float luminance = Color.red(ink) * 0.299f + Color.green(ink) * 0.587f
                + Color.blue(ink) * 0.114f;
        return luminance >= 136f;
    }

    static int tintSummaryBodyColor(int base, boolean dark) {
        return tintSummaryBodyColor(base, dark, GlowStyle.isXiaoAi());
    }

    /**
     * Moves each RGB channel of base a fraction blend of the way toward the style's target and
     * keeps the alpha of base. Example: dark nebula with a red of 0 and a target red of 0xae (174)
     * gives 0 + 174 × 0.2 = 34.8, which rounds to 35.
     */
    static int tintSummaryBodyColor(int base, boolean dark, boolean xiaoAi) {
        int alpha = Color.alpha(base);
        int target;
        float blend;
        if (xiaoAi) {
            target = dark ? XIAOAI_DARK_BODY_TINT_TARGET : XIAOAI_LIGHT_BODY_TINT_TARGET;
            blend = 0.090f;
        } else {
            target = dark ? DARK_BODY_TINT_TARGET : LIGHT_BODY_TINT_TARGET;
            blend = dark ? 0.200f : 0.170f;
        }
        int r = Math.round(Color.red(base)
                + (Color.red(target) - Color.red(base)) * blend);
        int g = Math.round(Color.green(base)
                + (Color.green(target) - Color.green(base)) * blend);
        int b = Math.round(Color.blue(base)
                + (Color.blue(target) - Color.blue(base)) * blend);
        return Color.argb(alpha, clamp255(r), clamp255(g), clamp255(b));
    }

    /**
     * The nebula style ignores index. For xiaoAi a negative index counts as 0, and larger ones
     * wrap: index 4 gives 4 % 3 = 1, the second colour.
     */
    static int bulletDotColor(boolean dark, boolean xiaoAi, int index) {
        if (!xiaoAi) {
            return dark ? 0xd95ce1ff : 0xd92b75f0;
        }
        int[] palette = dark ? XIAOAI_DARK_BULLETS : XIAOAI_LIGHT_BULLETS;
        return palette[Math.max(0, index) % palette.length];
    }

    /**
     * Returns the class's own static arrays, not copies, so writing into the result changes every
     * later gradient.
     */
    static int[] badgeColors(boolean dark, boolean xiaoAi) {
        if (xiaoAi) {
            return dark ? XIAOAI_DARK_BADGE_COLORS : XIAOAI_LIGHT_BADGE_COLORS;
        }
        return dark ? NEBULA_DARK_BADGE_COLORS : NEBULA_LIGHT_BADGE_COLORS;
    }

    static float[] badgeStops(boolean xiaoAi) {
        return xiaoAi ? XIAOAI_BADGE_STOPS : NEBULA_BADGE_STOPS;
    }

    static LinearGradient createHorizontalBadgeGradient(float left, float right, boolean dark) {
        return createHorizontalBadgeGradient(left, right, dark, GlowStyle.isXiaoAi());
    }

    static LinearGradient createHorizontalBadgeGradient(float left, float right,
            boolean dark, boolean xiaoAi) {
        // The end x is kept at least 1 px right of left, so a right at or before left still gives
        // a left-to-right gradient.
        return new LinearGradient(
                left, 0f, Math.max(left + 1f, right), 0f,
                badgeColors(dark, xiaoAi), badgeStops(xiaoAi), Shader.TileMode.CLAMP);
    }

    static LinearGradient createDiagonalSparkleGradient(float left, float top, float right,
            float bottom, boolean dark) {
        return createDiagonalSparkleGradient(left, top, right, bottom, dark, GlowStyle.isXiaoAi());
    }

    static LinearGradient createDiagonalSparkleGradient(float left, float top, float right,
            float bottom, boolean dark, boolean xiaoAi) {
        // Runs from the top-left to the bottom-right corner of the box. Unlike the other
        // factories, there is no minimum-length guard.
        return new LinearGradient(
                left, top, right, bottom,
                badgeColors(dark, xiaoAi), badgeStops(xiaoAi), Shader.TileMode.CLAMP);
    }

    static LinearGradient createHairlineGradient(float top, float bottom, boolean dark) {
        return createHairlineGradient(top, bottom, dark, GlowStyle.isXiaoAi());
    }

    static LinearGradient createHairlineGradient(float top, float bottom,
            boolean dark, boolean xiaoAi) {
        // The hairline colour differs by style and theme; only its alpha peaks, at the midpoint.
        int lineColor = xiaoAi
                ? (dark ? 0x90e29bff : 0x648e54e8)
                : (dark ? 0x8a9ee2ff : 0x5a2e72ec);
        // The x coordinates are both 0, so the gradient is vertical and uniform across its width.
        // It is transparent at top and bottom and fully lineColor halfway.
        return new LinearGradient(
                0f, top, 0f, Math.max(top + 1f, bottom),
                new int[] {0x00000000, lineColor, 0x00000000},
                new float[] {0f, 0.5f, 1f},
                Shader.TileMode.CLAMP);
    }

    static LinearGradient createGlintSheenGradient(float width, boolean dark) {
        return createGlintSheenGradient(width, dark, GlowStyle.isXiaoAi());
    }

    /**
     * A symmetric sheen: transparent, edge, core, edge, transparent. It spans x from 0 to width
     * rather than from a left edge.
     */
    static LinearGradient createGlintSheenGradient(float width, boolean dark, boolean xiaoAi) {
        int edge = xiaoAi ? (dark ? 0x58ff8ab8 : 0x48d84e9a)
                : (dark ? 0x555ce1ff : 0x441ca3ec);
        int core = xiaoAi ? (dark ? 0xf5fff8f4 : 0xe8ffffff)
                : (dark ? 0xf0ffffff : 0xe6ffffff);
        int[] colors = {0x00ffffff, edge, core, edge, 0x00ffffff};
        return new LinearGradient(
                0f, 0f, Math.max(1f, width), 0f,
                colors, new float[] {0f, 0.24f, 0.5f, 0.76f, 1f},
                Shader.TileMode.CLAMP);
    }

    /**
     * Spans x from 0 to width. drawTiltedNebulaWave then scales its shader by waveWidth, so a
     * shader made for it with width 1 ends up exactly waveWidth wide.
     */
    static LinearGradient createScanWaveGradient(float width, boolean dark, boolean xiaoAi) {
        if (xiaoAi) {
            return new LinearGradient(
                    0f, 0f, Math.max(1f, width), 0f,
                    dark ? XIAOAI_DARK_WAVE_COLORS : XIAOAI_LIGHT_WAVE_COLORS,
                    XIAOAI_WAVE_STOPS, Shader.TileMode.CLAMP);
        }
        return new LinearGradient(
                0f, 0f, Math.max(1f, width), 0f,
                dark ? NEBULA_DARK_WAVE_COLORS : NEBULA_LIGHT_WAVE_COLORS,
                NEBULA_WAVE_STOPS, Shader.TileMode.CLAMP);
    }

    /**
     * The trail uses six colours and stops for xiaoAi and five for nebula. Each array is built per
     * call and kept the same length as its stop array.
     */
    static LinearGradient createTextTrailGradient(float width, boolean dark, boolean xiaoAi) {
        if (xiaoAi) {
            int[] colors = dark
                    ? new int[] {
                            0x00ff9238,
                            0x7cff8a42,
                            0xdcfff4f0,
                            0x84c07aff,
                            0x584e9eff,
                            0x004e9eff
                    }
                    : new int[] {
                            0x00ea641c,
                            0x66ea641c,
                            0xc8d92b77,
                            0x747d45ec,
                            0x501e70eb,
                            0x001e70eb
                    };
            return new LinearGradient(
                    0f, 0f, Math.max(1.0f, width), 0f,
                    colors,
                    new float[] {0f, 0.20f, 0.48f, 0.72f, 0.88f, 1f},
                    Shader.TileMode.CLAMP);
        }
        int[] colors = dark
                ? new int[] {
                0x005ce1ff,
                0x785ce1ff,
                0xd8edf6ff,
                0x80a17dff,
                0x00a17dff
                }
                : new int[] {
                0x000e99e6,
                0x660e99e6,
                0xc8256ceb,
                0x706f4ff0,
                0x006f4ff0
                };
        return new LinearGradient(
                0f, 0f, Math.max(1.0f, width), 0f,
                colors,
                new float[] {0f, 0.24f, 0.52f, 0.78f, 1f},
                Shader.TileMode.CLAMP);
    }

    static Shader createFeatheredWaveShader(float width, float top, float bottom, boolean dark) {
        return createFeatheredWaveShader(width, top, bottom, dark, GlowStyle.isXiaoAi());
    }

    /**
     * MULTIPLY multiplies both alpha and colour. The white feather keeps the wave's hue while its
     * alpha fades the wave toward the top and bottom edges.
     */
    static Shader createFeatheredWaveShader(float width, float top, float bottom,
            boolean dark, boolean xiaoAi) {
        LinearGradient wave = createScanWaveGradient(width, dark, xiaoAi);
        LinearGradient feather = new LinearGradient(
                0f, top, 0f, Math.max(top + 1f, bottom),
                VERT_FEATHER_COLORS, VERT_FEATHER_STOPS,
                Shader.TileMode.CLAMP);
        return new ComposeShader(wave, feather, PorterDuff.Mode.MULTIPLY);
    }

    /**
     * Resets the path first so one Path can be reused, and leaves it empty for r ≤ 0. It draws
     * four quadratic curves through the top, right, bottom and left tips. Each control point sits
     * near the centre, at ctrl = r × 0.1008 (for r = 10, about 1.0), so the sides curve inward
     * into thin concave arms.
     */
    static void buildSparklePath(float cx, float cy, float r, Path path) {
        path.reset();
        if (r <= 0f) {
            return;
        }
        final float k = 0.24f;
        float ctrl = r * k * 0.42f;
        path.moveTo(cx, cy - r);
        path.quadTo(cx + ctrl, cy - ctrl, cx + r, cy);
        path.quadTo(cx + ctrl, cy + ctrl, cx, cy + r);
        path.quadTo(cx - ctrl, cy + ctrl, cx - r, cy);
        path.quadTo(cx - ctrl, cy - ctrl, cx, cy - r);
        path.close();
    }

    /**
     * The horizontal space reserved for drawDualSparkle: with big = 10 it returns 25.2, which
     * holds the large star centred at 10 and the small one centred at 20.2.
     */
    static float dualSparkleWidth(float size) {
        return size * 2.52f;
    }

    /**
     * The space reserved for drawSingleSparkle, whose star is centred at half this width.
     */
    static float singleSparkleWidth(float size) {
        return size * 2.16f;
    }

    /**
     * Draws up to three layers, each only under its own condition: a flat halo circle, the
     * gradient-filled star, and a smaller near-white core star. It always returns the reserved
     * width, even when it draws nothing, so the caller's layout advances the same way.
     */
    static float drawSingleSparkle(
            Canvas canvas, float origin, float baseline, float big,
            boolean dark, boolean xiaoAi, float alpha, float activity,
            Shader paintShader, Paint paint, Path path) {
        float width = singleSparkleWidth(big);
        // A nearly invisible or sub-pixel sparkle is skipped, but its width is still returned.
        if (alpha <= 0.01f || big <= 0.5f) {
            return width;
        }
        float cx = origin + width * 0.5f;
        float cy = baseline;
        // An activity of 1 enlarges the star by 16 %.
        float r = big * (1f + 0.16f * activity);
        if (activity > 0.02f) {
            // The halo is drawn in a flat colour, so any shader left on the paint is cleared
            // first.
            paint.setShader(null);
            int halo = xiaoAi
                    ? (dark ? 0xffff865c : 0xffd93b88)
                    : (dark ? 0xff7cebff : 0xff256ceb);
            // Example: light theme, activity 0.5, alpha 1 gives 64 × 0.5 = 32.
            int haloAlpha = clamp255(
                    Math.round((dark ? 92f : 64f) * activity * alpha));
            if (haloAlpha > 0) {
                paint.setColor(withAlpha(halo, haloAlpha));
                canvas.drawCircle(cx, cy, r * 1.22f, paint);
            }
        }
        // A shader passed in by the caller is used as is. Otherwise a new diagonal gradient is
        // built on each call, spanning the sparkle's box.
        paint.setShader(paintShader != null
                ? paintShader
                : createDiagonalSparkleGradient(
                origin, baseline - big, origin + width, baseline + big,
                dark, xiaoAi));
        // This alpha is set after the shader, so it scales the gradient's output.
        paint.setAlpha(clamp255(Math.round(alpha * 0xff)));
        buildSparklePath(cx, cy, r, path);
        canvas.drawPath(path, paint);
        // The shader is cleared so the core uses the plain colour set next.
        paint.setShader(null);
        // With dark, activity 0.5 and alpha 1, the core opacity is 0.77, giving coreAlpha = 196.
        float core = (dark ? 0.58f : 0.44f) + 0.38f * activity;
        int coreAlpha = clamp255(Math.round(core * alpha * 0xff));
        if (coreAlpha > 0) {
            paint.setColor(xiaoAi
                    ? Color.argb(coreAlpha, 0xff, 0xf8, 0xf4)
                    : Color.argb(coreAlpha, 0xf5, 0xfc, 0xff));
            float coreR = r * 0.46f;
            buildSparklePath(cx, cy, coreR, path);
            canvas.drawPath(path, paint);
        }
        return width;
    }

    static float drawDualSparkle(
            Canvas canvas, float origin, float baseline, float big,
            boolean dark, float alpha, float activity,
            Shader paintShader, Paint paint, Path path) {
        return drawDualSparkle(
                canvas, origin, baseline, big, dark, GlowStyle.isXiaoAi(),
                alpha, activity, paintShader, paint, path);
    }

    /**
     * Example with big = 10: the large star is centred 10 to the right of origin and 1 below
     * baseline. The small star is centred at origin + 20.2, 5.4 above baseline, with radius 4.7,
     * each growing with activity.
     */
    static float drawDualSparkle(
            Canvas canvas, float origin, float baseline, float big,
            boolean dark, boolean xiaoAi, float alpha, float activity,
            Shader paintShader, Paint paint, Path path) {
        float width = dualSparkleWidth(big);
        if (alpha <= 0.01f || big <= 0.5f) {
            return width;
        }
        float bigCx = origin + big;
        float bigCy = baseline + big * 0.10f;
        float bigR = big * (1f + 0.14f * activity);
        float smallR = big * 0.47f * (1f + 0.18f * activity);
        float smallOriginX = origin + big * 2.02f;
        float smallOriginY = baseline - big * 0.54f;
        if (activity > 0.02f) {
            paint.setShader(null);
            int halo = xiaoAi
                    ? (dark ? 0xffff865c : 0xffd93b88)
                    : (dark ? 0xff7cebff : 0xff256ceb);
            int haloAlpha = clamp255(
                    Math.round((dark ? 92f : 64f) * activity * alpha));
            if (haloAlpha > 0) {
                paint.setColor(withAlpha(halo, haloAlpha));
                canvas.drawCircle(bigCx, bigCy, bigR * 1.18f, paint);
            }
        }
        // Both stars share one shader spanning the whole width, so the gradient runs across them
        // as one.
        paint.setShader(paintShader != null
                ? paintShader
                : createDiagonalSparkleGradient(
                        origin, baseline - big, origin + width, baseline + big,
                        dark, xiaoAi));
        paint.setAlpha(clamp255(Math.round(alpha * 0xff)));
        buildSparklePath(bigCx, bigCy, bigR, path);
        canvas.drawPath(path, paint);
        // buildSparklePath resets the path, so the small star replaces the large one only after
        // the large one has been drawn.
        buildSparklePath(smallOriginX, smallOriginY, smallR, path);
        canvas.drawPath(path, paint);
        paint.setShader(null);
        float core = (dark ? 0.58f : 0.44f) + 0.38f * activity;
        int coreAlpha = clamp255(Math.round(core * alpha * 0xff));
        if (coreAlpha > 0) {
            paint.setColor(xiaoAi
                    ? Color.argb(coreAlpha, 0xff, 0xf8, 0xf4)
                    : Color.argb(coreAlpha, 0xf5, 0xfc, 0xff));
            // Only the large star gets a core.
            float coreR = bigR * 0.46f;
            buildSparklePath(bigCx, bigCy, coreR, path);
            canvas.drawPath(path, paint);
        }
        return width;
    }

    /**
     * Paints the wave shader as a band waveWidth wide, centred on pointX and leaning sideways. It
     * is clipped to the given rectangle and uses an opacity of headAlpha.
     */
    static void drawTiltedNebulaWave(
            Canvas canvas, float left, float top, float right,
            float bottom, float pointX, float waveWidth, float headAlpha,
            boolean dark, Shader waveShader, Matrix shaderMatrix, Paint paint) {
        // Does nothing for a near-zero alpha, an empty rectangle or a band no wider than 1 px.
        if (headAlpha <= 0.01f || right <= left || bottom <= top
                || waveWidth <= 1f) {
            return;
        }
        float height = bottom - top;
        // The clip and skew are undone by restoreToCount, so they never leak to later drawing on
        // the canvas.
        int save = canvas.save();
        canvas.clipRect(left, top, right, bottom);
        // The skew is applied around the vertical midpoint, so the middle row stays fixed. With a
        // height of 40, the top edge shifts 4.8 right and the bottom edge 4.8 left.
        float midY = (top + bottom) * 0.5f;
        canvas.translate(0f, midY);
        canvas.skew(-0.24f, 0f);
        canvas.translate(0f, -midY);
        float half = waveWidth * 0.5f;
        float originX = pointX - half;
        // Maps the shader's unit space onto the band: x 0..1 becomes originX..originX + waveWidth
        // and y 0..1 becomes top..bottom. This fits a shader built with width 1 and feather 0..1.
        shaderMatrix.reset();
        shaderMatrix.setScale(waveWidth, height);
        shaderMatrix.postTranslate(originX, top);
        waveShader.setLocalMatrix(shaderMatrix);
        paint.setShader(waveShader);
        paint.setAlpha(clamp255(Math.round(0xff * headAlpha)));
        // The rectangle reaches 15 % of the height beyond the top and bottom; the clip trims the
        // excess.
        float skewOverflow = height * 0.15f;
        canvas.drawRect(originX, top - skewOverflow,
                pointX + half, bottom + skewOverflow, paint);
        paint.setShader(null);
        canvas.restoreToCount(save);
    }

    /**
     * Returns 0 outside the open range (0, 1). It eases from 0 up to 1 at riseEnd and back down to
     * 0 at 1, using smoothstep. Example: with riseEnd 0.25, a t of 0.125 gives x = 0.5, and so
     * does a t of 0.625; both give 0.5.
     */
    static float smoothEnvelope(float t, float riseEnd) {
        if (t <= 0f || t >= 1f) {
            return 0f;
        }
        float x = t < riseEnd
                ? t / riseEnd
                : (1f - t) / (1f - riseEnd);
        return x * x * (3f - 2f * x);
    }

    /**
     * Keeps the colour's RGB and replaces its alpha, clamped to 0..255.
     */
    static int withAlpha(int color, int alpha) {
        return Color.argb(clamp255(alpha), Color.red(color),
                Color.green(color), Color.blue(color));
    }

    static int clamp255(int value) {
        return Math.max(0, Math.min(0xff, value));
    }
}
