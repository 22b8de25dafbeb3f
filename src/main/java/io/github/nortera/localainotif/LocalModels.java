/*
 * Lists model directories under the model root and its hidden .local subdirectory, and copies a
 * user-picked document tree into .local. An import checks the tree's top level, copies every
 * non-hidden entry into a temporary cache directory, checks the files that config.json names,
 * records the tree URI and then moves the copy into place. The read grant is taken just before
 * that move and released if the write or move fails, unless it was already held. deleteCopy moves
 * a model out of the scanned roots before deleting it, and drops the grant once no listed model
 * records that source.
 */
package io.github.nortera.localainotif;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/** Imports user-selected local model directories without exposing broad storage access. */
final class LocalModels {
    /**
     * The leading dot means copyChildren skips any file of this name found in a picked tree.
     */
    static final String SOURCE = ".import-source";
    /**
     * The order matters: the code reads index 0 as id, 1 as display name, 2 as MIME type and 3 as
     * size.
     */
    private static final String[] COLUMNS = {
            DocumentsContract.Document.COLUMN_DOCUMENT_ID,
            DocumentsContract.Document.COLUMN_DISPLAY_NAME,
            DocumentsContract.Document.COLUMN_MIME_TYPE,
            OpenableColumns.SIZE
    };

    private LocalModels() {
    }

    static List<File> list(Context context) {
        File bundled = ModelCatalog.modelsRoot(context);
        List<File> result = new ArrayList<>();
        // A root that is missing or unreadable returns null from listFiles and is skipped.
        for (File parent : List.of(bundled, new File(bundled, ".local"))) {
            File[] children = parent.listFiles();
            if (children == null) continue;
            for (File dir : children) {
                // Hidden directories, including .local itself, and symbolic links are left out.
                if (!dir.isHidden() && dir.isDirectory()
                        && !Files.isSymbolicLink(dir.toPath()) && ModelCatalog.isModelDirValid(dir)) {
                    result.add(dir);
                }
            }
        }
        // Sorted by name ignoring case, then by path, so same-named models in both roots keep a
        // stable order.
        result.sort(Comparator.comparing(File::getName, String.CASE_INSENSITIVE_ORDER)
                .thenComparing(File::getPath));
        return result;
    }

    /** Copies a Storage Access Framework tree into the module-private model store. */
    static synchronized String importTree(Context context, Uri tree) throws IOException {
        ContentResolver resolver = context.getContentResolver();
        String rootId = DocumentsContract.getTreeDocumentId(tree);
        Uri rootUri = DocumentsContract.buildDocumentUriUsingTree(tree, rootId);
        File localRoot = new File(ModelCatalog.modelsRoot(context), ".local");
        Files.createDirectories(localRoot.toPath());
        File target;
        try (Cursor root = resolver.query(rootUri, COLUMNS, null, null, null)) {
            if (root == null || !root.moveToFirst()) throw new IOException("无法读取所选目录");
            // The target takes the tree root's display name; childFile rejects names that could
            // leave .local.
            target = childFile(localRoot, root.getString(1));
        }
        if (target.exists()) throw new IOException("已导入同名模型");
        boolean hasConfig = false;
        // Only the top level is checked here: config.json must sit directly in it, and an
        // .incomplete entry rejects a tree still downloading.
        try (Cursor children = resolver.query(
                DocumentsContract.buildChildDocumentsUriUsingTree(tree, rootId), COLUMNS, null, null, null)) {
            while (children != null && children.moveToNext()) {
                if ("config.json".equals(children.getString(1))) hasConfig = true;
                if (".incomplete".equals(children.getString(1))) {
                    throw new IOException("模型目录尚未下载完整");
                }
            }
        }
        if (!hasConfig) throw new IOException("请选择包含 config.json 的模型目录");

        // The copy is built outside .local and moved there only after every check passes, so list
        // never sees a half-copied model.
        File staging = Files.createTempDirectory(context.getCacheDir().toPath(), "model-import-").toFile();
        try {
            copyChildren(resolver, tree, rootId, staging, new HashSet<>());
            File config = new File(staging, "config.json");
            // A config larger than 2 MiB is rejected before it is read into memory.
            if (!ModelCatalog.isModelDirValid(staging) || config.length() > 2 * 1024 * 1024) {
                throw new IOException("缺少有效的 MNN 模型图或配置");
            }
            JSONObject json = new JSONObject(Files.readString(config.toPath()));
            for (String[] field : List.of(new String[]{"llm_model", "llm.mnn"},
                    new String[]{"llm_weight", "llm.mnn.weight"},
                    new String[]{"tokenizer_file", "tokenizer.txt"},
                    new String[]{"llm_config", "llm_config.json"})) {
                // Each name comes from config.json or its default, e.g. a missing llm_weight key
                // means llm.mnn.weight. The canonical prefix check rejects names such as ../x that
                // leave staging, and the file must be non-empty.
                File required = new File(staging, json.optString(field[0], field[1])).getCanonicalFile();
                if (!required.toPath().startsWith(staging.getCanonicalFile().toPath())
                        || !required.isFile() || required.length() == 0) {
                    throw new IOException("模型缺少有效文件：" + field[0]);
                }
            }
            // Remembers whether the grant was already held, so a failed import releases only a
            // grant it added itself.
            boolean hadPersistedGrant = resolver.getPersistedUriPermissions().stream()
                    .anyMatch(grant -> grant.isReadPermission() && tree.equals(grant.getUri()));
            resolver.takePersistableUriPermission(tree, Intent.FLAG_GRANT_READ_URI_PERMISSION);
            try {
                Files.writeString(new File(staging, SOURCE).toPath(), tree.toString());
                Files.move(staging.toPath(), target.toPath());
            } catch (IOException | RuntimeException failure) {
                if (!hadPersistedGrant) releaseGrant(context, tree);
                throw failure;
            }
        } catch (JSONException e) {
            throw new IOException("无法解析模型的 config.json", e);
        } finally {
            // Deletes whatever remains at the staging path, e.g. a partial copy after any failure.
            ModelCatalog.deleteRecursively(staging);
        }
        return target.getName();
    }

    static Uri source(File modelDir) {
        try {
            File record = new File(modelDir, SOURCE);
            // A missing record or one over 32 KiB gives null, as does any URI that is neither
            // file-scheme nor a tree URI.
            if (!record.isFile() || record.length() > 32 * 1024) return null;
            Uri uri = Uri.parse(Files.readString(record.toPath()).trim());
            return "file".equals(uri.getScheme()) || DocumentsContract.isTreeUri(uri) ? uri : null;
        } catch (IOException | RuntimeException ignored) {
            return null;
        }
    }

    static String sourceLabel(Uri source) {
        if ("file".equals(source.getScheme())) return source.getPath();
        // Example: tree id primary:Models/x from the external storage provider becomes
        // 内部存储/Models/x; other ids are returned raw.
        String path = DocumentsContract.getTreeDocumentId(source);
        return "com.android.externalstorage.documents".equals(source.getAuthority())
                ? path.replaceFirst("^primary:", "内部存储/") : path;
    }

    /** Deletes a copied model after moving it outside the scanned root, then releases its grant. */
    static synchronized boolean deleteCopy(Context context, File modelDir) throws IOException {
        // Both sides are canonical, so parents are compared by their real location.
        File bundled = ModelCatalog.modelsRoot(context).getCanonicalFile();
        File parent = modelDir.getCanonicalFile().getParentFile();
        // Only direct, non-hidden, non-link children of the root or .local may be deleted.
        if (Files.isSymbolicLink(modelDir.toPath())
                || (!bundled.equals(parent) && !new File(bundled, ".local").equals(parent))
                || modelDir.getName().startsWith(".")) {
            throw new IOException("无效的模块模型目录");
        }
        Uri source = source(modelDir);
        // The move to a random cache name removes the model from list at once, so the stillUsed
        // check below never counts it, and a failed delete leaves nothing in the scanned roots.
        File trash = new File(context.getCacheDir(), "removed-model-" + UUID.randomUUID());
        Files.move(modelDir.toPath(), trash.toPath());
        if (source != null && "content".equals(source.getScheme())) {
            boolean stillUsed = list(context).stream()
                    .anyMatch(other -> source.equals(LocalModels.source(other)));
            if (!stillUsed) releaseGrant(context, source);
        }
        // The grant is already released, even if this recursive delete fails partway.
        return ModelCatalog.deleteRecursively(trash);
    }

    private static void releaseGrant(Context context, Uri uri) {
        try {
            context.getContentResolver().releasePersistableUriPermission(
                    uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } catch (SecurityException ignored) {
            // A transient or externally revoked grant must not block deleting local data.
        }
    }

    private static File childFile(File parent, String name) throws IOException {
        // Null, blank, dot-prefixed, slash, backslash and NUL-containing names are rejected, e.g.
        // .git or a/b.
        if (name == null || name.isBlank() || name.startsWith(".")
                || name.contains("/") || name.contains("\\") || name.indexOf('\0') >= 0) {
            throw new IOException("模型目录包含无效文件名");
        }
        return new File(parent, name);
    }

    private static void copyChildren(ContentResolver resolver, Uri tree, String parentId,
                                     File parent, Set<String> visited) throws IOException {
        // Tracks document ids, so a directory reached twice aborts the copy instead of recursing
        // forever.
        if (!visited.add(parentId)) throw new IOException("模型目录包含循环引用");
        try (Cursor children = resolver.query(
                DocumentsContract.buildChildDocumentsUriUsingTree(tree, parentId), COLUMNS, null, null, null)) {
            if (children == null) throw new IOException("无法列出模型文件");
            while (children.moveToNext()) {
                String documentId = children.getString(0);
                String name = children.getString(1);
                if (name != null && name.startsWith(".")) continue;
                File child = childFile(parent, name);
                if (DocumentsContract.Document.MIME_TYPE_DIR.equals(children.getString(2))) {
                    // createDirectory and Files.copy without options both fail if the path exists,
                    // so two entries with the same display name abort the import.
                    Files.createDirectory(child.toPath());
                    copyChildren(resolver, tree, documentId, child, visited);
                } else {
                    try (InputStream input = resolver.openInputStream(
                            DocumentsContract.buildDocumentUriUsingTree(tree, documentId))) {
                        if (input == null) throw new IOException("无法读取 " + name);
                        long copied = Files.copy(input, child.toPath());
                        // Checked only when the provider reports a non-negative size; a mismatch
                        // means the copy was truncated.
                        if (!children.isNull(3) && children.getLong(3) >= 0 && copied != children.getLong(3)) {
                            throw new IOException("文件复制不完整：" + name);
                        }
                    }
                }
            }
        }
    }
}
