package io.github.nortera.localainotif;

import io.github.libxposed.api.XposedInterface;

import java.lang.reflect.Field;

/**
 * Binds a section and three reflected fields to one hook. Nothing here changes after construction,
 * so the same instance can serve every call.
 */
final class SystemUiPriorityFieldHooker implements XposedInterface.Hooker {
    private final SystemUiPrioritySection section;
    private final ModuleMain main;
    private final Field firstField;
    private final Field secondField;
    private final Field thirdField;

    SystemUiPriorityFieldHooker(
            SystemUiPrioritySection section,
            ModuleMain main,
            Field firstField,
            Field secondField,
            Field thirdField
    ) {
        this.section = section;
        this.main = main;
        this.firstField = firstField;
        this.secondField = secondField;
        this.thirdField = thirdField;
    }

    @Override
    public Object intercept(XposedInterface.Chain chain) throws Throwable {
        // Whatever the section returns is what the hooked call yields to its caller.
        return section.applyLockQuietFilter(
                main,
                firstField,
                secondField,
                thirdField,
                chain
        );
    }
}
