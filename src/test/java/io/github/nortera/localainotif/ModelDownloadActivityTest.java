package io.github.nortera.localainotif;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ModelDownloadActivityTest {
    private static final String PRESET = "Qwen3.5-0.8B（推荐）";
    private static File sDocs;
    private Context mContext;
    private ActivityController<ModelDownloadActivity> mController;

    /** Plays the system folder picker's document provider: a tree's id is its path under sDocs. */
    public static class Docs extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] columns, String s, String[] a, String o) {
            File file = new File(sDocs, uri.getPathSegments().get(3));
            MatrixCursor cursor = new MatrixCursor(columns);
            for (File f : uri.getPathSegments().size() > 4 ? file.listFiles() : new File[] {file}) {
                cursor.addRow(new Object[] {sDocs.toPath().relativize(f.toPath()).toString(), f.getName(),
                        f.isDirectory() ? DocumentsContract.Document.MIME_TYPE_DIR : "application/octet-stream",
                        f.length()});
            }
            return cursor;
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Before
    public void setUp() throws Exception {
        // The manager is a process-wide singleton; each test gets one bound to its own app.
        java.lang.reflect.Field instance = ModelDownloadManager.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        mContext = RuntimeEnvironment.getApplication();
        sDocs = Files.createTempDirectory("docs").toFile();
        Robolectric.setupContentProvider(Docs.class, "test.docs");
        // No network: a download fails before any connection, and nothing leaves this machine.
        shadowOf(mContext.getSystemService(ConnectivityManager.class)).setDefaultNetworkActive(false);
    }

    @Test
    public void opensFromMainActivityAndListsCatalogueAndStorage() {
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(main.getWindow().getDecorView(), "端侧模型");
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(ModelDownloadActivity.class.getName(), started.getComponent().getClassName());
        mController = Robolectric.buildActivity(ModelDownloadActivity.class, started).setup();
        View page = mController.get().getWindow().getDecorView();
        waitFor(() -> find(page, "可用 ", false) != null);
        assertNotNull(find(page, PRESET, true));
        assertNotNull(find(page, "Qwen3.5-2B", true));
        assertNotNull(find(page, "未下载 · 约 550 MB，MNN 4 位量化", true));
    }

    @Test
    public void importedModelIsListedAndBrowsable() throws Exception {
        View page = importModel("mymodel", true);
        waitFor(() -> "已导入 mymodel".equals(ShadowToast.getTextOfLatestToast()));
        waitFor(() -> find(page, "导入自 mymodel", false) != null);
        click(page, "mymodel");
        click(sheet(), "浏览文件");
        waitFor(() -> find(sheet(), "llm.mnn", true) != null);
        assertNotNull(find(sheet(), "config.json", true));
        assertEquals(null, find(sheet(), ".import-source", true));
    }

    @Test
    public void folderWithoutConfigIsRefused() throws Exception {
        View page = importModel("noconfig", false);
        waitFor(() -> "导入失败：请选择包含 config.json 的模型目录".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(null, find(page, "noconfig", true));
    }

    @Test
    public void importedModelIsEnabledThenDeleted() throws Exception {
        View page = importModel("mymodel", true);
        waitFor(() -> find(page, "导入自 mymodel", false) != null);
        click(page, "mymodel");
        click(sheet(), "启用");
        waitFor(() -> "已启用 mymodel".equals(ShadowToast.getTextOfLatestToast()));
        Bundle config = InferenceProviderTest.call("get_config", null);
        assertTrue(config.getString("model_path").endsWith("/models/.local/mymodel"));
        assertTrue(config.getBoolean("model_ready"));
        waitFor(() -> find(page, "使用中", true) != null);

        click(page, "mymodel");
        click(sheet(), "删除");
        click(sheet(), "删除");
        waitFor(() -> "已删除 mymodel".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(new File(mContext.getFilesDir(), "models/.local/mymodel").exists());
        assertFalse(InferenceProviderTest.call("get_config", null).getBoolean("model_ready"));
        waitFor(() -> find(page, "mymodel", true) == null);
    }

    @Test
    public void sourceAndWifiOnlyAreSavedAndWifiOnlyHoldsBackADownload() {
        View page = open();
        click(page, "下载源");
        click(sheet(), "HF-Mirror");
        waitFor(() -> "hf_mirror".equals(InferenceProviderTest.call("get_config", null).getString("download_source")));
        waitFor(() -> find(page, "HF-Mirror", true) != null);

        // Without Wi-Fi the default Wi-Fi-only rule refuses to start.
        click(page, PRESET);
        assertNotNull(find(sheet(), "量化：MNN INT4", false));
        click(sheet(), "下载");
        assertEquals("已开启仅 Wi-Fi 下载，请连接 Wi-Fi 后重试", ShadowToast.getTextOfLatestToast());
        assertEquals(ModelDownloadManager.State.IDLE, manager().getSnapshot("qwen3.5-0.8b").state);

        click(page, "仅 Wi-Fi 下载");
        waitFor(() -> !InferenceProviderTest.call("get_config", null).getBoolean("wifi_only_download", true));
    }

    @Test
    public void unreachableDownloadFailsWithItsMessageAndIsRetried() {
        Bundle patch = new Bundle();
        patch.putBoolean("wifi_only_download", false);
        InferenceProviderTest.call("set_config", patch);
        View page = open();
        click(page, PRESET);
        click(sheet(), "下载");
        waitFor(() -> find(page, "下载失败：当前无网络连接，请检查网络后重试", true) != null);
        ModelDownloadManager.Snapshot failed = manager().getSnapshot("qwen3.5-0.8b");

        // The failure notification leads back to this page.
        NotificationManager notifications = mContext.getSystemService(NotificationManager.class);
        waitFor(() -> !shadowOf(notifications).getAllNotifications().isEmpty());
        Intent back = shadowOf(shadowOf(notifications).getAllNotifications().get(0).contentIntent).getSavedIntent();
        assertEquals(ModelDownloadActivity.class.getName(), back.getComponent().getClassName());
        mController.newIntent(back);

        click(page, PRESET);
        click(sheet(), "重试");
        waitFor(() -> manager().getSnapshot("qwen3.5-0.8b") != failed
                && manager().getSnapshot("qwen3.5-0.8b").state == ModelDownloadManager.State.FAILED);
        assertNotSame(failed, manager().getSnapshot("qwen3.5-0.8b"));
    }

    @Test
    public void cancelRemovesTheStagingFolder() throws Exception {
        File staging = new File(mContext.getFilesDir(), "models/.qwen3.5-0.8b-mnn.downloading");
        staging.mkdirs();
        Files.write(new File(staging, "llm.mnn.part").toPath(), new byte[2048]);
        View page = open();
        waitFor(() -> find(page, "已暂停 · 2 KB / 522 MB", true) != null);
        click(page, PRESET);
        click(sheet(), "取消下载");
        waitFor(() -> !staging.exists());
        waitFor(() -> find(page, "未下载 · 约 550 MB，MNN 4 位量化", true) != null);
    }

    private View open() {
        mController = Robolectric.buildActivity(ModelDownloadActivity.class).setup();
        return mController.get().getWindow().getDecorView();
    }

    private ModelDownloadManager manager() {
        return ModelDownloadManager.getInstance(mContext);
    }

    /** Makes a model folder, then answers the page's folder picker with its tree Uri. */
    private View importModel(String name, boolean withConfig) throws Exception {
        File dir = new File(sDocs, name);
        dir.mkdirs();
        if (withConfig) {
            Files.writeString(new File(dir, "config.json").toPath(),
                    "{\"llm_model\":\"llm.mnn\",\"llm_weight\":\"llm.mnn.weight\",\"backend_type\":\"cpu\"}");
        }
        Files.write(new File(dir, "llm.mnn").toPath(), new byte[1024]);
        for (String file : new String[] {"llm.mnn.weight", "tokenizer.txt", "llm_config.json"}) {
            Files.writeString(new File(dir, file).toPath(), "{}");
        }
        Uri tree = DocumentsContract.buildTreeDocumentUri("test.docs", name);
        for (File f : dir.listFiles()) {
            shadowOf(mContext.getContentResolver()).registerInputStreamSupplier(
                    DocumentsContract.buildDocumentUriUsingTree(tree, name + "/" + f.getName()), () -> {
                        try {
                            return new FileInputStream(f);
                        } catch (FileNotFoundException e) {
                            throw new IllegalStateException(e);
                        }
                    });
        }
        View page = open();
        click(page, "导入模型文件夹");
        Intent picker = shadowOf(mController.get()).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.getAction());
        shadowOf(mController.get()).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(tree));
        return page;
    }

    private static View sheet() {
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    /** Runs the main looper until the condition holds, letting the page's worker threads finish. */
    private static void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("condition not met");
    }

    /** Clicks the nearest clickable view around the text. */
    private static void click(View root, String text) {
        View view = find(root, text, true);
        assertNotNull(text, view);
        while (!view.hasOnClickListeners()) view = (View) view.getParent();
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View find(View view, String text, boolean exact) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof TextView t && (exact ? t.getText().toString().equals(text)
                : t.getText().toString().contains(text))) {
            return view;
        }
        if (view instanceof ViewGroup group) {
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), text, exact);
                if (found != null) return found;
            }
        }
        return null;
    }
}
