/*
 * Holds the process-wide choice between two glow styles, nebula and XiaoAi, and runs registered
 * listeners on the main thread whenever that choice changes. It also supplies AGSL runtime shaders
 * and fallback colours for drawing the glows. The style starts from Config. initInSystemUi then
 * registers a broadcast receiver for live switches and asks a provider for the stored value on a
 * background thread. Both paths go through setCurrent, which ignores a value equal to the current
 * one. Each shader holds both styles in one program and blends them with a uStyle uniform; the
 * perimeter shader draws either an outer halo or a thin rim, chosen by uMode.
 */
package io.github.nortera.localainotif;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.RuntimeShader;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Static-only holder; the private constructor keeps it from being instantiated.
 */
final class GlowStyle {
    private static final String TAG = "LocalAi.GlowStyle";

    /**
     * Opaque ARGB ints (alpha 0xFF), with a light and a dark variant for each hue of the XiaoAi
     * palette.
     */
    static final int XIAOAI_LIGHT_VIOLET = 0xFF8C46F2;
    static final int XIAOAI_LIGHT_ROSE = 0xFFE52B7A;
    static final int XIAOAI_LIGHT_ORANGE = 0xFFF26D1F;
    static final int XIAOAI_LIGHT_BLUE = 0xFF1E78F5;
    static final int XIAOAI_LIGHT_CORE = 0xFFFFFFFF;
    static final int XIAOAI_DARK_VIOLET = 0xFFB86BFF;
    static final int XIAOAI_DARK_ROSE = 0xFFFF408A;
    static final int XIAOAI_DARK_ORANGE = 0xFFFF9238;
    static final int XIAOAI_DARK_BLUE = 0xFF3694FF;
    static final int XIAOAI_DARK_PEACH_CORE = 0xFFFFF4EA;

    /**
     * Nebula counterparts of the XiaoAi colours above, again opaque with light and dark variants.
     */
    static final int NEBULA_LIGHT_CYAN = 0xFF1CA3EC;
    static final int NEBULA_LIGHT_AZURE = 0xFF2B75F0;
    static final int NEBULA_LIGHT_VIOLET = 0xFF7458F2;
    static final int NEBULA_LIGHT_MOON = 0xFFD6E9FF;
    static final int NEBULA_DARK_CYAN = 0xFF5CE1FF;
    static final int NEBULA_DARK_AZURE = 0xFF3D8BFF;
    static final int NEBULA_DARK_VIOLET = 0xFFA17DFF;
    static final int NEBULA_DARK_MOON = 0xFFEDF6FF;

    /**
     * Eleven RGB triples, 33 floats in all, with every component in the range 0 to 1 and no alpha
     * channel; some triples repeat, so the stops read as a cycling sequence.
     */
    static final float[] NEBULA_ISLAND_LIGHT_COLORS_33 = new float[] {
            0.361f, 0.882f, 1.000f,
            0.631f, 0.490f, 1.000f,
            0.239f, 0.545f, 1.000f,
            0.840f, 0.945f, 1.000f,
            0.239f, 0.545f, 1.000f,
            0.361f, 0.882f, 1.000f,
            0.631f, 0.490f, 1.000f,
            0.239f, 0.545f, 1.000f,
            0.631f, 0.490f, 1.000f,
            0.361f, 0.882f, 1.000f,
            0.840f, 0.945f, 1.000f
    };

    /**
     * Uniforms: uBounds is left, top, right, bottom in pixels; uRadii holds the top and bottom
     * corner radii; uDensity converts dp to pixels; uDark blends light and dark palettes; uMode
     * below 0.5 draws the outside halo, otherwise the rim. Colour follows the rotated direction
     * from the card centre, and the output is premultiplied. Example halo in light mode, 3 dp
     * outside the edge, no shimmer: gTight = exp(-9/4.5) ≈ 0.135, gSoft = exp(-9/16) ≈ 0.570,
     * edgeFade = 1, so alpha ≈ (0.086 + 0.239) × 0.24 ≈ 0.078 times uAlpha.
     */
    private static final String PRIORITY_PERIMETER_AGSL =
            "uniform float4 uBounds;\n" +
            "uniform float2 uRadii;\n" +
            "uniform float uDensity;\n" +
            "uniform float uAngle;\n" +
            "uniform float uShimmer;\n" +
            "uniform float uAlpha;\n" +
            "uniform float uDark;\n" +
            "uniform float uStyle;\n" +
            "uniform float uMode;\n" +
            "\n" +
            "float sdRoundedRect(float2 p, float2 halfSize, float topR, float botR) {\n" +
            "    float r = (p.y < 0.0) ? topR : botR;\n" +
            "    r = min(r, min(halfSize.x, halfSize.y));\n" +
            "    float2 q = abs(p) - halfSize + r;\n" +
            "    return min(max(q.x, q.y), 0.0) + length(max(q, 0.0)) - r;\n" +
            "}\n" +
            "\n" +
            "float3 sampleXiaoAiSpectrum(float2 d, float dark) {\n" +
            "    // Calibrated to Figma dark-glass perimeter reference & Super XiaoAi palette:\n" +
            "    // top-left = lavender-violet, top-right = luminous rose-peach,\n" +
            "    // bottom-right = warm coral-orange, bottom-left = electric periwinkle-violet\n" +
            "    float3 cOrange = mix(float3(0.95, 0.43, 0.14), float3(1.00, 0.62, 0.34), dark);\n" +
            "    float3 cRose   = mix(float3(0.90, 0.20, 0.50), float3(1.00, 0.42, 0.72), dark);\n" +
            "    float3 cViolet = mix(float3(0.56, 0.29, 0.95), float3(0.76, 0.50, 1.00), dark);\n" +
            "    float3 cBlue   = mix(float3(0.14, 0.48, 0.96), float3(0.36, 0.66, 1.00), dark);\n" +
            "\n" +
            "    float wOrange = pow(max(1e-4, dot(d, float2( 0.78,  0.62)) * 0.52 + 0.48), 2.25);\n" +
            "    float wRose   = pow(max(1e-4, dot(d, float2( 0.72, -0.69)) * 0.52 + 0.48), 2.15);\n" +
            "    float wViolet = pow(max(1e-4, dot(d, float2(-0.74, -0.67)) * 0.52 + 0.48), 2.10);\n" +
            "    float wBlue   = pow(max(1e-4, dot(d, float2(-0.74,  0.67)) * 0.52 + 0.48), 2.20);\n" +
            "    float sum = wOrange + wRose + wViolet + wBlue + 1e-4;\n" +
            "    return (cOrange * wOrange + cRose * wRose + cViolet * wViolet + cBlue * wBlue) / sum;\n" +
            "}\n" +
            "\n" +
            "float3 sampleNebulaSpectrum(float2 d, float dark) {\n" +
            "    float3 cCyan   = mix(float3(0.11, 0.64, 0.93), float3(0.38, 0.89, 1.00), dark);\n" +
            "    float3 cAzure  = mix(float3(0.17, 0.46, 0.94), float3(0.28, 0.58, 1.00), dark);\n" +
            "    float3 cViolet = mix(float3(0.45, 0.34, 0.95), float3(0.66, 0.52, 1.00), dark);\n" +
            "    float3 cMoon   = mix(float3(0.56, 0.78, 0.98), float3(0.88, 0.95, 1.00), dark);\n" +
            "\n" +
            "    float wCyan   = pow(max(1e-4, dot(d, float2( 0.76, -0.65)) * 0.52 + 0.48), 2.15);\n" +
            "    float wAzure  = pow(max(1e-4, dot(d, float2( 0.74,  0.67)) * 0.52 + 0.48), 2.15);\n" +
            "    float wViolet = pow(max(1e-4, dot(d, float2(-0.74,  0.67)) * 0.52 + 0.48), 2.15);\n" +
            "    float wMoon   = pow(max(1e-4, dot(d, float2(-0.76, -0.65)) * 0.52 + 0.48), 2.25);\n" +
            "    float sum = wCyan + wAzure + wViolet + wMoon + 1e-4;\n" +
            "    return (cCyan * wCyan + cAzure * wAzure + cViolet * wViolet + cMoon * wMoon) / sum;\n" +
            "}\n" +
            "\n" +
            "half4 main(float2 fragCoord) {\n" +
            "    if (uAlpha <= 0.004) return half4(0.0);\n" +
            "    float2 center = 0.5 * (uBounds.xy + uBounds.zw);\n" +
            "    float2 halfSize = max(0.5 * (uBounds.zw - uBounds.xy), float2(1.0));\n" +
            "    float2 p = fragCoord - center;\n" +
            "    float d = sdRoundedRect(p, halfSize, uRadii.x, uRadii.y);\n" +
            "    float dp = max(uDensity, 1.0);\n" +
            "\n" +
            "    float2 pNorm = float2(p.x / max(halfSize.x, 1.0), p.y / max(halfSize.y, 1.0));\n" +
            "    float2 dir = normalize(pNorm + float2(1e-5, 0.0));\n" +
            "    float cs = cos(uAngle);\n" +
            "    float sn = sin(uAngle);\n" +
            "    float2 rotDir = float2(dir.x * cs - dir.y * sn, dir.x * sn + dir.y * cs);\n" +
            "    float3 col = mix(sampleNebulaSpectrum(rotDir, uDark), sampleXiaoAiSpectrum(rotDir, uDark), uStyle);\n" +
            "\n" +
            "    if (uMode < 0.5) {\n" +
            "        // Mode 0: Silky Gaussian-feathered multi-color outer halo purely outside card\n" +
            "        if (d <= -1.0 * dp) return half4(0.0);\n" +
            "        float outerDp = max(d, 0.0) / dp;\n" +
            "        float maxReach = mix(7.2, 10.8, uDark);\n" +
            "        if (outerDp >= maxReach) return half4(0.0);\n" +
            "        float gTight = exp(-outerDp * outerDp / mix(4.5, 7.0, uDark));\n" +
            "        float gSoft  = exp(-outerDp * outerDp / mix(16.0, 29.0, uDark));\n" +
            "        float edgeFade = 1.0 - smoothstep(maxReach * 0.56, maxReach, outerDp);\n" +
            "        float baseStr = mix(0.24, 0.45, uDark) * (1.0 + 0.38 * uShimmer);\n" +
            "        float3 haloTint = mix(col, mix(float3(0.94, 0.98, 1.0), float3(1.0, 0.94, 0.96), uStyle),\n" +
            "                              gTight * mix(0.10, 0.22, uDark));\n" +
            "        float a = clamp((gTight * 0.64 + gSoft * 0.42) * baseStr * edgeFade, 0.0, 1.0) * uAlpha;\n" +
            "        return half4(haloTint * a, a);\n" +
            "    }\n" +
            "\n" +
            "    // Mode 1: Crisp thin luminous glass rim + whisper-minimal edge catchlight (clean interior)\n" +
            "    float dDp = d / dp;\n" +
            "    if (dDp > 2.6 || dDp < -3.4) return half4(0.0);\n" +
            "\n" +
            "    float rimDist = abs(dDp + 0.35);\n" +
            "    float rimOuter = 1.0 - smoothstep(0.42, 1.18, rimDist);\n" +
            "    float rimCore  = 1.0 - smoothstep(0.06, 0.48, rimDist);\n" +
            "\n" +
            "    // Whisper-tight 0..2dp glass catchlight ONLY at the perimeter edge (zero interior haze)\n" +
            "    float innerMask = 1.0 - smoothstep(-0.25, 0.25, dDp);\n" +
            "    float innerDepth = max(-dDp, 0.0);\n" +
            "    float innerCatch = exp(-innerDepth * innerDepth / 1.9) * innerMask\n" +
            "            * mix(0.035, 0.135, uDark) * (1.0 + 0.32 * uShimmer);\n" +
            "\n" +
            "    // Twin traveling specular highlight flares during the 1.6s one-shot reveal sweep\n" +
            "    float flare = 0.0;\n" +
            "    if (uShimmer > 0.005) {\n" +
            "        float fAng = uAngle - 1.05;\n" +
            "        float2 fDir = float2(cos(fAng), sin(fAng));\n" +
            "        float align1 = max(1e-4, dot(dir, fDir));\n" +
            "        float align2 = max(1e-4, dot(dir, -fDir));\n" +
            "        float arc = pow(align1, 7.5) + pow(align2, 9.5) * 0.65;\n" +
            "        flare = arc * (1.0 - smoothstep(0.18, 1.65, rimDist)) * uShimmer;\n" +
            "    }\n" +
            "\n" +
            "    float3 hotWhite = mix(float3(0.96, 0.99, 1.0), float3(1.0, 0.96, 0.95), uStyle);\n" +
            "    float coreMix = clamp(rimCore * mix(0.28, 0.48, uDark) + flare * 0.74, 0.0, 0.90);\n" +
            "    float3 rimRgb = mix(col, hotWhite, coreMix);\n" +
            "\n" +
            "    float rimAlpha = rimOuter * mix(0.84, 0.94, uDark);\n" +
            "    float totalAlpha = clamp(max(rimAlpha, innerCatch) + flare * 0.32, 0.0, 1.0) * uAlpha;\n" +
            "    float rimWeight = clamp(rimAlpha / max(rimAlpha + innerCatch, 1e-4), 0.0, 1.0);\n" +
            "    float3 finalRgb = mix(col, rimRgb, rimWeight);\n" +
            "    return half4(finalRgb * totalAlpha, totalAlpha);\n" +
            "}\n";

    /**
     * x is the fragment's position relative to uOriginX as a fraction of uWidth. gradT = x × 0.72
     * − uPhase, and fract wraps it, so the four-stop gradient repeats and moves right as uPhase
     * grows. Example: x = 0.5 and uPhase = 0 give gradT = 0.36 and p = 1.44, which mixes c1 into
     * c2 by smoothstep(0.44) ≈ 0.41. The sheen is a Gaussian centred at uSheenPos, also in width
     * units, slanted by y. At its peak it mixes 0.60 of the highlight into the light palette; 0.21
     * units away, d = 1 gives exp(-2.4) × 0.60 ≈ 0.054. Alpha is always 1.
     */
    private static final String ISLAND_TEXT_GLOW_AGSL =
            "uniform float uOriginX;\n" +
            "uniform float uWidth;\n" +
            "uniform float uPhase;\n" +
            "uniform float uSheenPos;\n" +
            "uniform float uStyle;\n" +
            "uniform float uDark;\n" +
            "\n" +
            "float3 xiaoAiGrad(float t, float dark) {\n" +
            "    // High-luminance Super XiaoAi text palette calibrated for pure-black Super Island\n" +
            "    float3 c0 = mix(float3(0.92, 0.42, 0.14), float3(1.00, 0.72, 0.46), dark); // Warm peach-orange\n" +
            "    float3 c1 = mix(float3(0.88, 0.20, 0.50), float3(1.00, 0.52, 0.76), dark); // Luminous coral-rose\n" +
            "    float3 c2 = mix(float3(0.56, 0.30, 0.94), float3(0.80, 0.62, 1.00), dark); // Soft lavender-violet\n" +
            "    float3 c3 = mix(float3(0.14, 0.48, 0.94), float3(0.50, 0.79, 1.00), dark); // Luminous sky-blue\n" +
            "    float p = fract(t) * 4.0;\n" +
            "    if (p < 1.0) return mix(c0, c1, smoothstep(0.0, 1.0, p));\n" +
            "    if (p < 2.0) return mix(c1, c2, smoothstep(0.0, 1.0, p - 1.0));\n" +
            "    if (p < 3.0) return mix(c2, c3, smoothstep(0.0, 1.0, p - 2.0));\n" +
            "    return mix(c3, c0, smoothstep(0.0, 1.0, p - 3.0));\n" +
            "}\n" +
            "\n" +
            "float3 nebulaGrad(float t, float dark) {\n" +
            "    float3 c0 = mix(float3(0.06, 0.62, 0.92), float3(0.50, 0.93, 1.00), dark); // Sky cyan\n" +
            "    float3 c1 = mix(float3(0.16, 0.45, 0.94), float3(0.56, 0.78, 1.00), dark); // Azure\n" +
            "    float3 c2 = mix(float3(0.45, 0.33, 0.94), float3(0.80, 0.70, 1.00), dark); // Ice violet\n" +
            "    float3 c3 = mix(float3(0.12, 0.56, 0.95), float3(0.92, 0.97, 1.00), dark); // Moon highlight\n" +
            "    float p = fract(t) * 4.0;\n" +
            "    if (p < 1.0) return mix(c0, c1, smoothstep(0.0, 1.0, p));\n" +
            "    if (p < 2.0) return mix(c1, c2, smoothstep(0.0, 1.0, p - 1.0));\n" +
            "    if (p < 3.0) return mix(c2, c3, smoothstep(0.0, 1.0, p - 2.0));\n" +
            "    return mix(c3, c0, smoothstep(0.0, 1.0, p - 3.0));\n" +
            "}\n" +
            "\n" +
            "half4 main(float2 fragCoord) {\n" +
            "    float w = max(uWidth, 1.0);\n" +
            "    float x = (fragCoord.x - uOriginX) / w;\n" +
            "    float gradT = x * 0.72 - uPhase;\n" +
            "    float3 base = mix(nebulaGrad(gradT, uDark), xiaoAiGrad(gradT, uDark), uStyle);\n" +
            "\n" +
            "    // Slight forward slant for optical light-sweep motion across characters\n" +
            "    float tiltedX = x - fragCoord.y * 0.0022;\n" +
            "    float d = (tiltedX - uSheenPos) / 0.21;\n" +
            "    float sheen = exp(-d * d * 2.4) * mix(0.60, 0.84, uDark);\n" +
            "    float3 highlight = mix(float3(0.96, 0.99, 1.00), float3(1.00, 0.985, 0.965), uStyle);\n" +
            "    float3 rgb = mix(base, highlight, sheen);\n" +
            "    return half4(rgb, 1.0);\n" +
            "}\n";

    /**
     * Volatile because setCurrent writes it from the main thread and from the I/O executor thread,
     * and readers may be on any thread. The starting value is whatever Config reports for the
     * "xiaoai" key, before any stored value is loaded.
     */
    private static volatile boolean sXiaoAi = Config.isXiaoAiGlow("xiaoai");
    /**
     * Set on the first call to initInSystemUi that has a non-null context, so the receiver and the
     * initial load happen at most once per loaded class.
     */
    private static final AtomicBoolean sSystemUiInitialized = new AtomicBoolean(false);
    /**
     * Main-looper handler that delivers the style broadcasts and receives posted listener
     * notifications.
     */
    private static final Handler sMainHandler = new Handler(Looper.getMainLooper());
    /**
     * Single background thread for the provider query, so initInSystemUi does not block its caller
     * on the provider call.
     */
    private static final Executor sIoExecutor = Executors.newSingleThreadExecutor();
    /**
     * Guarded by synchronizing on the list itself. Entries are weak, so a listener that nothing
     * else references can be collected and silently dropped.
     */
    private static final List<WeakReference<Runnable>> sListeners = new ArrayList<>();

    private GlowStyle() {}

    static boolean isXiaoAi() { return sXiaoAi; }

    static String currentKey() { return sXiaoAi ? "xiaoai" : "nebula"; }

    /**
     * Returns one of two fixed display labels, using the same Config classification as setCurrent,
     * so any key Config does not count as XiaoAi gets the nebula label.
     */
    static String displayLabel(String key) {
        return Config.isXiaoAiGlow(key) ? "超级小爱流光" : "星云极光";
    }

    /**
     * Converts the key through Config, so broadcast extras and provider values are classified the
     * same way.
     */
    static void setCurrent(String key) { setCurrent(Config.isXiaoAiGlow(key)); }

    static void setCurrent(boolean value) {
        // Repeated or duplicate updates return here, so listeners fire only when the style
        // actually flips.
        if (sXiaoAi == value) return;
        sXiaoAi = value;
        notifyListenersOnMain();
    }

    /**
     * Null listeners are ignored. Duplicates are detected by identity, not equals, and cleared
     * references are pruned during the same scan.
     */
    static void addListener(Runnable listener) {
        if (listener == null) return;
        synchronized (sListeners) {
            for (Iterator<WeakReference<Runnable>> it = sListeners.iterator(); it.hasNext(); ) {
                Runnable old = it.next().get();
                if (old == null) { it.remove(); continue; }
                if (old == listener) return;
            }
            sListeners.add(new WeakReference<Runnable>(listener));
        }
    }

    /**
     * Copies the live listeners while holding the lock and runs them after releasing it, so a
     * listener can call addListener without hitting a concurrent modification. If one listener
     * throws, the error is logged and the rest still run.
     */
    private static void notifyListenersOnMain() {
        Runnable notifier = new Runnable() {
            @Override public void run() {
                List<Runnable> pending = new ArrayList<>();
                synchronized (sListeners) {
                    for (Iterator<WeakReference<Runnable>> it = sListeners.iterator(); it.hasNext(); ) {
                        Runnable listener = it.next().get();
                        if (listener == null) { it.remove(); continue; }
                        pending.add(listener);
                    }
                }
                for (Runnable listener : pending) {
                    try { listener.run(); } catch (Throwable t) {
                        Log.w(TAG, "GlowStyle listener failed", t);
                    }
                }
            }
        };
        // On the main thread the listeners run before setCurrent returns; from any other thread
        // they run later, when the posted runnable is handled.
        if (Looper.myLooper() == Looper.getMainLooper()) notifier.run();
        else sMainHandler.post(notifier);
    }

    /**
     * The once-only flag is set before registration is attempted, so a failed registration or load
     * is not retried by later calls.
     */
    static void initInSystemUi(Context context) {
        if (context == null) return;
        if (!sSystemUiInitialized.compareAndSet(false, true)) return;
        // Prefers the application context so the receiver is tied to the process rather than to
        // the component passed in; it falls back to the given context when that is null.
        Context appContext = context.getApplicationContext();
        if (appContext == null) appContext = context;
        final Context receiverContext = appContext;

        try {
            // Only broadcasts with exactly this action reach the receiver, so senders must use the
            // same string.
            IntentFilter filter = new IntentFilter("io.github.nortera.localainotif.GLOW_STYLE_CHANGED");
            // onReceive runs on sMainHandler's thread, so setCurrent notifies listeners
            // synchronously from here. Intents without the glow_style extra are ignored.
            // RECEIVER_EXPORTED lets broadcasts from other processes arrive, and recent Android
            // versions require an explicit exported or not-exported flag on dynamic registration.
            receiverContext.registerReceiver(new BroadcastReceiver() {
                @Override public void onReceive(Context ctx, Intent intent) {
                    if (intent == null) return;
                    String key = intent.getStringExtra("glow_style");
                    if (key != null) {
                        Log.i(TAG, "Live glow style switched to: " + key);
                        setCurrent(key);
                    }
                }
            }, filter, null, sMainHandler, Context.RECEIVER_EXPORTED);
        } catch (Throwable t) {
            Log.w(TAG, "Failed to register glow style receiver", t);
        }

        // Runs after the receiver is registered. The result goes through setCurrent, so any
        // listener notification is posted back to the main thread.
        sIoExecutor.execute(new Runnable() {
            @Override public void run() {
                try {
                    Bundle reply = ModuleMain.callProvider(receiverContext, "get_config", null);
                    // A reply without the key leaves the current style untouched; "xiaoai" is used
                    // only when the key is present but its value is null.
                    if (reply != null && reply.containsKey("glow_style")) {
                        String value = reply.getString("glow_style", "xiaoai");
                        Log.i(TAG, "Loaded initial glow style: " + value);
                        setCurrent(value);
                    }
                } catch (Throwable t) {
                    Log.w(TAG, "Failed to load initial glow style", t);
                }
            }
        });
    }

    /**
     * Returns a new shader, or null when construction throws, for example when RuntimeShader (API
     * 33+) is unavailable or the AGSL fails to compile. Callers must handle null and draw with
     * Canvas instead.
     */
    static RuntimeShader createPriorityCardGlowShader() {
        try {
            return new RuntimeShader(PRIORITY_PERIMETER_AGSL);
        } catch (Throwable t) {
            Log.w(TAG, "Priority AGSL shader unavailable, falling back to Canvas", t);
            return null;
        }
    }

    /**
     * Each call builds a separate shader, so each caller sets its own uniforms; null means the
     * caller should fall back to a LinearGradient.
     */
    static RuntimeShader createIslandTextGlowShader() {
        try {
            return new RuntimeShader(ISLAND_TEXT_GLOW_AGSL);
        } catch (Throwable t) {
            Log.w(TAG, "Island text AGSL shader unavailable, falling back to LinearGradient", t);
            return null;
        }
    }

    /**
     * Keeps the colour's RGB, replaces its alpha and clamps the new alpha to 0..255. For example,
     * withAlpha(XIAOAI_LIGHT_ROSE, 300) gives 0xFFE52B7A, and an alpha of -5 gives 0x00E52B7A.
     */
    static int withAlpha(int color, int alpha) {
        int a = Math.max(0, Math.min(255, alpha));
        return Color.argb(a, Color.red(color), Color.green(color), Color.blue(color));
    }

    /**
     * Opaque single colours, one per style. The RGB must stay the same as the hex strings in
     * islandFallbackHighlightHex.
     */
    static int islandFallbackHighlightColor(boolean xiaoAi) {
        return xiaoAi ? 0xFFFFAE84 : 0xFFB4A4FF;
    }

    /**
     * Both shadow colours use alpha 0x66, which is 102 of 255, or about 40% opacity.
     */
    static int islandTextShadowColor(boolean xiaoAi) {
        return xiaoAi ? 0x66FF78A8 : 0x6664C8FF;
    }

    /**
     * Hex form of islandFallbackHighlightColor without its alpha byte; changing either method
     * means changing both.
     */
    static String islandFallbackHighlightHex(boolean xiaoAi) {
        return xiaoAi ? "#FFAE84" : "#B4A4FF";
    }
}
