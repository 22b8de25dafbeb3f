/*
 * Replaces the body text of eligible system notification rows with a recap string carried in the
 * notification extras, puts a drawn badge span in front of it, and puts the original text back
 * whenever the row must show the original. Every intercepted row method funnels into update, which
 * reads the row's StatusBarNotification reflectively and picks one of three outcomes: leave the
 * original, show a scanning "thinking" overlay while a recap is in flight, or apply the recap.
 * Per-row RowState objects live in a weak map and each holds two SlotStates, for the contracted
 * and expanded content views, which own the text swap, the animators and the overlays. A pre-draw
 * listener per row tracks on-screen visibility so thinking animation pauses off screen and badge
 * glints replay after a revisit. revealedRecaps remembers which recap was already revealed for
 * each notification key, so rebinding a row does not replay the reveal.
 */
package io.github.nortera.localainotif;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Notification;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.SystemClock;
import android.service.notification.StatusBarNotification;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.ReplacementSpan;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.view.animation.PathInterpolator;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.WeakHashMap;

/**
 * install discards the constructed instance, so it stays reachable only through the interceptors
 * and the style listener that the constructor registers.
 */
final class SystemUiNotificationRecap {
    private static final String TAG = "LocalAiNotif";
    /**
     * Cap for revealedRecaps: because that map is access-ordered, the put that brings it to 65
     * entries drops the entry touched least recently.
     */
    private static final int MAX_REVEALED_CACHE = 64;
    /**
     * 2048 * 1024 = 2,097,152 pixels, which is 8 MiB as ARGB_8888 at 4 bytes per pixel; a larger
     * body gets no snapshot and therefore no wave wash.
     */
    private static final int MAX_SNAPSHOT_PIXELS = 2048 * 1024;
    /**
     * Delay before the thinking overlay starts; while a start is pending, thinkingScheduled blocks
     * re-posting, so a burst of updates within 140 ms leads to a single start.
     */
    private static final long THINKING_DEBOUNCE_MS = 140L;
    private static final long THINKING_FADE_IN_MS = 200L;
    /**
     * Period of one scan sweep; the scan animator repeats this cycle without end until it is
     * cancelled.
     */
    private static final long THINKING_CYCLE_MS = 1450L;
    private static final long WAVE_WASH_DURATION_MS = 880L;
    /** 离开屏幕至少这么久，重新可见时才补光。 */
    private static final long REVISIT_HIDDEN_DEBOUNCE_MS = 450L;
    /**
     * Minimum gap between revisit glints, compared against lastRevisitGlintMs in onRowPreDraw.
     */
    private static final long REVISIT_GLINT_COOLDOWN_MS = 1200L;
    /**
     * Shapes each cycle of the thinking scan phase.
     */
    private static final PathInterpolator THINKING_EASE =
            new PathInterpolator(0.38f, 0f, 0.22f, 1f);
    /**
     * Used both for the reveal wash and for the thinking fade-in.
     */
    private static final PathInterpolator WASH_EASE =
            new PathInterpolator(0.32f, 0f, 0.22f, 1f);
    /** 徽标扫光的缓动曲线。 */
    private static final PathInterpolator GLINT_EASE =
            new PathInterpolator(0.25f, 0.90f, 0.35f, 1f);

    /**
     * Reflective handles are resolved once here; getParent and areChildrenExpanded come from
     * findMethod and are null-checked wherever they are used, while the others are used without
     * null checks.
     */
    private final Method getEntry;
    private final Method getPrivateLayout;
    /**
     * Wrapper and child getters for the collapsed content slot; expanded holds the same pair for
     * the expanded slot.
     */
    private final SlotAccessor contracted;
    private final SlotAccessor expanded;
    private final Field sbnField;
    private final Method shouldShowPublic;
    private final Method isHeadsUpState;
    private final Method getParent;
    private final Method areChildrenExpanded;
    private final Field showingPublic;
    private final Field userExpanded;
    /**
     * Weak keys let a row that is no longer referenced drop its state; entries are only created
     * for rows that reached the recap or thinking path.
     */
    private final WeakHashMap<View, RowState> rowStates = new WeakHashMap<>();
    /**
     * Held in a field so the constructor registers one stable Runnable instance.
     */
    private final Runnable glowStyleListener = this::onGlowStyleChanged;
    /**
     * Maps a notification key to the reveal key "postTime#recapHash" that was last revealed;
     * access order is true, so each get in update also refreshes that key's recency.
     */
    private final Map<String, String> revealedRecaps =
            new LinkedHashMap<>(32, 0.75f, true) {
                @Override
                protected boolean removeEldestEntry(Map.Entry<String, String> eldest) {
                    // Returning true after a put evicts the least recently accessed entry, keeping
                    // at most 64 keys.
                    return size() > MAX_REVEALED_CACHE;
                }
            };

    /**
     * NONE means both slots are restored and observers are detached; THINKING shows the scan
     * overlay over the original text; RECAP shows the badge and recap text.
     */
    private enum Mode {NONE, THINKING, RECAP}

    /**
     * Loads the system UI classes through the given class loader; any failure escapes to install,
     * which logs it and installs nothing.
     */
    private SystemUiNotificationRecap(ModuleMain module, ClassLoader classLoader) throws Exception {
        Class<?> rowClass = classLoader.loadClass(
                "com.android.systemui.statusbar.notification.row.ExpandableNotificationRow");
        Class<?> contentClass = classLoader.loadClass(
                "com.android.systemui.statusbar.notification.row.NotificationContentView");
        Class<?> entryClass = classLoader.loadClass(
                "com.android.systemui.statusbar.notification.collection.NotificationEntry");

        getEntry = SystemUiPrioritySection.requireMethod(rowClass, "getEntry");
        getPrivateLayout = SystemUiPrioritySection.requireMethod(rowClass, "getPrivateLayout");
        contracted = new SlotAccessor(
                SystemUiPrioritySection.requireMethod(contentClass, "getContractedWrapper"),
                SystemUiPrioritySection.requireMethod(contentClass, "getContractedChild"));
        expanded = new SlotAccessor(
                SystemUiPrioritySection.requireMethod(contentClass, "getExpandedWrapper"),
                SystemUiPrioritySection.requireMethod(contentClass, "getExpandedChild"));
        sbnField = SystemUiPrioritySection.requireField(entryClass, "mSbn");
        shouldShowPublic = SystemUiPrioritySection.requireMethod(rowClass, "shouldShowPublic");
        isHeadsUpState = SystemUiPrioritySection.requireMethod(rowClass, "isHeadsUpState");
        getParent = ModuleMain.findMethod(rowClass, "getNotificationParent");
        areChildrenExpanded = ModuleMain.findMethod(rowClass, "areChildrenExpanded");
        showingPublic = SystemUiPrioritySection.requireField(rowClass, "mShowingPublic");
        userExpanded = SystemUiPrioritySection.requireField(rowClass, "mUserExpanded");

        // 行的内容、敏感隐藏、悬浮、展开或配置变化后重新渲染概括。
        List<Method> targets = new ArrayList<>(5);
        targets.add(SystemUiPrioritySection.requireMethod(rowClass, "onNotificationUpdated"));
        targets.add(SystemUiPrioritySection.requireMethod(rowClass, "setHideSensitive",
                boolean.class, boolean.class, long.class, long.class));
        targets.add(SystemUiPrioritySection.requireMethod(rowClass, "setHeadsUp", boolean.class));
        targets.add(SystemUiPrioritySection.requireMethod(rowClass, "setUserExpanded",
                boolean.class, boolean.class));
        // Optional target: when the method is absent, configuration changes are simply not
        // intercepted.
        Method configurationChanged = ModuleMain.findMethod(rowClass, "onConfigurationChanged", Configuration.class);
        if (configurationChanged != null) {
            targets.add(configurationChanged);
        }
        for (Method method : targets) {
            // The original method runs first, so update sees the row's new state; a failure in
            // update is logged and the original result is still returned.
            module.hook(method).intercept(chain -> {
                Object result = chain.proceed();
                try {
                    update((View) chain.getThisObject());
                } catch (Exception error) {
                    module.log(Log.WARN, TAG, "Failed to render notification recap", error);
                }
                return result;
            });
        }
        // Registered only after every hook above succeeded; if an earlier step throws, no listener
        // is added.
        GlowStyle.addListener(glowStyleListener);
    }

    static void install(ModuleMain module, ClassLoader classLoader) {
        try {
            new SystemUiNotificationRecap(module, classLoader);
            module.log(Log.INFO, TAG, "Installed notification recap presentation");
        } catch (Exception error) {
            module.log(Log.WARN, TAG, "Failed to install notification recap presentation", error);
        }
    }

    /** 样式变化后刷新已挂载的行，并为可见的概括补一次扫光。 */
    private void onGlowStyleChanged() {
        // Iterates a copy of the keys so that changes to the weak map during update cannot disturb
        // the loop.
        for (View view : new ArrayList<>(rowStates.keySet())) {
            RowState state = rowStates.get(view);
            if (state == null) {
                continue;
            }
            try {
                update(view);
                // mode is read after update, so a row that update just cleared to NONE gets no
                // glint; the glint is 550 ms at peak 0.78.
                if (state.mode == Mode.RECAP && isRowDisplayVisible(view)) {
                    state.startVisibleSlotBadgeGlint(550L, 0.78f);
                }
            } catch (Throwable ignored) {
                // 单行刷新失败不影响其他行。
            }
        }
    }

    /**
     * Drives the whole presentation for one row; it is safe to call repeatedly, because every
     * branch either restores the slots or re-applies the same state.
     */
    private void update(View row) throws ReflectiveOperationException {
        if (row == null) {
            return;
        }
        // Called on every update with the row's context, before any style flag is read below.
        GlowStyle.initInSystemUi(row.getContext());
        Object entry = getEntry.invoke(row);
        StatusBarNotification sbn = entry == null ? null : (StatusBarNotification) sbnField.get(entry);
        Notification notification = sbn == null ? null : sbn.getNotification();
        Bundle extras = notification == null ? null : notification.extras;
        // The recap text is stored in the extras under this key; a second key carries the body
        // fingerprint of a recap that is still being produced.
        String recap = extras == null ? null :
                extras.getString("localai.notification_recap");
        String inFlightFp = extras == null ? null :
                extras.getString("localai.notification_recap_in_flight");
        boolean hasRecap = recap != null && !recap.isBlank();
        // A recap wins over the in-flight marker: thinking is shown only when no non-blank recap
        // is present.
        boolean thinking = !hasRecap && inFlightFp != null && !inFlightFp.isBlank();
        // 不符合条件、显示公开版、悬浮或用户已展开时保留原文。
        boolean userLetExpanded = userExpanded.getBoolean(row);
        // The original stays when any one check fails, for example a null notification, a
        // notification that is not eligible, a public version being shown or required, heads-up
        // state, or the user having expanded the row.
        boolean originalVisible = !(notification != null
                && PriorityNotification.isEligible(notification)
                && !showingPublic.getBoolean(row)
                && !(Boolean) shouldShowPublic.invoke(row)
                && !(Boolean) isHeadsUpState.invoke(row)
                && !userLetExpanded);

        RowState state = rowStates.get(row);
        // With neither recap nor thinking, the original text is restored and the per-notification
        // tracking is reset; rows that never had state stay out of the map.
        if (!hasRecap && !thinking) {
            if (state != null) {
                state.clearAll();
                // Remembered so that a later update, after the user collapses the row, knows it is
                // returning from a user expansion.
                state.wasUserExpanded = userLetExpanded;
                state.sawOriginalWhileVisible = false;
                state.observedKey = null;
                state.observedPostTime = 0L;
            }
            return;
        }
        if (state == null) {
            state = new RowState(this, row);
            rowStates.put(row, state);
        }

        // sbn cannot be null here, because hasRecap or thinking implies non-null extras, which
        // implies a non-null notification and sbn.
        String noticeKey = sbn.getKey();
        long postTime = sbn.getPostTime();
        // A different key or post time means the row now shows another notification or a repost,
        // so the per-notification flags start over.
        if (!Objects.equals(state.observedKey, noticeKey)
                || state.observedPostTime != postTime) {
            state.observedKey = noticeKey;
            state.observedPostTime = postTime;
            state.sawOriginalWhileVisible = false;
            state.wasUserExpanded = false;
            // 行绑定到另一条通知时清掉待定的扫光，避免把旧一条的动画误套到新 revealedRecaps key 上。
            state.pendingFirstRevealGlint = false;
        }

        // The original must show: both slots are restored, and the user-expanded flag is kept so
        // the next recap render can tell the row was collapsed by the user.
        if (originalVisible) {
            state.clearAll();
            state.wasUserExpanded = userLetExpanded;
            return;
        }

        // The flag is consumed once: it is read, then cleared, so only the first recap render
        // after a user collapse uses the short glint.
        boolean wasUserExpanded = state.wasUserExpanded;
        state.wasUserExpanded = false;

        // Without the private layout there are no slots to work with, so everything is undone.
        Object privateLayout = getPrivateLayout.invoke(row);
        if (privateLayout == null) {
            state.clearAll();
            return;
        }

        boolean rowVisible = isRowDisplayVisible(row);
        if (thinking) {
            // The in-flight fingerprint must match the current body; a marker left from older body
            // text restores the original and shows no thinking state.
            if (!inFlightFp.equals(NotificationRecap.bodyFingerprint(NotificationRecap.body(notification)))) {
                state.clearAll();
                return;
            }
            state.mode = Mode.THINKING;
            state.activeRecap = null;
            state.activeInFlightFp = inFlightFp;
            // No reveal glint is owed while thinking; the recap that arrives later decides that
            // afresh.
            state.pendingFirstRevealGlint = false;
            if (rowVisible) {
                // Seeing the thinking state on screen counts as seeing the original, which later
                // allows the reveal wash.
                state.sawOriginalWhileVisible = true;
            }
            state.ensureObserversAttached();
            updateThinkingSlot(state.contracted, contracted, privateLayout, notification, rowVisible);
            updateThinkingSlot(state.expanded, expanded, privateLayout, notification, rowVisible);
            state.wasVisibleOnScreen = rowVisible;
            return;
        }

        // For example, postTime 1000 and a recap hash of 42 give "1000#42"; the same recap
        // reposted with a new postTime counts as changed.
        String revealKey = sbn.getPostTime() + "#" + recap.hashCode();
        boolean changed = !revealKey.equals(revealedRecaps.get(noticeKey));
        // A reveal wash needs a new recap, a visible row, no return from a user expansion,
        // animators enabled, and one of the three reasons below.
        boolean animateReveal = changed
                && rowVisible
                && !wasUserExpanded
                && ValueAnimator.areAnimatorsEnabled()
                // 原文曾在可见时出现过、处于 thinking → recap 过渡，或是独立行。
                && (state.sawOriginalWhileVisible
                || state.mode == Mode.THINKING
                || isStandaloneRow(row));
        // The reveal key is recorded even when nothing animates, so a later rebind with the same
        // recap will not animate; a pending glint then marks the badge for the next time it
        // becomes visible.
        if (changed) {
            revealedRecaps.put(noticeKey, revealKey);
            if (!animateReveal) {
                state.pendingFirstRevealGlint = true;
            }
        }
        state.mode = Mode.RECAP;
        state.activeRecap = recap;
        state.activeInFlightFp = null;
        state.ensureObserversAttached();

        boolean xiaoAi = GlowStyle.isXiaoAi();
        boolean busyContracted = updateRecapSlot(state.contracted, contracted, privateLayout,
                notification, recap, xiaoAi, animateReveal);
        // The expanded slot may animate only when the contracted slot did not start a wash, so one
        // update runs at most one wash.
        boolean busyExpanded = updateRecapSlot(state.expanded, expanded, privateLayout,
                notification, recap, xiaoAi, animateReveal && !busyContracted);
        boolean busy = busyContracted | busyExpanded;
        // A wash was wanted but neither slot ran it (for example, a hidden body or an oversized
        // snapshot), so a glint is owed instead.
        if (animateReveal && !busy) {
            state.pendingFirstRevealGlint = true;
        }

        // A glint never starts while a wash runs; returning from a user expansion gets the shorter
        // 350 ms glint at 0.62, which takes priority over a pending reveal glint.
        if (wasUserExpanded && rowVisible && !busy) {
            state.pendingFirstRevealGlint = false;
            state.startVisibleSlotBadgeGlint(350L, 0.62f);
        } else if (state.pendingFirstRevealGlint && rowVisible && !busy) {
            state.pendingFirstRevealGlint = false;
            // Stamps the cooldown clock, so an immediate revisit within 1200 ms does not glint
            // again.
            state.lastRevisitGlintMs = SystemClock.uptimeMillis();
            state.startVisibleSlotBadgeGlint(550L, 0.72f);
        }
        state.wasVisibleOnScreen = rowVisible;
    }

    /**
     * Restores any applied recap text first, so the scan overlay runs over the original body.
     */
    private void updateThinkingSlot(SlotState slot, SlotAccessor accessor, Object privateLayout,
                                    Notification notification, boolean rowVisible)
            throws ReflectiveOperationException {
        TextView body = findBody(accessor, privateLayout, notification, slot);
        if (slot.hasAppliedText()) {
            slot.restoreText();
        }
        if (body == null) {
            slot.stopTransientVisuals();
            return;
        }
        boolean onDarkSurface = detectDarkSurface(body);
        boolean xiaoAi = GlowStyle.isXiaoAi();
        // The overlay may animate only if the row is visible and the body view itself is shown.
        slot.enterThinkingMode(body, onDarkSurface, xiaoAi, rowVisible && body.isShown());
    }

    /**
     * Returns true only when a wave wash actually started; the caller uses that to block a second
     * wash and to decide on glints.
     */
    private boolean updateRecapSlot(SlotState slot, SlotAccessor accessor, Object privateLayout,
                                  Notification notification, String recap, boolean xiaoAi, boolean animate)
            throws ReflectiveOperationException {
        TextView body = findBody(accessor, privateLayout, notification, slot);
        // The slot now resolves to a different view (or none), so the text applied to the previous
        // view is put back first.
        if (body == null || (slot.hasAppliedText() && slot.view() != body)) {
            slot.restoreAll();
        }
        // An empty body has nothing to replace; the slot stays as it is and reports no animation.
        if (body == null || TextUtils.isEmpty(body.getText())) {
            return false;
        }
        boolean onDarkSurface = detectDarkSurface(body);
        int tintedInk = NebulaSummaryVisuals.tintSummaryBodyColor(
                body.getCurrentTextColor(), onDarkSurface, xiaoAi);

        // The placeholder character at index 0 carries the badge span; the recap text follows it.
        String display = RecapBadgeSpan.CHAR + recap;
        // sameAsApplied means the body currently shows exactly what this slot last applied, so its
        // text is our recap, not the original.
        boolean sameAsApplied = slot.hasAppliedText() && slot.view() == body
                && TextUtils.equals(slot.displayString, body.getText());
        boolean styleChanged = slot.darkSurface != onDarkSurface
                || slot.xiaoAiStyle != xiaoAi
                || slot.tintedInk != tintedInk;
        // Same view, same text and same style: only the thinking overlay is stopped and nothing is
        // re-applied.
        if (sameAsApplied && display.equals(slot.displayString) && !styleChanged) {
            slot.stopThinkingOnly();
            return false;
        }

        // When the body already shows the recap, the original saved earlier is kept; otherwise the
        // current text becomes the original to restore.
        CharSequence origin = sameAsApplied ? slot.originalText : body.getText();
        CharSequence originDesc = sameAsApplied ? slot.originalContentDescription : body.getContentDescription();

        Bitmap oldBitmap = null;
        float savedAlpha = 1f;
        // A wash needs a laid-out, attached, shown body with a ViewGroup parent, because the
        // overlay is added to the parent.
        boolean attemptWash = animate && !sameAsApplied
                && body.isAttachedToWindow()
                && body.isShown()
                && body.getWidth() > 0 && body.getHeight() > 0
                && body.getParent() instanceof ViewGroup;
        if (attemptWash) {
            slot.stopThinkingOnly();
            float alpha = body.getAlpha();
            // A nearly transparent body (alpha 0.02 or less) is not snapshotted, so oldBitmap
            // stays null and no wash runs.
            if (alpha > 0.02f) {
                savedAlpha = alpha;
                oldBitmap = captureTextSnapshot(body);
            }
        } else {
            slot.stopTransientVisuals();
        }

        float density = body.getResources().getDisplayMetrics().density;
        // The badge span is reused per slot, so wash and glint animators can keep driving the
        // instance that the text holds.
        RecapBadgeSpan badge = slot.ensureBadgeSpan(density);
        // Puts the badge in its resting state: full alpha, no bloom, glint off (-1).
        badge.syncAnimationState(onDarkSurface, xiaoAi, 1f, 0f, -1f, 0f);
        SpannableStringBuilder spanned = new SpannableStringBuilder(display);
        spanned.setSpan(badge, 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // The recap text after the badge gets the tinted ink; the length guard covers a display
        // that is only the badge character.
        if (spanned.length() > 1) {
            spanned.setSpan(new ForegroundColorSpan(tintedInk), 1, spanned.length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        // 在启动揭示动画前登记已应用的文本。
        body.setText(spanned);
        body.setContentDescription("AI 概括：" + recap);
        // Binding happens after setText so that a wash starting next can find the slot's view and
        // badge already in place.
        slot.bindApplied(body, origin, originDesc, display, onDarkSurface, xiaoAi, tintedInk);

        if (oldBitmap != null) {
            // startWaveWash takes over the bitmap and recycles it either on failure or when the
            // wash finishes.
            return slot.startWaveWash(body, oldBitmap, savedAlpha);
        }
        return false;
    }

    /**
     * Runs before every draw of the row's view tree while observers are attached; it only reacts
     * to visibility edges, so most calls return early.
     */
    private void onRowPreDraw(RowState state) {
        View row = state.rowRef.get();
        if (row == null || state.mode == Mode.NONE) {
            return;
        }
        boolean visible = isRowDisplayVisible(row);
        // In thinking mode, both slots pause or resume their scan to match visibility, and being
        // visible marks the original as seen.
        if (state.mode == Mode.THINKING) {
            state.contracted.syncThinkingVisibility(visible);
            state.expanded.syncThinkingVisibility(visible);
            if (visible) {
                state.sawOriginalWhileVisible = true;
            }
            state.wasVisibleOnScreen = visible;
            return;
        }

        // The hidden time is stamped only on the visible-to-hidden edge, so repeated hidden frames
        // keep the first timestamp.
        if (!visible) {
            if (state.wasVisibleOnScreen) {
                state.wasVisibleOnScreen = false;
                state.lastHiddenUptimeMs = SystemClock.uptimeMillis();
            }
            // 仅在行确实不再显示时停止动画。
            if (!row.isShown()) {
                state.stopTransientVisuals();
            }
            return;
        }

        // The row was already visible on the previous frame, so there is no revisit to react to.
        if (state.wasVisibleOnScreen) {
            return;
        }
        state.wasVisibleOnScreen = true;

        long now = SystemClock.uptimeMillis();
        // A glint owed from a reveal that had no animation takes precedence over the revisit rule
        // and ignores the cooldown.
        if (state.pendingFirstRevealGlint) {
            state.pendingFirstRevealGlint = false;
            state.lastRevisitGlintMs = now;
            state.startVisibleSlotBadgeGlint(550L, 0.72f);
            return;
        }

        // 仅在真正离开一段时间再回来时补光。
        boolean leftScreenEnough = state.lastHiddenUptimeMs > 0L
                && now - state.lastHiddenUptimeMs >= REVISIT_HIDDEN_DEBOUNCE_MS;
        boolean outsideCooldown = now - state.lastRevisitGlintMs >= REVISIT_GLINT_COOLDOWN_MS;
        if (leftScreenEnough && outsideCooldown) {
            state.lastRevisitGlintMs = now;
            state.startVisibleSlotBadgeGlint(550L, 0.72f);
        }
    }

    /**
     * 是否为没有 group 父行的独立行。无 getParent 反射或调用失败时按独立行处理。
     */
    private boolean isStandaloneRow(View row) {
        if (getParent == null) {
            return true;
        }
        try {
            return getParent.invoke(row) == null;
        } catch (Throwable ignored) {
            return true;
        }
    }

    /** 用于扫光动画：行自身必须可见；若挂在 group summary 下，summary 也得展开（避免收起态盲跑）。 */
    private boolean isRowDisplayVisible(View row) {
        // An alpha below 0.25 counts as not visible, just like being detached or not shown.
        if (row == null
                || !row.isAttachedToWindow()
                || !row.isShown()
                || row.getAlpha() < 0.25f) {
            return false;
        }
        // Without both group methods, the parent check is skipped and the row's own visibility
        // decides.
        if (getParent == null || areChildrenExpanded == null) {
            return true;
        }
        try {
            Object parentRow = getParent.invoke(row);
            // A child of a group whose children are collapsed is treated as off screen even if its
            // own view reports shown.
            if (parentRow != null && !(Boolean) areChildrenExpanded.invoke(parentRow)) {
                return false;
            }
        } catch (Throwable ignored) {
            // 反射失败：退回「自身可见」判断。
        }
        return true;
    }

    private static boolean detectDarkSurface(TextView body) {
        // 按文字颜色判断底色，当前是否夜间模式作为参考。
        int uiMode = body.getResources().getConfiguration().uiMode
                & Configuration.UI_MODE_NIGHT_MASK;
        return NebulaSummaryVisuals.isDarkSurfaceFromInk(body.getCurrentTextColor(),
                uiMode == Configuration.UI_MODE_NIGHT_YES);
    }

    /**
     * The long multiplication keeps a large width times height from overflowing int; for example,
     * 1080×300 = 324,000 is captured, but 2000×1100 = 2,200,000 exceeds the cap and returns null.
     */
    private static Bitmap captureTextSnapshot(TextView body) {
        int w = body.getWidth();
        int h = body.getHeight();
        if (w <= 0 || h <= 0 || (long) w * (long) h > MAX_SNAPSHOT_PIXELS) {
            return null;
        }
        try {
            Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            // Renders the body's current content into the bitmap; any failure returns null, which
            // simply means no wash.
            body.draw(new Canvas(bitmap));
            return bitmap;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Returns the body TextView for one slot: the first of the named wrapper fields that holds a
     * visible TextView with non-empty text, else a message search for messaging and conversation
     * wrappers, else null.
     */
    private static TextView findBody(SlotAccessor accessor, Object privateLayout,
                                     Notification notification, SlotState knownSlot)
            throws ReflectiveOperationException {
        Object wrapper = accessor.getWrapper.invoke(privateLayout);
        if (wrapper == null) {
            return null;
        }
        Class<?> cls = wrapper.getClass();
        for (String fieldName : new String[]{"mBigText", "mBigtext", "mText"}) {
            Field field = ModuleMain.findField(cls, fieldName);
            if (field != null) {
                Object value = field.get(wrapper);
                if (value instanceof TextView tv
                        && tv.getVisibility() == View.VISIBLE
                        && !TextUtils.isEmpty(tv.getText())) {
                    return tv;
                }
            }
        }
        // The wrapper type is matched by simple class name, so only those two exact names take the
        // message-search path.
        String clsName = cls.getSimpleName();
        if (clsName.equals("NotificationMessagingTemplateViewWrapper")
                || clsName.equals("NotificationConversationTemplateViewWrapper")) {
            // Searches the slot's content view for the message view whose text equals the
            // notification body.
            return findMessage((View) accessor.getChild.invoke(privateLayout),
                    NotificationRecap.body(notification), knownSlot);
        }
        return null;
    }

    /**
     * Depth-first search that only matches TextViews of that exact class name whose stripped text
     * equals body.
     */
    private static TextView findMessage(View root, String body, SlotState knownSlot) {
        if (root instanceof TextView tv
                && tv.getClass().getName().equals("com.android.internal.widget.MessagingTextMessage")) {
            CharSequence value = tv.getText();
            // If this view currently shows the recap applied by this slot, its saved original is
            // compared instead, so the same view is found again after replacement.
            if (knownSlot != null && knownSlot.hasAppliedText()
                    && knownSlot.view() == tv
                    && TextUtils.equals(knownSlot.displayString, value)) {
                value = knownSlot.originalText;
            }
            if (value != null && body.equals(value.toString().strip())) {
                return tv;
            }
        }
        if (root instanceof ViewGroup group) {
            // Children are searched from last to first and only visible children are descended
            // into, so the last matching visible message is the one returned.
            for (int i = group.getChildCount() - 1; i >= 0; i--) {
                View child = group.getChildAt(i);
                if (child.getVisibility() == View.VISIBLE) {
                    TextView found = findMessage(child, body, knownSlot);
                    if (found != null) {
                        return found;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Pairs the wrapper getter with the child-view getter for one content slot.
     */
    private static final class SlotAccessor {
        final Method getWrapper;
        final Method getChild;

        SlotAccessor(Method getWrapper, Method getChild) {
            this.getWrapper = getWrapper;
            this.getChild = getChild;
        }
    }

    /**
     * One instance per row: it is both the attach-state listener and the pre-draw listener, and
     * carries the per-notification flags that update and onRowPreDraw share.
     */
    private static final class RowState implements ViewTreeObserver.OnPreDrawListener,
            View.OnAttachStateChangeListener {
        private final SystemUiNotificationRecap owner;
        /**
         * Held weakly because this state is a value in a WeakHashMap keyed by the row; a strong
         * reference here would keep the key alive forever.
         */
        final WeakReference<View> rowRef;
        final SlotState contracted = new SlotState();
        final SlotState expanded = new SlotState();
        Mode mode = Mode.NONE;
        String activeRecap;
        String activeInFlightFp;
        boolean wasUserExpanded;
        /** 本条通知在可见时是否出现过原文（或 thinking 状态）。 */
        boolean sawOriginalWhileVisible;
        /** 当前绑定通知的缓存主键；换通知时与 revealedRecaps 的 key 一起复位。 */
        String observedKey;
        long observedPostTime;
        /** 最近一次离开屏幕的时间（用于消抖短暂隐藏）。 */
        long lastHiddenUptimeMs;
        /** 最近一次重访补光时间（距上次至少隔阈值，防轻松滚动连闪）。 */
        long lastRevisitGlintMs;
        /** 新概括未播放揭示动画时，待下次可见再补一次扫光。 */
        boolean pendingFirstRevealGlint;
        /**
         * Visibility on the previous check; onRowPreDraw compares against it to detect hide and
         * show edges.
         */
        boolean wasVisibleOnScreen;
        private boolean observersAttached;

        RowState(SystemUiNotificationRecap owner, View row) {
            this.owner = owner;
            this.rowRef = new WeakReference<>(row);
        }

        /**
         * Idempotent: the attach listener is always added, but the pre-draw listener only when
         * attached, because onViewAttachedToWindow adds it later otherwise.
         */
        void ensureObserversAttached() {
            if (observersAttached) {
                return;
            }
            View row = rowRef.get();
            if (row == null) {
                return;
            }
            observersAttached = true;
            row.addOnAttachStateChangeListener(this);
            if (row.isAttachedToWindow()) {
                row.getViewTreeObserver().addOnPreDrawListener(this);
            }
        }

        /**
         * The isAlive check matters because calling remove on a dead ViewTreeObserver throws
         * IllegalStateException.
         */
        void detachObservers() {
            if (!observersAttached) {
                return;
            }
            observersAttached = false;
            View row = rowRef.get();
            if (row != null) {
                row.removeOnAttachStateChangeListener(this);
                ViewTreeObserver observer = row.getViewTreeObserver();
                if (observer.isAlive()) {
                    observer.removeOnPreDrawListener(this);
                }
            }
        }

        /**
         * Only one slot glints: the contracted slot is tried first, and the expanded slot only if
         * the contracted one refused.
         */
        void startVisibleSlotBadgeGlint(long durationMs, float intensity) {
            if (contracted.startBadgeGlintIfVisible(durationMs, intensity)) {
                return;
            }
            expanded.startBadgeGlintIfVisible(durationMs, intensity);
        }

        void stopTransientVisuals() {
            contracted.stopTransientVisuals();
            expanded.stopTransientVisuals();
        }

        /**
         * Restores both slots and stops observing; the per-notification keys and timestamps are
         * left for update to manage.
         */
        void clearAll() {
            mode = Mode.NONE;
            activeRecap = null;
            activeInFlightFp = null;
            wasVisibleOnScreen = false;
            pendingFirstRevealGlint = false;
            contracted.restoreAll();
            expanded.restoreAll();
            detachObservers();
        }

        /**
         * Returning true lets the frame draw normally; the listener only observes.
         */
        @Override
        public boolean onPreDraw() {
            owner.onRowPreDraw(this);
            return true;
        }

        /**
         * Re-adds the pre-draw listener on reattach only while observing, because detach removed
         * it from the old tree observer.
         */
        @Override
        public void onViewAttachedToWindow(View v) {
            if (observersAttached) {
                v.getViewTreeObserver().addOnPreDrawListener(this);
            }
        }

        @Override
        public void onViewDetachedFromWindow(View v) {
            ViewTreeObserver observer = v.getViewTreeObserver();
            if (observer.isAlive()) {
                observer.removeOnPreDrawListener(this);
            }
            wasVisibleOnScreen = false;
            lastHiddenUptimeMs = SystemClock.uptimeMillis();
            stopTransientVisuals();
        }
    }

    /**
     * State for one content slot: the applied recap text with its saved original, plus the
     * thinking, wash and glint animation state that drives the shared badge span and the overlays.
     */
    private static final class SlotState {
        private WeakReference<TextView> viewRef;
        CharSequence originalText;
        CharSequence originalContentDescription;
        String displayString;
        /**
         * Style defaults until bindApplied or enterThinkingMode records the detected surface and
         * style.
         */
        boolean darkSurface = true;
        boolean xiaoAiStyle = GlowStyle.isXiaoAi();
        int tintedInk;
        private RecapBadgeSpan badgeSpan;

        private WeakReference<TextView> thinkingViewRef;
        private ScanOverlayDrawable scanOverlay;
        private ValueAnimator thinkingFadeAnimator;
        private ValueAnimator thinkingScanAnimator;
        private ValueAnimator washAnimator;
        private ValueAnimator glintAnimator;
        private boolean thinkingScheduled;
        private boolean thinkingMode;
        /** 当前行既在屏幕上 attached、自身 shown，且无折叠父行。只有此时才允许跑 thinking 动画。 */
        private boolean thinkingDesiredVisible;
        /**
         * One stable Runnable, so that removeCallbacks can cancel a pending start posted with
         * postDelayed.
         */
        private final Runnable startThinkingRunnable = this::beginThinkingVisuals;
        private float thinkingFadeAlpha;
        private float thinkingPhase;

        private WeakReference<TextView> washBodyRef;
        private WeakReference<ViewGroup> washParentRef;
        private WashOverlayDrawable washOverlay;
        private Bitmap washOldBitmap;
        private float washSavedAlpha = 1f;
        private float washProgress = 1f;
        private boolean washAnimating;
        /**
         * -1 means no glint sweep is in progress; 0 to 1 is the sweep position passed to the badge
         * span.
         */
        private float badgeGlintProgress = -1f;
        /** sparkle bloom，仅在揭示或扫光动画期间非零，结束后归零。 */
        private float sparkleBloom;
        private float badgeGlintIntensity;

        TextView view() {
            return viewRef == null ? null : viewRef.get();
        }

        /**
         * Applied text requires both a display string and a view that is still alive.
         */
        boolean hasAppliedText() {
            return displayString != null && view() != null;
        }

        RecapBadgeSpan ensureBadgeSpan(float density) {
            if (badgeSpan == null) {
                badgeSpan = new RecapBadgeSpan(density);
            }
            return badgeSpan;
        }

        void bindApplied(TextView body, CharSequence origin, CharSequence originDesc,
                         String display, boolean onDarkSurface, boolean xiaoAi, int ink) {
            viewRef = new WeakReference<>(body);
            originalText = origin;
            originalContentDescription = originDesc;
            displayString = display;
            darkSurface = onDarkSurface;
            xiaoAiStyle = xiaoAi;
            tintedInk = ink;
        }

        /**
         * Puts the original back only if the view still shows exactly this slot's display string,
         * so text set by someone else in the meantime stays; the bookkeeping is always cleared.
         */
        void restoreText() {
            TextView body = view();
            if (body != null && displayString != null && TextUtils.equals(displayString, body.getText())) {
                body.setText(originalText);
                body.setContentDescription(originalContentDescription);
            }
            viewRef = null;
            originalText = null;
            originalContentDescription = null;
            displayString = null;
        }

        void restoreAll() {
            stopTransientVisuals();
            restoreText();
        }

        /**
         * Switching to a different body stops the old view's overlay; a running wash or glint is
         * cancelled because thinking replaces the recap presentation.
         */
        void enterThinkingMode(TextView body, boolean onDarkSurface, boolean xiaoAi, boolean rowVisible) {
            if (thinkingViewRef != null && thinkingViewRef.get() != null && thinkingViewRef.get() != body) {
                stopThinkingOnly();
            }
            cancelWaveWash();
            cancelBadgeGlint();
            thinkingViewRef = new WeakReference<>(body);
            darkSurface = onDarkSurface;
            xiaoAiStyle = xiaoAi;
            thinkingMode = true;
            thinkingDesiredVisible = rowVisible;
            if (scanOverlay != null) {
                scanOverlay.updateStyle(onDarkSurface, xiaoAi);
            }
            // With animators disabled or the row hidden, the mode is kept but nothing animates;
            // syncThinkingVisibility can start it later.
            if (!ValueAnimator.areAnimatorsEnabled() || !rowVisible) {
                stopThinkingAnimators();
                detachScanOverlay();
                return;
            }
            // Schedules the start only once: neither a pending start nor a running scan is
            // duplicated.
            if (!thinkingScheduled && thinkingScanAnimator == null) {
                thinkingScheduled = true;
                body.removeCallbacks(startThinkingRunnable);
                body.postDelayed(startThinkingRunnable, THINKING_DEBOUNCE_MS);
            }
        }

        /**
         * Called from onRowPreDraw; it pauses the scan when the row or body leaves the screen and
         * reschedules it after the debounce when it returns.
         */
        void syncThinkingVisibility(boolean rowVisible) {
            if (!thinkingMode) {
                return;
            }
            TextView body = thinkingViewRef == null ? null : thinkingViewRef.get();
            boolean shouldPlay = rowVisible && body != null && body.isAttachedToWindow() && body.isShown();
            thinkingDesiredVisible = shouldPlay;
            if (!shouldPlay) {
                stopThinkingAnimators();
                detachScanOverlay();
                return;
            }
            if (ValueAnimator.areAnimatorsEnabled() && !thinkingScheduled && thinkingScanAnimator == null) {
                thinkingScheduled = true;
                body.removeCallbacks(startThinkingRunnable);
                body.postDelayed(startThinkingRunnable, THINKING_DEBOUNCE_MS);
            }
        }

        /**
         * Runs after the debounce delay, so every condition is checked again before anything is
         * attached.
         */
        private void beginThinkingVisuals() {
            thinkingScheduled = false;
            TextView body = thinkingViewRef == null ? null : thinkingViewRef.get();
            if (!thinkingMode || !thinkingDesiredVisible || body == null
                    || !body.isAttachedToWindow()
                    || !body.isShown()
                    || !ValueAnimator.areAnimatorsEnabled()) {
                return;
            }
            attachScanOverlay(body);
            if (thinkingFadeAnimator != null) {
                thinkingFadeAnimator.cancel();
            }
            // Fades from the current overlay alpha, which stopThinkingAnimators resets to 0, up to
            // full in 200 ms.
            thinkingFadeAnimator = ValueAnimator.ofFloat(thinkingFadeAlpha, 1f);
            thinkingFadeAnimator.setDuration(THINKING_FADE_IN_MS);
            thinkingFadeAnimator.setInterpolator(WASH_EASE);
            thinkingFadeAnimator.addUpdateListener(animation -> {
                thinkingFadeAlpha = (float) animation.getAnimatedValue();
                updateScanOverlayFrame();
            });
            thinkingFadeAnimator.start();

            // A scan that is already running is kept, so a second start only re-runs the fade.
            if (thinkingScanAnimator == null || !thinkingScanAnimator.isRunning()) {
                thinkingScanAnimator = ValueAnimator.ofFloat(0f, 1f);
                thinkingScanAnimator.setDuration(THINKING_CYCLE_MS);
                thinkingScanAnimator.setRepeatCount(ValueAnimator.INFINITE);
                thinkingScanAnimator.setInterpolator(THINKING_EASE);
                thinkingScanAnimator.addUpdateListener(animation -> {
                    thinkingPhase = (float) animation.getAnimatedValue();
                    updateScanOverlayFrame();
                });
                thinkingScanAnimator.start();
            }
        }

        /**
         * Removing before adding keeps the overlay from being added twice to the same view's
         * overlay.
         */
        private void attachScanOverlay(TextView body) {
            if (scanOverlay == null) {
                scanOverlay = new ScanOverlayDrawable(body.getResources().getDisplayMetrics().density);
            }
            scanOverlay.updateStyle(darkSurface, xiaoAiStyle);
            scanOverlay.setBounds(0, 0, body.getWidth(), body.getHeight());
            body.getOverlay().remove(scanOverlay);
            body.getOverlay().add(scanOverlay);
        }

        /**
         * Bounds are refreshed every frame because the body may be resized during the animation; a
         * body that has left the screen stops everything.
         */
        private void updateScanOverlayFrame() {
            TextView body = thinkingViewRef == null ? null : thinkingViewRef.get();
            if (body == null || scanOverlay == null) {
                return;
            }
            if (!body.isAttachedToWindow() || !body.isShown()) {
                stopThinkingAnimators();
                detachScanOverlay();
                return;
            }
            scanOverlay.setBounds(0, 0, body.getWidth(), body.getHeight());
            scanOverlay.updateFrame(thinkingFadeAlpha, thinkingPhase,
                    body.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL);
            scanOverlay.invalidateSelf();
            body.invalidate();
        }

        private void detachScanOverlay() {
            TextView body = thinkingViewRef == null ? null : thinkingViewRef.get();
            if (body != null && scanOverlay != null) {
                body.getOverlay().remove(scanOverlay);
                body.invalidate();
            }
        }

        /**
         * Leaves thinking mode completely and forgets the view it was bound to.
         */
        void stopThinkingOnly() {
            thinkingMode = false;
            thinkingDesiredVisible = false;
            stopThinkingAnimators();
            detachScanOverlay();
            thinkingViewRef = null;
        }

        private void stopThinkingAnimators() {
            thinkingScheduled = false;
            TextView body = thinkingViewRef == null ? null : thinkingViewRef.get();
            if (body != null) {
                body.removeCallbacks(startThinkingRunnable);
            }
            if (thinkingFadeAnimator != null) {
                thinkingFadeAnimator.cancel();
                thinkingFadeAnimator = null;
            }
            if (thinkingScanAnimator != null) {
                thinkingScanAnimator.cancel();
                thinkingScanAnimator = null;
            }
            // Resetting alpha and phase makes the next start fade in from 0 and sweep from the
            // start edge.
            thinkingFadeAlpha = 0f;
            thinkingPhase = 0f;
        }

        /**
         * Owns oldBitmap from here on: it is recycled on early failure or in finishWaveWash. The
         * body is set to alpha 0 and the overlay on its parent draws both the fading snapshot and
         * the revealed new text, which is why the overlay sits on the parent rather than the body.
         */
        boolean startWaveWash(TextView body, Bitmap oldBitmap, float savedAlpha) {
            cancelWaveWash();
            cancelBadgeGlint();
            stopThinkingOnly();
            ViewParent parent = body.getParent();
            if (!(parent instanceof ViewGroup viewGroup)
                    || !ValueAnimator.areAnimatorsEnabled()
                    || !body.isAttachedToWindow()) {
                oldBitmap.recycle();
                return false;
            }
            washBodyRef = new WeakReference<>(body);
            washParentRef = new WeakReference<>(viewGroup);
            washOldBitmap = oldBitmap;
            washSavedAlpha = savedAlpha;
            washAnimating = true;
            washProgress = 0f;

            float density = body.getResources().getDisplayMetrics().density;
            washOverlay = new WashOverlayDrawable(body, badgeSpan, oldBitmap, savedAlpha, density,
                    darkSurface, xiaoAiStyle);
            washOverlay.setBounds(0, 0, viewGroup.getWidth(), viewGroup.getHeight());
            body.setAlpha(0f);
            viewGroup.getOverlay().add(washOverlay);

            washAnimator = ValueAnimator.ofFloat(0f, 1f);
            washAnimator.setDuration(WAVE_WASH_DURATION_MS);
            washAnimator.setInterpolator(WASH_EASE);
            washAnimator.addUpdateListener(animation -> {
                TextView liveBody = washBodyRef == null ? null : washBodyRef.get();
                ViewGroup liveParent = washParentRef == null ? null : washParentRef.get();
                if (liveBody == null || liveParent == null || !liveBody.isAttachedToWindow()) {
                    cancelWaveWash();
                    return;
                }
                washProgress = (float) animation.getAnimatedValue();
                // The badge bloom and glint run over the first 56% of the wash; for example,
                // progress 0.28 gives bloomPhase 0.5, and from 0.56 on the glint is off (-1).
                float bloomPhase = Math.min(1f, washProgress / 0.56f);
                float bloom = NebulaSummaryVisuals.smoothEnvelope(bloomPhase, 0.34f);
                sparkleBloom = bloom;
                badgeGlintProgress = bloomPhase < 1f ? bloomPhase : -1f;
                badgeGlintIntensity = bloom;
                if (badgeSpan != null) {
                    badgeSpan.syncAnimationState(darkSurface, xiaoAiStyle, 1f,
                            bloom, badgeGlintProgress, bloom);
                }
                if (washOverlay != null) {
                    washOverlay.setBounds(0, 0, liveParent.getWidth(), liveParent.getHeight());
                    washOverlay.setProgress(washProgress);
                    washOverlay.invalidateSelf();
                }
                liveParent.invalidate();
            });
            // Also reached through cancel, because cancelling a started ValueAnimator calls
            // onAnimationEnd as well.
            washAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    finishWaveWash();
                }
            });
            washAnimator.start();
            return true;
        }

        /**
         * Undoes everything startWaveWash set up: it removes the overlay, restores the body's
         * saved alpha, resets the badge to rest and recycles the snapshot.
         */
        private void finishWaveWash() {
            TextView body = washBodyRef == null ? null : washBodyRef.get();
            ViewGroup parent = washParentRef == null ? null : washParentRef.get();
            if (parent != null && washOverlay != null) {
                parent.getOverlay().remove(washOverlay);
                parent.invalidate();
            }
            if (body != null) {
                body.setAlpha(washSavedAlpha);
                if (badgeSpan != null) {
                    badgeSpan.syncAnimationState(darkSurface, xiaoAiStyle, 1f, 0f, -1f, 0f);
                }
                body.invalidate();
            }
            if (washOldBitmap != null) {
                if (!washOldBitmap.isRecycled()) {
                    washOldBitmap.recycle();
                }
                washOldBitmap = null;
            }
            washOverlay = null;
            washBodyRef = null;
            washParentRef = null;
            washAnimator = null;
            washAnimating = false;
            washProgress = 1f;
            sparkleBloom = 0f;
            badgeGlintProgress = -1f;
            badgeGlintIntensity = 0f;
        }

        /**
         * The field is cleared before cancel so the resulting onAnimationEnd finishes once; the
         * washAnimating check then skips a second finish, and it still cleans up when there is no
         * animator but leftovers remain.
         */
        private void cancelWaveWash() {
            if (washAnimator != null) {
                ValueAnimator animator = washAnimator;
                washAnimator = null;
                animator.cancel();
            }
            if (washAnimating || washOverlay != null || washOldBitmap != null) {
                finishWaveWash();
            }
        }

        /**
         * Refuses, returning false, when no recap is applied, while thinking or washing, when the
         * body is hidden, or when animators are disabled; this lets the caller try the other slot.
         */
        boolean startBadgeGlintIfVisible(long durationMs, float intensityMax) {
            TextView body = view();
            if (body == null || badgeSpan == null || !hasAppliedText()) {
                return false;
            }
            if (thinkingMode || washAnimating) {
                return false;
            }
            if (!body.isAttachedToWindow() || !body.isShown()) {
                return false;
            }
            if (!ValueAnimator.areAnimatorsEnabled()) {
                return false;
            }
            cancelBadgeGlint();
            glintAnimator = ValueAnimator.ofFloat(0f, 1f);
            glintAnimator.setDuration(durationMs);
            glintAnimator.setInterpolator(GLINT_EASE);
            glintAnimator.addUpdateListener(animation -> {
                TextView liveBody = view();
                if (liveBody == null || !liveBody.isAttachedToWindow() || !liveBody.isShown()) {
                    cancelBadgeGlint();
                    return;
                }
                badgeGlintProgress = (float) animation.getAnimatedValue();
                // The envelope is scaled by the peak; for example, at intensityMax 0.72 an
                // envelope of 1 gives glint intensity 0.72 and sparkle bloom 0.612.
                float env = NebulaSummaryVisuals.smoothEnvelope(badgeGlintProgress, 0.30f);
                float bloom = env * intensityMax;
                badgeGlintIntensity = bloom;
                sparkleBloom = bloom * 0.85f;
                badgeSpan.syncAnimationState(darkSurface, xiaoAiStyle, 1f,
                        sparkleBloom, badgeGlintProgress, bloom);
                liveBody.invalidate();
            });
            glintAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    badgeGlintProgress = -1f;
                    badgeGlintIntensity = 0f;
                    sparkleBloom = 0f;
                    glintAnimator = null;
                    TextView liveBody = view();
                    if (liveBody != null && badgeSpan != null) {
                        badgeSpan.syncAnimationState(darkSurface, xiaoAiStyle, 1f, 0f, -1f, 0f);
                        liveBody.invalidate();
                    }
                }
            });
            glintAnimator.start();
            return true;
        }

        /**
         * The field is cleared before cancel, so the end listener's own reset runs harmlessly; the
         * badge is then forced back to rest and redrawn.
         */
        private void cancelBadgeGlint() {
            if (glintAnimator != null) {
                ValueAnimator animator = glintAnimator;
                glintAnimator = null;
                animator.cancel();
            }
            badgeGlintProgress = -1f;
            badgeGlintIntensity = 0f;
            sparkleBloom = 0f;
            TextView body = view();
            if (body != null && badgeSpan != null) {
                badgeSpan.syncAnimationState(darkSurface, xiaoAiStyle, 1f, 0f, -1f, 0f);
                body.invalidate();
            }
        }

        /**
         * Stops every animation in this slot but keeps the applied recap text.
         */
        void stopTransientVisuals() {
            stopThinkingOnly();
            cancelWaveWash();
            cancelBadgeGlint();
        }
    }

    /**
     * Draws a tilted wave band that sweeps across the body while a recap is being produced; alpha
     * and phase are pushed in from the slot's animators.
     */
    private static final class ScanOverlayDrawable extends Drawable {
        private final Paint wavePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Matrix shaderMatrix = new Matrix();
        private Shader scanWaveShader;
        private boolean darkSurface = true;
        private boolean xiaoAiStyle = GlowStyle.isXiaoAi();
        private final float density;
        private float fadeAlpha;
        private float phase;
        private boolean rtl;

        ScanOverlayDrawable(float density) {
            this.density = density;
            wavePaint.setStyle(Paint.Style.FILL);
        }

        /**
         * A style change drops the cached shader, and draw rebuilds it lazily.
         */
        void updateStyle(boolean surface, boolean xiaoAi) {
            if (this.darkSurface != surface || this.xiaoAiStyle != xiaoAi) {
                this.darkSurface = surface;
                this.xiaoAiStyle = xiaoAi;
                scanWaveShader = null;
            }
        }

        void updateFrame(float alpha, float p, boolean isRtl) {
            fadeAlpha = alpha;
            phase = p;
            rtl = isRtl;
        }

        @Override
        public void draw(Canvas canvas) {
            // Nothing is drawn while faded out, for example at the start of the fade-in.
            if (fadeAlpha <= 0.01f) {
                return;
            }
            Rect bounds = getBounds();
            int w = bounds.width();
            int h = bounds.height();
            if (w <= 0 || h <= 0) {
                return;
            }
            if (scanWaveShader == null) {
                scanWaveShader = NebulaSummaryVisuals.createFeatheredWaveShader(
                        1f, 0f, 1f, darkSurface, xiaoAiStyle);
            }
            // For example, density 3 and width 900 give max(228, 414) = 414, so the center travels
            // from -165.6 to 1065.6 and starts and ends fully outside the view; RTL reverses the
            // direction.
            float waveWidth = Math.max(density * 76f, w * 0.46f);
            float startX = rtl ? (w + waveWidth * 0.4f) : -waveWidth * 0.4f;
            float endX = rtl ? -waveWidth * 0.4f : w + waveWidth * 0.4f;
            float waveCenterX = startX + (endX - startX) * phase;
            float envelope = NebulaSummaryVisuals.smoothEnvelope(phase, 0.16f);
            // Brightness dips toward 48% at the ends of a sweep and reaches full at the envelope
            // peak, reduced to 92% on light surfaces.
            float alpha = fadeAlpha * (0.48f + envelope * 0.52f) * (darkSurface ? 1f : 0.92f);
            NebulaSummaryVisuals.drawTiltedNebulaWave(canvas, bounds.left, bounds.top, bounds.right, bounds.bottom,
                    bounds.left + waveCenterX, waveWidth, alpha, darkSurface, scanWaveShader, shaderMatrix, wavePaint);
        }

        /**
         * Alpha and color filter requests are ignored; the drawable's strength comes only from
         * updateFrame.
         */
        @Override
        public void setAlpha(int alpha) {
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }

    /**
     * Paints the reveal in the parent's coordinates: the old snapshot fading out, the new text
     * revealed behind a moving feathered mask, a colored trail over the text, and a wave at the
     * sweep edge.
     */
    private static final class WashOverlayDrawable extends Drawable {
        private final Paint oldPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        private final Paint wavePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint trailPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Matrix shaderMatrix = new Matrix();
        private final WeakReference<TextView> bodyRef;
        private final RecapBadgeSpan badgeSpan;
        private final Bitmap oldBitmap;
        private final float savedAlpha;
        private final float density;
        private final boolean darkSurface;
        private final boolean xiaoAiStyle;

        private Shader scanWaveShader;
        private float progress;

        WashOverlayDrawable(TextView body, RecapBadgeSpan sharedBadgeSpan, Bitmap oldSnapshot,
                            float savedTextAlpha, float dp, boolean surface, boolean xiaoAi) {
            bodyRef = new WeakReference<>(body);
            badgeSpan = sharedBadgeSpan;
            oldBitmap = oldSnapshot;
            savedAlpha = savedTextAlpha;
            density = dp;
            darkSurface = surface;
            xiaoAiStyle = xiaoAi;
            wavePaint.setStyle(Paint.Style.FILL);
            maskPaint.setStyle(Paint.Style.FILL);
            // DST_IN keeps the layer's text only where the mask is opaque; SRC_ATOP tints only
            // pixels that already hold text.
            maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
            trailPaint.setStyle(Paint.Style.FILL);
            trailPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));
        }

        void setProgress(float p) {
            progress = p;
        }

        private LinearGradient revealMaskShader;
        private float cachedMaskFeather = -1f;
        private boolean cachedMaskRtl;

        private void ensureWaveShader() {
            if (scanWaveShader == null) {
                scanWaveShader = NebulaSummaryVisuals.createFeatheredWaveShader(
                        1f, 0f, 1f, darkSurface, xiaoAiStyle);
            }
        }

        /** 揭示遮罩（DST_IN）：从左向右揭示时羽化区左侧不透明、右侧透明，RTL 相反。 */
        private void ensureMaskShader(float feather, boolean isRtl) {
            // Reuses the gradient while the direction matches and the feather differs by less than
            // 1 px.
            if (revealMaskShader != null
                    && cachedMaskRtl == isRtl
                    && Math.abs(cachedMaskFeather - feather) < 1f) {
                return;
            }
            cachedMaskFeather = feather;
            cachedMaskRtl = isRtl;
            // The gradient spans 0 to feather, and CLAMP extends its end colors, so in LTR
            // everything left of the feather stays opaque and everything right of it becomes
            // transparent.
            revealMaskShader = isRtl
                    ? new LinearGradient(0, 0, feather,
                    0, 0x00FFFFFF, 0xFFFFFFFF, Shader.TileMode.CLAMP)
                    : new LinearGradient(0, 0, feather,
                    0, 0xFFFFFFFF, 0x00FFFFFF, Shader.TileMode.CLAMP);
        }

        private LinearGradient textTrailShader;
        private float cachedTrailWidth = -1f;

        private void ensureTextTrailShader(float trailWidth) {
            if (textTrailShader != null && Math.abs(cachedTrailWidth - trailWidth) < 1f) {
                return;
            }
            cachedTrailWidth = trailWidth;
            textTrailShader = NebulaSummaryVisuals.createTextTrailGradient(trailWidth, darkSurface, xiaoAiStyle);
        }

        @Override
        public void draw(Canvas canvas) {
            TextView body = bodyRef.get();
            if (body == null || !body.isAttachedToWindow()) {
                return;
            }
            float width = body.getWidth();
            float height = body.getHeight();
            if (width <= 0f || height <= 0f) {
                return;
            }
            boolean rtl = body.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
            // The body's position within the parent, including translation, so drawing lines up
            // with where the body would appear.
            float originX = body.getLeft() + body.getTranslationX();
            float originY = body.getTop() + body.getTranslationY();
            int restore = canvas.save();
            canvas.translate(originX, originY);

            // The old text fades linearly and is gone by progress 0.44; for example, progress 0.22
            // gives 0.5, multiplied again by the body's saved alpha.
            float oldAlpha = progress >= 0.44f ? 0f : Math.max(0f, Math.min(1f, 1f - (progress / 0.44f)));
            if (oldAlpha > 0.005f && oldBitmap != null && !oldBitmap.isRecycled()) {
                int clipRestore = canvas.save();
                canvas.clipRect(0f, 0f, width, height);
                oldPaint.setAlpha(NebulaSummaryVisuals.clamp255(Math.round(oldAlpha * 255f * savedAlpha)));
                canvas.drawBitmap(oldBitmap, 0f, 0f, oldPaint);
                canvas.restoreToCount(clipRestore);
            }

            float textLogicalWidth = body.getWidth();
            Layout layout = body.getLayout();
            if (layout != null && layout.getLineCount() > 0) {
                float measured = 0f;
                for (int i = 0; i < layout.getLineCount(); i++) {
                    measured = Math.max(measured, layout.getLineWidth(i));
                }
                if (measured > 0f) {
                    textLogicalWidth = Math.min(width, Math.max(width * 0.65f, measured + 32f * density));
                }
            }

            // Continuing that example: feather = max(120, 163.8) = 163.8, and the LTR sweep runs
            // from -57.3 to 773.4, so the mask starts before the text and ends past it.
            float feather = Math.max(density * 40f, textLogicalWidth * 0.28f);
            float sweepStart = rtl ? (width + feather * 0.35f) : (-feather * 0.35f);
            float sweepEnd = rtl ? (width - textLogicalWidth - feather * 1.15f) : (textLogicalWidth + feather * 1.15f);
            float sweepRange = sweepEnd - sweepStart;
            float sweepX = sweepStart + sweepRange * progress;

            float glintEnvelope = NebulaSummaryVisuals.smoothEnvelope(progress, 0.24f);

            // View.draw does not apply the view's own alpha, so the body renders here even though
            // it is set to 0; the layer reapplies its saved alpha instead.
            int newRestore = canvas.saveLayerAlpha(0f, 0f, width, height,
                    NebulaSummaryVisuals.clamp255(Math.round(savedAlpha * 255f)));
            body.draw(canvas);

            if (glintEnvelope > 0.01f) {
                float trailWidth = Math.max(density * 58f, textLogicalWidth * 0.38f);
                ensureTextTrailShader(trailWidth);
                // In LTR, 78% of the trail lies behind the sweep edge; RTL mirrors this to 22% on
                // the far side.
                float trailStartX = rtl
                        ? (sweepX - trailWidth * 0.22f)
                        : (sweepX - trailWidth * 0.78f);
                shaderMatrix.reset();
                shaderMatrix.setTranslate(trailStartX, 0f);
                textTrailShader.setLocalMatrix(shaderMatrix);
                trailPaint.setShader(textTrailShader);
                trailPaint.setAlpha(NebulaSummaryVisuals.clamp255(Math.round(glintEnvelope * 255f)));
                canvas.drawRect(0f, 0f, width, height, trailPaint);
                trailPaint.setShader(null);
            }

            ensureMaskShader(feather, rtl);
            // Places the gradient so its opaque-to-transparent edge meets sweepX: in LTR the
            // gradient ends there, in RTL it starts there.
            float maskTx = rtl ? sweepX : (sweepX - feather);
            shaderMatrix.reset();
            shaderMatrix.setTranslate(maskTx, 0f);
            revealMaskShader.setLocalMatrix(shaderMatrix);
            maskPaint.setShader(revealMaskShader);
            canvas.drawRect(0f, 0f, width, height, maskPaint);
            maskPaint.setShader(null);
            canvas.restoreToCount(newRestore);

            // The wave is drawn after the masked layer is restored, so the mask does not clip it
            // and it lies over both old and new text.
            if (glintEnvelope > 0.01f) {
                float waveWidth = Math.max(density * 62f, textLogicalWidth * 0.38f);
                ensureWaveShader();
                NebulaSummaryVisuals.drawTiltedNebulaWave(canvas, 0f, 0f, width, height, sweepX,
                        waveWidth, glintEnvelope * (darkSurface ? 1f : 0.94f) * savedAlpha,
                        darkSurface, scanWaveShader, shaderMatrix, wavePaint);
            }

            canvas.restoreToCount(restore);
        }

        @Override
        public void setAlpha(int alpha) {
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }

    /**
     * 「AI 概括」徽标：左端 sparkle，右侧渐变文字与扫光，字尾一条细光缝。
     */
    private static final class RecapBadgeSpan extends ReplacementSpan {
        /**
         * The object replacement character: it reserves the single index that this span covers at
         * the start of the display string.
         */
        static final char CHAR = '\uFFFC';
        private static final String LABEL = "AI 概括";

        private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint glintLabelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint hairlinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path sparklePath = new Path();
        private final Matrix shaderMatrix = new Matrix();

        private LinearGradient sparkleShader;
        private LinearGradient labelShader;
        private LinearGradient glintShader;
        private LinearGradient hairlineShader;

        private final float density;
        private boolean darkSurface = true;
        private boolean xiaoAiStyle = GlowStyle.isXiaoAi();

        private float alphaScale = 1f;
        private float sparkleBloom;
        private float glintProgress = -1f;
        private float glintIntensity;

        private float cachedTextSize = Float.NaN;
        private boolean cachedDark;
        private boolean cachedXiaoAi;
        private float cachedSparkleR;
        private float cachedSparkleW;
        private float cachedLabelW;
        private float cachedHairlineHalfH;

        RecapBadgeSpan(float density) {
            this.density = density;
            Typeface semiBold = Typeface.create(Typeface.DEFAULT, 600, false);
            fillPaint.setStyle(Paint.Style.FILL);
            labelPaint.setTypeface(semiBold);
            labelPaint.setLetterSpacing(0.015f);
            glintLabelPaint.setTypeface(semiBold);
            glintLabelPaint.setLetterSpacing(0.015f);
            hairlinePaint.setStyle(Paint.Style.STROKE);
            hairlinePaint.setStrokeCap(Paint.Cap.ROUND);
            hairlinePaint.setStrokeWidth(Math.max(1f, 0.8f * density));
        }

        /**
         * Called by the wash and glint animators every frame; only a change of surface or style
         * invalidates the cached shaders.
         */
        void syncAnimationState(boolean surface, boolean xiaoAi, float scale,
                                float bloom, float progress, float intensity) {
            if (darkSurface != surface || xiaoAiStyle != xiaoAi) {
                darkSurface = surface;
                xiaoAiStyle = xiaoAi;
                invalidateShaders();
            }
            alphaScale = scale;
            sparkleBloom = bloom;
            glintProgress = progress;
            glintIntensity = intensity;
        }

        void invalidateShaders() {
            sparkleShader = null;
            labelShader = null;
            glintShader = null;
            hairlineShader = null;
        }

        /**
         * Recomputes sizes and shaders when the text size moves by 0.25 px or more, when the style
         * changes, or after invalidateShaders cleared labelShader.
         */
        private void ensureMetrics(Paint paint) {
            float textSize = paint.getTextSize();
            if (Math.abs(textSize - cachedTextSize) < 0.25f
                    && cachedDark == darkSurface
                    && cachedXiaoAi == xiaoAiStyle
                    && labelShader != null) {
                return;
            }
            cachedTextSize = textSize;
            cachedDark = darkSurface;
            cachedXiaoAi = xiaoAiStyle;

            // For example, density 3 and text size 42 give max(14.1, 15.96) = 15.96 for the
            // sparkle radius; the label is drawn at 90% of the text size.
            cachedSparkleR = Math.max(4.7f * density, textSize * 0.38f);
            cachedSparkleW = NebulaSummaryVisuals.singleSparkleWidth(cachedSparkleR);
            labelPaint.setTextSize(textSize * 0.9f);
            glintLabelPaint.setTextSize(textSize * 0.9f);
            cachedLabelW = labelPaint.measureText(LABEL);

            sparkleShader = NebulaSummaryVisuals.createDiagonalSparkleGradient(
                    0f, -cachedSparkleR, cachedSparkleW, cachedSparkleR,
                    darkSurface, xiaoAiStyle);
            labelShader = NebulaSummaryVisuals.createHorizontalBadgeGradient(
                    0f, cachedLabelW, darkSurface, xiaoAiStyle);
            glintShader = NebulaSummaryVisuals.createGlintSheenGradient(
                    Math.max(density * 24f, cachedLabelW * 0.65f), darkSurface, xiaoAiStyle);
            // Left null here and built in draw, because its height depends on the line's ascent.
            hairlineShader = null; // 尺寸依赖行高，绘制时创建
        }

        /**
         * The width is the sparkle, a 2.8 dp gap, the label, 4.8 dp, the hairline stroke and 5 dp
         * of padding; fm is left untouched, so the line height comes from the text itself.
         */
        @Override
        public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
            ensureMetrics(paint);
            float leading = cachedSparkleW + 2.8f * density;
            float trailing = 4.8f * density;
            float hairlineReserve = Math.max(1f, 0.8f * density);
            float rightPad = 5f * density;
            return Math.round(leading + cachedLabelW + trailing + hairlineReserve + rightPad);
        }

        @Override
        public void draw(Canvas canvas, CharSequence text, int start, int end,
                         float x, int top, int y, int bottom, Paint paint) {
            ensureMetrics(paint);
            if (alphaScale <= 0.01f) {
                return;
            }
            // For example, an ascent of 40 gives halfH = 14.4, so the badge is centered 14.4 px
            // above the baseline.
            float ascent = -paint.ascent();
            float halfH = ascent * 0.72f * 0.5f;
            float centerY = y - halfH;

            // 常驻左端 sparkle。
            shaderMatrix.reset();
            shaderMatrix.setTranslate(x, centerY);
            sparkleShader.setLocalMatrix(shaderMatrix);
            NebulaSummaryVisuals.drawSingleSparkle(canvas, x, centerY, cachedSparkleR,
                    darkSurface, xiaoAiStyle, alphaScale, sparkleBloom, sparkleShader,
                    fillPaint, sparklePath);

            float labelX = x + cachedSparkleW + 2.8f * density;
            // Places the label's baseline so its glyphs are vertically centered on centerY.
            float baseline = centerY - (labelPaint.ascent() + labelPaint.descent()) * 0.5f;
            // 常驻文字：水平渐变。
            shaderMatrix.reset();
            shaderMatrix.setTranslate(labelX, 0f);
            labelShader.setLocalMatrix(shaderMatrix);
            labelPaint.setShader(labelShader);
            labelPaint.setAlpha(NebulaSummaryVisuals.clamp255(Math.round(alphaScale * 255f)));
            canvas.drawText(LABEL, labelX, baseline, labelPaint);
            labelPaint.setShader(null);

            // 扫光：随 glintProgress 从徽标左侧水平扫过。
            if (glintProgress >= 0f && glintIntensity > 0.01f) {
                float waveWidth = Math.max(density * 24f, cachedLabelW * 0.65f);
                float glintStart = x - waveWidth;
                float range = cachedSparkleW + 2.8f * density + cachedLabelW + waveWidth * 2f;
                float tx = glintStart + range * glintProgress;
                shaderMatrix.reset();
                shaderMatrix.setTranslate(tx, 0f);
                glintShader.setLocalMatrix(shaderMatrix);
                glintLabelPaint.setShader(glintShader);
                glintLabelPaint.setAlpha(NebulaSummaryVisuals.clamp255(
                        Math.round(glintIntensity * 255f * alphaScale)));
                canvas.drawText(LABEL, labelX, baseline, glintLabelPaint);
                glintLabelPaint.setShader(null);
            }

            // 字尾极细光缝。
            float sheen = Math.max(1f, 0.8f * density);
            float tailX = labelX + cachedLabelW + 4.8f * density + sheen * 0.5f;
            // The hairline shader is rebuilt only when the half height changes by more than 0.5
            // px.
            if (hairlineShader == null || Math.abs(cachedHairlineHalfH - halfH) > 0.5f) {
                cachedHairlineHalfH = halfH;
                hairlineShader = NebulaSummaryVisuals.createHairlineGradient(
                        -halfH, halfH, darkSurface, xiaoAiStyle);
            }
            shaderMatrix.reset();
            shaderMatrix.setTranslate(0f, centerY);
            hairlineShader.setLocalMatrix(shaderMatrix);
            hairlinePaint.setShader(hairlineShader);
            // Bloom brightens the hairline above its resting 0.86, capped at 1; for example, bloom
            // 0.56 reaches exactly 1.0.
            float lineAlpha = Math.min(1f, (0.86f + sparkleBloom * 0.25f) * alphaScale);
            hairlinePaint.setAlpha(NebulaSummaryVisuals.clamp255(Math.round(lineAlpha * 255f)));
            canvas.drawLine(tailX, centerY - halfH, tailX, centerY + halfH, hairlinePaint);
            hairlinePaint.setShader(null);
        }
    }
}
