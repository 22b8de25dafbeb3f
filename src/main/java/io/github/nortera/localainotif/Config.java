/*
 * Holds the preference keys, their defaults, app-process state keys, provider method names and
 * broadcast action strings that the app and hook code share, plus three helpers that coerce stored
 * values into an accepted set. Every action string and the provider authority are built from the
 * application ID, so they follow that ID in every build. The sanitize helpers let a reader take
 * any stored value and fall back to a default instead of failing.
 */
package io.github.nortera.localainotif;

/**
 * Shared keys, constants, and lightweight invariants used by the manifest, UI, and Xposed code.
 */
public final class Config {
    private Config() { }

    /** SharedPreferences file name. */
    public static final String PREFS_NAME = "localai_notif_prefs";
    /**
     * Content-provider authority derived from the application ID, for example "<application
     * id>.provider".
     */
    public static final String AUTHORITY = BuildConfig.APPLICATION_ID + ".provider";

    // SharedPreferences keys and persisted defaults.
    public static final String KEY_CLASSIFY_ENABLED = "classify_enabled";
    public static final String KEY_ALWAYS_LOAD_MODEL = "always_load_model";
    public static final String KEY_MODEL_PATH = "model_path";
    public static final String KEY_MIN_LENGTH = "min_length";
    public static final String KEY_NOTIFICATION_THRESHOLD = "notification_threshold";
    public static final String KEY_PRIORITY_ENABLED = "priority_enabled";
    public static final String KEY_ALL_APPS = "all_apps";
    public static final String KEY_SUMMARIZE_SCREEN_ON = "summarize_screen_on";
    public static final String KEY_GROUP_SUMMARY = "group_summary";
    public static final String KEY_RECAP_SCREEN_ON = "recap_screen_on";
    public static final String KEY_RECAP_MIN_LENGTH = "recap_min_length";
    public static final String KEY_GLOW_STYLE = "glow_style";
    public static final String KEY_WAIT_SECONDS = "wait_seconds";
    public static final String KEY_SHOW_IN_SYSTEM_SETTINGS = "show_in_system_settings";

    /**
     * Package-private, unlike the neighbouring keys; its default, DEFAULT_NOTIFICATION_RECAP, is
     * declared further down among the provider names.
     */
    static final String KEY_NOTIFICATION_RECAP = "notification_recap";

    public static final String KEY_DOWNLOAD_SOURCE = "download_source";
    public static final String KEY_WIFI_ONLY_DOWNLOAD = "wifi_only_download";
    public static final String KEY_PROMOTION_FILTER = "promotion_filter";
    public static final String KEY_REDUCE_ENABLED = "reduce_interruptions_enabled";
    public static final String KEY_REDUCE_FILTER_ICONS = "reduce_filter_icons";
    public static final String KEY_REDUCE_LOCK_SCREEN_ONLY = "reduce_lock_screen_only";
    public static final String KEY_REDUCE_NORMAL_SOUNDS = "reduce_normal_sounds";

    public static final boolean DEFAULT_CLASSIFY_ENABLED = true;
    public static final boolean DEFAULT_ALWAYS_LOAD_MODEL = false;
    public static final int DEFAULT_MIN_LENGTH = 15;
    public static final int DEFAULT_NOTIFICATION_THRESHOLD = 1;
    public static final boolean DEFAULT_PRIORITY_ENABLED = true;
    public static final boolean DEFAULT_ALL_APPS = true;
    public static final boolean DEFAULT_SUMMARIZE_SCREEN_ON = true;
    public static final boolean DEFAULT_GROUP_SUMMARY = true;
    public static final boolean DEFAULT_RECAP_SCREEN_ON = true;
    /**
     * The default, 80, is itself one of RECAP_MIN_LENGTH_OPTIONS, so the fallback in
     * sanitizeRecapMinLength is always a permitted value.
     */
    public static final int DEFAULT_RECAP_MIN_LENGTH = 80;
    /**
     * The complete set of accepted recap lengths; sanitizeRecapMinLength maps any other value to
     * DEFAULT_RECAP_MIN_LENGTH.
     */
    static final int[] RECAP_MIN_LENGTH_OPTIONS = {50, 80, 120, 200};
    /**
     * A separate literal with the same value as DOWNLOAD_SOURCE_MODELSCOPE; editing one does not
     * change the other.
     */
    public static final String DEFAULT_DOWNLOAD_SOURCE = "modelscope";
    public static final String DOWNLOAD_SOURCE_MODELSCOPE = "modelscope";
    public static final String DOWNLOAD_SOURCE_HUGGINGFACE = "huggingface";
    public static final String DOWNLOAD_SOURCE_HF_MIRROR = "hf_mirror";
    public static final boolean DEFAULT_WIFI_ONLY_DOWNLOAD = true;
    public static final boolean DEFAULT_PROMOTION_FILTER = false;
    public static final boolean DEFAULT_REDUCE_ENABLED = false;
    public static final boolean DEFAULT_REDUCE_FILTER_ICONS = false;
    public static final boolean DEFAULT_REDUCE_LOCK_SCREEN_ONLY = false;

    public static final String GLOW_STYLE_XIAOAI = "xiaoai"; // 默认样式
    public static final String GLOW_STYLE_NEBULA = "nebula"; // 备选样式

    /**
     * Matches the fallback in sanitizeGlowStyle and isXiaoAiGlow, so any unknown stored value and
     * the default both resolve to the same style.
     */
    public static final String DEFAULT_GLOW_STYLE = GLOW_STYLE_XIAOAI;

    /**
     * Absolute path inside the app's files directory for user 0, assembled from the application
     * ID, for example "/data/user/0/<id>/files/models/qwen3.5-0.8b-mnn".
     */
    public static final String DEFAULT_MODEL_PATH =
        "/data/user/0/" + BuildConfig.APPLICATION_ID
            + "/files/models/qwen3.5-0.8b-mnn";
    public static final int DEFAULT_WAIT_SECONDS = 0;
    public static final boolean DEFAULT_SHOW_IN_SYSTEM_SETTINGS = false;

    /** Intent extra used by the hidden system-settings launcher alias. */
    public static final String EXTRA_FROM_SYSTEM_SETTINGS = "localai_from_system_settings";

    /** Launcher alias of MainActivity. */
    public static final String LAUNCHER_ALIAS_CLASS = BuildConfig.APPLICATION_ID + ".MainActivityLauncher";

    // App-process state keys.
    static final String KEY_RESET_PRELOAD = "preload";
    static final String KEY_MODEL_READY = "model_ready";
    static final String KEY_ENGINE_LOADING = "engine_loading";
    static final String KEY_ENGINE_LOADED = "engine_loaded";
    static final String KEY_SYSTEM_HOOK_ACTIVE = "system_hook_active";
    static final String KEY_SYSTEM_HOOK_VERSION_CODE = "system_hook_version_code";
    static final String KEY_SYSTEM_HOOK_FRAMEWORK = "system_hook_framework";
    static final String KEY_INCLUDE_ITEM_SUMMARIES = "include_item_summaries";

    // Module version and provider method names.
    static final int MODULE_VERSION_CODE = 26;
    static final String MODULE_VERSION_NAME = "2.1.2";
    static final String METHOD_RESET_ENGINE = "reset_engine";
    static final String METHOD_SET_PRIORITY_ENABLED = "set_priority_enabled";
    static final String METHOD_SYNC_REDUCE_STATE = "sync_reduce_state";
    static final String METHOD_SET_CONFIG = "set_config";
    static final String METHOD_SET_MODEL_PATH = "set_model_path";
    static final String METHOD_REPORT_HOOK_ACTIVE = "report_hook_active";
    static final String ACTION_PROMOTION_SETTINGS = BuildConfig.APPLICATION_ID + ".PROMOTION_SETTINGS";
    static final String ACTION_ENGINE_STATE_CHANGED = BuildConfig.APPLICATION_ID + ".ENGINE_STATE_CHANGED";
    static final String ACTION_HOOK_STATE_CHANGED = BuildConfig.APPLICATION_ID + ".HOOK_STATE_CHANGED";
    static final boolean DEFAULT_NOTIFICATION_RECAP = false;

    public static final String ACTION_PING_SYSTEM_HOOK = BuildConfig.APPLICATION_ID + ".PING_SYSTEM_HOOK";

    public static final String ACTION_CONFIG_CHANGED = BuildConfig.APPLICATION_ID + ".CONFIG_CHANGED";

    public static final String ACTION_GLOW_STYLE_CHANGED = BuildConfig.APPLICATION_ID + ".GLOW_STYLE_CHANGED";

    /**
     * Only the exact, case-sensitive string "nebula" is kept. Null, empty or any other value
     * becomes "xiaoai", so "Nebula" yields "xiaoai".
     */
    static String sanitizeGlowStyle(String style) {
        return GLOW_STYLE_NEBULA.equals(style) ? GLOW_STYLE_NEBULA : GLOW_STYLE_XIAOAI;
    }

    /**
     * This is the negation of the nebula check, so it agrees with sanitizeGlowStyle for every
     * input, including null, which counts as xiaoai.
     */
    static boolean isXiaoAiGlow(String style) {
        return !GLOW_STYLE_NEBULA.equals(style);
    }

    /**
     * Runs a linear scan over the four allowed values and returns only an exact match. For
     * example, 120 returns 120, while 100, 0 or a negative value returns 80.
     */
    static int sanitizeRecapMinLength(int length) {
        for (int allowed : RECAP_MIN_LENGTH_OPTIONS) if (allowed == length) return allowed;
        return DEFAULT_RECAP_MIN_LENGTH;
    }

}
