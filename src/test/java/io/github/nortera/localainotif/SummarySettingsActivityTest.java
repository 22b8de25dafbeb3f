/*
 * Opens SummarySettingsActivity and works its rows by their visible text. The test checks that the
 * switch and three choice dialogs each write their value through the provider, and that a refused
 * save leaves the switch as it was.
 */
package io.github.nortera.localainotif;

import static io.github.nortera.localainotif.Ui.config;
import static io.github.nortera.localainotif.Ui.tap;
import static io.github.nortera.localainotif.Ui.toggle;
import static io.github.nortera.localainotif.Ui.waitFor;
import static org.junit.Assert.assertFalse;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SummarySettingsActivityTest {
    @Test
    public void switchAndChoicesSaveThroughTheProvider() throws Exception {
        View root = Robolectric.buildActivity(SummarySettingsActivity.class).setup().get()
                .getWindow().getDecorView();
        // Rows fill in from a background read, so the test waits until the minimum-length row
        // shows its loaded value of 15 字.
        waitFor(() -> "15 字".equals(Ui.value(Ui.find(root, "最小字数门槛"))));

        View screenOn = tap(root, "亮屏时生成摘要");
        // The row stays unclickable while its save is pending, so being clickable again means the
        // provider has answered.
        waitFor(screenOn::isClickable);
        assertFalse(config().getBoolean("summarize_screen_on"));
        assertFalse(toggle(screenOn).isChecked());
        // The second tap is made as a refused caller, so the switch must stay off rather than flip
        // back on.
        Ui.tapRefused(root, "亮屏时生成摘要");
        assertFalse(toggle(screenOn).isChecked());

        // Each entry holds the row label, the option to pick in its dialog, the config key, and
        // the number that key must then hold.
        String[][] choices = {{"合并等待时间", "30 秒", "wait_seconds", "30"},
                {"最小触发数量", "3 条", "notification_threshold", "3"},
                {"最小字数门槛", "不限制（0 字）", "min_length", "0"}};
        for (String[] choice : choices) {
            tap(root, choice[0]);
            tap(Ui.dialog(), choice[1]);
            waitFor(() -> config().getInt(choice[2]) == Integer.parseInt(choice[3]));
            // Only the first two characters are compared, since the row may show the value
            // differently from the option. For example, "不限制（0 字）" is checked as "不限".
            waitFor(() -> Ui.value(Ui.find(root, choice[0])).startsWith(choice[1].substring(0, 2)));
        }
    }
}
