/*
 * Shows the module's About screen: a header with the app icon and version, entry-point switches,
 * project links with an update check, and runtime status rows for the hook, device and model.
 * onCreate builds every row first, and the render methods then fill them in; those methods skip
 * any row that has not been built yet. Configuration is read from, and written to, the module's
 * content provider on short-lived background threads, and each result is applied back on the UI
 * thread. Whether the system hook is running is checked by broadcasting a ping and waiting a short
 * time for a state-change broadcast. Receivers are registered in onStart and removed in onStop.
 */
package io.github.nortera.localainotif;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;

import org.json.JSONException;

/**
 * “关于”页面：hero 头部 → 「入口设置」 → 「项目信息」 → 「运行环境」。
 */
public final class AboutActivity extends Activity {

    private static final String DEVELOPER_NAME = "示例开发者 (ExampleDev)";
    private static final String REPO_URL = "https://github.com/ExampleDev/LocalAiNotif-For-HyperOS";
    private static final String RELEASES_URL = REPO_URL + "/releases";
    private static final String LICENSE_URL = REPO_URL + "/blob/main/LICENSE";
    private static final String SCOPE_LIST_DISPLAY = "system、com.android.systemui、com.miui.notification、"
            + "com.android.settings、io.github.nortera.localainotif";
    /**
     * How long to wait after the system hook ping for a HOOK_STATE_CHANGED broadcast before the
     * screen stops showing the detecting state.
     */
    private static final long HOOK_PROBE_TIMEOUT_MS = 750L;

    /**
     * Both get_config and set_config go through ContentResolver.call on this URI, and both return
     * their results as a Bundle.
     */
    private static final Uri PROVIDER = Uri.parse("content://io.github.nortera.localainotif.provider");

    /**
     * Main-looper handler used only to schedule and cancel mHookProbeTimeout, so the timeout
     * always runs on the UI thread.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    /**
     * Guards onStart and onStop so the state receiver is never registered twice or unregistered
     * when it is not registered.
     */
    private boolean mReceiversRegistered;

    // 配置与入口状态。
    private boolean mShowInSystemSettings = false;
    /**
     * True while a set_config write is in flight. It ignores further clicks on the entry row and
     * stops applyConfigBundle from overwriting the toggle, which was set ahead of the reply.
     */
    private boolean mSystemEntryBusy;
    /**
     * Last config Bundle received from the provider, or null until the first successful reply;
     * renderModelStatus reads the model keys from it.
     */
    private Bundle mLastConfig;
    /**
     * Model size read alongside the config; it is shown only when its path equals the configured
     * model path.
     */
    private ModelCatalog.ActiveSize mActiveSize;

    // 主题
    private HyperSettingsUi.Palette mPalette;

    // 行 -> 右侧控件 引用，方便后续刷新状态/版本。
    private HyperSettingsUi.NavRowParts mModuleStatusRow;
    private HyperSettingsUi.NavRowParts mDeviceRow;
    private HyperSettingsUi.NavRowParts mModelStatusRow;
    private HyperSettingsUi.NavRowParts mUpdateRow;
    private HyperSettingsUi.SwitchRowParts mSystemEntryRow; // 在系统设置中显示入口
    private HyperSettingsUi.SwitchRowParts mHideIconRow;
    /**
     * Hook state copied from the provider's config. The hook counts as verified only when it is
     * active and its version code equals the installed version code.
     */
    private boolean mSystemHookActive;
    private int mSystemHookVersionCode;
    private String mSystemHookFramework = "";
    /**
     * True from sending the ping until either a hook state broadcast or the timeout. It shows the
     * detecting state and stops overlapping probes.
     */
    private boolean mHookProbePending;

    /**
     * On timeout the pending flag is cleared and config is re-read with probing disabled, so the
     * status row falls back to a warning or inactive state instead of pinging again in a loop.
     */
    private final Runnable mHookProbeTimeout = () -> {
        if (isFinishing() || isDestroyed()) {
            return;
        }
        mHookProbePending = false;
        refreshConfigAndProbe(false);
    };

    private final BroadcastReceiver mStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (isFinishing() || isDestroyed()) {
                return;
            }
            String action = intent != null ? intent.getAction() : null;
            // A hook state change answers the probe, so the timeout is cancelled and the pending
            // flag cleared before the config is re-read.
            if ("io.github.nortera.localainotif.HOOK_STATE_CHANGED".equals(action)) {
                mMainHandler.removeCallbacks(mHookProbeTimeout);
                mHookProbePending = false;
                refreshConfigAndProbe(false);
            } else if ("io.github.nortera.localainotif.ENGINE_STATE_CHANGED".equals(action)) {
                refreshConfigAndProbe(false);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate, and its boolean result picks the dark or light palette that
        // every view builder below uses.
        boolean darkTheme = HyperSettingsUi.applyTheme(this);
        super.onCreate(savedInstanceState);
        mPalette = HyperSettingsUi.Palette.of(darkTheme);
        HyperSettingsUi.configureEdgeToEdge(this, mPalette);
        // Views must exist before the render calls, because each render method returns early while
        // its row field is still null.
        setContentView(buildContentView());
        // The launcher-icon toggle is read straight from the package manager, so it can be correct
        // before any provider reply arrives.
        renderLauncherIconState(false);
        renderModuleStatus();
        renderDeviceInfo();
        renderModelStatus();
        // The first config load may also send the system hook ping when the hook is not yet
        // verified.
        refreshConfigAndProbe(true);
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (!mReceiversRegistered) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("io.github.nortera.localainotif.HOOK_STATE_CHANGED");
            filter.addAction("io.github.nortera.localainotif.ENGINE_STATE_CHANGED");
            // Paired with the unregister in onStop, so broadcasts are handled only while the
            // activity is started.
            registerReceiver(mStateReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
            mReceiversRegistered = true;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        renderLauncherIconState(false);
        // Re-reads the icon state and config on every resume, because either may have changed
        // while another screen was in front.
        refreshConfigAndProbe(true);
    }

    @Override
    protected void onStop() {
        // The probe timeout is dropped so it cannot fire while the activity is stopped, and the
        // pending flag with it, so onResume probes again.
        mMainHandler.removeCallbacks(mHookProbeTimeout);
        mHookProbePending = false;
        if (mReceiversRegistered) {
            unregisterReceiver(mStateReceiver);
            mReceiversRegistered = false;
        }
        super.onStop();
    }

    // =====================================================================
    // 视图构建 —— 系统 Settings 风格的 PageShell。
    // =====================================================================

    private View buildContentView() {
        // The large title is hidden because the hero header below already shows the app name.
        HyperSettingsUi.PageShell shell = HyperSettingsUi.buildPageShell(this, mPalette, "关于", true);
        shell.largeTitle.setVisibility(View.GONE);

        LinearLayout content = shell.content;

        // ===== 头部 hero =====
        content.addView(buildHeroHeader());

        // ===== 入口设置 =====
        content.addView(HyperSettingsUi.createSmallTitle(this, mPalette, "入口设置", 8));
        LinearLayout entryCard = HyperSettingsUi.createGroupCard(this, mPalette, 0);

        // 在系统设置「通知与状态栏」中显示入口。
        mSystemEntryRow = HyperSettingsUi.createSwitchRow(this, mPalette,
                "在系统设置中显示入口",
                "在系统「通知与状态栏」的「小米超级岛」下方显示入口。",
                mShowInSystemSettings, true, false);
        // The click goes to the whole row rather than the switch, and onSystemEntryClicked derives
        // the new state from the switch's current check.
        mSystemEntryRow.row.setOnClickListener(this::onSystemEntryClicked);
        entryCard.addView(mSystemEntryRow.row);
        entryCard.addView(HyperSettingsUi.createInsetDivider(this, mPalette));

        // The system entry switch starts from the field default of false and is corrected when the
        // first config reply is applied, but the icon switch uses the real component state at
        // once.
        boolean hidden = isLauncherIconHidden();
        mHideIconRow = HyperSettingsUi.createSwitchRow(this, mPalette,
                "隐藏桌面图标", buildHideIconSubtitle(mShowInSystemSettings), hidden, false, true);
        mHideIconRow.row.setOnClickListener(this::onHideIconClicked);
        entryCard.addView(mHideIconRow.row);

        content.addView(entryCard);

        // ===== 项目信息 =====
        content.addView(HyperSettingsUi.createSmallTitle(this, mPalette, "项目信息", 20));
        LinearLayout infoCard = HyperSettingsUi.createGroupCard(this, mPalette, 0);

        HyperSettingsUi.NavRowParts developerRow = HyperSettingsUi.createNavRow(this, mPalette,
                "开发者", null, DEVELOPER_NAME, false, true, false);
        makeStaticInfoRow(developerRow);
        infoCard.addView(developerRow.row);

        infoCard.addView(HyperSettingsUi.createInsetDivider(this, mPalette));

        HyperSettingsUi.NavRowParts licenseRow = HyperSettingsUi.createNavRow(this, mPalette,
                "开源协议", null, "GPL-3.0", false, false, false);
        licenseRow.row.setOnClickListener(v -> showLicenseBottomSheet());
        infoCard.addView(licenseRow.row);

        infoCard.addView(HyperSettingsUi.createInsetDivider(this, mPalette));

        HyperSettingsUi.NavRowParts githubRow = HyperSettingsUi.createNavRow(this, mPalette,
                "GitHub 仓库", null,
                "ExampleDev/LocalAiNotif-For-HyperOS", false, false, false);
        githubRow.row.setOnClickListener(v -> openExternalUrl(REPO_URL));
        infoCard.addView(githubRow.row);

        // 检查更新：点击检查是否有新的正式版，并可将安装包下载到系统「下载」文件夹。
        infoCard.addView(HyperSettingsUi.createInsetDivider(this, mPalette));

        mUpdateRow = HyperSettingsUi.createNavRow(this, mPalette,
                "检查更新", "检查是否有新的正式版。",
                null, false, false, true);
        // Polite live region, so accessibility services announce the update status text as it
        // changes.
        mUpdateRow.summary.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        mUpdateRow.row.setOnClickListener(v -> checkForUpdate());
        infoCard.addView(mUpdateRow.row);

        content.addView(infoCard);

        // ===== 运行环境 =====
        content.addView(HyperSettingsUi.createSmallTitle(this, mPalette, "运行环境", 20));
        LinearLayout runtimeCard = HyperSettingsUi.createGroupCard(this, mPalette, 0);

        // LSPosed 模块激活状态
        mModuleStatusRow = HyperSettingsUi.createNavRow(this, mPalette,
                "LSPosed 模块状态", "正在检测模块激活状态…",
                "检测中", true, true, false);
        // The status row is not a navigation target, so its chevron is hidden and the value's end
        // margin removed below.
        mModuleStatusRow.chevron.setVisibility(View.GONE);
        // 把值字段贴近状态点（无 chevron 时不再需要右侧间距）
        LinearLayout.LayoutParams valueLp =
                (LinearLayout.LayoutParams) mModuleStatusRow.value.getLayoutParams();
        if (valueLp != null) {
            valueLp.setMarginEnd(0);
            mModuleStatusRow.value.setLayoutParams(valueLp);
        }
        // Tapping the status row forces a new probe attempt; refreshConfigAndProbe skips the ping
        // if one is already pending or the hook is already verified.
        mModuleStatusRow.row.setOnClickListener(v -> {
            v.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK);
            refreshConfigAndProbe(true);
            Toast.makeText(this, "正在重新检测模块状态…", Toast.LENGTH_SHORT).show();
        });
        runtimeCard.addView(mModuleStatusRow.row);

        runtimeCard.addView(HyperSettingsUi.createInsetDivider(this, mPalette));

        // 设备与系统
        mDeviceRow = HyperSettingsUi.createNavRow(this, mPalette,
                "设备与系统", "", null, false, false, false);
        makeStaticInfoRow(mDeviceRow);
        runtimeCard.addView(mDeviceRow.row);

        runtimeCard.addView(HyperSettingsUi.createInsetDivider(this, mPalette));

        // 当前模型与引擎
        mModelStatusRow = HyperSettingsUi.createNavRow(this, mPalette,
                "当前模型与引擎", "正在检测模型状态…",
                "检测中", true, false, false);
        makeStaticInfoRow(mModelStatusRow);
        runtimeCard.addView(mModelStatusRow.row);

        runtimeCard.addView(HyperSettingsUi.createInsetDivider(this, mPalette));

        // 推荐作用域（明确列出，便于 LSPosed 中勾选）
        HyperSettingsUi.NavRowParts scopeRow = HyperSettingsUi.createNavRow(this, mPalette,
                "推荐作用域",
                SCOPE_LIST_DISPLAY,
                null, false, false, false);
        makeStaticInfoRow(scopeRow);
        runtimeCard.addView(scopeRow.row);

        runtimeCard.addView(HyperSettingsUi.createInsetDivider(this, mPalette));

        // 复制诊断信息：一键复制版本、模块状态、设备模型等，便于反馈问题
        HyperSettingsUi.NavRowParts diagRow = HyperSettingsUi.createNavRow(this, mPalette,
                "复制诊断信息",
                "汇总版本、模块状态、系统与模型信息，便于反馈问题。",
                "复制", false, false, true);
        // The accent color marks this value as the row's action rather than static information.
        diagRow.value.setTextColor(mPalette.accent);
        diagRow.row.setOnClickListener(v -> {
            v.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK);
            // The diagnostics text is built at tap time, so it reflects the latest applied config
            // and row texts.
            copyToClipboard("LocalAiNotif 诊断信息", buildDiagnosticsText(), "已复制诊断信息");
        });
        runtimeCard.addView(diagRow.row);

        content.addView(runtimeCard);

        // ===== 页脚 =====
        content.addView(HyperSettingsUi.createFooter(this, mPalette,
                "所有通知分类与摘要均在设备本地通过端侧模型完成，不上传任何隐私数据，无需云端 API。"));

        return shell.root;
    }

    // 头部 hero：圆角图标 + 应用名 + 版本 badge + 简介。
    private View buildHeroHeader() {
        LinearLayout head = new LinearLayout(this);
        head.setOrientation(LinearLayout.VERTICAL);
        head.setGravity(Gravity.CENTER_HORIZONTAL);
        LinearLayout.LayoutParams headLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The large top margin clears the page shell's toolbar area, because the hero replaces the
        // hidden large title.
        headLp.setMargins(dp(28), dp(68), dp(28), dp(20));
        head.setLayoutParams(headLp);

        // If the icon cannot be loaded it stays null, and SquircleIconView then draws nothing.
        Drawable appIcon = null;
        try {
            appIcon = getApplicationInfo().loadIcon(getPackageManager());
        } catch (RuntimeException ignored) { }
        View iconView = new SquircleIconView(this, appIcon, dpF(16));
        LinearLayout.LayoutParams iconLp = new LinearLayout.LayoutParams(dp(72), dp(72));
        head.addView(iconView, iconLp);

        TextView appName = new TextView(this);
        appName.setText(resolveAppTitle());
        appName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 21);
        appName.setTypeface(HyperSettingsUi.typeface(500));
        appName.setTextColor(mPalette.textPrimary);
        appName.setIncludeFontPadding(false);
        appName.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams nameLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        nameLp.topMargin = dp(14);
        head.addView(appName, nameLp);

        // Computed once, so the badge text and the copied version string always match.
        String versionLabel = resolveFullVersionLabel();
        TextView versionBadge = new TextView(this);
        versionBadge.setText(versionLabel);
        versionBadge.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.5f);
        versionBadge.setTypeface(HyperSettingsUi.typeface(500));
        versionBadge.setIncludeFontPadding(false);
        versionBadge.setPadding(dp(11), dp(4.5f), dp(11), dp(4.5f));
        versionBadge.setClickable(true);
        versionBadge.setFocusable(true);
        HyperSettingsUi.applyCapsuleStyle(this, mPalette, versionBadge,
                HyperSettingsUi.CapsuleStyle.SOFT_BLUE, 12f);
        versionBadge.setOnClickListener(v -> {
            v.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK);
            copyToClipboard("应用版本", resolveAppTitle() + " " + versionLabel, "已复制版本信息");
        });
        LinearLayout.LayoutParams badgeLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        badgeLp.topMargin = dp(8);
        head.addView(versionBadge, badgeLp);

        TextView subtitle = new TextView(this);
        subtitle.setText("本地端侧大模型驱动的 HyperOS 智能通知模块");
        subtitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13.5f);
        subtitle.setTypeface(HyperSettingsUi.typeface(400));
        subtitle.setTextColor(mPalette.textSecondary);
        subtitle.setGravity(Gravity.CENTER);
        subtitle.setLineSpacing(dp(3), 1.0f);
        LinearLayout.LayoutParams subLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        subLp.topMargin = dp(10);
        head.addView(subtitle, subLp);

        return head;
    }

    // =====================================================================
    // 行为：「在系统设置中显示入口」直接切换系统设置通知与状态栏下方的入口。
    // =====================================================================

    private void onSystemEntryClicked(View v) {
        // While a save is running, further clicks are dropped rather than queued.
        if (mSystemEntryBusy) {
            return;
        }
        // The target is the inverse of what the switch shows now. During a save the switch holds
        // the optimistic value, but the busy check above returns first.
        boolean target = !mSystemEntryRow.toggle.isChecked();
        // Turning the entry off while the launcher icon is hidden would leave only the LSPosed
        // manager as a way back in, so it needs confirmation. The confirm callback commits without
        // haptic feedback.
        if (!target && isLauncherIconHidden()) {
            HyperSettingsUi.showConfirmDialog(this, mPalette,
                    "关闭系统设置入口",
                    "当前已隐藏桌面图标。关闭系统设置入口后，后续仅能从「LSPosed 管理器」重新打开本应用。",
                    "仍要关闭", true, () -> commitSystemEntryToggle(false));
            return;
        }
        v.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK);
        commitSystemEntryToggle(target);
    }

    private void commitSystemEntryToggle(boolean target) {
        // The row is made unclickable and the switch moved to the target at once, and both are
        // restored or confirmed only in the UI callback below.
        mSystemEntryBusy = true;
        if (mSystemEntryRow != null) {
            mSystemEntryRow.row.setClickable(false);
            // 开关先乐观切到目标状态，等 Provider 的 Bundle 返回再确认
            mSystemEntryRow.toggle.setChecked(target, true);
        }
        // ContentResolver.call is a blocking cross-process call, so it runs off the main thread.
        new Thread(() -> {
            Bundle reply = null;
            try {
                Bundle args = new Bundle();
                args.putBoolean("show_in_system_settings", target);
                Bundle result = getContentResolver().call(PROVIDER, "set_config", null, args);
                if (result != null) {
                    try {
                        // A reply is accepted only when its status is "0". A null result, any
                        // other status, or an exception from the call leaves reply null, which is
                        // treated as failure.
                        if ("0".equals(result.getString("status"))) {
                            reply = result;
                        }
                    } catch (RuntimeException e) {
                        reply = result;
                    }
                }
            } catch (RuntimeException ignored) { }
            // Copied into a final local so the UI-thread lambda can capture it.
            final Bundle finalReply = reply;
            runOnUiThread(() -> {
                // If the activity is gone, the result is dropped and the busy flag stays set,
                // which is harmless because the views are discarded.
                if (isFinishing() || isDestroyed()) {
                    return;
                }
                // Busy is cleared before applyConfigBundle, because that method only syncs the
                // switch when no save is in flight.
                mSystemEntryBusy = false;
                if (mSystemEntryRow != null) {
                    mSystemEntryRow.row.setClickable(true);
                }
                if (finalReply != null) {
                    // The accepted reply Bundle itself is applied as the new config, with
                    // animation because the user caused the change.
                    applyConfigBundle(finalReply, true);
                } else {
                    if (mSystemEntryRow != null) {
                        // On failure the switch animates back to the opposite of the target, which
                        // was its state before the click.
                        mSystemEntryRow.toggle.setChecked(!target, true);
                    }
                    Toast.makeText(this, "无法保存入口设置", Toast.LENGTH_SHORT).show();
                }
            });
        }, "LocalAiNotif-save-system-entry").start();
    }

    private void onHideIconClicked(View v) {
        // Hiding always goes through a confirmation whose text depends on whether the system
        // settings entry is on. The boolean passed to the dialog is true only when that entry is
        // off. Unhiding applies at once.
        if (!isLauncherIconHidden()) {
            String body = mShowInSystemSettings
                    ? "隐藏后桌面将不再显示应用图标，你仍可从「系统设置 › 通知与状态栏 › 端侧AI通知总结」或「LSPosed 管理器」重新打开。"
                    : "当前未开启系统设置入口。隐藏桌面图标后，你仅能从「LSPosed 管理器」重新打开本应用。";
            HyperSettingsUi.showConfirmDialog(this, mPalette,
                    "隐藏桌面图标", body,
                    "确认隐藏", !mShowInSystemSettings, () -> applyLauncherIconHidden(true));
            return;
        }
        v.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK);
        applyLauncherIconHidden(false);
    }

    private void applyLauncherIconHidden(boolean hide) {
        try {
            // Only this alias component is enabled or disabled, so the launcher entry appears or
            // disappears while the app itself stays installed. DONT_KILL_APP keeps the running
            // process alive through the change.
            ComponentName alias = new ComponentName(this,
                "io.github.nortera.localainotif.MainActivityLauncher");
            getPackageManager().setComponentEnabledSetting(
                    alias,
                    hide ? PackageManager.COMPONENT_ENABLED_STATE_DISABLED
                         : PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                    PackageManager.DONT_KILL_APP);
            // The switch is re-read from the package manager rather than set from hide, so it
            // shows the real state after both success and failure.
            renderLauncherIconState(true);
            Toast.makeText(this, hide ? "已隐藏桌面图标" : "已恢复桌面图标", Toast.LENGTH_SHORT).show();
        } catch (RuntimeException e) {
            renderLauncherIconState(true);
            Toast.makeText(this, "切换桌面图标失败", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Only an explicit DISABLED state counts as hidden; the enabled and default states count as
     * visible, and any runtime error reports not hidden.
     */
    private boolean isLauncherIconHidden() {
        try {
            ComponentName alias = new ComponentName(this,
                "io.github.nortera.localainotif.MainActivityLauncher");
            int state = getPackageManager().getComponentEnabledSetting(alias);
            return state == PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    /**
     * Called before the views exist from nowhere but onCreate and onResume, so the null check
     * covers no other path.
     */
    private void renderLauncherIconState(boolean animate) {
        if (mHideIconRow == null) {
            return;
        }
        boolean hidden = isLauncherIconHidden();
        mHideIconRow.toggle.setChecked(hidden, animate);
        // The subtitle wording depends on the system entry setting, which may have changed since
        // the row was built.
        mHideIconRow.summary.setText(buildHideIconSubtitle(mShowInSystemSettings));
    }

    private static String buildHideIconSubtitle(boolean systemEntryOn) {
        return systemEntryOn
                ? "隐藏桌面启动图标，可从「系统设置 › 通知与状态栏」或 LSPosed 管理器打开。"
                : "隐藏桌面启动图标，隐藏后可从「LSPosed 管理器」重新打开。";
    }

    // =====================================================================
    // 状态与入口逻辑。
    // =====================================================================

    private void refreshConfigAndProbe(boolean allowHookProbe) {
        // Reads the config on a background thread. Any runtime error leaves reply null, and the
        // rows are then re-rendered from the fields already held.
        new Thread(() -> {
            Bundle reply = null;
            try {
                reply = getContentResolver().call(PROVIDER, "get_config", null, null);
            } catch (RuntimeException ignored) { }
            // Read on the background thread with the same reply, which may be null; it is stored
            // only when a reply arrived.
            ModelCatalog.ActiveSize live = ModelCatalog.ActiveSize.read(reply);
            Bundle finalReply = reply;
            runOnUiThread(() -> {
                if (isFinishing() || isDestroyed()) {
                    return;
                }
                // mActiveSize is set before applyConfigBundle, because that method ends by
                // rendering the model row, which reads it.
                if (finalReply != null) {
                    mActiveSize = live;
                    applyConfigBundle(finalReply, false);
                } else {
                    renderModuleStatus();
                    renderModelStatus();
                }
                // A ping is sent only when the caller allows it, the hook is not verified for the
                // current version, and no probe is already waiting. For example, the tap on the
                // status row re-reads config but sends no second ping while one is pending.
                if (allowHookProbe && !isCurrentSystemHookVerified() && !mHookProbePending) {
                    triggerSystemHookProbe();
                }
            });
        }, "LocalAiNotif-about-load").start();
    }

    private void triggerSystemHookProbe() {
        // The pending flag is set before rendering, so the row switches to the detecting state at
        // once.
        mHookProbePending = true;
        renderModuleStatus();
        try {
            // The broadcast is limited to the "android" package, the process the system hook is
            // meant to answer from. A send failure is ignored and simply ends in the timeout.
            sendBroadcast(new Intent("io.github.nortera.localainotif.PING_SYSTEM_HOOK")
                    .setPackage("android"));
        } catch (RuntimeException ignored) { }
        // The old timeout is removed before the new one is posted, so only one timeout is ever
        // queued.
        mMainHandler.removeCallbacks(mHookProbeTimeout);
        mMainHandler.postDelayed(mHookProbeTimeout, HOOK_PROBE_TIMEOUT_MS);
    }

    /**
     * Copies the provider's config into fields and then re-renders the dependent rows.
     * animateToggle is true only for replies to a user's own save.
     */
    private void applyConfigBundle(Bundle reply, boolean animateToggle) {
        mLastConfig = reply;
        mShowInSystemSettings = reply.getBoolean("show_in_system_settings", false);
        mSystemHookActive = reply.getBoolean("system_hook_active", false);
        mSystemHookVersionCode = reply.getInt("system_hook_version_code", 0);
        String framework = reply.getString("system_hook_framework");
        mSystemHookFramework = framework != null ? framework : "";
        // A verified hook answers any outstanding probe, so the timeout and pending flag are
        // cleared here as well as in the receiver.
        if (isCurrentSystemHookVerified()) {
            mMainHandler.removeCallbacks(mHookProbeTimeout);
            mHookProbePending = false;
        }

        // Skipped during a save, so a read that finishes mid-save cannot flip the switch away from
        // the optimistic value.
        if (!mSystemEntryBusy && mSystemEntryRow != null) {
            mSystemEntryRow.toggle.setChecked(mShowInSystemSettings, animateToggle);
        }
        if (mHideIconRow != null) {
            mHideIconRow.summary.setText(buildHideIconSubtitle(mShowInSystemSettings));
        }

        renderModuleStatus();
        renderModelStatus();
    }

    /**
     * Example: the provider reports the hook active with version code 41 while the installed
     * package is 42. This returns false, and the status row shows the soft-reboot warning instead
     * of active.
     */
    private boolean isCurrentSystemHookVerified() {
        return mSystemHookActive && mSystemHookVersionCode == resolveCurrentVersionCode();
    }

    /**
     * Prefers the framework summary seen in this process, then the name the system hook reported,
     * and otherwise a fixed "LSPosed" label.
     */
    private String resolveFrameworkDisplay() {
        if (ModuleStatus.isSelfHooked()) {
            return ModuleStatus.formatFrameworkSummary();
        }
        if (mSystemHookFramework != null && !mSystemHookFramework.isEmpty()) {
            return mSystemHookFramework;
        }
        return "LSPosed";
    }

    /**
     * The checks run in order of precedence: verified system hook, then a pending probe, then an
     * outdated system hook, then injection into this app only, and finally not active. The first
     * match decides the dot color, value and summary.
     */
    private void renderModuleStatus() {
        if (mModuleStatusRow == null) {
            return;
        }
        boolean selfHooked = ModuleStatus.isSelfHooked();
        boolean systemHooked = isCurrentSystemHookVerified();
        mModuleStatusRow.statusDot.setVisibility(View.VISIBLE);
        mModuleStatusRow.value.setVisibility(View.VISIBLE);
        mModuleStatusRow.summary.setVisibility(View.VISIBLE);
        if (systemHooked) {
            mModuleStatusRow.statusDot.setColor(mPalette.statusReady);
            mModuleStatusRow.value.setTextColor(mPalette.statusReady);
            mModuleStatusRow.value.setText("已激活");
            mModuleStatusRow.summary.setText(
                    resolveFrameworkDisplay() + " · 系统 Hook 运行中");
        } else if (mHookProbePending) {
            mModuleStatusRow.statusDot.setColor(mPalette.accent);
            mModuleStatusRow.value.setTextColor(mPalette.accent);
            mModuleStatusRow.value.setText("检测中");
            mModuleStatusRow.summary.setText(
                    "正在探测 LSPosed 与系统服务 Hook 状态…");
        } else if (mSystemHookActive) {
            mModuleStatusRow.statusDot.setColor(mPalette.statusWarn);
            mModuleStatusRow.value.setTextColor(mPalette.statusWarn);
            mModuleStatusRow.value.setText("需软重启");
            mModuleStatusRow.summary.setText("旧版系统 Hook 运行中，更新模块后请软重启使新版生效。");
        } else if (selfHooked) {
            mModuleStatusRow.statusDot.setColor(mPalette.statusWarn);
            mModuleStatusRow.value.setTextColor(mPalette.statusWarn);
            mModuleStatusRow.value.setText("需软重启");
            mModuleStatusRow.summary.setText(
                    ModuleStatus.formatFrameworkSummary()
                            + " 已注入本应用，但系统服务尚未加载，请软重启设备。");
        } else {
            mModuleStatusRow.statusDot.setColor(mPalette.danger);
            mModuleStatusRow.value.setTextColor(mPalette.danger);
            mModuleStatusRow.value.setText("未激活");
            mModuleStatusRow.summary.setText("未检测到模块生效，请在 LSPosed 管理器中启用并软重启设备。");
        }
    }

    private void renderDeviceInfo() {
        if (mDeviceRow == null) {
            return;
        }
        mDeviceRow.summary.setText(buildDeviceSummary());
        mDeviceRow.summary.setVisibility(View.VISIBLE);
    }

    private void renderModelStatus() {
        if (mModelStatusRow == null) {
            return;
        }
        Bundle cfg = mLastConfig;
        // The built-in default path is used both when no config has arrived and when the config
        // lacks a model_path key.
        String path = cfg != null
                ? cfg.getString("model_path",
                        "/data/user/0/io.github.nortera.localainotif/files/models/qwen3.5-0.8b-mnn")
                : "/data/user/0/io.github.nortera.localainotif/files/models/qwen3.5-0.8b-mnn";
        File modelDir = new File(path);
        // Without a config the model counts as not ready, so the row shows the not-downloaded
        // warning until a reply arrives.
        boolean ready = cfg != null && cfg.getBoolean("model_ready");
        boolean engineReady = cfg != null && cfg.getBoolean("engine_loaded", false);
        boolean loading = cfg != null && cfg.getBoolean("engine_loading", false);
        // A catalog match supplies the display name; otherwise the last segment of the model
        // directory path is shown.
        ModelCatalog.ModelSpec spec = ModelCatalog.findByPath(this, path);

        mModelStatusRow.statusDot.setVisibility(View.VISIBLE);
        mModelStatusRow.value.setVisibility(View.VISIBLE);
        mModelStatusRow.summary.setVisibility(View.VISIBLE);

        if (ready) {
            String name = spec != null ? spec.displayName : modelDir.getName();
            // A loading engine takes precedence over the loaded flag when both are set.
            String state = loading ? "正在加载" : engineReady ? "引擎已加载" : "引擎待机";

            mModelStatusRow.statusDot.setColor(mPalette.statusReady);
            mModelStatusRow.value.setTextColor(mPalette.textSecondary);
            mModelStatusRow.value.setText(name);
            // 仅当统计的路径与当前模型一致时显示占用空间。
            String sizePart = mActiveSize != null && path.equals(mActiveSize.path())
                    ? "（" + ModelCatalog.formatBytes(mActiveSize.bytes()) + "）" : "";
            mModelStatusRow.summary.setText("已就绪" + sizePart + " · " + state);
        } else {
            mModelStatusRow.statusDot.setColor(mPalette.statusWarn);
            mModelStatusRow.value.setTextColor(mPalette.statusWarn);
            mModelStatusRow.value.setText("未下载");
            mModelStatusRow.summary.setText("尚未下载或配置本地端侧模型。");
        }
    }

    // GPL v3.0 协议弹窗。
    private void showLicenseBottomSheet() {
        // The dialog and card come from the shared UI helpers; content is attached with
        // attachBottomSheetContent before show.
        Dialog dialog = HyperSettingsUi.createBottomSheetDialog(this, mPalette);
        LinearLayout card = HyperSettingsUi.createDialogCard(this, mPalette);

        TextView title = new TextView(this);
        title.setText("GNU GPL v3.0 开源协议");
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17.5f);
        title.setTypeface(HyperSettingsUi.typeface(500));
        title.setTextColor(mPalette.textPrimary);
        title.setGravity(Gravity.CENTER);
        title.setIncludeFontPadding(false);
        LinearLayout.LayoutParams titleLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        titleLp.setMargins(dp(22), dp(22), dp(22), dp(12));
        card.addView(title, titleLp);

        String body = "LocalAiNotif 依据 GNU General Public License v3.0 发布。\n\n"
                + "• 你可以自由使用、学习、修改与再分发本项目源代码。\n"
                + "• 基于本项目的修改或衍生作品须同样以 GPL-3.0 协议开放源码，并保留原作者版权与协议声明。\n"
                + "• 本软件按「现状」提供，不附带任何明示或暗示的担保。";
        TextView bodyView = new TextView(this);
        bodyView.setText(body);
        bodyView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        bodyView.setTypeface(HyperSettingsUi.typeface(400));
        bodyView.setTextColor(mPalette.textSecondary);
        bodyView.setLineSpacing(dp(4), 1.0f);
        LinearLayout.LayoutParams bodyLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        bodyLp.setMargins(dp(24), 0, dp(24), dp(20));
        card.addView(bodyView, bodyLp);

        LinearLayout actionRow = new LinearLayout(this);
        actionRow.setOrientation(LinearLayout.HORIZONTAL);

        TextView cancel = HyperSettingsUi.createSheetButton(this, mPalette, "关闭",
                HyperSettingsUi.CapsuleStyle.SECONDARY_GRAY);
        cancel.setOnClickListener(v -> dialog.dismiss());
        // Zero width with weight 1 on both buttons splits the row into equal halves, with the
        // margin between them.
        LinearLayout.LayoutParams cancelLp = new LinearLayout.LayoutParams(
                0, dp(46), 1f);
        cancelLp.setMarginEnd(dp(10));
        actionRow.addView(cancel, cancelLp);

        TextView open = HyperSettingsUi.createSheetButton(this, mPalette, "在 GitHub 查看全文",
                HyperSettingsUi.CapsuleStyle.PRIMARY_BLUE);
        // The sheet is dismissed before opening the link, so it is not left open behind the
        // browser.
        open.setOnClickListener(v -> {
            v.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK);
            dialog.dismiss();
            openExternalUrl(LICENSE_URL);
        });
        LinearLayout.LayoutParams openLp = new LinearLayout.LayoutParams(
                0, dp(46), 1f);
        actionRow.addView(open, openLp);

        LinearLayout.LayoutParams actionLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        actionLp.setMargins(dp(20), 0, dp(20), dp(20));
        card.addView(actionRow, actionLp);

        HyperSettingsUi.attachBottomSheetContent(this, dialog, card);
        dialog.show();
    }

    private void checkForUpdate() {
        // The row is disabled by setUpdateStatus while busy, so repeated taps cannot start
        // overlapping checks.
        mUpdateRow.row.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK);
        setUpdateStatus("正在检查更新…", true);
        new Thread(() -> {
            try {
                PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                // A missing versionName falls back to the same fixed version string used in
                // resolveFullVersionLabel.
                String currentVersion = packageInfo.versionName != null
                        ? packageInfo.versionName : "2.1.2";
                // A null result means no newer release, which onUpdateChecked reports as up to
                // date.
                ReleaseUpdate update = ReleaseUpdate.check(currentVersion);
                runOnUiThread(() ->
                        onUpdateChecked(update, currentVersion));
            } catch (IOException | JSONException | PackageManager.NameNotFoundException | RuntimeException e) {
                runOnUiThread(() -> {
                    if (isFinishing() || isDestroyed()) {
                        return;
                    }
                    setUpdateStatus("检查失败，点按重试。", false);
                    // The fallback dialog is offered only while this window has focus, so it does
                    // not pop up over another screen. The status text is still updated.
                    if (hasWindowFocus()) {
                        showUpdateFallback("暂时无法获取版本信息，可前往发布页查看。", RELEASES_URL);
                    }
                });
            }
        }, "LocalAiNotif-check-update").start();
    }

    private void onUpdateChecked(ReleaseUpdate update, String currentVersion) {
        if (isFinishing() || isDestroyed()) {
            return;
        }
        if (update == null) {
            setUpdateStatus("当前版本 v" + currentVersion + " 无需更新。", false);
            return;
        }
        setUpdateStatus("发现新版本 " + update.tag, false);
        // The status text is always updated; the dialogs below are shown only while the window has
        // focus.
        if (!hasWindowFocus()) {
            return;
        }

        // A release without a download URL sends the user to that release's tag page instead.
        if (update.downloadUrl == null) {
            showUpdateFallback("此版本暂未提供可下载的安装包。", RELEASES_URL + "/tag/" + update.tag);
            return;
        }

        // Confirming starts the download through the platform download service, as the dialog text
        // states.
        HyperSettingsUi.showConfirmDialog(this, mPalette,
                "发现新版本 " + update.tag,
                "当前版本 v" + currentVersion + "。安装包大小为 "
                        + ModelCatalog.formatBytes(update.size) + "，将保存到系统「下载」文件夹。",
                "下载更新", false, () -> downloadUpdate(update));
    }

    private void downloadUpdate(ReleaseUpdate update) {
        setUpdateStatus("正在准备下载…", true);
        new Thread(() -> {
            try {
                ReleaseUpdate.DownloadState state = ReleaseUpdate.download(getApplicationContext(), update);
                // The switch expression has no default branch, so each DownloadState constant
                // needs its own case here for this to compile.
                String message = switch (state) {
                    case QUEUED -> "已开始下载 " + update.tag + "，可在系统「下载」中查看。";
                    case IN_PROGRESS -> "正在下载 " + update.tag + "，可在系统「下载」中查看。";
                    case ALREADY_DOWNLOADED -> "已下载 " + update.tag + "，可在系统「下载」中打开。";
                };
                runOnUiThread(() -> {
                    if (!isFinishing() && !isDestroyed()) {
                        setUpdateStatus(message, false);
                    }
                });
            } catch (IOException | RuntimeException e) {
                runOnUiThread(() -> {
                    if (isFinishing() || isDestroyed()) {
                        return;
                    }
                    setUpdateStatus("无法开始下载，点按重试。", false);
                    if (hasWindowFocus()) {
                        showUpdateFallback("系统下载服务不可用，可前往发布页下载。",
                                RELEASES_URL + "/tag/" + update.tag);
                    }
                });
            }
        }, "LocalAiNotif-download-update").start();
    }

    /**
     * busy=true disables the row, and every later status update passes false to enable it again.
     */
    private void setUpdateStatus(String text, boolean busy) {
        mUpdateRow.row.setEnabled(!busy);
        mUpdateRow.summary.setText(text);
    }

    private void showUpdateFallback(String message, String url) {
        HyperSettingsUi.showConfirmDialog(this, mPalette,
                "检查更新", message, "查看发布页", false, () -> openExternalUrl(url));
    }

    /**
     * CATEGORY_BROWSABLE asks for a handler that can open web links. When none exists, the link is
     * copied so the user can paste it elsewhere.
     */
    private void openExternalUrl(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            copyToClipboard("链接", url, "未找到浏览器，已复制链接");
        }
    }

    private void copyToClipboard(String label, String text, String successToast) {
        // If no clipboard service is available nothing is copied and no toast is shown.
        ClipboardManager cm = getSystemService(ClipboardManager.class);
        if (cm != null) {
            cm.setPrimaryClip(ClipData.newPlainText(label, text));
            Toast.makeText(this, successToast, Toast.LENGTH_SHORT).show();
        }
    }

    // 一次性汇总版本、模块状态、系统 Hook、设备与模型信息，供反馈问题时粘贴。
    private String buildDiagnosticsText() {
        // Each line is built from current fields at call time. The model line copies whatever the
        // model row shows, so it matches the screen.
        StringBuilder sb = new StringBuilder();
        sb.append("LocalAiNotif 诊断信息\n");
        sb.append("版本: ").append(resolveFullVersionLabel()).append('\n');
        sb.append("LSPosed 框架: ").append(resolveFrameworkDisplay()).append('\n');
        sb.append("LSPosed 自注入: ")
                .append(ModuleStatus.isSelfHooked() ? "已注入" : "未注入").append('\n');
        // Shows the version code only when verified. An active but mismatched hook is reported as
        // an old version needing a soft reboot.
        sb.append("system_server Hook: ")
                .append(isCurrentSystemHookVerified()
                        ? "运行中 (code=" + mSystemHookVersionCode + ")"
                        : mSystemHookActive ? "旧版运行中（需软重启）" : "未检测到")
                .append('\n');
        sb.append("设备与系统: ").append(buildDeviceSummary()).append('\n');
        // The model line is left out if the row was never built.
        if (mModelStatusRow != null) {
            sb.append("模型与引擎: ")
                    .append(mModelStatusRow.value.getText()).append(" / ")
                    .append(mModelStatusRow.summary.getText()).append('\n');
        }
        sb.append("系统设置入口: ").append(mShowInSystemSettings ? "开启" : "关闭").append('\n');
        sb.append("隐藏桌面图标: ").append(isLauncherIconHidden() ? "开启" : "关闭").append('\n');
        sb.append("推荐作用域: ").append(SCOPE_LIST_DISPLAY);
        return sb.toString();
    }

    // =====================================================================
    // 工具方法。
    // =====================================================================

    // 设备与系统摘要（HyperOS / 型号 / Android 版本与 API 等级）。
    private String buildDeviceSummary() {
        // getSystemProperty returns an empty string rather than null on any failure, so the
        // isEmpty checks here are safe.
        String marketName = getSystemProperty("ro.product.marketname");
        String model = marketName.isEmpty() ? Build.MODEL : marketName;
        String osVersion = getSystemProperty("ro.mi.os.version.incremental");
        String osName = getSystemProperty("ro.mi.os.version.name");
        // The incremental version is preferred, and the version name is used only when the
        // incremental one is empty.
        if (osVersion.isEmpty()) {
            osVersion = osName;
        }

        StringBuilder sb = new StringBuilder();
        // Build.MODEL is guarded against null and empty, so the model and separator are omitted
        // rather than printing "null".
        if (model != null && !model.isEmpty()) {
            sb.append(model).append(" · ");
        }
        sb.append("Android ").append(Build.VERSION.RELEASE)
                .append(" (API ").append(Build.VERSION.SDK_INT).append(')');
        if (!osVersion.isEmpty()) {
            sb.append(" · HyperOS ")
                    .append(osVersion.startsWith("OS") ? osVersion.substring(2) : osVersion);
        }
        return sb.toString();
    }

    /**
     * Calls the hidden SystemProperties.get(name, "") through reflection. Any Throwable, including
     * missing classes or blocked hidden API access, yields an empty string; values are trimmed.
     */
    private static String getSystemProperty(String name) {
        try {
            Class<?> c = Class.forName("android.os.SystemProperties");
            Method m = c.getDeclaredMethod("get", String.class, String.class);
            Object result = m.invoke(null, name, "");
            return result != null ? result.toString().trim() : "";
        } catch (Throwable ignored) {
            return "";
        }
    }

    /**
     * Tries the localized label resource first, then the non-localized label, then a fixed title.
     */
    private String resolveAppTitle() {
        int labelRes = getApplicationInfo().labelRes;
        if (labelRes != 0) {
            try {
                return getString(labelRes);
            } catch (RuntimeException ignored) { }
        }
        CharSequence nonLocalized = getApplicationInfo().nonLocalizedLabel;
        if (nonLocalized != null && nonLocalized.length() > 0) {
            return nonLocalized.toString();
        }
        return "端侧AI通知总结 For HyperOS";
    }

    /**
     * Compared against the version code the system hook reports. getLongVersionCode is cast to
     * int, so only its low 32 bits take part in the comparison. If the package lookup fails, the
     * build constant Config.MODULE_VERSION_CODE is used.
     */
    private int resolveCurrentVersionCode() {
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            return (int) packageInfo.getLongVersionCode();
        } catch (PackageManager.NameNotFoundException e) {
            return Config.MODULE_VERSION_CODE;
        }
    }

    // 完整版本号形如「v版本名 (版本号)」，在头部以单个 badge 展示。
    private String resolveFullVersionLabel() {
        try {
            PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
            String name = pi.versionName != null ? pi.versionName : "2.1.2";
            long code = pi.getLongVersionCode();
            return "v" + name + " (" + code + ")";
        } catch (PackageManager.NameNotFoundException e) {
            return "v2.1.2";
        }
    }

    // 将导航行转换为「只显示，不可点击」（隐藏 chevron、移除涟漪反馈）。
    private void makeStaticInfoRow(HyperSettingsUi.NavRowParts parts) {
        parts.chevron.setVisibility(View.GONE);
        parts.row.setClickable(false);
        parts.row.setFocusable(false);
        parts.row.setBackground(null);
        // 静态行无 chevron，去掉 value 的右侧间距以避免文字悬空。
        LinearLayout.LayoutParams valueLp =
                (LinearLayout.LayoutParams) parts.value.getLayoutParams();
        if (valueLp != null) {
            valueLp.setMarginEnd(0);
            parts.value.setLayoutParams(valueLp);
        }
    }

    private int dp(float dp) {
        return HyperSettingsUi.dp(this, dp);
    }

    private float dpF(float dp) {
        return HyperSettingsUi.dpF(this, dp);
    }

    /**
     * Draws the app icon clipped to a rounded squircle shape built by HyperSettingsUi. It is
     * marked unimportant for accessibility because the app name follows it.
     */
    private static final class SquircleIconView extends View {
        private final Drawable mDrawable;
        private final Path mClipPath = new Path();
        private final RectF mBoundsF = new RectF();
        private final float mRadiusPx;

        SquircleIconView(Context context, Drawable drawable, float radiusPx) {
            super(context);
            mDrawable = drawable != null ? drawable.mutate() : null;
            mRadiusPx = radiusPx;
            setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);
            // The clip path depends on the view size, so it and the drawable bounds are rebuilt on
            // every size change.
            mBoundsF.set(0, 0, w, h);
            HyperSettingsUi.buildSquirclePath(mBoundsF, mRadiusPx, mClipPath);
            if (mDrawable != null) {
                mDrawable.setBounds(0, 0, w, h);
            }
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // Nothing is drawn before the first layout gives the path a shape, or when no icon was
            // loaded.
            if (mDrawable == null || mClipPath.isEmpty()) {
                return;
            }
            // Saving and restoring around the clip keeps it from affecting anything drawn later on
            // this canvas.
            int save = canvas.save();
            canvas.clipPath(mClipPath);
            mDrawable.draw(canvas);
            canvas.restoreToCount(save);
        }
    }
}
