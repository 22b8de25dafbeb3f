/*
 * Bottom-sheet dialog that browses a model folder one level at a time. The folder is either a
 * plain file directory or a Storage Access Framework tree URI. parents is a stack of visited
 * folders, with the current folder on top and the root at the bottom. show loads the root, tapping
 * a folder row pushes it and reloads, and the "up" row or the back key pops it. Each load rebuilds
 * the path label, reads the children on a worker thread, and posts rows to the UI thread, where a
 * generation counter discards results from superseded loads.
 */
package io.github.nortera.localainotif;

import android.app.Activity;
import android.app.Dialog;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

final class ModelFolderDialog {

    private final Activity activity;
    private final HyperSettingsUi.Palette palette;
    private final Uri tree;
    private final Dialog dialog;
    private final TextView path;
    private final LinearLayout content;
    /**
     * The head of the stack is the folder being shown. The root, pushed in the constructor, is
     * never popped, because going back is offered only when at least two entries exist.
     */
    private final ArrayDeque<Entry> parents = new ArrayDeque<>();
    /**
     * Incremented on each load; a worker's result is applied only if its token still matches. For
     * example, opening a folder (load 2) and then quickly going up (load 3) drops the result of
     * load 2.
     */
    private int generation;

    ModelFolderDialog(Activity activity, HyperSettingsUi.Palette palette, Uri tree) {
        this.activity = activity;
        this.palette = palette;
        this.tree = tree;

        dialog = HyperSettingsUi.createBottomSheetDialog(activity, palette);
        LinearLayout shell = HyperSettingsUi.createDialogCard(activity, palette);
        shell.setPadding(dp(16), dp(16), dp(16), dp(12));

        path = new TextView(activity);
        path.setTextSize(16);
        path.setTextColor(palette.textPrimary);
        path.setPadding(0, 0, 0, dp(8));
        shell.addView(path, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        ScrollView scrollView = new ScrollView(activity);
        content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        scrollView.addView(content);
        // A width of -1 means MATCH_PARENT. The list height is capped at the smaller of 320 dp and
        // half the screen height; for example, a 1600 px screen at density 3 gives min(960, 800) =
        // 800 px.
        shell.addView(
                scrollView,
                new LinearLayout.LayoutParams(
                        -1,
                        Math.min(
                                dp(320),
                                activity.getResources().getDisplayMetrics().heightPixels / 2)));

        TextView close = HyperSettingsUi.createSheetButton(
                activity,
                palette,
                "关闭",
                HyperSettingsUi.CapsuleStyle.SECONDARY_GRAY);
        close.setOnClickListener(view -> dialog.dismiss());
        shell.addView(close, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, dp(46)));
        HyperSettingsUi.attachBottomSheetContent(activity, dialog, shell);
        // The back key is consumed only when there is a parent to return to. The key-down event
        // also returns true, so the dialog does not dismiss, but navigation happens once, on
        // key-up.
        dialog.setOnKeyListener((ignored, keyCode, event) -> {
            if (keyCode != KeyEvent.KEYCODE_BACK || parents.size() < 2) {
                return false;
            }
            if (event.getAction() == KeyEvent.ACTION_UP) {
                back();
            }
            return true;
        });
        // File URIs are used as they are. A tree URI is turned into the document URI of the tree's
        // root, so that getDocumentId works on it in load.
        Uri root = "file".equals(tree.getScheme())
                ? tree
                : DocumentsContract.buildDocumentUriUsingTree(tree, DocumentsContract.getTreeDocumentId(tree));
        // The root entry is a folder with size 0, named by the tree's source label.
        parents.push(new Entry(root, LocalModels.sourceLabel(tree), true, 0));
    }

    void show() {
        dialog.show();
        load();
    }

    private void back() {
        parents.pop();
        load();
    }

    private void load() {
        Entry current = parents.element();
        int token = ++generation;
        StringBuilder displayPath = new StringBuilder();
        // The descending iterator walks from the bottom of the stack to the top, so the path reads
        // from the root to the current folder. A '/' is added only when the text does not already
        // end in one: "A" and "B" give "A/B", while "A/" and "B" also give "A/B".
        Iterator<Entry> iterator = parents.descendingIterator();
        while (iterator.hasNext()) {
            if (displayPath.length() > 0 && displayPath.charAt(displayPath.length() - 1) != '/') {
                displayPath.append('/');
            }
            displayPath.append(iterator.next().name());
        }
        HyperSettingsUi.setPathText(path, displayPath.toString());
        // Old rows are cleared at once, so until the worker finishes, only the "up" row is shown.
        content.removeAllViews();
        if (parents.size() > 1) {
            addRow("上一级", null, ignored -> back());
        }
        new Thread(() -> {
            List<Entry> entries = new ArrayList<>();
            String error = null;
            try {
                if ("file".equals(current.uri().getScheme())) {
                    // listFiles returns null for a non-directory or on an I/O error, and that is
                    // reported as the read failure.
                    File[] files = new File(current.uri().getPath()).listFiles();
                    if (files == null) {
                        throw new IOException();
                    }
                    for (File file : files) {
                        // Entries named ".import-source" are left out of the listing.
                        if (".import-source".equals(file.getName())) {
                            continue;
                        }
                        entries.add(new Entry(
                                Uri.fromFile(file),
                                file.getName(),
                                file.isDirectory(),
                                file.length()));
                    }
                } else {
                    // Lists the children of the current document within the granted tree.
                    Uri children = DocumentsContract.buildChildDocumentsUriUsingTree(
                            tree,
                            DocumentsContract.getDocumentId(current.uri()));
                    String[] columns = new String[] {
                            DocumentsContract.Document.COLUMN_DOCUMENT_ID,
                            DocumentsContract.Document.COLUMN_DISPLAY_NAME,
                            DocumentsContract.Document.COLUMN_MIME_TYPE,
                            DocumentsContract.Document.COLUMN_SIZE,
                    };
                    // try-with-resources closes the cursor; a null cursor is treated as a read
                    // failure.
                    try (Cursor cursor = activity.getContentResolver().query(children, columns, null, null, null)) {
                        if (cursor == null) {
                            throw new IOException();
                        }
                        while (cursor.moveToNext()) {
                            entries.add(new Entry(
                                    DocumentsContract.buildDocumentUriUsingTree(tree, cursor.getString(0)),
                                    cursor.getString(1),
                                    DocumentsContract.Document.MIME_TYPE_DIR.equals(cursor.getString(2)),
                                    cursor.isNull(3) ? -1 : cursor.getLong(3)));
                        }
                    }
                }
                // Reversing the boolean order puts folders (true) before files, and names within
                // each group are sorted case-insensitively.
                entries.sort(Comparator.comparing(Entry::folder)
                        .reversed()
                        .thenComparing(Entry::name, String.CASE_INSENSITIVE_ORDER));
            } catch (RuntimeException | IOException ex) {
                error = "无法读取此文件夹，请检查文件夹位置和访问权限";
            }
            String failure = error;
            activity.runOnUiThread(() -> {
                // The result is dropped if the activity is going away, the dialog is closed, or a
                // newer load has started.
                if (activity.isFinishing() || activity.isDestroyed() || !dialog.isShowing() || token != generation) {
                    return;
                }
                // An error or an empty folder shows a single row that cannot be clicked.
                if (failure != null || entries.isEmpty()) {
                    addRow(failure != null ? failure : "文件夹为空", null, null);
                    return;
                }
                for (Entry entry : entries) {
                    addRow(
                            entry.name(),
                            entry.folder() ? "文件夹" : ModelCatalog.formatBytes(entry.bytes()),
                            entry.folder() ? ignored -> {
                                parents.push(entry);
                                load();
                            } : null);
                }
            });
        }, "LocalAiNotif-view-folder").start();
    }

    private void addRow(String title, String value, View.OnClickListener click) {
        HyperSettingsUi.NavRowParts parts = HyperSettingsUi.createNavRow(
                activity,
                palette,
                title,
                null,
                value,
                false,
                false,
                false);
        // Rows without an action hide the chevron and take no clicks or focus.
        if (click == null) {
            parts.chevron.setVisibility(View.GONE);
            parts.row.setClickable(false);
            parts.row.setFocusable(false);
        } else {
            parts.row.setOnClickListener(click);
        }
        content.addView(parts.row);
    }

    private int dp(int value) {
        return HyperSettingsUi.dp(activity, value);
    }

    /**
     * bytes is -1 when the provider reports no size, and 0 for the root entry.
     */
    private record Entry(Uri uri, String name, boolean folder, long bytes) {
    }
}
