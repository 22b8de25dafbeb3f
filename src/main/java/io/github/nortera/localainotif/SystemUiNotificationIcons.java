/*
 * Hooks SystemUI through Xposed so that the status bar icon row shows only notifications whose
 * version part is in an allowed set. The constructor resolves classes, fields and methods by
 * reflection and installs two hooks. The setRenderedList hook stores the rendered list and the
 * active notifications store. The filteredNotifSet$default hook replaces the first flow in the
 * result with iconFlow, a flow this class owns. publish pushes either the native store or a
 * filtered copy into iconFlow, and it does nothing until both hooks have run. All mutable state is
 * read and written while holding this object's monitor.
 */
package io.github.nortera.localainotif;

import android.content.Context;
import android.service.notification.StatusBarNotification;
import android.util.Log;

import io.github.libxposed.api.XposedInterface;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

final class SystemUiNotificationIcons {
    private static final String NOTIFICATION =
            "com.android.systemui.statusbar.notification.";
    /**
     * Compared with the fourth argument of the filter call; calls with any other value pass
     * through untouched.
     */
    private static final int STATUS_BAR_DEFAULT_ARGS = 48;

    private final Class<?> notificationEntry;
    private final Class<?> groupEntry;
    private final Class<?> bundleEntry;
    private final Field sbnField;
    private final Field groupChildren;
    private final Field groupSummary;
    private final Field bundleChildren;
    private final Class<?> keyType;
    private final XposedInterface.CtorInvoker<Object> newKey;
    private final Field individualKey;
    private final Field individuals;
    private final Constructor<?> newStore;
    private final Method getValue;
    private final Method setValue;
    private final Method newFlow;

    /**
     * Null means no filtering, and publish then forwards the native store unchanged.
     */
    private Set<String> allowedVersions;
    /**
     * A copy of the last list passed to setRenderedList; it is empty until that hook first runs.
     */
    private List<?> rendered = List.of();
    /**
     * Created on the first matching filter call and reused for every later call.
     */
    private Object iconFlow;
    /**
     * The last store value read from the repository's activeNotifications flow.
     */
    private Object nativeStore;

    SystemUiNotificationIcons(
            ModuleMain module,
            ClassLoader loader,
            Consumer<Context> onContext
    ) throws ReflectiveOperationException {
        notificationEntry = loader.loadClass(NOTIFICATION + "collection.NotificationEntry");
        groupEntry = loader.loadClass(NOTIFICATION + "collection.GroupEntry");
        bundleEntry = loader.loadClass(NOTIFICATION + "collection.BundleEntry");
        // Class.getField finds only public fields, including inherited ones, so each lookup here
        // expects a public member.
        sbnField = notificationEntry.getField("mSbn");
        groupChildren = groupEntry.getField("mUnmodifiableChildren");
        groupSummary = groupEntry.getField("mSummary");
        bundleChildren = bundleEntry.getField("children");

        Class<?> storeType =
                loader.loadClass(NOTIFICATION + "data.repository.ActiveNotificationsStore");
        keyType = loader.loadClass(
                storeType.getName() + "$Key$Individual");
        // Keys are allocated as keyType but only run Object's constructor.
        newKey = module.getInvoker(Object.class.getConstructor());
        individualKey = keyType.getField("key");
        individuals = storeType.getField("individuals");
        newStore = storeType.getConstructor(
                Map.class,
                Map.class,
                Map.class,
                List.class,
                Map.class
        );

        Class<?> stateFlow =
                loader.loadClass("kotlinx.coroutines.flow.StateFlowImpl");
        getValue = stateFlow.getMethod("getValue");
        setValue = stateFlow.getMethod("setValue", Object.class);
        newFlow = loader.loadClass("kotlinx.coroutines.flow.StateFlowKt")
                .getMethod("MutableStateFlow", Object.class);

        Class<?> render = loader.loadClass(
                NOTIFICATION + "domain.interactor.RenderNotificationListInteractor");
        Field context = render.getField("context");
        Field repository = render.getField("repository");
        Field activeNotifications = repository.getType().getField("activeNotifications");
        // The synthetic default-argument variant is hooked; its last int parameter is the mask
        // checked against STATUS_BAR_DEFAULT_ARGS.
        Method filter = loader.loadClass(
                NOTIFICATION + "icon.domain.interactor.NotificationIconsInteractor"
        ).getDeclaredMethod(
                "filteredNotifSet$default",
                loader.loadClass(NOTIFICATION + "icon.domain.interactor.NotificationIconsInteractor"),
                boolean.class,
                boolean.class,
                int.class
        );
        // A field of the returned object holding an array of flows; slot 0 is the one replaced.
        Field flow = filter.getReturnType().getField("$flows$inlined");

        module.hook(render.getDeclaredMethod("setRenderedList", List.class))
                .intercept(chain -> {
                    // The original method runs first, so SystemUI's own rendering is unaffected
                    // even if the capture below fails.
                    Object result = chain.proceed();
                    try {
                        Object instance = chain.getThisObject();
                        // The context consumer is called again on every rendered-list update, not
                        // only the first.
                        onContext.accept((Context) context.get(instance));
                        Object store = getValue.invoke(
                                activeNotifications.get(repository.get(instance)));
                        synchronized (this) {
                            nativeStore = store;
                            // Copied so later changes to SystemUI's list do not alter what publish
                            // walks.
                            rendered = new ArrayList<>((List<?>) chain.getArg(0));
                            publish();
                        }
                    } catch (ReflectiveOperationException error) {
                        // Reflection failures are only logged; the original result is still
                        // returned.
                        Log.w("LocalAiNotif", "Could not update status bar notification icons", error);
                    }
                    return result;
                });

        module.hook(filter).intercept(chain -> {
            Object result = chain.proceed();
            // Only the call with the status bar's default-argument mask is redirected.
            if ((int) chain.getArg(3) != STATUS_BAR_DEFAULT_ARGS) {
                return result;
            }
            try {
                synchronized (this) {
                    Object[] flows = (Object[]) flow.get(result);
                    if (iconFlow == null) {
                        // The new flow is seeded with the current value of the original flow, then
                        // publish replaces it if a store has already been captured.
                        iconFlow = newFlow.invoke(null, getValue.invoke(flows[0]));
                        publish();
                    }
                    flows[0] = iconFlow;
                }
            } catch (ReflectiveOperationException error) {
                Log.w("LocalAiNotif", "Could not attach status bar icon filter", error);
            }
            return result;
        });
    }

    synchronized void setAllowedVersions(List<String> versions) {
        // The list is copied into a HashSet for lookups; duplicates collapse into one entry.
        allowedVersions = versions == null ? null : new HashSet<>(versions);
        try {
            publish();
        } catch (ReflectiveOperationException error) {
            Log.w("LocalAiNotif", "Could not apply status bar icon filter", error);
        }
    }

    private void publish() throws ReflectiveOperationException {
        // The method needs both hooks to have fired; before that, changes are kept in fields and
        // applied on the next call.
        if (iconFlow == null || nativeStore == null) {
            return;
        }
        Object value = nativeStore;
        if (allowedVersions != null) {
            // The individuals map is keyed by notification key strings, which is how
            // collectAllowed looks entries up.
            Map<Object, Object> store =
                    (Map<Object, Object>) individuals.get(nativeStore);
            // LinkedHashMap keeps the rendered order and drops repeated keys, so the keys list
            // below matches that order.
            Map<String, Object> allowed = new LinkedHashMap<>();
            for (Object entry : rendered) {
                collectAllowed(entry, store, allowed);
            }
            List<Object> keys = new ArrayList<>(allowed.size());
            for (String key : allowed.keySet()) {
                Object nativeKey =
                        newKey.newInstanceSpecial(keyType, new Object[0]);
                individualKey.set(nativeKey, key);
                keys.add(nativeKey);
            }
            // The filtered store carries only the allowed individuals and their ordered keys; the
            // other three maps are empty.
            value = newStore.newInstance(
                    Map.of(),
                    Map.of(),
                    allowed,
                    keys,
                    Map.of()
            );
        }
        setValue.invoke(iconFlow, value);
    }

    private void collectAllowed(
            Object entry,
            Map<?, ?> store,
            Map<String, Object> allowed
    ) throws IllegalAccessException {
        if (notificationEntry.isInstance(entry)) {
            StatusBarNotification notification =
                    (StatusBarNotification) sbnField.get(entry);
            // A notification is skipped when it has no StatusBarNotification or its version part
            // is not allowed; it is also skipped when the store has no entry for its key.
            if (notification == null
                    || !allowedVersions.contains(
                            GroupSummaryData.versionPart(notification))) {
                return;
            }
            Object individual = store.get(notification.getKey());
            if (individual != null) {
                allowed.put(notification.getKey(), individual);
            }
            return;
        }
        if (groupEntry.isInstance(entry)) {
            List<?> children = (List<?>) groupChildren.get(entry);
            // A group with no children contributes its summary; otherwise only its children are
            // visited and the summary is skipped.
            if (children.isEmpty()) {
                collectAllowed(groupSummary.get(entry), store, allowed);
            }
            for (Object child : children) {
                collectAllowed(child, store, allowed);
            }
        } else if (bundleEntry.isInstance(entry)) {
            // Bundle children are walked recursively; entries of any other type add nothing.
            for (Object child : (List<?>) bundleChildren.get(entry)) {
                collectAllowed(child, store, allowed);
            }
        }
    }
}
