/*
 * Shows a dialog for viewing and managing the USER.md and MEMORY.md native memory documents of the
 * connected workspace's agent. show builds the dialog and calls load, which fetches server status
 * and document metadata on the activity's work executor and then fills rows on the UI thread. Each
 * row's button calls read, which fetches one document and opens it in document. From there, edit
 * and remove both go through confirm, which POSTs the change. A Scope created per dialog is shared
 * by every step: it carries the agent, a canEdit flag set by load, and a writing flag. Its current
 * check runs before each request and in each UI callback, so results arriving after the workspace
 * changes are dropped.
 */
package bz.mochilab.mochibot;

import android.app.AlertDialog;
import android.text.InputType;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

final class NativeMemoryScreen {
    /**
     * Returns whichever of the two strings AppUpdates.text selects for the current language.
     */
    private static String t(String chinese, String english) {
        return AppUpdates.text(chinese, english);
    }

    /**
     * The Scope built here stays with this dialog for its whole life and is passed to every later
     * step.
     */
    static void show(MainActivity activity) {
        try {
            Scope scope = new Scope(activity);
            // Stops before any UI is built when the activity is not alive, the connection is
            // paused or blocked, or the agent or workspace no longer matches.
            if (!scope.current()) {
                activity.toast(t("请先连接当前工作区。", "Connect your workspace first."));
                return;
            }
            LinearLayout layout = activity.vertical();
            layout.setPadding(activity.dp(18), activity.dp(10), activity.dp(18), activity.dp(10));
            layout.addView(activity.label(t(
                    "查看当前工作区的OpenClaw原生记忆。先读取文件状态，点开文件后才读取内容；不会自动写入或恢复已清空的聊天。",
                    "Inspect native OpenClaw memory in this workspace. Metadata is read first; document contents require an explicit selection. No automatic writes or restoration of cleared chats."), 14, MainActivity.TEXT));
            layout.addView(activity.label(t(
                    "文件存在不代表模型已成功记住或检索。记忆保存在当前服务器；托管方管理托管服务器，自建服务器由你管理。",
                    "A file's presence does not prove model recall. Memory stays on this server: a hosting operator administers hosted servers; you administer a self-hosted server."), 13, MainActivity.MUTED));
            LinearLayout documents = activity.vertical();
            layout.addView(documents);
            TextView status = activity.label("", 13, MainActivity.MUTED);
            layout.addView(status);
            // Refresh reuses the same Scope and documents container, so it also re-reads the
            // memoryAdmin flag and replaces the rows.
            layout.addView(activity.button(t("刷新文件状态", "Refresh document status"), () -> load(scope, documents, status)));
            ScrollView scroll = new ScrollView(activity);
            scroll.addView(layout);
            new AlertDialog.Builder(activity)
                    .setTitle(t("助手记忆", "Assistant memory"))
                    .setView(scroll)
                    .setPositiveButton(t("关闭", "Close"), null)
                    .create()
                    .show();
            // The first load starts after the dialog is shown; it clears and fills the documents
            // container asynchronously.
            load(scope, documents, status);
        } catch (Exception ignored) {
            activity.toast(t("无法读取当前工作区，请检查连接。", "The workspace could not be read. Check the connection."));
        }
    }

    /**
     * Both requests must succeed before anything is shown; a failure in either one leads to a
     * single status message.
     */
    private static void load(Scope scope, LinearLayout layout, TextView status) {
        // The tag marks the latest load; results of an older load are dropped.
        Object generation = new Object();
        layout.setTag(generation);
        layout.removeAllViews();
        status.setText(t("正在读取记忆状态…", "Reading memory status…"));
        scope.activity.work.execute(() -> {
            try {
                JSONObject capabilities = scope.request("/v1/status", null);
                JSONObject payload = scope.request("/v1/memory?agent=" + scope.agent, null);
                // Set on the worker thread before the UI post; the field is volatile because
                // document and confirm read it later on the UI thread.
                scope.canEdit = capabilities.optBoolean("memoryAdmin", false);
                scope.activity.runOnUiThread(() -> {
                    // The tag is compared by identity, so a newer load, which sets a new Object,
                    // makes this result stale even if its data looks the same.
                    if (!scope.current() || layout.getTag() != generation) {
                        return;
                    }
                    // Requires supported to be true and engine to be exactly "openclaw"; in any
                    // other case no document rows are added.
                    if (!payload.optBoolean("supported") || !payload.optString("engine").equals("openclaw")) {
                        status.setText(t("当前服务器尚未提供原生记忆管理。", "This server does not provide native memory management."));
                        return;
                    }
                    JSONArray documents = payload.optJSONArray("documents");
                    Set<String> shown = new HashSet<>();
                    // Only the first two entries are considered, each of USER.md and MEMORY.md at most once.
                    for (int i = 0; documents != null && i < Math.min(2, documents.length()); i++) {
                        JSONObject document = documents.optJSONObject(i);
                        if (document == null) {
                            continue;
                        }
                        String name = document.optString("name");
                        // Because && binds tighter than ||, a name is skipped when it is neither
                        // allowed name, or when it was already shown; shown.add runs only for
                        // USER.md or MEMORY.md.
                        if (!name.equals("USER.md") && !name.equals("MEMORY.md") || !shown.add(name)) {
                            continue;
                        }
                        // For example, exists true, readable true and bytes 1200 gives "Present ·
                        // 1200 bytes", while exists false gives "Not created" with no size; a
                        // negative byte count is clamped to 0.
                        String state = document.optBoolean("exists")
                                ? (document.optBoolean("readable") ? t("已存在", "Present") : t("暂不可读", "Unavailable")) + " · "
                                + Math.max(0, document.optLong("bytes")) + " bytes"
                                : t("尚未创建", "Not created");
                        layout.addView(scope.activity.label(name + " · " + state, 14, MainActivity.TEXT));
                        Button open = scope.activity.button(t("查看或管理 ", "View or manage ") + name,
                                () -> read(scope, name));
                        // Disabled only for a file that exists but is unreadable; a file that has
                        // not been created can still be opened and then edited from empty.
                        open.setEnabled(!document.optBoolean("exists") || document.optBoolean("readable"));
                        layout.addView(open);
                    }
                    JSONObject daily = payload.optJSONObject("daily");
                    // The daily count line appears only when the payload has a daily object; the
                    // explanatory sentence is always shown.
                    status.setText((daily == null ? "" : t("每日记忆文件：", "Daily memory documents: ") + Math.max(0, daily.optLong("files")) + "\n")
                            + t("本页不读取每日记忆内容。清空聊天、移除记忆文件和取消服务器任务是不同操作。",
                            "Daily memory contents are not read here. Clearing a chat, removing memory files and cancelling server tasks are separate actions."));
                });
            } catch (Exception ignored) {
                // Also guarded by the generation tag, so a failed older load cannot overwrite the
                // status of a newer one.
                scope.activity.runOnUiThread(() -> {
                    if (scope.current() && layout.getTag() == generation) {
                        status.setText(t("暂时无法读取状态。旧版服务器需升级；未修改任何记忆。",
                                "Status could not be read. Older servers need an update. No memory was changed."));
                    }
                });
            }
        });
    }

    /**
     * name is always one of the two names accepted in load, and it is placed into the query as it
     * stands.
     */
    private static void read(Scope scope, String name) {
        scope.activity.toast(t("正在读取原文…", "Reading document…"));
        scope.activity.work.execute(() -> {
            try {
                JSONObject response = scope.request("/v1/memory/document?agent=" + scope.agent
                        + "&document=" + name, null);
                // getString throws when content or revision is absent, which sends the response to
                // the catch block instead of opening a dialog.
                String text = response.getString("content");
                String revision = response.getString("revision");
                // Rejects content over 65536 UTF-8 bytes and any revision other than "missing" or
                // "sha256-" followed by 64 lowercase hex digits. For example, 30000 three-byte
                // characters come to 90000 bytes and are rejected.
                if (text.getBytes(StandardCharsets.UTF_8).length > 65536
                        || (!revision.equals("missing") && !revision.matches("sha256-[a-f0-9]{64}"))) {
                    throw new Exception("Invalid document response");
                }
                scope.activity.runOnUiThread(() -> {
                    // Only the workspace match is checked here; there is no generation tag, so
                    // each completed read opens its own dialog.
                    if (scope.current()) {
                        document(scope, name, text, revision, response.optBoolean("exists"));
                    }
                });
            } catch (Exception ignored) {
                scope.activity.toast(t("未能读取原文，未修改任何记忆。",
                        "The original text could not be read. No memory was changed."));
            }
        });
    }

    /**
     * Which actions are offered depends on canEdit as last set by load and on whether the server
     * reported that the file exists.
     */
    private static void document(Scope scope, String name, String text, String revision, boolean exists) {
        MainActivity activity = scope.activity;
        LinearLayout layout = activity.vertical();
        layout.setPadding(activity.dp(18), activity.dp(10), activity.dp(18), activity.dp(10));
        layout.addView(activity.label(t("仅针对当前工作区的这个原生文件。每日记忆、搜索索引、聊天、其他设备记录和服务器任务不会被移除。",
                "Only this native document in this workspace is affected. Daily memory, search indexes, chats, other-device history and server tasks remain."),
                13, MainActivity.MUTED));
        // The placeholder is only what is displayed; edit still receives the real text, which here
        // is empty.
        TextView content = activity.label(text.isEmpty() ? t("文件为空或尚未创建。", "The document is empty or has not been created.")
                : text, 14, MainActivity.TEXT);
        content.setTextIsSelectable(true);
        layout.addView(content);
        if (scope.canEdit) {
            layout.addView(activity.button(t("编辑此文件", "Edit this document"),
                    () -> edit(scope, name, text, revision)));
        } else {
            layout.addView(activity.label(t("当前连接只能查看记忆，修改需要工作区管理员权限。",
                    "This connection can view memory. Workspace administrator access is required to change it."),
                    13, MainActivity.MUTED));
        }
        if (exists && scope.canEdit) {
            // Remove passes a null replacement and a null note, so confirm sends no content and
            // reports its outcome only through a toast.
            layout.addView(activity.button(t("移除此原生记忆文件", "Remove this native memory document"),
                    () -> confirm(scope, name, "remove", revision, null, null)));
        }
        ScrollView scroll = new ScrollView(activity);
        scroll.addView(layout);
        new AlertDialog.Builder(activity)
                .setTitle(name)
                .setView(scroll)
                .setPositiveButton(t("关闭", "Close"), null)
                .show();
    }

    /**
     * The revision from read is carried through unchanged, so the save is tied to the text the
     * editor was filled with.
     */
    private static void edit(Scope scope, String name, String original, String revision) {
        MainActivity activity = scope.activity;
        LinearLayout layout = activity.vertical();
        layout.setPadding(activity.dp(18), activity.dp(10), activity.dp(18), activity.dp(10));
        EditText editor = new EditText(activity);
        editor.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
                | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        editor.setMinLines(8);
        editor.setMaxLines(16);
        editor.setTextSize(14);
        editor.setText(original);
        editor.setContentDescription(t("记忆文件内容", "Memory document text"));
        layout.addView(editor);
        TextView hint = activity.label(t("最多65536 UTF-8字节。保存前会校验原文版本；不会自动另存旧原文备份。",
                "Maximum 65536 UTF-8 bytes. The original revision is checked before saving; no old-text backup is created automatically."),
                13, MainActivity.MUTED);
        layout.addView(hint);
        ScrollView scroll = new ScrollView(activity);
        scroll.addView(layout);
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(t("编辑 ", "Edit ") + name)
                .setView(scroll)
                .setNegativeButton(t("取消", "Cancel"), null)
                .setPositiveButton(t("核对并保存", "Review and save"), null)
                .create();
        // The positive button is rebound so an oversized draft keeps the dialog open.
        dialog.setOnShowListener(ignored -> dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                .setOnClickListener(button -> {
                    String replacement = editor.getText().toString();
                    // Uses the same 65536-byte limit as read; returning here leaves the dialog and
                    // the draft in place.
                    if (replacement.getBytes(StandardCharsets.UTF_8).length > 65536) {
                        hint.setText(t("内容超过65536字节，请缩短后保存；草稿已保留。",
                                "The content exceeds 65536 bytes. Shorten it before saving. Your draft is kept."));
                        return;
                    }
                    // The confirmation opens on top of the editor, which stays open; the hint view
                    // receives the result message.
                    confirm(scope, name, "replace", revision, replacement, hint);
                }));
        dialog.show();
    }

    /**
     * Entry checks are repeated here because the workspace or the edit permission may have changed
     * since the dialogs were opened.
     */
    private static void confirm(Scope scope, String name, String action, String revision,
                                String replacement, TextView note) {
        if (!scope.current() || !scope.canEdit) {
            scope.activity.toast(t("请核对工作区和记忆管理权限后重新打开页面。",
                    "Check workspace and memory administration access before reopening this page."));
            return;
        }
        new AlertDialog.Builder(scope.activity)
                .setTitle(action.equals("remove")
                        ? t("移除此原生记忆文件？", "Remove this native memory document?")
                        : t("保存当前记忆文件？", "Save this memory document?"))
                .setMessage(name + "\n"
                        + t("不会另存旧原文备份。每日记忆和搜索索引可能仍保留相关信息。修改后请新建聊天；不代表模型检索已验证。",
                        "No old-text backup will be created. Daily memory and search indexes may retain related information. Start a new chat afterward; model recall is not verified."))
                .setNegativeButton(t("取消", "Cancel"), null)
                .setPositiveButton(t("确认", "Confirm"), (ignored, which) -> {
                    // Allows one write at a time per Scope; a Confirm tapped while another write
                    // is in flight does nothing, with no message.
                    if (!scope.writing.compareAndSet(false, true)) {
                        return;
                    }
                    scope.activity.work.execute(() -> {
                        try {
                            // expectedRevision is the revision read earlier, and backup is false
                            // on every request.
                            JSONObject body = new JSONObject()
                                    .put("agent", scope.agent)
                                    .put("document", name)
                                    .put("action", action)
                                    .put("expectedRevision", revision)
                                    .put("backup", false);
                            // content is sent only for replace, because remove passes a null
                            // replacement.
                            if (replacement != null) {
                                body.put("content", replacement);
                            }
                            JSONObject result = scope.request("/v1/memory/document", body);
                            // optString yields "" when revision is absent; "" fails both checks,
                            // so a response without a revision is reported as a failure.
                            String updatedRevision = result.optString("revision");
                            if (!updatedRevision.equals("missing")
                                    && !updatedRevision.matches("sha256-[a-f0-9]{64}")) {
                                throw new Exception("Invalid document response");
                            }
                            scope.activity.runOnUiThread(() -> {
                                if (!scope.current()) {
                                    return;
                                }
                                // The document rows and the open document view are not refreshed;
                                // the message tells the user to reload.
                                String message = t("文件已更新，请关闭此窗口并重新读取。新建聊天后使用；已有聊天和任务未变更。",
                                        "The document was updated. Close this window and reload it. Start a new chat to use it. Existing chats and tasks were kept.");
                                if (note != null) {
                                    note.setText(message);
                                }
                                scope.activity.toast(message);
                            });
                        } catch (Exception error) {
                            scope.activity.runOnUiThread(() -> {
                                if (!scope.current()) {
                                    return;
                                }
                                // Non-API exceptions pass a null code and status 0; the last
                                // argument is true when the interface is not English.
                                String text = ExecutionPresentation.memoryFailure(
                                        error instanceof Api.Failure ? ((Api.Failure) error).errorCode : null,
                                        error instanceof Api.Failure ? ((Api.Failure) error).status : 0,
                                        !I18n.english());
                                if (note != null) {
                                    note.setText(text);
                                }
                                scope.activity.toast(text);
                            });
                        } finally {
                            // Runs on the worker thread after either outcome, so a new write can
                            // be confirmed before the result callback reaches the UI.
                            scope.writing.set(false);
                        }
                    });
                })
                .show();
    }

    /**
     * Holds the activity, workspace scope and agent as they were when the dialog opened; current
     * compares them against the live activity.
     */
    private static final class Scope {
        final MainActivity activity;
        final String scope;
        final String agent;
        final AtomicBoolean writing = new AtomicBoolean();
        /**
         * Stays false until a successful status response in load reports memoryAdmin.
         */
        volatile boolean canEdit = false;

        Scope(MainActivity activity) throws Exception {
            this.activity = activity;
            this.scope = EventDelivery.scope(activity);
            this.agent = activity.agent;
            // Allows 1 to 80 letters, digits, underscores or hyphens; the agent is checked here
            // before it is placed in any query string or request body.
            if (!agent.matches("[A-Za-z0-9_-]{1,80}")) {
                throw new Exception("Invalid agent");
            }
        }

        /**
         * Any exception from the checks counts as not current, so callers treat it like a
         * workspace change.
         */
        boolean current() {
            try {
                return activity.alive && !ConnectionState.paused(activity)
                        && !ConnectionAccess.blocked(activity) && agent.equals(activity.agent)
                        && scope.equals(EventDelivery.scope(activity));
            } catch (Exception ignored) {
                return false;
            }
        }

        /**
         * Uses GET when body is null and POST otherwise.
         */
        JSONObject request(String path, JSONObject body) throws Exception {
            if (!current()) {
                throw new Exception("Workspace changed");
            }
            HttpURLConnection connection = Api.connection(activity, path, body == null ? "GET" : "POST");
            // Checked again after the connection is created; if the workspace changed in between,
            // the connection is dropped before the request is sent.
            if (!current()) {
                connection.disconnect();
                throw new Exception("Workspace changed");
            }
            return Api.call(connection, body);
        }
    }
}
