/*
 * Routes one hook to SystemUiPrioritySection.applyLockQuietFilter, binding the ModuleMain instance
 * and three reflected fields at construction and adding the live Chain on each call.
 */
package io.github.nortera.localainotif;

import io.github.libxposed.api.XposedInterface;

import java.lang.reflect.Field;

final class SystemUiPriorityFieldHooker implements XposedInterface.Hooker {
    private final SystemUiPrioritySection section;
    private final ModuleMain main;
    private final Field rootController;
    private final Field stackCoordinator;
    private final Field stackView;

    SystemUiPriorityFieldHooker(
            SystemUiPrioritySection section,
            ModuleMain main,
            Field rootController,
            Field stackCoordinator,
            Field stackView
    ) {
        this.section = section;
        this.main = main;
        this.rootController = rootController;
        this.stackCoordinator = stackCoordinator;
        this.stackView = stackView;
    }

    @Override
    public Object intercept(XposedInterface.Chain chain) throws Throwable {
        // The three Field arguments share a type, so their order must match applyLockQuietFilter's
        // parameters, since the compiler will not flag a swap. The filter's return value is
        // returned unchanged.
        return section.applyLockQuietFilter(
                main,
                rootController,
                stackCoordinator,
                stackView,
                chain
        );
    }
}
