/*
 * Builds and drives the module's settings screen: one scrolling page of cards, each pairing an
 * animated preview with switch or navigation rows. A toggle changes the UI at once and is then
 * written through ContentResolver.call to the app's provider off the main thread. A reply with
 * status "0" is taken as the stored configuration and passed to applyConfigBundle; any other
 * outcome rolls the control back and shows a toast. Per-control busy flags and row clickability
 * mark saves in flight, and applyConfigBundle skips those controls so a refresh cannot undo a
 * pending change. Config is re-read on create, resume, engine broadcasts and finished downloads,
 * and between onStart and onStop the model row also follows ModelDownloadManager progress.
 */
package io.github.nortera.localainotif;

import android.app.Activity;
import android.app.StatusBarManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import io.github.nortera.localainotif.HyperSettingsUi.ChoiceItem;
import io.github.nortera.localainotif.HyperSettingsUi.NavRowParts;
import io.github.nortera.localainotif.HyperSettingsUi.PageShell;
import io.github.nortera.localainotif.HyperSettingsUi.Palette;
import io.github.nortera.localainotif.HyperSettingsUi.PriorityPreviewView;
import io.github.nortera.localainotif.HyperSettingsUi.PromotionPreviewView;
import io.github.nortera.localainotif.HyperSettingsUi.RecapPreviewView;
import io.github.nortera.localainotif.HyperSettingsUi.ReducePreviewView;
import io.github.nortera.localainotif.HyperSettingsUi.SummaryPreviewView;
import io.github.nortera.localainotif.HyperSettingsUi.SwitchRowParts;
import io.github.nortera.localainotif.ModelCatalog.ActiveSize;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * 端侧AI通知总结 设置页（HyperOS 风格）。
 */
public final class MainActivity extends Activity implements ModelDownloadManager.Listener {
    /**
     * Bundle keys for onSaveInstanceState; the restored values only seed the first render until
     * the provider's get_config reply replaces them.
     */
    private static final String STATE_PRIORITY_ENABLED = "state_priority_enabled";
    private static final String STATE_GROUP_SUMMARY = "state_group_summary";
    private static final String STATE_RECAP_SCREEN_ON = "state_recap_screen_on";
    private static final String STATE_RECAP_MIN_LENGTH = "state_recap_min_length";
    private static final String STATE_GLOW_STYLE = "state_glow_style";
    private static final String STATE_REDUCE_ENABLED = "state_reduce_enabled";
    private static final String STATE_REDUCE_LOCK_ONLY = "state_reduce_lock_only";
    private static final String STATE_ALWAYS_LOAD_MODEL = "state_always_load_model";
    /**
     * Content URI used by every get_config, set_config and set_priority_enabled call in this
     * class, so all settings here are read and written through this provider.
     */
    private static final Uri PROVIDER = Uri.parse("content://" + Config.AUTHORITY);
    /** 开关等 IPC 串行执行，避免阻塞主线程。 */
    private static final Executor OPTION_IO = Executors.newSingleThreadExecutor();

    /**
     * Page skeleton from buildPageShell; its content holds every card, its scrollView is moved by
     * showRequestedSection, and its root becomes the activity's content view.
     */
    private PageShell mPage;
    private Palette mPalette;
    /**
     * Row handles are assigned while the page is built in buildContentView, buildRecapCard and
     * buildPromotionCard; most later uses check them for null before touching them.
     */
    private SwitchRowParts mPriorityRow;
    private SwitchRowParts mSummaryRow;
    private NavRowParts mSummaryAdvancedRow;
    private SwitchRowParts mRecapRow;
    private NavRowParts mRecapMinLengthRow;
    private SwitchRowParts mReduceRow;
    private SwitchRowParts mReduceLockOnlyRow;
    private SwitchRowParts mAlwaysLoadRow;
    private NavRowParts mModelRow;
    private NavRowParts mGlowStyleRow;
    private SwitchRowParts mRecapScreenOnRow;
    private SwitchRowParts mReduceIconsRow;
    private SwitchRowParts mReduceSoundsRow;
    private NavRowParts mReduceTileRow;
    private SummaryPreviewView mSummaryPreview;
    private RecapPreviewView mRecapPreview;
    private PriorityPreviewView mPriorityPreview;
    private ReducePreviewView mReducePreview;
    private PromotionPreviewView mPromotionPreview;
    private SwitchRowParts mPromotionRow;
    /**
     * Title view of the noise-filter section, kept only as the scroll target for the
     * PROMOTION_SETTINGS entry.
     */
    private View mPromotionHeading;
    /** 是否正在等待开关保存（防止重复点击 + 回调前禁用）。 */
    private boolean mPriorityBusy;
    /**
     * Each busy flag below belongs to one control: it is set before that control's save is sent,
     * cleared on the UI thread when the reply is handled, and checked both by the click handler
     * and by applyConfigBundle.
     */
    private boolean mSummaryBusy;
    private boolean mRecapBusy;
    private boolean mRecapMinLengthBusy;
    /**
     * Threshold currently shown on the recap row; kept in a field so a failed save can restore the
     * old value and so it can be written to saved state.
     */
    private int mRecapMinLength = Config.DEFAULT_RECAP_MIN_LENGTH;
    /**
     * Current glow style id; the ids used in this class are "xiaoai" and "nebula", and every
     * change also goes to GlowStyle.setCurrent and to all previews.
     */
    private String mGlowStyle = "xiaoai";
    private boolean mGlowStyleBusy;
    private boolean mReduceBusy;
    private boolean mAlwaysLoadBusy;
    /**
     * Runtime model size parsed from the last get_config reply; renderModelEntry shows its byte
     * count only when its path equals the configured model path.
     */
    private ActiveSize mActiveSize;
    private ModelDownloadManager mDownloadManager;
    /**
     * Last successful provider reply; the subtitle renderers and renderModelEntry read
     * model_ready, engine_loaded, engine_loading and model_path from it, and treat null as all
     * false.
     */
    private Bundle mLastConfig;
    /**
     * Registration flags keep onStart from registering a receiver twice and onStop from
     * unregistering one that is not registered, which Android rejects with an exception.
     */
    private boolean mEngineReceiverRegistered;
    private boolean mReduceReceiverRegistered;

    /**
     * An engine-state broadcast carries nothing read here; it only triggers a full config re-read
     * so load state comes from the provider.
     */
    private final BroadcastReceiver mEngineStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (isFinishing() || isDestroyed()) return;
            refreshConfigFromProvider();
        }
    };

    /**
     * Applies the reduce state carried in the broadcast extras directly, without a provider round
     * trip; a missing extra reads as false.
     */
    private final BroadcastReceiver mReduceStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (isFinishing() || isDestroyed()) return;
            boolean active = intent.getBooleanExtra("active", false);
            boolean lockOnly = intent.getBooleanExtra("lock_screen_only", false);
            // The main switch is left alone while its save is pending so the just-tapped value is
            // not overwritten; the lock-only switch uses row clickability, the marker
            // saveSwitchOption clears, for the same purpose.
            if (!mReduceBusy) setReduceVisual(active, true);
            if (mReduceLockOnlyRow != null && mReduceLockOnlyRow.row.isClickable()) {
                mReduceLockOnlyRow.toggle.setChecked(lockOnly, true);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Theme work is done before super.onCreate, and the returned dark flag picks the palette
        // that every view built below uses.
        boolean dark = HyperSettingsUi.applyTheme(this);
        super.onCreate(savedInstanceState);
        mPalette = Palette.of(dark);
        HyperSettingsUi.configureEdgeToEdge(this, mPalette);
        // Without saved state the switches start from fixed guesses (priority, summary and
        // screen-on recap on, the rest off); the asynchronous refreshConfigFromProvider at the end
        // replaces them with stored values.
        boolean promotionEnabled = savedInstanceState != null
                && savedInstanceState.getBoolean("promotion_filter", false);
        mDownloadManager = ModelDownloadManager.getInstance(this);
        boolean priorityEnabled = savedInstanceState == null
                || savedInstanceState.getBoolean(STATE_PRIORITY_ENABLED, true);
        boolean groupSummary = savedInstanceState == null
                || savedInstanceState.getBoolean(STATE_GROUP_SUMMARY, true);
        boolean reduceEnabled = savedInstanceState != null
                && savedInstanceState.getBoolean(STATE_REDUCE_ENABLED, false);
        boolean reduceLockScreenOnly = savedInstanceState != null
                && savedInstanceState.getBoolean(STATE_REDUCE_LOCK_ONLY, false);
        boolean alwaysLoadModel = savedInstanceState != null
                && savedInstanceState.getBoolean(STATE_ALWAYS_LOAD_MODEL, false);
        boolean recapEnabled = savedInstanceState != null
                && savedInstanceState.getBoolean("notification_recap", false);
        boolean recapScreenOn = savedInstanceState == null
                || savedInstanceState.getBoolean(STATE_RECAP_SCREEN_ON, true);
        // A restored threshold passes through Config.sanitizeRecapMinLength before use; a fresh
        // start uses Config.DEFAULT_RECAP_MIN_LENGTH.
        mRecapMinLength = savedInstanceState != null
                ? Config.sanitizeRecapMinLength(
                savedInstanceState.getInt(STATE_RECAP_MIN_LENGTH, Config.DEFAULT_RECAP_MIN_LENGTH))
                : Config.DEFAULT_RECAP_MIN_LENGTH;
        mGlowStyle = savedInstanceState != null
                ? Config.sanitizeGlowStyle(savedInstanceState.getString(
                STATE_GLOW_STYLE, "xiaoai"))
                : "xiaoai";
        GlowStyle.setCurrent(mGlowStyle);
        // The filter-icons and normal-sounds flags use getBoolean without a default, so a missing
        // key or a fresh start gives false.
        setContentView(buildContentView(priorityEnabled, groupSummary,
                recapEnabled, recapScreenOn,
                reduceEnabled, reduceLockScreenOnly,
                savedInstanceState != null
                        && savedInstanceState.getBoolean("reduce_filter_icons"),
                savedInstanceState != null
                        && savedInstanceState.getBoolean("reduce_normal_sounds"),
                alwaysLoadModel, promotionEnabled));
        // Scrolling to a section needs mPromotionHeading, which exists only after setContentView
        // has built the page.
        showRequestedSection(getIntent());
        refreshConfigFromProvider();
    }

    /**
     * setIntent keeps getIntent in step with the newest launch; the page is only scrolled, not
     * rebuilt, so the fromSystemSettings choice made at creation stays.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        showRequestedSection(intent);
    }

    /**
     * Scrolls the noise-filter heading near the top when launched with the PROMOTION_SETTINGS
     * action; null intents and other actions are ignored.
     */
    private void showRequestedSection(Intent intent) {
        if (intent == null
                || !"io.github.nortera.localainotif.PROMOTION_SETTINGS".equals(intent.getAction())) {
            return;
        }
        // A top above 0 means the heading is already laid out. The scroll is posted to the UI
        // thread's queue; for a heading top of 900 it scrolls to 900 - dp(72), and Math.max stops
        // a top smaller than dp(72) from giving a negative offset.
        if (mPromotionHeading.getTop() > 0) {
            mPage.scrollView.post(() -> mPage.scrollView.scrollTo(
                    0, Math.max(0, mPromotionHeading.getTop() - dp(72))));
            return;
        }
        // Not laid out yet: wait for the first layout that gives a positive top, then remove the
        // listener so later relayouts do not scroll the page again.
        mPromotionHeading.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View view, int left, int top, int right, int bottom,
                                       int oldLeft, int oldTop, int oldRight, int oldBottom) {
                if (top <= 0) return;
                view.removeOnLayoutChangeListener(this);
                mPage.scrollView.post(() -> mPage.scrollView.scrollTo(
                        0, Math.max(0, top - dp(72))));
            }
        });
    }

    /**
     * Listener and receivers are attached here and detached in onStop, so progress and broadcasts
     * are handled only while the screen is visible; renderModelEntry catches up on progress missed
     * while stopped.
     */
    @Override
    protected void onStart() {
        super.onStart();
        mDownloadManager.addListener(this);
        if (!mEngineReceiverRegistered) {
            // Engine broadcasts are accepted only from this app (RECEIVER_NOT_EXPORTED), while the
            // reduce receiver is registered exported so other processes can deliver its state.
            registerReceiver(mEngineStateReceiver,
                    new IntentFilter("io.github.nortera.localainotif.ENGINE_STATE_CHANGED"),
                    Context.RECEIVER_NOT_EXPORTED);
            mEngineReceiverRegistered = true;
        }
        if (!mReduceReceiverRegistered) {
            registerReceiver(mReduceStateReceiver,
                    new IntentFilter("io.github.nortera.localainotif.REDUCE_STATE_CHANGED"),
                    Context.RECEIVER_EXPORTED);
            mReduceReceiverRegistered = true;
        }
        renderModelEntry();
    }

    /**
     * Re-reads config every time the screen comes back to the front, picking up changes made while
     * another screen was showing.
     */
    @Override
    protected void onResume() {
        super.onResume();
        refreshConfigFromProvider();
    }

    @Override
    protected void onStop() {
        if (mEngineReceiverRegistered) {
            unregisterReceiver(mEngineStateReceiver);
            mEngineReceiverRegistered = false;
        }
        if (mReduceReceiverRegistered) {
            unregisterReceiver(mReduceStateReceiver);
            mReduceReceiverRegistered = false;
        }
        // The download listener is removed only after both receivers are unregistered, undoing
        // onStart's work before super.onStop.
        mDownloadManager.removeListener(this);
        super.onStop();
    }

    /**
     * Saves what the switches currently show, including optimistic values of saves still in
     * flight; the glow style and threshold come from their cached fields, not from views.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("promotion_filter", mPromotionRow.toggle.isChecked());
        if (mPriorityRow != null) {
            outState.putBoolean(STATE_PRIORITY_ENABLED, mPriorityRow.toggle.isChecked());
        }
        if (mSummaryRow != null) {
            outState.putBoolean(STATE_GROUP_SUMMARY, mSummaryRow.toggle.isChecked());
        }
        if (mRecapRow != null) {
            outState.putBoolean("notification_recap", mRecapRow.toggle.isChecked());
        }
        if (mRecapScreenOnRow != null) {
            outState.putBoolean(STATE_RECAP_SCREEN_ON, mRecapScreenOnRow.toggle.isChecked());
        }
        outState.putInt(STATE_RECAP_MIN_LENGTH, mRecapMinLength);
        if (mReduceRow != null) {
            outState.putBoolean(STATE_REDUCE_ENABLED, mReduceRow.toggle.isChecked());
        }
        if (mReduceLockOnlyRow != null) {
            outState.putBoolean(STATE_REDUCE_LOCK_ONLY, mReduceLockOnlyRow.toggle.isChecked());
        }
        if (mAlwaysLoadRow != null) {
            outState.putBoolean(STATE_ALWAYS_LOAD_MODEL, mAlwaysLoadRow.toggle.isChecked());
        }
        outState.putBoolean("reduce_filter_icons",
                mReduceIconsRow.toggle.isChecked());
        outState.putBoolean("reduce_normal_sounds",
                mReduceSoundsRow.toggle.isChecked());
        outState.putString(STATE_GLOW_STYLE, mGlowStyle);
    }

    /**
     * ModelDownloadManager listener callback. When no download is active any more, the config is
     * re-read because model_ready and model_path may now differ.
     */
    @Override
    public void onDownloadStateChanged() {
        if (isFinishing() || isDestroyed()) return;
        renderModelEntry();
        if (mDownloadManager.getActiveSnapshot() == null) refreshConfigFromProvider();
    }

    /**
     * Builds the whole page from top to bottom (AI summary, AI recap, priority, noise filter,
     * reduce interruptions, local model, other, footer) and wires each row's click handler as it
     * goes. The arguments are only initial switch states; the row and preview fields assigned here
     * are what the setters and applyConfigBundle later update.
     */
    private View buildContentView(boolean priorityEnabled, boolean groupSummary,
                                  boolean recapEnabled, boolean recapScreenOn,
                                  boolean reduceEnabled, boolean reduceLockOnly,
                                  boolean reduceFilterIcons, boolean reduceAllowNormalSounds,
                                  boolean alwaysLoadModel, boolean promotionEnabled) {
        // 从系统设置或噪音过滤设置入口打开
        boolean fromSystemSettings =
                getIntent().getBooleanExtra("localai_from_system_settings", false)
                        || "io.github.nortera.localainotif.PROMOTION_SETTINGS".equals(getIntent().getAction());
        // fromSystemSettings, set by the launch extra or by the PROMOTION_SETTINGS action, is
        // handed to the page shell, which alone decides how it changes the page.
        mPage = HyperSettingsUi.buildPageShell(this, mPalette, resolveAppTitle(), fromSystemSettings);
        LinearLayout content = mPage.content;

        content.addView(HyperSettingsUi.createSmallTitle(this, mPalette, "AI 摘要", 2));
        LinearLayout summaryCard = HyperSettingsUi.createGroupCard(this, mPalette, 0);
        // Each feature card stacks a preview hero (16dp padding, 4dp at the bottom) above its
        // rows; the preview is set without animation to match the initial switch state.
        FrameLayout summaryHero = new FrameLayout(this);
        summaryHero.setPadding(dp(16), dp(16), dp(16), dp(4));
        mSummaryPreview = new SummaryPreviewView(this, mPalette);
        mSummaryPreview.setSummaryEnabled(groupSummary, false);
        summaryHero.addView(mSummaryPreview, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        summaryCard.addView(summaryHero, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        mSummaryRow = HyperSettingsUi.createSwitchRow(this, mPalette, "AI 摘要",
                "将同一应用的多条折叠通知汇总为简明摘要。", groupSummary, false, false);
        // Click pattern shared by the main switches: ignore taps while busy, flip the switch and
        // preview at once, then persist. The save reverts the visual if the provider does not
        // confirm.
        mSummaryRow.row.setOnClickListener(v -> {
            if (mSummaryBusy) return;
            boolean next = !mSummaryRow.toggle.isChecked();
            v.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK);
            setSummaryVisual(next, true);
            saveSummaryEnabled(next);
        });
        summaryCard.addView(mSummaryRow.row);
        summaryCard.addView(HyperSettingsUi.createInsetDivider(this, mPalette));
        // This subtitle is a placeholder until renderSummaryAdvancedSubtitle writes the stored
        // trigger settings from a config reply.
        mSummaryAdvancedRow = HyperSettingsUi.createNavRow(this, mPalette, "摘要触发设置",
                "亮屏时生效，超过 15 字", null, false, false, true);
        mSummaryAdvancedRow.row.setOnClickListener(v -> startActivity(
                new Intent(this, SummarySettingsActivity.class)));
        summaryCard.addView(mSummaryAdvancedRow.row);
        content.addView(summaryCard);

        content.addView(HyperSettingsUi.createSmallTitle(this, mPalette, "AI 概括", 20));
        content.addView(buildRecapCard(recapEnabled, recapScreenOn));

        content.addView(HyperSettingsUi.createSmallTitle(this, mPalette, "重要通知", 20));
        LinearLayout priorityCard = HyperSettingsUi.createGroupCard(this, mPalette, 0);
        FrameLayout priorityHero = new FrameLayout(this);
        priorityHero.setPadding(dp(16), dp(16), dp(16), dp(4));
        mPriorityPreview = new PriorityPreviewView(this, mPalette);
        mPriorityPreview.setPriorityEnabled(priorityEnabled, false);
        priorityHero.addView(mPriorityPreview, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        priorityCard.addView(priorityHero, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        mPriorityRow = HyperSettingsUi.createSwitchRow(this, mPalette, "重要通知",
                "在锁屏和通知中心置顶显示重要通知。",
                priorityEnabled, false, true);
        mPriorityRow.row.setOnClickListener(v -> {
            if (mPriorityBusy) return;
            boolean next = !mPriorityRow.toggle.isChecked();
            v.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK);
            setPriorityVisual(next, true);
            savePriorityEnabled(next);
        });
        priorityCard.addView(mPriorityRow.row);
        content.addView(priorityCard);

        // The heading view is kept as the scroll target for showRequestedSection.
        content.addView(mPromotionHeading =
                HyperSettingsUi.createSmallTitle(this, mPalette, "噪音过滤", 20));
        content.addView(buildPromotionCard(promotionEnabled));

        content.addView(HyperSettingsUi.createSmallTitle(this, mPalette, "减少干扰", 20));
        LinearLayout reduceCard = HyperSettingsUi.createGroupCard(this, mPalette, 0);
        FrameLayout reduceHero = new FrameLayout(this);
        reduceHero.setPadding(dp(16), dp(16), dp(16), dp(4));
        mReducePreview = new ReducePreviewView(this, mPalette);
        mReducePreview.setReduceEnabled(reduceEnabled, false);
        reduceHero.addView(mReducePreview, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        reduceCard.addView(reduceHero, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        mReduceRow = HyperSettingsUi.createSwitchRow(this, mPalette, "减少干扰",
                "开启系统勿扰，由 AI 放行重要通知。", reduceEnabled, false, false);
        mReduceRow.row.setOnClickListener(v -> {
            if (mReduceBusy) return;
            boolean next = !mReduceRow.toggle.isChecked();
            v.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK);
            setReduceVisual(next, true);
            saveReduceEnabled(next);
        });
        reduceCard.addView(mReduceRow.row);
        reduceCard.addView(HyperSettingsUi.createInsetDivider(this, mPalette));
        mReduceLockOnlyRow = HyperSettingsUi.createSwitchRow(this, mPalette, "仅锁屏时生效",
                "亮屏解锁使用手机时保持正常提醒，息屏或锁屏时拦截打扰。",
                reduceLockOnly, false, false);
        // Secondary switches have no busy flag: they flip at once, and saveSwitchOption makes the
        // row unclickable until the reply, which also tells applyConfigBundle and the reduce
        // receiver to leave the switch alone.
        mReduceLockOnlyRow.row.setOnClickListener(v -> {
            boolean next = !mReduceLockOnlyRow.toggle.isChecked();
            v.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK);
            mReduceLockOnlyRow.toggle.setChecked(next, true);
            saveSwitchOption("reduce_lock_screen_only", next, mReduceLockOnlyRow);
        });
        reduceCard.addView(mReduceLockOnlyRow.row);
        reduceCard.addView(HyperSettingsUi.createInsetDivider(this, mPalette));
        mReduceIconsRow = HyperSettingsUi.createSwitchRow(this, mPalette, "仅显示已放行通知的图标",
                "隐藏未放行的通知图标。模式图标在解锁时移到左侧首位，锁屏时显示在右侧。",
                reduceFilterIcons, false, false);
        mReduceIconsRow.row.setOnClickListener(v -> {
            boolean next = !mReduceIconsRow.toggle.isChecked();
            v.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK);
            mReduceIconsRow.toggle.setChecked(next, true);
            saveSwitchOption("reduce_filter_icons", next, mReduceIconsRow);
        });
        reduceCard.addView(mReduceIconsRow.row);
        reduceCard.addView(HyperSettingsUi.createInsetDivider(this, mPalette));
        mReduceSoundsRow = HyperSettingsUi.createSwitchRow(this, mPalette,
                "保留应用内声音和系统音效",
                "音乐、游戏和触摸音效按原设置播放。普通通知静音，重要通知放行后可响铃。",
                reduceAllowNormalSounds, false, false);
        mReduceSoundsRow.row.setOnClickListener(v -> {
            boolean next = !mReduceSoundsRow.toggle.isChecked();
            v.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK);
            mReduceSoundsRow.toggle.setChecked(next, true);
            saveSwitchOption("reduce_normal_sounds", next, mReduceSoundsRow);
        });
        reduceCard.addView(mReduceSoundsRow.row);
        reduceCard.addView(HyperSettingsUi.createInsetDivider(this, mPalette));
        mReduceTileRow = HyperSettingsUi.createNavRow(this, mPalette, "添加到控制中心",
                "在下拉控制中心快速切换，与系统勿扰互斥。", "添加", false, false, true);
        // Asks the system to add the quick-settings tile; the outcome is reported only as a toast.
        mReduceTileRow.row.setOnClickListener(v -> requestAddReduceTile());
        reduceCard.addView(mReduceTileRow.row);
        content.addView(reduceCard);

        content.addView(HyperSettingsUi.createSmallTitle(this, mPalette, "本地模型", 20));
        LinearLayout modelCard = HyperSettingsUi.createGroupCard(this, mPalette, 0);
        // Starts as a checking placeholder; renderModelEntry in onStart and after each config read
        // replaces the value, the dot colour and the summary.
        mModelRow = HyperSettingsUi.createNavRow(this, mPalette, "端侧模型",
                "正在检测本地模型状态…", "检查中", true, true, false);
        mModelRow.row.setOnClickListener(v -> startActivity(new Intent(this, ModelDownloadActivity.class)));
        modelCard.addView(mModelRow.row);
        modelCard.addView(HyperSettingsUi.createInsetDivider(this, mPalette));
        // This subtitle is rewritten by renderAlwaysLoadSubtitle whenever the switch or engine
        // state changes.
        mAlwaysLoadRow = HyperSettingsUi.createSwitchRow(this, mPalette, "始终加载 AI 模型",
                "关闭时按需加载，空闲 3 分钟无推理后自动释放内存。",
                alwaysLoadModel, false, true);
        mAlwaysLoadRow.row.setOnClickListener(v -> {
            if (mAlwaysLoadBusy) return;
            boolean next = !mAlwaysLoadRow.toggle.isChecked();
            v.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK);
            setAlwaysLoadVisual(next, true);
            saveAlwaysLoadModel(next);
        });
        modelCard.addView(mAlwaysLoadRow.row);
        content.addView(modelCard);

        content.addView(HyperSettingsUi.createSmallTitle(this, mPalette, "其他", 20));
        LinearLayout otherCard = HyperSettingsUi.createGroupCard(this, mPalette, 0);
        // The value shows the label for the style restored in onCreate; setGlowStyleVisual keeps
        // it current afterwards.
        mGlowStyleRow = HyperSettingsUi.createNavRow(this, mPalette, "光效风格", null,
                GlowStyle.displayLabel(mGlowStyle), false, true, false);
        mGlowStyleRow.row.setOnClickListener(v -> showGlowStyleDialog());
        otherCard.addView(mGlowStyleRow.row);
        otherCard.addView(HyperSettingsUi.createInsetDivider(this, mPalette));
        // The about row's value is the version string from resolveVersionDisplay.
        NavRowParts about = HyperSettingsUi.createNavRow(this, mPalette, "关于",
                null, resolveVersionDisplay(), false, false, true);
        about.row.setOnClickListener(v -> startActivity(new Intent(this, AboutActivity.class)));
        otherCard.addView(about.row);
        content.addView(otherCard);

        content.addView(HyperSettingsUi.createFooter(this, mPalette,
                "请在 LSPosed 中启用本模块并重启设备。所有通知识别与摘要均在本地完成，不上传任何数据。"));
        // These two run last because they touch the trigger row and all five previews, which exist
        // only once the whole page is built; the glow style is applied without animation.
        applySummaryDependentAlpha(groupSummary);
        setGlowStyleVisual(mGlowStyle, false);
        return mPage.root;
    }

    /**
     * Recap card: main switch with preview, screen-on switch and threshold row. mRecapMinLength
     * must already be restored, since the row's value is formatted from it.
     */
    private LinearLayout buildRecapCard(boolean recapEnabled, boolean recapScreenOn) {
        LinearLayout recapCard = HyperSettingsUi.createGroupCard(this, mPalette, 0);
        FrameLayout recapHero = new FrameLayout(this);
        recapHero.setPadding(dp(16), dp(16), dp(16), dp(4));
        mRecapPreview = new RecapPreviewView(this, mPalette);
        mRecapPreview.setRecapEnabled(recapEnabled, false);
        recapHero.addView(mRecapPreview, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        recapCard.addView(recapHero, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        mRecapRow = HyperSettingsUi.createSwitchRow(this, mPalette, "AI 概括",
                "自动提炼单条长通知要点，展开后可查看完整原文。", recapEnabled, false, false);
        mRecapRow.row.setOnClickListener(v -> {
            if (mRecapBusy) return;
            boolean next = !mRecapRow.toggle.isChecked();
            v.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK);
            setRecapVisual(next, true);
            saveRecapEnabled(next);
        });
        recapCard.addView(mRecapRow.row);
        recapCard.addView(HyperSettingsUi.createInsetDivider(this, mPalette));
        mRecapScreenOnRow = HyperSettingsUi.createSwitchRow(this, mPalette, "亮屏时概括",
                "关闭后仅在息屏时生成新概括，亮屏期间保持原文。",
                recapScreenOn, false, false);
        mRecapScreenOnRow.row.setOnClickListener(v -> {
            // Explicit clickability check so taps are dropped while saveSwitchOption has this row
            // locked.
            if (!mRecapScreenOnRow.row.isClickable()) return;
            boolean next = !mRecapScreenOnRow.toggle.isChecked();
            v.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK);
            mRecapScreenOnRow.toggle.setChecked(next, true);
            saveSwitchOption("recap_screen_on", next, mRecapScreenOnRow);
        });
        recapCard.addView(mRecapScreenOnRow.row);
        recapCard.addView(HyperSettingsUi.createInsetDivider(this, mPalette));
        mRecapMinLengthRow = HyperSettingsUi.createNavRow(this, mPalette, "触发字数门槛",
                "正文超过此字数时自动概括，英文按约 2 字母折 1 字。",
                formatRecapMinLength(mRecapMinLength), false, false, true);
        mRecapMinLengthRow.row.setOnClickListener(v -> showRecapMinLengthDialog());
        recapCard.addView(mRecapMinLengthRow.row);
        return recapCard;
    }

    /**
     * Noise-filter card with a single switch; unlike other secondary switches it also drives
     * mPromotionPreview, so saveSwitchOption handles this row separately.
     */
    private LinearLayout buildPromotionCard(boolean promotionEnabled) {
        LinearLayout promotionCard = HyperSettingsUi.createGroupCard(this, mPalette, 0);
        FrameLayout promotionHero = new FrameLayout(this);
        promotionHero.setPadding(dp(16), dp(16), dp(16), dp(4));
        mPromotionPreview = new PromotionPreviewView(this, mPalette);
        mPromotionPreview.setPromotionEnabled(promotionEnabled, false);
        promotionHero.addView(mPromotionPreview, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        promotionCard.addView(promotionHero, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        mPromotionRow = HyperSettingsUi.createSwitchRow(this, mPalette, "噪音过滤",
                "将识别出的广告收进「推广通知」，锁屏时隐藏。",
                promotionEnabled, false, true);
        mPromotionRow.row.setOnClickListener(v -> {
            if (!mPromotionRow.row.isClickable()) return;
            boolean next = !mPromotionRow.toggle.isChecked();
            v.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK);
            setPromotionVisual(next, true);
            saveSwitchOption("promotion_filter", next, mPromotionRow);
        });
        promotionCard.addView(mPromotionRow.row);
        return promotionCard;
    }

    /**
     * Null-safe setter that keeps the promotion switch and preview in step; saveSwitchOption and
     * applyConfigBundle use it for this row.
     */
    private void setPromotionVisual(boolean enabled, boolean animate) {
        if (mPromotionRow != null) mPromotionRow.toggle.setChecked(enabled, animate);
        if (mPromotionPreview != null) {
            mPromotionPreview.setPromotionEnabled(enabled, animate);
        }
    }

    /**
     * Besides the switch and preview, this also dims or restores the trigger-settings row so its
     * look follows the summary switch.
     */
    private void setSummaryVisual(boolean enabled, boolean animate) {
        if (mSummaryRow != null) mSummaryRow.toggle.setChecked(enabled, animate);
        if (mSummaryPreview != null) {
            mSummaryPreview.setSummaryEnabled(enabled, animate);
        }
        applySummaryDependentAlpha(enabled);
    }

    private void setRecapVisual(boolean enabled, boolean animate) {
        if (mRecapRow != null) mRecapRow.toggle.setChecked(enabled, animate);
        if (mRecapPreview != null) {
            mRecapPreview.setRecapEnabled(enabled, animate);
        }
    }

    /**
     * Opens the threshold picker; the choice is shown at once and saved with the old value kept
     * for rollback. Choice index i maps to Config.RECAP_MIN_LENGTH_OPTIONS[i], so the four labels
     * must stay in the same order as that array.
     */
    private void showRecapMinLengthDialog() {
        if (mRecapMinLengthBusy) return;
        // Index 1 is preselected when the current value matches no option; otherwise the first
        // matching index wins.
        int selectedIndex = 1;
        for (int i = 0; i < Config.RECAP_MIN_LENGTH_OPTIONS.length; i++) {
            if (Config.RECAP_MIN_LENGTH_OPTIONS[i] == mRecapMinLength) {
                selectedIndex = i;
                break;
            }
        }
        List<ChoiceItem> options = Arrays.asList(
                new ChoiceItem("50 字", "约 50 个汉字或 100 个英文字母，覆盖较短段落"),
                new ChoiceItem("80 字（默认）", "约 80 个汉字或 160 个英文字母，兼顾阅读与精简"),
                new ChoiceItem("120 字", "约 120 个汉字或 240 个英文字母，仅概括明显长消息"),
                new ChoiceItem("200 字", "约 200 个汉字或 400 个英文字母，仅概括超长通知"));
        HyperSettingsUi.showChoiceDialog(this, mPalette, "触发字数门槛", options, selectedIndex, which -> {
            // Out-of-range indices and re-picking the current value return early, so no provider
            // write is made for them.
            if (which < 0 || which >= Config.RECAP_MIN_LENGTH_OPTIONS.length) return;
            int next = Config.RECAP_MIN_LENGTH_OPTIONS[which];
            if (next == mRecapMinLength) return;
            int previous = mRecapMinLength;
            setRecapMinLengthVisual(next);
            saveRecapMinLength(next, previous);
        });
    }

    /**
     * Stores the value after Config.sanitizeRecapMinLength and shows it, forcing the row's value
     * view visible.
     */
    private void setRecapMinLengthVisual(int minLength) {
        mRecapMinLength = Config.sanitizeRecapMinLength(minLength);
        if (mRecapMinLengthRow != null) {
            mRecapMinLengthRow.value.setText(formatRecapMinLength(mRecapMinLength));
            mRecapMinLengthRow.value.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Label for the threshold row: the value after Config.sanitizeRecapMinLength plus the " 字"
     * suffix, e.g. "80 字" for a value the sanitizer keeps as 80.
     */
    private static String formatRecapMinLength(int minLength) {
        return Config.sanitizeRecapMinLength(minLength) + " 字";
    }

    private void setPriorityVisual(boolean enabled, boolean animate) {
        if (mPriorityRow != null) mPriorityRow.toggle.setChecked(enabled, animate);
        if (mPriorityPreview != null) {
            mPriorityPreview.setPriorityEnabled(enabled, animate);
        }
    }

    /**
     * Every change of the reduce visual also rewrites its subtitle, which depends on model_ready
     * in mLastConfig.
     */
    private void setReduceVisual(boolean enabled, boolean animate) {
        if (mReduceRow != null) mReduceRow.toggle.setChecked(enabled, animate);
        if (mReducePreview != null) mReducePreview.setReduceEnabled(enabled, animate);
        renderReduceSubtitle();
    }

    /**
     * Picks the subtitle by model_ready: a ready model gets the AI-pass-through text, anything
     * else the plain do-not-disturb text. Before any config arrives mLastConfig is null and the
     * not-ready text is used.
     */
    private void renderReduceSubtitle() {
        if (mReduceRow == null) return;
        boolean modelReady = mLastConfig != null && mLastConfig.getBoolean("model_ready");
        if (modelReady) {
            mReduceRow.summary.setText("开启系统勿扰，由 AI 放行重要通知。");
        } else {
            mReduceRow.summary.setText("使用系统勿扰规则。下载模型后可智能放行重要通知。");
        }
    }

    /**
     * Asks StatusBarManager to add the reduce-interruptions tile; if the service is missing or the
     * request throws a RuntimeException, a toast tells the user to add it by hand in the
     * control-centre editor.
     */
    private void requestAddReduceTile() {
        StatusBarManager manager = getSystemService(StatusBarManager.class);
        if (manager == null) {
            Toast.makeText(this, "请在控制中心编辑页面手动添加「减少干扰」", Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            manager.requestAddTileService(
                    new ComponentName(this, ReduceInterruptionsTileService.class),
                    "减少干扰",
                    ReduceInterruptions.createTileIcon(this),
                    getMainExecutor(),
                    result -> {
                        // Runs on the main executor. Added and already-added get their own toasts,
                        // TILE_NOT_ADDED gets none, and any other result code falls back to the
                        // manual-add hint.
                        if (isFinishing() || isDestroyed()) return;
                        if (result == StatusBarManager.TILE_ADD_REQUEST_RESULT_TILE_ADDED) {
                            Toast.makeText(this, "已添加到控制中心", Toast.LENGTH_SHORT).show();
                        } else if (result == StatusBarManager.TILE_ADD_REQUEST_RESULT_TILE_ALREADY_ADDED) {
                            Toast.makeText(this, "控制中心已包含「减少干扰」开关", Toast.LENGTH_SHORT).show();
                        } else if (result != StatusBarManager.TILE_ADD_REQUEST_RESULT_TILE_NOT_ADDED) {
                            Toast.makeText(this, "请在控制中心编辑页面手动添加「减少干扰」", Toast.LENGTH_SHORT).show();
                        }
                    });
        } catch (RuntimeException e) {
            Toast.makeText(this, "请在控制中心编辑页面手动添加「减少干扰」", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The subtitle is rendered from the new value together with the engine flags in mLastConfig.
     */
    private void setAlwaysLoadVisual(boolean enabled, boolean animate) {
        if (mAlwaysLoadRow != null) {
            mAlwaysLoadRow.toggle.setChecked(enabled, animate);
        }
        renderAlwaysLoadSubtitle(enabled);
    }

    /**
     * Index 0 is the xiaoai style and 1 is nebula; preselection follows Config.isXiaoAiGlow, so
     * any id it does not accept preselects 1.
     */
    private void showGlowStyleDialog() {
        if (mGlowStyleBusy) return;
        int selectedIndex = Config.isXiaoAiGlow(mGlowStyle) ? 0 : 1;
        List<ChoiceItem> options = Arrays.asList(
                new ChoiceItem("超级小爱流光", "暖橙、粉红与电光紫蓝霓虹光效，贴合澎湃超级岛质感"),
                new ChoiceItem("星云极光", "经典天青、晴空蓝与冰紫液态玻璃光效"));
        HyperSettingsUi.showChoiceDialog(this, mPalette, "光效风格", options, selectedIndex,
                which -> {
                    // Any index other than 0 maps to "nebula"; re-picking the current style
                    // returns early without a save.
                    String nextStyle = which == 0 ? "xiaoai" : "nebula";
                    if (nextStyle.equals(mGlowStyle)) return;
                    String previous = mGlowStyle;
                    setGlowStyleVisual(nextStyle, true);
                    saveGlowStyle(nextStyle, previous);
                });
    }

    /**
     * The one place the style changes: stores the id after Config.sanitizeGlowStyle, updates
     * GlowStyle, the row label and all five previews through a single xiaoAi boolean.
     */
    private void setGlowStyleVisual(String style, boolean animate) {
        mGlowStyle = Config.sanitizeGlowStyle(style);
        GlowStyle.setCurrent(mGlowStyle);
        if (mGlowStyleRow != null) {
            mGlowStyleRow.value.setText(GlowStyle.displayLabel(mGlowStyle));
            mGlowStyleRow.value.setVisibility(View.VISIBLE);
        }
        boolean xiaoAi = Config.isXiaoAiGlow(mGlowStyle);
        if (mSummaryPreview != null) mSummaryPreview.setGlowStyle(xiaoAi, animate);
        if (mRecapPreview != null) mRecapPreview.setGlowStyle(xiaoAi, animate);
        if (mPriorityPreview != null) mPriorityPreview.setGlowStyle(xiaoAi, animate);
        if (mReducePreview != null) mReducePreview.setGlowStyle(xiaoAi, animate);
        if (mPromotionPreview != null) mPromotionPreview.setGlowStyle(xiaoAi, animate);
    }

    /**
     * Same save pattern as the switches, on OPTION_IO: lock the row, send glow_style with
     * set_config, then on the UI thread either accept the reply or restore previousStyle with a
     * toast.
     */
    private void saveGlowStyle(String style, String previousStyle) {
        mGlowStyleBusy = true;
        if (mGlowStyleRow != null) mGlowStyleRow.row.setClickable(false);
        OPTION_IO.execute(() -> {
            Bundle result = null;
            try {
                Bundle extras = new Bundle();
                extras.putString("glow_style", style);
                Bundle authoritativeResult =
                        getContentResolver().call(PROVIDER, "set_config", null, extras);
                // Only a reply with status "0" counts as success; a null reply, any other status
                // or a RuntimeException from the call all leave result null and so lead to a
                // rollback.
                if (authoritativeResult != null
                        && "0".equals(authoritativeResult.getString("status"))) {
                    result = authoritativeResult;
                }
            } catch (RuntimeException ignored) {
            }
            Bundle finalResult = result;
            runOnUiThread(() -> {
                if (isFinishing() || isDestroyed()) return;
                mGlowStyleBusy = false;
                if (mGlowStyleRow != null) mGlowStyleRow.row.setClickable(true);
                if (finalResult != null) {
                    // A confirmed reply becomes mLastConfig; the style is re-rendered only when
                    // the stored value differs from the one already shown.
                    mLastConfig = finalResult;
                    String confirmedStyle = Config.sanitizeGlowStyle(finalResult.getString(
                            "glow_style", style));
                    if (!confirmedStyle.equals(mGlowStyle)) {
                        setGlowStyleVisual(confirmedStyle, false);
                    }
                } else {
                    setGlowStyleVisual(previousStyle, false);
                    Toast.makeText(this, "无法保存光效风格设置", Toast.LENGTH_SHORT).show();
                }
            });
        });
    }

    /**
     * Dims the trigger-settings title and summary to 0.62 alpha while summary is off; the row
     * itself stays clickable.
     */
    private void applySummaryDependentAlpha(boolean summaryEnabled) {
        if (mSummaryAdvancedRow != null) {
            float alpha = summaryEnabled ? 1f : 0.62f;
            mSummaryAdvancedRow.title.setAlpha(alpha);
            mSummaryAdvancedRow.summary.setAlpha(alpha);
        }
    }

    /**
     * Reads the full config with get_config on OPTION_IO, so it runs after any option writes
     * already queued there. Unlike the saves, no status check is made. On a reply, ActiveSize and
     * the bundle are applied on the UI thread without animation; a null reply or a
     * RuntimeException only re-renders the model row.
     */
    private void refreshConfigFromProvider() {
        OPTION_IO.execute(() -> {
            Bundle result = null;
            try {
                result = getContentResolver().call(PROVIDER, "get_config", null, null);
            } catch (RuntimeException ignored) {
            }
            ActiveSize nextSize = ActiveSize.read(result);
            Bundle finalResult = result;
            runOnUiThread(() -> {
                if (isFinishing() || isDestroyed()) return;
                if (finalResult != null) {
                    mActiveSize = nextSize;
                    applyConfigBundle(finalResult, false);
                } else {
                    renderModelEntry();
                }
            });
        });
    }

    /**
     * Runs on OPTION_IO, in order with other option writes and refreshes. mRecapBusy is cleared
     * before applyConfigBundle, so the confirmed notification_recap value is applied to the switch
     * and preview.
     */
    private void saveRecapEnabled(boolean enabled) {
        mRecapBusy = true;
        if (mRecapRow != null) mRecapRow.row.setClickable(false);
        OPTION_IO.execute(() -> {
            Bundle result = null;
            try {
                Bundle extras = new Bundle();
                extras.putBoolean("notification_recap", enabled);
                Bundle authoritativeResult =
                        getContentResolver().call(PROVIDER, "set_config", null, extras);
                if (authoritativeResult != null
                        && "0".equals(authoritativeResult.getString("status"))) {
                    result = authoritativeResult;
                }
            } catch (RuntimeException ignored) {
            }
            Bundle finalResult = result;
            runOnUiThread(() -> {
                if (isFinishing() || isDestroyed()) return;
                mRecapBusy = false;
                if (mRecapRow != null) mRecapRow.row.setClickable(true);
                if (finalResult != null) {
                    applyConfigBundle(finalResult, true);
                } else {
                    // Failure sets the opposite of the requested value, which is what the switch
                    // showed before the tap.
                    setRecapVisual(!enabled, true);
                    Toast.makeText(this, "无法保存 AI 概括设置", Toast.LENGTH_SHORT).show();
                }
            });
        });
    }

    /**
     * The threshold is not boolean, so rollback uses previousLength from the dialog instead of
     * negation; success applies the reply without animation.
     */
    private void saveRecapMinLength(int newLength, int previousLength) {
        mRecapMinLengthBusy = true;
        if (mRecapMinLengthRow != null) mRecapMinLengthRow.row.setClickable(false);
        OPTION_IO.execute(() -> {
            Bundle result = null;
            try {
                Bundle extras = new Bundle();
                extras.putInt("recap_min_length", newLength);
                Bundle authoritativeResult =
                        getContentResolver().call(PROVIDER, "set_config", null, extras);
                if (authoritativeResult != null
                        && "0".equals(authoritativeResult.getString("status"))) {
                    result = authoritativeResult;
                }
            } catch (RuntimeException ignored) {
            }
            Bundle finalResult = result;
            runOnUiThread(() -> {
                if (isFinishing() || isDestroyed()) return;
                mRecapMinLengthBusy = false;
                if (mRecapMinLengthRow != null) mRecapMinLengthRow.row.setClickable(true);
                if (finalResult != null) {
                    applyConfigBundle(finalResult, false);
                } else {
                    setRecapMinLengthVisual(previousLength);
                    Toast.makeText(this, "无法保存触发字数门槛设置", Toast.LENGTH_SHORT).show();
                }
            });
        });
    }

    /**
     * Runs on its own new thread, not OPTION_IO, so it is not ordered with queued refreshes.
     * mSummaryBusy stays set until after applyConfigBundle, so that call leaves the summary switch
     * and the row dimming as the tap set them while updating every other control.
     */
    private void saveSummaryEnabled(boolean enabled) {
        mSummaryBusy = true;
        if (mSummaryRow != null) mSummaryRow.row.setClickable(false);
        new Thread(() -> {
            Bundle result = null;
            try {
                Bundle extras = new Bundle();
                extras.putBoolean("group_summary", enabled);
                Bundle authoritativeResult =
                        getContentResolver().call(PROVIDER, "set_config", null, extras);
                if (authoritativeResult != null
                        && "0".equals(authoritativeResult.getString("status"))) {
                    result = authoritativeResult;
                }
            } catch (RuntimeException ignored) {
            }
            Bundle finalResult = result;
            runOnUiThread(() -> {
                if (isFinishing() || isDestroyed()) return;
                if (finalResult != null) {
                    applyConfigBundle(finalResult, true);
                } else {
                    setSummaryVisual(!enabled, true);
                    Toast.makeText(this, "无法保存 AI 摘要设置", Toast.LENGTH_SHORT).show();
                }
                mSummaryBusy = false;
                if (mSummaryRow != null) mSummaryRow.row.setClickable(true);
            });
        }, "LocalAiNotif-save-summary").start();
    }

    /**
     * 通过 ContentProvider 异步保存重要通知开关。
     */
    private void savePriorityEnabled(boolean enabled) {
        mPriorityBusy = true;
        if (mPriorityRow != null) mPriorityRow.row.setClickable(false);
        // Calls the dedicated set_priority_enabled method rather than set_config. As with the
        // summary save, the busy flag is cleared only after applyConfigBundle, so the priority
        // switch keeps its tapped state through that call.
        new Thread(() -> {
            Bundle result = null;
            try {
                Bundle extras = new Bundle();
                extras.putBoolean("priority_enabled", enabled);
                Bundle authoritativeResult =
                        getContentResolver().call(PROVIDER,
                                "set_priority_enabled", null, extras);
                if (authoritativeResult != null
                        && "0".equals(authoritativeResult.getString("status"))) {
                    result = authoritativeResult;
                }
            } catch (RuntimeException ignored) {
            }
            Bundle finalResult = result;
            runOnUiThread(() -> {
                if (isFinishing() || isDestroyed()) return;
                if (finalResult != null) {
                    applyConfigBundle(finalResult, true);
                } else {
                    setPriorityVisual(!enabled, true);
                    Toast.makeText(this, "无法保存重要通知设置", Toast.LENGTH_SHORT).show();
                }
                mPriorityBusy = false;
                if (mPriorityRow != null) mPriorityRow.row.setClickable(true);
            });
        }, "LocalAiNotif-save-priority").start();
    }

    /**
     * Busy is cleared before applyConfigBundle, so on success the switch takes the confirmed value
     * and its subtitle is redrawn from the new engine flags through setAlwaysLoadVisual.
     */
    private void saveAlwaysLoadModel(boolean enabled) {
        mAlwaysLoadBusy = true;
        if (mAlwaysLoadRow != null) mAlwaysLoadRow.row.setClickable(false);
        new Thread(() -> {
            Bundle result = null;
            try {
                Bundle extras = new Bundle();
                extras.putBoolean("always_load_model", enabled);
                Bundle authoritativeResult =
                        getContentResolver().call(PROVIDER, "set_config", null, extras);
                if (authoritativeResult != null
                        && "0".equals(authoritativeResult.getString("status"))) {
                    result = authoritativeResult;
                }
            } catch (RuntimeException ignored) {
            }
            Bundle finalResult = result;
            runOnUiThread(() -> {
                if (isFinishing() || isDestroyed()) return;
                mAlwaysLoadBusy = false;
                if (mAlwaysLoadRow != null) mAlwaysLoadRow.row.setClickable(true);
                if (finalResult != null) {
                    applyConfigBundle(finalResult, true);
                } else {
                    setAlwaysLoadVisual(!enabled, true);
                    Toast.makeText(this, "无法保存模型常驻设置", Toast.LENGTH_SHORT).show();
                }
            });
        }, "LocalAiNotif-save-always-load").start();
    }

    /**
     * The reduce receiver ignores the main switch until mReduceBusy is cleared here; after that, a
     * confirmed reply sets the switch, preview and subtitle through applyConfigBundle.
     */
    private void saveReduceEnabled(boolean enabled) {
        mReduceBusy = true;
        if (mReduceRow != null) mReduceRow.row.setClickable(false);
        new Thread(() -> {
            Bundle result = null;
            try {
                Bundle extras = new Bundle();
                extras.putBoolean("reduce_interruptions_enabled", enabled);
                Bundle authoritativeResult =
                        getContentResolver().call(PROVIDER, "set_config", null, extras);
                if (authoritativeResult != null
                        && "0".equals(authoritativeResult.getString("status"))) {
                    result = authoritativeResult;
                }
            } catch (RuntimeException ignored) {
            }
            Bundle finalResult = result;
            runOnUiThread(() -> {
                if (isFinishing() || isDestroyed()) return;
                mReduceBusy = false;
                if (mReduceRow != null) mReduceRow.row.setClickable(true);
                if (finalResult != null) {
                    applyConfigBundle(finalResult, true);
                } else {
                    setReduceVisual(!enabled, true);
                    Toast.makeText(this, "无法保存减少干扰设置", Toast.LENGTH_SHORT).show();
                }
            });
        }, "LocalAiNotif-save-reduce").start();
    }

    /**
     * Generic save for secondary boolean switches, keyed by the provider's config key. Row
     * clickability is the only in-flight marker. On success mLastConfig is updated and the switch
     * set to the reply's value under the same key, or to the requested value if that key is
     * absent.
     */
    private void saveSwitchOption(String key, boolean enabled, SwitchRowParts row) {
        row.row.setClickable(false);
        OPTION_IO.execute(() -> {
            Bundle result = null;
            try {
                Bundle extras = new Bundle();
                extras.putBoolean(key, enabled);
                Bundle authoritativeResult =
                        getContentResolver().call(PROVIDER, "set_config", null, extras);
                if (authoritativeResult != null
                        && "0".equals(authoritativeResult.getString("status"))) {
                    result = authoritativeResult;
                }
            } catch (RuntimeException ignored) {
            }
            Bundle finalResult = result;
            runOnUiThread(() -> {
                if (isFinishing() || isDestroyed()) return;
                row.row.setClickable(true);
                if (finalResult != null) {
                    mLastConfig = finalResult;
                    boolean confirmed = finalResult.getBoolean(key, enabled);
                    // The promotion row is routed through setPromotionVisual so its preview
                    // follows; other rows only move their switch.
                    if (row == mPromotionRow) {
                        setPromotionVisual(confirmed, true);
                    } else {
                        row.toggle.setChecked(confirmed, true);
                    }
                } else {
                    // On failure the switch goes back to the pre-tap value, with a specific toast
                    // for the noise filter and a generic one for the rest.
                    if (row == mPromotionRow) {
                        setPromotionVisual(!enabled, true);
                        Toast.makeText(this, "无法保存噪音过滤设置", Toast.LENGTH_SHORT).show();
                    } else {
                        row.toggle.setChecked(!enabled, true);
                        Toast.makeText(this, "无法保存设置", Toast.LENGTH_SHORT).show();
                    }
                }
            });
        });
    }

    /**
     * Pushes one provider reply into every control. mLastConfig is set first because the subtitle
     * and model renderers read it. Each control is skipped while its own save is pending (busy
     * flag or unclickable row), so a refresh never undoes a tap still being saved. Missing keys
     * take the defaults below, e.g. priority and summary on, reduce off, glow "xiaoai".
     */
    private void applyConfigBundle(Bundle result, boolean animateSwitches) {
        mLastConfig = result;
        if (mPromotionRow != null && mPromotionRow.row.isClickable()) {
            setPromotionVisual(result.getBoolean("promotion_filter", false), animateSwitches);
        }
        if (!mRecapBusy) {
            setRecapVisual(result.getBoolean("notification_recap", false), animateSwitches);
        }
        if (mRecapScreenOnRow != null && mRecapScreenOnRow.row.isClickable()) {
            mRecapScreenOnRow.toggle.setChecked(
                    result.getBoolean("recap_screen_on", true), animateSwitches);
        }
        if (!mRecapMinLengthBusy) {
            setRecapMinLengthVisual(result.getInt(
                    "recap_min_length", Config.DEFAULT_RECAP_MIN_LENGTH));
        }
        boolean priorityEnabled = result.getBoolean("priority_enabled", true);
        boolean groupSummary = result.getBoolean("group_summary", true);
        boolean reduceEnabled = result.getBoolean("reduce_interruptions_enabled", false);
        boolean reduceLockScreenOnly = result.getBoolean("reduce_lock_screen_only", false);
        boolean alwaysLoadModel = result.getBoolean("always_load_model", false);
        if (!mPriorityBusy) {
            setPriorityVisual(priorityEnabled, animateSwitches);
        }
        if (!mSummaryBusy) {
            setSummaryVisual(groupSummary, animateSwitches);
        }
        // While reduce is busy only the subtitle is redrawn, since model_ready may have changed
        // even though the switch must keep its tapped value.
        if (!mReduceBusy) {
            setReduceVisual(reduceEnabled, animateSwitches);
        } else {
            renderReduceSubtitle();
        }
        if (mReduceLockOnlyRow != null && mReduceLockOnlyRow.row.isClickable()) {
            mReduceLockOnlyRow.toggle.setChecked(reduceLockScreenOnly, animateSwitches);
        }
        if (mReduceIconsRow.row.isClickable()) {
            mReduceIconsRow.toggle.setChecked(result.getBoolean(
                    "reduce_filter_icons", false), animateSwitches);
        }
        if (mReduceSoundsRow.row.isClickable()) {
            mReduceSoundsRow.toggle.setChecked(result.getBoolean(
                    "reduce_normal_sounds", false), animateSwitches);
        }
        if (!mAlwaysLoadBusy) {
            setAlwaysLoadVisual(alwaysLoadModel, animateSwitches);
        }
        // The glow style is applied without animation and only when no style save is pending.
        if (!mGlowStyleBusy) {
            setGlowStyleVisual(Config.sanitizeGlowStyle(result.getString(
                    "glow_style", "xiaoai")), false);
        }
        // The trigger subtitle and the model row are rebuilt from every reply, whatever the busy
        // states.
        renderSummaryAdvancedSubtitle(result);
        renderModelEntry();
    }

    /**
     * Chooses the subtitle from the switch value plus model_ready, engine_loading and
     * engine_loaded in mLastConfig, checked in that order. Example: enabled, model ready, loading
     * false and loaded true gives the resident-in-memory text; disabled with loading true gives
     * the loading-on-demand text. With no config every flag is false.
     */
    private void renderAlwaysLoadSubtitle(boolean enabled) {
        if (mAlwaysLoadRow == null) return;
        boolean modelReady = mLastConfig != null && mLastConfig.getBoolean("model_ready");
        boolean engineLoaded = mLastConfig != null
                && mLastConfig.getBoolean("engine_loaded", false);
        boolean engineLoading = mLastConfig != null
                && mLastConfig.getBoolean("engine_loading", false);
        String text;
        if (enabled) {
            // When enabled, a missing model outranks any engine state; when disabled, model_ready
            // is not consulted at all.
            if (!modelReady) {
                text = "已开启，下载或启用模型后将自动常驻内存。";
            } else if (engineLoading) {
                text = "正在将模型加载至内存…";
            } else if (engineLoaded) {
                text = "模型已常驻内存，通知到达时免冷启动。";
            } else {
                text = "保持模型常驻内存，通知到达时免冷启动。";
            }
        } else if (engineLoading) {
            text = "按需加载中，空闲 3 分钟无推理后自动释放内存。";
        } else if (engineLoaded) {
            text = "当前已按需加载，空闲 3 分钟无推理后自动释放内存。";
        } else {
            text = "关闭时按需加载，空闲 3 分钟无推理后自动释放内存。";
        }
        mAlwaysLoadRow.summary.setText(text);
    }

    /**
     * Builds the trigger summary from summarize_screen_on, min_length and wait_seconds. Example:
     * true, 15, 0 gives "亮屏时生效，超过 15 字"; false, 0, 3 gives "仅息屏生效，不限字数，等待 3 秒". A wait of 0 or
     * less adds nothing.
     */
    private void renderSummaryAdvancedSubtitle(Bundle result) {
        if (mSummaryAdvancedRow == null) return;
        boolean screenOn = result.getBoolean("summarize_screen_on", true);
        int minLength = result.getInt("min_length", Config.DEFAULT_MIN_LENGTH);
        int waitSeconds = result.getInt("wait_seconds", Config.DEFAULT_WAIT_SECONDS);
        StringBuilder summary = new StringBuilder();
        summary.append(screenOn ? "亮屏时生效" : "仅息屏生效");
        if (minLength > 0) {
            summary.append("，超过 ").append(minLength).append(" 字");
        } else {
            summary.append("，不限字数");
        }
        if (waitSeconds > 0) {
            summary.append("，等待 ").append(waitSeconds).append(" 秒");
        }
        mSummaryAdvancedRow.summary.setText(summary.toString());
        mSummaryAdvancedRow.summary.setVisibility(View.VISIBLE);
    }

    /**
     * An active download takes precedence over installed-model state and returns early; otherwise
     * the row shows ready or go-download from mLastConfig.
     */
    private void renderModelEntry() {
        if (mModelRow == null) return;
        ModelDownloadManager.Snapshot activeSnapshot =
                mDownloadManager != null ? mDownloadManager.getActiveSnapshot() : null;
        if (activeSnapshot != null) {
            ModelCatalog.ModelSpec active = ModelCatalog.findById(activeSnapshot.modelId);
            String activeName = active != null ? active.displayName : "端侧模型";
            mModelRow.statusDot.setVisibility(View.VISIBLE);
            mModelRow.statusDot.setColor(mPalette.accent);
            mModelRow.value.setVisibility(View.VISIBLE);
            mModelRow.value.setTextColor(mPalette.accent);
            // VERIFYING and FETCHING_META get fixed labels; any other active state shows
            // progressPercent with a "%" suffix and, when formatSpeed returns a non-empty string,
            // the speed in full-width parentheses.
            if (activeSnapshot.state == ModelDownloadManager.State.VERIFYING) {
                mModelRow.value.setText("校验中");
                mModelRow.summary.setText("正在校验 " + activeName);
            } else if (activeSnapshot.state == ModelDownloadManager.State.FETCHING_META) {
                mModelRow.value.setText("准备中");
                mModelRow.summary.setText("正在准备下载 " + activeName);
            } else {
                mModelRow.value.setText(activeSnapshot.progressPercent() + "%");
                String speed = ModelCatalog.formatSpeed(activeSnapshot.speedBytesPerSec);
                mModelRow.summary.setText("正在下载 " + activeName
                        + (speed.isEmpty() ? "" : "（" + speed + "）"));
            }
            mModelRow.summary.setVisibility(View.VISIBLE);
            return;
        }
        // Without a config, or without a model_path key in it, a fixed default path under the
        // app's files directory is used.
        String path = mLastConfig != null
                ? mLastConfig.getString("model_path",
                "/data/user/0/io.github.nortera.localainotif/files/models/qwen3.5-0.8b-mnn")
                : "/data/user/0/io.github.nortera.localainotif/files/models/qwen3.5-0.8b-mnn";
        File modelDir = new File(path);
        boolean ready = mLastConfig != null && mLastConfig.getBoolean("model_ready");
        // The catalog lookup gives the display name; when the path matches no catalog entry, the
        // directory's last segment is shown instead.
        ModelCatalog.ModelSpec installed = ModelCatalog.findByPath(this, path);
        mModelRow.statusDot.setVisibility(View.VISIBLE);
        mModelRow.value.setVisibility(View.VISIBLE);
        mModelRow.summary.setVisibility(View.VISIBLE);
        if (ready) {
            String modelName = installed != null ? installed.displayName : modelDir.getName();
            mModelRow.statusDot.setColor(mPalette.statusReady);
            mModelRow.value.setTextColor(mPalette.textSecondary);
            mModelRow.value.setText(modelName);
            // Byte usage is shown only when the runtime's active size refers to this same path, so
            // a size measured for a different model is not reported.
            boolean runtimeActive = mActiveSize != null
                    && path.equals(mActiveSize.path());
            mModelRow.summary.setText(runtimeActive
                    ? "已就绪，占用 " + ModelCatalog.formatBytes(mActiveSize.bytes())
                    : "已就绪");
        } else {
            // The not-ready branch uses the warning dot and an accent-coloured go-download value;
            // the row's click handler opens ModelDownloadActivity in both branches.
            mModelRow.statusDot.setColor(mPalette.statusWarn);
            mModelRow.value.setTextColor(mPalette.accent);
            mModelRow.value.setText("去下载");
            mModelRow.summary.setText("未下载模型，下载后启用端侧 AI 识别与摘要。");
        }
    }

    /**
     * Prefers the localized label resource; if it is 0 or loading it throws, falls back to
     * nonLocalizedLabel, and then to a fixed title when that is null or empty.
     */
    private String resolveAppTitle() {
        int labelRes = getApplicationInfo().labelRes;
        if (labelRes != 0) {
            try {
                return getString(labelRes);
            } catch (RuntimeException ignored) {
            }
        }
        CharSequence label = getApplicationInfo().nonLocalizedLabel;
        return label != null && label.length() > 0 ? label.toString() : "端侧AI通知总结 For HyperOS";
    }

    /**
     * Shows "v" plus the package's versionName; a missing package or an empty name falls back to a
     * fixed string.
     */
    private String resolveVersionDisplay() {
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            if (info.versionName != null && !info.versionName.isEmpty()) {
                return "v" + info.versionName;
            }
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        return "v2.1.2";
    }

    /**
     * Converts density-independent pixels through HyperSettingsUi.dp, so paddings and the scroll
     * offset share one conversion.
     */
    private int dp(float value) {
        return HyperSettingsUi.dp(this, value);
    }
}
