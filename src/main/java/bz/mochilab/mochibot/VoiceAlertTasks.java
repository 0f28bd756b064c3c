/*
 * Shows the reminder-task section of the alerts page: it fetches tasks from the configured server,
 * draws each one as a row with a summary and an overflow menu, and runs the details, result,
 * pause, resume and cancel actions from that menu. Every request captures the server URL and token
 * when it starts. It runs on app.work and then hands its result back to the UI thread, where
 * current() and a per-load marker object stored as the list's view tag decide whether the result
 * is still wanted. updating() disables the list and swaps the tag so open menus and late callbacks
 * do nothing. Each action then calls load() again, which re-enables the list and installs a fresh
 * marker.
 */
package bz.mochilab.mochibot;

import android.app.AlertDialog;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ScrollView;
import android.widget.TextView;

import java.net.HttpURLConnection;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

final class VoiceAlertTasks {
    /**
     * The list container is added above the refresh button, and the button reloads into that same
     * container, so a refresh replaces the rows without moving the button; the first load starts
     * at once.
     */
    static void show(MainActivity app, LinearLayout root) {
        LinearLayout list = app.vertical();
        root.addView(list);
        root.addView(app.button(
                AppUpdates.text("刷新任务", "Refresh tasks"),
                () -> load(app, list)));
        load(app, list);
    }

    /**
     * Any exception from Store.token becomes an empty string, which load() and current() treat the
     * same as not being connected.
     */
    static String token(MainActivity app) {
        try {
            return Store.token(app);
        } catch (Exception ignored) {
            return "";
        }
    }

    /**
     * Acts as the staleness guard for async results: true only when a token exists, the activity
     * is alive, the alarms page is showing, the list is still attached, and both URL and token
     * still equal the captured values. Example: switching server while a fetch is in flight
     * changes the stored URL, so the late result is dropped.
     */
    static boolean current(MainActivity app, LinearLayout root, String url, String expectedToken) {
        return !expectedToken.isEmpty()
                && app.alive
                && app.page.equals("alarms")
                && root.isAttachedToWindow()
                && url.equals(Store.prefs(app).getString("url", ""))
                && expectedToken.equals(token(app));
    }

    /**
     * Reads URL and token at call time and tags the list with a new marker; callbacks compare
     * root.getTag() against it, so only the newest load (and no load overtaken by updating()) may
     * write rows.
     */
    static void load(MainActivity app, LinearLayout root) {
        String url = Store.prefs(app).getString("url", "");
        String expectedToken = token(app);
        Object marker = new Object();
        root.setTag(marker);
        // Undoes the setEnabled(false) from updating(), so after a reload the menu click checks
        // pass again.
        root.setEnabled(true);
        root.removeAllViews();
        // These cases show a hint and never touch the network; a paused connection is treated like
        // a missing one.
        if (url.isEmpty() || expectedToken.isEmpty() || ConnectionState.paused(app)) {
            root.addView(app.label(
                    AppUpdates.text("连接助手后可查看自动提醒。", "Connect your assistant to view automatic alerts."),
                    13, MainActivity.MUTED));
            return;
        }
        if (ConnectionAccess.blocked(app)) {
            root.addView(app.label(
                    AppUpdates.text("提醒任务暂未同步。", "Reminder tasks have not been synced."),
                    13, MainActivity.MUTED));
            return;
        }
        root.addView(app.label(AppUpdates.text("正在读取…", "Loading…"),
                13, MainActivity.MUTED));
        // Network work runs on the executor, and every view change goes back through
        // runOnUiThread.
        app.work.execute(() -> {
            try {
                JSONObject response;
                try {
                    // Only a 404 or 405 from the task endpoint triggers the fallback; any other
                    // status is rethrown into the outer catch.
                    response = scoped(app, url, expectedToken, "/v1/reminder-tasks");
                } catch (Api.Failure e) {
                    // Fall back to the event action on servers without this endpoint.
                    if (e.status != 404 && e.status != 405) throw e;
                    response = call(app, url, expectedToken,
                            new JSONObject().put("action", "reminder-list"));
                }
                // getJSONArray throws when "tasks" is missing, which ends in the generic failure
                // message below.
                JSONArray tasks = response.getJSONArray("tasks");
                JSONObject caps = response.optJSONObject("capabilities");
                // A missing capabilities object becomes empty, so every optBoolean capability
                // reads false and render() offers no details, pause or resume from capabilities.
                if (caps == null) caps = new JSONObject();
                JSONObject finalCaps = caps;
                app.runOnUiThread(() -> {
                    // Both checks are needed: current() catches page or account changes, and the
                    // marker catches a newer load() or an updating() call that replaced the tag.
                    if (!current(app, root, url, expectedToken) || root.getTag() != marker) return;
                    root.removeAllViews();
                    if (tasks.length() == 0) {
                        root.addView(app.label(
                                AppUpdates.text("还没有自动提醒。在聊天中说“语音提醒”，确认方案后即可启用。", "No automatic alerts yet. Say “Voice alert” in chat, review the plan, then reply “Confirm”."),
                                13, MainActivity.MUTED));
                    }
                    // Each task renders in its own try, so a task missing spec, id or text is
                    // skipped while the rest still appear.
                    for (int i = 0; i < tasks.length(); i++) {
                        try {
                            render(app, root, tasks.getJSONObject(i), finalCaps);
                        } catch (Exception ignored) {
                        }
                    }
                });
            } catch (Exception ignored) {
                // Any failure, including a failed fallback or a "Connection changed" exception
                // from scoped(), replaces the list with one generic message, behind the same guard
                // as the success path.
                app.runOnUiThread(() -> {
                    if (!current(app, root, url, expectedToken) || root.getTag() != marker) return;
                    root.removeAllViews();
                    root.addView(app.label(
                            AppUpdates.text(
                                    "暂时无法读取任务。请检查连接并刷新；旧版服务器需先升级。",
                                    "Tasks could not be loaded. Check the connection and refresh; older servers need an update."), 13, MainActivity.MUTED));
                });
            }
        });
    }

    /**
     * Detailed form, used by the task-details dialog.
     */
    static String description(JSONObject task, JSONObject spec) {
        return description(task, spec, true);
    }

    /**
     * Builds the text in three parts: a lifecycle label, a part chosen by spec.kind, then either
     * short list suffixes or, when detailed, error, pause and timestamp lines. An unrecognised
     * kind yields only the status and a trailing separator.
     */
    static String description(JSONObject task, JSONObject spec, boolean detailed) {
        String kind = spec.optString("kind");
        String timeZone = spec.optString("timeZone");
        // A missing or unknown status falls to the review label rather than failing.
        String lifecycle = switch (task.optString("status")) {
            case "active" -> AppUpdates.text("已启用", "Active");
            case "paused" -> AppUpdates.text("已暂停", "Paused");
            case "pending" -> AppUpdates.text("待确认", "Pending confirmation");
            case "cancelled" -> AppUpdates.text("已取消", "Cancelled");
            case "done", "completed" -> AppUpdates.text("已完成", "Completed");
            default -> AppUpdates.text("状态待核对", "Status needs review");
        };
        StringBuilder builder = new StringBuilder();
        builder.append(lifecycle).append(" · ");
        if (kind.equals("once")) {
            // nextAt is preferred, then spec.at read as epoch milliseconds; a non-numeric "at"
            // reads as 0 here and ends in the raw-string branch.
            long next = task.optLong("nextAt");
            if (next <= 0) next = spec.optLong("at");
            if (next > 0) {
                DateFormat formatter = DateFormat.getDateTimeInstance(
                        DateFormat.SHORT, DateFormat.SHORT, I18n.locale());
                // The time is shown in the task's own zone; Java maps an unknown or empty zone ID
                // to GMT.
                formatter.setTimeZone(TimeZone.getTimeZone(timeZone));
                builder.append(formatter.format(new Date(next)))
                        .append(" · ").append(timeZone);
            } else if (spec.has("afterSeconds")) {
                builder.append(AppUpdates.text("确认后 ", "After confirmation: "))
                        .append(spec.optInt("afterSeconds"))
                        .append(AppUpdates.text(" 秒", " seconds"));
            } else {
                builder.append(spec.optString("at")).append(" · ").append(timeZone);
            }
        } else if (kind.equals("daily") || kind.equals("daily-task")) {
            // Weekdays use 1 for Monday through 7 for Sunday, and index 0 is a placeholder. Values
            // out of range are skipped, so [1,3,9] in English gives "Mon、Wed ".
            JSONArray weekdays = spec.optJSONArray("weekdays");
            String days = AppUpdates.text("每天 ", "Every day at ");
            if (weekdays != null) {
                String[] labels = I18n.english()
                        ? new String[]{"", "Mon", "Tue", "Wed", "Thu", "Fri", "Sat", "Sun"}
                        : new String[]{"", "周一", "周二", "周三", "周四", "周五", "周六", "周日"};
                StringBuilder selected = new StringBuilder();
                for (int i = 0; i < weekdays.length(); i++) {
                    int day = weekdays.optInt(i);
                    if (day > 0 && day < labels.length) {
                        if (selected.length() > 0) selected.append("、");
                        selected.append(labels[day]);
                    }
                }
                // With a weekdays array the "every day" prefix is replaced entirely; if no entry
                // is valid, only a single space remains before the time.
                days = selected.append(' ').toString();
            }
            builder.append(days).append(spec.optString("time"))
                    .append(" · ").append(timeZone);
            // daily-task adds a second line, and any notify value other than "conditional" reads
            // as "alert when results are ready".
            if (kind.equals("daily-task")) {
                builder.append("\n").append(AppUpdates.text("自动执行任务 · ", "Run task automatically · "))
                        .append(spec.optString("notify").equals("conditional")
                        ? AppUpdates.text("满足条件才提醒", "Alert only when the condition is met")
                        : AppUpdates.text("有结果后提醒", "Alert when results are ready"));
            }
        } else if (kind.equals("task")) {
            builder.append(AppUpdates.text("任务有结果时提醒", "Alert when task results are ready"));
        } else if (kind.equals("price")) {
            builder.append(spec.optString("symbol"));
            // org.json isNull is true for both an absent key and an explicit null, so each
            // threshold appears only when it is actually set.
            if (!spec.isNull("upPct")) {
                builder.append(" ↑ ").append(spec.optDouble("upPct")).append('%');
            }
            if (!spec.isNull("downPct")) {
                builder.append(" ↓ ").append(spec.optDouble("downPct")).append('%');
            }
            // checkSeconds defaults to 300, shown as 5 minutes; integer division rounds down, so
            // 90 shows 1 and anything under 60 shows 0.
            builder.append("\n").append(AppUpdates.text("每 ", "Check every "))
                    .append(spec.optInt("checkSeconds", 300) / 60)
                    .append(AppUpdates.text(" 分钟检查 · 不调用模型", " minutes · No model calls"));
            if (detailed) {
                // The baseline wording depends only on an exact match against one symbol string;
                // every other symbol gets the local-midnight wording.
                boolean usHours = spec.optString("symbol").equals("BABA");
                builder.append("\n").append(AppUpdates.text(
                        usHours
                                ? "以上一交易日收盘价为基准 · 公开行情可能延迟"
                                : "以当地零点开盘价为基准",
                        usHours
                                ? "Compared with previous trading close · Public data may be delayed"
                                : "Compared with local midnight opening price"));
            }
            if (task.optBoolean("marketClosed")) {
                builder.append("\n").append(AppUpdates.text(
                        detailed ? "当前休市，等待下次交易时段" : "当前休市",
                        detailed ? "Market closed; waiting for the next session" : "Market closed"));
            }
        } else if (kind.equals("script")) {
            // Compact mode always uses the generic label, and only detailed mode shows the
            // server's description, which is cut to 300 characters.
            String label = detailed
                    ? spec.optString("description", AppUpdates.text("技能自动任务", "Scheduled Skill task"))
                    : AppUpdates.text("技能自动任务", "Scheduled Skill task");
            if (label.length() > 300) label = label.substring(0, 300);
            builder.append(label);
            // The interval appears only in the compact list line and only when it is positive.
            if (!detailed && spec.optInt("intervalSeconds") > 0) {
                builder.append(" · ").append(AppUpdates.text("每 ", "Every "))
                        .append(spec.optInt("intervalSeconds"))
                        .append(AppUpdates.text(" 秒", " seconds"));
            }
        }
        // The compact branch returns here, so the error advice, pause reason and timestamps below
        // appear only in the detailed text.
        if (!detailed) {
            // Compact summary for the list; the full text and timestamps are
            // shown in the task-details dialog.
            if (task.optBoolean("serverProcessing")) {
                builder.append(" · ").append(AppUpdates.text("正在执行", "Running"));
            }
            // lastError counts only when it is present, non-null and a non-empty string.
            if (!task.isNull("lastError") && !task.optString("lastError").isEmpty()) {
                builder.append(" · ").append(AppUpdates.text("最近执行异常", "Last run needs review"));
            }
            return builder.toString();
        }
        if (!task.isNull("lastError") && !task.optString("lastError").isEmpty()) {
            builder.append("\n")
                    .append(AppUpdates.text(
                            "最近执行未完成，请查看工作区或技能配置；不要重复创建任务。",
                            "The latest run did not finish. Check workspace or Skill configuration before creating a replacement."));
        }
        if (task.optString("status").equals("paused")) {
            // An empty result from pauseReason falls back to the generic "review before
            // recreating" advice.
            String reason = ExecutionPresentation.pauseReason(
                    task.optString("pauseReason"), !I18n.english());
            builder.append("\n")
                    .append(reason.isEmpty()
                            ? AppUpdates.text(
                                    "请先核对工作区和任务状态，不要重复新建。",
                                    "Review workspace and task status before creating a replacement.")
                            : reason);
        }
        // Timestamps are added in a fixed order, and stamp() returns "" for absent or invalid
        // values, so missing fields add no line. The next-planned line reads nextCheck when nextAt
        // is null or absent.
        builder.append(stamp(task, "pausedAt",
                AppUpdates.text("暂停于 ", "Paused ")))
                .append(stamp(task, "lastRecoveryAt",
                        AppUpdates.text("最近恢复 ", "Last resumed ")))
                .append(stamp(task, "lastSuccessAt",
                        AppUpdates.text("最近成功检查 ", "Last successful check ")))
                .append(stamp(task, "lastCheckedAt",
                        AppUpdates.text("最近检查 ", "Last checked ")))
                .append(stamp(task, "lastCompletedAt",
                        AppUpdates.text("最近执行完成 ", "Last completed ")))
                .append(stamp(task, "lastMissedAt",
                        AppUpdates.text("未补发的提醒时点 ", "Missed occurrence (not replayed) ")))
                .append(stamp(task, "lastSkippedAt",
                        AppUpdates.text("跳过的过期时点 ", "Skipped stale occurrence ")))
                .append(stamp(task, "lastEmittedAt",
                        AppUpdates.text("最近发出提醒 ", "Last alert emitted ")))
                .append(stamp(task,
                        task.isNull("nextAt") ? "nextCheck" : "nextAt",
                        AppUpdates.text("下次计划 ", "Next planned ")));
        return builder.toString();
    }

    /**
     * Returns "" unless the raw value passes validMilliseconds and the long lies between 1 and the
     * upper bound. Otherwise it returns a newline, the label and a short date-time in the device's
     * default zone, which differs from the task-zone formatting used for one-time reminders.
     */
    static String stamp(JSONObject task, String key, String label) {
        if (!ExecutionPresentation.validMilliseconds(task.opt(key))) return "";
        long value = task.optLong(key);
        if (value <= 0 || value > 8_640_000_000_000_000L) return "";
        DateFormat formatter = DateFormat.getDateTimeInstance(
                DateFormat.SHORT, DateFormat.SHORT, I18n.locale());
        return "\n" + label + formatter.format(new Date(value));
    }

    /**
     * Builds one row: a bold title from spec.text, the compact description, and a "⋯" button whose
     * popup menu lists the allowed actions. It throws if spec, id or text is missing, and returns
     * without adding anything when the id is malformed. The marker, URL and token are captured
     * here for the click checks.
     */
    static void render(MainActivity app, LinearLayout root, JSONObject task, JSONObject caps)
            throws Exception {
        JSONObject spec = task.getJSONObject("spec");
        String id = task.getString("id");
        // The id must be 1 to 128 letters, digits, underscores or hyphens, because it is later put
        // into the details URL path and the event payloads.
        if (!id.matches("[A-Za-z0-9_-]{1,128}")) return;
        Object marker = root.getTag();
        String url = Store.prefs(app).getString("url", "");
        String expectedToken = token(app);
        LinearLayout row = new LinearLayout(app);
        row.setGravity(Gravity.TOP);
        row.setPadding(0, app.dp(12), 0, app.dp(12));
        LinearLayout content = app.vertical();
        // A width of 0 with weight 1 lets the text column take all the space left beside the fixed
        // 48dp button; -2 is WRAP_CONTENT.
        row.addView(content, new LinearLayout.LayoutParams(0, -2, 1f));

        TextView title = app.label(spec.getString("text"), 15, MainActivity.TEXT);
        title.setTypeface(null, android.graphics.Typeface.BOLD);
        title.setPadding(0, 0, app.dp(8), app.dp(5));
        content.addView(title);
        content.addView(app.label(description(task, spec, false), 12, MainActivity.MUTED));

        // These are parallel lists: the label at index i becomes menu item id i and runs
        // callbacks[i], so entries must always be added in pairs.
        List<String> actions = new ArrayList<>();
        List<Runnable> callbacks = new ArrayList<>();
        if (caps.optBoolean("details")) {
            actions.add(AppUpdates.text("任务详情与恢复记录", "Task details and recovery history"));
            callbacks.add(() -> openDetails(app, id));
        }
        String status = task.optString("status");
        for (String action : new String[]{"pause", "resume"}) {
            // The server's canPause or canResume flag is passed on only when it is a real JSON
            // boolean; otherwise it is null, leaving the decision to taskControl's other inputs.
            Boolean explicit = task.opt(action.equals("pause") ? "canPause" : "canResume") instanceof Boolean
                    ? task.optBoolean(action.equals("pause") ? "canPause" : "canResume") : null;
            if (ExecutionPresentation.taskControl(action, caps.optBoolean(action), status,
                    task.optString("pauseReason"), explicit, task.optBoolean("serverProcessing"))) {
                actions.add(action.equals("pause")
                        ? AppUpdates.text("暂停原任务", "Pause this task")
                        : AppUpdates.text("恢复原任务", "Resume this task"));
                callbacks.add(() -> confirmControl(app, root, id, action));
            }
        }
        // A result entry is offered only for a latest run that is no longer queued or running and
        // has a well-formed id.
        JSONObject latestRun = task.optJSONObject("latestRun");
        if (latestRun != null
                && !latestRun.optString("status").equals("queued")
                && !latestRun.optString("status").equals("running")) {
            String runId = latestRun.optString("id");
            if (runId.matches("[A-Za-z0-9_-]{1,128}")) {
                actions.add(AppUpdates.text("查看最近结果", "View latest result"));
                callbacks.add(() -> openResult(app, runId));
            }
        }
        // Cancel is offered for every status except the three terminal ones.
        if (!status.equals("cancelled") && !status.equals("done") && !status.equals("completed")) {
            actions.add(AppUpdates.text("取消提醒", "Cancel alert"));
            callbacks.add(() -> confirmCancel(app, root, id));
        }
        if (!actions.isEmpty()) {
            // The no-op action is a placeholder; setOnClickListener below replaces it.
            Button more = app.button("⋯", () -> {});
            more.setTextSize(24);
            more.setPadding(0, 0, 0, 0);
            more.setContentDescription(
                    AppUpdates.text("任务操作：", "Task actions: ") + spec.getString("text"));
            more.setTooltipText(AppUpdates.text("任务操作", "Task actions"));
            // Clicks are ignored once the list is disabled, the connection or page has changed, or
            // the tag no longer matches, for example after updating() swapped it.
            more.setOnClickListener(view -> {
                if (!root.isEnabled()
                        || !current(app, root, url, expectedToken)
                        || root.getTag() != marker) return;
                PopupMenu menu = new PopupMenu(app, more, Gravity.END);
                for (int i = 0; i < actions.size(); i++) {
                    menu.getMenu().add(0, i, i, actions.get(i));
                }
                // Checked again when an item is picked, because the popup can stay open while a
                // reload or update runs.
                menu.setOnMenuItemClickListener(item -> {
                    if (!root.isEnabled()
                            || !current(app, root, url, expectedToken)
                            || root.getTag() != marker) return true;
                    int index = item.getItemId();
                    // The item id is the list index from the loop above, and it is bounds-checked
                    // before use.
                    if (index >= 0 && index < callbacks.size()) callbacks.get(index).run();
                    return true;
                });
                menu.show();
            });
            LinearLayout.LayoutParams actionParams = new LinearLayout.LayoutParams(
                    app.dp(48), app.dp(48));
            actionParams.leftMargin = app.dp(8);
            row.addView(more, actionParams);
        }
        root.addView(row);
        View divider = new View(app);
        divider.setBackgroundColor(-1708553);
        // A 1dp full-width divider (-1 is MATCH_PARENT) follows every row, including the last.
        root.addView(divider, new LinearLayout.LayoutParams(-1, app.dp(1)));
    }

    /**
     * Disabling the list and replacing its tag invalidates the marker held by every rendered menu
     * and every pending load callback; only the next load() restores both.
     */
    static void updating(MainActivity app, LinearLayout root) {
        // Invalidate pending menu actions until the list is reloaded.
        root.setEnabled(false);
        disableControls(root);
        root.setTag(new Object());
        TextView status = app.label(AppUpdates.text("正在更新原任务…", "Updating the original task…"), 13, MainActivity.MUTED);
        status.setPadding(0, app.dp(8), 0, app.dp(8));
        root.addView(status);
    }

    /**
     * Walks the view tree recursively and disables only Buttons; labels and layouts keep their
     * state.
     */
    static void disableControls(View view) {
        if (view instanceof Button) view.setEnabled(false);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) disableControls(group.getChildAt(i));
        }
    }

    /**
     * URL and token are captured when the dialog opens, so confirming after a reload, update or
     * account change does nothing. A confirmed request then locks the list, sends the cancel
     * event, and reloads on success or failure.
     */
    static void confirmCancel(MainActivity app, LinearLayout root, String id) {
        String url = Store.prefs(app).getString("url", "");
        String expectedToken = token(app);
        new AlertDialog.Builder(app)
                .setTitle(AppUpdates.text("取消后续执行和提醒？", "Cancel future runs and alerts?"))
                .setMessage(AppUpdates.text(
                        "取消后不再触发；已开始的工作可能继续，已完成的操作不会撤销。",
                        "Future occurrences stop. Work already started may continue; completed actions are kept."))
                .setNegativeButton(AppUpdates.text("返回", "Go back"), null)
                .setPositiveButton(AppUpdates.text("确认取消", "Confirm cancellation"), (dialog, which) -> {
                    if (!root.isEnabled() || !current(app, root, url, expectedToken)) return;
                    updating(app, root);
                    app.work.execute(() -> {
                        try {
                            call(app, url, expectedToken,
                                    new JSONObject().put("action", "reminder-cancel").put("id", id));
                            app.runOnUiThread(() -> {
                                if (!current(app, root, url, expectedToken)) return;
                                app.toast(AppUpdates.text(
                                        "已取消后续提醒；已开始的工作可能继续",
                                        "Future alerts cancelled; work already started may continue"));
                                // Reloading re-enables the list and installs a new marker, ending
                                // the state set by updating().
                                load(app, root);
                            });
                        } catch (Exception ignored) {
                            app.runOnUiThread(() -> {
                                if (!current(app, root, url, expectedToken)) return;
                                app.toast(AppUpdates.text(
                                        "取消结果未确认，请刷新核对；已开始的工作可能继续。",
                                        "Cancellation is unconfirmed. Refresh to check; work already started may continue."));
                                // The failure path also reloads, so the rows show whatever state
                                // the server now reports.
                                load(app, root);
                            });
                        }
                    });
                })
                .show();
    }

    /**
     * Opens the GET connection and then checks that URL and token still match, disconnecting and
     * throwing otherwise. This plain Exception is not an Api.Failure, so load() sends it to the
     * generic error instead of the fallback.
     */
    static JSONObject scoped(MainActivity app, String url, String expectedToken, String path)
            throws Exception {
        HttpURLConnection connection = Api.connection(app, path, "GET");
        if (!url.equals(Store.prefs(app).getString("url", ""))
                || !expectedToken.equals(token(app))) {
            connection.disconnect();
            throw new Exception("Connection changed");
        }
        return Api.call(connection, null);
    }

    /**
     * Mirrors confirmCancel for pause and resume, with the same guards, locking and reload on both
     * outcomes.
     */
    static void confirmControl(MainActivity app, LinearLayout root, String id, String action) {
        String url = Store.prefs(app).getString("url", "");
        String expectedToken = token(app);
        new AlertDialog.Builder(app)
                .setTitle(action.equals("pause")
                        ? AppUpdates.text("暂停这个原任务？", "Pause this task?")
                        : AppUpdates.text("恢复这个原任务？", "Resume this task?"))
                .setMessage(AppUpdates.text(
                        "保留任务编号，不创建替代任务。恢复后按下一正常时点执行，不补发错过的提醒；已过期的一次性任务需重新核对安排。",
                        "Keep the task ID without creating a replacement. Resuming schedules the next normal occurrence without replaying missed alerts. An expired one-time task needs a new review."))
                .setNegativeButton(AppUpdates.text("取消", "Cancel"), null)
                .setPositiveButton(AppUpdates.text("确认", "Confirm"), (dialog, which) -> {
                    if (!root.isEnabled() || !current(app, root, url, expectedToken)) return;
                    updating(app, root);
                    app.work.execute(() -> {
                        try {
                            call(app, url, expectedToken,
                                    new JSONObject().put("action", "reminder-" + action).put("id", id));
                            app.runOnUiThread(() -> {
                                if (!current(app, root, url, expectedToken)) return;
                                app.toast(AppUpdates.text(
                                        "原任务状态已更新",
                                        "The original task state was updated"));
                                load(app, root);
                            });
                        } catch (Exception ignored) {
                            app.runOnUiThread(() -> {
                                if (!current(app, root, url, expectedToken)) return;
                                app.toast(AppUpdates.text(
                                        "操作未确认，请刷新核对；任务不会自动重建。",
                                        "The change is unconfirmed. Refresh to check; no replacement task is created."));
                                load(app, root);
                            });
                        }
                    });
                })
                .show();
    }

    /**
     * Fetches one task and shows it in a scrollable dialog. The UI callback checks only that the
     * activity is alive and the account is unchanged, not the page or marker, so the dialog can
     * still open after leaving the list.
     */
    static void openDetails(MainActivity app, String id) {
        String url = Store.prefs(app).getString("url", "");
        String expectedToken = token(app);
        app.work.execute(() -> {
            try {
                JSONObject response = scoped(app, url, expectedToken, "/v1/reminder-tasks/" + id);
                JSONObject loadedTask = response.optJSONObject("task");
                // The response may wrap the task in a "task" field or be the task object itself.
                JSONObject task = loadedTask == null ? response : loadedTask;
                app.runOnUiThread(() -> {
                    if (!app.alive
                            || !url.equals(Store.prefs(app).getString("url", ""))
                            || !expectedToken.equals(token(app))) return;
                    LinearLayout details = app.vertical();
                    details.setPadding(app.dp(16), app.dp(8), app.dp(16), app.dp(8));
                    TextView identity = app.label(
                            AppUpdates.text("任务编号：", "Task ID: ") + id, 12, MainActivity.MUTED);
                    identity.setTextIsSelectable(true);
                    details.addView(identity);
                    JSONObject spec = task.optJSONObject("spec");
                    if (spec != null) {
                        details.addView(app.label(description(task, spec), 14, MainActivity.TEXT));
                    }
                    JSONArray runs = response.optJSONArray("recentRuns");
                    // Runs are looked up at the top level first, then inside the task object.
                    if (runs == null) runs = task.optJSONArray("recentRuns");
                    if (runs == null || runs.length() == 0) {
                        details.addView(app.label(
                                AppUpdates.text("暂无最近执行记录。", "No recent execution records."),
                                13, MainActivity.MUTED));
                    }
                    if (runs != null) {
                        // At most ten runs are shown, in the order the server sent them;
                        // non-object entries are skipped.
                        for (int i = 0; i < Math.min(10, runs.length()); i++) {
                            JSONObject run = runs.optJSONObject(i);
                            if (run == null) continue;
                            String runId = run.optString("id");
                            String runStatus = run.optString("status");
                            TextView line = app.label(ExecutionPresentation.phase(
                                    run.optString("phase"), runStatus, !I18n.english())
                                    + stamp(run, "createdAt",
                                    AppUpdates.text("开始于 ", "Started ")), 13, MainActivity.MUTED);
                            details.addView(line);
                            // A result button appears only for runs that have finished and have a
                            // well-formed id, the same rule as the latest-run menu entry.
                            if (runId.matches("[A-Za-z0-9_-]{1,128}")
                                    && !runStatus.equals("queued")
                                    && !runStatus.equals("running")) {
                                details.addView(app.button(
                                        AppUpdates.text("查看执行结果", "View run result"),
                                        () -> openResult(app, runId)));
                            }
                        }
                    }
                    ScrollView scrollView = new ScrollView(app);
                    scrollView.addView(details);
                    new AlertDialog.Builder(app)
                            .setTitle(AppUpdates.text("任务详情", "Task details"))
                            .setView(scrollView)
                            .setPositiveButton(AppUpdates.text("关闭", "Close"), null)
                            .show();
                });
            } catch (Exception ignored) {
                // Any fetch or parse failure, including an account change caught by scoped(), ends
                // in this toast.
                app.toast(AppUpdates.text(
                        "详情暂不可用，请刷新任务；未更改任务。",
                        "Details are unavailable. Refresh tasks. No task was changed."));
            }
        });
    }

    /**
     * The event request carries its own scope, which must equal the scope derived from the
     * captured URL and token. On a mismatch the connection is dropped before any payload is
     * written, and an exception is thrown.
     */
    static JSONObject call(MainActivity app, String url, String token, JSONObject payload) throws Exception {
        Api.EventRequest request = Api.events(app);
        if (!request.scope.equals(EventDelivery.scope(url, token))) {
            request.connection.disconnect();
            throw new Exception("Connection changed");
        }
        return Api.call(request.connection, payload);
    }

    /**
     * Loads a job by id and shows its text with one download button per file. Unlike scoped(), an
     * account change here returns silently with no toast.
     */
    static void openResult(MainActivity app, String id) {
        String url = Store.prefs(app).getString("url", "");
        String expectedToken = token(app);
        app.work.execute(() -> {
            try {
                HttpURLConnection connection = Api.connection(app, "/v1/jobs/" + id, "GET");
                // Drop the request if the account changed meanwhile.
                if (!url.equals(Store.prefs(app).getString("url", ""))
                        || !expectedToken.equals(token(app))) {
                    connection.disconnect();
                    return;
                }
                JSONObject job = Api.call(connection, null);
                app.runOnUiThread(() -> {
                    if (!app.alive
                            || !url.equals(Store.prefs(app).getString("url", ""))
                            || !expectedToken.equals(token(app))) return;
                    LinearLayout layout = app.vertical();
                    layout.setPadding(app.dp(16), app.dp(8), app.dp(16), app.dp(8));
                    // The error field is shown when the job has no text.
                    TextView text = app.label(job.optString("text", job.optString("error")),
                            14, MainActivity.TEXT);
                    text.setTextIsSelectable(true);
                    layout.addView(text);
                    JSONArray files = job.optJSONArray("files");
                    if (files != null) {
                        for (int i = 0; i < files.length(); i++) {
                            JSONObject file = files.optJSONObject(i);
                            if (file == null) continue;
                            // A file entry without a name passes an empty name to download rather
                            // than being skipped.
                            String name = file.optString("name");
                            layout.addView(app.button(
                                    AppUpdates.text("下载 · ", "Download · ") + name,
                                    () -> app.download(id, name)));
                        }
                    }
                    ScrollView scrollView = new ScrollView(app);
                    scrollView.addView(layout);
                    new AlertDialog.Builder(app)
                            .setTitle(AppUpdates.text("最近执行结果", "Latest task result"))
                            .setView(scrollView)
                            .setPositiveButton(AppUpdates.text("关闭", "Close"), null)
                            .show();
                });
            } catch (Exception ignored) {
                app.toast(AppUpdates.text("暂时无法读取结果，请重试", "Could not load the result. Please try again."));
            }
        });
    }
}
