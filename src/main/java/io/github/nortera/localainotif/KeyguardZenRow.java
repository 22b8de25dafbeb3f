/*
 * Hooks the emit method of a system UI collector class so that, while reduction is on, a visible
 * value of true is passed on as false. Receivers that last got true are kept in a weak set, and
 * setReduceActive re-runs the unhooked emit on each of them with the new visibility.
 */
package io.github.nortera.localainotif;

import android.util.Log;

import io.github.libxposed.api.XposedInterface;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

/** Keeps system DND fully applied while temporarily reducing the lockscreen status row. */
final class KeyguardZenRow {
    // Weak keys so tracked rows are only referenced for refresh and never kept alive by this set.
    private final Set<Object> nativeZenRows = Collections.newSetFromMap(new WeakHashMap<>());
    /**
     * An origin invoker calls emit past the interception below, so a refresh is neither re-tracked
     * nor rewritten.
     */
    private final XposedInterface.Invoker<?, Method> render;
    private boolean reduceActive;

    KeyguardZenRow(ModuleMain module, ClassLoader classLoader) throws Exception {
        Class<?> emitter = classLoader.loadClass(
                "com.miui.systemui.notification.view.viewbinder.NotificationNumStateViewBinder$bind$1$1$1$1");
        // Only instances whose $r8$classId is 0 are handled; other values proceed unchanged.
        Field discriminator = emitter.getDeclaredField("$r8$classId");
        discriminator.setAccessible(true);
        Method emit = emitter.getDeclaredMethod("emit", Object.class, classLoader.loadClass("kotlin.coroutines.Continuation"));
        render = module.getInvoker(emit).setType(XposedInterface.Invoker.Type.ORIGIN);
        module.hook(emit).intercept(chain -> {
            Object row = chain.getThisObject();
            if (discriminator.getInt(row) != 0 || !(chain.getArg(0) instanceof Boolean visible)) {
                return chain.proceed();
            }
            if (visible) {
                nativeZenRows.add(row);
                // The row stays tracked, so turning reduction off can later re-render it with
                // true.
                if (reduceActive) return chain.proceed(new Object[]{false, chain.getArg(1)});
            } else {
                // Stops tracking, so a later refresh never shows a row the source itself hid.
                nativeZenRows.remove(row);
            }
            return chain.proceed();
        });
    }

    void setReduceActive(boolean active) {
        // A repeated value does nothing and causes no redundant refresh.
        if (active == reduceActive) return;
        reduceActive = active;
        // Refresh every tracked native row, not just the latest one.
        for (Object row : nativeZenRows) {
            try {
                // For example, active true renders false and hides the row. A failure on one row
                // is logged and does not stop the others.
                render.invoke(row, !active, null);
            } catch (Throwable failure) {
                Log.w("LocalAiNotif", "Could not refresh keyguard DND row", failure);
            }
        }
    }
}
