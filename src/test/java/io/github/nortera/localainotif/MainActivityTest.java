/*
 * Builds MainActivity and drives its settings rows by their visible labels, checking each change
 * through get_config. The tests cover the switches, the choice dialogs, the rows that start other
 * pages, the rollback after a refused save, and the broadcasts that refresh the screen. The
 * TileRequests shadow answers the add-tile request, because Robolectric's StatusBarManager would
 * otherwise give the activity no reply. Setup and most steps wait on view state, because the
 * screen loads and saves its values asynchronously.
 */
package io.github.nortera.localainotif;

import static io.github.nortera.localainotif.Ui.config;
import static io.github.nortera.localainotif.Ui.tap;
import static io.github.nortera.localainotif.Ui.toggle;
import static io.github.nortera.localainotif.Ui.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.StatusBarManager;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.drawable.Icon;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Executor;
import java.util.function.Consumer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityTest.TileRequests.class)
public class MainActivityTest {
    private ActivityController<MainActivity> controller;
    private View root;

    @Before
    public void start() throws Exception {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        root = controller.get().getWindow().getDecorView();
        // The model row's value filling in is the sign that the page has read its state; with no
        // model installed it reads "去下载".
        waitFor(() -> "去下载".equals(Ui.value(find("端侧模型"))));
    }

    private View find(String text) {
        return Ui.find(root, text);
    }

    @Test
    public void eachSwitchSavesThroughTheProvider() throws Exception {
        // Each pair is a switch label and the config key that switch writes.
        String[][] rows = {
                {"AI 摘要", "group_summary"}, {"AI 概括", "notification_recap"},
                {"亮屏时概括", "recap_screen_on"}, {"重要通知", "priority_enabled"},
                {"噪音过滤", "promotion_filter"}, {"减少干扰", "reduce_interruptions_enabled"},
                {"仅锁屏时生效", "reduce_lock_screen_only"},
                {"仅显示已放行通知的图标", "reduce_filter_icons"},
                {"保留应用内声音和系统音效", "reduce_normal_sounds"},
                {"始终加载 AI 模型", "always_load_model"}};
        for (String[] row : rows) {
            boolean before = config().getBoolean(row[1]);
            View view = tap(root, row[0]);
            // The row becomes clickable again once its save has finished, so config is read only
            // after the round trip.
            waitFor(view::isClickable);
            assertEquals(row[0], !before, config().getBoolean(row[1]));
            assertEquals(row[0], !before, toggle(view).isChecked());
        }
    }

    @Test
    public void refusedSaveRollsTheSwitchBack() throws Exception {
        // The refused save leaves both the switch and the stored promotion_filter off, and the
        // page explains with a toast.
        View view = Ui.tapRefused(root, "噪音过滤");
        assertFalse(toggle(view).isChecked());
        assertFalse(config().getBoolean("promotion_filter"));
        assertEquals("无法保存噪音过滤设置", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void choicesSaveAndCancelChangesNothing() throws Exception {
        tap(root, "触发字数门槛");
        tap(Ui.dialog(), "取消");
        Ui.settle();
        // 80 is the stored default, still in place after the cancelled dialog.
        assertEquals(80, config().getInt("recap_min_length"));
        tap(root, "触发字数门槛");
        tap(Ui.dialog(), "120 字");
        View length = find("触发字数门槛");
        waitFor(length::isClickable);
        assertEquals(120, config().getInt("recap_min_length"));
        assertEquals("120 字", Ui.value(length));

        tap(root, "光效风格");
        tap(Ui.dialog(), "星云极光");
        View glow = find("光效风格");
        waitFor(glow::isClickable);
        assertEquals("nebula", config().getString("glow_style"));
        assertEquals("星云极光", Ui.value(glow));
    }

    @Test
    public void rowsOpenTheirPages() {
        tap(root, "摘要触发设置");
        assertEquals(SummarySettingsActivity.class.getName(), next());
        tap(root, "端侧模型");
        assertEquals(ModelDownloadActivity.class.getName(), next());
        tap(root, "关于");
        assertEquals(AboutActivity.class.getName(), next());
        tap(root, "添加到控制中心");
        // The shadow recorded the component passed to requestAddTileService, and the toast shows
        // the activity handled the "added" answer.
        assertEquals(ReduceInterruptionsTileService.class.getName(), TileRequests.requested.getClassName());
        assertEquals("已添加到控制中心", ShadowToast.getTextOfLatestToast());
    }

    /** SystemUI's side of the tile request: it records the request and answers that the tile was added. */
    @Implements(StatusBarManager.class)
    public static class TileRequests {
        /**
         * Set by the shadow when the request arrives and read by the test afterwards.
         */
        static ComponentName requested;

        @Implementation
        protected void requestAddTileService(ComponentName tile, CharSequence label, Icon icon,
                                             Executor executor, Consumer<Integer> callback) {
            requested = tile;
            // Replies on the caller's executor with TILE_ADD_REQUEST_RESULT_TILE_ADDED, which is
            // what triggers the success toast.
            executor.execute(() -> callback.accept(StatusBarManager.TILE_ADD_REQUEST_RESULT_TILE_ADDED));
        }
    }

    private String next() {
        // Each call takes the next queued start, so successive calls match the taps in order.
        return shadowOf(controller.get()).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void screenFollowsEngineReduceAndDownloadChanges() throws Exception {
        MainActivity activity = controller.get();
        View reduce = find("减少干扰");
        // Both extras are true, so both the reduce switch and the lock-screen-only switch should
        // turn on from the broadcast alone.
        Intent state = new Intent("io.github.nortera.localainotif.REDUCE_STATE_CHANGED")
                .putExtra("active", true).putExtra("lock_screen_only", true);
        activity.sendBroadcast(state);
        waitFor(() -> toggle(reduce).isChecked());
        assertTrue(toggle(find("仅锁屏时生效")).isChecked());

        android.os.Bundle change = new android.os.Bundle();
        change.putBoolean("promotion_filter", true);
        Ui.call("set_config", change);
        // The value is stored first; the engine broadcast is what makes the screen re-read it and
        // tick the switch.
        activity.sendBroadcast(new Intent("io.github.nortera.localainotif.ENGINE_STATE_CHANGED"));
        waitFor(() -> toggle(find("噪音过滤")).isChecked());

        change.putBoolean("promotion_filter", false);
        Ui.call("set_config", change);
        // Called directly on the activity, onDownloadStateChanged also refreshes the switches from
        // config.
        activity.onDownloadStateChanged();
        waitFor(() -> !toggle(find("噪音过滤")).isChecked());
    }
}
