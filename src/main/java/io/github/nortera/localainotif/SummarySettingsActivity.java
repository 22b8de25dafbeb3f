/*
 * Shows a settings page with one switch and three choice rows for summary timing and content
 * thresholds, and keeps them in step with a content provider. On start, loadConfig calls
 * "get_config" on a background thread, and applyConfig copies the returned Bundle into the
 * m-fields and the row views on the UI thread. Each edit sends a one-key patch Bundle through
 * saveConfig ("set_config"). The row text changes only when applyConfig receives the provider's
 * reply. The screen-on switch is the one exception: it flips at once and is reverted if the save
 * fails.
 */
package io.github.nortera.localainotif;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.util.Arrays;
import java.util.List;

public final class SummarySettingsActivity extends Activity {
    /**
     * Both provider calls go to this URI; only the method name differs, "get_config" or
     * "set_config".
     */
    private static final Uri PROVIDER =
            Uri.parse("content://io.github.nortera.localainotif.provider");
    /**
     * Each index matches the choice at the same position in showWaitDialog, because the chosen
     * position indexes this array directly; keep the two lists the same length and order.
     */
    private static final int[] WAIT_OPTIONS = {0, 5, 15, 30, 60};
    /**
     * Aligned by position with the choices in showThresholdDialog.
     */
    private static final int[] THRESHOLD_OPTIONS = {1, 2, 3, 5};
    /**
     * Aligned by position with the choices in showMinLengthDialog.
     */
    private static final int[] MIN_LENGTH_OPTIONS = {0, 10, 15, 30, 50};

    private HyperSettingsUi.Palette mPalette;
    private HyperSettingsUi.SwitchRowParts mScreenOnRow;
    private HyperSettingsUi.NavRowParts mWaitRow;
    private HyperSettingsUi.NavRowParts mThresholdRow;
    private HyperSettingsUi.NavRowParts mMinLengthRow;

    /**
     * These values label the rows until the provider answers; applyConfig then overwrites all
     * four.
     */
    private boolean mScreenOn = true;
    private int mWaitSeconds = 0;
    private int mThreshold = 1;
    private int mMinLength = 15;
    /**
     * True while a screen-on save is running; both save callbacks clear it, so taps in between are
     * ignored.
     */
    private boolean mScreenOnBusy;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate, and its boolean result picks the palette
        // used by every view built below.
        boolean dark = HyperSettingsUi.applyTheme(this);
        super.onCreate(savedInstanceState);
        mPalette = HyperSettingsUi.Palette.of(dark);
        HyperSettingsUi.configureEdgeToEdge(this, mPalette);
        // The views are built before loadConfig starts, so applyConfig always finds the row fields
        // set when the reply arrives.
        setContentView(buildContentView());
        loadConfig();
    }

    private View buildContentView() {
        HyperSettingsUi.PageShell shell =
                HyperSettingsUi.buildPageShell(this, mPalette, "摘要设置", true);
        LinearLayout content = shell.content;

        content.addView(HyperSettingsUi.createSmallTitle(this, mPalette, "触发时机", 4));
        LinearLayout timing = HyperSettingsUi.createGroupCard(this, mPalette, 0);
        mScreenOnRow = HyperSettingsUi.createSwitchRow(this, mPalette,
                "亮屏时生成摘要",
                "关闭后仅在息屏时生成摘要，亮屏期间保持原文。",
                mScreenOn, true, false);
        mScreenOnRow.row.setOnClickListener(view -> {
            if (mScreenOnBusy) {
                return;
            }
            // The new value is the inverse of what the switch shows now, not of mScreenOn.
            boolean next = !mScreenOnRow.toggle.isChecked();
            view.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK);
            // Optimistic update: the switch moves before the provider confirms.
            mScreenOnRow.toggle.setChecked(next, true);
            mScreenOnBusy = true;
            // Making the row unclickable plus the busy flag keeps a second save from starting
            // before the first returns.
            mScreenOnRow.row.setClickable(false);
            Bundle patch = new Bundle();
            patch.putBoolean("summarize_screen_on", next);
            // On success the switch is left as set; applyConfig has already rechecked it from the
            // reply.
            saveConfig(patch, () -> {
                mScreenOnBusy = false;
                mScreenOnRow.row.setClickable(true);
            }, () -> {
                // On failure the switch goes back to its old value, which is the inverse of next.
                mScreenOnRow.toggle.setChecked(!next, true);
                mScreenOnBusy = false;
                mScreenOnRow.row.setClickable(true);
            });
        });
        timing.addView(mScreenOnRow.row);
        timing.addView(HyperSettingsUi.createInsetDivider(this, mPalette));

        mWaitRow = HyperSettingsUi.createNavRow(this, mPalette,
                "合并等待时间",
                "收到通知后延迟汇总，减少短时间内重复推理。",
                formatWait(mWaitSeconds), false, false, false);
        mWaitRow.row.setOnClickListener(view -> showWaitDialog());
        timing.addView(mWaitRow.row);
        timing.addView(HyperSettingsUi.createInsetDivider(this, mPalette));

        mThresholdRow = HyperSettingsUi.createNavRow(this, mPalette,
                "最小触发数量",
                "待处理通知达到设定数量后再启动调度。",
                formatThreshold(mThreshold), false, false, true);
        mThresholdRow.row.setOnClickListener(view -> showThresholdDialog());
        timing.addView(mThresholdRow.row);
        content.addView(timing);

        content.addView(HyperSettingsUi.createSmallTitle(this, mPalette, "内容门槛", 18));
        LinearLayout threshold = HyperSettingsUi.createGroupCard(this, mPalette, 0);

        mMinLengthRow = HyperSettingsUi.createNavRow(this, mPalette,
                "最小字数门槛",
                "普通折叠通知总正文超过此字数才生成摘要，重要通知不受限制。",
                formatMinLength(mMinLength), false, true, true);
        mMinLengthRow.row.setOnClickListener(view -> showMinLengthDialog());
        threshold.addView(mMinLengthRow.row);
        content.addView(threshold);

        content.addView(HyperSettingsUi.createFooter(this, mPalette,
                "修改后会立即同步至系统通知服务，无需重启设备。"));
        return shell.root;
    }

    private void showWaitDialog() {
        List<HyperSettingsUi.ChoiceItem> choices = Arrays.asList(
                new HyperSettingsUi.ChoiceItem("立即触发（0 秒）",
                        "收到通知后立刻调度，响应最快"),
                new HyperSettingsUi.ChoiceItem("5 秒", "合并连续到达的多条短消息"),
                new HyperSettingsUi.ChoiceItem("15 秒", "适合高频群聊通知"),
                new HyperSettingsUi.ChoiceItem("30 秒", "明显降低短时间内推理频次"),
                new HyperSettingsUi.ChoiceItem("60 秒", "更省电，汇总周期更长"));
        // Returns -1 when the stored value is not one of the options, for example 20 seconds from
        // the provider.
        int checked = indexOf(WAIT_OPTIONS, mWaitSeconds);
        HyperSettingsUi.showChoiceDialog(this, mPalette, "合并等待时间", choices, checked,
                which -> {
                    int value = WAIT_OPTIONS[which];
                    // Choosing the value already stored sends nothing.
                    if (value == mWaitSeconds) {
                        return;
                    }
                    Bundle patch = new Bundle();
                    patch.putInt("wait_seconds", value);
                    // No callbacks here; the row label is updated only through applyConfig on a
                    // successful reply, and a failure only shows the toast.
                    saveConfig(patch, null, null);
                });
    }

    private void showThresholdDialog() {
        List<HyperSettingsUi.ChoiceItem> choices = Arrays.asList(
                new HyperSettingsUi.ChoiceItem("1 条（默认）", "满足条件立即调度"),
                new HyperSettingsUi.ChoiceItem("2 条", "至少累计 2 条待处理通知"),
                new HyperSettingsUi.ChoiceItem("3 条", "至少累计 3 条待处理通知"),
                new HyperSettingsUi.ChoiceItem("5 条", "仅在消息较多时统一处理"));
        int checked = indexOf(THRESHOLD_OPTIONS, mThreshold);
        HyperSettingsUi.showChoiceDialog(this, mPalette, "最小触发数量", choices, checked,
                which -> {
                    int value = THRESHOLD_OPTIONS[which];
                    if (value == mThreshold) {
                        return;
                    }
                    Bundle patch = new Bundle();
                    patch.putInt("notification_threshold", value);
                    saveConfig(patch, null, null);
                });
    }

    private void showMinLengthDialog() {
        List<HyperSettingsUi.ChoiceItem> choices = Arrays.asList(
                new HyperSettingsUi.ChoiceItem("不限制（0 字）", "所有符合条件的折叠组均生成摘要"),
                new HyperSettingsUi.ChoiceItem("10 字", "跳过极短提醒"),
                new HyperSettingsUi.ChoiceItem("15 字（默认）", "兼顾简短消息与长通知可读性"),
                new HyperSettingsUi.ChoiceItem("30 字", "仅对较长内容生成摘要"),
                new HyperSettingsUi.ChoiceItem("50 字", "仅对明显偏长的通知组概括"));
        int checked = indexOf(MIN_LENGTH_OPTIONS, mMinLength);
        HyperSettingsUi.showChoiceDialog(this, mPalette, "最小字数门槛", choices, checked,
                which -> {
                    int value = MIN_LENGTH_OPTIONS[which];
                    if (value == mMinLength) {
                        return;
                    }
                    Bundle patch = new Bundle();
                    patch.putInt("min_length", value);
                    saveConfig(patch, null, null);
                });
    }

    private void loadConfig() {
        // The provider call runs off the main thread; the result is passed back through
        // runOnUiThread.
        new Thread(() -> {
            Bundle response = null;
            try {
                response = getContentResolver().call(PROVIDER, "get_config", null, null);
            } catch (RuntimeException ignored) {
            }
            // Copied into a local that is not reassigned so the lambda below can capture it.
            Bundle result = response;
            runOnUiThread(() -> {
                // The activity may have finished while the call ran; a null reply (the call threw
                // or returned nothing) leaves the initial values in place.
                if (isFinishing() || isDestroyed() || result == null) {
                    return;
                }
                applyConfig(result, false);
            });
        }, "LocalAiNotif-summary-load").start();
    }

    private void saveConfig(Bundle patch, Runnable onSuccess, Runnable onFailure) {
        new Thread(() -> {
            Bundle response = null;
            try {
                response = getContentResolver().call(PROVIDER, "set_config", null, patch);
                // Any status other than "0", including a missing status, counts as failure, the
                // same as an exception or a null reply.
                if (response != null && !"0".equals(response.getString("status"))) {
                    response = null;
                }
            } catch (RuntimeException ignored) {
            }
            Bundle result = response;
            runOnUiThread(() -> {
                if (isFinishing() || isDestroyed()) {
                    return;
                }
                if (result != null) {
                    // The reply is read as a full config: keys it lacks fall back to the defaults
                    // in applyConfig, and the switch is animated.
                    applyConfig(result, true);
                    if (onSuccess != null) {
                        onSuccess.run();
                    }
                } else {
                    if (onFailure != null) {
                        onFailure.run();
                    }
                    // The toast is shown after onFailure has run, so a reverted switch is already
                    // back when it appears.
                    Toast.makeText(this, "无法保存摘要设置", Toast.LENGTH_SHORT).show();
                }
            });
        }, "LocalAiNotif-summary-save").start();
    }

    private void applyConfig(Bundle response, boolean animateToggle) {
        // Defaults apply per key: a reply without "min_length", for example, sets mMinLength to
        // Config.DEFAULT_MIN_LENGTH.
        mScreenOn = response.getBoolean("summarize_screen_on", true);
        mWaitSeconds = response.getInt("wait_seconds", Config.DEFAULT_WAIT_SECONDS);
        mThreshold = response.getInt("notification_threshold", Config.DEFAULT_NOTIFICATION_THRESHOLD);
        mMinLength = response.getInt("min_length", Config.DEFAULT_MIN_LENGTH);
        // The null checks only matter if this runs before buildContentView; in onCreate the rows
        // are always built first.
        if (mScreenOnRow != null) {
            mScreenOnRow.toggle.setChecked(mScreenOn, animateToggle);
        }
        if (mWaitRow != null) {
            mWaitRow.value.setText(formatWait(mWaitSeconds));
        }
        if (mThresholdRow != null) {
            mThresholdRow.value.setText(formatThreshold(mThreshold));
        }
        if (mMinLengthRow != null) {
            mMinLengthRow.value.setText(formatMinLength(mMinLength));
        }
    }

    /**
     * Linear search for the first match; returns -1 if the value is absent or the array is empty.
     */
    private static int indexOf(int[] values, int target) {
        for (int index = 0; index < values.length; index++) {
            if (values[index] == target) {
                return index;
            }
        }
        return -1;
    }

    private static String formatWait(int seconds) {
        // Zero or a negative value gets the immediate label; 15 gives "15 秒".
        return seconds <= 0 ? "立即触发" : seconds + " 秒";
    }

    private static String formatThreshold(int threshold) {
        return threshold + " 条";
    }

    private static String formatMinLength(int length) {
        // Zero or less is shown as no limit; 30 gives "30 字".
        return length <= 0 ? "不限制" : length + " 字";
    }
}
