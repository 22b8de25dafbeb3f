/*
 * Stand-in for the libxposed API library (API 101): only the members this module calls, written from
 * its callers. On a device the framework supplies the real types; here standin.XposedFramework
 * implements them.
 */
package io.github.libxposed.api;

import java.lang.reflect.Constructor;
import java.lang.reflect.Executable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public interface XposedInterface {
    /** Intercepts a hooked call; whatever it returns is what the call yields. */
    interface Hooker {
        Object intercept(Chain chain) throws Throwable;
    }

    /** One hooked call on its way through the hookers to the original. */
    interface Chain {
        Object getThisObject();

        Object getArg(int index);

        /** Runs the rest of the chain with the current arguments. */
        Object proceed() throws Throwable;

        /** Runs the rest of the chain with these arguments instead. */
        Object proceed(Object... args) throws Throwable;
    }

    interface HookHandle {
        void unhook();
    }

    interface HookBuilder {
        HookBuilder setPriority(int priority);

        HookHandle intercept(Hooker hooker);
    }

    interface Invoker<T extends Invoker<T, U>, U extends Executable> {
        sealed interface Type permits Type.Origin, Type.Chain {
            /** Calls the original, past every hook. */
            Origin ORIGIN = new Origin();

            record Origin() implements Type { }

            /** Calls through the hooks whose priority is at most maxPriority. */
            record Chain(int maxPriority) implements Type { }
        }

        T setType(Type type);

        Object invoke(Object thisObject, Object... args)
                throws InvocationTargetException, IllegalArgumentException, IllegalAccessException;
    }

    interface CtorInvoker<T> extends Invoker<CtorInvoker<T>, Constructor<T>> {
        /** Makes a subClass instance that runs only this constructor, not subClass's own. */
        <U> U newInstanceSpecial(Class<U> subClass, Object... args)
                throws InvocationTargetException, IllegalArgumentException, IllegalAccessException,
                InstantiationException;
    }

    int getApiVersion();

    String getFrameworkName();

    String getFrameworkVersion();

    HookBuilder hook(Executable origin);

    boolean deoptimize(Executable executable);

    Invoker<?, Method> getInvoker(Method method);

    <T> CtorInvoker<T> getInvoker(Constructor<T> constructor);

    void log(int priority, String tag, String msg);

    void log(int priority, String tag, String msg, Throwable tr);
}
