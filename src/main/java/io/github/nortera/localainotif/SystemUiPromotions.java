/*
 * Hooks the SystemUI notification pipeline through reflection so that notifications flagged by
 * PromotionNotification.isMarked are pulled out of the shade and shown behind one synthetic
 * "entrance" notification. SystemUI posts that entrance itself. Tapping the entrance opens the
 * fold view in a detail mode that lists only promotions. Each list build runs in three steps: the
 * pre-group stage calls beginPass to snapshot user, lock and fold state; an extra filter added to
 * the finalize stage runs filterItem for every entry; finishPass then posts or cancels the
 * entrance on the controller's background handler. All hooks share one instance's mutable fields,
 * and publish posts any change to requested back to the main looper.
 */
package io.github.nortera.localainotif;

import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.UserHandle;
import android.service.notification.StatusBarNotification;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.TextView;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.LinkedHashMap;

/**
 * One instance is created by install. No reference to it is stored, so the installed hook lambdas
 * are what keep it alive.
 */
final class SystemUiPromotions {
    private static final String TAG = "LocalAiNotif.promotions";
    private static final String SYSTEM_UI = "com.android.systemui";
    private static final String NOTIFICATION = SYSTEM_UI + ".statusbar.notification.";
    /**
     * Together with TAG as the tag and SystemUI as the posting package, this id is how isEntrance
     * recognises the entrance notification.
     */
    private static final int ENTRANCE_ID = -1430611807;

    private final Handler main = new Handler(Looper.getMainLooper());
    private final Field dismissal;
    /**
     * The NOT_DISMISSED enum constant. beginPass compares each entry's dismiss state to it by
     * identity.
     */
    private final Object activeState;
    private final Field notificationManager;
    private final Field iconSize;
    private final Field iconMargin;
    private final Field material;
    private final Method glassMaterial;
    private final Method userHandle;
    private final Method profiles;
    private final Method profileHandle;
    private final Method rebuild;
    private final Field showingFold;
    private final Method backToShade;
    private final Method getLazy;
    private final Method notifyAsUser;
    private final Method cancelAsUser;

    /**
     * These fields are captured by the fold controller constructor hook. Until that runs,
     * controller is null and the filterNotifs hook passes everything through.
     */
    private Object controller;
    private Context context;
    private Handler background;
    private Object manager;
    private Object tracker;
    private Object builder;
    private KeyguardManager keyguard;
    private UserHandle user;
    /**
     * True after a pass that ran unlocked, outside the native fold, and let the entrance through
     * filterItem. While it stays true, marked notifications are hidden from the normal shade.
     */
    private boolean entranceVisible;
    /**
     * Reset by each beginPass and set by filterItem when the current user's entrance reaches the
     * module's filter.
     */
    private boolean entranceReached;
    /**
     * Whether the current entry list contains an entrance for the current user.
     */
    private boolean entrancePosted;
    /**
     * True only while a click on the entrance row is being handled, so a setShowingFold call made
     * during that click can switch on detail mode.
     */
    private boolean openingEntrance;
    /**
     * True while the fold view was opened from the entrance. In this mode the view shows
     * promotions only.
     */
    private boolean detail;
    private boolean locked;
    private boolean nativeFold;
    /**
     * True if at least one marked, not-dismissed notification belongs to the active user, to all
     * users, or to one of the user's profiles.
     */
    private boolean hasActivePromotions;
    /**
     * Gates the fold and keyguard filter hooks. When false, the stock filtering applies.
     */
    private boolean relevant;
    /**
     * The last Appearance handed to publish, used to skip identical reposts. It is cleared on a
     * user switch, when the entrance disappears, or when publishing fails, so the next pass posts
     * again.
     */
    private Appearance requested;
    /**
     * Insertion-ordered and capped at four keys by filterItem. putIfAbsent keeps the first
     * notification seen for each user and package pair.
     */
    private final LinkedHashMap<IconKey, StatusBarNotification> icons = new LinkedHashMap<>();

    private SystemUiPromotions(ModuleMain module, ClassLoader cl) throws ReflectiveOperationException {
        Class<?> builderClass = cl.loadClass(NOTIFICATION + "collection.ShadeListBuilder");
        @SuppressWarnings("unchecked")
        Class<Object> entryClass = (Class<Object>) cl.loadClass(NOTIFICATION + "collection.NotificationEntry");
        Class<?> controllerClass = cl.loadClass(NOTIFICATION + "history.FoldNotifControllerImpl");
        Class<?> managerClass = cl.loadClass(NOTIFICATION + "history.FoldNotifManagerImpl");
        Class<?> coordinatorClass = cl.loadClass(NOTIFICATION + "collection.coordinator.FoldCoordinator");
        // The fold coordinator's anonymous filter class. A second instance of it, built at the
        // constructor step below, becomes this module's own finalize filter.
        Class<?> filterClass = cl.loadClass(coordinatorClass.getName() + "$foldFilter$1");
        Class<?> rowClass = cl.loadClass(NOTIFICATION + "row.ExpandableNotificationRow");
        Class<?> headerClass = cl.loadClass("com.android.systemui.controlcenter.shade.FoldNotificationHeaderController");
        Field headerTitle = SystemUiPrioritySection.requireField(headerClass, "title");
        Field sbn = SystemUiPrioritySection.requireField(entryClass, "mSbn");
        dismissal = SystemUiPrioritySection.requireField(entryClass, "mDismissState");
        Field state = SystemUiPrioritySection.requireField(dismissal.getType(), "NOT_DISMISSED");
        activeState = state.get(null);
        Field preGroupFilters = SystemUiPrioritySection.requireField(builderClass, "mNotifPreGroupFilters");
        Field finalizeFilters = SystemUiPrioritySection.requireField(builderClass, "mNotifFinalizeFilters");
        Field controllerContext = SystemUiPrioritySection.requireField(controllerClass, "context");
        Field foldManager = SystemUiPrioritySection.requireField(controllerClass, "foldNotifManagerImpl");
        Field background = SystemUiPrioritySection.requireField(controllerClass, "bgHandler");
        Field userTracker = SystemUiPrioritySection.requireField(controllerClass, "userTracker");
        notificationManager = SystemUiPrioritySection.requireField(controllerClass, "mNm$delegate");
        iconSize = SystemUiPrioritySection.requireField(controllerClass, "iconSize");
        iconMargin = SystemUiPrioritySection.requireField(controllerClass, "iconMargin");
        material = SystemUiPrioritySection.requireField(controllerClass, "materialStateInteractor");
        glassMaterial = SystemUiPrioritySection.requireMethod(material.getType(), "isGlassMaterialType");
        Class<?> trackerClass = cl.loadClass(SYSTEM_UI + ".settings.UserTrackerImpl");
        userHandle = SystemUiPrioritySection.requireMethod(trackerClass, "getUserHandle");
        profiles = SystemUiPrioritySection.requireMethod(trackerClass, "getUserProfiles");
        profileHandle = SystemUiPrioritySection.requireMethod(cl.loadClass("android.content.pm.UserInfo"), "getUserHandle");
        rebuild = SystemUiPrioritySection.requireMethod(builderClass, "rebuildListIfBefore", int.class);
        showingFold = SystemUiPrioritySection.requireField(managerClass, "isShowingFold");
        backToShade = SystemUiPrioritySection.requireMethod(managerClass, "back2Shade", boolean.class);
        // The notification manager field holds a kotlin.Lazy, and getValue is used to resolve it
        // inside publish.
        getLazy = SystemUiPrioritySection.requireMethod(cl.loadClass("kotlin.Lazy"), "getValue");
        notifyAsUser = SystemUiPrioritySection.requireMethod(NotificationManager.class, "notifyAsUser", String.class, int.class, Notification.class, UserHandle.class);
        cancelAsUser = SystemUiPrioritySection.requireMethod(NotificationManager.class, "cancelAsUser", String.class, int.class, UserHandle.class);

        Method getEntry = SystemUiPrioritySection.requireMethod(rowClass, "getEntry");
        Method shouldFilter = SystemUiPrioritySection.requireMethod(filterClass, "shouldFilterOut", entryClass, long.class);
        Method filterNotifs = SystemUiPrioritySection.requireMethod(builderClass, "filterNotifs", Collection.class, List.class, List.class);
        Method onClick = SystemUiPrioritySection.requireMethod(cl.loadClass("com.android.systemui.statusbar.notification.NotificationClicker"), "onClick", View.class);
        Method setShowingFold = SystemUiPrioritySection.requireMethod(managerClass, "setShowingFold", boolean.class);
        Method updateAppearance = SystemUiPrioritySection.requireMethod(headerClass, "updateAppearance", boolean.class, boolean.class);
        Class<?> keyguardFilterClass = cl.loadClass(NOTIFICATION + "collection.coordinator.KeyguardCoordinator$notifFilter$1");
        Method shouldLockFilter = SystemUiPrioritySection.requireMethod(keyguardFilterClass, "shouldFilterOut", entryClass, long.class);

        // Building the filter with a null outer instance is acceptable because the shouldFilter
        // hook answers for this object through filterItem and never proceeds into the original
        // body.
        Constructor<?> filterConstructor = filterClass.getDeclaredConstructor(coordinatorClass);
        filterConstructor.setAccessible(true);
        Object filter = filterConstructor.newInstance((Object) null);

        // Every controller constructor is hooked. After the original runs, its dependencies are
        // copied into this object, so if more than one controller is built, the last one wins.
        for (Constructor<?> constructor : controllerClass.getDeclaredConstructors()) {
            module.hook(constructor).intercept(chain -> {
                Object result = chain.proceed();
                controller = chain.getThisObject();
                context = (Context) controllerContext.get(controller);
                manager = foldManager.get(controller);
                tracker = userTracker.get(controller);
                this.background = (Handler) background.get(controller);
                keyguard = context.getSystemService(KeyguardManager.class);
                return result;
            });
        }

        module.hook(onClick).intercept(chain -> {
            Object row = chain.getArg(0);
            Object entry = rowClass.isInstance(row) ? getEntry.invoke(row) : null;
            // The finally block resets the flag even when the click handler throws, so later fold
            // changes are not mistaken for entrance clicks.
            openingEntrance = entry != null
                    && isEntrance((StatusBarNotification) sbn.get(entry));
            try {
                return chain.proceed();
            } finally {
                openingEntrance = false;
            }
        });

        module.hook(setShowingFold).intercept(chain -> {
            boolean requested = (Boolean) chain.getArg(0);
            // This only reacts to real state changes on the captured manager. Opening the fold
            // enters detail mode only during an entrance click, and closing it always clears
            // detail. The rebuild makes the filters re-run with the new mode.
            if (manager == chain.getThisObject() && requested != showingFold.getBoolean(manager)) {
                detail = requested && openingEntrance;
                requestRebuild();
            }
            return chain.proceed();
        });

        module.hook(updateAppearance).intercept(chain -> {
            TextView titleView = (TextView) headerTitle.get(chain.getThisObject());
            // In detail mode the header shows the promotion title. Once detail mode ends, a
            // leftover promotion title is replaced with SystemUI's own fold title string.
            if (detail) {
                titleView.setText("推广通知");
            } else if ("推广通知".contentEquals(titleView.getText())) {
                titleView.setText(id("string", "miui_unimportant_notifications"));
            }
            return chain.proceed();
        });

        module.hook(shouldFilter).intercept(chain -> {
            StatusBarNotification value = (StatusBarNotification) sbn.get(chain.getArg(0));
            // Identity check: only the module's filter instance is routed to filterItem.
            if (chain.getThisObject() == filter) {
                return filterItem(value);
            }
            // For the stock fold filter, returning true hides an entry. While promotions are
            // handled, marked entries are kept out of the regular fold view and shown only in
            // detail mode.
            if (relevant && PromotionNotification.isMarked(value)) {
                return nativeFold && !detail;
            }
            return chain.proceed();
        });

        // Lowest priority so this decision wraps the other hooks on this method. While locked,
        // marked notifications and the entrance are removed from the keyguard list.
        module.hook(shouldLockFilter).setPriority(Integer.MIN_VALUE).intercept(chain -> {
            if (relevant && locked) {
                StatusBarNotification value = (StatusBarNotification) sbn.get(chain.getArg(0));
                if (PromotionNotification.isMarked(value) || isEntrance(value)) {
                    return true;
                }
            }
            return chain.proceed();
        });

        module.hook(filterNotifs).setPriority(Integer.MIN_VALUE).intercept(chain -> {
            if (controller == null) {
                return chain.proceed();
            }
            List<?> filterList = (List<?>) chain.getArg(2);
            // The filter list is compared by identity to tell the pre-group stage from the
            // finalize stage of the same builder.
            if (filterList == preGroupFilters.get(chain.getThisObject())) {
                try {
                    builder = chain.getThisObject();
                    beginPass((Collection<?>) chain.getArg(0), sbn);
                } catch (ReflectiveOperationException | RuntimeException e) {
                    // If inspection fails, the pass is marked irrelevant so the hooks fall back to
                    // stock filtering until the next pass succeeds.
                    relevant = false;
                    Log.w(TAG, "Could not inspect shade notifications", e);
                }
            }
            if (relevant && filterList == finalizeFilters.get(chain.getThisObject())) {
                // The filter is added to a copy, so the builder's own finalize list is never
                // changed. finishPass runs only after filtering, when filterItem has filled icons
                // and entranceReached.
                List<Object> filters = new ArrayList<>(filterList);
                filters.add(filter);
                Object result = chain.proceed(new Object[]{chain.getArg(0), chain.getArg(1), filters});
                try {
                    finishPass();
                } catch (ReflectiveOperationException | RuntimeException e) {
                    Log.w(TAG, "Could not update promotion entrance", e);
                }
                return result;
            }
            return chain.proceed();
        });

        installSettingsButton(module, cl, headerClass);
    }

    /**
     * A failed lookup in the constructor stops construction before any hook is installed. A
     * failure in installSettingsButton leaves the earlier hooks active.
     */
    static void install(ModuleMain module, ClassLoader cl) {
        try {
            new SystemUiPromotions(module, cl);
        } catch (ReflectiveOperationException | RuntimeException e) {
            module.log(Log.WARN, TAG,
                    "Could not attach promotion notifications", e);
        }
    }

    /**
     * In detail mode, a click on the header's settings view launches the module's MainActivity
     * with a promotion settings action and skips the original handler. All other clicks pass
     * through.
     */
    private void installSettingsButton(ModuleMain module, ClassLoader cl,
                                       Class<?> headerClass) throws ReflectiveOperationException {
        Class<?> listener = cl.loadClass(headerClass.getName() + "$start$1");
        Field owner = SystemUiPrioritySection.requireField(listener, "this$0");
        Field settings = SystemUiPrioritySection.requireField(headerClass, "settings");
        Field starter = SystemUiPrioritySection.requireField(headerClass, "activityStarter");
        Method start = SystemUiPrioritySection.requireMethod(starter.getType(), "startActivity", Intent.class, boolean.class);
        module.hook(SystemUiPrioritySection.requireMethod(listener, "onClick", View.class)).intercept(chain -> {
            if (!detail) {
                return chain.proceed();
            }
            Object header = owner.get(chain.getThisObject());
            if (settings.get(header) != chain.getArg(0)) {
                return chain.proceed();
            }
            Intent intent = new Intent("io.github.nortera.localainotif.PROMOTION_SETTINGS")
                    .setClassName("io.github.nortera.localainotif",
                            "io.github.nortera.localainotif.MainActivity")
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                start.invoke(starter.get(header), intent, true);
            } catch (ReflectiveOperationException | RuntimeException e) {
                Log.w(TAG, "Could not open promotion settings", e);
            }
            return null;
        });
    }

    /**
     * Posted to the main looper and skipped until a pre-group pass has captured the builder. The
     * argument 3 is passed through unchanged to rebuildListIfBefore.
     */
    private void requestRebuild() {
        main.post(() -> {
            try {
                if (builder != null) {
                    rebuild.invoke(builder, 3);
                }
            } catch (ReflectiveOperationException e) {
                Log.w(TAG, "Could not refresh promotion notifications", e);
            }
        });
    }

    /**
     * A user switch leaves detail mode and clears the entrance state, so the entrance is rebuilt
     * for the new user. A missing KeyguardManager is treated as locked.
     */
    private void beginPass(Collection<?> entries, Field sbn) throws ReflectiveOperationException {
        UserHandle active = (UserHandle) userHandle.invoke(tracker);
        if (!active.equals(user)) {
            if (detail) {
                backToShade.invoke(manager, true);
            }
            user = active;
            entranceVisible = false;
            entrancePosted = false;
            requested = null;
        }
        locked = keyguard == null || keyguard.isKeyguardLocked();
        nativeFold = showingFold.getBoolean(manager);
        hasActivePromotions = false;
        icons.clear();
        entranceReached = false;
        boolean previousEntrance = entrancePosted;
        entrancePosted = false;
        for (Object entry : entries) {
            StatusBarNotification value = (StatusBarNotification) sbn.get(entry);
            // user has just been set to the active handle, so only the active user's entrance
            // counts as posted.
            if (user.equals(value.getUser()) && isEntrance(value)) {
                entrancePosted = true;
            }
            // Once one qualifying promotion is found, later entries skip the ownership check. For
            // example, a marked entry of a work profile matches through the profile loop when it
            // is neither the active user's nor posted for all users.
            if (!hasActivePromotions
                    && PromotionNotification.isMarked(value)
                    && dismissal.get(entry) == activeState) {
                // -1 is the user id of notifications posted for all users
                hasActivePromotions = active.equals(value.getUser())
                        || value.getUserId() == -1;
                if (!hasActivePromotions) {
                    for (Object profile : (List<?>) profiles.invoke(tracker)) {
                        if (value.getUser().equals(profileHandle.invoke(profile))) {
                            hasActivePromotions = true;
                            break;
                        }
                    }
                }
            }
        }
        // If the entrance was posted last pass but is gone now, requested is cleared so finishPass
        // posts it again instead of treating it as unchanged.
        if (previousEntrance && !entrancePosted) {
            requested = null;
        }
        // A pass matters if detail mode is open, an entrance exists, promotions are active, or a
        // post or cancel is still pending.
        relevant = detail || entrancePosted || hasActivePromotions || requested != null;
    }

    /**
     * Returns true to hide an entry. Entrances of other users are always hidden. The own entrance
     * shows only when unlocked, outside the native fold, and with active promotions.
     */
    private boolean filterItem(StatusBarNotification value) {
        if (isEntrance(value)) {
            if (!user.equals(value.getUser())) {
                return true;
            }
            entranceReached = true;
            return locked || nativeFold || !hasActivePromotions;
        }
        if (!PromotionNotification.isMarked(value)) {
            // Unmarked notifications are hidden in unlocked detail mode, so that view lists
            // promotions only.
            return detail && !locked;
        }
        IconKey key = new IconKey(value.getUser(), value.getPackageName());
        if (hasActivePromotions && icons.size() < 4) {
            icons.putIfAbsent(key, value);
        }
        // Marked entries are hidden when locked, and outside detail mode when the native fold is
        // shown or the entrance is both visible and posted. For example, an unlocked shade with a
        // visible entrance hides them, while detail mode returns false and shows them.
        return locked || !detail && (nativeFold || entranceVisible && entrancePosted);
    }

    private void finishPass() throws ReflectiveOperationException {
        // Posted so the fold is not left while the list is being built. closeDetail checks the
        // condition again when it runs.
        if (detail && (locked || !hasActivePromotions)) {
            main.post(this::closeDetail);
        }
        // The visibility of marked entries depends on entranceVisible. Without this rebuild, the
        // first pass that shows the entrance would still leave the promotions in the shade.
        if (!locked && !nativeFold && entranceVisible != entranceReached) {
            entranceVisible = entranceReached;
            requestRebuild();
        }
        // While locked, or in the native fold outside detail mode, an existing entrance is left as
        // it is when promotions exist.
        if ((locked || nativeFold && !detail) && hasActivePromotions) {
            return;
        }
        // The configuration hash and glass flag are part of the appearance, so a theme or
        // configuration change reposts the entrance with matching colours.
        boolean glass = !icons.isEmpty()
                && (boolean) glassMaterial.invoke(material.get(controller));
        Appearance appearance = new Appearance(user, List.copyOf(icons.keySet()),
                context.getResources().getConfiguration().hashCode(), glass);
        if (appearance.equals(requested)) {
            return;
        }
        // With no icons, no entrance and nothing pending, there is nothing to cancel.
        if (icons.isEmpty() && !entrancePosted && requested == null) {
            return;
        }
        requested = appearance;
        // Copies are passed to the background handler so later passes cannot change what it draws.
        List<StatusBarNotification> posted = List.copyOf(icons.values());
        background.post(() -> publish(appearance, posted));
    }

    private void closeDetail() {
        // Checks again on the main looper, because a later pass may have restored promotions or
        // unlocked the device since the close was posted.
        if (!detail || !locked && hasActivePromotions) {
            return;
        }
        try {
            backToShade.invoke(manager, true);
        } catch (ReflectiveOperationException e) {
            Log.w(TAG, "Could not return from promotions", e);
        }
    }

    /**
     * Runs on the controller's background handler. An empty icon list cancels the entrance instead
     * of posting one.
     */
    private void publish(Appearance appearance, List<StatusBarNotification> entries) {
        try {
            Object manager = getLazy.invoke(notificationManager.get(controller));
            if (entries.isEmpty()) {
                cancelAsUser.invoke(manager, TAG, ENTRANCE_ID, appearance.user());
                main.post(() -> {
                    // The identity check leaves requested alone if a newer appearance was set in
                    // the meantime. An entrance that is still posted keeps requested, so it is not
                    // cancelled again.
                    if (requested == appearance && !entrancePosted) {
                        requested = null;
                    }
                });
                return;
            }
            var notification = createEntrance(entries, appearance.glass());
            notifyAsUser.invoke(manager, TAG, ENTRANCE_ID, notification, appearance.user());
        } catch (ReflectiveOperationException | RuntimeException e) {
            // Clearing requested on failure makes the next finishPass try again rather than treat
            // the appearance as already shown.
            main.post(() -> {
                if (requested == appearance) {
                    requested = null;
                }
            });
            Log.w(TAG, "Could not publish promotion entrance", e);
        }
    }

    private Notification createEntrance(List<StatusBarNotification> entries, boolean glass)
            throws ReflectiveOperationException {
        // Layout, ids, colours and drawables are SystemUI resources looked up by name through id.
        // The text colour follows the glass material, and the more-icon suffix depends on glass
        // first and night mode second.
        var content = new RemoteViews(SYSTEM_UI, id("layout", "unimportant_notification"));
        int title = id("id", "aggregate_title");
        content.setTextViewText(title, "推广通知");
        content.setTextColor(title,
                context.getColor(id("color", glass
                        ? "fold_notif_entrance_text_color_glass"
                        : "fold_notif_entrance_text_color")));
        boolean dark = (context.getResources().getConfiguration().uiMode
                & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
        String suffix = glass ? "white_glass" : dark ? "white" : "black";
        int more = id("id", "aggregate_title_icon_more");
        content.setImageViewResource(more,
                id("drawable", "custom_notification_more_icon_" + suffix));
        content.setViewVisibility(more, View.VISIBLE);
        Bitmap icon = appIcons(entries);
        int icons = id("id", "aggregate_title_icons");
        content.setImageViewBitmap(icons, icon);
        // Without a bitmap the icon view is hidden but still keeps its space.
        content.setViewVisibility(icons, icon == null ? View.INVISIBLE : View.VISIBLE);
        Bundle extras = new Bundle();
        extras.putBoolean("miui.showAtTail", true);
        extras.putBoolean("miui.isPersistent", true);
        extras.putBoolean("miui.customHeight", true);
        extras.putBoolean("miui.showDivider", true);
        extras.putBoolean("miui.enableKeyguard", false);
        extras.putBoolean("miui_unimportant", true);
        // The content intent is an immutable broadcast with action TAG, limited to the SystemUI
        // package.
        var intent = PendingIntent.getBroadcast(context, 0,
                new Intent(TAG).setPackage(SYSTEM_UI),
                PendingIntent.FLAG_IMMUTABLE);
        // Secret visibility keeps the entrance off the lock screen. Ongoing and only-alert-once
        // stop it from being swiped away or alerting again on reposts.
        return new Notification.Builder(context, "id_aggregate")
                .setSmallIcon(id("drawable", "icon"))
                .setContentTitle("推广通知")
                .setCustomContentView(content)
                .setContentIntent(intent)
                .addExtras(extras)
                .setVisibility(Notification.VISIBILITY_SECRET)
                .setOnlyAlertOnce(true)
                .setLocalOnly(true)
                .setOngoing(true)
                .build();
    }

    /**
     * Draws the badged app icons side by side, square and separated by the margin. For example,
     * three icons with size 48 and margin 8 give a bitmap 3 * 56 - 8 = 160 pixels wide and 48
     * high. Packages that cannot be found are skipped.
     */
    private Bitmap appIcons(List<StatusBarNotification> entries) throws IllegalAccessException {
        int size = iconSize.getInt(controller);
        int margin = iconMargin.getInt(controller);
        List<Drawable> drawables = new ArrayList<>();
        for (StatusBarNotification entry : entries) {
            try {
                Drawable icon = context.getPackageManager().getApplicationIcon(entry.getPackageName());
                drawables.add(context.getPackageManager().getUserBadgedIcon(icon, entry.getUser()));
            } catch (PackageManager.NameNotFoundException ignored) {
            }
        }
        // Returns null when no icon could be loaded or the size is not positive, so the width
        // above is never zero or negative.
        if (drawables.isEmpty() || size <= 0) {
            return null;
        }
        Bitmap output = Bitmap.createBitmap(drawables.size() * (size + margin) - margin,
                size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        for (Drawable drawable : drawables) {
            drawable.setBounds(0, 0, size, size);
            drawable.draw(canvas);
            canvas.translate(size + margin, 0);
        }
        return output;
    }

    /**
     * getIdentifier returns 0 when SystemUI has no resource with that type and name.
     */
    private int id(String type, String name) {
        return context.getResources().getIdentifier(name, type, SYSTEM_UI);
    }

    private static boolean isEntrance(StatusBarNotification value) {
        return SYSTEM_UI.equals(value.getPackageName())
                && TAG.equals(value.getTag())
                && value.getId() == ENTRANCE_ID;
    }

    /**
     * Keys by user and package, so each app in each profile adds at most one icon.
     */
    private record IconKey(UserHandle user, String pkg) {
    }

    /**
     * Record equality compares every component, which is how finishPass detects an unchanged
     * entrance.
     */
    private record Appearance(UserHandle user, List<IconKey> icons, int configuration, boolean glass) {
    }
}
