/*
 * Adapts one hook point to SystemUiPrioritySection.unifyParentStacking. The constructor takes
 * reflection handles for methods and fields resolved elsewhere. Each intercept call forwards all
 * of them, plus that call's Chain, to the section. Nothing is read or changed here, so every call
 * passes the same handles, and the section's return value becomes the hook's result.
 */
package io.github.nortera.localainotif;

import io.github.libxposed.api.XposedInterface;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Carries fifteen handles into unifyParentStacking for one hook. The fields are final, so
 * the instance keeps no per-call state.
 */
final class SystemUiPriorityChainHooker implements XposedInterface.Hooker {
    private final SystemUiPrioritySection section;
    private final Method resetGroupChildren;
    private final Method getChildrenContainer;
    private final Field containerInjector;
    private final Field iconArea;
    private final Field groupHeader;
    private final Method setStackingDistance;
    private final Method setSuperTranslationY;
    private final Method setSuperScaleX;
    private final Method setSuperScaleY;
    private final Method setSuperAlpha;
    private final Method getInjector;
    private final Field isLastNotif;
    private final Field isLastFocusNotif;
    private final Method calculateWithTransition;

    /**
     * The parameters are positional and most share the type Method or Field. Swapping two
     * neighbours, such as iconArea and groupHeader or setSuperScaleX and setSuperScaleY, still
     * compiles but hands the section the wrong handle, so callers must keep this order.
     */
    SystemUiPriorityChainHooker(
            SystemUiPrioritySection section,
            Method resetGroupChildren,
            Method getChildrenContainer,
            Field containerInjector,
            Field iconArea,
            Field groupHeader,
            Method setStackingDistance,
            Method setSuperTranslationY,
            Method setSuperScaleX,
            Method setSuperScaleY,
            Method setSuperAlpha,
            Method getInjector,
            Field isLastNotif,
            Field isLastFocusNotif,
            Method calculateWithTransition
    ) {
        this.section = section;
        this.resetGroupChildren = resetGroupChildren;
        this.getChildrenContainer = getChildrenContainer;
        this.containerInjector = containerInjector;
        this.iconArea = iconArea;
        this.groupHeader = groupHeader;
        this.setStackingDistance = setStackingDistance;
        this.setSuperTranslationY = setSuperTranslationY;
        this.setSuperScaleX = setSuperScaleX;
        this.setSuperScaleY = setSuperScaleY;
        this.setSuperAlpha = setSuperAlpha;
        this.getInjector = getInjector;
        this.isLastNotif = isLastNotif;
        this.isLastFocusNotif = isLastFocusNotif;
        this.calculateWithTransition = calculateWithTransition;
    }

    @Override
    public Object intercept(XposedInterface.Chain chain) throws Throwable {
        // The fourteen handles go out in the constructor's order with chain last. No null check is
        // made here, so a null handle reaches unifyParentStacking unchanged.
        return section.unifyParentStacking(
                resetGroupChildren,
                getChildrenContainer,
                containerInjector,
                iconArea,
                groupHeader,
                setStackingDistance,
                setSuperTranslationY,
                setSuperScaleX,
                setSuperScaleY,
                setSuperAlpha,
                getInjector,
                isLastNotif,
                isLastFocusNotif,
                calculateWithTransition,
                chain
        );
    }
}
