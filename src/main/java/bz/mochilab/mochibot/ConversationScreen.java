/*
 * Shows a dialog of the conversations saved for the current workspace scope, with live search, a
 * switch for archived items and a per-row menu to rename, pin or archive. Browser builds the
 * dialog once, and each draw runs ConversationArchive.list on activity.work and posts the rows
 * back to the UI thread. Tapping a row goes through open, which either switches the chat page to
 * that conversation or falls back to a read-only preview. Browser records the scope and connection
 * generation when it is built, and current() compares them so that callbacks from a stale dialog,
 * workspace or connection do nothing. From preview, a legacy conversation can be adopted into the
 * current scope and then reopened through open.
 */
package bz.mochilab.mochibot;

import android.app.AlertDialog;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.RippleDrawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

final class ConversationScreen {
    private static String t(String zh, String en) { return AppUpdates.text(zh, en); }

    static void show(MainActivity activity) { new Browser(activity).show(); }

    static void open(MainActivity a, JSONObject item, android.app.AlertDialog dialog) {
        // Rows from draw carry the scope the browser was built for, so a tap after a workspace
        // change is ignored without a message; an item with no browserScope defaults to the
        // current scope and passes.
        if (!item.optString("browserScope", ConversationArchive.scope(a)).equals(ConversationArchive.scope(a))) return;
        if (a.uploading || a.connecting) {
            a.toast(t("请等待当前文件或连接操作完成。", "Wait for the current upload or connection operation."));
            return;
        }
        // Legacy items go to preview before the scope check below, because their stored scope
        // cannot be relied on.
        if (item.optBoolean("legacy")) { preview(a, item, dialog); return; }
        if (!ConversationArchive.scope(a).equals(item.optString("scope"))) {
            a.toast(t("这段会话属于另一个工作区。", "This conversation belongs to another workspace."));
            return;
        }
        String agent = item.optString("agent", a.agent);
        boolean selectable = false;
        // The agents preference is a comma-separated list that defaults to the current agent
        // alone; a conversation whose agent is not listed is only previewed, never switched to.
        for (String value : Store.prefs(a).getString("agents", a.agent).split(",")) {
            if (value.equals(agent)) selectable = true;
        }
        if (!selectable) {
            preview(a, item, dialog);
            return;
        }
        // commit writes both keys synchronously before the activity fields change and the page
        // renders.
        Store.prefs(a).edit().putString("conversation." + agent, item.optString("id"))
                .putString("agent", agent).commit();
        a.agent = agent;
        // Rounds the match offset down to a multiple of 50, so 137 becomes 100 and 49 becomes 0.
        a.historyOffset = (item.optInt("matchOffset", 0) / 50) * 50;
        a.jumpHistoryKey = item.optString("matchKey");
        // The rendered key joins scope and id with "|".
        a.renderedConversation = ConversationArchive.scope(a) + "|" + item.optString("id");
        a.resetAttachmentView();
        a.page = "chat";
        dialog.dismiss();
        a.render();
    }

    /**
     * Builds a read-only list from the "history.<id>" array; non-object entries are skipped, and
     * any role other than "user" is labelled as the assistant.
     */
    private static void preview(MainActivity a, JSONObject item, android.app.AlertDialog dialog) {
        ScrollView scroller = new ScrollView(a);
        LinearLayout root = a.vertical();
        root.setPadding(a.dp(18), a.dp(12), a.dp(18), a.dp(12));
        scroller.addView(root);
        root.addView(a.label(t("旧版本未保存完整的工作区归属，请先核对。这里仅查看，不会自动重发消息。",
                "The older version did not record complete workspace ownership. Review this read-only copy; messages are not resent automatically."), 13, MainActivity.MUTED));
        JSONArray messages = Store.array(a, "history." + item.optString("id"));
        for (int index = 0; index < messages.length(); index++) {
            JSONObject row = messages.optJSONObject(index);
            if (row == null) continue;
            TextView line = a.label(("user".equals(row.optString("role"))
                    ? t("你", "You") : t("助手", "Assistant"))
                    + "\n" + row.optString("text"), 15, MainActivity.TEXT);
            line.setTextIsSelectable(true);
            line.setPadding(0, a.dp(8), 0, a.dp(8));
            root.addView(line);
        }
        new android.app.AlertDialog.Builder(a).setTitle(item.optString("title", t("较早会话", "Earlier conversation")))
                .setView(scroller).setNegativeButton(I18n.t("关闭"), null)
                .setPositiveButton(t("归入当前工作区", "Assign to this workspace"), (unused, button) ->
                        new android.app.AlertDialog.Builder(a).setTitle(t("确认会话归属", "Confirm workspace"))
                        .setMessage(t("之后发送的内容会交给当前工作区；已有消息不会自动重发。"
                                + "确认这段记录属于当前工作区后再继续。",
                                "Future messages go to the current workspace. Existing messages are not resent. "
                                        + "Continue only after checking that this conversation belongs here."))
                        .setNegativeButton(I18n.t("取消"), null).setPositiveButton(t("确认", "Confirm"),
                                (ignored, action) -> {
                            try {
                                // Checked again at confirm time because the workspace can change
                                // while the two dialogs are open.
                                if (!item.optString("browserScope", ConversationArchive.scope(a))
                                        .equals(ConversationArchive.scope(a))) return;
                                ConversationArchive.adopt(a, item.optString("id"));
                                // Updates the in-memory item so that open passes its legacy and
                                // scope checks; setting legacy to false keeps open from routing
                                // straight back to preview.
                                item.put("scope", ConversationArchive.scope(a)).put("agent", a.agent)
                                        .put("legacy", false);
                                open(a, item, dialog);
                            } catch (Exception error) { a.error(error); }
                        }).show()).show();
    }

    /**
     * One instance per shown dialog; its fields are set in show and read by the draw, menu and
     * change callbacks.
     */
    private static final class Browser {
        final MainActivity activity;
        final String scope;
        /**
         * Snapshot of the connection generation, compared in current() to detect a reconnect since
         * the dialog opened.
         */
        final String connectionGeneration;
        android.app.AlertDialog dialog;
        EditText query;
        Switch archived;
        TextView count;
        LinearLayout rows;
        /**
         * Increments on every draw so that only the newest background result is applied.
         */
        int generation;

        Browser(MainActivity activity) {
            this.activity = activity;
            scope = ConversationArchive.scope(activity);
            connectionGeneration = Store.prefs(activity).getString("connection.generation", "");
        }

        /**
         * All four conditions must hold; dialog is assigned in show, so this must not run before
         * show.
         */
        boolean current() {
            return activity.alive && scope.equals(ConversationArchive.scope(activity))
                    && connectionGeneration.equals(Store.prefs(activity).getString("connection.generation", ""))
                    && dialog.isShowing();
        }

        void show() {
            LinearLayout root = activity.vertical();
            root.setPadding(activity.dp(16), activity.dp(8), activity.dp(16), activity.dp(8));
            query = activity.field(t("搜索会话、回答和文件名", "Search chats, answers and file names"), "");
            root.addView(query);
            archived = new Switch(activity);
            archived.setText(t("查看已归档会话", "Show archived conversations"));
            root.addView(archived);
            count = activity.label("", 12, MainActivity.MUTED);
            root.addView(count);
            ScrollView scroller = new ScrollView(activity);
            rows = activity.vertical();
            scroller.addView(rows);
            // A height of 0 with weight 1 lets the list take the space left below the search
            // field, switch and count.
            root.addView(scroller, new LinearLayout.LayoutParams(-1, 0, 1));
            dialog = new android.app.AlertDialog.Builder(activity).setTitle(t("历史会话", "Conversations"))
                    .setView(root).setPositiveButton(I18n.t("关闭"), null)
                    .setNeutralButton(t("新对话", "New conversation"), (unused, button) -> {
                        // Starts a new conversation by giving the current agent a fresh random
                        // UUID; the AlertDialog button also dismisses the browser.
                        if (!current()) return;
                        Store.prefs(activity).edit().putString("conversation." + activity.agent,
                                java.util.UUID.randomUUID().toString()).commit();
                        activity.resetAttachmentView();
                        activity.page = "chat";
                        activity.render();
                    }).create();
            dialog.show();
            // Sized after show, when the window exists: full width and 88% of screen height, so a
            // 2000 px tall screen gives 1760 px.
            dialog.getWindow().setLayout(-1, (int) (activity.getResources().getDisplayMetrics().heightPixels * 0.88));
            // Listeners are attached after the dialog exists, so every draw they trigger can call
            // current().
            query.addTextChangedListener(new TextWatcher() {
                @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                @Override public void onTextChanged(CharSequence s, int start, int before, int count) { draw(); }
                @Override public void afterTextChanged(Editable s) {}
            });
            archived.setOnCheckedChangeListener((button, checked) -> draw());
            draw();
        }

        void draw() {
            // For example, typing "a" then "b" quickly starts runs 1 and 2; if run 1 finishes
            // last, its result is dropped because generation is now 2.
            int run = ++generation;
            // Query text and switch state are read on the UI thread before the work is handed off.
            String needle = query.getText().toString();
            boolean showArchived = archived.isChecked();
            activity.work.execute(() -> {
                JSONArray items = ConversationArchive.list(activity, needle, showArchived);
                activity.runOnUiThread(() -> {
                    if (!current() || run != generation) return;
                    rows.removeAllViews();
                    count.setText(items.length() + t("段会话 · 搜索仅在本机进行",
                            " conversations · Search stays on this phone"));
                    for (int index = 0; index < items.length(); index++) {
                        JSONObject item = items.optJSONObject(index);
                        // Tags each row with the browser's scope so that open and preview can
                        // detect a later workspace change.
                        try { item.put("browserScope", scope); } catch (Exception ignored) {}
                        String title = item.optString("title");
                        if (title.trim().isEmpty()) title = t("未命名会话", "Untitled conversation");
                        if (item.optBoolean("pinned")) title = "★ " + title;
                        // A missing or zero updatedAt shows no date.
                        String date = item.optLong("updatedAt") > 0
                                ? DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT)
                                .format(new Date(item.optLong("updatedAt"))) : "";
                        LinearLayout card = activity.card(rows, "", "");
                        LinearLayout line = new LinearLayout(activity);
                        line.setGravity(Gravity.TOP);
                        LinearLayout text = activity.vertical();
                        TextView heading = activity.label(title, 16, MainActivity.TEXT);
                        heading.setTypeface(null, Typeface.BOLD);
                        text.addView(heading);
                        text.addView(activity.label(date + (item.optBoolean("legacy")
                                ? t(" · 归属待核对", " · Check workspace") : "")
                                + "\n" + item.optString("preview"), 13, MainActivity.MUTED));
                        line.addView(text, new LinearLayout.LayoutParams(0, -2, 1));
                        Button menu = activity.button("⋯", () -> menu(item, card));
                        menu.setContentDescription(t("会话操作", "Conversation actions"));
                        line.addView(menu, new LinearLayout.LayoutParams(activity.dp(48), activity.dp(48)));
                        card.addView(line);
                        card.setOnClickListener(ignored -> { if (current()) open(activity, item, dialog); });
                        card.setBackground(new RippleDrawable(ColorStateList.valueOf(0x220068ce),
                                activity.bg(0xffffffff, 16), null));
                    }
                });
            });
        }

        /**
         * Item ids are 1 for rename, 2 for pin and 3 for archive; the else branch below handles
         * both 2 and 3.
         */
        void menu(JSONObject item, LinearLayout anchor) {
            if (!current()) return;
            PopupMenu menu = new PopupMenu(activity, anchor);
            menu.getMenu().add(0, 1, 0, t("重命名", "Rename"));
            menu.getMenu().add(0, 2, 1, item.optBoolean("pinned") ? t("取消置顶", "Unpin") : t("置顶", "Pin"));
            menu.getMenu().add(0, 3, 2, item.optBoolean("archived")
                    ? t("移出归档", "Unarchive") : t("归档", "Archive"));
            menu.setOnMenuItemClickListener(menuItem -> {
                if (menuItem.getItemId() == 1) {
                    EditText name = activity.field(t("会话名称", "Conversation name"),
                            item.optString("title"));
                    new android.app.AlertDialog.Builder(activity).setTitle(t("重命名", "Rename"))
                            .setView(name).setNegativeButton(I18n.t("取消"), null)
                            .setPositiveButton(t("保存", "Save"), (unused, button) ->
                                    change(item, "title", name.getText().toString())).show();
                } else {
                    String field = menuItem.getItemId() == 2 ? "pinned" : "archived";
                    // Toggles the value the row had when drawn, not a freshly read one.
                    change(item, field, !item.optBoolean(field));
                }
                return true;
            });
            menu.show();
        }

        /**
         * Writes one field through ConversationArchive.edit, then redraws to show the change; on
         * failure the error is reported and the list is not redrawn.
         */
        void change(JSONObject item, String field, Object value) {
            if (!current()) return;
            try {
                ConversationArchive.edit(activity, item.optString("id"), field, value);
                draw();
            } catch (Exception error) { activity.error(error); }
        }
    }
}
