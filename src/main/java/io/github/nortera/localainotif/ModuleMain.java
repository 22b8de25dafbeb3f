/*
 * Hooks Android system code in each process the framework loads it into. In system_server it waits
 * until NotificationManagerService passes the services-ready boot phase, builds a
 * NotificationSummaries, and hooks the listener manager's post and remove callbacks so that each
 * real list change calls refresh. In SystemUI, Settings and the module's own app it installs
 * features per package, once per package name per process. Every feature runs through install,
 * which logs and drops any throwable. Reflection runs through findDeclared, which walks
 * superclasses and yields null instead of throwing.
 */
package io.github.nortera.localainotif;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.service.notification.NotificationStats;
import android.util.Log;

import io.github.libxposed.api.XposedInterface;
import io.github.libxposed.api.XposedModule;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Set;

/**
 * The module's entry, loaded by the libxposed framework into system_server, SystemUI, Settings and
 * this app. Each feature installs once per process, in its own catch, so one failure does not stop
 * the others.
 */
public class ModuleMain extends XposedModule {
    private static final String TAG = "LocalAiNotif";
    private static final String SYSTEM_UI = "com.android.systemui";
    /** SystemService.PHASE_SYSTEM_SERVICES_READY: NotificationManagerService is set up by then. */
    private static final int PHASE_SYSTEM_SERVICES_READY = 500;

    /**
     * Package names already handled in this process, guarded by synchronizing on the set itself.
     */
    private final Set<String> installedPackages = new HashSet<>();
    /**
     * Set in onModuleLoaded. onPackageReady compares it with the SystemUI package name, so
     * SystemUI features go only into the process of that name.
     */
    private String processName;
    /** Set at the first boot phase that tries, so a failed start is not tried again. */
    private boolean summariesStarted;

    /**
     * A feature body that may throw anything; install catches it.
     */
    private interface Step {
        void run() throws Throwable;
    }

    public ModuleMain() { }

    @Override
    public void onModuleLoaded(ModuleLoadedParam param) {
        processName = param.getProcessName();
    }

    @Override
    public void onSystemServerStarting(SystemServerStartingParam param) {
        ClassLoader classLoader = param.getClassLoader();
        install("NotificationSummaries", () -> {
            Method onBootPhase = findMethod(classLoader.loadClass(
                    "com.android.server.notification.NotificationManagerService"),
                    "onBootPhase", int.class);
            hook(onBootPhase).intercept(chain -> {
                // The original boot phase runs first and summaries start only after it returns. A
                // phase below 500 leaves the flag false; the first phase at or above 500 starts
                // them, and any later phase skips because the flag is already set.
                Object result = chain.proceed();
                if ((int) chain.getArg(0) >= PHASE_SYSTEM_SERVICES_READY && !summariesStarted) {
                    // Set before trying, so a start that throws is only logged by install and is
                    // not retried on later phases.
                    summariesStarted = true;
                    install("NotificationSummaries on " + chain.getThisObject().getClass().getName(),
                            () -> startSummaries(chain.getThisObject(), classLoader));
                }
                return result;
            });
        });
    }

    private void startSummaries(Object service, ClassLoader classLoader) throws Exception {
        // If getContext is not found, findMethod returns null and the resulting
        // NullPointerException is caught by the install that called this.
        Context context = (Context) findMethod(service.getClass(), "getContext").invoke(service);
        // The config supplier queries the module's provider each time it is asked and yields null
        // whenever that call fails.
        NotificationSummaries created = new NotificationSummaries(this, context, service,
                classLoader, () -> callProvider(context, "get_config", null));
        Class<?> record = classLoader.loadClass(
                "com.android.server.notification.NotificationRecord");
        // The hook target is the runtime class of the service's mListeners object, and findMethod
        // walks up from it, so a method inherited from a superclass is still found.
        Class<?> listeners = findField(service.getClass(), "mListeners").get(service).getClass();
        // Shared by both hooks: the original notify call completes first, then the summaries
        // refresh; argument 0 is the NotificationRecord in both signatures.
        XposedInterface.Hooker refreshAfter = chain -> {
            Object result = chain.proceed();
            // The module's own re-posts do not count as list changes.
            if (!PriorityNotification.isPublishing(chain.getArg(0))) created.refresh();
            return result;
        };
        hook(findMethod(listeners, "notifyPostedLocked", record, record)).intercept(refreshAfter);
        hook(findMethod(listeners, "notifyRemovedLocked", record, int.class,
                NotificationStats.class)).intercept(refreshAfter);
    }

    @Override
    public void onPackageReady(PackageReadyParam param) {
        String packageName = param.getPackageName();
        ClassLoader classLoader = param.getClassLoader();
        synchronized (installedPackages) {
            // add returns false for a name seen before, so a repeated callback for the same
            // package installs nothing.
            if (!installedPackages.add(packageName)) return;
        }
        switch (packageName) {
            case SYSTEM_UI -> {
                // Other processes that load the SystemUI package get no SystemUI hooks.
                if (!SYSTEM_UI.equals(processName)) return;
                install("SystemUiPrioritySection",
                        () -> SystemUiPrioritySection.install(this, classLoader));
                install("SystemUiReduceInterruptions",
                        () -> SystemUiReduceInterruptions.install(this, classLoader));
                install("SystemUiGroupText", () -> SystemUiGroupText.install(this, classLoader));
                install("SystemUiNotificationRecap",
                        () -> SystemUiNotificationRecap.install(this, classLoader));
                install("SystemUiPromotions", () -> SystemUiPromotions.install(this, classLoader));
                install("SystemUiReduceIsland",
                        () -> SystemUiReduceIsland.install(this, classLoader));
            }
            case "com.android.settings" ->
                    install("SettingsEntryHook", () -> SettingsEntryHook.install(this, classLoader));
            // The class is loaded by name through the app's loader so that the fields written are
            // the ones the app's own code reads.
            case BuildConfig.APPLICATION_ID -> install("ModuleStatus", () -> {
                Class<?> status = classLoader.loadClass(ModuleStatus.class.getName());
                findField(status, "frameworkSummary")
                        .set(null, NotificationSummaries.formatFrameworkSummary(this));
                findField(status, "selfHooked").setBoolean(null, true);
            });
            default -> { }
        }
    }

    /**
     * Logs the attempt, then runs the step. Any Throwable, including errors, is logged with the
     * feature name and dropped, so the caller moves on to the next feature.
     */
    private void install(String feature, Step step) {
        log(Log.INFO, TAG, "Installing " + feature);
        try {
            step.run();
        } catch (Throwable error) {
            log(Log.ERROR, TAG, "Failed to install " + feature, error);
        }
    }

    private interface Lookup<T extends AccessibleObject> {
        T in(Class<?> declaringClass) throws ReflectiveOperationException;
    }

    /** The member that type or a superclass declares, made accessible; null when there is none. */
    private static <T extends AccessibleObject> T findDeclared(Class<?> type, Lookup<T> lookup) {
        // Walks from type toward Object. A missing member moves the search to the superclass. For
        // example, a method declared only on the parent throws NoSuchMethodException in the child
        // and is found one step up.
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            try {
                T member = lookup.in(c);
                member.setAccessible(true);
                return member;
            } catch (ReflectiveOperationException ignored) {
                // Look in the superclass.
            } catch (RuntimeException | LinkageError error) {
                // A runtime failure such as a refused setAccessible, or a linkage error, ends the
                // search at once instead of trying superclasses.
                return null;
            }
        }
        return null;
    }

    static Method findMethod(Class<?> type, String name, Class<?>... parameterTypes) {
        return findDeclared(type, c -> c.getDeclaredMethod(name, parameterTypes));
    }

    static Field findField(Class<?> type, String name) {
        return findDeclared(type, c -> c.getDeclaredField(name));
    }

    /** The provider's reply as it is, or null when the call fails in any way. */
    static Bundle callProvider(Context context, String method, Bundle extras) {
        try {
            // The authority comes from Config, the arg parameter is passed as null, and only
            // method and extras vary between callers.
            return context.getContentResolver().call(
                    Uri.parse("content://" + Config.AUTHORITY), method, null, extras);
        } catch (Throwable error) {
            return null;
        }
    }
}
