package io.github.nortera.localainotif;

import android.content.pm.ApplicationInfo;

import io.github.libxposed.api.XposedModule;
import io.github.libxposed.api.XposedModuleInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;

import standin.SystemServerClassLoader;
import standin.XposedFramework;

/**
 * Does the framework's part, and no more: reads java_init.list, and for system_server and each
 * package in scope.list creates the entry class, attaches the stand-in framework and calls the
 * lifecycle with the class loader this host has (for system_server, the loader of its
 * notification service stand-in), printing what was hooked and logged. SystemServerStart goes on
 * with system_server's part.
 * Run: mvn test -Dtest=ModuleStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class ModuleStart {
    static List<String> lines(String resource) throws IOException {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                ModuleStart.class.getClassLoader().getResourceAsStream(resource),
                StandardCharsets.UTF_8))) {
            return reader.lines().map(String::trim).filter(line -> !line.isEmpty()).toList();
        }
    }

    static XposedFramework load(String scope) throws Exception {
        ClassLoader app = ModuleStart.class.getClassLoader();
        return load(scope, "system".equals(scope) ? new SystemServerClassLoader(app) : app);
    }

    /** Loads the module into one process with that host's loader, as the framework does. */
    static XposedFramework load(String scope, ClassLoader loader) throws Exception {
        XposedModule module = (XposedModule) loader
                .loadClass(lines("META-INF/xposed/java_init.list").get(0))
                .getDeclaredConstructor().newInstance();
        XposedFramework framework = new XposedFramework();
        module.attachFramework(framework);
        boolean system = "system".equals(scope);
        module.onModuleLoaded(new XposedModuleInterface.ModuleLoadedParam() {
            public boolean isSystemServer() {
                return system;
            }

            public String getProcessName() {
                return system ? "system_server" : scope;
            }
        });
        if (system) {
            module.onSystemServerStarting(() -> loader);
        } else {
            module.onPackageReady(new XposedModuleInterface.PackageReadyParam() {
                public ClassLoader getClassLoader() {
                    return loader;
                }

                public String getPackageName() {
                    return scope;
                }

                public ApplicationInfo getApplicationInfo() {
                    ApplicationInfo info = new ApplicationInfo();
                    info.packageName = scope;
                    return info;
                }

                public boolean isFirstPackage() {
                    return true;
                }

                public ClassLoader getDefaultClassLoader() {
                    return loader;
                }
            });
        }
        return framework;
    }

    @Test
    public void start() throws Exception {
        ShadowLog.stream = System.out;
        for (String scope : lines("META-INF/xposed/scope.list")) {
            System.out.println("== " + scope);
            for (var hooked : load(scope).hooked()) System.out.println("hooked: " + hooked);
        }
    }
}
