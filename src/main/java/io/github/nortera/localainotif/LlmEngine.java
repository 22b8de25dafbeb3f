/*
 * Loads a model through native calls, trying an ordered list of backends until one returns a
 * nonzero handle, and generates text through that handle. create loads the two native libraries
 * once per process, reads backend_type from the model config and builds that fallback list.
 * generateJsonItems moves on to the next untried backend when generation throws or returns
 * nothing, closing the current handle first. mPtr is the shared state; generation and close are
 * synchronized on the instance, so a handle is never destroyed during generation.
 */
package io.github.nortera.localainotif;

import android.content.Context;
import android.system.ErrnoException;
import android.system.Os;
import android.util.Log;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;

import org.json.JSONObject;

/** Thin JNI wrapper around Alibaba/MNN LLM. */
public final class LlmEngine implements AutoCloseable {
    /**
     * Set under the class lock once both libraries load; a load failure leaves it false, so a
     * later create tries again.
     */
    private static volatile boolean sNativesLoaded;
    private final byte[] mConfigPath;
    private final File mCacheDir;
    private final String[] mBackends;
    /**
     * Index of the next untried backend; it only grows, so a failed backend is never tried again.
     */
    private int mNextBackend;
    /**
     * Native handle, where 0 means no model is loaded; volatile so isOpen can read it without the
     * lock.
     */
    private volatile long mPtr;

    private LlmEngine(byte[] configPath, String[] backends, File cacheDir) {
        mConfigPath = configPath;
        mBackends = backends;
        mCacheDir = cacheDir;
    }

    /** Returns null when the MNN library or model cannot be loaded. */
    public static LlmEngine create(String configPath) {
        // Without a context there is no hexagon preparation, no cache directory and no catalog
        // lookup.
        return create(null, configPath);
    }

    static LlmEngine create(Context context, String configPath) {
        File configFile = new File(configPath);
        // Stays empty if the config cannot be read, which selects the last branch: configured,
        // then cpu.
        String requested = "";
        synchronized (LlmEngine.class) {
            if (!sNativesLoaded) {
                try {
                    System.loadLibrary("MNN");
                    System.loadLibrary("localai_llm");
                } catch (UnsatisfiedLinkError e) {
                    Log.w("LocalAiNotif", "Cannot load MNN libraries", e);
                    return null;
                }
                sNativesLoaded = true;
            }
        }
        try {
            requested = new JSONObject(new String(
                    Files.readAllBytes(configFile.toPath()), StandardCharsets.UTF_8))
                    .optString("backend_type", "auto");
        } catch (Exception e) {
            Log.w("LocalAiNotif", "Cannot read model backend", e);
        }
        boolean bundledModel = context != null
                && ModelCatalog.findByPath(context, configFile.getParent()) != null;
        // Examples: auto with hexagon prepared gives hexagon, vulkan, cpu; opencl gives vulkan,
        // cpu; cpu on a catalog model is treated like auto, but on any other model stays cpu only;
        // an unknown value keeps the model's own setting first, then cpu.
        String[] backends = ("auto".equals(requested)
                || (bundledModel && "cpu".equals(requested)) || "hexagon".equals(requested))
                ? (context != null && prepareHexagon(context)
                        ? new String[]{"hexagon", "vulkan", "cpu"}
                        : new String[]{"vulkan", "cpu"})
                : ("vulkan".equals(requested) || "opencl".equals(requested))
                ? new String[]{"vulkan", "cpu"}
                : "cpu".equals(requested) ? new String[]{"cpu"}
                : new String[]{"configured", "cpu"};
        // Keyed by the hex hash of the absolute config path, so each model path gets its own
        // directory unless two hashes collide.
        File cache = context == null ? null : new File(context.getCacheDir(),
                "mnn/" + Integer.toHexString(configFile.getAbsolutePath().hashCode()));
        LlmEngine engine = new LlmEngine(utf8(configPath), backends, cache);
        return engine.loadNextBackend() ? engine : null;
    }

    private boolean loadNextBackend() {
        // Each pass uses up one entry even when it fails; on success the index already points past
        // the backend now in use.
        while (mNextBackend < mBackends.length) {
            String backend = mBackends[mNextBackend++];
            try {
                JSONObject config = new JSONObject();
                // Keep the backend from the model's own config for the "configured" entry.
                if (!"configured".equals(backend)) config.put("backend_type", backend);
                if ("hexagon".equals(backend) || "vulkan".equals(backend)) {
                    // Only these two backends get low precision and a single thread.
                    config.put("precision", "low").put("thread_num", 1);
                    if (mCacheDir != null) {
                        // Per-model, per-backend cache directory.
                        File cache = new File(mCacheDir, backend);
                        // If the directory cannot be made, tmp_path is left out and loading still
                        // goes ahead.
                        if (cache.isDirectory() || cache.mkdirs()) {
                            config.put("tmp_path", cache.getAbsolutePath());
                        }
                    }
                }
                mPtr = nativeCreate(mConfigPath, utf8(backend), utf8(config.toString()));
                if (mPtr != 0) {
                    Log.i("LocalAiNotif", "MNN backend=" + backend + ", model loaded");
                    return true;
                }
                Log.w("LocalAiNotif", "Cannot load MNN backend=" + backend);
            } catch (Exception | LinkageError | OutOfMemoryError e) {
                // OOM is recoverable here: fall through to the next acceleration backend.
                Log.w("LocalAiNotif", "Cannot load MNN backend=" + backend, e);
            }
        }
        return false;
    }

    /**
     * Static synchronized, so changes to the environment are serialized. Returns true only when
     * the helper library loads, the native arch is nonzero and the matching skeleton file exists
     * in the app's native library directory.
     */
    private static synchronized boolean prepareHexagon(Context context) {
        File nativeLibDir = new File(context.getApplicationInfo().nativeLibraryDir);
        try {
            System.loadLibrary("MNN_htpops");
            int arch = nativeHexagonArch();
            // Two uppercase hex digits, e.g. arch 10 gives libMNN_htpops_skelV0A.so.
            String skel = String.format(Locale.ROOT, "libMNN_htpops_skelV%02X.so", arch);
            if (arch == 0 || !new File(nativeLibDir, skel).isFile()) return false;
            // Prepend the app native library directory to the DSP search paths so the skeleton
            // can be found there by its ordinary name.
            for (String name : new String[]{"DSP_LIBRARY_PATH", "ADSP_LIBRARY_PATH"}) {
                String current = Os.getenv(name);
                String prefix = nativeLibDir.getAbsolutePath();
                // An unset or empty variable gets the prefix in front of a default list instead of
                // standing alone.
                String existing = current == null || current.isEmpty()
                        ? "/vendor/lib/rfsa/adsp;/system/lib/rfsa/adsp;/dsp" : current;
                // Skips when the prefix is already present, so repeated create calls do not stack
                // duplicates.
                if (!existing.startsWith(prefix + ";")) {
                    Os.setenv(name, prefix + ";" + existing, true);
                }
            }
            return true;
        } catch (ErrnoException | UnsatisfiedLinkError e) {
            Log.i("LocalAiNotif", "Hexagon unavailable: " + e.getMessage());
            return false;
        }
    }

    public boolean isOpen() {
        return mPtr != 0;
    }

    /** Generates a complete response. Returns an empty string rather than a token sentinel. */
    public synchronized String generate(String system, String user, int maxTokens) {
        return generateJsonItems(system, user, maxTokens, 0);
    }

    synchronized String generateJsonItems(String system, String user, int maxTokens, int keyMask) {
        // A closed engine returns an empty string without touching native code.
        if (mPtr == 0) return "";
        byte[] systemBytes = utf8(system), userBytes = utf8(user);
        while (true) {
            try {
                byte[] result = nativeGenerate(mPtr, systemBytes, userBytes, maxTokens, keyMask);
                // A null or empty result counts as a failure, just like an exception.
                if (result != null && result.length > 0) {
                    return new String(result, StandardCharsets.UTF_8);
                }
            } catch (Exception | LinkageError | OutOfMemoryError e) {
                Log.w("LocalAiNotif", "MNN generation failed", e);
            }
            // With no backends left it returns an empty string, and the current handle stays open.
            if (mNextBackend == mBackends.length) return "";
            Log.w("LocalAiNotif", "Generation failed on "
                    + mBackends[mNextBackend - 1] + ", retrying");
            // Releases the current handle before the next load; if all remaining backends fail,
            // mPtr stays 0 and later calls return empty at once.
            close();
            if (!loadNextBackend()) return "";
        }
    }

    @Override
    public synchronized void close() {
        if (mPtr != 0) {
            try {
                nativeDestroy(mPtr);
            } catch (Throwable ignored) {
                // Release cannot safely report failure, but locking prevents use-after-free.
            }
            // Zeroed even if destroy threw, so neither a second close nor generate passes the
            // released handle again.
            mPtr = 0;
        }
    }

    private static byte[] utf8(String s) {
        return (s == null ? "" : s).getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Cuts to maxChars UTF-16 units without splitting a surrogate pair; a negative limit gives an
     * empty string. Example: a, b and an emoji (4 units) with limit 3 gives end 3, where unit 2 is
     * high and unit 3 low, so end becomes 2 and the result is "ab".
     */
    static String clip(String value, int maxChars) {
        if (value.length() <= maxChars) return value;
        int end = Math.max(0, maxChars);
        if (end > 0 && Character.isHighSurrogate(value.charAt(end - 1))
                && Character.isLowSurrogate(value.charAt(end))) {
            end--;
        }
        return value.substring(0, end);
    }

    private static native long nativeCreate(byte[] configPath, byte[] forcedBackend, byte[] configJson);
    private static native int nativeHexagonArch();
    private static native byte[] nativeGenerate(long ptr, byte[] system, byte[] user, int maxTokens, int keyMask);
    private static native void nativeDestroy(long ptr);
}
