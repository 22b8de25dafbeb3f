/*
 * Runs NotificationSummaries, its priority groups and Reduce Interruptions on the SystemServer
 * harness from SystemServerStart. Each test builds a server from a settings() Bundle, posts
 * notifications for an app, and then drives the server with runUntil or runFor until the reposted
 * extras or the override group keys reach the expected state. The assertions then read the
 * received or last-posted notification, the active set, or the interception result.
 */
package io.github.nortera.localainotif;

import static io.github.nortera.localainotif.SystemServerStart.PRIORITY;
import static io.github.nortera.localainotif.SystemServerStart.SUMMARY;
import static io.github.nortera.localainotif.SystemServerStart.settings;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.service.notification.StatusBarNotification;

import io.github.nortera.localainotif.SystemServerStart.SystemServer;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * NotificationSummaries in system_server, with its priority groups and Reduce Interruptions,
 * started by ModuleMain on the service stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationSummariesTest {
    @Test
    public void groupOfThreeGetsASummaryKeepingTheCode() throws Throwable {
        // Three parcel notices go into one group, and only the second holds the pickup code
        // 12-3-4567. The test passes only if the generated summary keeps that code word for word.
        SystemServer server = new SystemServer(settings());
        String app = "com.example.parcels";
        server.post(app, "parcels", false, "快递已发出", "您的包裹已从杭州发出，预计明天送达");
        server.post(app, "parcels", false, "快递已到驿站", "您的快递已到东门驿站，取件码 12-3-4567，请在18点前取件");
        server.post(app, "parcels", false, "快递派送中", "快递员正在派送您的包裹，请保持电话畅通");
        // The post flagged true is the entry whose extras later carry SUMMARY, so its key is the
        // one to wait on.
        String summary = server.post(app, "parcels", true, "快递", "3 条新通知");
        server.runUntil(summary, extras -> extras.containsKey(SUMMARY));
        String text = server.received(summary).extras.getString(SUMMARY);
        assertTrue(text, text.contains("取件码 12-3-4567"));
    }

    @Test
    public void nothingIsSentBeforeWaitSecondsHavePassed() throws Throwable {
        // With wait_seconds at 30, a notice seen 10 seconds ago must still be waiting: it is not
        // yet marked PRIORITY, and an alarm is pending for the rest of the wait.
        SystemServer server = new SystemServer(settings("wait_seconds", 30));
        String bank = server.post("com.example.bank", null, false, "信用卡动账提醒",
                "您尾号8871的信用卡消费人民币1288.00元");
        server.runFor(Duration.ofSeconds(10));
        ShadowAlarmManager alarms = shadowOf(server.context.getSystemService(AlarmManager.class));
        // The alarm may be set after runFor returns, so the loop polls for up to 100 × 50 ms,
        // which is 5 s of real time, before the assertion.
        for (int i = 0; i < 100 && alarms.peekNextScheduledAlarm() == null; i++) Thread.sleep(50);
        assertNotNull(alarms.peekNextScheduledAlarm());
        assertFalse(server.received(bank).extras.getBoolean(PRIORITY));
        // Passes only once the remaining wait has elapsed and the notice is finally marked
        // PRIORITY.
        server.runUntil(bank, extras -> extras.getBoolean(PRIORITY));
    }

    @Test
    public void twoMarkedNotificationsShareASummaryUntilOneIsRemoved() throws Throwable {
        SystemServer server = new SystemServer(settings());
        String app = "com.example.card";
        // This is the override group key PriorityNotification derives from 0 and the app. Both
        // debit notices are expected to end up under it.
        String priorityKey = PriorityNotification.groupKey(0, app);
        String lunch = server.post(app, null, false, "借记卡消费", "您尾号2231的借记卡消费人民币36.50元");
        String fuel = server.post(app, null, false, "借记卡消费", "您尾号2231的借记卡消费人民币218.00元");
        // The shared summary is the notification with id 1279348227. The wait also requires both
        // notices to carry priorityKey, so the check does not pass on a half-built group.
        server.runUntil(() -> server.lastPosted(sbn -> sbn.getId() == 1279348227) != null
                && priorityKey.equals(server.lastPosted(lunch).getOverrideGroupKey())
                && priorityKey.equals(server.lastPosted(fuel).getOverrideGroupKey()));
        StatusBarNotification summary = server.lastPosted(sbn -> sbn.getId() == 1279348227);
        assertEquals(priorityKey, summary.getOverrideGroupKey());

        // Removing one notice leaves the other alone: its override group is cleared, and the
        // shared summary must no longer be active.
        server.remove(lunch);
        server.runUntil(() -> server.lastPosted(fuel).getOverrideGroupKey() == null);
        assertFalse(server.active(summary.getKey()));
    }

    @Test
    public void reduceInterruptionsLetsOnlyTheCodeBreakThrough() throws Throwable {
        SystemServer server = new SystemServer(settings());
        // Turning the switch on goes through the provider. system_server then has to report zen
        // mode 1 and an active reduce state before anything is posted.
        Ui.call("set_config", settings("reduce_interruptions_enabled", true));
        server.runUntil(() -> server.zenMode() == 1 && Boolean.TRUE.equals(server.reduceActive()));
        String chat = server.post("com.example.chat", null, false, "小王", "晚上一起吃饭吗？");
        String code = server.post("com.example.sms", null, false, "短信", "您的验证码为 482913，5分钟内有效。");
        // Only the verification-code SMS should get EXTRA_ALERT_SEQ and get through. The chat
        // message, posted first, stays intercepted.
        server.runUntil(code, extras -> extras.containsKey(ReduceInterruptions.EXTRA_ALERT_SEQ));
        assertFalse(server.intercepted(code));
        assertTrue(server.intercepted(chat));
    }
}
