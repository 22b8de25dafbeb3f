/*
 * Stand-in for the libxposed API library (API 101): passes every call on to the framework that
 * was attached.
 */
package io.github.libxposed.api;

import java.lang.reflect.Constructor;
import java.lang.reflect.Executable;
import java.lang.reflect.Method;

/**
 * Passes every call to the framework given to attachFramework, so attachFramework must run before
 * any other method.
 */
public class XposedInterfaceWrapper implements XposedInterface {
    private XposedInterface base;

    /** Called by the framework once, before any lifecycle call. */
    public final void attachFramework(XposedInterface framework) {
        base = framework;
    }

    @Override
    public final int getApiVersion() {
        return base.getApiVersion();
    }

    @Override
    public final String getFrameworkName() {
        return base.getFrameworkName();
    }

    @Override
    public final String getFrameworkVersion() {
        return base.getFrameworkVersion();
    }

    @Override
    public final HookBuilder hook(Executable origin) {
        return base.hook(origin);
    }

    @Override
    public final boolean deoptimize(Executable executable) {
        return base.deoptimize(executable);
    }

    @Override
    public final Invoker<?, Method> getInvoker(Method method) {
        return base.getInvoker(method);
    }

    @Override
    public final <T> CtorInvoker<T> getInvoker(Constructor<T> constructor) {
        return base.getInvoker(constructor);
    }

    @Override
    public final void log(int priority, String tag, String msg) {
        base.log(priority, tag, msg);
    }

    @Override
    public final void log(int priority, String tag, String msg, Throwable tr) {
        base.log(priority, tag, msg, tr);
    }
}
