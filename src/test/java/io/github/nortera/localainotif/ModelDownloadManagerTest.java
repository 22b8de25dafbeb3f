package io.github.nortera.localainotif;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import io.github.nortera.localainotif.ModelDownloadManager.Snapshot;
import io.github.nortera.localainotif.ModelDownloadManager.State;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Random;
import java.util.function.Predicate;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowStatFs;

import standin.ModelServer;

/** The model page's download jobs, against the stand-in servers (stubs/java/standin/ModelServer). */
@RunWith(RobolectricTestRunner.class)
public class ModelDownloadManagerTest {
    private static final String ID = "qwen3.5-0.8b";
    private static final String[] FILES = {"config.json", "llm.mnn", "llm.mnn.weight", "llm_config.json", "tokenizer.txt"};

    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private final Context ctx = RuntimeEnvironment.getApplication();
    private final ModelCatalog.ModelSpec spec = ModelCatalog.findById(ID);
    private final byte[] weight = new byte[1 << 20];
    private ModelServer server;
    private ModelDownloadManager manager;

    @Before
    public void setUp() throws Exception {
        new Random(7).nextBytes(weight);
        Path models = tmp.newFolder("models").toPath();
        repo(models.resolve("MNN/Qwen3.5-0.8B-MNN"), true);
        repo(models.resolve("taobao-mnn/Qwen3.5-0.8B-MNN"), true);
        repo(models.resolve("MNN/Qwen3.5-2B-MNN"), false);
        server = ModelServer.start(models, tmp.newFolder("releases").toPath());
        server.pacingMs = 20;
        ShadowStatFs.registerStats(ctx.getFilesDir(), 1_000_000, 1_000_000, 1_000_000);
        ConnectivityManager cm = ctx.getSystemService(ConnectivityManager.class);
        NetworkCapabilities internet = ShadowNetworkCapabilities.newInstance();
        shadowOf(internet).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), internet);
        // A fresh manager for this test's application (the singleton outlives a Robolectric test).
        java.lang.reflect.Field instance = ModelDownloadManager.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        manager = ModelDownloadManager.getInstance(ctx);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void repo(Path dir, boolean withConfig) throws Exception {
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

    private Snapshot waitFor(String id, Predicate<Snapshot> done) throws InterruptedException {
        for (int i = 0; i < 4000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Snapshot s = manager.getSnapshot(id);
            if (done.test(s)) return s;
            Thread.sleep(5);
        }
        throw new AssertionError("timed out in state " + manager.getSnapshot(id).state);
    }

    private File partOfWeight() throws InterruptedException {
        File part = new File(ModelCatalog.stagingDir(ctx, spec), "llm.mnn.weight.part");
        for (int i = 0; i < 2000 && part.length() == 0; i++) Thread.sleep(5);
        return part;
    }

    @Test
    public void eachSourceListsDownloadsVerifiesInstallsAndEnables() throws Exception {
        File dir = ModelCatalog.modelDir(ctx, spec);
        String[] listings = {"www.modelscope.cn/api/v1/models/MNN/Qwen3.5-0.8B-MNN/repo/files",
                "huggingface.co/api/models/taobao-mnn/Qwen3.5-0.8B-MNN/tree/main",
                "hf-mirror.com/api/models/taobao-mnn/Qwen3.5-0.8B-MNN/tree/main"};
        String[] sources = {"modelscope", "huggingface", "hf_mirror"};
        for (int i = 0; i < 3; i++) {
            server.requests.clear();
            assertNull(manager.startDownload(ID, sources[i]));
            Snapshot progress = waitFor(ID, s -> s.state == State.DOWNLOADING && s.completedFiles == 2);
            assertEquals(5, progress.totalFiles);
            assertEquals(weight.length + 2048 + 74 + 6 + 2, progress.totalBytes);
            assertTrue(progress.downloadedBytes >= 2048 + 74 && progress.progressPercent() < 100);
            waitFor(ID, s -> s.state == State.IDLE);

            assertTrue(server.requests.get(0).startsWith(listings[i]));
            assertEquals(6, server.requests.size());
            assertEquals("Qwen3.5-0.8B 下载完成并已自动启用", manager.consumeLastCompletionNotice());
            String[] installed = dir.list();
            Arrays.sort(installed);
            assertArrayEquals(FILES, installed);
            assertArrayEquals(weight, Files.readAllBytes(new File(dir, "llm.mnn.weight").toPath()));
            Bundle config = ctx.getContentResolver().call(
                    Uri.parse("content://io.github.nortera.localainotif.provider"), "get_config", null, null);
            assertEquals(dir.getAbsolutePath(), config.getString("model_path"));
            assertTrue(config.getBoolean("model_ready"));
        }
    }

    @Test
    public void pausedDownloadResumesFromThePartialFile() throws Exception {
        assertNull(manager.startDownload(ID, "modelscope"));
        File part = partOfWeight();
        manager.pauseDownload(ID);
        waitFor(ID, s -> s.state == State.PAUSED);
        long offset = part.length();
        assertTrue(offset > 0 && offset < weight.length);

        assertNull(manager.startDownload(ID, "modelscope"));
        waitFor(ID, s -> s.state == State.IDLE);
        assertTrue(server.requests.contains("www.modelscope.cn/api/v1/models/MNN/Qwen3.5-0.8B-MNN/repo"
                + "?FilePath=llm.mnn.weight&Revision=master bytes=" + offset + "-"));
        assertArrayEquals(weight, Files.readAllBytes(new File(ModelCatalog.modelDir(ctx, spec), "llm.mnn.weight").toPath()));
    }

    @Test
    public void cancelRemovesTheStagingFolder() throws Exception {
        assertNull(manager.startDownload(ID, "huggingface"));
        assertTrue(partOfWeight().length() > 0);
        manager.cancelDownload(ID);
        waitFor(ID, s -> s.state == State.IDLE && manager.getActiveModelId() == null);
        assertFalse(ModelCatalog.stagingDir(ctx, spec).exists());
        assertFalse(ModelCatalog.isInstalled(ctx, spec));
    }

    @Test
    public void repositoryWithoutConfigOrServerErrorFails() throws Exception {
        assertNull(manager.startDownload("qwen3.5-2b", "modelscope"));
        assertEquals("下载源目录缺少 MNN 模型核心文件，请切换下载源",
                waitFor("qwen3.5-2b", s -> s.state == State.FAILED).errorMessage);
        assertNull(manager.startDownload("qwen3.5-2b", "hf_mirror"));
        assertEquals("获取模型信息失败（HTTP 404），可切换下载源重试",
                waitFor("qwen3.5-2b", s -> s.state == State.FAILED).errorMessage);
    }
}
