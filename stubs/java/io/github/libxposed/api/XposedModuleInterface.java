/*
 * Stand-in for the libxposed API library (API 101): the lifecycle calls a module receives.
 */
package io.github.libxposed.api;

import android.content.pm.ApplicationInfo;

/**
 * Each lifecycle callback here does nothing by default, so a module overrides only those it needs.
 */
public interface XposedModuleInterface {
    interface ModuleLoadedParam {
        boolean isSystemServer();

        String getProcessName();
    }

    interface SystemServerStartingParam {
        ClassLoader getClassLoader();
    }

    interface PackageLoadedParam {
        String getPackageName();

        ApplicationInfo getApplicationInfo();

        boolean isFirstPackage();

        ClassLoader getDefaultClassLoader();
    }

    interface PackageReadyParam extends PackageLoadedParam {
        ClassLoader getClassLoader();
    }

    default void onModuleLoaded(ModuleLoadedParam param) { }

    default void onSystemServerStarting(SystemServerStartingParam param) { }

    default void onPackageLoaded(PackageLoadedParam param) { }

    default void onPackageReady(PackageReadyParam param) { }
}
