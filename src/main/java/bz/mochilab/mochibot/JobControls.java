/*
 * Builds the stop and recheck-output controls for a job's modal and sends those actions to the
 * /v1/jobs endpoint. metadata copies a whitelisted subset of a server result's cancellation and
 * delivery details into a stored job. description turns those details into the localized status
 * text that add shows above the buttons. cancel finishes never-sent jobs locally; otherwise it and
 * control both go through perform. perform posts the action, writes the response into the live
 * chat job or the archived result, then dismisses the dialog and refreshes chat. Scope is checked
 * before and after the network call, so responses for a conversation the user has left are
 * discarded.
 */
package bz.mochilab.mochibot;

import android.app.AlertDialog;
import android.widget.Button;
import android.widget.LinearLayout;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;

/** Cancellation and output-collection controls and metadata for jobs. */
final class JobControls {
    private static String localize(String zh, String en) { return AppUpdates.text(zh, en); }

    /** Preserves only bounded cancellation and file-delivery metadata. */
    static void metadata(JSONObject target, JSONObject result) throws Exception {
        // The flag is stored only when true and otherwise removed, so a stale request flag from an
        // earlier result does not survive.
        if (result.optBoolean("cancelRequested")) target.put("cancelRequested", true);
        else target.remove("cancelRequested");
        JSONObject cancellation = result.optJSONObject("cancellation");
        if (cancellation != null) {
            JSONObject value = new JSONObject();
            String state = cancellation.optString("state");
            // A cancellation object with an unrecognised state is neither stored nor removed, so
            // any cancellation value already on the target stays unchanged.
            if (Arrays.asList("requested", "stopping", "stopped", "unconfirmed", "not_needed").contains(state)) {
                value.put("state", state);
                for (String key : new String[]{"requestedAt", "stoppedAt"})
                    if (ExecutionPresentation.validMilliseconds(cancellation.opt(key))) value.put(key, cancellation.optLong(key));
                // Set to true on every stored cancellation, whatever the server sent.
                value.put("externalActionsMayRemain", true);
                target.put("cancellation", value);
            }
        } else target.remove("cancellation");
        JSONObject delivery = result.optJSONObject("delivery");
        if (delivery != null) {
            JSONObject value = new JSONObject();
            String state = delivery.optString("state");
            if (Arrays.asList("pending", "none", "ready", "incomplete", "not_collected").contains(state)) {
                // filesCount is clamped at zero: a missing value or -3 both become 0.
                value.put("state", state).put("filesCount", Math.max(0, delivery.optInt("filesCount")));
                JSONArray source = delivery.optJSONArray("issues");
                JSONArray issues = new JSONArray();
                // Only the first 64 issues are examined, and only a code made of 1 to 80 uppercase
                // letters or underscores is kept, with all other fields dropped. For example,
                // "FILE_TOO_LARGE" passes, while "file-missing" is skipped.
                for (int i = 0; source != null && i < Math.min(64, source.length()); i++) {
                    JSONObject item = source.optJSONObject(i);
                    if (item != null && item.optString("code").matches("[A-Z_]{1,80}"))
                        issues.put(new JSONObject().put("code", item.optString("code")));
                }
                value.put("issues", issues);
                target.put("delivery", value);
            }
        } else target.remove("delivery");
    }

    static String description(JSONObject job) {
        StringBuilder text = new StringBuilder();
        JSONObject cancellation = job.optJSONObject("cancellation");
        if (cancellation != null) {
            String state = cancellation.optString("state");
            // requested and stopping share one message; not_needed and any other state add no
            // text.
            if (state.equals("requested") || state.equals("stopping")) text.append(localize(
                    "停止请求已接收，等待服务器确认。", "Stop requested; waiting for server confirmation."));
            else if (state.equals("unconfirmed")) text.append(localize(
                    "停止结果尚未确认，请核对原任务。", "Stopping is not confirmed. Check the original task."));
            else if (state.equals("stopped")) text.append(localize(
                    "已停止后续执行，已完成的外部操作不会撤销。",
                    "Further execution stopped. Completed external actions are not undone."));
        }
        // Delivery details inside the job's result take precedence; the job's own copy written by
        // metadata is the fallback.
        JSONObject delivery = ResultCenter.result(job).optJSONObject("delivery");
        if (delivery == null) delivery = job.optJSONObject("delivery");
        if (delivery != null) {
            String state = delivery.optString("state");
            if (state.equals("incomplete") || state.equals("not_collected")) {
                if (text.length() > 0) text.append('\n');
                text.append(localize("成果文件尚未完整交付，可重新检查文件；不会重跑任务。",
                        "File delivery is incomplete. Recheck files without rerunning the task."));
                JSONArray issues = delivery.optJSONArray("issues");
                // Lists at most the first five issues as bullet lines, each mapped to a readable
                // reason.
                for (int i = 0; issues != null && i < Math.min(5, issues.length()); i++) {
                    JSONObject item = issues.optJSONObject(i);
                    if (item != null) text.append("\n• ").append(reason(item.optString("code")));
                }
            }
        }
        return text.toString();
    }

    /**
     * NO_FILES and EXPECTED_FILE_MISSING share one message; any unlisted code falls back to the
     * generic review message.
     */
    private static String reason(String code) {
        switch (code) {
            case "NO_FILES":
            case "EXPECTED_FILE_MISSING": return localize("尚未找到可交付文件", "No deliverable file was found");
            case "INVALID_FILE_NAME": return localize("文件名称不受支持", "Unsupported file name");
            case "FILE_TOO_LARGE": return localize("文件超过下载上限", "File exceeds the download limit");
            case "FILE_CHANGED": return localize("收集期间文件发生变化", "File changed while collecting");
            default: return localize("文件收集需要核对", "File collection needs review");
        }
    }

    static void add(final MainActivity host, LinearLayout modal, final JSONObject job, final String scope,
            final AlertDialog dialog) {
        String status = description(job);
        if (!status.isEmpty()) modal.addView(host.label(status, 13, MainActivity.MUTED));
        // Legacy and read-only jobs still get the status text but no action buttons.
        if (job.optBoolean("legacy") || job.optBoolean("readOnly")) return;
        // The stop button needs an active job, and either a job that may be cancelled before
        // sending or a server that supports jobCancellation.
        if (ChatClient.active(job.optString("status"))
                && (ChatClient.mayCancelUnsent(job) || ConnectionAccess.capability(host, "jobCancellation"))) {
            // The label follows the state: a pending cancel request shows the confirming text (and
            // the button is disabled below), running asks to stop, and any other active status
            // offers to cancel the queued task.
            Button stop = host.button(job.optBoolean("cancelRequested") ? localize("停止确认中…", "Confirming stop…")
                    : job.optString("status").equals("running") ? localize("请求停止任务", "Request stop")
                    : localize("取消排队任务", "Cancel queued task"), () -> new AlertDialog.Builder(host)
                    .setTitle(localize("停止此任务？", "Stop this task?"))
                    .setMessage(localize("取消尚未运行的任务，或请求停止后续执行。已完成的外部操作和已发出的通知不会撤销。",
                            "Cancel queued work or request stopping further execution. Completed external actions and sent notifications are not undone."))
                    .setNegativeButton(I18n.t("取消"), null)
                    .setPositiveButton(localize("确认停止", "Confirm stop"), (choice, which) ->
                    cancel(host, job.optString("id"), scope, dialog)).show());
            stop.setEnabled(!job.optBoolean("cancelRequested")); modal.addView(stop);
        }
        // Output recheck is offered only for jobs that are no longer active, and only when the
        // server supports jobOutputCollection.
        if (!ChatClient.active(job.optString("status"))
                && ConnectionAccess.capability(host, "jobOutputCollection"))
            modal.addView(host.button(localize("重新检查成果文件", "Recheck result files"),
                    () -> control(host, job.optString("id"), "collect-output", scope, dialog)));
    }

    private static void cancel(final MainActivity host, final String jobId, final String scope,
            final AlertDialog dialog) {
        // Runs on ChatClient.worker rather than host.work.
        ChatClient.worker.execute(() -> {
            try {
                if (!scope.equals(ConversationArchive.scope(host))) return;
                JSONObject current = ChatClient.find(host, jobId);
                // The job is read again at confirmation time. If it is still active and its
                // message never reached the server, it is finished as cancelled without any
                // network call.
                if (ChatClient.mayCancelUnsent(current) && ChatClient.active(current.optString("status"))) {
                    // The message never reached the server, so the task is finished locally.
                    ChatClient.finish(jobId, new JSONObject().put("status", "cancelled").put("error",
                            localize("已取消，消息尚未发送到服务器。", "Cancelled before the message was sent to the server.")));
                    host.runOnUiThread(() -> { dialog.dismiss(); host.refreshChat(false); }); return;
                }
                // Otherwise the cancel is sent to the server on the same worker thread.
                perform(host, jobId, "cancel", scope, dialog);
            } catch (Exception error) { host.error(error); }
        });
    }

    private static void control(final MainActivity host, final String jobId, final String action,
            final String scope, final AlertDialog dialog) {
        host.work.execute(() -> {
            try { perform(host, jobId, action, scope, dialog); }
            catch (Exception error) { host.error(error); }
        });
    }

    /**
     * Throws network and JSON errors to its callers, which report them through host.error.
     */
    private static void perform(final MainActivity host, final String jobId, final String action,
            final String scope, final AlertDialog dialog) throws Exception {
        if (!scope.equals(ConversationArchive.scope(host))) return;
        JSONObject result = Api.callScoped(host, "/v1/jobs", "POST", new JSONObject()
                .put("action", action).put("id", jobId), scope);
        if (!scope.equals(ConversationArchive.scope(host))) return;
        JSONObject owner = ChatClient.find(host, jobId);
        // While chat still tracks the job as active, a queued or running response only updates its
        // status and metadata in place; any other status is treated as the final result.
        if (owner != null && ChatClient.active(owner.optString("status"))) {
            if (result.optString("status").equals("running") || result.optString("status").equals("queued"))
                ChatClient.updateScoped(scope, jobId, job -> { job.put("status", result.optString("status"));
                    metadata(job, result); });
            else ChatClient.finish(jobId, result);
        } else {
            // For jobs no longer active in chat, the archived record takes the new result and
            // metadata. If no archived record exists, nothing is stored, but the dialog is still
            // closed and the chat refreshed.
            JSONObject stored = ResultArchive.get(host).find(scope, jobId);
            if (stored != null) {
                stored.put("result", result); metadata(stored, result);
                ResultArchive.get(host).save(scope, stored, false);
            }
        }
        host.runOnUiThread(() -> {
            // Skips the UI update if the activity is gone or the conversation changed during the
            // request.
            if (!host.alive || !scope.equals(ConversationArchive.scope(host))) return;
            dialog.dismiss(); host.refreshChat(false);
            host.toast(action.equals("cancel") ? localize("已提交停止请求，请以任务状态为准。",
                    "Stop request submitted. Check the task status.") : localize("已重新检查原任务的成果文件。",
                    "Original task files rechecked."));
        });
    }
}
