package io.github.nortera.localainotif;

import static io.github.nortera.localainotif.Ui.config;
import static io.github.nortera.localainotif.Ui.tap;
import static io.github.nortera.localainotif.Ui.toggle;
import static io.github.nortera.localainotif.Ui.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {
    private static final String REPO = "https://github.com/ExampleDev/LocalAiNotif-For-HyperOS";
    private AboutActivity activity;
    private View root;

    @Before
    public void start() throws Exception {
        activity = Robolectric.buildActivity(AboutActivity.class).setup().get();
        root = activity.getWindow().getDecorView();
        waitFor(() -> "检测中".equals(status()));
    }

    private String status() {
        return Ui.value(Ui.find(root, "LSPosed 模块状态"));
    }

    /** Lets the 750 ms probe run out, then waits for the row to show the expected state. */
    private void probeEndsWith(String expected) throws Exception {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
        waitFor(() -> expected.equals(status()));
    }

    @Test
    public void moduleStatusFollowsWhatIsReported() throws Exception {
        assertTrue(shadowOf(activity.getApplication()).getBroadcastIntents().stream().anyMatch(i ->
                "io.github.nortera.localainotif.PING_SYSTEM_HOOK".equals(i.getAction())
                        && "android".equals(i.getPackage())));
        probeEndsWith("未激活");

        // The framework loads the module into this app.
        ModuleStart.load(BuildConfig.APPLICATION_ID);
        Field selfHooked = ModuleMain.findField(ModuleStatus.class, "selfHooked");
        try {
            tap(root, "LSPosed 模块状态");
            waitFor(() -> "检测中".equals(status()));
            probeEndsWith("需软重启");
            assertTrue(Ui.find(root, "XposedStandIn 1.0 (API 101) 已注入本应用，但系统服务尚未加载，请软重启设备。") != null);
        } finally {
            selfHooked.set(null, false);
        }

        // system_server answers the ping with its version.
        tap(root, "LSPosed 模块状态");
        Bundle report = new Bundle();
        report.putInt("system_hook_version_code", 26);
        report.putString("system_hook_framework", "LSPosed");
        ShadowBinder.setCallingUid(1000);
        Ui.call("report_hook_active", report);
        ShadowBinder.reset();
        waitFor(() -> "已激活".equals(status()));
    }

    @Test
    public void entrySwitchSavesAndRollsBackWhenRefused() throws Exception {
        View entry = tap(root, "在系统设置中显示入口");
        waitFor(entry::isClickable);
        assertTrue(config().getBoolean("show_in_system_settings"));
        assertTrue(toggle(entry).isChecked());

        ShadowBinder.setCallingUid(12345);
        tap(root, "在系统设置中显示入口");
        waitFor(entry::isClickable);
        ShadowBinder.reset();
        assertTrue(toggle(entry).isChecked());
        assertTrue(config().getBoolean("show_in_system_settings"));
        assertEquals("无法保存入口设置", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void launcherIconHidesOnlyAfterConfirming() {
        ComponentName alias = new ComponentName(activity,
                "io.github.nortera.localainotif.MainActivityLauncher");
        PackageManager pm = activity.getPackageManager();
        View row = tap(root, "隐藏桌面图标");
        tap(Ui.dialog(), "取消");
        assertFalse(toggle(row).isChecked());
        assertTrue(pm.getComponentEnabledSetting(alias) != PackageManager.COMPONENT_ENABLED_STATE_DISABLED);

        tap(root, "隐藏桌面图标");
        tap(Ui.dialog(), "确认隐藏");
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(alias));
        assertTrue(toggle(row).isChecked());

        tap(root, "隐藏桌面图标");
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getComponentEnabledSetting(alias));
        assertFalse(toggle(row).isChecked());
    }

    @Test
    public void infoRowsOpenLinksCopyAndCheckForUpdates() throws Exception {
        tap(root, "开源协议");
        tap(Ui.dialog(), "在 GitHub 查看全文");
        assertEquals(REPO + "/blob/main/LICENSE", nextUrl());
        tap(root, "GitHub 仓库");
        assertEquals(REPO, nextUrl());

        tap(root, "复制诊断信息");
        ClipboardManager clipboard = activity.getSystemService(ClipboardManager.class);
        assertTrue(clipboard.getPrimaryClip().getItemAt(0).getText().toString()
                .startsWith("LocalAiNotif 诊断信息\n版本: v2.1.2 (26)"));

        // No release server is reachable: the request goes to a closed local port.
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(port));
        try {
            tap(root, "检查更新");
            waitFor(() -> Ui.find(root, "检查失败，点按重试。") != null);
        } finally {
            System.clearProperty("https.proxyHost");
            System.clearProperty("https.proxyPort");
        }
    }

    private String nextUrl() {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        return intent.getDataString();
    }
}
