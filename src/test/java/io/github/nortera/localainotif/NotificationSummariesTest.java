package io.github.nortera.localainotif;

import static io.github.nortera.localainotif.SystemServerStart.PRIORITY;
import static io.github.nortera.localainotif.SystemServerStart.SUMMARY;
import static io.github.nortera.localainotif.SystemServerStart.settings;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;

import io.github.nortera.localainotif.SystemServerStart.SystemServer;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

/** NotificationSummaries in system_server, started by ModuleMain on the service stand-in. */
@RunWith(RobolectricTestRunner.class)
public class NotificationSummariesTest {
    @Test
    public void groupOfThreeGetsASummaryKeepingTheCode() throws Throwable {
        SystemServer server = new SystemServer(settings());
        String app = "com.example.parcels";
        server.post(app, "parcels", false, "快递已发出", "您的包裹已从杭州发出，预计明天送达");
        server.post(app, "parcels", false, "快递已到驿站", "您的快递已到东门驿站，取件码 12-3-4567，请在18点前取件");
        server.post(app, "parcels", false, "快递派送中", "快递员正在派送您的包裹，请保持电话畅通");
        String summary = server.post(app, "parcels", true, "快递", "3 条新通知");
        server.runUntil(summary, extras -> extras.containsKey(SUMMARY));
        String text = server.received(summary).extras.getString(SUMMARY);
        assertTrue(text, text.contains("取件码 12-3-4567"));
    }

    @Test
    public void nothingIsSentBeforeWaitSecondsHavePassed() throws Throwable {
        SystemServer server = new SystemServer(settings("wait_seconds", 30));
        String bank = server.post("com.example.bank", null, false, "信用卡动账提醒",
                "您尾号8871的信用卡消费人民币1288.00元");
        server.runFor(Duration.ofSeconds(10));
        ShadowAlarmManager alarms = shadowOf(server.context.getSystemService(AlarmManager.class));
        for (int i = 0; i < 100 && alarms.peekNextScheduledAlarm() == null; i++) Thread.sleep(50);
        assertNotNull(alarms.peekNextScheduledAlarm());
        assertFalse(server.received(bank).extras.getBoolean(PRIORITY));
        server.runUntil(bank, extras -> extras.getBoolean(PRIORITY));
    }
}
