/*
 * Runs the on-device model settings page: a card of preset catalog models with their download
 * state, download settings (source and Wi-Fi only), and a list of local model folders with import
 * and storage rows. Settings and the active model path are read from and written to a content
 * provider through `call`. Provider calls and disk scans run on short-lived threads, which post
 * back with `runOnUiThread` and drop the result if the activity is finishing or destroyed.
 * `mConfig` is the shared state: `applyConfig` replaces it from provider replies, and the catalog
 * rows and action sheets read it. The download manager's listener is held only between `onStart`
 * and `onStop`; each state change redraws the catalog, and when no download is active it also
 * rereads disk and provider.
 */
package io.github.nortera.localainotif;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import io.github.nortera.localainotif.HyperSettingsUi.ChoiceItem;
import io.github.nortera.localainotif.HyperSettingsUi.NavRowParts;
import io.github.nortera.localainotif.HyperSettingsUi.Palette;
import io.github.nortera.localainotif.HyperSettingsUi.SwitchRowParts;
import io.github.nortera.localainotif.ModelCatalog.ModelSpec;
import io.github.nortera.localainotif.ModelDownloadManager.Snapshot;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/**
 * 端侧模型页面：下载目录中的模型、导入本地模型、启用、浏览与删除。
 */
public final class ModelDownloadActivity extends Activity implements ModelDownloadManager.Listener {
    /**
     * Authority for every provider call here: `get_config`, `set_config`, `set_model_path` and
     * `reset_engine`.
     */
    private static final Uri PROVIDER = Uri.parse("content://io.github.nortera.localainotif.provider");
    /** Same order as the ChoiceItem list in the source dialog. */
    private static final String[] SOURCES = {"modelscope", "hf_mirror", "huggingface"};
    /**
     * Request code for the folder picker, matched again in `onActivityResult`.
     */
    private static final int REQUEST_IMPORT = 1;

    private Palette mPalette;
    private ModelDownloadManager mManager;
    private LinearLayout mCatalogCard;
    private LinearLayout mLocalList;
    private NavRowParts mImportRow;
    private NavRowParts mSourceRow;
    private SwitchRowParts mWifiRow;
    private NavRowParts mStorageRow;
    /**
     * True while a Wi-Fi setting save is in flight; it blocks further taps and keeps `applyConfig`
     * from overwriting the toggle the user just flipped.
     */
    private boolean mWifiBusy;
    /** Last get_config reply; empty until the first load, so the provider's defaults apply. */
    private Bundle mConfig = new Bundle();
    /**
     * Replaced as a whole on the UI thread by `refresh`, then drawn by `renderLocal`.
     */
    private List<LocalModel> mLocal = new ArrayList<>();

    /** One row of the local list, computed off the main thread. */
    private record LocalModel(File dir, String title, String summary, Uri source, boolean inUse) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is applied before `super.onCreate` so the window is created with it; the
        // returned dark flag picks the palette.
        boolean dark = HyperSettingsUi.applyTheme(this);
        super.onCreate(savedInstanceState);
        mPalette = Palette.of(dark);
        HyperSettingsUi.configureEdgeToEdge(this, mPalette);
        mManager = ModelDownloadManager.getInstance(this);
        setContentView(buildContentView());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Opened again from a download notification: the page stays and shows the latest state.
        super.onNewIntent(intent);
        // Stores the new intent so `getIntent` returns it rather than the one that first created
        // the page.
        setIntent(intent);
        refresh();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The listener only lives while the page is started, so changes made while stopped are
        // caught up by drawing the catalog at once.
        mManager.addListener(this);
        renderCatalog();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The notice is consumed here, so a completion message shows once even if it is also
        // checked in `onDownloadStateChanged`.
        showCompletionNotice();
        refresh();
    }

    @Override
    protected void onStop() {
        mManager.removeListener(this);
        super.onStop();
    }

    @Override
    public void onDownloadStateChanged() {
        // Listener callbacks can still arrive while the activity is closing; views are not touched
        // then.
        if (isFinishing() || isDestroyed()) return;
        showCompletionNotice();
        renderCatalog();
        // Without an active download an install, import or cancel may have changed the disk and
        // the provider's model, so both are read again.
        if (mManager.getActiveSnapshot() == null) refresh();
    }

    /**
     * Builds the views once and keeps the rows that change in fields; their values are filled in
     * later by `applyConfig` and `refresh`.
     */
    private View buildContentView() {
        HyperSettingsUi.PageShell shell = HyperSettingsUi.buildPageShell(this, mPalette, "端侧模型", true);
        LinearLayout content = shell.content;

        content.addView(HyperSettingsUi.createSmallTitle(this, mPalette, "模型下载", 4));
        mCatalogCard = HyperSettingsUi.createGroupCard(this, mPalette, 0);
        content.addView(mCatalogCard);

        content.addView(HyperSettingsUi.createSmallTitle(this, mPalette, "下载设置", 18));
        LinearLayout settings = HyperSettingsUi.createGroupCard(this, mPalette, 0);
        // Shows the `modelscope` labels, the same default `applyConfig` uses, until the first
        // config reply arrives.
        mSourceRow = HyperSettingsUi.createNavRow(this, mPalette, "下载源",
                ModelCatalog.sourceDisplaySubtitle("modelscope"),
                ModelCatalog.sourceDisplayName("modelscope"), false, true, false);
        mSourceRow.row.setOnClickListener(v -> showSourceDialog());
        settings.addView(mSourceRow.row);
        settings.addView(HyperSettingsUi.createInsetDivider(this, mPalette));
        mWifiRow = HyperSettingsUi.createSwitchRow(this, mPalette, "仅 Wi-Fi 下载",
                "使用移动数据时不开始下载。", true, false, true);
        // The toggle flips at once, the row is locked, and the new value is saved; if the save
        // fails the toggle goes back. Example: on → tap shows off; if the provider fails,
        // `onDone(false)` sets it on again.
        mWifiRow.row.setOnClickListener(v -> {
            if (mWifiBusy) return;
            boolean next = !mWifiRow.toggle.isChecked();
            v.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK);
            mWifiRow.toggle.setChecked(next, true);
            mWifiBusy = true;
            mWifiRow.row.setClickable(false);
            Bundle patch = new Bundle();
            patch.putBoolean("wifi_only_download", next);
            saveConfig(patch, saved -> {
                mWifiBusy = false;
                mWifiRow.row.setClickable(true);
                // `saveConfig` runs this before `applyConfig`, so on success `mWifiBusy` is
                // already false and the reply's value is applied to the toggle.
                if (!saved) mWifiRow.toggle.setChecked(!next, true);
            });
        });
        settings.addView(mWifiRow.row);
        content.addView(settings);

        content.addView(HyperSettingsUi.createSmallTitle(this, mPalette, "本地模型", 18));
        LinearLayout localCard = HyperSettingsUi.createGroupCard(this, mPalette, 0);
        mLocalList = new LinearLayout(this);
        mLocalList.setOrientation(LinearLayout.VERTICAL);
        localCard.addView(mLocalList);
        mImportRow = HyperSettingsUi.createNavRow(this, mPalette, "导入模型文件夹",
                "选择包含 config.json 的 MNN 模型目录", null, false, false, false);
        mImportRow.row.setOnClickListener(v -> {
            // A second picker is not opened while an import is still running.
            if (mManager.isImporting()) return;
            startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), REQUEST_IMPORT);
        });
        localCard.addView(mImportRow.row);
        localCard.addView(HyperSettingsUi.createInsetDivider(this, mPalette));
        mStorageRow = HyperSettingsUi.createNavRow(this, mPalette, "存储空间", "", "检查中",
                false, false, true);
        // The storage row only displays figures, so it has no chevron and takes no clicks.
        mStorageRow.chevron.setVisibility(View.GONE);
        mStorageRow.row.setClickable(false);
        localCard.addView(mStorageRow.row);
        content.addView(localCard);

        content.addView(HyperSettingsUi.createFooter(this, mPalette,
                "模型仅保存在本应用私有目录，推理全程在本地完成。"));
        return shell.root;
    }

    /** Reads the provider, the local models and the storage figures off the main thread. */
    private void refresh() {
        // Provider query, folder scan and size sums all run off the main thread; only the finished
        // values reach the UI.
        new Thread(() -> {
            Bundle config = null;
            try {
                // A provider failure leaves `config` null; the page then keeps its previous
                // settings and marks no folder as in use.
                config = getContentResolver().call(PROVIDER, "get_config", null, null);
            } catch (RuntimeException ignored) {
            }
            // A folder counts as in use only when the provider reports `model_ready`; canonical
            // paths are compared, so two spellings of the same directory still match.
            String active = config != null && config.getBoolean("model_ready")
                    ? ModelCatalog.canonicalOrAbsolute(new File(config.getString("model_path", "")))
                    : null;
            List<LocalModel> local = new ArrayList<>();
            // Each folder takes its title from a matching catalog preset, else its folder name.
            // Its summary starts with "导入自 " and the source label when it has a recorded source,
            // else "应用内下载", then " · " and its size on disk.
            for (File dir : LocalModels.list(this)) {
                ModelSpec spec = ModelCatalog.findByPath(this, dir.getPath());
                Uri source = LocalModels.source(dir);
                local.add(new LocalModel(dir, spec != null ? spec.displayName : dir.getName(),
                        (source != null ? "导入自 " + LocalModels.sourceLabel(source) : "应用内下载")
                                + " · " + ModelCatalog.formatBytes(ModelCatalog.directorySizeBytes(dir)),
                        source, ModelCatalog.canonicalOrAbsolute(dir).equals(active)));
            }
            ModelCatalog.ActiveSize size = ModelCatalog.ActiveSize.read(config);
            long free = ModelCatalog.availableStorageBytes(this);
            Bundle result = config;
            runOnUiThread(() -> {
                if (isFinishing() || isDestroyed()) return;
                // With no reply the previous `mConfig` and setting rows stay as they were, while
                // the local list and storage figures are still updated.
                if (result != null) applyConfig(result);
                mLocal = local;
                renderLocal();
                mStorageRow.value.setText("可用 " + ModelCatalog.formatBytes(free));
                // Without a size for the active model, the summary shows the 200 MB reserve hint
                // instead.
                mStorageRow.summary.setText(size != null
                        ? "当前模型占用 " + ModelCatalog.formatBytes(size.bytes()) : "下载时需额外预留 200 MB");
                mStorageRow.summary.setVisibility(View.VISIBLE);
            });
        }, "LocalAiNotif-model-load").start();
    }

    /**
     * Takes either a `get_config` or a `set_config` reply. Missing keys fall back to `modelscope`
     * and Wi-Fi only on. The catalog is redrawn afterwards because its in-use state and its sheet
     * actions depend on this bundle.
     */
    private void applyConfig(Bundle config) {
        mConfig = config;
        String source = config.getString("download_source", "modelscope");
        mSourceRow.value.setText(ModelCatalog.sourceDisplayName(source));
        mSourceRow.summary.setText(ModelCatalog.sourceDisplaySubtitle(source));
        // Skipped while a save is in flight so the user's pending choice is not undone by an older
        // reply.
        if (!mWifiBusy) mWifiRow.toggle.setChecked(config.getBoolean("wifi_only_download", true), false);
        renderCatalog();
    }

    /**
     * Rebuilds the whole card on every call. An active download state from the manager takes
     * priority; only outside those states does the row show in use, downloaded or download.
     */
    private void renderCatalog() {
        mCatalogCard.removeAllViews();
        boolean ready = mConfig.getBoolean("model_ready");
        // The in-use preset is matched by path and later compared by reference to each entry of
        // `PRESETS`.
        ModelSpec inUse = ready ? ModelCatalog.findByPath(this, mConfig.getString("model_path")) : null;
        for (int i = 0; i < ModelCatalog.PRESETS.size(); i++) {
            ModelSpec spec = ModelCatalog.PRESETS.get(i);
            Snapshot s = mManager.getSnapshot(spec.id);
            boolean installed = ModelCatalog.isInstalled(this, spec);
            String value;
            int color;
            switch (s.state) {
                case FETCHING_META -> { value = "准备中"; color = mPalette.accent; }
                case DOWNLOADING -> { value = s.progressPercent() + "%"; color = mPalette.accent; }
                case VERIFYING -> { value = "校验中"; color = mPalette.accent; }
                case PAUSED -> { value = "已暂停"; color = mPalette.statusWarn; }
                case FAILED -> { value = "失败"; color = mPalette.danger; }
                default -> {
                    // Example: installed and active gives "使用中" in the ready colour, installed
                    // only gives "已下载", and not installed gives "下载" in the secondary text colour.
                    value = spec == inUse ? "使用中" : installed ? "已下载" : "下载";
                    color = installed ? mPalette.statusReady : mPalette.textSecondary;
                }
            }
            // A divider goes before every row except the first, so none trails the last row.
            if (i > 0) mCatalogCard.addView(HyperSettingsUi.createInsetDivider(this, mPalette));
            NavRowParts parts = HyperSettingsUi.createNavRow(this, mPalette,
                    spec.displayName + (spec.badgeText != null ? "（" + spec.badgeText + "）" : ""),
                    stateText(spec, s, installed, spec == inUse), value, true,
                    i == 0, i == ModelCatalog.PRESETS.size() - 1);
            parts.statusDot.setVisibility(View.VISIBLE);
            parts.statusDot.setColor(color);
            parts.value.setTextColor(color);
            parts.row.setOnClickListener(v -> showModelSheet(spec));
            mCatalogCard.addView(parts.row);
        }
    }

    /**
     * Builds the row and sheet subtitle from the snapshot; the byte pair is formatted first even
     * for states that do not show it.
     */
    private static String stateText(ModelSpec spec, Snapshot s, boolean installed, boolean inUse) {
        String bytes = ModelCatalog.formatBytes(s.downloadedBytes) + " / " + ModelCatalog.formatBytes(s.totalBytes);
        return switch (s.state) {
            case FETCHING_META -> "正在获取文件清单…";
            case DOWNLOADING -> {
                String speed = ModelCatalog.formatSpeed(s.speedBytesPerSec);
                // Speed and file count are added only when present. Example: speed text empty,
                // totalFiles 0 gives just the percent and bytes; totalFiles 5 with 3 completed
                // adds " · 文件 3/5".
                yield "正在下载 " + s.progressPercent() + "% · " + bytes
                        + (speed.isEmpty() ? "" : " · " + speed)
                        + (s.totalFiles > 0 ? " · 文件 " + s.completedFiles + "/" + s.totalFiles : "");
            }
            case PAUSED -> "已暂停 · " + bytes;
            case VERIFYING -> "正在校验模型文件完整性…";
            case FAILED -> "下载失败：" + s.errorMessage;
            default -> inUse ? "已启用，用于通知分类和摘要" : installed ? "已下载，可启用" : "未下载 · " + spec.specFootnote;
        };
    }

    /**
     * Each model row is followed by a divider, which also separates the last model from the import
     * row below it.
     */
    private void renderLocal() {
        mLocalList.removeAllViews();
        for (LocalModel model : mLocal) {
            NavRowParts parts = HyperSettingsUi.createNavRow(this, mPalette, model.title(), model.summary(),
                    model.inUse() ? "使用中" : null, false, mLocalList.getChildCount() == 0, false);
            parts.row.setOnClickListener(v -> showLocalSheet(model));
            mLocalList.addView(parts.row);
            mLocalList.addView(HyperSettingsUi.createInsetDivider(this, mPalette));
        }
        mImportRow.summary.setText(mManager.isImporting() ? "正在导入…" : "选择包含 config.json 的 MNN 模型目录");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a confirmed pick with a tree URI starts an import; cancelling the picker does
        // nothing. Progress then arrives through the listener.
        if (requestCode == REQUEST_IMPORT && resultCode == RESULT_OK && data != null && data.getData() != null) {
            mManager.importLocalModel(data.getData());
        }
    }

    /**
     * Actions are chosen from the snapshot state and installed/in-use flags. The `LinkedHashMap`
     * keeps insertion order, which becomes the button order, and the first action is shown as
     * primary.
     */
    private void showModelSheet(ModelSpec spec) {
        Snapshot s = mManager.getSnapshot(spec.id);
        File dir = ModelCatalog.modelDir(this, spec);
        boolean installed = ModelCatalog.isInstalled(this, spec);
        boolean inUse = mConfig.getBoolean("model_ready")
                && ModelCatalog.findByPath(this, mConfig.getString("model_path")) == spec;
        Map<String, Runnable> actions = new LinkedHashMap<>();
        switch (s.state) {
            // `VERIFYING` falls to the empty default branch, so during verification the sheet
            // offers only close.
            case FETCHING_META, DOWNLOADING -> actions.put("暂停", () -> mManager.pauseDownload(spec.id));
            case PAUSED -> actions.put("继续下载", () -> startDownload(spec));
            case FAILED -> actions.put("重试", () -> startDownload(spec));
            case IDLE -> {
                if (!installed) {
                    actions.put("下载", () -> startDownload(spec));
                } else if (!inUse) {
                    actions.put("启用", () -> enable(dir, spec.displayName));
                }
                if (installed) actions.put("删除", () -> confirmDelete(dir, spec.displayName));
            }
            default -> {
            }
        }
        // Cancel is added after the state action. Example: a paused download gives "继续下载"
        // (primary), "取消下载", then "关闭".
        if (s.state != ModelDownloadManager.State.IDLE && s.state != ModelDownloadManager.State.VERIFYING) {
            actions.put("取消下载", () -> mManager.cancelDownload(spec.id));
        }
        showSheet(spec.displayName, stateText(spec, s, installed, inUse) + "\n\n" + spec.shortSummary
                + "\n" + spec.detailDescription + "\n\n量化：" + spec.quantizationLabel
                + "\n大小：" + spec.specFootnote + "\n\n峰值内存\n" + spec.peakRamLabel
                + "\n\n推理耗时\n" + spec.speedLabel, actions);
    }

    /**
     * Enable is offered only for a folder that is not in use. Browse source appears only for
     * imported folders. Delete is always listed.
     */
    private void showLocalSheet(LocalModel model) {
        Map<String, Runnable> actions = new LinkedHashMap<>();
        if (!model.inUse()) actions.put("启用", () -> enable(model.dir(), model.title()));
        actions.put("浏览文件", () -> new ModelFolderDialog(this, mPalette, Uri.fromFile(model.dir())).show());
        if (model.source() != null) {
            actions.put("浏览来源文件夹", () -> new ModelFolderDialog(this, mPalette, model.source()).show());
        }
        actions.put("删除", () -> confirmDelete(model.dir(), model.title()));
        showSheet(model.title(), model.summary() + "\n" + model.dir().getPath(), actions);
    }

    /** Bottom sheet with a title, a text and one button per action (the first one primary). */
    private void showSheet(String title, String body, Map<String, Runnable> actions) {
        Dialog dialog = HyperSettingsUi.createBottomSheetDialog(this, mPalette);
        LinearLayout card = HyperSettingsUi.createDialogCard(this, mPalette);
        card.setPadding(dp(20), dp(22), dp(20), dp(20));
        TextView titleView = new TextView(this);
        titleView.setText(title);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17.5f);
        titleView.setTypeface(HyperSettingsUi.typeface(500));
        titleView.setTextColor(mPalette.textPrimary);
        card.addView(titleView);
        TextView bodyView = new TextView(this);
        bodyView.setText(body);
        bodyView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        bodyView.setTextColor(mPalette.textSecondary);
        bodyView.setPadding(0, dp(10), 0, dp(6));
        card.addView(bodyView);
        actions.put("关闭", null);
        boolean first = true;
        for (Map.Entry<String, Runnable> action : actions.entrySet()) {
            TextView button = HyperSettingsUi.createSheetButton(this, mPalette, action.getKey(),
                    first && action.getValue() != null ? HyperSettingsUi.CapsuleStyle.PRIMARY_BLUE
                            : HyperSettingsUi.CapsuleStyle.SECONDARY_GRAY);
            button.setOnClickListener(v -> {
                // The sheet is closed before the action runs, so any confirm dialog the action
                // opens is not stacked under it.
                dialog.dismiss();
                if (action.getValue() != null) action.getValue().run();
            });
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, dp(46));
            lp.topMargin = dp(10);
            card.addView(button, lp);
            first = false;
        }
        HyperSettingsUi.attachBottomSheetContent(this, dialog, card);
        dialog.show();
    }

    private void startDownload(ModelSpec spec) {
        // Defaults to Wi-Fi only, so before the first config load a download is refused on a
        // metered network.
        if (mConfig.getBoolean("wifi_only_download", true) && !mManager.isOnUnmeteredWifi()) {
            Toast.makeText(this, "已开启仅 Wi-Fi 下载，请连接 Wi-Fi 后重试", Toast.LENGTH_SHORT).show();
            return;
        }
        // The manager returns a message to show when it cannot start, or null when it started.
        String error = mManager.startDownload(spec.id, mConfig.getString("download_source", "modelscope"));
        if (error != null) Toast.makeText(this, error, Toast.LENGTH_SHORT).show();
    }

    private void showSourceDialog() {
        List<ChoiceItem> items = new ArrayList<>();
        for (String source : SOURCES) {
            items.add(new ChoiceItem(ModelCatalog.sourceDisplayName(source),
                    ModelCatalog.sourceDisplaySubtitle(source)));
        }
        String current = mConfig.getString("download_source", "modelscope");
        // An unknown stored source gives index -1, so no item is preselected.
        HyperSettingsUi.showChoiceDialog(this, mPalette, "下载源", items,
                List.of(SOURCES).indexOf(current), which -> {
                    // Picking the current source saves nothing.
                    if (SOURCES[which].equals(current)) return;
                    Bundle patch = new Bundle();
                    patch.putString("download_source", SOURCES[which]);
                    // No callback is needed; a successful reply goes through `applyConfig`, which
                    // updates the source row.
                    saveConfig(patch, null);
                });
    }

    /** Saves one setting; onDone hears whether it was saved, then the reply becomes the config. */
    private void saveConfig(Bundle patch, Consumer<Boolean> onDone) {
        // The provider write runs on a background thread; `onDone` gets true only when `call`
        // returned a status "0" reply.
        new Thread(() -> {
            Bundle response = call("set_config", patch);
            runOnUiThread(() -> {
                if (isFinishing() || isDestroyed()) return;
                // `onDone` runs before `applyConfig` so the Wi-Fi row is unlocked before the
                // reply's value is applied to it.
                if (onDone != null) onDone.accept(response != null);
                if (response != null) {
                    applyConfig(response);
                } else {
                    Toast.makeText(this, "无法保存下载设置", Toast.LENGTH_SHORT).show();
                }
            });
        }, "LocalAiNotif-model-save").start();
    }

    /**
     * Sends the absolute folder path to the provider. The page refreshes on success or failure, so
     * the in-use marks always follow what the provider reports.
     */
    private void enable(File dir, String name) {
        new Thread(() -> {
            Bundle args = new Bundle();
            args.putString("model_path", dir.getAbsolutePath());
            Bundle response = call("set_model_path", args);
            runOnUiThread(() -> {
                if (isFinishing() || isDestroyed()) return;
                Toast.makeText(this, response != null ? "已启用 " + name : "无法启用该模型",
                        Toast.LENGTH_SHORT).show();
                refresh();
            });
        }, "LocalAiNotif-model-enable").start();
    }

    /**
     * After confirmation, deletion runs on a background thread and the result is reported with a
     * toast and a refresh.
     */
    private void confirmDelete(File dir, String name) {
        HyperSettingsUi.showConfirmDialog(this, mPalette, "删除模型",
                "将删除 " + name + " 的全部文件，删除后需重新下载或导入。", "删除", true, () -> new Thread(() -> {
                    String error = null;
                    try {
                        // The config is read fresh here rather than from `mConfig`, and
                        // `model_ready` is not checked; only the canonical paths are compared.
                        Bundle config = getContentResolver().call(PROVIDER, "get_config", null, null);
                        boolean wasActive = config != null && ModelCatalog.canonicalOrAbsolute(
                                new File(config.getString("model_path", ""))).equals(
                                ModelCatalog.canonicalOrAbsolute(dir));
                        // If deletion throws, the engine reset is skipped and the exception
                        // message is shown instead.
                        LocalModels.deleteCopy(this, dir);
                        // The engine may still hold the deleted model; it is dropped at once.
                        if (wasActive) call("reset_engine", null);
                    } catch (IOException | RuntimeException e) {
                        error = "删除失败：" + e.getLocalizedMessage();
                    }
                    String message = error != null ? error : "已删除 " + name;
                    runOnUiThread(() -> {
                        if (isFinishing() || isDestroyed()) return;
                        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
                        refresh();
                    });
                }, "LocalAiNotif-model-delete").start());
    }

    /** Provider call; null unless it answered with status "0". */
    private Bundle call(String method, Bundle extras) {
        try {
            Bundle response = getContentResolver().call(PROVIDER, method, null, extras);
            return response != null && "0".equals(response.getString("status")) ? response : null;
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    private void showCompletionNotice() {
        // Returns a pending completion message once and clears it, so a later call gets null.
        String notice = mManager.consumeLastCompletionNotice();
        if (notice != null) Toast.makeText(this, notice, Toast.LENGTH_LONG).show();
    }

    /**
     * Converts density-independent pixels to pixels for this activity's display.
     */
    private int dp(float value) {
        return HyperSettingsUi.dp(this, value);
    }
}
