/*
 * Adds a Received card to the alarms page that lists this agent's local reminder history, newest
 * first, 20 at a time. The card can switch to the hidden entries and offers delete, restore, clear
 * and refresh. Reads and writes run on activity.work and post their results back with
 * runOnUiThread. Each callback first checks current(), so a result is dropped once the page, agent
 * or scope has changed. A tag token on rows lets only the newest load redraw the list.
 */
package bz.mochilab.mochibot;

import android.app.AlertDialog;
import android.widget.Button;
import android.widget.LinearLayout;

import java.text.DateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

final class ReminderHistoryView {
    private final MainActivity activity;
    private final String scope;
    private final String agent;
    private final LinearLayout rows;
    private Button deletedButton;
    /**
     * Number of entries drawn; Load more adds 20, and switching modes resets it to 20.
     */
    private int limit = 20;
    /**
     * True while the card lists hidden entries instead of received ones.
     */
    private boolean deleted;

    private ReminderHistoryView(MainActivity activity, LinearLayout content, String scope) {
        this.activity = activity;
        this.scope = scope;
        agent = activity.agent;
        LinearLayout panel = activity.card(content, AppUpdates.text("已收到", "Received"),
                AppUpdates.text("仅保存升级后本机实际收到的提醒，最多500条。删除只在本机隐藏，可在“已删除”恢复；不会停止服务器任务或撤回已发通知。",
                        "Stores up to 500 reminders received on this phone after this update. Delete hides local history and can be restored from Deleted; server tasks and sent notifications are kept."));
        panel.addView(activity.button(AppUpdates.text("清空历史", "Clear history"), this::snapshotClear));
        deletedButton = activity.button(AppUpdates.text("已删除", "Deleted"), () -> {
            // Switching modes updates the button label and reloads from the first page.
            deleted = !deleted;
            deletedButton.setText(deleted ? AppUpdates.text("返回已收到", "Back to received")
                    : AppUpdates.text("已删除", "Deleted"));
            limit = 20;
            load();
        });
        panel.addView(deletedButton);
        panel.addView(activity.button(AppUpdates.text("刷新历史", "Refresh history"), this::load));
        rows = activity.vertical();
        panel.addView(rows);
        load();
    }

    static void show(MainActivity activity, LinearLayout content) {
        try {
            String scope = EventDelivery.scope(activity);
            // The card is built only when a non-empty "url" preference exists; any exception here
            // shows an unavailable label instead.
            if (!Store.prefs(activity).getString("url", "").isEmpty()) {
                new ReminderHistoryView(activity, content, scope);
            }
        } catch (Exception error) {
            content.addView(activity.label(AppUpdates.text("本机提醒历史暂不可用。",
                    "Local reminder history is unavailable."), 13, MainActivity.MUTED));
        }
    }

    /**
     * The view counts as current only while the activity is alive, on the alarms page, the rows
     * are attached, and the agent and scope are unchanged; any exception counts as not current.
     */
    private boolean current() {
        try {
            return activity.alive && activity.page.equals("alarms")
                    && rows.isAttachedToWindow() && agent.equals(activity.agent)
                    && scope.equals(EventDelivery.scope(activity));
        } catch (Exception ignored) {
            return false;
        }
    }

    private void load() {
        // Mode and limit are copied before going to the background, so a click during the read
        // cannot change what this load draws.
        boolean showDeleted = deleted;
        int showLimit = limit;
        // A newer load replaces the tag, so an older read that finishes later fails the identity
        // check and draws nothing.
        Object token = new Object();
        rows.setTag(token);
        activity.work.execute(() -> {
            try {
                List<ReminderHistory.Entry> entries = ReminderHistoryStore.read(activity, scope)
                        .entries(agent, showDeleted);
                activity.runOnUiThread(() -> {
                    if (current() && rows.getTag() == token) draw(entries, showDeleted, showLimit);
                });
            } catch (Exception error) {
                activity.runOnUiThread(() -> {
                    if (current() && rows.getTag() == token) {
                        rows.removeAllViews();
                        rows.addView(activity.label(AppUpdates.text(
                                "历史读取失败，原始接收和播报记录不会被清空。",
                                "History could not be read. Reception and speech records are kept."),
                                13, MainActivity.MUTED));
                    }
                });
            }
        });
    }

    private void draw(List<ReminderHistory.Entry> entries, boolean showDeleted, int showLimit) {
        rows.removeAllViews();
        rows.addView(activity.label(showDeleted ? AppUpdates.text("已删除", "Deleted")
                : AppUpdates.text("已收到", "Received"), 15, MainActivity.TEXT));
        if (entries.isEmpty()) {
            rows.addView(activity.label(AppUpdates.text("暂无记录", "No records"), 13, MainActivity.MUTED));
        }
        // Entries arrive oldest first and are drawn from the end. With 45 entries and a limit of
        // 20, start is 25, so indices 44 down to 25 are shown and a Load more button follows.
        int start = Math.max(0, entries.size() - showLimit);
        for (int index = entries.size() - 1; index >= start; index--) {
            ReminderHistory.Entry item = entries.get(index);
            LinearLayout panel = activity.card(rows, DateFormat.getDateTimeInstance(
                    DateFormat.SHORT, DateFormat.SHORT, I18n.locale()).format(new Date(item.time)),
                    item.text);
            panel.addView(activity.button(showDeleted ? AppUpdates.text("恢复", "Restore")
                    : AppUpdates.text("删除", "Delete"), () -> change(
                    Collections.singleton(item.id), !showDeleted)));
        }
        if (entries.size() > showLimit) {
            rows.addView(activity.button(AppUpdates.text("加载更多", "Load more"), () -> {
                limit += 20;
                load();
            }));
        }
    }

    /**
     * Reads the shown IDs first and asks for confirmation. Only that snapshot is hidden, so
     * reminders received while the dialog is open stay visible.
     */
    private void snapshotClear() {
        activity.work.execute(() -> {
            try {
                Set<String> visibleIDs = new LinkedHashSet<>(ReminderHistoryStore
                        .read(activity, scope).visibleIDs(agent));
                activity.runOnUiThread(() -> {
                    if (!current()) return;
                    new AlertDialog.Builder(activity)
                            .setTitle(AppUpdates.text("清空本机已收到的历史？",
                                    "Clear received history on this phone?"))
                            .setMessage(AppUpdates.text("将当前 ", "Move the current ") + visibleIDs.size()
                                    + AppUpdates.text(" 条记录移到“已删除”，可恢复。确认后新收到的提醒会保留；不会停止服务器任务。",
                                    " records to Deleted, where they can be restored. Newly received reminders are kept. Server tasks continue."))
                            .setNegativeButton(AppUpdates.text("取消", "Cancel"), null)
                            .setPositiveButton(AppUpdates.text("清空历史", "Clear history"),
                                    (dialog, which) -> {
                                if (current()) change(visibleIDs, true);
                            })
                            .show();
                });
            } catch (Exception error) {
                activity.toast(AppUpdates.text("未能读取历史，未清空任何记录。",
                        "Could not read history. No records were cleared."));
            }
        });
    }

    /**
     * Runs the write in the background and reloads on success; a failure only shows a toast, and
     * the list stays as drawn.
     */
    private void change(Set<String> ids, boolean value) {
        if (!current()) return;
        activity.work.execute(() -> {
            try {
                ReminderHistoryStore.setDeleted(activity, scope, agent, ids, value);
                activity.runOnUiThread(() -> {
                    if (current()) load();
                });
            } catch (Exception error) {
                activity.runOnUiThread(() -> {
                    if (current()) activity.toast(AppUpdates.text("历史修改未保存，请重试。",
                            "The history change was not saved. Please retry."));
                });
            }
        });
    }
}
