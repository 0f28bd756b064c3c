package bz.mochilab.mochibot;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;

/**
 * First-start privacy notice and the privacy policy. Nothing remote runs until the current notice
 * version is stored under the global key "privacyVersion". Anonymous usage statistics are opt-in
 * ("usageEnabled", read by UsageStats).
 */
public final class PrivacyNotice {
    static final int VERSION = 1;
    /** Request code for the notification permission; MainActivity needs no result handling for it. */
    static final int NOTIFICATION_REQUEST = 31;

    private PrivacyNotice() {}

    public static boolean accepted(Context c) {
        try {
            return Store.prefs(c).getInt("privacyVersion", 0) == VERSION;
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    /** Shown until accepted: accepting stores the usage choice and the version, then runs accepted. */
    public static void notice(MainActivity a, Runnable accepted) {
        if (accepted(a)) {
            accepted.run();
            return;
        }
        ScrollView scroll = new ScrollView(a);
        Switch usage = content(a, scroll, false);
        new AlertDialog.Builder(a).setTitle(I18n.t("你的助手，由你掌控"))
                .setView(scroll)
                .setCancelable(false)
                .setNegativeButton(AppUpdates.text("退出", "Exit"), (dialog, which) -> a.finish())
                .setPositiveButton(AppUpdates.text("同意并继续", "Agree and continue"), (dialog, which) -> {
                    if (!Store.prefs(a).edit().putBoolean("usageEnabled", usage.isChecked())
                            .putInt("privacyVersion", VERSION).commit()) {
                        a.toast(AppUpdates.text("未能保存你的选择，请重试。", "Your choice was not saved. Try again."));
                        notice(a, accepted);
                        return;
                    }
                    accepted.run();
                }).show();
    }

    /** The policy with the usage switch; a change is saved at once. */
    public static void policy(MainActivity a) {
        ScrollView scroll = new ScrollView(a);
        Switch usage = content(a, scroll, Store.prefs(a).getBoolean("usageEnabled", false));
        usage.setOnCheckedChangeListener((button, on) -> {
            if (!Store.prefs(a).edit().putBoolean("usageEnabled", on).commit())
                a.toast(AppUpdates.text("未能保存，请重试。", "Not saved. Try again."));
        });
        new AlertDialog.Builder(a).setTitle(AppUpdates.text("隐私政策", "Privacy policy"))
                .setView(scroll)
                .setPositiveButton(I18n.t("关闭"), null).show();
    }

    /** Fills scroll with the policy text and returns the usage switch. */
    private static Switch content(MainActivity a, ScrollView scroll, boolean usageOn) {
        LinearLayout page = a.vertical();
        page.setPadding(a.dp(20), a.dp(12), a.dp(20), a.dp(12));
        scroll.addView(page);
        page.addView(a.label(I18n.t("助手在你自己的OpenClaw服务器上运行。聊天、文件会发送到你配置的连接服务；使用中转地址时也会经过该中转。"), 15, MainActivity.TEXT));
        page.addView(a.label(AppUpdates.text(
                "无需注册 MochiBot 账户。连接密钥加密保存在这台手机上；本机定时提醒和头像只保存在这台手机上。",
                "No MochiBot account is needed. The connection key is stored encrypted on this phone; local reminders and avatars stay on this phone."), 14, MainActivity.MUTED));
        page.addView(a.label(AppUpdates.text(
                "打开技能页面时会获取公开技能目录；只有你点“检查更新”时才会连接更新服务器。",
                "The Skills page loads the public catalogue when you open it. The update server is contacted only when you tap Check for updates."), 14, MainActivity.MUTED));
        Switch usage = new Switch(a);
        usage.setText(AppUpdates.text("发送匿名使用统计", "Send anonymous usage statistics"));
        usage.setChecked(usageOn);
        page.addView(usage);
        page.addView(a.label(AppUpdates.text(
                "默认关闭。开启后最多每小时发送一次随机安装标识、应用版本和语言，不含聊天、文件、服务器地址或密钥。可随时在“隐私政策”中关闭。",
                "Off by default. When on, at most once an hour: a random installation ID, the app version and language. No chats, files, server addresses or keys. Turn it off anytime under Privacy policy."), 13, MainActivity.MUTED));
        return usage;
    }

    /** API 33+: asks for POST_NOTIFICATIONS once; later refusals are left to the system settings. */
    public static void notificationPermission(MainActivity a) {
        if (Build.VERSION.SDK_INT < 33
                || a.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED
                || Store.prefs(a).getBoolean("reminderNotificationAsked", false)) return;
        // Stored before asking, the same flag DirectReminders.start reads.
        Store.prefs(a).edit().putBoolean("reminderNotificationAsked", true).apply();
        try {
            a.requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, NOTIFICATION_REQUEST);
        } catch (RuntimeException ignored) {}
    }
}
