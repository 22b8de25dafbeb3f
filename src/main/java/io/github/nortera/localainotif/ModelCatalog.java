/*
 * Holds a fixed catalog of model presets and the file-system rules around them. Each preset maps
 * to files/models/<dirName>, with a hidden ".<dirName>.downloading" staging directory beside it.
 * An installed directory is valid only without the incomplete marker, with a config.json larger
 * than 16 bytes and with an .mnn file of at least 1024 bytes somewhere in its tree. The class also
 * filters the files a download should fetch and builds tree and file URLs for ModelScope, Hugging
 * Face and its mirror. It formats sizes and speeds, and reads the active model's disk usage from a
 * status Bundle.
 */
package io.github.nortera.localainotif;

import android.content.Context;
import android.os.Bundle;
import android.os.StatFs;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.List;
import java.util.Locale;

final class ModelCatalog {

    /**
     * Presence of this file inside a model directory makes isModelDirValid reject it, whatever
     * else the directory contains.
     */
    static final String MARKER_INCOMPLETE = ".incomplete";

    private ModelCatalog() {
    }

    /**
     * Immutable description of one preset. dirName fixes both the install directory and the
     * staging directory. The two repo fields name the same model on each source. badgeText may be
     * null.
     */
    static final class ModelSpec {
        final String id;
        final String displayName;
        final String badgeText;
        final String shortSummary;
        final String specFootnote;
        final String detailDescription;
        final String quantizationLabel;
        final String peakRamLabel;
        final String speedLabel;
        final String dirName;
        final String modelScopeRepo;
        final String huggingFaceRepo;
        final long estimatedSizeBytes;

        ModelSpec(String id,
                  String displayName,
                  String badgeText,
                  String shortSummary,
                  String specFootnote,
                  String detailDescription,
                  String quantizationLabel,
                  String peakRamLabel,
                  String speedLabel,
                  String dirName,
                  String modelScopeRepo,
                  String huggingFaceRepo,
                  long estimatedSizeBytes) {
            this.id = id;
            this.displayName = displayName;
            this.badgeText = badgeText;
            this.shortSummary = shortSummary;
            this.specFootnote = specFootnote;
            this.detailDescription = detailDescription;
            this.quantizationLabel = quantizationLabel;
            this.peakRamLabel = peakRamLabel;
            this.speedLabel = speedLabel;
            this.dirName = dirName;
            this.modelScopeRepo = modelScopeRepo;
            this.huggingFaceRepo = huggingFaceRepo;
            this.estimatedSizeBytes = estimatedSizeBytes;
        }
    }

    /**
     * Order matters to callers that iterate. findById and findByPath return the first match.
     */
    static final List<ModelSpec> PRESETS = List.of(
            new ModelSpec(
                    "qwen3.5-0.8b",
                    "Qwen3.5-0.8B",
                    "推荐",
                    "用于中文通知分类和摘要，可自动选择 NPU、GPU 或 CPU。",
                    "约 550 MB，MNN 4 位量化",
                    "优先使用兼容的骁龙 Hexagon NPU。NPU 不可用时，依次尝试 Vulkan 和 CPU。下列数据来自小米 15。",
                    "MNN INT4",
                    "CPU 924 MiB\nGPU（Vulkan）1,020 MiB\nNPU 混合 299 MiB",
                    "CPU 0.36 秒\nGPU（Vulkan）0.68 秒\nNPU 混合 0.99 秒",
                    "qwen3.5-0.8b-mnn",
                    "MNN/Qwen3.5-0.8B-MNN",
                    "taobao-mnn/Qwen3.5-0.8B-MNN",
                    547_600_000L),
            new ModelSpec(
                    "qwen3.5-2b",
                    "Qwen3.5-2B",
                    null,
                    "用于中文通知分类和摘要，可自动选择 NPU、GPU 或 CPU。",
                    "约 1.27 GB，MNN 4 位量化",
                    "优先使用兼容的骁龙 Hexagon NPU。NPU 不可用时，依次尝试 Vulkan 和 CPU。下列数据来自小米 15。",
                    "MNN INT4",
                    "CPU 1,725 MiB\nGPU（Vulkan）2,208 MiB\nNPU 混合 1,343 MiB",
                    "CPU 0.73 秒\nGPU（Vulkan）2.72 秒\nNPU 混合 4.99 秒",
                    "qwen3.5-2b-mnn",
                    "MNN/Qwen3.5-2B-MNN",
                    "taobao-mnn/Qwen3.5-2B-MNN",
                    1_271_728_585L)
    );

    static ModelSpec findById(String id) {
        if (id == null) {
            return null;
        }
        for (ModelSpec spec : PRESETS) {
            if (spec.id.equals(id)) {
                return spec;
            }
        }
        return null;
    }

    /**
     * Canonical forms are compared, so differently spelled paths to the same directory match. The
     * input is trimmed first. A blank path returns null.
     */
    static ModelSpec findByPath(Context context, String path) {
        if (path == null || path.trim().isEmpty()) {
            return null;
        }
        String target = canonicalOrAbsolute(new File(path.trim()));
        for (ModelSpec spec : PRESETS) {
            if (canonicalOrAbsolute(modelDir(context, spec)).equals(target)) {
                return spec;
            }
        }
        return null;
    }

    static File modelsRoot(Context context) {
        return new File(context.getFilesDir(), "models");
    }

    static File modelDir(Context context, ModelSpec spec) {
        return new File(modelsRoot(context), spec.dirName);
    }

    static File stagingDir(Context context, ModelSpec spec) {
        // For example, dirName "qwen3.5-2b-mnn" gives models/.qwen3.5-2b-mnn.downloading. The
        // leading dot keeps it distinct from the install directory.
        return new File(modelsRoot(context), "." + spec.dirName + ".downloading");
    }

    static boolean isInstalled(Context context, ModelSpec spec) {
        return isModelDirValid(modelDir(context, spec));
    }

    /**
     * An existing but empty staging directory does not count as a partial download.
     */
    static boolean hasPartialStaging(Context context, ModelSpec spec) {
        File staging = stagingDir(context, spec);
        if (!staging.isDirectory()) {
            return false;
        }
        File[] children = staging.listFiles();
        return children != null && children.length > 0;
    }

    static boolean isModelDirValid(File directory) {
        if (directory == null || !directory.isDirectory()) {
            return false;
        }
        if (new File(directory, MARKER_INCOMPLETE).exists()) {
            return false;
        }
        File config = new File(directory, "config.json");
        // A config.json of 16 bytes or fewer is treated as truncated.
        if (!config.isFile() || config.length() <= 16) {
            return false;
        }
        return hasNonEmptyFileWithSuffix(directory, ".mnn", 1024);
    }

    /**
     * Depth-first search that succeeds on the first qualifying file. An unlistable directory
     * counts as having none.
     */
    private static boolean hasNonEmptyFileWithSuffix(File directory,
                                                     String suffix,
                                                     long minimum) {
        File[] children = directory.listFiles();
        if (children == null) {
            return false;
        }
        for (File child : children) {
            if (child.isFile() && child.getName().endsWith(suffix)
                    && child.length() >= minimum) {
                return true;
            }
            if (child.isDirectory() && hasNonEmptyFileWithSuffix(child, suffix, minimum)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Recursive sum of file lengths. Missing paths and directories that cannot be listed
     * contribute 0.
     */
    static long directorySizeBytes(File directory) {
        if (directory == null || !directory.exists()) {
            return 0;
        }
        if (directory.isFile()) {
            return directory.length();
        }
        long total = 0;
        File[] children = directory.listFiles();
        if (children == null) {
            return 0;
        }
        for (File child : children) {
            total += directorySizeBytes(child);
        }
        return total;
    }

    /**
     * Returns only whether the top-level target was removed. Failures on children are ignored, but
     * they make the final delete of a non-empty directory fail.
     */
    static boolean deleteRecursively(File target) {
        if (target == null) {
            return true;
        }
        // Symbolic links are checked before exists(). exists() follows the link, so a dangling
        // link would otherwise be skipped. A link is deleted as itself, and its target is never
        // descended into.
        if (Files.isSymbolicLink(target.toPath())) {
            return target.delete();
        }
        if (!target.exists()) {
            return true;
        }
        if (target.isDirectory()) {
            File[] children = target.listFiles();
            if (children != null) {
                for (File child : children) {
                    deleteRecursively(child);
                }
            }
        }
        return target.delete();
    }

    /**
     * The files directory is created if missing, because StatFs needs an existing path. Any
     * failure yields -1, which formatBytes shows as unknown.
     */
    static long availableStorageBytes(Context context) {
        try {
            File filesDir = context.getFilesDir();
            if (!filesDir.exists()) {
                filesDir.mkdirs();
            }
            StatFs stats = new StatFs(filesDir.getAbsolutePath());
            return stats.getAvailableBytes();
        } catch (Throwable ignored) {
            return -1;
        }
    }

    /**
     * Decides whether a file from a remote listing belongs in the local model directory. Only the
     * lower-cased base name is compared against the rules below.
     */
    static boolean shouldDownloadFile(String relativePath) {
        if (relativePath == null || relativePath.isEmpty()) {
            return false;
        }
        // Absolute paths, backslashes and any "..", even inside a name such as "a..b", are refused
        // so a listing cannot write outside the staging tree.
        if (relativePath.startsWith("/") || relativePath.contains("\\")
                || relativePath.contains("..")) {
            return false;
        }
        String lower = relativePath.toLowerCase(Locale.ROOT);
        int slash = lower.lastIndexOf('/');
        if (slash >= 0) {
            lower = lower.substring(slash + 1);
        }
        // A trailing slash leaves an empty base name. Hidden files are skipped too. For example,
        // "dir/" and "x/.gitattributes" both return false.
        if (lower.isEmpty() || lower.startsWith(".")) {
            return false;
        }
        if (lower.equals("readme.md")
                || lower.equals("license")
                || lower.equals("license.txt")
                || lower.equals("notice")
                || lower.equals("configuration.json")) {
            return false;
        }
        // Documentation and images are never fetched. For example, "assets/README.md" is refused
        // while "llm.mnn" is accepted.
        if (lower.endsWith(".md")
                || lower.endsWith(".png")
                || lower.endsWith(".jpg")
                || lower.endsWith(".jpeg")
                || lower.endsWith(".gif")
                || lower.endsWith(".webp")
                || lower.endsWith(".svg")) {
            return false;
        }
        return true;
    }

    /**
     * Any id other than the two Hugging Face ids, including null, falls back to the ModelScope
     * label.
     */
    static String sourceDisplayName(String sourceId) {
        if ("hf_mirror".equals(sourceId)) {
            return "HF-Mirror";
        }
        if ("huggingface".equals(sourceId)) {
            return "Hugging Face";
        }
        return "魔搭社区";
    }

    static String sourceDisplaySubtitle(String sourceId) {
        if ("hf_mirror".equals(sourceId)) {
            return "Hugging Face 国内镜像节点";
        }
        if ("huggingface".equals(sourceId)) {
            return "Hugging Face 官方直连（需良好国际网络）";
        }
        return "ModelScope 国内高速直连（推荐）";
    }

    static String modelScopeTreeUrl(ModelSpec spec) {
        return "https://www.modelscope.cn/api/v1/models/"
                + spec.modelScopeRepo
                + "/repo/files?Revision=master&Recursive=true";
    }

    /**
     * The whole relative path is encoded as one query value, so '/' becomes %2F here. The Hugging
     * Face builders keep '/' as a separator instead.
     */
    static String modelScopeFileUrl(ModelSpec spec, String relativePath) {
        return "https://www.modelscope.cn/api/v1/models/"
                + spec.modelScopeRepo
                + "/repo?FilePath=" + urlEncodeQuery(relativePath)
                + "&Revision=master";
    }

    /**
     * Only "hf_mirror" selects the mirror host. Every other id uses huggingface.co.
     */
    static String huggingFaceTreeUrl(String sourceId, ModelSpec spec, String subPath) {
        String host = "hf_mirror".equals(sourceId)
                ? "hf-mirror.com"
                : "huggingface.co";
        String base = "https://" + host
                + "/api/models/" + spec.huggingFaceRepo + "/tree/main";
        if (subPath == null || subPath.isEmpty()) {
            return base;
        }
        return base + "/" + encodePathSegments(subPath);
    }

    static String huggingFaceFileUrl(String sourceId, ModelSpec spec, String relativePath) {
        String host = "hf_mirror".equals(sourceId)
                ? "hf-mirror.com"
                : "huggingface.co";
        return "https://" + host + "/" + spec.huggingFaceRepo
                + "/resolve/main/" + encodePathSegments(relativePath);
    }

    /**
     * Uses binary units. For example, 1536 gives "2 KB" and 547_600_000 gives "522 MB".
     * 1_271_728_585 is about 1212.8 MiB, which falls through to "1.18 GB".
     */
    static String formatBytes(long bytes) {
        if (bytes < 0) {
            return "未知";
        }
        if (bytes < 1024) {
            return bytes + " B";
        }
        double kb = bytes / 1024.0;
        if (kb < 1024) {
            return String.format(Locale.US, "%.0f KB", kb);
        }
        double mb = kb / 1024.0;
        if (mb < 1024) {
            // Below 100 MB one decimal is kept, for example "50.5 MB". Larger values are rounded
            // to whole megabytes.
            return mb >= 100
                    ? String.format(Locale.US, "%.0f MB", mb)
                    : String.format(Locale.US, "%.1f MB", mb);
        }
        double gb = mb / 1024.0;
        return String.format(Locale.US, "%.2f GB", gb);
    }

    /**
     * A zero or negative rate gives an empty string rather than "0". For example, 512000 gives
     * "500 KB/s" and 3145728 gives "3.0 MB/s".
     */
    static String formatSpeed(long bytesPerSecond) {
        if (bytesPerSecond <= 0) {
            return "";
        }
        if (bytesPerSecond < 1024 * 1024) {
            double kb = bytesPerSecond / 1024.0;
            return String.format(Locale.US, "%.0f KB/s", kb);
        }
        double mb = bytesPerSecond / (1024.0 * 1024.0);
        return String.format(Locale.US, "%.1f MB/s", mb);
    }

    private static String urlEncodeQuery(String value) {
        try {
            // URLEncoder turns spaces into '+', which is rewritten to %20. A literal '+' is
            // already encoded as %2B, so it is not affected. UTF-8 is a required charset, so the
            // catch does not run.
            return URLEncoder.encode(value, "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException ignored) {
            return value;
        }
    }

    // Encodes each '/'-separated segment while keeping the separators.
    private static String encodePathSegments(String path) {
        // split drops trailing empty strings. For example, "a b/c/" becomes "a%20b/c".
        String[] segments = path.split("/");
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < segments.length; i++) {
            if (i > 0) {
                builder.append('/');
            }
            builder.append(urlEncodeQuery(segments[i]));
        }
        return builder.toString();
    }

    /**
     * Canonicalization may fail on I/O errors. The absolute path is then used, so path comparisons
     * degrade rather than throw.
     */
    static String canonicalOrAbsolute(File file) {
        try {
            return file.getCanonicalPath();
        } catch (Throwable ignored) {
            return file.getAbsolutePath();
        }
    }

    /**
     * Pairs the active model path with its current on-disk size, for display.
     */
    record ActiveSize(String path, long bytes) {
        static ActiveSize read(Bundle status) {
            // No size is reported unless the status marks the model as ready. A null bundle also
            // returns null.
            if (status == null || !status.getBoolean("model_ready")) {
                return null;
            }
            // When model_path is absent, the fixed default directory string is used. The size is
            // then computed by walking that tree on the calling thread.
            String modelPath = status.getString("model_path",
                    "/data/user/0/io.github.nortera.localainotif/files/models/qwen3.5-0.8b-mnn");
            return new ActiveSize(modelPath, directorySizeBytes(new File(modelPath)));
        }
    }
}
