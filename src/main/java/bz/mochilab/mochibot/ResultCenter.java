/*
 * Shows a results dialog that merges in-flight tasks from the chat client with locally archived
 * results, filtered by search text and a category, and lets the user page further back through
 * server results. Browser holds the dialog's state: draw lists matches on the worker executor and
 * applies them on the UI thread only if no newer draw has started and the scope and connection
 * snapshot still hold. fetch imports one server page into the archive and then calls draw. detail
 * opens one result with download, continue and delete actions, and each action checks the scope
 * again when it runs.
 */
package bz.mochilab.mochibot;

import android.app.AlertDialog;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.RippleDrawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import java.net.URLEncoder;
import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

final class ResultCenter {
    /**
     * Every visible string in this file goes through this helper, which passes both language
     * variants to AppUpdates.text.
     */
    static String t(String chinese, String english) {
        return AppUpdates.text(chinese, english);
    }

    static void show(MainActivity activity) { new Browser(activity).show(); }

    /**
     * Returns the nested "result" object when there is one, or else the task itself, so callers
     * can read "text", "files" and "error" from either shape.
     */
    static JSONObject result(JSONObject task) {
        JSONObject result = task.optJSONObject("result");
        return result == null ? task : result;
    }

    /**
     * Records the scope and connection generation at construction, so current() can detect a
     * workspace or connection change while the dialog is open.
     */
    private static final class Browser {
        final MainActivity activity;
        final String scope;
        final String connectionGeneration;
        /**
         * Maximum number of local rows shown; reset to 50 when the query or filter changes and
         * raised by 50 by the "more" button.
         */
        int count = 50;
        LinearLayout rows;
        EditText query;
        TextView state;
        AlertDialog dialog;
        Spinner filters;
        /**
         * Server paging cursor: null starts from the newest page, and a non-null value adds the
         * "sync earlier" button.
         */
        String before;
        /**
         * Raised by each draw so that a slower earlier query cannot overwrite a newer one.
         */
        int generation;
        /**
         * Blocks overlapping fetches; it is only set or cleared on the UI thread.
         */
        boolean fetching;
        Browser(MainActivity activity) {
            this.activity = activity;
            scope = ConversationArchive.scope(activity);
            connectionGeneration = Store.prefs(activity).getString("connection.generation", "");
        }
        /**
         * True only while the activity is alive, scope and connection generation are unchanged,
         * and the dialog is still showing; dialog must already exist before this is called.
         */
        boolean current() {
            return activity.alive && scope.equals(ConversationArchive.scope(activity))
                    && connectionGeneration.equals(Store.prefs(activity).getString("connection.generation", ""))
                    && dialog.isShowing();
        }
        void show() {
            LinearLayout layout = activity.vertical();
            layout.setPadding(activity.dp(16), activity.dp(8), activity.dp(16), activity.dp(8));
            query = activity.field(t("搜索任务、结果和文件名", "Search tasks, results and files"), "");
            layout.addView(query);
            filters = new Spinner(activity);
            filters.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_spinner_dropdown_item,
                    new String[]{
                            t("全部", "All"),
                            t("执行中", "Active"),
                            t("未读", "Unread"),
                            t("需要核对", "Needs review"),
                            t("有文件", "Has files")}));
            layout.addView(filters);
            state = activity.label("", 12, MainActivity.MUTED);
            layout.addView(state);
            ScrollView scroll = new ScrollView(activity);
            rows = activity.vertical();
            scroll.addView(rows);
            // Full width, zero height with weight 1, so the scroll area takes whatever height the
            // search field, spinner and label leave.
            layout.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
            dialog = new AlertDialog.Builder(activity)
                    .setTitle(t("结果中心", "Results"))
                    .setView(layout)
                    .setNegativeButton(I18n.t("关闭"), null)
                    .setPositiveButton(t("从服务器刷新", "Refresh from server"), null)
                    .create();
            dialog.show();
            // Width fills the screen and height is 88% of it, e.g. 2000 px tall gives 1760 px.
            dialog.getWindow().setLayout(-1, (int) (activity.getResources().getDisplayMetrics().heightPixels * 0.88));
            // The listener is attached after show(), so this button does not dismiss the dialog;
            // clearing before restarts sync from the newest server page.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
                before = null;
                fetch();
            });
            query.addTextChangedListener(new TextWatcher() {
                public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
                // Every keystroke resets paging and redraws; the generation counter drops the
                // results of earlier keystrokes.
                public void onTextChanged(CharSequence s, int a, int b, int c) {
                    count = 50;
                    draw();
                }
                public void afterTextChanged(Editable s) {}
            });
            filters.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() {
                public void onItemSelected(android.widget.AdapterView<?> p, View v, int pos, long id) {
                    count = 50;
                    draw();
                }
                public void onNothingSelected(android.widget.AdapterView<?> p) {}
            });
            draw();
        }
        void draw() {
            // Captured so the UI callback can compare it with the latest generation.
            final int current = ++generation;
            final String text = query.getText().toString();
            final int filterIndex = filters.getSelectedItemPosition();
            // Order must match the spinner labels: position 3, "Needs review", maps to
            // "attention".
            final String filter = new String[]{"all", "active", "unread", "attention", "files"}[filterIndex];
            activity.work.execute(() -> {
                try {
                    // Seeding runs before every listing, on the worker thread.
                    ResultArchive.get(activity).seed(activity);
                    // One extra row tells whether a "more" button is needed.
                    JSONArray local = filter.equals("active") ? new JSONArray()
                        : ResultArchive.get(activity).list(scope, text, filter, count + 1, 0);
                    JSONArray active = new JSONArray();
                    // Active tasks come from the chat client, not the archive, so the "active"
                    // filter skips the archive query entirely.
                    JSONArray tasks = ChatClient.tasks(activity);
                    if (filter.equals("all") || filter.equals("active")) {
                        // Walks the task list from last to first, so active rows appear in reverse
                        // list order.
                        for (int i = tasks.length() - 1; i >= 0; i--) {
                            JSONObject task = tasks.optJSONObject(i);
                            // Keeps only non-null active tasks in this scope, or tasks with no
                            // scope whose server equals the stored "url" preference.
                            if (task == null || !ChatClient.active(task.optString("status"))
                                    || !(scope.equals(task.optString("scope"))
                                            || task.optString("scope").isEmpty()
                                                    && task.optString("server").equals(
                                                            Store.prefs(activity).getString("url", "")))) continue;
                            // Case-insensitive substring match on the display text; an empty query
                            // matches every task.
                            if (task.optString("display").toLowerCase(Locale.ROOT).contains(
                                    text.toLowerCase(Locale.ROOT))) active.put(task);
                        }
                    }
                    activity.runOnUiThread(() -> {
                        // Drops the result if the dialog is stale or a newer draw has started.
                        if (!current() || current != generation) return;
                        rows.removeAllViews();
                        state.setText(t("本机结果与已同步记录 · 不会自动重跑任务",
                                "Local and synced results · No task reruns"));
                        for (int i = 0; i < active.length(); i++) row(active.optJSONObject(i));
                        // Only count rows are shown even though count + 1 were queried: with count
                        // 50 and 51 local rows, 50 appear along with the "more" button.
                        for (int i = 0; i < Math.min(count, local.length()); i++) row(local.optJSONObject(i));
                        // The empty message appears only when both active and local lists are
                        // empty.
                        if (active.length() + local.length() == 0) rows.addView(activity.label(
                                t("暂无匹配结果", "No matching results"), 14, MainActivity.MUTED));
                        if (local.length() > count) rows.addView(activity.button(t("显示更多本机结果", "More local results"), () -> {
                            count += 50;
                            draw();
                        }));
                        // Offered only while the last fetch returned a cursor.
                        if (before != null) rows.addView(activity.button(
                                t("同步更早的服务器结果", "Sync earlier server results"), () -> fetch()));
                    });
                } catch (Exception e) {
                    // On failure only the state label changes; the rows from the last successful
                    // draw stay.
                    activity.runOnUiThread(() -> {
                        if (current()) state.setText(t("未能读取结果：", "Could not read results: ") + e.getMessage());
                    });
                }
            });
        }
        void row(JSONObject task) {
            if (task == null) return;
            String display = ConversationArchive.shortText(task.optString("display", t("任务", "Task")), 70);
            String status = task.optString("status");
            // Any status that is neither active nor "done" is shown as needing review.
            String kind = t("执行中", "Active");
            if (!ChatClient.active(status)) {
                kind = status.equals("done") ? t("已完成", "Completed")
                        : t("需要核对", "Needs review");
            }
            // A legacy mark replaces the unread mark, so a legacy row never shows as unread.
            if (task.optBoolean("legacy")) {
                kind += t(" · 归属待核对", " · Check workspace");
            } else if (!task.optBoolean("read")) {
                kind += t(" · 未读", " · Unread");
            }
            String error = task.optString("error");
            // When createdAt is zero or missing the date is left out, but the subtitle still
            // starts with " · ".
            String subtitle = (task.optLong("createdAt") > 0
                            ? DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(new Date(task.optLong("createdAt")))
                            : "")
                    + " · " + kind + "\n" + ConversationArchive.shortText(result(task).optString("text", error), 130);
            LinearLayout row = activity.card(rows, display, subtitle);
            // detail marks the record read synchronously before returning, so the immediate redraw
            // already drops the unread mark.
            row.setOnClickListener(v -> {
                ResultCenter.detail(activity, task, scope);
                draw();
            });
            // Ripple tint 0x220068CE is a translucent blue drawn over a white rounded background.
            row.setBackground(new RippleDrawable(ColorStateList.valueOf(0x220068CE),
                    activity.bg(Color.WHITE, 16), null));
            row.setContentDescription(display + " " + subtitle);
        }
        void fetch() {
            // Ignored while a fetch is running or once the dialog is stale.
            if (fetching || !current()) return;
            if (!ConnectionAccess.capability(activity, "resultsIndex")) {
                state.setText(t("此服务器暂不支持结果同步，本机记录仍可查看。",
                        "This server does not support result sync. Local results remain available."));
                return;
            }
            fetching = true; state.setText(t("正在同步…", "Syncing…"));
            // Agent and cursor are read on the UI thread before the worker starts, so later
            // changes do not affect this request.
            String agent = activity.agent; String cursor = before;
            activity.work.execute(() -> {
                try {
                    // For example agent "a b" with no cursor gives
                    // "/v1/results?agent=a+b&limit=20".
                    String path = "/v1/results?agent=" + URLEncoder.encode(agent, "UTF-8")
                            + "&limit=20"
                            + (cursor == null ? "" : "&before=" + URLEncoder.encode(cursor, "UTF-8"));
                    // Response size is capped at 12 MiB and the call is tied to the scope captured
                    // at construction.
                    JSONObject value = Api.callLimitedScoped(activity, path,
                            "GET", null, 12 * 1024 * 1024, scope);
                    // If the workspace or connection changed during the request, the page is
                    // discarded without a message; finally still clears fetching.
                    if (!scope.equals(ConversationArchive.scope(activity))
                            || !connectionGeneration.equals(Store.prefs(activity).getString(
                                "connection.generation", ""))) return;
                    ResultArchive.get(activity).importPage(scope, agent, value.getJSONArray("jobs"));
                    // A null or missing nextBefore clears the cursor, which hides the "sync
                    // earlier" button on the next draw.
                    String next = value.isNull("nextBefore") ? null : value.optString("nextBefore", null);
                    activity.runOnUiThread(() -> {
                        if (!current()) return;
                        // The cursor advances only while the dialog is current, so a stale page
                        // never moves paging.
                        before = next;
                        draw();
                    });
                } catch (Exception e) {
                    activity.runOnUiThread(() -> {
                        if (current()) state.setText(t(
                                "同步未完成，本机结果仍保留。",
                                "Sync did not finish. Local results are kept."));
                    });
                } finally { activity.runOnUiThread(() -> fetching = false); }
            });
        }
    }
    /**
     * Does nothing if the active scope no longer matches the scope the record was listed under.
     */
    static void detail(MainActivity activity, JSONObject task, String scope) {
        if (!scope.equals(ConversationArchive.scope(activity))) return;
        // A failure to mark the record read is ignored, so the detail view still opens.
        try { ResultArchive.get(activity).markRead(scope, task.optString("id")); } catch (Exception ignored) {}
        LinearLayout box = activity.vertical();
        box.setPadding(activity.dp(18), activity.dp(12), activity.dp(18), activity.dp(12));
        ScrollView scroll = new ScrollView(activity);
        scroll.addView(box);
        // Text falls back from the result text to the result error and then to the task error.
        ReplyView.add(activity, box, result(task).optString("text",
                result(task).optString("error", task.optString("error"))));
        if (!ChatClient.timing(task).isEmpty()) box.addView(activity.label(ChatClient.timing(task), 12, MainActivity.MUTED));
        if (task.optBoolean("legacy")) {
            box.addView(activity.label(t(
                    "旧版本未保存完整归属；本记录只读，不会下载、复用或重发。可从服务器刷新核实真实记录。",
                    "This older record lacks complete workspace ownership. It is read-only: no downloading, reuse or resubmission. Refresh from the server to verify it."),
                    13, MainActivity.MUTED));
        }
        // Legacy records show no file actions, matching their read-only note.
        JSONArray files = task.optBoolean("legacy") ? null : result(task).optJSONArray("files");
        if (files != null) for (int i = 0; i < files.length(); i++) {
            JSONObject file = files.optJSONObject(i); if (file == null) continue;
            String name = file.optString("name");
            box.addView(activity.button(t("下载 · ", "Download · ") + name, () -> {
                // The scope is checked again at click time because the dialog can outlive a
                // workspace switch.
                if (scope.equals(ConversationArchive.scope(activity))) {
                    activity.download(task.optString("id"), name);
                }
            }));
            // Reusing a file requires a record that is not read-only and a server advertising
            // "fileReferences".
            if (!task.optBoolean("readOnly")
                    && ConnectionAccess.capability(activity, "fileReferences")) {
                box.addView(activity.button(t("用这个文件继续处理", "Continue with this file"),
                        () -> FileLibrary.choose(activity, task, file, scope)));
            }
            if (!file.optString("sha256").isEmpty()) box.addView(
                    activity.label("SHA-256: " + file.optString("sha256"), 11, MainActivity.MUTED));
            if (file.optJSONArray("derivedFrom") != null) box.addView(activity.label(
                    t("来源版本：", "Source version: ") + file.optJSONArray("derivedFrom").toString(),
                    11, MainActivity.MUTED));
        }
        if (task.optBoolean("readOnly")) {
            box.addView(activity.label(t(
                    "此记录没有会话编号，仅支持查看和下载。",
                    "This result has no conversation ID. Viewing and downloading are available."),
                    13, MainActivity.MUTED));
        }
        // Same classification as the list rows: neither active nor done means the user should
        // check the server outcome.
        if (!ChatClient.active(task.optString("status")) && !task.optString("status").equals("done")) {
            box.addView(activity.label(t(
                    "请先核对服务器结果。这里不会自动重新执行。",
                    "Check the server outcome first. Nothing is rerun automatically here."),
                    13, MainActivity.MUTED));
        }
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(ConversationArchive.shortText(task.optString("display",
                        t("任务结果", "Result")), 50))
                .setView(scroll)
                .setPositiveButton(I18n.t("关闭"), null)
                .create();
        // "Continue chat" needs a non-legacy, non-read-only record that carries a conversation ID.
        if (!task.optBoolean("legacy") && !task.optBoolean("readOnly")
                && !task.optString("conversation").isEmpty()) {
            dialog.setButton(AlertDialog.BUTTON_NEUTRAL,
                    t("继续对话", "Continue chat"),
                    (button, which) -> {
            if (!scope.equals(ConversationArchive.scope(activity))) return;
            // Switching conversations is refused during an upload or connection.
            if (activity.uploading || activity.connecting) {
                activity.toast(t("请等待当前操作完成。",
                        "Wait for the current operation."));
                return;
            }
            activity.resetAttachmentView();
            String agent = task.optString("agent", activity.agent);
            // A conversation hidden in the archive cannot be reopened.
            if (ConversationArchive.hidden(activity, task.optString("conversation"))) {
                activity.toast(t(
                        "原对话已清空，请在新对话中继续。",
                        "The original chat was cleared. Continue in a new chat."));
                return;
            }
            boolean allowed = false;
            // The task's agent must appear in the comma-separated "agents" preference, which
            // defaults to the current agent; otherwise the click does nothing.
            for (String item : Store.prefs(activity).getString("agents", activity.agent).split(",")) {
                if (item.equals(agent)) allowed = true;
            }
            if (!allowed) return;
            // commit() writes synchronously, so render() already reads the new conversation and
            // agent.
            Store.prefs(activity).edit().putString("conversation." + agent,
                    task.optString("conversation")).putString("agent", agent).commit();
            activity.agent = agent; activity.page = "chat"; activity.render();
        });
        }
        // JobControls gets the dialog before it is shown, so its actions can refer to it.
        JobControls.add(activity, box, task, scope, dialog);
        // Legacy records get no delete button.
        if (!task.optBoolean("legacy")) {
            box.addView(activity.button(t("从本机删除成果记录",
                    "Delete this local result"),
                    () -> new AlertDialog.Builder(activity)
                    .setTitle(t("删除此成果记录？", "Delete this result?"))
                    .setMessage(t("从本机移除此记录；刷新不会恢复它。不会删除服务器文件或取消任务。",
                            "Remove this local record; refresh will not restore it. Server files and tasks are not deleted."))
                    .setNegativeButton(I18n.t("取消"), null)
                    .setPositiveButton(t("删除", "Delete"), (d, w) -> {
                        // Deletion is skipped if the scope changed while the confirmation was
                        // open; on failure the detail dialog stays open and the error is reported.
                        if (!scope.equals(ConversationArchive.scope(activity))) return;
                        try {
                            ResultArchive.get(activity).delete(scope, task.optString("id"));
                            dialog.dismiss();
                        } catch (Exception e) { activity.error(e); }
                    }).show()));
        }
        dialog.show();
    }
}
