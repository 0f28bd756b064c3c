/*
 * Presents OpenClaw skill readiness for the current agent. A cached readiness payload stored under
 * "skills.readiness" feeds the per-skill badges, and a dialog fetches a fresh payload on the
 * activity's work executor and renders one card per skill. Scope, agent and connection generation
 * are captured when the dialog opens and rechecked before writing the cache and again before
 * touching the UI, so a result from a switched connection or agent is dropped. Each card's button
 * moves to the chat page and pre-fills the input with a question about that skill.
 */
package bz.mochilab.mochibot;

import android.app.AlertDialog;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONObject;

final class NativeSkills {
    private static String localize(String chinese, String english) { return AppUpdates.text(chinese, english); }

    /**
     * Any state other than ready, needs_configuration or disabled, including a missing one
     * (optString gives an empty string), is shown as Blocked.
     */
    static String label(JSONObject skill) {
        String s = skill.optString("state");
        return localize(s.equals("ready") ? "依赖就绪 · 尚未实测" : s.equals("needs_configuration")
                ? "待配置" : s.equals("disabled") ? "已停用" : "受限制",
                s.equals("ready") ? "Dependencies ready · Not run" : s.equals("needs_configuration")
                        ? "Needs configuration" : s.equals("disabled") ? "Disabled" : "Blocked");
    }

    /**
     * The cache is used only when it was written for the activity's current agent; otherwise, when
     * the name is not listed, or when the stored JSON fails to parse, the skill shows as available
     * and unchecked.
     */
    static String badge(MainActivity activity, String name) {
        try {
        JSONObject readiness = new JSONObject(Store.prefs(activity).getString("skills.readiness", "{}"));
        if (!readiness.optString("agent").equals(activity.agent)) return localize("可安装 · 尚未检查", "Available · Not checked");
        // Matches by exact name and returns on the first hit, so a later duplicate entry is
        // ignored.
        JSONArray skills = readiness.optJSONArray("skills"); if (skills != null) for (int i = 0; i < skills.length(); i++) { JSONObject skill = skills.optJSONObject(i); if (skill != null && name.equals(skill.optString("name"))) return localize("已安装 · ", "Installed · ") + label(skill); }
        } catch (Exception ignored) {}
        return localize("可安装 · 尚未检查", "Available · Not checked");
    }

    static void show(MainActivity activity) {
        // Captured once on open; every later callback compares against these values to detect a
        // scope, agent or connection change.
        String scope = ConversationArchive.scope(activity), agent = activity.agent, generation = Store.prefs(activity).getString("connection.generation", "");
        LinearLayout page = activity.vertical(); page.setPadding(activity.dp(18), activity.dp(8), activity.dp(18), activity.dp(8));
        TextView status = activity.label(localize("读取OpenClaw技能依赖…", "Checking OpenClaw skill dependencies…"), 13, MainActivity.MUTED); page.addView(status);
        // Height 0 with weight 1 lets the scroll area take the space left under the status line;
        // -1 is MATCH_PARENT.
        ScrollView scroll = new ScrollView(activity); LinearLayout content = activity.vertical(); scroll.addView(content); page.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
        // The window size is set after show(): full width and 82% of screen height, e.g. a 1,920
        // px screen gives (int) 1574.4 = 1,574 px.
        AlertDialog dialog = new AlertDialog.Builder(activity).setTitle(localize("已安装技能与配置", "Installed Skills and configuration")).setView(page).setPositiveButton(I18n.t("关闭"), null).create(); dialog.show(); dialog.getWindow().setLayout(-1, (int) (activity.getResources().getDisplayMetrics().heightPixels * 0.82));
        // Without the server capability no request is made and the dialog stays open with an
        // explanation.
        if (!ConnectionAccess.capability(activity, "skillReadiness")) { status.setText(localize("服务器暂不支持依赖检查。仍可浏览目录并向助手询问。", "This server does not support dependency checks. Browse the catalogue or ask your assistant.")); return; }
        // A reply for another agent is treated as a failure. The cache is written under the
        // ConnectionState lock and only while scope and generation still match, and commit()
        // writes synchronously on this worker thread. The UI step also requires the activity alive
        // and the dialog showing, and returns without changes if anything differs. Missing
        // requirement groups are listed one per line, e.g. {"env":["TOKEN"]} becomes env:
        // ["TOKEN"]. Any exception only updates the status if the dialog is still open.
        activity.work.execute(() -> { try { JSONObject payload = Api.callScoped(activity, "/v1/skills/readiness?agent=" + URLEncoder.encode(agent, "UTF-8"), "GET", null, scope); if (!agent.equals(payload.optString("agent"))) throw new Exception("skill-agent-mismatch"); synchronized (ConnectionState.class) { if (!scope.equals(ConversationArchive.scope(activity)) || !generation.equals(Store.prefs(activity).getString("connection.generation", ""))) return; Store.prefs(activity).edit().putString("skills.readiness", payload.toString()).commit(); } activity.runOnUiThread(() -> { if (!activity.alive || !dialog.isShowing() || !scope.equals(ConversationArchive.scope(activity)) || !agent.equals(activity.agent) || !generation.equals(Store.prefs(activity).getString("connection.generation", ""))) return; status.setText(localize("来自OpenClaw实际依赖检查，不调用模型。依赖就绪不等于账号有效或运行成功。", "Actual OpenClaw dependency checks; no model call. Ready dependencies do not prove account validity or successful execution.")); JSONArray skills = payload.optJSONArray("skills"); if (skills == null || skills.length() == 0) { content.addView(activity.label(localize("未报告技能。", "No Skills were reported."), 14, MainActivity.MUTED)); return; } for (int i = 0; i < skills.length(); i++) { JSONObject skill = skills.optJSONObject(i); if (skill == null) continue; String name = skill.optString("name"); LinearLayout row = activity.card(content, name, label(skill) + "\n" + skill.optString("description")); JSONObject missing = skill.optJSONObject("missing"); if (missing != null) { StringBuilder details = new StringBuilder(); String[] groups = {"bins", "anyBins", "env", "config", "os"}; for (String group : groups) { JSONArray values = missing.optJSONArray(group); if (values != null && values.length() > 0) details.append(group).append(": ").append(values.toString()).append("\n"); } if (details.length() > 0) row.addView(activity.label(details.toString(), 13, MainActivity.MUTED)); } row.addView(activity.button(localize("询问用法或配置", "Ask about usage or setup"), () -> { if (!scope.equals(ConversationArchive.scope(activity)) || !agent.equals(activity.agent) || !generation.equals(Store.prefs(activity).getString("connection.generation", ""))) return; dialog.dismiss(); activity.page = "chat"; activity.render(); activity.input.setText(localize("请说明技能 ", "Explain the Skill ") + name + localize(" 的用途、使用示例、所需配置与权限，先不要运行或修改配置；不要让我在聊天中发送密钥。", " usage, examples, required setup and permissions. Do not run it or change configuration yet, and do not ask me to post secrets in chat.")); })); } }); return; } catch (Exception e) { activity.runOnUiThread(() -> { if (dialog.isShowing()) status.setText(localize("检查未完成，请稍后重试。目录仍可使用。", "Check did not finish. Try later; the catalogue remains available.")); }); } });
    }
}
