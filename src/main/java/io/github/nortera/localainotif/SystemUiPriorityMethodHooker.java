package io.github.nortera.localainotif;

import io.github.libxposed.api.XposedInterface;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Binds the reflection handles and the target object for one hook. All fields are final and set
 * once.
 */
final class SystemUiPriorityMethodHooker implements XposedInterface.Hooker {
    private final SystemUiPrioritySection section;
    private final Method firstMethod;
    private final Method secondMethod;
    private final Field field;
    private final Method thirdMethod;
    private final Object target;

    SystemUiPriorityMethodHooker(
            SystemUiPrioritySection section,
            Method firstMethod,
            Method secondMethod,
            Field field,
            Method thirdMethod,
            Object target
    ) {
        this.section = section;
        this.firstMethod = firstMethod;
        this.secondMethod = secondMethod;
        this.field = field;
        this.thirdMethod = thirdMethod;
        this.target = target;
    }

    @Override
    public Object intercept(XposedInterface.Chain chain) throws Throwable {
        // Arguments follow the order the section method declares. The three Method values share a
        // type, so swapping two of them still compiles.
        return section.dockChildStacking(
                firstMethod,
                secondMethod,
                field,
                thirdMethod,
                target,
                chain
        );
    }
}
