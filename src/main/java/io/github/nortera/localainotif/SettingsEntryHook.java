/*
 * Adds, moves or removes a custom entry in the target settings fragment's preference screen, based
 * on a boolean read from the module's content provider. install hooks the fragment's onCreate and
 * onResume so that each call runs syncEntry. syncEntry first applies the last cached value on the
 * caller's thread, then queries the provider on a single background thread and posts the result
 * back to the main looper. applyEntryState makes every tree edit through reflection on the
 * preference objects. It keeps the anchor preference and the entry in one container and renumbers
 * sibling orders in steps of 10, so the entry can sit between them. The two static volatile flags
 * hold the last value read, shared across fragments and threads.
 */
package io.github.nortera.localainotif;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

final class SettingsEntryHook {
    private static final String TAG = "LocalAiNotif";
    private static final String TARGET_FRAGMENT = "com.android.settings.NotificationStatusBarSettings";
    private static final String ENTRY_KEY = "localai_notif_settings_entry";
    private static final String ENTRY_TITLE = "端侧AI通知总结";
    private static final String ANCHOR_KEY = "dynamic_island";
    private static final String FALLBACK_ANCHOR_KEY = "notification_settings";
    private static final String REF_CATEGORY_CHILD_KEY = "notification_managing"; // 用于识别现有 PreferenceCategory 的样式
    private static final String TOP_GROUP_KEY = "localai_notif_top_group";
    private static final Uri PROVIDER =
        Uri.parse("content://io.github.nortera.localainotif.provider");
    private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());
    /**
     * A single daemon thread runs provider queries one after another, so their results are posted
     * to the main looper in submission order, and the thread does not keep the process alive.
     */
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "LocalAiNotif-settings-entry");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Last successfully read show flag. It is only meaningful once sHasCachedShow is true; it lets
     * syncEntry apply a value at once and lets a failed query fall back to it.
     */
    private static volatile boolean sCachedShow = false;
    private static volatile boolean sHasCachedShow = false;

    private SettingsEntryHook() {}

    /**
     * The fragment class is loaded through the target app's class loader. If the class or either
     * method is missing, the whole install is abandoned and only logged, and settings are left
     * untouched.
     */
    static void install(ModuleMain module, ClassLoader classLoader) {
        try {
            Class<?> fragmentClass = classLoader.loadClass(TARGET_FRAGMENT);

            module.hook(fragmentClass.getDeclaredMethod("onCreate", Bundle.class))
                .intercept(chain -> {
                    // The original onCreate runs first, so the preference screen exists before
                    // syncEntry edits it.
                    Object result = chain.proceed();
                    syncEntry(chain.getThisObject(), classLoader);
                    return result;
                });

            // Re-syncing on every resume picks up a changed provider flag, for example after the
            // user returns from the module's own screen.
            module.hook(fragmentClass.getDeclaredMethod("onResume"))
                .intercept(chain -> {
                    Object result = chain.proceed();
                    syncEntry(chain.getThisObject(), classLoader);
                    return result;
                });

            String msg = "Hooked NotificationStatusBarSettings for system settings entry";
            module.log(Log.INFO, TAG, msg);
            Log.i(TAG, msg);
        } catch (Throwable t) {
            module.log(Log.ERROR, TAG, "Failed to install SettingsEntryHook", t);
        }
    }

    private static void syncEntry(Object fragment, ClassLoader classLoader) {
        if (fragment == null) return;

        // Applying the cached value synchronously shows the right state right away instead of
        // waiting for the background query.
        if (sHasCachedShow) {
            applyEntryState(fragment, classLoader, sCachedShow);
        }

        Context fragmentContext = getFragmentContext(fragment);
        if (fragmentContext == null) return;

        Context appContext = fragmentContext.getApplicationContext();
        // The application context is used so the queued query does not depend on the fragment's
        // own context staying valid.
        if (appContext == null) appContext = fragmentContext;

        // Only a weak reference crosses to the background thread, so a queued query does not keep
        // a destroyed fragment reachable.
        WeakReference<Object> fragmentRef = new WeakReference<>(fragment);
        Context finalContext = appContext;

        EXECUTOR.execute(() -> {
            boolean show = false;
            boolean success = false;
            try {
                // A null bundle is treated the same as an exception: the query counts as failed.
                Bundle config = finalContext.getContentResolver().call(PROVIDER, "get_config", null, null);
                if (config != null) {
                    show = config.getBoolean("show_in_system_settings", false);
                    success = true;
                }
            } catch (Throwable t) {
                Log.w(TAG, "Failed to query system settings entry config: " + t.getMessage());
            }

            // A failure with no earlier success posts nothing, so the screen keeps its current
            // state. A failure after an earlier success re-applies the cached value.
            if (!success) {
                if (!sHasCachedShow) return;
                show = sCachedShow;
            } else {
                sCachedShow = show;
                sHasCachedShow = true;
            }

            final boolean finalShow = show;
            MAIN_HANDLER.post(() -> {
                Object current = fragmentRef.get();
                // By the time this runs, the fragment may be collected or detached, so the edit is
                // skipped unless the fragment is still reachable and active.
                if (current != null && isFragmentActive(current)) {
                    applyEntryState(current, classLoader, finalShow);
                }
            });
        });
    }

    /** 将入口应用到指定 Fragment，根据 show 添加或移除入口 */
    private static void applyEntryState(Object fragment, ClassLoader classLoader, boolean show) {
        try {
            Object screen = invokeNoArg(fragment, "getPreferenceScreen");
            if (screen == null) return;

            // Both classes come from the app's class loader so they match the parameter types the
            // screen's methods declare. categoryClass is only used for isInstance checks.
            Class<?> preferenceClass = classLoader.loadClass("androidx.preference.Preference");
            Class<?> categoryClass = classLoader.loadClass("androidx.preference.PreferenceCategory");

            Object entry = findPreference(screen, ENTRY_KEY);
            Object topGroup = findPreference(screen, TOP_GROUP_KEY);
            Object anchor = findPreference(screen, ANCHOR_KEY);

            // Hiding removes the entry from whichever container holds it. If the anchor had been
            // moved into the merged top group, the anchor goes back onto the screen at the group's
            // old order and the group is dropped.
            if (!show) {
                if (entry != null) {
                    Object parent = invokeNoArg(entry, "getParent");
                    if (parent != null) {
                        invokeOneArg(parent, "removePreference", preferenceClass, entry);
                    } else {
                        invokeOneArg(screen, "removePreference", preferenceClass, entry);
                    }
                }
                if (topGroup != null) {
                    // Falls back to 0 if the group's order cannot be read.
                    int topOrder = getPreferenceOrder(topGroup, 0);
                    // Reference comparison: the anchor is only moved back if its parent is this
                    // exact group object.
                    if (anchor != null && invokeNoArg(anchor, "getParent") == topGroup) {
                        invokeOneArg(topGroup, "removePreference", preferenceClass, anchor);
                        invokeOneArg(screen, "removePreference", preferenceClass, topGroup);
                        invokeOneArg(anchor, "setOrder", int.class, topOrder);
                        invokeOneArg(screen, "addPreference", preferenceClass, anchor);
                    } else {
                        invokeOneArg(screen, "removePreference", preferenceClass, topGroup);
                    }
                }
                return;
            }

            Context context = resolvePreferenceContext(anchor, screen, fragment);
            if (context == null) return;

            Object targetParent;
            int targetOrder;

            if (anchor != null) {
                Object anchorParent = invokeNoArg(anchor, "getParent");
                // 锚点已位于 PreferenceCategory 中
                if (anchorParent != null && categoryClass.isInstance(anchorParent)) {
                    // Turning off ordering-as-added makes the container sort by the explicit
                    // orders set below, not by insertion order.
                    invokeOneArg(anchorParent, "setOrderingAsAdded", boolean.class, false);
                    // Example: if the category holds A, the anchor and B, they become 0, 10 and
                    // 20, and the entry gets 15, which places it just after the anchor.
                    targetOrder = normalizeOrdersAndComputeTarget(anchorParent, anchor);
                    targetParent = anchorParent;
                }
                else {
                    // 创建/使用父容器
                    if (topGroup == null || !categoryClass.isInstance(topGroup)) {
                        // Reached when the anchor is not inside a category. A new category is
                        // created unless the existing top group is already a category.
                        topGroup = createMergedTopCategory(screen, context, classLoader);
                    }
                    if (topGroup != null) {
                        // Renumbering happens before the anchor is removed, so the returned order
                        // is the anchor's former slot. Example: X, anchor, Y become 0, 10, 20, and
                        // the group takes 10.
                        invokeOneArg(screen, "setOrderingAsAdded", boolean.class, false);
                        // 重新设置顶级 order
                        int newTopOrder = normalizeTopLevelOrders(screen, anchor);
                        // 移除旧锚点
                        if (anchorParent != null) {
                            invokeOneArg(anchorParent, "removePreference", preferenceClass, anchor);
                        } else {
                            invokeOneArg(screen, "removePreference", preferenceClass, anchor);
                        }
                        // 添加新父容器到 screen
                        if (invokeNoArg(topGroup, "getParent") == null) {
                            // Only an unattached group is added. On a repeat sync the group is
                            // already on the screen and keeps its order.
                            invokeOneArg(topGroup, "setOrder", int.class, newTopOrder);
                            invokeOneArg(screen, "addPreference", preferenceClass, topGroup);
                        }
                        // 重用旧锚点到新父容器
                        invokeOneArg(topGroup, "setOrderingAsAdded", boolean.class, false);
                        // Inside the group the anchor gets order 0 and the entry 10, so the entry
                        // sits directly below it.
                        invokeOneArg(anchor, "setOrder", int.class, 0);
                        invokeOneArg(topGroup, "addPreference", preferenceClass, anchor);

                        targetParent = topGroup;
                        targetOrder = 10;   // 在锚点下方
                    } else {
                        // createMergedTopCategory returned null, so the entry is placed on the
                        // screen itself, next to the anchor.
                        invokeOneArg(screen, "setOrderingAsAdded", boolean.class, false);
                        targetOrder = normalizeOrdersAndComputeTarget(screen, anchor);
                        targetParent = screen;
                    }
                }
            } else {
                invokeOneArg(screen, "setOrderingAsAdded", boolean.class, false);
                // Without an anchor, the target order comes from the fallback key, or is -5 to put
                // the entry first.
                targetOrder = normalizeOrdersAndComputeTarget(screen, null);
                targetParent = screen;
            }

            if (entry != null) {
                Object currentParent = invokeNoArg(entry, "getParent");
                // The entry is already in the right container, so only its order and visibility
                // are refreshed. Repeated syncs therefore do not add a duplicate.
                if (currentParent == targetParent) {
                    invokeOneArg(entry, "setOrder", int.class, targetOrder);
                    invokeOneArg(entry, "setVisible", boolean.class, true);
                    return;
                }
                if (currentParent != null) {
                    // A parentless entry found by key is simply added to the target.
                    invokeOneArg(currentParent, "removePreference", preferenceClass, entry);
                }
                invokeOneArg(entry, "setOrder", int.class, targetOrder);
                invokeOneArg(targetParent, "addPreference", preferenceClass, entry);
                return;
            }

            // 新建入口
            Object newEntry = instantiateNativePreference(anchor, context, classLoader);
            if (newEntry == null) return;

            if (anchor != null) {
                // The anchor's layout and widget layout ids are copied when non-zero, so the entry
                // renders like its neighbour.
                Object layoutObj = invokeNoArg(anchor, "getLayoutResource");
                if (layoutObj instanceof Integer && (Integer) layoutObj != 0) {
                    invokeOneArg(newEntry, "setLayoutResource", int.class, layoutObj);
                }
                Object widgetObj = invokeNoArg(anchor, "getWidgetLayoutResource");
                if (widgetObj instanceof Integer && (Integer) widgetObj != 0) {
                    invokeOneArg(newEntry, "setWidgetLayoutResource", int.class, widgetObj);
                }
            }

            invokeOneArg(newEntry, "setKey", String.class, ENTRY_KEY);
            invokeOneArg(newEntry, "setTitle", CharSequence.class, ENTRY_TITLE);
            invokeOneArg(newEntry, "setPersistent", boolean.class, false);
            invokeOneArg(newEntry, "setShouldDisableView", boolean.class, true);
            // The intent is set as well as the click listener. In androidx, the listener returning
            // true marks the click as handled, so the listener's launch path is the one that runs.
            invokeOneArg(newEntry, "setIntent", Intent.class, buildLaunchIntent());
            // setShowRightArrow exists only on some preference classes, so its absence is ignored
            // instead of aborting the update.
            try { invokeOneArg(newEntry, "setShowRightArrow", boolean.class, true); } catch (Throwable ignored) {}
            invokeOneArg(newEntry, "setOrder", int.class, targetOrder);

            attachClickListener(newEntry, fragment, context, classLoader);
            invokeOneArg(targetParent, "addPreference", preferenceClass, newEntry);
        } catch (Throwable t) {
            // Any reflective failure ends the update here and is only logged.
            Log.e(TAG, "Failed to update system settings entry", t);
        }
    }

    /** 解析可用的 Context 用于创建 Preference */
    private static Context resolvePreferenceContext(Object anchor, Object screen, Object fragment) {
        // Prefers the anchor's context, then the screen's, then the fragment's. A reflective
        // failure at either preference step drops straight to the fragment's context.
        try {
            if (anchor != null) {
                Object anchorCtx = invokeNoArg(anchor, "getContext");
                if (anchorCtx instanceof Context) return (Context) anchorCtx;
            }
            Object screenCtx = invokeNoArg(screen, "getContext");
            if (screenCtx instanceof Context) return (Context) screenCtx;
        } catch (Throwable ignored) {}
        return getFragmentContext(fragment);
    }

    /** 尝试多种方式创建一个空的 PreferenceCategory 作为容器 */
    private static Object createMergedTopCategory(Object screen, Context context, ClassLoader classLoader) {
        Object category = null;
        try {
            // The parent of the preference keyed REF_CATEGORY_CHILD_KEY serves as a template. A
            // new instance of its exact class matches the style of the screen's existing
            // categories.
            Object existing = findPreference(screen, REF_CATEGORY_CHILD_KEY);
            if (existing != null) {
                Object parent = invokeNoArg(existing, "getParent");
                if (parent != null) {
                    category = tryNewPreference(parent.getClass(), context);
                }
            }
        } catch (Throwable ignored) {}

        // 尝试 MIUI PreferenceCategory 或者 AndroidX PreferenceCategory
        if (category == null) {
            // Tried in order; the first class that loads and has a public Context constructor is
            // used.
            String[] classNames = {
                "com.android.settingslib.miuisettings.preference.PreferenceCategory",
                "androidx.preference.PreferenceCategory"
            };
            for (String name : classNames) {
                try {
                    Class<?> clazz = classLoader.loadClass(name);
                    category = tryNewPreference(clazz, context);
                    if (category != null) break;
                } catch (Throwable ignored) {}
            }
        }

        if (category == null) return null;

        try {
            invokeOneArg(category, "setKey", String.class, TOP_GROUP_KEY);
            invokeOneArg(category, "setPersistent", boolean.class, false);
            // A null title and, where the resource exists in the context's package, an empty
            // layout make the group render without a visible header.
            invokeOneArg(category, "setTitle", CharSequence.class, null);
            // 若存在则使用空布局
            int emptyLayoutId = context.getResources().getIdentifier(
                "miuix_preference_category_layout_empty", "layout", context.getPackageName());
            // getIdentifier returns 0 when no such layout exists, and the default layout is then
            // kept.
            if (emptyLayoutId != 0) {
                invokeOneArg(category, "setLayoutResource", int.class, emptyLayoutId);
            }
        } catch (Throwable t) {
            // A configuration failure still returns the category, which may then have only some of
            // these properties set.
            Log.w(TAG, "Failed to configure merged top PreferenceCategory: " + t.getMessage());
        }
        return category;
    }

    /** 为顶级子项重新计算 order（10 的倍数），返回锚点的 order */
    private static int normalizeTopLevelOrders(Object parent, Object anchor) throws Exception {
        Object countObj = invokeNoArg(parent, "getPreferenceCount");
        // A non-Integer count is treated as 0, leaving nothing renumbered.
        int count = (countObj instanceof Integer) ? (Integer) countObj : 0;
        List<Object> children = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            Object child = invokeOneArg(parent, "getPreference", int.class, i);
            if (child == null) continue;
            Object key = invokeNoArg(child, "getKey");
            // The entry and the merged group are skipped, so they neither take a slot nor shift
            // the anchor's order.
            if (ENTRY_KEY.equals(key) || TOP_GROUP_KEY.equals(key)) continue;
            children.add(child);
        }

        int anchorOrder = 0;
        for (int i = 0; i < children.size(); i++) {
            Object child = children.get(i);
            int order = i * 10;
            invokeOneArg(child, "setOrder", int.class, order);
            if (child == anchor) {
                anchorOrder = order;
            }
        }
        // Stays 0 if the anchor is not a direct child of the parent.
        return anchorOrder;
    }

    /** 获取偏好的 order */
    private static int getPreferenceOrder(Object preference, int fallback) {
        try {
            Object orderObj = invokeNoArg(preference, "getOrder");
            if (orderObj instanceof Integer) return (Integer) orderObj;
        } catch (Throwable ignored) {}
        return fallback;
    }

    /** 在父容器内重新排序所有子项（以 10 为步长），计算目标 order */
    private static int normalizeOrdersAndComputeTarget(Object parent, Object anchor) throws Exception {
        Object countObj = invokeNoArg(parent, "getPreferenceCount");
        int count = (countObj instanceof Integer) ? (Integer) countObj : 0;
        List<Object> children = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            Object child = invokeOneArg(parent, "getPreference", int.class, i);
            if (child == null) continue;
            Object key = invokeNoArg(child, "getKey");
            if (ENTRY_KEY.equals(key)) continue;
            children.add(child);
        }

        // -1 means not found. Only the first child carrying FALLBACK_ANCHOR_KEY counts.
        int anchorOrder = -1;
        int fallbackOrder = -1;
        for (int i = 0; i < children.size(); i++) {
            Object child = children.get(i);
            int order = i * 10;
            invokeOneArg(child, "setOrder", int.class, order);
            if (anchor != null && child == anchor) {
                anchorOrder = order;
            } else if (fallbackOrder < 0 && FALLBACK_ANCHOR_KEY.equals(invokeNoArg(child, "getKey"))) {
                fallbackOrder = order;
            }
        }
        // Example: an anchor at 30 gives 35, between it and the next child at 40. With only the
        // fallback at 20, the entry gets 15, just above it. With neither, it gets -5, before the
        // child at 0.
        if (anchorOrder >= 0) return anchorOrder + 5;
        if (fallbackOrder >= 0) return fallbackOrder - 5;
        return -5;
    }

    /** 实例化一个原生 Preference */
    private static Object instantiateNativePreference(Object anchor, Context context, ClassLoader classLoader) {
        if (anchor != null) {
            // The anchor's own class is tried first so the entry shares its look. Then the
            // settingslib and androidx classes are tried in order, and null is returned if none
            // can be built.
            Object same = tryNewPreference(anchor.getClass(), context);
            if (same != null) return same;
        }
        String[] fallbacks = {
            "com.android.settingslib.miuisettings.preference.Preference",
            "androidx.preference.Preference"
        };
        for (String className : fallbacks) {
            try {
                Object obj = tryNewPreference(classLoader.loadClass(className), context);
                if (obj != null) return obj;
            } catch (Throwable ignored) {}
        }
        return null;
    }

    private static Object tryNewPreference(Class<?> clazz, Context context) {
        try {
            // getConstructor only finds public constructors. Any failure, including an exception
            // thrown by the constructor, yields null.
            Constructor<?> ctor = clazz.getConstructor(Context.class);
            ctor.setAccessible(true);
            return ctor.newInstance(context);
        } catch (Throwable t) {
            return null;
        }
    }

    /** 创建点击监听，点击后启动主 Activity */
    private static void attachClickListener(Object preference, Object fragment, Context context, ClassLoader classLoader) throws Exception {
        // The listener interface is loaded from the app's class loader and implemented with a
        // dynamic proxy, so it is the same type that setOnPreferenceClickListener expects.
        Class<?> listenerClass = classLoader.loadClass("androidx.preference.Preference$OnPreferenceClickListener");
        WeakReference<Object> fragmentRef = new WeakReference<>(fragment);
        Context app = context.getApplicationContext();
        Context appContext = (app != null) ? app : context;
        Object listener = Proxy.newProxyInstance(
            classLoader,
            new Class<?>[] { listenerClass },
            (proxy, method, args) -> {
                // The click starts the module and returns true. toString, hashCode and equals are
                // answered by identity, and any other method returns null.
                if ("onPreferenceClick".equals(method.getName())) {
                    launchModuleSettings(fragmentRef.get(), appContext);
                    return Boolean.TRUE;
                }
                if ("toString".equals(method.getName())) return "LocalAiNotifSettingsEntryClickListener";
                if ("hashCode".equals(method.getName())) return System.identityHashCode(proxy);
                if ("equals".equals(method.getName())) return args != null && args.length == 1 && proxy == args[0];
                return null;
            });
        invokeOneArg(preference, "setOnPreferenceClickListener", listenerClass, listener);
    }

    private static Intent buildLaunchIntent() {
        Intent intent = new Intent();
        intent.setComponent(new ComponentName(
            "io.github.nortera.localainotif",
            "io.github.nortera.localainotif.MainActivity"));
        // This boolean extra is set on every launch from this entry, whether by intent or by
        // listener.
        intent.putExtra("localai_from_system_settings", true);
        return intent;
    }

    private static void launchModuleSettings(Object fragment, Context fallbackContext) {
        Intent intent = buildLaunchIntent();
        Activity activity = null;
        if (fragment != null) {
            try {
                Object a = invokeNoArg(fragment, "getActivity");
                if (a instanceof Activity) activity = (Activity) a;
            } catch (Throwable ignored) {}
        }
        try {
            // Starting from the hosting activity keeps the module screen in the settings task. If
            // there is no usable activity or the call throws, the application context is used with
            // FLAG_ACTIVITY_NEW_TASK, which a non-activity context needs.
            if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
                activity.startActivity(intent);
                return;
            }
        } catch (Throwable t) {
            Log.w(TAG, "Activity launch failed, falling back to NEW_TASK: " + t.getMessage());
        }
        try {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            fallbackContext.startActivity(intent);
        } catch (Throwable t) {
            Log.e(TAG, "Failed to launch LocalAiNotif MainActivity", t);
        }
    }

    private static boolean isFragmentActive(Object fragment) {
        // Only a definite false from isAdded or a definite true from isDetached rules the fragment
        // out. If reflection fails, the fragment is assumed active and applyEntryState's own catch
        // handles any errors.
        try {
            Object added = invokeNoArg(fragment, "isAdded");
            Object detached = invokeNoArg(fragment, "isDetached");
            if (Boolean.FALSE.equals(added)) return false;
            if (Boolean.TRUE.equals(detached)) return false;
            return getFragmentContext(fragment) != null;
        } catch (Throwable t) {
            return true;
        }
    }

    private static Context getFragmentContext(Object fragment) {
        try {
            // Tries getContext first, then getActivity. Returns null if neither yields a Context
            // or reflection throws.
            Object c = invokeNoArg(fragment, "getContext");
            if (c instanceof Context) return (Context) c;
            Object a = invokeNoArg(fragment, "getActivity");
            if (a instanceof Context) return (Context) a;
        } catch (Throwable ignored) {}
        return null;
    }

    private static Object findPreference(Object screen, String key) {
        try {
            // Lookup errors become null, which callers treat as the preference being absent.
            return invokeOneArg(screen, "findPreference", CharSequence.class, key);
        } catch (Throwable t) {
            return null;
        }
    }

    private static Object invokeNoArg(Object target, String name) throws Exception {
        // The search walks declared methods up the superclass chain, so non-public methods of the
        // target classes can also be called.
        Method m = findMethodHierarchy(target.getClass(), name);
        if (m == null) throw new NoSuchMethodException(target.getClass().getName() + "." + name + "()");
        m.setAccessible(true);
        return m.invoke(target);
    }

    private static Object invokeOneArg(Object target, String name, Class<?> argType, Object arg) throws Exception {
        // The argument type must equal the declared parameter type exactly, not a subtype. For int
        // and boolean parameters, Method.invoke unboxes the wrapper argument.
        Method m = findMethodHierarchy(target.getClass(), name, argType);
        if (m == null) throw new NoSuchMethodException(target.getClass().getName() + "." + name + "(" + argType.getName() + ")");
        m.setAccessible(true);
        return m.invoke(target, arg);
    }

    private static Method findMethodHierarchy(Class<?> type, String name, Class<?>... params) {
        Class<?> current = type;
        while (current != null) {
            try {
                // The first match comes from the most derived class, so an override wins over the
                // superclass version. Returns null once the chain runs past the top class.
                return current.getDeclaredMethod(name, params);
            } catch (NoSuchMethodException e) {
                current = current.getSuperclass();
            }
        }
        return null;
    }
}
