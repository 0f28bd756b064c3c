/*
 * Turns raw execution phases, pause reasons, memory-edit error codes and version strings into
 * Chinese or English display text, and checks a few values before they are shown. Each method is a
 * static function of its arguments with no shared state, and unrecognised input falls back to a
 * neutral "needs review" message, false or an empty string.
 */
package bz.mochilab.mochibot;

public final class ExecutionPresentation {
    private ExecutionPresentation() {}
    /**
     * A recognised phase wins over status; otherwise status decides, e.g. phase null with status
     * "connecting" gives "Assistant is working". An explicit "unknown" phase and any unmatched
     * pair both end in the review text.
     */
    public static String phase(String phase, String status, boolean chinese) {
        if ("queued".equals(phase)) return chinese ? "排队中" : "Queued";
        if ("interpreting".equals(phase)) return chinese ? "正在确认任务类型" : "Identifying task type";
        if ("executing".equals(phase)) return chinese ? "助手正在执行" : "Assistant is executing";
        if ("collecting".equals(phase)) return chinese ? "正在整理结果" : "Collecting results";
        if ("done".equals(phase)) return chinese ? "已完成" : "Completed";
        if ("cancelled".equals(phase)) return chinese ? "已取消" : "Cancelled";
        if ("unknown".equals(phase)) return chinese ? "执行状态待核对" : "Execution needs review";
        if ("sending".equals(status)) return chinese ? "正在发送" : "Sending";
        if ("queued".equals(status)) return chinese ? "排队中" : "Queued";
        if ("done".equals(status)) return chinese ? "已完成" : "Completed";
        if ("cancelled".equals(status)) return chinese ? "已取消" : "Cancelled";
        if ("running".equals(status) || "connecting".equals(status)) return chinese ? "助手处理中" : "Assistant is working";
        return chinese ? "执行状态待核对" : "Execution needs review";
    }
    /**
     * Accepts only whole, non-negative numbers up to 9007199254740991 (2^53 - 1, the largest
     * integer a double holds exactly): 1500 passes, while 1.5, -1, NaN or a String fail.
     */
    public static boolean validMilliseconds(Object value) {
        if (!(value instanceof Number)) return false;
        double number = ((Number) value).doubleValue();
        return Double.isFinite(number) && number >= 0 && number <= 9007199254740991d && Math.floor(number) == number;
    }
    /**
     * Integer division truncates to whole seconds, then the value is clamped to 0..31,536,000 (365
     * days): 125,400 ms gives "2m 5s", 59,999 ms gives "59s", a negative value gives "0s". Minutes
     * are not carried into hours, so the cap prints as "525600m 0s".
     */
    public static String duration(long milliseconds, boolean chinese) {
        long seconds = Math.min(31_536_000L, Math.max(0L, milliseconds / 1_000L));
        return seconds < 60 ? seconds + (chinese ? "秒" : "s")
                : seconds / 60 + (chinese ? "分" : "m ") + seconds % 60 + (chinese ? "秒" : "s");
    }
    /**
     * A null or empty reason gives "", several codes share one message, and any other code gets
     * the generic review text.
     */
    public static String pauseReason(String reason, boolean chinese) {
        if (reason == null || reason.isEmpty()) return "";
        if (reason.equals("user")) return chinese
                ? "你已暂停此任务。恢复后继续使用原任务编号，不补发错过的提醒。"
                : "You paused this task. Resuming keeps its original ID and does not replay missed alerts.";
        if (reason.equals("skill_required")) return chinese
                ? "需要安装兼容技能，核对后重新安排。"
                : "A compatible Skill is required. Review before arranging it again.";
        if (reason.equals("hosted_paused") || reason.equals("hosting_paused")
                || reason.equals("access_paused")) return chinese
                ? "托管访问已暂停，请查看工作区状态；不要重复新建。"
                : "Hosting access is paused. Check workspace status before creating a replacement.";
        if (reason.equals("account_disabled") || reason.equals("admin_disabled")
                || reason.equals("server_disabled")) return chinese
                ? "账号、工作区或服务器已停用，请联系管理员。"
                : "The account, workspace or server is disabled. Contact the administrator.";
        if (reason.equals("subscription_expired") || reason.equals("trial_expired")) return chinese
                ? "托管使用权已到期，请查看工作区权益。"
                : "Hosting access has expired. Check workspace entitlement.";
        return chinese ? "暂停原因需核对，请查看工作区状态。"
                : "Review the pause reason in workspace status.";
    }
    /**
     * Returns false when unpaired, when shown is true, or when allowed is explicitly false; a null
     * allowed does not block. Resume needs the task paused with reason "user", so task "paused"
     * with reason "skill_required" gives false; any schedule other than pause or resume gives
     * false.
     */
    public static boolean taskControl(String schedule, boolean paired, String task, String reason,
                                      Boolean allowed, boolean shown) {
        if (!paired || shown || Boolean.FALSE.equals(allowed)) return false;
        if ("pause".equals(schedule)) return "active".equals(task);
        if ("resume".equals(schedule)) return "paused".equals(task) && "user".equals(reason);
        return false;
    }
    /**
     * The error code is checked before the HTTP status, so a 403 carrying MEMORY_EDIT_BUSY still
     * gets the busy message; every text states that the draft is kept.
     */
    public static String memoryFailure(String code, int status, boolean chinese) {
        if ("MEMORY_EDIT_BUSY".equals(code)) return chinese
                ? "助手或任务正在运行。草稿已保留，请等待完成后重新核对保存。"
                : "The assistant or a task is running. Your draft is kept. Wait for completion, then review and save again.";
        if ("MEMORY_REVISION_CONFLICT".equals(code) || "MEMORY_FILE_CHANGED".equals(code))
            return chinese ? "原文已经变更。草稿已保留，请先复制草稿，再重新读取并核对。"
                    : "The original document changed. Your draft is kept. Copy it before reloading and reviewing.";
        if ("MEMORY_WORKSPACE_UNSAFE".equals(code) || "MEMORY_FILE_UNSAFE".equals(code)
                || "MEMORY_WORKSPACE_CHANGED".equals(code)) return chinese
                ? "工作区或文件安全检查未通过。草稿已保留，请管理员检查后重新读取。"
                : "The workspace or file safety check failed. Your draft is kept. Ask the administrator to check it before reloading.";
        if (status == 401 || status == 403) return chinese
                ? "当前连接无记忆管理权限或已失效。草稿已保留，请核对连接权限。"
                : "This connection lacks memory administration access or has expired. Your draft is kept. Check access permissions.";
        return chinese ? "修改结果未确认，草稿已保留。请核对服务器状态后重试，不要盲目覆盖。"
                : "The change is unconfirmed and your draft is kept. Check server status before retrying; do not overwrite blindly.";
    }
    /**
     * The whole string must be three dot-separated groups of one to four digits, optionally
     * followed by "-" or "+" and 1 to 40 letters, digits, dots or hyphens: "1.2.3-beta.1" is kept,
     * while "v1.2.3", "1.2" or null become "".
     */
    public static String version(String value) {
        return value != null && value.matches("[0-9]{1,4}\\.[0-9]{1,4}\\.[0-9]{1,4}(?:[-+][A-Za-z0-9.-]{1,40})?")
                ? value : "";
    }
}
