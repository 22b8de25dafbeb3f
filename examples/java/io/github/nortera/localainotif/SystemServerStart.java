package io.github.nortera.localainotif;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.UserHandle;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import standin.SystemServerClassLoader;
import standin.XposedFramework;

/**
 * Does system_server's part, and no more: boots the notification service stand-in with the module
 * loaded into it (ModuleStart), posts and removes notifications the way the service does, lets the
 * alarms and loopers that the module sets run, and prints what the listeners received. The screen
 * is off, so each posting counts as seen; the model is a folder in the catalogue's place.
 * Run: mvn test -Dtest=SystemServerStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class SystemServerStart {
    static final String SUMMARY = "localai.group_summary";
    static final String RECAP = "localai.notification_recap";
    static final String PRIORITY = "localai.priority";
    static final String VERSION = "localai.group_fingerprint";

    /** The notification service stand-in, booted with the module loaded into it. */
    static final class SystemServer {
        final Context context = RuntimeEnvironment.getApplication();
        final XposedFramework framework;
        private final Object service;
        private final Object lock;
        private final Map<String, Object> byKey;
        private final List<StatusBarNotification> received;
        private final Constructor<?> newRecord;
        private final Method post;
        private final Method cancel;
        private int nextId;

        /**
         * Makes the model folder in the catalogue's place, saves settings as the app's screens do,
         * then boots until the module has read them.
         */
        @SuppressWarnings("unchecked")
        SystemServer(Bundle settings) throws Throwable {
            Ui.useModel("qwen3.5-0.8b-mnn", true);
            Ui.call("set_config", settings);
            shadowOf(context.getSystemService(PowerManager.class)).setIsInteractive(false);
            ShadowAlarmManager.setAutoSchedule(true);

            ClassLoader host = new SystemServerClassLoader(SystemServerStart.class.getClassLoader());
            framework = ModuleStart.load("system", host);
            Class<?> serviceClass = host.loadClass(
                    "com.android.server.notification.NotificationManagerService");
            Class<?> recordClass = host.loadClass(
                    "com.android.server.notification.NotificationRecord");
            service = serviceClass.getConstructor(Context.class, XposedFramework.class)
                    .newInstance(context, framework);
            lock = field("mNotificationLock");
            byKey = (Map<String, Object>) field("mNotificationsByKey");
            Object listeners = field("mListeners");
            received = (List<StatusBarNotification>) listeners.getClass().getField("posted").get(listeners);
            newRecord = recordClass.getConstructor(StatusBarNotification.class);
            post = serviceClass.getMethod("post", recordClass);
            cancel = serviceClass.getMethod("cancel", String.class, int.class);
            Method onBootPhase = serviceClass.getMethod("onBootPhase", int.class);
            for (int phase : new int[]{500, 520, 550, 600, 1000}) {
                framework.call(onBootPhase, service, phase);
            }
            // The module has read its settings once it tells the app the Reduce Interruptions state.
            runUntil(() -> reduceActive() != null);
        }

        private Object field(String name) throws ReflectiveOperationException {
            return ModuleMain.findField(service.getClass(), name).get(service);
        }

        /** Posts through the service, as an app's notification reaches it. */
        String post(String pkg, String group, boolean groupSummary, String title, String text)
                throws Throwable {
            Notification.Builder builder = new Notification.Builder(context, "default")
                    .setSmallIcon(android.R.drawable.sym_def_app_icon)
                    .setContentTitle(title).setContentText(text);
            if (group != null) builder.setGroup(group).setGroupSummary(groupSummary);
            StatusBarNotification sbn = new StatusBarNotification(pkg, pkg, ++nextId, null, 10100,
                    0, builder.build(), UserHandle.of(0), null, System.currentTimeMillis());
            post.invoke(service, newRecord.newInstance(sbn));
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            return sbn.getKey();
        }

        /** Cancels through the service, as on a user's dismissal. */
        void remove(String key) throws Throwable {
            cancel.invoke(service, key, NotificationListenerService.REASON_CANCEL);
        }

        /** The last copy of a notification that matches, as the listeners received it. */
        StatusBarNotification lastPosted(Predicate<StatusBarNotification> which) {
            synchronized (lock) {
                for (int i = received.size() - 1; i >= 0; i--) {
                    if (which.test(received.get(i))) return received.get(i);
                }
                return null;
            }
        }

        StatusBarNotification lastPosted(String key) {
            return lastPosted(sbn -> sbn.getKey().equals(key));
        }

        Notification received(String key) {
            StatusBarNotification last = lastPosted(key);
            return last == null ? null : last.getNotification();
        }

        /** Whether the service still holds that notification. */
        boolean active(String key) {
            synchronized (lock) {
                return byKey.containsKey(key);
            }
        }

        /** Whether Zen holds that active notification back. */
        boolean intercepted(String key) throws ReflectiveOperationException {
            synchronized (lock) {
                Object record = byKey.get(key);
                return (boolean) record.getClass().getMethod("isIntercepted").invoke(record);
            }
        }

        int zenMode() throws ReflectiveOperationException {
            Object zen = field("mZenModeHelper");
            return (int) zen.getClass().getMethod("getZenMode").invoke(zen);
        }

        /** What the last Reduce Interruptions state the app was sent says, or null before any. */
        Boolean reduceActive() {
            List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
            for (int i = sent.size() - 1; i >= 0; i--) {
                Intent state = sent.get(i);
                if (ReduceInterruptions.ACTION_STATE_CHANGED.equals(state.getAction())
                        && context.getPackageName().equals(state.getPackage())) {
                    return state.getBooleanExtra(ReduceInterruptions.EXTRA_ACTIVE, false);
                }
            }
            return null;
        }

        void runUntil(String key, Predicate<Bundle> done) throws Exception {
            runUntil(() -> {
                Notification last = received(key);
                return last != null && done.test(last.extras);
            });
        }

        /** Lets the module's loopers, executors and alarms run, 100 ms at a time, until done holds. */
        void runUntil(Callable<Boolean> done) throws Exception {
            for (int step = 0; step < 1000; step++) {
                if (done.call()) return;
                ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
                Thread.sleep(10);
            }
            throw new AssertionError("The listeners never received the expected update");
        }

        void runFor(Duration time) throws InterruptedException {
            ShadowLooper.idleMainLooper(time.toMillis(), TimeUnit.MILLISECONDS);
            Thread.sleep(200);
        }
    }

    static Bundle settings(Object... keysAndValues) {
        Bundle settings = new Bundle();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            if (keysAndValues[i + 1] instanceof Boolean on) settings.putBoolean((String) keysAndValues[i], on);
            else settings.putInt((String) keysAndValues[i], (Integer) keysAndValues[i + 1]);
        }
        return settings;
    }

    private static void print(String what, Notification notification) {
        Bundle extras = notification.extras;
        System.out.println(what + ": " + extras.getCharSequence(Notification.EXTRA_TITLE)
                + (extras.containsKey(SUMMARY) ? "\n  group summary: " + extras.getString(SUMMARY) : "")
                + (extras.containsKey(RECAP) ? "\n  recap: " + extras.getString(RECAP) : "")
                + (extras.getBoolean(PRIORITY) ? "\n  priority: marked" : ""));
    }

    @Test
    public void start() throws Throwable {
        SystemServer server = new SystemServer(settings("notification_recap", true));
        System.out.println("hooked: " + server.framework.hooked());
        String parcels = "com.example.parcels";
        List<String> group = new ArrayList<>();
        group.add(server.post(parcels, "parcels", false, "快递已发出",
                "您的包裹已从杭州发出，预计明天送达"));
        group.add(server.post(parcels, "parcels", false, "快递派送中",
                "快递员正在派送您的包裹，请保持电话畅通"));
        group.add(server.post(parcels, "parcels", false, "快递已到驿站",
                "您的快递已到东门驿站，取件码 12-3-4567，请在18点前取件"));
        String summary = server.post(parcels, "parcels", true, "快递", "3 条新通知");
        String bank = server.post("com.example.bank", null, false, "信用卡动账提醒",
                "您尾号8871的信用卡消费人民币1288.00元，当前可用额度23500.00元");
        String flight = server.post("com.example.travel", null, false, "航班变更",
                "您预订的明天上午航班改为下午三点起飞，登机口改为B12，"
                        + "请您提前两小时到达机场办理乘机手续，托运行李请在起飞前四十五分钟办理完毕，"
                        + "如需改签或退票请在起飞前联系客服，改签不收手续费，确认码 AB1234。");

        server.runUntil(summary, extras -> extras.containsKey(SUMMARY));
        print("group of " + group.size(), server.received(summary));
        server.runUntil(flight, extras -> extras.containsKey(RECAP));
        print("long notification", server.received(flight));
        server.runUntil(bank, extras -> extras.getBoolean(PRIORITY));
        print("bank debit", server.received(bank));

        String before = server.received(summary).extras.getString(VERSION);
        server.remove(group.get(2));
        server.runUntil(summary, extras -> extras.containsKey(SUMMARY)
                && !before.equals(extras.getString(VERSION)));
        print("after removing one of the group", server.received(summary));

        String card = "com.example.card";
        String priorityKey = PriorityNotification.groupKey(0, card);
        String lunch = server.post(card, null, false, "借记卡消费", "您尾号2231的借记卡消费人民币36.50元");
        String fuel = server.post(card, null, false, "借记卡消费", "您尾号2231的借记卡消费人民币218.00元");
        Predicate<StatusBarNotification> prioritySummary = sbn -> sbn.getPackageName().equals(card)
                && (sbn.getNotification().flags & Notification.FLAG_GROUP_SUMMARY) != 0;
        server.runUntil(() -> server.lastPosted(prioritySummary) != null
                && priorityKey.equals(server.lastPosted(lunch).getOverrideGroupKey())
                && priorityKey.equals(server.lastPosted(fuel).getOverrideGroupKey()));
        StatusBarNotification cardSummary = server.lastPosted(prioritySummary);
        System.out.println("two marked debits of one app\n  priority summary: id " + cardSummary.getId()
                + ", group " + cardSummary.getOverrideGroupKey()
                + "\n  both debits grouped under it: " + priorityKey.equals(server.lastPosted(fuel).getOverrideGroupKey()));
        server.remove(lunch);
        server.runUntil(() -> !server.active(cardSummary.getKey())
                && server.lastPosted(fuel).getOverrideGroupKey() == null);
        System.out.println("after removing one debit\n  priority summary cleared, the other's own group back: "
                + server.lastPosted(fuel).getGroupKey());

        Ui.call("set_config", settings("reduce_interruptions_enabled", true));
        server.runUntil(() -> server.zenMode() == 1 && Boolean.TRUE.equals(server.reduceActive()));
        System.out.println("减少打扰 on: Zen mode " + server.zenMode() + ", app told active=" + server.reduceActive());
        String chat = server.post("com.example.chat", null, false, "小王", "晚上一起吃饭吗？");
        String code = server.post("com.example.sms", null, false, "短信", "您的验证码为 482913，5分钟内有效。");
        server.runUntil(code, extras -> extras.containsKey(ReduceInterruptions.EXTRA_ALERT_SEQ));
        System.out.println("  chat intercepted: " + server.intercepted(chat)
                + "\n  verification code intercepted: " + server.intercepted(code) + ", re-posted with alert seq "
                + server.received(code).extras.getLong(ReduceInterruptions.EXTRA_ALERT_SEQ));
        Ui.call("set_config", settings("reduce_interruptions_enabled", false));
        server.runUntil(() -> server.zenMode() == 0 && Boolean.FALSE.equals(server.reduceActive()));
        System.out.println("减少打扰 off: Zen mode " + server.zenMode() + ", app told active=" + server.reduceActive());
    }
}
