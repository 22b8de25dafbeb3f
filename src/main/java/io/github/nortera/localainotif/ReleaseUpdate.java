/*
 * Checks the newest published release through the GitHub releases API and, when it is newer than
 * the running version, hands its APK to the system download manager. check fetches the release
 * JSON and passes it to fromRelease, which returns null when there is no newer stable version. It
 * returns a ReleaseUpdate with a null downloadUrl when the version is newer but no matching APK
 * asset exists. download needs a non-null downloadUrl, because it compares that URL against
 * existing downloads before enqueueing a new one.
 */
package io.github.nortera.localainotif;

import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class ReleaseUpdate {

    static final String REPO_URL = "https://github.com/example-dev/LocalAiNotif-For-HyperOS";
    private static final String REPOSITORY = "example-dev/LocalAiNotif-For-HyperOS";
    private static final String LATEST_URL =
            "https://api.github.com/repos/" + REPOSITORY + "/releases/latest";
    /**
     * matches() must cover the whole string, so only an optional v plus three dot-separated
     * numbers is accepted; a tag such as 1.2.3-beta is rejected as unrecognized.
     */
    private static final Pattern VERSION =
            Pattern.compile("v?(\\d+)\\.(\\d+)\\.(\\d+)");

    final String tag;
    final String apkName;
    final String downloadUrl;
    /**
     * Asset size in bytes, or 0 when no usable asset was found.
     */
    final long size;

    private ReleaseUpdate(String tag, String apkName, String downloadUrl, long size) {
        this.tag = tag;
        this.apkName = apkName;
        this.downloadUrl = downloadUrl;
        this.size = size;
    }

    /**
     * Blocks on network I/O for up to 10 s to connect and 15 s per read, so call it off the UI
     * thread; an HTTP error status surfaces as IOException from getInputStream.
     */
    static ReleaseUpdate check(String currentVersion) throws IOException, JSONException {
        HttpsURLConnection connection =
                (HttpsURLConnection) new URL(LATEST_URL).openConnection();
        try {
            connection.setConnectTimeout(10_000);
            connection.setReadTimeout(15_000);
            connection.setRequestProperty("Accept", "application/vnd.github+json");
            connection.setRequestProperty("User-Agent", "LocalAiNotif/" + currentVersion);
            try (InputStream stream = connection.getInputStream()) {
                String json = new String(stream.readAllBytes(), StandardCharsets.UTF_8);
                return fromRelease(new JSONObject(json), currentVersion);
            }
        } finally {
            connection.disconnect();
        }
    }

    static ReleaseUpdate fromRelease(JSONObject release, String currentVersion)
            throws JSONException {
        String tag = release.getString("tag_name");
        // Drafts and prereleases raise an exception instead of returning null.
        if (release.getBoolean("draft") || release.getBoolean("prerelease")) {
            throw new JSONException("Expected a published stable release");
        }

        Matcher latest = VERSION.matcher(tag);
        Matcher current = VERSION.matcher(currentVersion);
        if (!latest.matches() || !current.matches()) {
            throw new JSONException("Unrecognized release version");
        }
        // Compares major, minor and patch numerically and stops at the first difference: tag
        // v1.10.0 against current 1.9.3 ties on 1, then 10 beats 9, giving 1.
        int comparison = 0;
        for (int i = 1; i <= 3 && comparison == 0; i++) {
            comparison = Integer.compare(Integer.parseInt(latest.group(i)), Integer.parseInt(current.group(i)));
        }
        // null means the latest release is equal or older, which callers can tell apart from a
        // failure.
        if (comparison <= 0) return null;
        // Strips one leading v, so tag v2.1.0 and tag 2.1.0 both give LocalAiNotif-v2.1.0.apk,
        // while the expected URL keeps the raw tag.
        String apkName = "LocalAiNotif-v" + (tag.startsWith("v") ? tag.substring(1) : tag) + ".apk";
        String expectedUrl = "https://github.com/" + REPOSITORY
                + "/releases/download/" + tag + "/" + apkName;
        JSONArray assets = release.getJSONArray("assets");
        for (int i = 0; i < assets.length(); i++) {
            JSONObject asset = assets.getJSONObject(i);
            if (apkName.equals(asset.optString("name"))
                    && "uploaded".equals(asset.optString("state"))
                    && expectedUrl.equals(asset.optString("browser_download_url"))
                    && asset.optLong("size") > 0) {
                return new ReleaseUpdate(tag, apkName, expectedUrl, asset.getLong("size"));
            }
        }
        // A newer version without a usable APK is still reported, with a null URL and size 0.
        return new ReleaseUpdate(tag, apkName, null, 0);
    }

    /**
     * synchronized, so two calls in this process cannot both miss the same existing download and
     * enqueue it twice.
     */
    static synchronized DownloadState download(Context context, ReleaseUpdate release)
            throws IOException {
        DownloadManager manager = context.getSystemService(DownloadManager.class);
        if (manager == null) throw new IOException("Download manager unavailable");

        try (Cursor cursor = manager.query(new DownloadManager.Query()
                .setFilterByStatus(DownloadManager.STATUS_PENDING
                        | DownloadManager.STATUS_PAUSED
                        | DownloadManager.STATUS_RUNNING
                        | DownloadManager.STATUS_SUCCESSFUL))) {
            // A pending, paused or running row with the same URL returns at once. A successful row
            // counts only if its file can still be opened, and the descriptor is closed again
            // straight away.
            while (cursor != null && cursor.moveToNext()) {
                if (!release.downloadUrl.equals(cursor.getString(
                        cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_URI)))) {
                    continue;
                }
                int status = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
                if (status != DownloadManager.STATUS_SUCCESSFUL) return DownloadState.IN_PROGRESS;
                long id = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_ID));
                try (ParcelFileDescriptor file = manager.openDownloadedFile(id)) {
                    if (file != null) return DownloadState.ALREADY_DOWNLOADED;
                } catch (FileNotFoundException ignored) {
                    // The finished file is gone; keep looking at the other matching downloads.
                }
            }
        }
        // Reached when no row has this URL, or every finished match has lost its file.
        return enqueue(manager, release);
    }

    private static DownloadState enqueue(DownloadManager manager, ReleaseUpdate release)
            throws IOException {
        // Saves under the public Downloads folder, named apkName, and keeps the notification after
        // completion.
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(release.downloadUrl))
                .setTitle(release.apkName)
                .setMimeType("application/vnd.android.package-archive")
                .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, release.apkName)
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        long id = manager.enqueue(request);
        if (id < 0) throw new IOException("Could not enqueue APK");
        return DownloadState.QUEUED;
    }

    enum DownloadState {
        QUEUED, IN_PROGRESS, ALREADY_DOWNLOADED
    }
}
