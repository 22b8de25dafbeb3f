/*
 * Tests the model download page against a local ModelServer serving model repositories and against
 * Docs, which answers the folder picker's document queries. setUp clears the ModelDownloadManager
 * singleton, writes three repositories (one without config.json), reports storage for filesDir,
 * and sets up a network with internet but no Wi-Fi. Each test then taps rows and dialog buttons
 * and waits on page text, toasts, notifications and files under filesDir/models. Recorded server
 * requests show which source and byte range were fetched. find() looks only at visible views, so a
 * hidden row counts as absent.
 */
package io.github.nortera.localainotif;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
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
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import standin.ModelServer;

@RunWith(RobolectricTestRunner.class)
public class ModelDownloadActivityTest {
    private static final String PRESET = "Qwen3.5-0.8B（推荐）";
    /**
     * Static because Robolectric creates the Docs instance, which reads the folder here; setUp
     * points it at each test's own temporary folder.
     */
    private static File sDocs;
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * 1 MiB of bytes seeded with 7 in setUp, so every downloaded weight can be compared byte for
     * byte, and the file is large enough for pause and cancel to catch a partial .part file.
     */
    private final byte[] weight = new byte[1 << 20];
    private ModelServer server;
    private Context mContext;
    private ActivityController<ModelDownloadActivity> mController;

    /** Plays the system folder picker's document provider: a tree's id is its path under sDocs. */
    public static class Docs extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] columns, String s, String[] a, String o) {
            // A tree document Uri runs tree/<tree id>/document/<doc id>[/children], so segment 3
            // is the document id, a path under sDocs. A fifth segment asks for the folder's
            // children instead of the document itself.
            File file = new File(sDocs, uri.getPathSegments().get(3));
            MatrixCursor cursor = new MatrixCursor(columns);
            for (File f : uri.getPathSegments().size() > 4 ? file.listFiles() : new File[] {file}) {
                // Values are placed by position, so they fit only a projection that asks for id,
                // display name, MIME type and size in that order.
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
        // Nulling the field makes the next getInstance build a manager for this test's
        // application.
        instance.set(null, null);
        mContext = RuntimeEnvironment.getApplication();
        sDocs = tmp.newFolder("docs");
        Robolectric.setupContentProvider(Docs.class, "test.docs");
        // The model servers: a repository per source, and one without config.json.
        new Random(7).nextBytes(weight);
        Path models = tmp.newFolder("models").toPath();
        writeModel(models.resolve("MNN/Qwen3.5-0.8B-MNN"), true);
        writeModel(models.resolve("taobao-mnn/Qwen3.5-0.8B-MNN"), true);
        // The 2B repository exists only under MNN and has no config.json. A ModelScope download
        // therefore fails on missing core files, and HF-Mirror, which reads taobao-mnn, gets HTTP
        // 404, as the failure test expects.
        writeModel(models.resolve("MNN/Qwen3.5-2B-MNN"), false);
        server = ModelServer.start(models, tmp.newFolder("releases").toPath());
        server.pacingMs = 20;
        // Gives filesDir storage figures so the page can show its available-space line, which the
        // first test waits for.
        ShadowStatFs.registerStats(mContext.getFilesDir(), 1_000_000, 1_000_000, 1_000_000);
        // A network with internet, but not Wi-Fi.
        ConnectivityManager cm = mContext.getSystemService(ConnectivityManager.class);
        NetworkCapabilities internet = ShadowNetworkCapabilities.newInstance();
        shadowOf(internet).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        // Only NET_CAPABILITY_INTERNET is set, so the page sees a network that is not Wi-Fi.
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), internet);
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
    }

    @Test
    public void opensFromMainActivityAndListsCatalogueAndStorage() throws Exception {
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Ui.tap(main.getWindow().getDecorView(), "端侧模型");
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(ModelDownloadActivity.class.getName(), started.getComponent().getClassName());
        mController = Robolectric.buildActivity(ModelDownloadActivity.class, started).setup();
        View page = mController.get().getWindow().getDecorView();
        // The storage line appearing shows that the page finished loading before the rows are
        // checked.
        Ui.waitFor(() -> find(page, "可用 ", false) != null);
        assertNotNull(find(page, PRESET, true));
        assertNotNull(find(page, "Qwen3.5-2B", true));
        // The catalogue's not-downloaded subtitle for the 2B row: about 550 MB, MNN 4-bit.
        assertNotNull(find(page, "未下载 · 约 550 MB，MNN 4 位量化", true));
    }

    @Test
    public void importedModelIsListedAndBrowsable() throws Exception {
        View page = importModel("mymodel", true);
        Ui.waitFor(() -> "已导入 mymodel".equals(ShadowToast.getTextOfLatestToast()));
        Ui.waitFor(() -> find(page, "导入自 mymodel", false) != null);
        Ui.tap(page, "mymodel");
        Ui.tap(Ui.dialog(), "浏览文件");
        Ui.waitFor(() -> find(Ui.dialog(), "llm.mnn", true) != null);
        assertNotNull(find(Ui.dialog(), "config.json", true));
        // The import leaves a .import-source file that the file browser does not list.
        assertEquals(null, find(Ui.dialog(), ".import-source", true));
    }

    @Test
    public void folderWithoutConfigIsRefused() throws Exception {
        View page = importModel("noconfig", false);
        Ui.waitFor(() -> "导入失败：请选择包含 config.json 的模型目录".equals(ShadowToast.getTextOfLatestToast()));
        // A refused folder leaves no row behind.
        assertEquals(null, find(page, "noconfig", true));
    }

    @Test
    public void importedModelIsEnabledThenDeleted() throws Exception {
        View page = importModel("mymodel", true);
        Ui.waitFor(() -> find(page, "导入自 mymodel", false) != null);
        Ui.tap(page, "mymodel");
        Ui.tap(Ui.dialog(), "启用");
        Ui.waitFor(() -> "已启用 mymodel".equals(ShadowToast.getTextOfLatestToast()));
        Bundle config = Ui.config();
        // Imported models sit under models/.local/<folder name>, and enabling one points
        // model_path there.
        assertTrue(config.getString("model_path").endsWith("/models/.local/mymodel"));
        assertTrue(config.getBoolean("model_ready"));
        Ui.waitFor(() -> find(page, "使用中", true) != null);

        Ui.tap(page, "mymodel");
        Ui.tap(Ui.dialog(), "删除");
        // The first tap opens the confirmation; the second confirms.
        Ui.tap(Ui.dialog(), "删除");
        Ui.waitFor(() -> "已删除 mymodel".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(new File(mContext.getFilesDir(), "models/.local/mymodel").exists());
        assertFalse(Ui.config().getBoolean("model_ready"));
        Ui.waitFor(() -> find(page, "mymodel", true) == null);
    }

    @Test
    public void downloadsFromEachSourceOnThePickerAndEnablesTheModel() throws Exception {
        // The test network is not Wi-Fi: the default Wi-Fi-only rule refuses to start.
        View page = open();
        Ui.tap(page, PRESET);
        assertNotNull(find(Ui.dialog(), "量化：MNN INT4", false));
        Ui.tap(Ui.dialog(), "下载");
        assertEquals("已开启仅 Wi-Fi 下载，请连接 Wi-Fi 后重试", ShadowToast.getTextOfLatestToast());
        // No request was made, so the Wi-Fi rule acts before any connection.
        assertTrue(server.requests.isEmpty());
        Ui.tap(page, "仅 Wi-Fi 下载");
        // The default of true treats a missing key as still on.
        Ui.waitFor(() -> !Ui.config().getBoolean("wifi_only_download", true));

        File dir = new File(mContext.getFilesDir(), "models/qwen3.5-0.8b-mnn");
        // Each source label with the start of its first request: both Hugging Face hosts list the
        // taobao-mnn tree, while ModelScope lists the MNN repo files.
        String[][] sources = {{"HF-Mirror", "hf-mirror.com/api/models/taobao-mnn/Qwen3.5-0.8B-MNN/tree/main"},
                {"Hugging Face", "huggingface.co/api/models/taobao-mnn/Qwen3.5-0.8B-MNN/tree/main"},
                {"魔搭社区", "www.modelscope.cn/api/v1/models/MNN/Qwen3.5-0.8B-MNN/repo/files"}};
        for (String[] source : sources) {
            Ui.tap(page, "下载源");
            Ui.tap(Ui.dialog(), source[0]);
            Ui.waitFor(() -> find(page, source[0], true) != null);
            server.requests.clear();
            Ui.tap(page, PRESET);
            Ui.tap(Ui.dialog(), "下载");
            // "2/5" shows five files are fetched; README.md is served but not downloaded, as the
            // installed list confirms.
            Ui.waitFor(() -> find(page, "文件 2/5", false) != null);
            Ui.waitFor(() -> find(page, "使用中", true) != null);
            assertEquals("Qwen3.5-0.8B 下载完成并已自动启用", ShadowToast.getTextOfLatestToast());
            assertTrue(server.requests.get(0).startsWith(source[1]));
            // 6 requests: one file listing plus the five model files.
            assertEquals(6, server.requests.size());
            String[] installed = dir.list();
            Arrays.sort(installed);
            assertArrayEquals(new String[] {"config.json", "llm.mnn", "llm.mnn.weight", "llm_config.json",
                    "tokenizer.txt"}, installed);
            assertArrayEquals(weight, Files.readAllBytes(new File(dir, "llm.mnn.weight").toPath()));
            assertEquals(dir.getAbsolutePath(), Ui.config().getString("model_path"));
            assertTrue(Ui.config().getBoolean("model_ready"));
            Ui.tap(page, PRESET);
            Ui.tap(Ui.dialog(), "删除");
            Ui.tap(Ui.dialog(), "删除");
            // Deleting restores the not-downloaded row, so the next source starts from nothing.
            Ui.waitFor(() -> find(page, "未下载 · 约 550 MB，MNN 4 位量化", true) != null);
        }
    }

    @Test
    public void pausedDownloadResumesFromThePartialFile() throws Exception {
        View page = download(PRESET);
        // Downloads in progress are written to a hidden staging folder, .<model id>.downloading,
        // as .part files.
        File part = new File(mContext.getFilesDir(), "models/.qwen3.5-0.8b-mnn.downloading/llm.mnn.weight.part");
        Ui.waitFor(() -> part.length() > 0);
        Ui.tap(page, PRESET);
        Ui.tap(Ui.dialog(), "暂停");
        Ui.waitFor(() -> find(page, "已暂停", true) != null);
        long offset = part.length();
        // Pausing stopped the weight partway, so the resume below must continue from this offset.
        assertTrue(offset < weight.length);

        Ui.tap(page, PRESET);
        Ui.tap(Ui.dialog(), "继续下载");
        Ui.waitFor(() -> find(page, "使用中", true) != null);
        // No source was chosen, so the default is ModelScope. The resumed request carries the
        // range bytes=<offset>-, starting at the paused file length.
        assertTrue(server.requests.contains("www.modelscope.cn/api/v1/models/MNN/Qwen3.5-0.8B-MNN/repo"
                + "?FilePath=llm.mnn.weight&Revision=master bytes=" + offset + "-"));
        assertArrayEquals(weight, Files.readAllBytes(
                new File(mContext.getFilesDir(), "models/qwen3.5-0.8b-mnn/llm.mnn.weight").toPath()));
    }

    @Test
    public void cancelStopsTheDownloadAndRemovesItsStaging() throws Exception {
        View page = download(PRESET);
        File staging = new File(mContext.getFilesDir(), "models/.qwen3.5-0.8b-mnn.downloading");
        Ui.waitFor(() -> new File(staging, "llm.mnn.weight.part").length() > 0);
        Ui.tap(page, PRESET);
        Ui.tap(Ui.dialog(), "取消下载");
        // Cancel both removes the staging folder and clears the manager's active model.
        Ui.waitFor(() -> !staging.exists() && manager().getActiveModelId() == null);
        Ui.waitFor(() -> find(page, "未下载 · 约 550 MB，MNN 4 位量化", true) != null);
        assertFalse(new File(mContext.getFilesDir(), "models/qwen3.5-0.8b-mnn").exists());
    }

    @Test
    public void failedDownloadShowsTheManagersMessageAndIsRetried() throws Exception {
        View page = download("Qwen3.5-2B");
        Ui.waitFor(() -> find(page, "下载失败：下载源目录缺少 MNN 模型核心文件，请切换下载源", true) != null);

        // The failure notification leads back to this page.
        NotificationManager notifications = mContext.getSystemService(NotificationManager.class);
        Ui.waitFor(() -> !shadowOf(notifications).getAllNotifications().isEmpty());
        // The saved intent of the failure notification targets this activity, and newIntent
        // delivers it to the open page.
        Intent back = shadowOf(shadowOf(notifications).getAllNotifications().get(0).contentIntent).getSavedIntent();
        assertEquals(ModelDownloadActivity.class.getName(), back.getComponent().getClassName());
        mController.newIntent(back);

        Ui.tap(page, "下载源");
        Ui.tap(Ui.dialog(), "HF-Mirror");
        Ui.waitFor(() -> find(page, "HF-Mirror", true) != null);
        Ui.tap(page, "Qwen3.5-2B");
        Ui.tap(Ui.dialog(), "重试");
        Ui.waitFor(() -> find(page, "下载失败：获取模型信息失败（HTTP 404），可切换下载源重试", true) != null);

        // Without a network it fails before any connection.
        shadowOf(mContext.getSystemService(ConnectivityManager.class)).setDefaultNetworkActive(false);
        Ui.tap(page, "Qwen3.5-2B");
        Ui.tap(Ui.dialog(), "重试");
        Ui.waitFor(() -> find(page, "下载失败：当前无网络连接，请检查网络后重试", true) != null);
    }

    @Test
    public void stagingLeftByAnEarlierRunShowsPausedAndIsCancelled() throws Exception {
        File staging = new File(mContext.getFilesDir(), "models/.qwen3.5-0.8b-mnn.downloading");
        staging.mkdirs();
        // A 2048-byte part shows as "2 KB". The page takes leftover staging as a paused download,
        // which can then be cancelled.
        Files.write(new File(staging, "llm.mnn.part").toPath(), new byte[2048]);
        View page = open();
        Ui.waitFor(() -> find(page, "已暂停 · 2 KB / 522 MB", true) != null);
        Ui.tap(page, PRESET);
        Ui.tap(Ui.dialog(), "取消下载");
        Ui.waitFor(() -> !staging.exists());
        Ui.waitFor(() -> find(page, "未下载 · 约 550 MB，MNN 4 位量化", true) != null);
    }

    private View open() throws Exception {
        mController = Robolectric.buildActivity(ModelDownloadActivity.class).setup();
        return mController.get().getWindow().getDecorView();
    }

    /** Opens the page with Wi-Fi-only off and starts this catalogue row's download. */
    private View download(String row) throws Exception {
        Bundle patch = new Bundle();
        patch.putBoolean("wifi_only_download", false);
        Ui.call("set_config", patch);
        View page = open();
        Ui.tap(page, row);
        Ui.tap(Ui.dialog(), "下载");
        return page;
    }

    private ModelDownloadManager manager() {
        return ModelDownloadManager.getInstance(mContext);
    }

    /** A model folder as the sources serve it; without config.json it is no MNN model. */
    private void writeModel(Path dir, boolean withConfig) throws IOException {
        // Writes five files plus README.md; config.json names llm.mnn and llm.mnn.weight as the
        // model and its weight.
        Files.createDirectories(dir);
        if (withConfig) {
            Files.writeString(dir.resolve("config.json"),
                    "{\"llm_model\":\"llm.mnn\",\"llm_weight\":\"llm.mnn.weight\",\"backend_type\":\"cpu\"}");
        }
        Files.write(dir.resolve("llm.mnn"), new byte[2048]);
        Files.write(dir.resolve("llm.mnn.weight"), weight);
        Files.writeString(dir.resolve("tokenizer.txt"), "tokens");
        Files.writeString(dir.resolve("llm_config.json"), "{}");
        Files.writeString(dir.resolve("README.md"), "# model");
    }

    /** Makes a model folder, then answers the page's folder picker with its tree Uri. */
    private View importModel(String name, boolean withConfig) throws Exception {
        File dir = new File(sDocs, name);
        writeModel(dir.toPath(), withConfig);
        // The tree id is the folder name, which Docs resolves to sDocs/<name>.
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
        Ui.tap(page, "导入模型文件夹");
        Intent picker = shadowOf(mController.get()).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.getAction());
        // Answers the OPEN_DOCUMENT_TREE request as if the user had picked the tree.
        shadowOf(mController.get()).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(tree));
        return page;
    }

    private static View find(View view, String text, boolean exact) {
        // Searches depth first and returns the first match. An invisible view hides its whole
        // subtree from the search.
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
