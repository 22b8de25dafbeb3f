/*
 * Forwards one hook to SystemUiPrioritySection.dockChildStacking, passing four reflection handles,
 * a stacking-info object and the current Chain on every intercept call.
 */
package io.github.nortera.localainotif;

import io.github.libxposed.api.XposedInterface;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Binds the reflection handles and the empty stacking info for one hook. All fields are final
 * and set once.
 */
final class SystemUiPriorityMethodHooker implements XposedInterface.Hooker {
    private final SystemUiPrioritySection section;
    private final Method setExtTranslationZ;
    private final Method getViewState;
    private final Field viewStateInjector;
    private final Method combineTranslationZ;
    /**
     * Typed as Object, so any value compiles here. The same reference is stored once and handed to
     * every call, so any change the section makes to it is seen by later calls.
     */
    private final Object emptyStackingInfo;

    SystemUiPriorityMethodHooker(
            SystemUiPrioritySection section,
            Method setExtTranslationZ,
            Method getViewState,
            Field viewStateInjector,
            Method combineTranslationZ,
            Object emptyStackingInfo
    ) {
        this.section = section;
        this.setExtTranslationZ = setExtTranslationZ;
        this.getViewState = getViewState;
        this.viewStateInjector = viewStateInjector;
        this.combineTranslationZ = combineTranslationZ;
        this.emptyStackingInfo = emptyStackingInfo;
    }

    @Override
    public Object intercept(XposedInterface.Chain chain) throws Throwable {
        // setExtTranslationZ, getViewState and combineTranslationZ are all Method, so the argument
        // order must stay aligned with dockChildStacking. The result is returned as is.
        return section.dockChildStacking(
                setExtTranslationZ,
                getViewState,
                viewStateInjector,
                combineTranslationZ,
                emptyStackingInfo,
                chain
        );
    }
}
