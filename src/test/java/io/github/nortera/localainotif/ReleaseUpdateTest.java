package io.github.nortera.localainotif;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONException;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.ModelServer;

/** The About page's update check and download, against the stand-in release server. */
@RunWith(RobolectricTestRunner.class)
public class ReleaseUpdateTest {
    private static final String APK_URL = "https://github.com/example-dev/LocalAiNotif-For-HyperOS"
            + "/releases/download/v2.2.0/LocalAiNotif-v2.2.0.apk";

    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private final Context ctx = RuntimeEnvironment.getApplication();
    private final byte[] apk = "PK apk bytes".getBytes(StandardCharsets.UTF_8);
    private Path repo;
    private ModelServer server;
    private String current;

    @Before
    public void setUp() throws Exception {
        Path releases = tmp.newFolder("releases").toPath();
        repo = releases.resolve("example-dev/LocalAiNotif-For-HyperOS");
        Files.createDirectories(repo.resolve("v2.2.0"));
        Files.write(repo.resolve("v2.2.0/LocalAiNotif-v2.2.0.apk"), apk);
        server = ModelServer.start(tmp.newFolder("models").toPath(), releases);
        current = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName;
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void release(String tag, boolean prerelease) throws Exception {
        Files.writeString(repo.resolve("release.json"),
                "{\"tag_name\":\"" + tag + "\",\"draft\":false,\"prerelease\":" + prerelease + "}");
    }

    @Test
    public void checkReportsANewerReleaseWithItsApk() throws Exception {
        release("v2.2.0", false);
        ReleaseUpdate update = ReleaseUpdate.check(current);
        assertEquals("v2.2.0", update.tag);
        assertEquals("LocalAiNotif-v2.2.0.apk", update.apkName);
        assertEquals(APK_URL, update.downloadUrl);
        assertEquals(apk.length, update.size);
    }

    @Test
    public void checkReportsNothingForTheSameVersionAndFailsOnAPrerelease() throws Exception {
        release("v" + current, false);
        assertNull(ReleaseUpdate.check(current));
        release("v2.2.0", true);
        assertThrows(JSONException.class, () -> ReleaseUpdate.check(current));
    }

    @Test
    public void downloadIsHandedToTheSystemDownloadManager() throws Exception {
        release("v2.2.0", false);
        ReleaseUpdate update = ReleaseUpdate.check(current);
        assertEquals(ReleaseUpdate.DownloadState.QUEUED, ReleaseUpdate.download(ctx, update));
        try (Cursor queued = ctx.getSystemService(DownloadManager.class).query(new DownloadManager.Query())) {
            assertTrue(queued.moveToFirst());
            assertEquals(APK_URL, queued.getString(queued.getColumnIndexOrThrow(DownloadManager.COLUMN_URI)));
        }
        assertEquals(ReleaseUpdate.DownloadState.IN_PROGRESS, ReleaseUpdate.download(ctx, update));
        // What the system DownloadManager would fetch from that URL is the APK.
        try (InputStream in = new URL(update.downloadUrl).openStream()) {
            assertArrayEquals(apk, in.readAllBytes());
        }
    }
}
