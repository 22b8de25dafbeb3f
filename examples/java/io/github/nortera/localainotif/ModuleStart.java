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

import standin.XposedFramework;

/**
 * Does the framework's part, and no more: reads java_init.list, and for system_server and each
 * package in scope.list creates the entry class, attaches the stand-in framework and calls the
 * lifecycle with the class loader this host has, printing what was hooked and logged.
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

    /** Loads the module into one process, as the framework does, and returns the framework. */
    static XposedFramework load(String scope) throws Exception {
        ClassLoader loader = ModuleStart.class.getClassLoader();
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
