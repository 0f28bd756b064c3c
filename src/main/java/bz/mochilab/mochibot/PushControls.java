package bz.mochilab.mochibot;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Build;

/** Turns the Huawei push path of agent reminders on together with reception, and both off. */
public final class PushControls {
    private PushControls() {}

    /** Huawei push applies on the same devices DirectReminders.backgroundGuide treats as Huawei. */
    static boolean applies() {
        return "HUAWEI".equalsIgnoreCase(Build.MANUFACTURER) || "HONOR".equalsIgnoreCase(Build.MANUFACTURER);
    }

    /**
     * Called when reception starts. Pausing, forgetting or switching the connection stores
     * pushEnabled=false, so push is turned back on here for a live connection only.
     */
    public static void restore(Context c) {
        if (!applies() || !PrivacyNotice.accepted(c) || ConnectionState.paused(c) || ConnectionAccess.blocked(c)
                || Store.prefs(c).getString("url", "").isEmpty()) return;
        HuaweiPushBridge.enable(c.getApplicationContext());
    }

    /** The reminders page's "关闭远程提醒": confirm, then stop reception and push. */
    static void off(MainActivity a) {
        new AlertDialog.Builder(a).setTitle(I18n.t("关闭远程提醒？"))
                .setMessage(I18n.t("关闭系统推送接收。本机定时提醒不受影响。"))
                .setPositiveButton(I18n.t("关闭"), (dialog, which) -> {
                    MonitorService.stop(a);
                    CatchupScheduler.stop(a);
                    // disable() also asks the server to forget this device; skipped when push was never on.
                    if (Store.prefs(a).getBoolean("pushEnabled", false)) HuaweiPushBridge.disable(a.getApplicationContext());
                    a.render();
                })
                .setNegativeButton(I18n.t("保留"), null).show();
    }
}
