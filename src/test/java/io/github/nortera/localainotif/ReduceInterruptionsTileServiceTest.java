/*
 * Drives the Quick Settings tile for Reduce Interruptions against the provider's stored config.
 * With no model downloaded, the tile starts inactive, and a click stores
 * reduce_interruptions_enabled as true and turns the tile active with a fallback subtitle. A
 * sync_reduce_state call as uid 1000 then turns the state off. After that, the tile shows the
 * change on its next onStartListening, and MainActivity's switch shows it once the activity
 * resumes.
 */
package io.github.nortera.localainotif;

import static io.github.nortera.localainotif.Ui.config;
import static io.github.nortera.localainotif.Ui.waitFor;
import static org.junit.Assert.assertEquals;

import android.os.Bundle;
import android.service.quicksettings.Tile;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBinder;

@RunWith(RobolectricTestRunner.class)
public class ReduceInterruptionsTileServiceTest {
    @Test
    public void tileFlipsReduceAndFollowsSystemServer() throws Exception {
        ReduceInterruptionsTileService service =
                Robolectric.buildService(ReduceInterruptionsTileService.class).create().get();
        service.onStartListening();
        Tile tile = service.getQsTile();
        // settle idles the main looper 15 times, 20 ms apart, so the tile's background read of the
        // config can land before the state is checked.
        Ui.settle();
        assertEquals("未下载模型", tile.getSubtitle());
        assertEquals(Tile.STATE_INACTIVE, tile.getState());

        service.onClick();
        // The click only starts the save, so the test waits until the provider reports the flag as
        // true.
        waitFor(() -> config().getBoolean("reduce_interruptions_enabled"));
        Ui.settle();
        assertEquals(Tile.STATE_ACTIVE, tile.getState());
        assertEquals("未下载模型，当前等同勿扰", tile.getSubtitle());

        // system_server turns reduce off; the system then asks the tile to listen again, and the
        // main page reads the stored state when it comes to the front.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        View reduce = Ui.find(main.get().getWindow().getDecorView(), "减少干扰");
        waitFor(() -> Ui.toggle(reduce).isChecked());
        // The page is stopped before the sync so that its switch can only change by rereading the
        // stored state on resume.
        main.pause().stop();
        Bundle sync = new Bundle();
        sync.putBoolean("reduce_interruptions_enabled", false);
        // The call is made as uid 1000 so the provider takes the sync. It answers status "0", the
        // same answer useModel expects from set_model_path.
        ShadowBinder.setCallingUid(1000);
        assertEquals("0", Ui.call("sync_reduce_state", sync).getString("status"));
        // Reset before the tile listens again, so the tile's own provider calls are not made under
        // uid 1000.
        ShadowBinder.reset();
        service.onStartListening();
        Ui.settle();
        assertEquals(Tile.STATE_INACTIVE, tile.getState());
        assertEquals("未下载模型", tile.getSubtitle());
        main.start().resume();
        waitFor(() -> !Ui.toggle(reduce).isChecked());
    }
}
