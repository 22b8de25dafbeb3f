/*
 * Groups each app's priority-marked notifications, per user, inside the system notification
 * service, using reflection. reconcile sorts the live records into marked children and priority
 * summaries. When an app has at least two marked children, it asks the group helper callback to
 * post a summary and points each child's override group key at the shared priority key. When the
 * children drop below two, it puts back each child's earlier override key and clears the summary.
 * Hooks installed by the constructor keep the system's autogrouping away from these records: they
 * hold back override changes, tag and silence new summaries, and skip group-helper callbacks. The
 * groups and nativeGroups maps are shared between reconcile and the hooks; the hooks take lock
 * around their map access, while reconcile does not take it itself.
 */
package io.github.nortera.localainotif;

import android.app.Notification;
import android.app.NotificationManager;
import android.graphics.drawable.Icon;
import android.os.SystemClock;
import android.service.notification.StatusBarNotification;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

final class PriorityGroups {
    private static final int FLAG_AUTOGROUP_SUMMARY = 0x00000400;
    /**
     * Flags handed to the NotificationAttributes built for each summary request.
     */
    private static final int SUMMARY_BASE_FLAGS = 0x00000700;
    /**
     * Notification id used for every requested summary; with the summary extra or the priority
     * group key, it identifies summaries created by this class.
     */
    private static final int SUMMARY_ID = 1279348227;
    /**
     * How long a summary request is awaited before it may be sent again, measured with
     * SystemClock.uptimeMillis.
     */
    private static final long POST_TIMEOUT_MS = 2_000;

    /**
     * The service's own map object rather than a snapshot, so later lookups see the current record
     * for each key.
     */
    private final Map<Object, Object> recordsByKey;
    private final Field groupHelper;
    private final Field groupCallback;
    private final Field enqueuedNotifications;
    private final Object service;
    private final Object lock;
    private final Method getSbn;
    private final Object listeners;
    private final Method notifyPosted;
    private final Constructor<?> newAttributes;
    private final Method addSummary;
    private final Method clearSummary;
    /**
     * One Group per app whose summary has been requested, is posted, or is being cleared.
     */
    private final Map<App, Group> groups = new HashMap<>();
    /**
     * Keyed by notification key: the posting moved into a priority group, and the override key it
     * should get back when it leaves.
     */
    private final Map<String, NativeGroup> nativeGroups = new HashMap<>();

    PriorityGroups(
            ModuleMain module,
            Object service,
            Object lock,
            Class<?> recordClass,
            Method getSbn,
            Object listeners,
            Method notifyPosted
    ) throws Exception {
        this.service = service;
        this.lock = lock;
        this.getSbn = getSbn;
        this.listeners = listeners;
        this.notifyPosted = notifyPosted;

        Class<?> serviceClass = service.getClass();
        this.recordsByKey = (Map<Object, Object>)
                ModuleMain.findField(serviceClass, "mNotificationsByKey").get(service);
        this.groupHelper = ModuleMain.findField(serviceClass, "mGroupHelper");
        var groupHelperClass = groupHelper.getType();
        this.groupCallback = ModuleMain.findField(groupHelperClass, "mCallback");
        this.enqueuedNotifications = ModuleMain.findField(serviceClass, "mEnqueuedNotifications");
        // The attributes class is nested in the group helper and loaded through its class loader;
        // requestSummary passes flags, icon, color, visibility, importance and channel id in that
        // order.
        this.newAttributes = groupHelperClass.getClassLoader()
                .loadClass(groupHelperClass.getName() + "$NotificationAttributes")
                .getDeclaredConstructor(int.class, Icon.class, int.class,
                        int.class, int.class, String.class);
        this.newAttributes.setAccessible(true);
        this.addSummary = ModuleMain.findMethod(
                groupCallback.getType(),
                "addAutoGroupSummary",
                int.class,
                String.class,
                String.class,
                String.class,
                int.class,
                newAttributes.getDeclaringClass()
        );
        this.clearSummary = ModuleMain.findMethod(
                serviceClass,
                "clearAutogroupSummaryLocked",
                int.class,
                String.class,
                String.class
        );
        var createSummary = ModuleMain.findMethod(
                serviceClass,
                "createAutoGroupSummary",
                int.class,
                String.class,
                String.class,
                String.class,
                int.class,
                newAttributes.getDeclaringClass()
        );
        var setPostSilently = ModuleMain.findMethod(
                recordClass,
                "setPostSilently",
                boolean.class
        );
        var setOverrideGroup = ModuleMain.findMethod(
                recordClass,
                "setOverrideGroupKey",
                String.class
        );

        // Keep the system from regrouping records that are managed here.
        module.hook(setOverrideGroup).intercept(chain -> {
            // Runs under lock so the nativeGroups check and the override update cannot interleave
            // with the createSummary hook's map access.
            synchronized (lock) {
                var record = chain.getThisObject();
                var stored = sbn(record);
                // A priority summary may only be set to its own group key; any other value is
                // dropped by returning null without calling the real setter.
                if (isPrioritySummaryRecord(record)
                        && !PriorityNotification.groupKey(
                                stored.getUserId(),
                                stored.getPackageName()
                        ).equals(chain.getArg(0))) {
                    return null;
                }
                var group = nativeGroups.get(stored.getKey());
                // The identity check ties the entry to this exact posting, so a newer notification
                // reposted under the same key is not held back.
                if (group != null && group.owner == stored) {
                    // reconcile changes override keys through
                    // StatusBarNotification.setOverrideGroupKey, which bypasses this hook. Any
                    // call reaching here for a managed record is therefore the system's; it is
                    // swallowed, and any non-priority value is saved for restoring.
                    var override = (String) chain.getArg(0);
                    if (!PriorityNotification.groupKey(
                            stored.getUserId(),
                            stored.getPackageName()
                    ).equals(override)) {
                        // Remember the system's choice so it can be restored later.
                        group.override = override;
                    }
                    return null;
                }
                return chain.proceed();
            }
        });
        // Tag the summaries created for priority groups and post them silently.
        module.hook(createSummary).intercept(chain -> {
            // The real method runs first. Only a summary whose id argument is SUMMARY_ID and whose
            // group argument equals the priority key for the given user and package is changed.
            var record = chain.proceed();
            if (record == null
                    || !Integer.valueOf(SUMMARY_ID).equals(chain.getArg(4))
                    || !PriorityNotification.groupKey(
                            (int) chain.getArg(0),
                            (String) chain.getArg(1)
                    ).equals(chain.getArg(3))) {
                return record;
            }

            var sbn = sbn(record);
            sbn.getNotification().extras.putBoolean(
                    PriorityNotification.EXTRA_GROUP_SUMMARY,
                    true
            );
            // The summary is posted silently, and its sbn is kept as pending so reconcile can wait
            // for it or clear it before it shows up in the record list.
            setPostSilently.invoke(record, true);
            synchronized (lock) {
                var group = groups.get(App.of(sbn));
                if (group != null) {
                    group.pending = sbn;
                }
            }
            return record;
        });
        installGroupHelperProtection(
                module,
                serviceClass,
                groupHelperClass,
                recordClass
        );
    }

    /**
     * Each hook is optional: when findMethod returns null, that system path is left as is.
     */
    private void installGroupHelperProtection(
            ModuleMain module,
            Class<?> service,
            Class<?> groupHelperClass,
            Class<?> recordClass
    ) {
        var convert = ModuleMain.findMethod(
                service,
                "convertSummaryToNotificationLocked",
                String.class
        );
        if (convert != null) {
            // For a priority summary, conversion is skipped and false is returned in its place.
            module.hook(convert).intercept(chain ->
                    isPrioritySummaryKey((String) chain.getArg(0)) ? false : chain.proceed());
        }
        var removeSummary = ModuleMain.findMethod(
                service,
                "removeAppSummaryLocked",
                String.class
        );
        if (removeSummary != null) {
            module.hook(removeSummary).intercept(chain ->
                    isPrioritySummaryKey((String) chain.getArg(0)) ? null : chain.proceed());
        }
        var posted = ModuleMain.findMethod(
                groupHelperClass,
                "onNotificationPosted",
                recordClass,
                boolean.class
        );
        if (posted != null) {
            module.hook(posted).intercept(chain ->
                    isPrioritySummaryRecord(chain.getArg(0)) ? false : chain.proceed());
        }
        var postedWithDelay = ModuleMain.findMethod(
                groupHelperClass,
                "onNotificationPostedWithDelay",
                recordClass,
                List.class,
                Map.class
        );
        if (postedWithDelay != null) {
            // The delayed post and removal paths skip both priority summaries and their children,
            // so the helper never regroups them.
            module.hook(postedWithDelay).intercept(chain ->
                    isPrioritySummaryRecord(chain.getArg(0))
                            || isPriorityManagedChild(chain.getArg(0))
                            ? null : chain.proceed());
        }
        var removedWithDelay = ModuleMain.findMethod(
                groupHelperClass,
                "onGroupedNotificationRemovedWithDelay",
                recordClass,
                List.class,
                Map.class
        );
        if (removedWithDelay != null) {
            module.hook(removedWithDelay).intercept(chain ->
                    isPrioritySummaryRecord(chain.getArg(0))
                            || isPriorityManagedChild(chain.getArg(0))
                            ? null : chain.proceed());
        }
        // Only the first declared method named getSparseGroups is hooked; priority summaries are
        // removed from its result map so they are never treated as sparse groups.
        for (var method : groupHelperClass.getDeclaredMethods()) {
            if (!"getSparseGroups".equals(method.getName())) {
                continue;
            }
            method.setAccessible(true);
            module.hook(method).intercept(chain -> {
                var groups = chain.proceed();
                if (groups instanceof Map<?, ?> map && !map.isEmpty()) {
                    map.entrySet().removeIf(entry ->
                            isPrioritySummaryRecord(entry.getValue()));
                }
                return groups;
            });
            break;
        }
    }

    private boolean isPrioritySummaryKey(String key) {
        // A null key, a missing map or an unknown key all yield false.
        return key != null
                && recordsByKey != null
                && isPrioritySummaryRecord(recordsByKey.get(key));
    }

    /**
     * Matches either a full priority summary, or any record with SUMMARY_ID plus the summary extra
     * whatever its flags or override key. Reflection failures count as not a summary.
     */
    private boolean isPrioritySummaryRecord(Object record) {
        if (record == null) return false;
        try {
            var sbn = sbn(record);
            return sbn != null
                    && sbn.getNotification() != null
                    && (PriorityNotification.isGroupSummary(sbn)
                    || sbn.getId() == SUMMARY_ID
                    && sbn.getNotification().extras != null
                    && sbn.getNotification().extras.getBoolean(PriorityNotification.EXTRA_GROUP_SUMMARY));
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * True for any record carrying the priority override key. Summaries carry it too, so callers
     * test for summaries first.
     */
    private boolean isPriorityManagedChild(Object record) {
        if (record == null) return false;
        try {
            var sbn = sbn(record);
            return sbn != null && PriorityNotification.isGrouped(sbn);
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Rebuilds groups from the full record list in five passes. Partition the records. Drop groups
     * that finished retiring. Form or update groups with two or more marked children. Return
     * records that left a group to their saved override. Clear summaries of groups that fell below
     * two. Marked children are only collected when classificationComplete is true.
     */
    void reconcile(List<?> records, boolean classificationComplete)
            throws ReflectiveOperationException {
        var marked = new LinkedHashMap<App, List<Object>>();
        var summaries = new HashMap<App, Object>();
        for (var record : records) {
            var sbn = sbn(record);
            if (PriorityNotification.isGroupSummary(sbn)) {
                summaries.put(App.of(sbn), record);
            } else if (classificationComplete && PriorityNotification.isMarked(sbn)) {
                marked.computeIfAbsent(App.of(sbn), ignored -> new ArrayList<>()).add(record);
            }
        }
        // A retiring group is dropped once its summary is no longer among the records, which lets
        // the app be grouped again.
        groups.entrySet().removeIf(entry ->
                entry.getValue().retiring && !summaries.containsKey(entry.getKey()));
        // Keys of records that must carry the priority key after this pass; all other nativeGroups
        // entries are restored below.
        var intended = new HashSet<String>();
        for (var entry : marked.entrySet()) {
            // A group needs at least two marked notifications.
            if (entry.getValue().size() < 2) continue;
            var app = entry.getKey();
            var group = groups.computeIfAbsent(app, ignored -> new Group());
            // A group whose summary is still being cleared is not re-formed in this pass, even
            // though it has enough children.
            if (group.retiring) continue;
            var summary = summaries.get(app);
            if (summary == null) {
                requestSummary(app, group, entry.getValue());
                continue;
            }
            // The summary has arrived, so there is nothing pending to wait for.
            group.pending = null;
            var notification = sbn(summary).getNotification();
            int visibility = groupVisibility(entry.getValue());
            if (notification.visibility != visibility) {
                notification.visibility = visibility;
                PriorityNotification.notifyUpdated(listeners, notifyPosted, summary, sbn(summary));
            }
            for (var record : entry.getValue()) {
                var sbn = sbn(record);
                var existing = nativeGroups.get(sbn.getKey());
                // An entry is added only on first entry or for a new posting, so the override
                // saved is the one in place before updateOverride overwrites it.
                if (existing == null || existing.owner != sbn) {
                    nativeGroups.put(sbn.getKey(), new NativeGroup(sbn, sbn.getOverrideGroupKey()));
                }

                updateOverride(record, sbn, app.groupKey());
                intended.add(sbn.getKey());
            }
        }
        // Queued records that are no longer intended but still carry the priority key get their
        // saved override back directly, without notifying listeners.
        for (var record : (List<?>) enqueuedNotifications.get(service)) {
            var sbn = sbn(record);
            var group = nativeGroups.get(sbn.getKey());
            if (group == null || intended.contains(sbn.getKey())
                    || !PriorityNotification.isGrouped(sbn)) continue;
            sbn.setOverrideGroupKey(group.override);
        }
        // Restore the original grouping of records that left a priority group.
        for (var key : new ArrayList<>(nativeGroups.keySet())) {
            if (intended.contains(key)) continue;
            var group = nativeGroups.remove(key);
            var record = recordsByKey.get(key);
            // Restores only if the key still maps to the same posting; a reposted notification
            // keeps whatever override it now has.
            if (record != null && sbn(record) == group.owner) {
                updateOverride(record, group.owner, group.override);
            }
        }
        for (var app : new ArrayList<>(groups.keySet())) {
            var children = marked.get(app);
            if (children != null && children.size() >= 2) continue;
            var group = groups.get(app);
            if (group.retiring) continue;
            var summary = summaries.get(app);
            var summarySbn = summary == null ? null : sbn(summary);
            // With no summary among the records and a request less than POST_TIMEOUT_MS old,
            // clearing waits for the pending summary.
            if (summarySbn == null && group.pending != null && !postTimedOut(group)) continue;
            if (summarySbn == null) summarySbn = group.pending;
            // Only a summary with this class's id and the app's priority key is cleared. It stays
            // retiring only if it was already posted; otherwise the group is dropped at once.
            if (summarySbn != null
                    && summarySbn.getId() == SUMMARY_ID
                    && app.groupKey().equals(summarySbn.getOverrideGroupKey())) {
                clearSummary.invoke(service, app.user(), app.pkg(), app.groupKey());
                group.retiring = summary != null;
            }
            if (!group.retiring) groups.remove(app);
        }
    }

    /**
     * Starts at VISIBILITY_PUBLIC and keeps the minimum. For example, children PUBLIC (1) and
     * PRIVATE (0) give PRIVATE, and one SECRET (-1) child makes the summary SECRET.
     */
    private int groupVisibility(List<Object> records) throws ReflectiveOperationException {
        int visibility = Notification.VISIBILITY_PUBLIC;
        for (var record : records) {
            visibility = Math.min(visibility, sbn(record).getNotification().visibility);
        }
        return visibility;
    }

    /**
     * Sends a summary request unless one is pending and still fresh, or the same sorted key set
     * was already requested within the timeout. The newest child by post time supplies icon, color
     * and channel. Without a small icon, nothing is sent and the request state is unchanged.
     */
    private void requestSummary(App app, Group group, List<Object> records)
            throws ReflectiveOperationException {
        if (group.pending != null && !postTimedOut(group)) return;
        var newest = sbn(records.get(0));
        var keys = new ArrayList<String>();
        for (var record : records) {
            var sbn = sbn(record);
            keys.add(sbn.getKey());
            if (sbn.getPostTime() > newest.getPostTime()) newest = sbn;
        }
        // Sorting makes the same set of keys compare equal whatever order the records came in.
        Collections.sort(keys);
        if (keys.equals(group.requested) && !postTimedOut(group)) return;
        var notification = newest.getNotification();
        var icon = notification.getSmallIcon();
        if (icon == null) return;
        var callback = groupCallback.get(groupHelper.get(service));
        var attrs = newAttributes.newInstance(
                SUMMARY_BASE_FLAGS,
                icon,
                notification.color,
                groupVisibility(records),
                NotificationManager.IMPORTANCE_LOW,
                notification.getChannelId()
        );
        // The request is recorded before the call, so a repeat request is governed by the timeout.
        group.requested = keys;
        group.requestedAt = SystemClock.uptimeMillis();
        addSummary.invoke(
                callback,
                app.user(),
                app.pkg(),
                newest.getKey(),
                app.groupKey(),
                SUMMARY_ID,
                attrs
        );
    }

    /**
     * Listeners are told only when the key really changes, so repeated reconcile passes do not
     * repost unchanged records.
     */
    private void updateOverride(
            Object record,
            StatusBarNotification sbn,
            String override
    ) throws ReflectiveOperationException {
        if (!Objects.equals(override, sbn.getOverrideGroupKey())) {
            sbn.setOverrideGroupKey(override);
            PriorityNotification.notifyUpdated(listeners, notifyPosted, record, sbn);
        }
    }

    private StatusBarNotification sbn(Object record) throws ReflectiveOperationException {
        return (StatusBarNotification) getSbn.invoke(record);
    }

    /**
     * Example: with a request at uptime 10000, a check at 11500 gives 1500, not timed out; at
     * 12000 it gives 2000, timed out. A new Group has requestedAt 0, so it counts as timed out.
     */
    private static boolean postTimedOut(Group group) {
        return SystemClock.uptimeMillis() - group.requestedAt >= POST_TIMEOUT_MS;
    }

    /**
     * Groups are per user and package; the record supplies equals and hashCode for map keys.
     */
    private record App(int user, String pkg) {
        static App of(StatusBarNotification sbn) {
            return new App(sbn.getUserId(), sbn.getPackageName());
        }

        String groupKey() {
            return PriorityNotification.groupKey(user, pkg);
        }
    }

    private static final class Group {
        /**
         * pending is the created summary not yet seen in the records. retiring means a clear was
         * issued and the group waits for it to disappear. requested and requestedAt hold the
         * sorted keys and uptime of the last request.
         */
        StatusBarNotification pending;
        boolean retiring;
        List<String> requested;
        long requestedAt;
    }

    private static final class NativeGroup {
        final StatusBarNotification owner;
        /**
         * Not final: the setOverrideGroupKey hook replaces it with the system's later choice.
         */
        String override;

        NativeGroup(StatusBarNotification owner, String override) {
            this.owner = owner;
            this.override = override;
        }
    }
}
