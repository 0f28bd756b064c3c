/*
 * Lists saved workspaces in a dialog and offers switch, rename and remove actions on each. show()
 * loads the list on the work executor and builds the dialog on the UI thread; picking a row opens
 * actions(), which confirms the choice and hands switches and removals to change(). change() marks
 * the activity as connecting, stops reading and foreground job streaming, runs the storage action
 * off the UI thread, then restores the screen on success or failure. Any switch or removal is
 * refused while the activity reports connecting, uploading or sending.
 */
package bz.mochilab.mochibot;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.List;

final class WorkspaceScreen {
    /**
     * Storage action run on the work executor; it may throw, and change() reports the failure.
     */
    interface Change { void run() throws Exception; }
    private static String translate(String chinese, String english) {
        return AppUpdates.text(chinese, english);
    }

    static void show(MainActivity activity) {
        // Captured before the background load so a connection change that happens meanwhile can be
        // detected.
        String generation = Store.prefs(activity).getString("connection.generation", "");
        activity.work.execute(() -> {
            try {
                List<SavedWorkspaces.Entry> items = SavedWorkspaces.list(activity);
                activity.runOnUiThread(() -> {
                    // Skips showing the list if the activity is gone or the connection generation
                    // changed while loading, since the entries may be out of date.
                    if (!activity.alive || !generation.equals(Store.prefs(activity)
                            .getString("connection.generation", ""))) return;
                LinearLayout out = activity.vertical();
                out.setPadding(activity.dp(18), activity.dp(8), activity.dp(18), activity.dp(8));
                ScrollView scroll = new ScrollView(activity); scroll.addView(out);
                out.addView(activity.label(translate("已保存的连接、聊天、模型状态和助手外观按工作区分开。切换不会取消服务器任务；正在处理任务或上传时请先等待。本机定时提醒保持运行。", "Saved connections, chats, model state and assistant appearance stay separate. Switching does not cancel server tasks; wait for active jobs and uploads. Local alarms keep running."), 13, MainActivity.MUTED));
                // The neutral button starts pairing, which is how new entries appear in this list.
                AlertDialog dialog = new AlertDialog.Builder(activity).setTitle(translate("我的工作区", "My workspaces"))
                        .setView(scroll).setPositiveButton(I18n.t("关闭"), null)
                        .setNeutralButton(translate("添加工作区", "Add workspace"), (d, w) -> activity.startScan()).create();
                for (SavedWorkspaces.Entry item : items) {
                    View row = activity.card(out, item.name + (item.active ? translate(" · 当前", " · Current") : ""), item.server + "\n" + item.agent);
                    // Each row passes the list dialog along so an action can dismiss it before
                    // changing workspaces.
                    row.setOnClickListener(v -> actions(activity, item, dialog));
                }
                if (items.isEmpty()) out.addView(activity.label(translate("扫码连接后会保存在这里。", "Connections appear here after pairing."), 14, MainActivity.MUTED));
                dialog.show();
                });
            } catch (Exception failure) { activity.error(failure); }
        });
    }

    private static void actions(MainActivity activity, SavedWorkspaces.Entry item, AlertDialog parent) {
        // The active workspace omits the switch entry, so its list has two items instead of three.
        String[] labels = item.active ? new String[] {translate("重命名", "Rename"), translate("移除本机保存", "Remove local profile")} :
                new String[] {translate("切换到此工作区", "Switch workspace"), translate("重命名", "Rename"), translate("移除本机保存", "Remove local profile")};
        new AlertDialog.Builder(activity).setTitle(item.name).setItems(labels, (d, which) -> {
            // The active workspace has no "switch" entry, so shift indices to match.
            if (item.active) which++;
            // After the shift, 0 is switch, 1 is rename and anything else is remove, for both list
            // lengths.
            if (which == 0) {
                if (activity.connecting || activity.uploading || activity.sending) {
                    activity.toast(translate("请等待当前操作完成。", "Wait for the current operation.")); return;
                }
                // Closes the list first because change() re-renders the activity and the entries
                // would be stale.
                parent.dismiss();
                change(activity, () -> SavedWorkspaces.activate(activity, item.id, false));
            } else if (which == 1) {
                EditText input = activity.field(translate("工作区名称", "Workspace name"), item.name);
                new AlertDialog.Builder(activity).setTitle(translate("重命名", "Rename")).setView(input)
                        .setNegativeButton(I18n.t("取消"), null).setPositiveButton(translate("保存", "Save"), (d2, w) -> {
                            String name = input.getText().toString();
                            // Renaming runs on the work executor; on success the list is dismissed
                            // and reloaded so the new name shows.
                            activity.work.execute(() -> {
                                try { SavedWorkspaces.rename(activity, item.id, name);
                                    activity.runOnUiThread(() -> { parent.dismiss(); show(activity); });
                                } catch (Exception failure) { activity.error(failure); }
                            });
                        }).show();
            } else {
                new AlertDialog.Builder(activity).setTitle(translate("移除本机工作区保存？", "Remove this saved workspace?"))
                        .setMessage(translate("移除本机保存的连接与会话快照。不会删除服务器、文件、记忆或任务。之后可重新扫码连接。", "Removes the local connection and chat snapshot. Server files, memory and tasks are not deleted. Pair again later if needed."))
                        .setNegativeButton(I18n.t("取消"), null).setPositiveButton(translate("移除", "Remove"), (d2, w) -> {
                            // Checked again at confirmation time because an operation may have
                            // started while the confirm dialog was open.
                            if (activity.connecting || activity.uploading || activity.sending) {
                                activity.toast(translate("请等待当前操作完成。", "Wait for the current operation.")); return;
                            }
                            parent.dismiss();
                            change(activity, () -> SavedWorkspaces.delete(activity, item.id, false));
                        }).show();
            }
        }).show();
    }

    /**
     * Runs a workspace change with the activity held in a connecting state so the busy guards in
     * actions() refuse other switches meanwhile.
     */
    private static void change(MainActivity activity, Change action) {
        // Reading and job streaming are stopped before the stored workspace changes underneath
        // them.
        activity.connecting = true; activity.voiceReader.close(); JobStreams.foreground(activity, false);
        activity.work.execute(() -> {
            try {
                action.run();
                activity.runOnUiThread(() -> {
                    activity.connecting = false; activity.resetAttachmentView();
                    // Reloads the agent from the now active workspace's preferences, using main
                    // when none is stored, and then shows settings.
                    activity.agent = Store.prefs(activity).getString("agent", "main");
                    activity.page = "settings"; activity.render(); if (activity.foreground) activity.startForegroundWork();
                    activity.toast(translate("工作区已切换／更新", "Workspace updated"));
                });
            } catch (Exception failure) {
                // On failure the connecting flag is cleared and foreground work restarted if it
                // was on, so the app is not left blocked.
                activity.runOnUiThread(() -> { activity.connecting = false; if (activity.foreground) activity.startForegroundWork(); activity.error(failure); });
            }
        });
    }
}
