/*
 * Checks the get_config defaults, that set_config stores values and caps out-of-range ones, and
 * that an unknown method name gets a null reply.
 */
package io.github.nortera.localainotif;

import static io.github.nortera.localainotif.Ui.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InferenceProviderTest {
    @Test
    public void configIsReadStoredAndClamped() {
        Bundle defaults = call("get_config", null);
        assertEquals(1, defaults.getInt("notification_threshold"));
        assertTrue(defaults.getBoolean("group_summary"));
        assertFalse(defaults.getBoolean("model_ready"));

        Bundle change = new Bundle();
        change.putInt("wait_seconds", 30);
        // 99 is over the cap: set_config still answers "0", and the value reads back as 20, so it
        // is clamped rather than refused.
        change.putInt("notification_threshold", 99);
        assertEquals("0", call("set_config", change).getString("status"));

        Bundle stored = call("get_config", null);
        assertEquals(30, stored.getInt("wait_seconds"));
        assertEquals(20, stored.getInt("notification_threshold"));
        // A method the provider does not handle yields null instead of an error Bundle.
        assertNull(call("no_such_method", null));
    }
}
