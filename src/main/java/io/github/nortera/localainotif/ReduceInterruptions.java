/*
 * Holds the shared keys, mode values and helpers for the reduce-interruptions feature, plus the
 * drawing code for its glyph. Extras written by markBreakthrough are read back by isBreakthrough
 * and alertSeq, so a notification that was let through once can be recognized while its version
 * part still matches. The glyph outline is built by buildAppleIntelPath on a 24-unit grid.
 * drawAppleIntelMono scales that outline for the flat status-bar, volume and tile icons.
 * AppleIntelIridescentPainter strokes it with a rotatable sweep gradient for the dark island icon.
 */
package io.github.nortera.localainotif;

import android.app.Notification;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.SweepGradient;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.Icon;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;

final class ReduceInterruptions {
    static final String ACTION_STATE_CHANGED = "io.github.nortera.localainotif.REDUCE_STATE_CHANGED";
    static final String ACTION_REQUEST_MODE = "io.github.nortera.localainotif.REDUCE_REQUEST_MODE";
    static final String ACTION_ICON_FILTER = "io.github.nortera.localainotif.REDUCE_ICON_FILTER";

    static final String EXTRA_ACTIVE = "active";
    static final String EXTRA_LOCK_SCREEN_ONLY = "lock_screen_only";
    static final String EXTRA_MODE = "mode";
    static final String EXTRA_ZEN_MODE = "zen_mode";
    static final String EXTRA_ALLOWED_VERSIONS = "allowed_versions";
    static final String EXTRA_DURATION_MINUTES = "localai.reduce_duration_minutes";
    static final String EXTRA_ALERT_SEQ = "localai.reduce_alert_seq";
    static final String EXTRA_BREAKTHROUGH_FP = "localai.reduce_breakthrough_fp";
    static final String EXTRA_SUPPRESS_DND_EXIT = "localai.reduce_suppress_dnd_exit";
    static final String EXTRA_DEADLINE = "localai.reduce_deadline";
    static final String EXTRA_ANNOUNCE = "localai.reduce_announce";
    static final int MODE_OFF = 0;
    static final int MODE_REDUCE = 1;
    static final int MODE_STRICT_DND = 2;
    static final int MODE_QUERY = 3;
    // 抑制的通知视觉效果：0x04 全屏 intent | 0x08 灯光 | 0x10 peek | 0x80 ambient。
    static final int SUPPRESSED_VISUAL_EFFECTS = 156;

    /**
     * Returns true only when the stored fingerprint is non-empty and equals
     * GroupSummaryData.versionPart of the same notification now. A null notification, null extras
     * or a missing key all give false, and a repost whose version part differs from the stored one
     * no longer breaks through.
     */
    static boolean isBreakthrough(StatusBarNotification sbn) {
        if (sbn == null || sbn.getNotification() == null) {
            return false;
        }
        Bundle extras = sbn.getNotification().extras;
        if (extras == null) {
            return false;
        }
        String breakthrough = extras.getString(EXTRA_BREAKTHROUGH_FP);
        return breakthrough != null && !breakthrough.isEmpty()
                && breakthrough.equals(GroupSummaryData.versionPart(sbn));
    }

    /**
     * Gives 0 both when markBreakthrough never ran and when any link in the chain is null, so
     * callers cannot tell those cases apart.
     */
    static long alertSeq(StatusBarNotification sbn) {
        if (sbn != null && sbn.getNotification() != null && sbn.getNotification().extras != null) {
            return sbn.getNotification().extras.getLong(EXTRA_ALERT_SEQ, 0);
        }
        return 0;
    }

    /**
     * Neither sbn nor its notification is null-checked, so both must be present. Writes straight
     * into the live extras, creating the Bundle if absent, so later isBreakthrough and alertSeq
     * calls on this object see the values.
     */
    static void markBreakthrough(StatusBarNotification sbn, long alertSeq) {
        Notification notification = sbn.getNotification();
        if (notification.extras == null) {
            notification.extras = new Bundle();
        }
        notification.extras.putString(EXTRA_BREAKTHROUGH_FP, GroupSummaryData.versionPart(sbn));
        notification.extras.putLong(EXTRA_ALERT_SEQ, alertSeq);
    }

    /**
     * Accepts only notifications that PriorityNotification.isEligible passes; null gives false.
     */
    static boolean isEligibleForClassification(Notification notification) {
        if (notification == null
                || !PriorityNotification.isEligible(notification)) {
            return false;
        }
        // Calls and alarms are never classified.
        if (Notification.CATEGORY_CALL.equals(notification.category)
                || Notification.CATEGORY_ALARM.equals(notification.category)) {
            return false;
        }
        return true;
    }

    private static final float APPLE_INTEL_START_X = 11.01f;
    private static final float APPLE_INTEL_START_Y = 4.08f;
    /**
     * Fourteen cubic segments of six floats each: first control point, second control point, end
     * point, all within the 0 to 24 grid. The last end point repeats the start point, and the
     * length must stay a multiple of six or the loop in buildAppleIntelPath reads past the end.
     */
    private static final float[] APPLE_INTEL_CUBICS = {
            11.63f, 2.99f, 12.37f, 2.99f, 12.99f, 4.08f,
            14.96f, 7.52f, 17.40f, 10.58f, 20.31f, 13.26f,
            21.24f, 14.11f, 21.08f, 14.83f, 19.87f, 15.19f,
            16.08f, 16.34f, 12.55f, 18.04f, 9.29f, 20.29f,
            8.25f, 21.00f, 7.59f, 20.68f, 7.50f, 19.43f,
            7.23f, 15.48f, 6.36f, 11.66f, 4.89f, 7.98f,
            4.43f, 6.81f, 4.88f, 6.24f, 6.13f, 6.43f,
            10.04f, 7.04f, 13.96f, 7.04f, 17.87f, 6.43f,
            19.12f, 6.24f, 19.57f, 6.81f, 19.11f, 7.98f,
            17.64f, 11.66f, 16.77f, 15.48f, 16.50f, 19.43f,
            16.41f, 20.68f, 15.75f, 21.00f, 14.71f, 20.29f,
            11.45f, 18.04f, 7.92f, 16.34f, 4.13f, 15.19f,
            2.92f, 14.83f, 2.76f, 14.11f, 3.69f, 13.26f,
            6.60f, 10.58f, 9.04f, 7.52f, 11.01f, 4.08f,
    };
    /**
     * Nine colors to match the nine positions; the first and last entries are equal in both sets,
     * so the sweep joins without a seam where 1 wraps to 0.
     */
    private static final int[] APPLE_SWEEP_COLORS_DARK = {
            0xFFFF667C,
            0xFFFFB868,
            0xFFFF7AAE,
            0xFF8C92FF,
            0xFF4EC8FF,
            0xFF8290FF,
            0xFFBA7AF8,
            0xFFF586D6,
            0xFFFF667C,
    };
    private static final int[] APPLE_SWEEP_COLORS_LIGHT = {
            0xFFF2486A,
            0xFFF69434,
            0xFFEC5698,
            0xFF6C72F8,
            0xFF20A6F6,
            0xFF566EF8,
            0xFF9E52EE,
            0xFFE258BE,
            0xFFF2486A,
    };
    /**
     * Rising stops from 0 to 1 shared by both color sets; SweepGradient needs this count to equal
     * each color array's length.
     */
    private static final float[] APPLE_SWEEP_POSITIONS = {
            0f, 0.16f, 0.31f, 0.45f, 0.57f, 0.71f, 0.83f, 0.92f, 1f,
    };

    /**
     * Resetting first means repeated calls never append a second copy of the outline.
     */
    static void buildAppleIntelPath(Path outPath) {
        outPath.reset();
        outPath.moveTo(APPLE_INTEL_START_X, APPLE_INTEL_START_Y);
        for (int i = 0; i < APPLE_INTEL_CUBICS.length; i += 6) {
            outPath.cubicTo(
                    APPLE_INTEL_CUBICS[i],
                    APPLE_INTEL_CUBICS[i + 1],
                    APPLE_INTEL_CUBICS[i + 2],
                    APPLE_INTEL_CUBICS[i + 3],
                    APPLE_INTEL_CUBICS[i + 4],
                    APPLE_INTEL_CUBICS[i + 5]);
        }
        outPath.close();
    }

    /**
     * Strokes the glyph path (laid out on a 24-unit grid) into a square of {@code diameter} at (left, top).
     */
    static void drawAppleIntelMono(
            Canvas canvas,
            float left,
            float top,
            float diameter,
            Paint paint,
            float strokeWidth24,
            Path reusePath) {
        if (diameter <= 0f) {
            return;
        }
        // A caller-supplied path is built only while empty, so a cached path is filled once and
        // reused on every later draw.
        Path path = reusePath != null ? reusePath : new Path();
        if (path.isEmpty()) {
            buildAppleIntelPath(path);
        }
        // A 48-pixel box gives scale 2, so a stroke width of 1.72 grid units becomes 3.44 pixels
        // and thickens with the glyph.
        float scale = diameter / 24f;
        canvas.save();
        canvas.translate(left, top);
        canvas.scale(scale, scale);
        // Overwrites the caller's paint style, cap, join and width; the color and filter are left
        // as the caller set them.
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeWidth(strokeWidth24);
        canvas.drawPath(path, paint);
        canvas.restore();
    }

    static Drawable createStatusBarDrawable(Context context) {
        float density = context != null ? context.getResources().getDisplayMetrics().density : 3f;
        // With density 2.75 this gives round(46.75) = 47 pixels; density 1 gives 17, which the
        // floor raises to 18.
        int size = Math.max(18, Math.round(17f * density));
        return new AppleIntelMonoDrawable(size, 1.78f);
    }

    static Drawable createVolumeDrawable(Context context) {
        float density = context != null ? context.getResources().getDisplayMetrics().density : 3f;
        int size = Math.max(24, Math.round(22f * density));
        return new AppleIntelMonoDrawable(size, 1.72f);
    }

    static Icon createTileIcon(Context context) {
        float density = context != null ? context.getResources().getDisplayMetrics().density : 3f;
        // At density 3 this gives 72 pixels; density 1 would give 24, raised to the floor of 48.
        int size = Math.max(48, Math.round(24f * density));
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);
        // Draws a white glyph over the whole bitmap with no inset, on a transparent background.
        drawAppleIntelMono(canvas, 0f, 0f, size, paint, 1.72f, null);
        return Icon.createWithBitmap(bitmap);
    }

    static Icon createIslandIcon(Context context, boolean darkBackground) {
        float density = context != null ? context.getResources().getDisplayMetrics().density : 3f;
        // At density 3 this gives 96 pixels; below density 2.25 the floor of 72 applies.
        int size = Math.max(72, Math.round(32f * density));
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // The dark branch uses a new painter with a 6% pad, angle 0 and full alpha; at 96 pixels
        // that pad is 5.76 pixels per side.
        if (darkBackground) {
            // 多色渐变描边。
            new AppleIntelIridescentPainter(true).draw(canvas, 0f, 0f, size, 1.68f, 0.060f, 0f, 1f);
        } else {
            // 内缩的半透明单色描边。
            float inset = size * 0.08f;
            // At 96 pixels the inset is 7.68 per side, leaving an 80.64-pixel glyph box.
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(0xD8C2C8D4);
            drawAppleIntelMono(canvas, inset, inset, size - inset * 2f, paint, 1.72f, null);
        }
        return Icon.createWithBitmap(bitmap);
    }

    /**
     * Keeps one path, gradient and pair of paints for repeated draws. Each draw call rewrites the
     * width, alpha and shader matrix of these shared objects.
     */
    static final class AppleIntelIridescentPainter {
        private final Path path = new Path();
        private final Matrix shaderMatrix = new Matrix();
        private final Paint ribbonPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint sheenPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final SweepGradient sweepGradient;
        private final boolean darkBg;

        AppleIntelIridescentPainter(boolean darkBackground) {
            darkBg = darkBackground;
            buildAppleIntelPath(path);
            // The gradient is centred on grid point (12, 12) in path units, because draw scales
            // the canvas before stroking, so the colors line up with the glyph at any size.
            sweepGradient = new SweepGradient(12f, 12f,
                    darkBackground ? APPLE_SWEEP_COLORS_DARK : APPLE_SWEEP_COLORS_LIGHT,
                    APPLE_SWEEP_POSITIONS);
            ribbonPaint.setStyle(Paint.Style.STROKE);
            ribbonPaint.setStrokeCap(Paint.Cap.ROUND);
            ribbonPaint.setStrokeJoin(Paint.Join.ROUND);
            ribbonPaint.setShader(sweepGradient);
            sheenPaint.setStyle(Paint.Style.STROKE);
            sheenPaint.setStrokeCap(Paint.Cap.ROUND);
            sheenPaint.setStrokeJoin(Paint.Join.ROUND);
            sheenPaint.setColor(Color.WHITE);
        }

        void draw(Canvas canvas, float left, float top, float boxSize,
                  float strokeWidth24, float padRatio, float angle, float alpha) {
            // An alpha at or below 0.004 would round to an opacity of at most 1 in 255, so nothing
            // is drawn.
            if (boxSize <= 0f || alpha <= 0.004f) {
                return;
            }
            float a = Math.max(0f, Math.min(1f, alpha));
            // A 96 box with padRatio 0.06 gives pad 5.76, inner 84.48 and scale 3.52; a padRatio
            // of 0.5 or more leaves no inner box.
            float pad = boxSize * padRatio;
            float inner = boxSize - pad * 2f;
            if (inner <= 0f) {
                return;
            }
            float scale = inner / 24f;
            // Turning angle (in degrees) spins the colors about the glyph centre while the outline
            // stays put; the matrix must be set before any pass draws.
            shaderMatrix.setRotate(angle, 12f, 12f);
            sweepGradient.setLocalMatrix(shaderMatrix);
            canvas.save();
            canvas.translate(left + pad, top + pad);
            canvas.scale(scale, scale);
            // Glow passes run from widest and faintest to narrowest and strongest, so each lies
            // under the next. At alpha 1 the dark set uses 28, 50 and 76; at alpha 0.5 it uses 14,
            // 25 and 38.
            if (darkBg) {
                drawGlowPass(canvas, strokeWidth24 * 2.75f, Math.round(28f * a));
                drawGlowPass(canvas, strokeWidth24 * 2.05f, Math.round(50f * a));
                drawGlowPass(canvas, strokeWidth24 * 1.50f, Math.round(76f * a));
            } else {
                drawGlowPass(canvas, strokeWidth24 * 2.15f, Math.round(22f * a));
                drawGlowPass(canvas, strokeWidth24 * 1.55f, Math.round(40f * a));
            }
            // The glow passes changed the ribbon paint's width and alpha, so both are reset before
            // the main stroke.
            ribbonPaint.setStrokeWidth(strokeWidth24);
            ribbonPaint.setAlpha(Math.round(255f * a));
            canvas.drawPath(path, ribbonPaint);
            // Adds a white line at 0.34 of the stroke width over the ribbon; at alpha 1 its
            // opacity is 128 on dark and 80 on light backgrounds.
            int sheen = Math.round((darkBg ? 128f : 80f) * a);
            if (sheen > 0) {
                sheenPaint.setStrokeWidth(strokeWidth24 * 0.34f);
                sheenPaint.setAlpha(sheen);
                canvas.drawPath(path, sheenPaint);
            }
            canvas.restore();
        }

        /**
         * A pass whose rounded alpha is zero is skipped; for example 22 × 0.02 rounds to 0.
         */
        private void drawGlowPass(Canvas canvas, float width24, int passAlpha) {
            if (passAlpha <= 0) {
                return;
            }
            ribbonPaint.setStrokeWidth(width24);
            ribbonPaint.setAlpha(passAlpha);
            canvas.drawPath(path, ribbonPaint);
        }
    }

    /**
     * A tintable drawable that centres the glyph in the largest square fitting its bounds. Its
     * paint color is the tint with the drawable alpha folded in.
     */
    private static final class AppleIntelMonoDrawable extends Drawable {
        private final int intrinsicSize;
        private final float strokeWidth24;
        private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path cachedPath = new Path();
        private int tintColor = Color.WHITE;
        private int drawableAlpha = 255;

        AppleIntelMonoDrawable(int intrinsicSize, float strokeWidth24) {
            this.intrinsicSize = intrinsicSize;
            this.strokeWidth24 = strokeWidth24;
            buildAppleIntelPath(cachedPath);
            applyPaintColor();
        }

        /**
         * Integer math folds the drawable alpha into the tint's alpha: tint alpha 128 with
         * drawable alpha 128 gives 128 × 128 / 255 = 64.
         */
        private void applyPaintColor() {
            int combined = Color.argb(
                    Color.alpha(tintColor) * drawableAlpha / 255,
                    Color.red(tintColor),
                    Color.green(tintColor),
                    Color.blue(tintColor));
            strokePaint.setColor(combined);
        }

        @Override
        public void draw(Canvas canvas) {
            Rect bounds = getBounds();
            float boxWidth = bounds.width();
            float boxHeight = bounds.height();
            // Bounds 100 wide by 60 high give a 60-pixel glyph shifted 20 pixels right; empty
            // bounds draw nothing.
            float drawSize = Math.min(boxWidth, boxHeight);
            if (drawSize <= 0f) {
                return;
            }
            float left = bounds.left + (boxWidth - drawSize) * 0.5f;
            float top = bounds.top + (boxHeight - drawSize) * 0.5f;
            drawAppleIntelMono(canvas, left, top, drawSize, strokePaint, strokeWidth24, cachedPath);
        }

        @Override
        public int getIntrinsicWidth() {
            return intrinsicSize;
        }

        @Override
        public int getIntrinsicHeight() {
            return intrinsicSize;
        }

        @Override
        public void setAlpha(int alpha) {
            drawableAlpha = Math.max(0, Math.min(255, alpha));
            applyPaintColor();
            invalidateSelf();
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            strokePaint.setColorFilter(colorFilter);
            invalidateSelf();
        }

        @Override
        public void setTint(int tintColor) {
            this.tintColor = tintColor;
            applyPaintColor();
            invalidateSelf();
        }

        @Override
        public void setTintList(ColorStateList tint) {
            // Only the list's default color is used, so state-specific colors are ignored; a null
            // list resets the tint to white.
            tintColor = tint != null ? tint.getDefaultColor() : Color.WHITE;
            applyPaintColor();
            invalidateSelf();
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }

    private ReduceInterruptions() {
    }
}
