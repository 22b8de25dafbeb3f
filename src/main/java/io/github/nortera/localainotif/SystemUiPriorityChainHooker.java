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
    private final Method firstMethod;
    private final Method secondMethod;
    private final Field firstField;
    private final Field secondField;
    private final Field thirdField;
    private final Method thirdMethod;
    private final Method fourthMethod;
    private final Method fifthMethod;
    private final Method sixthMethod;
    private final Method seventhMethod;
    private final Method eighthMethod;
    private final Field fourthField;
    private final Field fifthField;
    private final Method ninthMethod;

    /**
     * Parameters follow the same order as the section call below. Keep both lists aligned when
     * adding or removing a handle.
     */
    SystemUiPriorityChainHooker(
            SystemUiPrioritySection section,
            Method firstMethod,
            Method secondMethod,
            Field firstField,
            Field secondField,
            Field thirdField,
            Method thirdMethod,
            Method fourthMethod,
            Method fifthMethod,
            Method sixthMethod,
            Method seventhMethod,
            Method eighthMethod,
            Field fourthField,
            Field fifthField,
            Method ninthMethod
    ) {
        this.section = section;
        this.firstMethod = firstMethod;
        this.secondMethod = secondMethod;
        this.firstField = firstField;
        this.secondField = secondField;
        this.thirdField = thirdField;
        this.thirdMethod = thirdMethod;
        this.fourthMethod = fourthMethod;
        this.fifthMethod = fifthMethod;
        this.sixthMethod = sixthMethod;
        this.seventhMethod = seventhMethod;
        this.eighthMethod = eighthMethod;
        this.fourthField = fourthField;
        this.fifthField = fifthField;
        this.ninthMethod = ninthMethod;
    }

    @Override
    public Object intercept(XposedInterface.Chain chain) throws Throwable {
        // Nine Method and five Field values are passed by position. Reordering two of the same
        // type compiles but hands the section the wrong handle. The section's result is returned
        // unchanged as the hooked call's result.
        return section.unifyParentStacking(
                firstMethod,
                secondMethod,
                firstField,
                secondField,
                thirdField,
                thirdMethod,
                fourthMethod,
                fifthMethod,
                sixthMethod,
                seventhMethod,
                eighthMethod,
                fourthField,
                fifthField,
                ninthMethod,
                chain
        );
    }
}
