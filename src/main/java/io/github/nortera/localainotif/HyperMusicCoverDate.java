/*
 * Installs Xposed hooks on receiver and content-observer registration in this process, watching
 * for objects whose class loader defines com.os4.musiccover.Main. A single-action screen-off
 * receiver from that loader is remembered in a static field, and both its arrival and its removal
 * post a list invalidation to the main thread. isModuleLoaded reports whether it is present. A
 * zen_mode observer from that loader gets bound. While the lock pill is showing, its onChange is
 * wrapped so that the first Settings.Global.getInt read of zen_mode on that thread during the
 * callback returns 0. bind and unbind are synchronized and keep at most one observer bound,
 * together with its two hook handles.
 */
package io.github.nortera.localainotif;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;

import io.github.libxposed.api.XposedInterface;

import java.lang.reflect.Method;

/**
 * Tracks HyperMusicCover's screen-off receiver and, while the lock-screen pill is showing, makes its
 * zen-mode observer read zen mode as off.
 */
final class HyperMusicCoverDate {
    private static final String ZEN_MODE = "zen_mode";
    private static final Uri ZEN = Settings.Global.getUriFor(ZEN_MODE);

    /**
     * Holds the bound resolver only while the bound observer's onChange runs on the current
     * thread. The getInt hook rewrites a read only when its resolver argument is this same object.
     */
    private final ThreadLocal<ContentResolver> dateRead = new ThreadLocal<>();
    /**
     * Volatile because the hooks and refresh read it on arbitrary threads without taking the lock.
     */
    private volatile ContentObserver dateObserver;
    private XposedInterface.HookHandle readHook;
    private XposedInterface.HookHandle onChangeHook;
    /**
     * Static, so every instance and isModuleLoaded share the one detected receiver.
     */
    private static volatile BroadcastReceiver islandScreenReceiver;

    /**
     * Throws ReflectiveOperationException if any framework method lookup fails. The four hooks
     * installed here are never removed.
     */
    HyperMusicCoverDate(ModuleMain main) throws ReflectiveOperationException {
        Method registerReceiver = ContextWrapper.class.getMethod(
            "registerReceiver", BroadcastReceiver.class, IntentFilter.class);
        Method unregisterReceiver = ContextWrapper.class.getMethod(
            "unregisterReceiver", BroadcastReceiver.class);
        Handler mainHandler = new Handler(Looper.getMainLooper());
        main.hook(registerReceiver).intercept(chain -> {
            // The real registration runs first, and its result is returned unchanged whatever the
            // detection decides.
            Object result = chain.proceed();
            Object filter = chain.getArg(1);
            Object argument = chain.getArg(0);
            // Requires exactly one action, SCREEN_OFF, a receiver from the music-cover loader, and
            // one not already remembered. The last check stops a repeat registration from posting
            // another invalidation.
            if (filter instanceof IntentFilter intentFilter
                    && intentFilter.countActions() == 1
                    && intentFilter.hasAction(Intent.ACTION_SCREEN_OFF)
                    && argument instanceof BroadcastReceiver receiver
                    && receiver != islandScreenReceiver
                    && isMusicCoverObject(receiver)) {
                islandScreenReceiver = receiver;
                // The invalidation is posted to the main looper, so it runs on the main thread
                // whichever thread registered the receiver.
                mainHandler.post(SystemUiPrioritySection::requestListInvalidation);
            }
            return result;
        });
        main.hook(unregisterReceiver).intercept(chain -> {
            Object result = chain.proceed();
            // Compares by identity, so only the remembered receiver clears the field.
            if (islandScreenReceiver != null && chain.getArg(0) == islandScreenReceiver) {
                islandScreenReceiver = null;
                mainHandler.post(SystemUiPrioritySection::requestListInvalidation);
            }
            return result;
        });

        Method registerContentObserver = ContentResolver.class.getMethod(
            "registerContentObserver", Uri.class, boolean.class, ContentObserver.class);
        main.hook(ContentResolver.class.getMethod(
            "unregisterContentObserver", ContentObserver.class)).intercept(chain -> {
            Object result = chain.proceed();
            // This is a fast pre-check; unbind checks again under the lock before clearing
            // anything.
            if (dateObserver != null && chain.getArg(0) == dateObserver) {
                unbind((ContentObserver) chain.getArg(0));
            }
            return result;
        });
        main.hook(registerContentObserver).intercept(chain -> {
            Object result = chain.proceed();
            // Argument 0 is the Uri and argument 2 is the observer, and the notifyForDescendants
            // flag is ignored. The receiver object of the call is the resolver, which bind later
            // uses as the thread-local marker.
            if (ZEN.equals(chain.getArg(0)) && chain.getArg(2) instanceof ContentObserver observer
                    && isMusicCoverObject(observer)) {
                bind(main, (ContentResolver) chain.getThisObject(), observer);
            }
            return result;
        });
    }

    /** Returns whether HyperMusicCover's screen-off receiver is currently registered. */
    static boolean isModuleLoaded() {
        return islandScreenReceiver != null;
    }

    /**
     * Returns true only when the object's own loader can find com.os4.musiccover.Main and is the
     * loader that defined it, not a parent. Bootstrap-loaded objects and lookup errors give false.
     * Passing false to forName keeps the class from being initialised.
     */
    private static boolean isMusicCoverObject(Object object) {
        ClassLoader loader = object.getClass().getClassLoader();
        if (loader == null) return false;
        try {
            return Class.forName("com.os4.musiccover.Main", false, loader).getClassLoader() == loader;
        } catch (ClassNotFoundException | LinkageError ignored) {
            return false;
        }
    }

    /**
     * Looks up onChange(boolean) as declared on the observer's own class, so a class that only
     * inherits it fails the lookup. In the catch, dateObserver is either the old binding, which is
     * then dropped, or null after the earlier unbind. In the null case unbind(null) still passes
     * its check and removes a half-installed readHook.
     */
    private synchronized void bind(ModuleMain main, ContentResolver resolver, ContentObserver observer) {
        if (observer == dateObserver) return;
        try {
            Method onChange = observer.getClass().getDeclaredMethod("onChange", boolean.class);
            Method getInt = Settings.Global.class.getMethod(
                "getInt", ContentResolver.class, String.class, int.class);
            unbind(dateObserver);
            // A read passes through unless the key is zen_mode and the resolver is this thread's
            // marker. On a match the marker is removed before returning 0, so only the first such
            // read inside one callback is changed.
            readHook = main.hook(getInt).intercept(chain -> {
                if (!ZEN_MODE.equals(chain.getArg(1))
                        || chain.getArg(0) != dateRead.get()
                        || chain.getArg(0) == null) return chain.proceed();
                dateRead.remove();
                return 0;
            });
            onChangeHook = main.hook(onChange).intercept(chain -> {
                // The hook is on the class's method, so it fires for every instance. Calls pass
                // through unchanged for instances other than the bound one, or when the lock pill
                // is not showing.
                if (chain.getThisObject() != dateObserver || !SystemUiReduceInterruptions.lockPillShowing()) {
                    return chain.proceed();
                }
                // The finally block clears the marker even if onChange throws or never reads
                // zen_mode, so a later, unrelated getInt on this thread is not rewritten.
                dateRead.set(resolver);
                try {
                    return chain.proceed();
                } finally {
                    dateRead.remove();
                }
            });
            // Assigned only after both hooks exist; until then dateObserver is null and onChange
            // calls pass through. refresh then fires a change so the observer reads zen_mode again
            // with the hooks active.
            dateObserver = observer;
            refresh();
        } catch (ReflectiveOperationException | RuntimeException e) {
            unbind(dateObserver);
            Log.w("LocalAiNotif", "Could not synchronize HyperMusicCover's keyguard date", e);
        }
    }

    /**
     * Does nothing unless the argument is the currently bound observer, identity comparison, with
     * null matching null. Both hooks are unhooked and the handles cleared, so the next bind starts
     * clean.
     */
    private synchronized void unbind(ContentObserver observer) {
        if (observer != dateObserver) return;
        dateObserver = null;
        if (onChangeHook != null) onChangeHook.unhook();
        if (readHook != null) readHook.unhook();
        onChangeHook = null;
        readHook = null;
    }

    void refresh() {
        // Reads the volatile field once, so a concurrent unbind cannot null it between the check
        // and the call. The dispatched change for the zen_mode Uri makes the observer run its
        // change callback.
        ContentObserver observer = dateObserver;
        if (observer != null) observer.dispatchChange(false, ZEN);
    }
}
