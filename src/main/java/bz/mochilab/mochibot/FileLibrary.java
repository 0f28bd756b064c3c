/*
 * Lets the user browse files from saved task results and add references to existing result files
 * into the chat draft. show seeds the result archive and lists up to 200 "files" records for the
 * current conversation scope on host.work. It then builds a scrollable dialog on the UI thread,
 * with one card per file that opens the result detail. choose appends a jobId/name reference (plus
 * sha256 when present) to host.fileReferences, persists it and switches to the chat page.
 * draftSummary turns such a reference list into display lines.
 */
package bz.mochilab.mochibot;

import android.app.AlertDialog;
import android.text.format.DateFormat;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONObject;

final class FileLibrary {
    private static String localize(String zh, String en) { return AppUpdates.text(zh, en); }

    static void choose(MainActivity host, JSONObject job, JSONObject file, String scope) {
        // Returns silently, with no toast, for legacy jobs, for a scope that is no longer the
        // current conversation, or when the connection lacks the fileReferences capability.
        if (job.optBoolean("legacy") || !scope.equals(ConversationArchive.scope(host)) || !ConnectionAccess.capability(host, "fileReferences"))
            return;
        if (!job.optString("agent", host.agent).equals(host.agent)) {
            host.toast(localize("请先切换到文件所属助手。", "Switch to the file's assistant first.")); return;
        }
        if (host.uploading || host.connecting) {
            host.toast(localize("请等待当前操作完成。", "Wait for the current operation.")); return;
        }
        // The draft holds at most five references; a sixth is refused with a toast before anything
        // changes.
        if (host.fileReferences.length() >= 5) {
            host.toast(localize("最多选择5个已有文件。", "Choose up to 5 existing files.")); return;
        }
        try {
            // A reference with the same job id and file name already in the draft makes the call a
            // silent no-op, so the same file is never added twice.
            for (int i = 0; i < host.fileReferences.length(); i++) {
                JSONObject item = host.fileReferences.getJSONObject(i);
                if (item.optString("jobId").equals(job.optString("id")) && item.optString("name").equals(file.optString("name")))
                    return;
            }
            // getString throws when the job id or file name is missing; the catch below reports it
            // through host.error and nothing is appended.
            JSONObject reference = new JSONObject().put("jobId", job.getString("id")).put("name", file.getString("name"));
            if (!file.optString("sha256").isEmpty()) reference.put("sha256", file.getString("sha256"));
            host.fileReferences.put(reference);
            // When persisting fails, the reference just appended is removed so the in-memory draft
            // matches what was stored, then the failure is reported as an error.
            if (!host.persistAttachments()) {
                host.fileReferences.remove(host.fileReferences.length() - 1);
                throw new IOException(localize("文件草稿未保存，请重试。", "File draft was not saved. Retry."));
            }
            host.page = "chat"; host.render();
            host.toast(localize("已加入草稿，请说明如何处理并确认发送。", "Added to draft. Describe what to do and confirm by sending."));
        } catch (Exception error) { host.error(error); }
    }

    static void show(final MainActivity host) {
        final String scope = ConversationArchive.scope(host);
        // Archive seeding and listing run off the UI thread; only the dialog building is posted
        // back.
        host.work.execute(() -> {
            try {
                ResultArchive.get(host).seed(host);
                JSONArray results = ResultArchive.get(host).list(scope, "", "files", 200, 0);
                host.runOnUiThread(() -> {
                    // Results are dropped if the activity has gone or the user switched
                    // conversation while the archive was being read.
                    if (!host.alive || !scope.equals(ConversationArchive.scope(host))) return;
                    LinearLayout layout = host.vertical();
                    layout.setPadding(host.dp(18.0F), host.dp(10.0F), host.dp(18.0F), host.dp(10.0F));
                    ScrollView scroll = new ScrollView(host); scroll.addView(layout);
                    layout.addView(host.label(localize("按真实结果文件分组；同名文件显示来源任务及时间，不会覆盖旧版本。",
                            "Files come from actual task results. Same-name files keep their source task and date; older versions are retained."), 13, MainActivity.MUTED));
                    for (int i = 0; i < results.length(); i++) {
                        JSONObject record = results.optJSONObject(i);
                        // Records without a files array add nothing. Each file of a record gets
                        // its own card, so same-name files from different tasks appear separately
                        // with their own task and date.
                        JSONArray files = ResultCenter.result(record).optJSONArray("files");
                        if (files == null) continue;
                        for (int j = 0; j < files.length(); j++) {
                            JSONObject file = files.optJSONObject(j);
                            if (file == null) continue;
                            // The detail is the record's display text (or its id), cut to 80
                            // characters, followed by its creation time on a second line.
                            String detail = ConversationArchive.shortText(record.optString("display", record.optString("id")), 80)
                                    + "\n" + DateFormat.format("yyyy-MM-dd HH:mm", record.optLong("createdAt"));
                            host.card(layout, file.optString("name"), detail).setOnClickListener(ignored ->
                                    ResultCenter.detail(host, record, scope));
                        }
                    }
                    // The empty-state hint appears only when no records came back; records that
                    // all lack files leave the list blank without the hint.
                    if (results.length() == 0) layout.addView(host.label(localize("暂无已保存的结果文件，可先在结果中心同步。",
                            "No result files yet. Sync in Results first."), 14, MainActivity.MUTED));
                    new AlertDialog.Builder(host).setTitle(localize("文件与版本", "Files and versions"))
                            .setView(scroll).setPositiveButton(I18n.t("关闭"), null).show();
                });
            } catch (Exception error) { host.error(error); }
        });
    }

    /**
     * Builds one newline-separated line per non-null entry; an empty array or one with only null
     * entries yields an empty string.
     */
    static String draftSummary(JSONArray attachments) {
        StringBuilder values = new StringBuilder();
        for (int i = 0; i < attachments.length(); i++) {
            JSONObject file = attachments.optJSONObject(i);
            if (file == null) continue;
            if (values.length() > 0) values.append('\n');
            values.append(localize("已有文件：", "Existing file: ")).append(file.optString("name"));
        }
        return values.toString();
    }
}
