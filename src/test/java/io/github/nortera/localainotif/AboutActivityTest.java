/*
 * Drives the about page under Robolectric through the Ui helpers. Each test builds the activity
 * and waits for the module status row to show its checking text. It then taps rows and checks
 * config, toasts, the clipboard, package manager state, started intents and queued downloads. The
 * status test feeds the page its signals in turn: no answer to the ping broadcast, the module
 * loaded into this app, and a report call from uid 1000. The update test serves release metadata
 * and an APK from temporary folders through ModelServer and rewrites release.json before each
 * check.
 */
package io.github.nortera.localainotif;

import static io.github.nortera.localainotif.Ui.config;
import static io.github.nortera.localainotif.Ui.tap;
import static io.github.nortera.localainotif.Ui.toggle;
import static io.github.nortera.localainotif.Ui.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

import standin.ModelServer;

@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {
    /**
     * Expected prefix of the links the page opens, compared with the data of started intents.
     */
    private static final String REPO = "https://github.com/ExampleDev/LocalAiNotif-For-HyperOS";
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private ActivityController<AboutActivity> controller;
    private AboutActivity activity;
    private View root;

    @Before
    public void start() throws Exception {
        // setup brings the activity to resumed and the focus change is delivered on top; the test
        // then waits until the status row shows the checking text before any test body runs.
        controller = Robolectric.buildActivity(AboutActivity.class).setup().windowFocusChanged(true);
        activity = controller.get();
        root = activity.getWindow().getDecorView();
        waitFor(() -> "检测中".equals(status()));
    }

    private String status() {
        return Ui.value(Ui.find(root, "LSPosed 模块状态"));
    }

    /** Lets the 750 ms probe run out, then waits for the row to show the expected state. */
    private void probeEndsWith(String expected) throws Exception {
        // Advances the main looper by 800 ms, 50 ms past the probe, so its timeout has fired
        // before the row is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
        waitFor(() -> expected.equals(status()));
    }

    @Test
    public void moduleStatusFollowsWhatIsReported() throws Exception {
        // Setup already sent at least one ping. With nothing answering, the row must end in its
        // not-active text.
        assertTrue(pings() > 0);
        probeEndsWith("未激活");

        // The framework loads the module into this app.
        ModuleStart.load(BuildConfig.APPLICATION_ID);
        // The field ModuleMain set is cleared in finally, so the later steps start again from the
        // module not being loaded here.
        Field selfHooked = ModuleMain.findField(ModuleStatus.class, "selfHooked");
        try {
            // Tapping the row restarts the probe. With the module in this app but no answer from
            // system_server, it ends asking for a soft reboot and shows the framework summary that
            // ModuleMain wrote.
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
        // Uid 1000 makes the report appear to come from the system; the reset afterwards keeps
        // that caller identity from carrying into later calls.
        ShadowBinder.setCallingUid(1000);
        Ui.call("report_hook_active", report);
        ShadowBinder.reset();
        waitFor(() -> "已激活".equals(status()));
    }

    @Test
    public void probeCutShortByLeavingIsSentAgainOnReturn() throws Exception {
        // Leaving the page and idling past the probe window cuts the probe short; on return,
        // exactly one more ping must be sent.
        controller.pause().stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
        long pings = pings();
        controller.restart().start().resume();
        waitFor(() -> pings() == pings + 1);
        probeEndsWith("未激活");
    }

    private long pings() {
        // Counts only broadcasts with the ping action addressed to the android package.
        return shadowOf(activity.getApplication()).getBroadcastIntents().stream().filter(i ->
                "io.github.nortera.localainotif.PING_SYSTEM_HOOK".equals(i.getAction())
                        && "android".equals(i.getPackage())).count();
    }

    @Test
    public void entrySwitchSavesAndRollsBackWhenRefused() throws Exception {
        // The first tap turns the switch on and saves it; waiting until the row is clickable again
        // means the save round trip has finished.
        View entry = tap(root, "在系统设置中显示入口");
        waitFor(entry::isClickable);
        assertTrue(config().getBoolean("show_in_system_settings"));
        assertTrue(toggle(entry).isChecked());

        // When the save is refused, the switch and the stored value both stay on, and a toast
        // reports the failure.
        Ui.tapRefused(root, "在系统设置中显示入口");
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
        // Cancelling the confirmation leaves the switch off and the alias not disabled.
        tap(Ui.dialog(), "取消");
        assertFalse(toggle(row).isChecked());
        assertTrue(pm.getComponentEnabledSetting(alias) != PackageManager.COMPONENT_ENABLED_STATE_DISABLED);

        tap(root, "隐藏桌面图标");
        tap(Ui.dialog(), "确认隐藏");
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(alias));
        assertTrue(toggle(row).isChecked());

        // Turning the switch back off needs no dialog and sets the alias explicitly enabled, not
        // back to its default state.
        tap(root, "隐藏桌面图标");
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getComponentEnabledSetting(alias));
        assertFalse(toggle(row).isChecked());
    }

    @Test
    public void infoRowsOpenLinksAndCopy() throws Exception {
        tap(root, "开源协议");
        tap(Ui.dialog(), "在 GitHub 查看全文");
        assertEquals(REPO + "/blob/main/LICENSE", nextUrl());
        tap(root, "GitHub 仓库");
        assertEquals(REPO, nextUrl());

        tap(root, "复制诊断信息");
        ClipboardManager clipboard = activity.getSystemService(ClipboardManager.class);
        // Only the header line and the version line are checked, so the remaining diagnostic lines
        // are not constrained.
        assertTrue(clipboard.getPrimaryClip().getItemAt(0).getText().toString()
                .startsWith("LocalAiNotif 诊断信息\n版本: v2.1.2 (26)"));

    }

    @Test
    public void updateCheckReportsANewerReleaseAndHandsItsDownloadOver() throws Exception {
        Path releases = tmp.newFolder("releases").toPath();
        Path repo = releases.resolve("example-dev/LocalAiNotif-For-HyperOS");
        Files.createDirectories(repo.resolve("v2.2.0"));
        // A 4096-byte file gives the newer tag an APK asset to serve.
        Files.write(repo.resolve("v2.2.0/LocalAiNotif-v2.2.0.apk"), new byte[4096]);
        ModelServer server = ModelServer.start(tmp.newFolder("models").toPath(), releases);
        try {
            // Three cases in order. The current tag means no update. A prerelease of a newer tag
            // is shown as a failed check. The same tag as a full release is offered for download.
            check(repo, "v2.1.2", false, "当前版本 v2.1.2 无需更新。");
            check(repo, "v2.2.0", true, "检查失败，点按重试。");
            check(repo, "v2.2.0", false, "发现新版本 v2.2.0");
            tap(Ui.dialog(), "下载更新");
            waitFor(() -> Ui.find(root, "已开始下载 v2.2.0，可在系统「下载」中查看。") != null);
            // The queued title is the asset name, and its URI is built from the repository path,
            // the tag and the asset name rather than from the local server address.
            try (Cursor queued = activity.getSystemService(DownloadManager.class).query(new DownloadManager.Query())) {
                assertTrue(queued.moveToFirst());
                assertEquals("LocalAiNotif-v2.2.0.apk", queued.getString(queued.getColumnIndexOrThrow(DownloadManager.COLUMN_TITLE)));
                assertEquals("https://github.com/example-dev/LocalAiNotif-For-HyperOS/releases/download/v2.2.0/LocalAiNotif-v2.2.0.apk",
                        queued.getString(queued.getColumnIndexOrThrow(DownloadManager.COLUMN_URI)));
            }
            // The same APK is not queued twice.
            check(repo, "v2.2.0", false, "发现新版本 v2.2.0");
            // Confirming again for the same APK finds it already queued and shows the in-progress
            // text instead of queuing it a second time.
            tap(Ui.dialog(), "下载更新");
            waitFor(() -> Ui.find(root, "正在下载 v2.2.0，可在系统「下载」中查看。") != null);
        } finally {
            server.stop();
        }
    }

    /** Publishes this latest release on the stand-in, then checks from the page. */
    private void check(Path repo, String tag, boolean prerelease, String status) throws Exception {
        // Rewritten before each tap so the next check reads this tag and prerelease flag; draft is
        // always false.
        Files.writeString(repo.resolve("release.json"),
                "{\"tag_name\":\"" + tag + "\",\"draft\":false,\"prerelease\":" + prerelease + "}");
        tap(root, "检查更新");
        waitFor(() -> Ui.find(root, status) != null);
    }

    private String nextUrl() {
        // Takes the next started activity, so each call consumes one link intent in the order the
        // links were opened.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        return intent.getDataString();
    }
}
