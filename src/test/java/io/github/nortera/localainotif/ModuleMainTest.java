/*
 * Checks the module's entry code under Robolectric. Loading into the module's own package marks
 * ModuleStatus as self-hooked and records the framework summary. Loading into com.android.systemui
 * logs a missing host class as an error and still installs later features. The reflective finders
 * walk superclasses, and the provider helper gives null when the caller is refused. ModuleStatus
 * keeps its state in static fields that outlive a test, so the @After method resets them.
 */
package io.github.nortera.localainotif;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

import standin.XposedFramework;

@RunWith(RobolectricTestRunner.class)
public class ModuleMainTest {
    @After
    public void unmark() throws Exception {
        // Both fields are written through ModuleMain.findField, the same finder tested below, so a
        // test that marks the module cannot leak into the next.
        ModuleMain.findField(ModuleStatus.class, "selfHooked").setBoolean(null, false);
        ModuleMain.findField(ModuleStatus.class, "frameworkSummary").set(null, "LSPosed");
    }

    @Test
    public void appProcessMarksModuleStatus() throws Exception {
        assertFalse(ModuleStatus.isSelfHooked());
        // Passing the app's own id plays a load inside the module's process, which is what flips
        // selfHooked.
        ModuleStart.load(BuildConfig.APPLICATION_ID);
        assertTrue(ModuleStatus.isSelfHooked());
        // The summary reads as the framework's name, version and API number, in the form "name
        // version (API n)".
        assertEquals("XposedStandIn 1.0 (API 101)", ModuleStatus.formatFrameworkSummary());
    }

    @Test
    public void missingHostClassIsLoggedAndLaterFeaturesStillInstall() throws Exception {
        // One feature's host class is absent here: the ERROR entry under tag LocalAiNotif must
        // carry ClassNotFoundException, yet installation goes on to SystemUiReduceIsland and
        // leaves hooks in place.
        XposedFramework framework = ModuleStart.load("com.android.systemui");
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("LocalAiNotif");
        assertTrue(logs.stream().anyMatch(item -> item.type == Log.ERROR
                && item.msg.contains("ClassNotFoundException")));
        assertTrue(logs.stream().anyMatch(item -> item.msg.equals("Installing SystemUiReduceIsland")));
        assertFalse(framework.hooked().isEmpty());
    }

    @Test
    public void findersSearchSuperclassesAndAnswerNullWhenMissing() throws Exception {
        // setMeasuredDimension is declared on View, not FrameLayout, so only a search up the
        // superclass chain finds it.
        assertEquals(View.class, ModuleMain.findMethod(FrameLayout.class, "setMeasuredDimension",
                int.class, int.class).getDeclaringClass());
        // mContext is likewise inherited from View, and reading it through the returned field must
        // work on a real instance.
        assertNotNull(ModuleMain.findField(FrameLayout.class, "mContext")
                .get(new FrameLayout(RuntimeEnvironment.getApplication())));
        // A name found on no class in the chain gives null rather than throwing.
        assertNull(ModuleMain.findMethod(FrameLayout.class, "noSuchMethod"));
        assertNull(ModuleMain.findField(FrameLayout.class, "noSuchField"));
    }

    @Test
    public void callProviderAnswersNullWhenRefused() {
        Context context = RuntimeEnvironment.getApplication();
        assertNotNull(ModuleMain.callProvider(context, "get_config", null));
        // Under calling uid 12345 the provider refuses, and callProvider turns that into null
        // instead of an exception.
        ShadowBinder.setCallingUid(12345);
        assertNull(ModuleMain.callProvider(context, "get_config", null));
    }
}
