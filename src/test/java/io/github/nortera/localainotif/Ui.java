package io.github.nortera.localainotif;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

/** Drives the screens by their text, sets up a model and reads the provider back, for the tests. */
final class Ui {
    private Ui() { }

    static Bundle call(String method, Bundle extras) {
        return RuntimeEnvironment.getApplication().getContentResolver().call(
                Uri.parse("content://io.github.nortera.localainotif.provider"), method, null, extras);
    }

    /**
     * Makes files/models/{name} (config.json, plus the model files when complete) and selects it.
     * Named as in the catalogue, the folder's backend cpu reads as auto, so Hexagon is tried first.
     */
    static void useModel(String name, boolean complete) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File dir = new File(ModelCatalog.modelsRoot(context), name);
        dir.mkdirs();
        Files.writeString(new File(dir, "config.json").toPath(),
                "{\"llm_model\":\"llm.mnn\",\"llm_weight\":\"llm.mnn.weight\",\"backend_type\":\"cpu\"}");
        if (complete) {
            Files.write(new File(dir, "llm.mnn").toPath(), new byte[1024]);
            for (String file : new String[]{"llm.mnn.weight", "tokenizer.txt", "llm_config.json"}) {
                Files.writeString(new File(dir, file).toPath(), "{}");
            }
        }
        Bundle path = new Bundle();
        path.putString("model_path", dir.getPath());
        assertEquals("0", call("set_model_path", path).getString("status"));
    }

    static Bundle config() {
        return call("get_config", null);
    }

    /** Runs the main looper until the background work the screens start has answered. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    static void settle() throws InterruptedException {
        for (int i = 0; i < 15; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Clicks the row that shows this text and returns it. */
    static View tap(View root, String text) {
        View row = find(root, text);
        assertTrue("no row " + text, row != null);
        row.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return row;
    }

    /** Taps the row while the provider refuses this caller, and waits for the save to answer. */
    static View tapRefused(View root, String text) throws InterruptedException {
        ShadowBinder.setCallingUid(12345);
        try {
            View row = tap(root, text);
            waitFor(row::isClickable);
            return row;
        } finally {
            ShadowBinder.reset();
        }
    }

    static View dialog() {
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    static HyperSettingsUi.SwitchView toggle(View row) {
        ViewGroup group = (ViewGroup) row;
        return (HyperSettingsUi.SwitchView) group.getChildAt(group.getChildCount() - 1);
    }

    /** The value text of a navigation row: its last TextView. */
    static String value(View row) {
        ViewGroup group = (ViewGroup) row;
        for (int i = group.getChildCount() - 1; i >= 0; i--) {
            if (group.getChildAt(i) instanceof TextView t) return t.getText().toString();
        }
        return null;
    }

    static View find(View view, String text) {
        if (view instanceof TextView t && text.contentEquals(t.getText())) {
            for (View v = view; v != null; v = v.getParent() instanceof View p ? p : null) {
                if (v.hasOnClickListeners()) return v;
            }
        }
        if (view instanceof ViewGroup group) {
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
