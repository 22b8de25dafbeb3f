/*
 * Stand-in for the libxposed framework that loads this module on a device. It keeps hook
 * registrations, and a hooked method called through call() runs a Chain: the hookers in priority
 * order (highest first), then the original by reflection. It cannot redirect calls that the JVM
 * makes itself. Logs go to android.util.Log.
 */
package standin;

import android.util.Log;

import io.github.libxposed.api.XposedInterface;

import java.lang.reflect.Constructor;
import java.lang.reflect.Executable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public final class XposedFramework implements XposedInterface {
    private record Hook(int priority, Hooker hooker) { }

    private final Map<Executable, List<Hook>> hooks = new HashMap<>();

    @Override
    public int getApiVersion() {
        // Fixed here; on a device the framework that loads the module reports the API version it
        // implements.
        return 101;
    }

    @Override
    public String getFrameworkName() {
        // Fixed name and version here (with the next method); on a device the loading framework
        // reports its own.
        return "XposedStandIn";
    }

    @Override
    public String getFrameworkVersion() {
        return "1.0";
    }

    /** The methods and constructors that have hooks now. */
    public synchronized List<Executable> hooked() {
        return new ArrayList<>(hooks.keySet());
    }

    @Override
    public HookBuilder hook(Executable origin) {
        Objects.requireNonNull(origin, "origin");
        return new HookBuilder() {
            private int priority = 50;

            @Override
            public HookBuilder setPriority(int value) {
                priority = value;
                return this;
            }

            @Override
            public HookHandle intercept(Hooker hooker) {
                Hook hook = new Hook(priority, hooker);
                synchronized (XposedFramework.this) {
                    List<Hook> list = hooks.computeIfAbsent(origin, k -> new ArrayList<>());
                    list.add(hook);
                    list.sort(Comparator.comparingInt(Hook::priority).reversed());
                }
                return () -> {
                    synchronized (XposedFramework.this) {
                        List<Hook> list = hooks.get(origin);
                        if (list != null && list.remove(hook) && list.isEmpty()) hooks.remove(origin);
                    }
                };
            }
        };
    }

    /** Calls origin as a hooked call would run on a device: through its hookers, then itself. */
    public Object call(Executable origin, Object thisObject, Object... args) throws Throwable {
        return callBelow(Integer.MAX_VALUE, origin, thisObject, args);
    }

    private Object callBelow(int maxPriority, Executable origin, Object thisObject, Object[] args)
            throws Throwable {
        List<Hooker> chain = new ArrayList<>();
        synchronized (this) {
            for (Hook hook : hooks.getOrDefault(origin, List.of())) {
                if (hook.priority() <= maxPriority) chain.add(hook.hooker());
            }
        }
        return new ChainStep(chain, 0, origin, thisObject, args).run();
    }

    private record ChainStep(List<Hooker> hookers, int index, Executable origin,
                             Object thisObject, Object[] args) implements Chain {
        Object run() throws Throwable {
            if (index == hookers.size()) {
                try {
                    return original(origin, thisObject, args);
                } catch (InvocationTargetException e) {
                    throw e.getCause();
                }
            }
            return hookers.get(index).intercept(this);
        }

        @Override
        public Object getThisObject() {
            return thisObject;
        }

        @Override
        public Object getArg(int i) {
            return args[i];
        }

        @Override
        public Object proceed() throws Throwable {
            return proceed(args);
        }

        @Override
        public Object proceed(Object... newArgs) throws Throwable {
            return new ChainStep(hookers, index + 1, origin, thisObject, newArgs).run();
        }
    }

    private static Object original(Executable origin, Object thisObject, Object[] args)
            throws InvocationTargetException, IllegalAccessException {
        origin.setAccessible(true);
        if (origin instanceof Method method) return method.invoke(thisObject, args);
        try {
            return ((Constructor<?>) origin).newInstance(args);
        } catch (InstantiationException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** ART needs this to see hooks in inlined callers; a JVM call here is never inlined. */
    @Override
    public boolean deoptimize(Executable executable) {
        return executable != null;
    }

    @Override
    @SuppressWarnings({"rawtypes", "unchecked"})
    public Invoker<?, Method> getInvoker(Method method) {
        return (Invoker) new CtorOrMethodInvoker<>(method);
    }

    @Override
    public <T> CtorInvoker<T> getInvoker(Constructor<T> constructor) {
        return new CtorOrMethodInvoker<>(constructor);
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    private final class CtorOrMethodInvoker<T> implements CtorInvoker<T> {
        private final Executable origin;
        private Invoker.Type type = new Invoker.Type.Chain(Integer.MAX_VALUE);

        CtorOrMethodInvoker(Executable origin) {
            this.origin = origin;
        }

        @Override
        public CtorInvoker<T> setType(Invoker.Type value) {
            type = value;
            return this;
        }

        @Override
        public Object invoke(Object thisObject, Object... args)
                throws InvocationTargetException, IllegalArgumentException, IllegalAccessException {
            if (type instanceof Invoker.Type.Chain chain) {
                try {
                    return callBelow(chain.maxPriority(), origin, thisObject, args);
                } catch (Throwable e) {
                    throw new InvocationTargetException(e);
                }
            }
            return original(origin, thisObject, args);
        }

        @Override
        public <U> U newInstanceSpecial(Class<U> subClass, Object... args)
                throws InvocationTargetException, IllegalArgumentException, IllegalAccessException,
                InstantiationException {
            Constructor<?> special = sun.reflect.ReflectionFactory.getReflectionFactory()
                    .newConstructorForSerialization(subClass, (Constructor) origin);
            return subClass.cast(special.newInstance(args));
        }
    }

    @Override
    public void log(int priority, String tag, String msg) {
        Log.println(priority, tag, msg);
    }

    @Override
    public void log(int priority, String tag, String msg, Throwable tr) {
        Log.println(priority, tag, msg + '\n' + Log.getStackTraceString(tr));
    }
}
