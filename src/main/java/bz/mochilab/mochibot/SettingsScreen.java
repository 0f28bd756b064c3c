/*
 * Builds the settings page inside MainActivity's body as a scrolling column of cards, and provides
 * the dialogs behind its buttons for connection management, advanced options, version refresh and
 * credential removal. The menu dialogs fill a label list and an action list in step, so the tapped
 * index selects the matching Runnable. Connection state is read each time from the "url"
 * preference, ConnectionState.paused and ConnectionAccess.state. Network work runs on
 * activity.work and posts back with runOnUiThread, checking activity.alive before touching views.
 * The version label created by show is passed through advanced into refreshVersions, so a
 * successful refresh can rewrite it.
 */
package bz.mochilab.mochibot;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

public final class SettingsScreen {

    /**
     * Every user-facing string in this class goes through here, with both languages supplied and
     * AppUpdates.text choosing which one to return.
     */
    static String t(String zh, String en) {
        return AppUpdates.text(zh, en);
    }

    public static void show(MainActivity activity) {
        ScrollView sv = new ScrollView(activity);
        LinearLayout content = activity.vertical();
        sv.addView(content); activity.body.addView(sv);

        LinearLayout workspace = activity.card(content, t("工作区连接", "Workspace connection"), "");
        // The status label is stored in a field on the activity rather than a local, so it can be
        // reached after show returns.
        activity.connectionStatus = activity.label(connectionSummary(activity), 13, MainActivity.MUTED);
        activity.connectionStatus.setPadding(0, activity.dp(6), 0, activity.dp(9)); workspace.addView(activity.connectionStatus);
        workspace.addView(activity.primary(t("连接管理", "Manage connection"), () -> connections(activity)));
        workspace.addView(activity.button(t("已保存的工作区", "Saved workspaces"), () -> WorkspaceScreen.show(activity)));
        // The flag only adds a red warning line here; nothing in this class clears it.
        if (Store.prefs(activity).getBoolean("workspace.recoveryError", false))
            workspace.addView(activity.label(t("工作区保存恢复未完成，远程操作已暂停。请保留本机数据后再联系支持。",
                "Workspace recovery did not finish; remote operations are paused. Keep local data and contact support."),
                13, 0xFFB42318));

        LinearLayout modelArea = activity.card(content, t("服务", "Services"), "");
        modelArea.addView(activity.button(t("模型设置", "Model settings"), () -> ModelSettings.open(activity)));
        modelArea.addView(activity.button(t("助手记忆", "Assistant memory"), () -> NativeMemoryScreen.show(activity)));
        // The appearance button appears only once a connection URL has been saved.
        if (!Store.prefs(activity).getString("url", "").isEmpty()) modelArea.addView(activity.button(t("助手昵称与头像", "Assistant name and avatar"), () -> AssistantAppearanceScreen.show(activity)));

        LanguageSettings.add(activity, activity.card(content, t("语言", "Language"), ""));

        LinearLayout timeArea = activity.card(content, t("时间与位置", "Time and location"), "");
        TextView context = activity.label(DeviceContext.summary(activity), 13, MainActivity.MUTED); timeArea.addView(context);
        timeArea.addView(activity.button(t("设置时间与城市", "Set time zone and city"), () -> TimePlaceSettings.open(activity)));
        TimePlaceSettings.refreshOnSettings(activity, context);

        LinearLayout about = activity.card(content, t("版本信息", "Version information"), "");
        TextView version = activity.label(versionInformation(activity), 13, MainActivity.MUTED);
        version.setIncludeFontPadding(false); version.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        // The target line height is 20sp converted to pixels with the current display metrics; at
        // a scaled density of 3.0 this gives 60 px.
        int acceptedHeight = Math.round(TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_SP, 20, activity.getResources().getDisplayMetrics()));
        // TextView.setLineHeight is available only from API 28 (P).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            version.setLineHeight(acceptedHeight);
        } else {
            // 旧系统只能用附加行距近似目标行高。
            version.setLineSpacing(acceptedHeight - version.getPaint().getFontMetricsInt(null), 1f);
        }
        version.setPadding(0, activity.dp(6), 0, activity.dp(6));
        about.addView(version);
        // The advanced button sits directly in the column, below the cards, and receives the
        // version label so that a refresh can update it in place.
        content.addView(activity.button(t("高级设置", "Advanced settings"), () -> advanced(activity, version)));
    }

    /**
     * The first line combines the app version with the package version code. If the package lookup
     * throws, the code shows a dash. The second line comes from ConnectionAccess.runtimeVersions.
     */
    static String versionInformation(MainActivity activity) {
        String appCode = "—";
        try { appCode = Long.toString(AppUpdates.code(
            activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0))); } catch (Exception ignored) {}
        return t("App：", "App: ") + AppUpdates.current(activity) + " (" + appCode + ")\n" +
               ConnectionAccess.runtimeVersions(activity);
    }

    /**
     * The checks run in a fixed order. With no saved URL the result is not connected. Otherwise
     * paused wins over any state, "ready" means connected, an empty state means a check is still
     * pending, and any other state reads as not connected.
     */
    static String connectionSummary(MainActivity activity) {
        if (Store.prefs(activity).getString("url", "").isEmpty())
            return t("尚未连接", "Not connected");
        String state = ConnectionAccess.state(activity);
        if (ConnectionState.paused(activity)) return t("已断开", "Disconnected");
        if ("ready".equals(state)) return t("已连接", "Connected");
        return state.isEmpty() ? t("正在检查连接…", "Checking connection…")
                               : t("未连接", "Not connected");
    }

    /**
     * The "paired" flag means only that a URL is saved. Reconnect appears only when paired and
     * paused, and Disconnect only when paired and not paused, so the two never show together. Scan
     * and paste entries are always present.
     */
    static void connections(MainActivity activity) {
        boolean paired = !Store.prefs(activity).getString("url", "").isEmpty();
        List<String> labels = new ArrayList<>();
        List<Runnable> actions = new ArrayList<>();
        if (paired && ConnectionState.paused(activity)) {
            labels.add(t("重新连接", "Reconnect")); actions.add(() -> reconnect(activity));
        }
        labels.add(t("扫码连接", "Scan to connect")); actions.add(activity::startScan);
        labels.add(t("粘贴连接码", "Paste connection code")); actions.add(() -> paste(activity));
        if (paired) {
            labels.add(t("刷新连接状态", "Refresh connection status"));
            actions.add(() -> { ConnectionAccess.check(activity, true);
                activity.toast(t("正在检查工作区状态…",
                        "Checking workspace status…")); });
        }
        if (paired && !ConnectionState.paused(activity)) {
            labels.add(t("断开连接", "Disconnect")); actions.add(activity::disconnect);
        }
        // The list index is used directly as the position in actions, so each label must be added
        // together with its action.
        new AlertDialog.Builder(activity).setTitle(t("连接管理", "Manage connection"))
            .setItems(labels.toArray(new String[0]), (d, i) -> actions.get(i).run())
            .setNegativeButton(t("关闭", "Close"), null).show();
    }

    /**
     * Pasting is refused while a connection or upload is in progress, or while the chat client
     * blocks connection changes. The trimmed text goes to confirmPair.
     */
    static void paste(MainActivity activity) {
        if (activity.connecting || activity.uploading || ChatClient.blocksConnectionChange(activity)) {
            activity.toast(t("请先等待当前任务完成", "Wait for the current task to finish."));
            return;
        }
        EditText input = activity.field(t("粘贴完整连接码", "Paste the complete connection code"), "");
        // Multi-line input capped at five visible lines lets a long code be seen whole while it is
        // edited.
        input.setSingleLine(false); input.setMaxLines(5); input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        new AlertDialog.Builder(activity).setTitle(t("粘贴连接码", "Paste connection code")).setView(input)
            .setNegativeButton(t("取消", "Cancel"), null)
            .setPositiveButton(t("读取配对信息", "Read pairing code"), (d, i) -> activity.confirmPair(input.getText().toString().trim())).show();
    }

    /**
     * Builds fields that are never shown: the URL field is prefilled with the saved URL, the token
     * field is left empty, and the status label is not added to any dialog here. All three are
     * handed to saveConnection.
     */
    static void reconnect(MainActivity activity) {
        EditText url = activity.field("", Store.prefs(activity).getString("url", ""));
        EditText token = activity.field("", "");
        TextView status = activity.label(t("正在验证保存的连接…",
            "Checking the saved connection…"), 14, MainActivity.MUTED);
        status.setPadding(activity.dp(20), activity.dp(12), activity.dp(20), activity.dp(12));
        activity.toast(t("正在重新连接…", "Reconnecting…"));
        activity.saveConnection(url, token, status);
    }

    /**
     * Without a version label, a later refresh updates only its own dialog.
     */
    static void advanced(MainActivity activity) { advanced(activity, null); }

    /**
     * Install appears only while AppUpdates.pending reports a downloaded update, and Remove
     * appears only when a URL is saved. All other entries are always listed.
     */
    static void advanced(MainActivity activity, TextView versionDisplay) {
        List<String> labels = new ArrayList<>();
        List<Runnable> actions = new ArrayList<>();
        labels.add(t("隐私政策", "Privacy policy")); actions.add(() -> PrivacyNotice.policy(activity));
        labels.add(t("系统权限", "System permissions")); actions.add(() -> {
            try {
                activity.startActivity(new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:" + activity.getPackageName())));
            } catch (RuntimeException error) {
                activity.toast(t("请在手机系统设置中打开 MochiBot。", "Open MochiBot in your phone's system settings."));
            }
        });
        // Diagnostics run on the worker thread. The result dialog is shown only if the activity is
        // still alive when the report arrives.
        labels.add(t("网络诊断", "Network diagnostics")); actions.add(() -> activity.work.execute(() -> {
            String report = NetworkDiagnostics.check(activity);
            activity.runOnUiThread(() -> { if (activity.alive)
                new AlertDialog.Builder(activity).setTitle(t("网络诊断", "Network diagnostics"))
                    .setMessage(report).setPositiveButton(t("关闭", "Close"), null).show(); });
        }));
        labels.add(t("工作区恢复记录", "Workspace recovery history")); actions.add(() -> {
            // This default message stays in place when the scopes differ, when the stored JSON has
            // no "state", or when parsing throws.
            String recovery = t(
                    "当前连接服务尚未报告恢复记录。",
                    "The current connector has not reported recovery history.");
            try {
                // 主机快照按工作区隔离，只显示当前工作区的记录。
                if (ConversationArchive.scope(activity).equals(
                        Store.prefs(activity).getString("server.version.scope", ""))) {
                    JSONObject hosting = new JSONObject(
                            Store.prefs(activity).getString("server.hosting", "{}"));
                    if (hosting.has("state")) {
                        recovery = t("工作区状态：", "Workspace state: ")
                                + hosting.optString("state");
                        // optLong returns 0 for a missing or non-numeric key, so only positive
                        // values are appended. They are read as epoch milliseconds and formatted
                        // in the default locale.
                        for (String key : new String[]{"lastPausedAt", "lastResumedAt"}) {
                            long at = hosting.optLong(key);
                            if (at > 0L) recovery += "\n" + t(
                                    key.equals("lastPausedAt") ? "最近技术暂停：" : "最近恢复：",
                                    key.equals("lastPausedAt")
                                        ? "Last technical pause: " : "Last resume: ")
                                    + DateFormat.getDateTimeInstance().format(new Date(at));
                        }
                        recovery += "\n" + t(
                                "这是整个工作区的记录，不代表每条任务都曾暂停或恢复。",
                                "This is workspace-level history, not an assertion that every task was paused or resumed.");
                    }
                }
            } catch (Exception ignored) {}
            new AlertDialog.Builder(activity).setTitle(t("工作区恢复记录", "Workspace recovery history"))
                    .setMessage(recovery)
                    .setPositiveButton(t("关闭", "Close"), null).show();
        });
        labels.add(t("刷新工作区版本", "Refresh workspace versions"));
        actions.add(() -> refreshVersions(activity, versionDisplay));
        labels.add(t("检查更新", "Check for updates")); actions.add(() -> AppUpdates.show(activity));
        if (AppUpdates.pending(activity)) {
            labels.add(t("安装已下载版本", "Install downloaded update"));
            actions.add(() -> AppUpdates.installPrompt(activity));
        }
        if (!Store.prefs(activity).getString("url", "").isEmpty()) {
            labels.add(t("移除连接信息", "Remove saved connection")); actions.add(() -> forget(activity));
        }
        new AlertDialog.Builder(activity).setTitle(t("高级设置", "Advanced settings"))
            .setItems(labels.toArray(new String[0]), (d, i) -> actions.get(i).run())
            .setNegativeButton(t("关闭", "Close"), null).show();
    }

    /**
     * Refreshing requires a saved URL, a non-empty token and an unpaused connection. Both values
     * are captured so the result can be matched later. The dialog opens at once with a progress
     * label. The worker then calls GET /v1/status and discards its return value, and the versions
     * shown are read afterwards from ConnectionAccess.runtimeVersions.
     */
    static void refreshVersions(MainActivity activity, TextView versionDisplay) {
        String expectedConnection = Store.prefs(activity).getString("url", "");
        String expectedToken = VoiceAlertTasks.token(activity);
        if (expectedConnection.isEmpty() || expectedToken.isEmpty()
                || ConnectionState.paused(activity)) {
            activity.toast(t("连接当前工作区后可刷新版本。",
                    "Connect your workspace before refreshing versions."));
            return;
        }
        TextView status = activity.label(t("正在读取工作区版本…",
                "Reading workspace versions…"), 14, MainActivity.MUTED);
        status.setPadding(activity.dp(20), activity.dp(14), activity.dp(20), activity.dp(14));
        new AlertDialog.Builder(activity).setTitle(t("工作区版本", "Workspace versions")).setView(status)
            .setPositiveButton(t("关闭", "Close"), null).show();
        activity.work.execute(() -> {
            try {
                Api.call(activity, "/v1/status", "GET", null);
                activity.runOnUiThread(() -> {
                    if (!activity.alive) return;
                    // 只有连接地址和访问密钥都未变化时，才显示刷新结果。
                    if (!expectedConnection.equals(Store.prefs(activity).getString("url", ""))
                            || !expectedToken.equals(VoiceAlertTasks.token(activity))) {
                        status.setText(t(
                                "连接已变化，请在当前工作区重新刷新。",
                                "The connection changed. Refresh the current workspace again."));
                        return;
                    }
                    String versions = ConnectionAccess.runtimeVersions(activity);
                    status.setText(t("已刷新\n", "Refreshed\n") + versions);
                    // The label is null when advanced was opened without one. It is skipped if it
                    // is no longer attached, for example after the settings page was replaced
                    // during the refresh.
                    if (versionDisplay != null && versionDisplay.isAttachedToWindow())
                        versionDisplay.setText(versionInformation(activity));
                });
            } catch (Exception ignored) {
                activity.runOnUiThread(() -> { if (activity.alive)
                    status.setText(t("刷新未完成。请检查工作区连接后重试，原有版本显示已保留。",
                            "Refresh did not finish. Check the workspace connection and retry. The previous version display is kept.")); });
            }
        });
    }

    /**
     * Asks for confirmation, then removes the local credentials on the worker thread. Both the
     * success path and the failure path clear the connecting flag and re-render on the UI thread.
     */
    static void forget(MainActivity activity) {
        new AlertDialog.Builder(activity).setTitle(t("移除已保存的连接？", "Remove saved connection?"))
            .setMessage(t("移除后需要重新扫码。聊天记录和本机提醒会保留。", "You will need to pair again. Chats and local reminders are kept."))
            .setNegativeButton(t("取消", "Cancel"), null)
            .setPositiveButton(t("移除", "Remove"), (d, i) -> {
                // A tap during a connection, upload or send returns silently, without any message.
                if (activity.connecting || activity.uploading || activity.sending) return;
                // Setting connecting on the UI thread before the work starts makes paste and this
                // handler refuse until the flag is cleared. The foreground job stream and the
                // voice reader are stopped first.
                activity.connecting = true; JobStreams.foreground(activity, false); activity.voiceReader.close();
                activity.work.execute(() -> {
                    try {
                        SavedWorkspaces.forgetCurrentCredentials(activity, false);
                        activity.runOnUiThread(() -> {
                            activity.connecting = false;
                            activity.resetAttachmentView();
                            activity.render();
                            activity.toast(t("本机连接凭据已移除，服务器数据未删除。",
                                    "Local credentials removed; server data was not deleted."));
                        });
                    } catch (Exception e) {
                        // The failure path also clears connecting, so the flag cannot stay set and
                        // block later connection changes.
                        activity.runOnUiThread(() -> { activity.connecting = false; activity.error(e); activity.render(); });
                    }
                });
            }).show();
    }
}
