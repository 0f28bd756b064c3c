/*
 * Guides the user from an Activity through a chain of dialogs and system settings screens to turn
 * on agent reminders, and reduces the current reminder state to one status line. enable asks for
 * confirmation and its positive button calls start. Both pass through canStart, which needs the
 * privacy notice accepted, an unblocked and unpaused connection and a saved non-blank url. start
 * settles notification permission first, then starts MonitorService and CatchupScheduler, then
 * steers the user to battery optimization exemption or the background guide. The steps share state
 * through Store.prefs keys and the static MonitorService.running flag, which summary reads in a
 * fixed priority order.
 */
package bz.mochilab.mochibot;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;

// Walks the user through enabling agent reminders (notification permission,
// background operation, reception service) and summarises their state.
public final class DirectReminders {
    /**
     * Leaves the choice between the Chinese and the English text to AppUpdates.text.
     */
    static String t(String zh, String en) {
        return AppUpdates.text(zh, en);
    }

    public static boolean enabled(Context context) {
        // Reads false when "monitorEnabled" was never written; nothing in this class writes it.
        return Store.prefs(context).getBoolean("monitorEnabled", false);
    }

    public static boolean batteryAllowed(Context context) {
        // Any RuntimeException from the system service counts as not exempt, so callers keep
        // offering the battery setup.
        try {
            PowerManager power = context.getSystemService(PowerManager.class);
            return power != null && power.isIgnoringBatteryOptimizations(context.getPackageName());
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    public static boolean notificationsAllowed(Context context) {
        try {
            // On API 33 and later the runtime permission is checked first; below that only the
            // app-level notification switch decides.
            if (Build.VERSION.SDK_INT >= 33
                    && context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                    != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
            NotificationManager notifications = context.getSystemService(NotificationManager.class);
            return notifications != null && notifications.areNotificationsEnabled();
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    private static boolean canStart(android.app.Activity activity) {
        // These two failures return false without any dialog here; only the paused or missing-url
        // case explains itself to the user.
        if (!PrivacyNotice.accepted(activity) || ConnectionAccess.blocked(activity)) return false;
        // The url is trimmed, so a whitespace-only address counts as not connected.
        if (ConnectionState.paused(activity)
                || Store.prefs(activity).getString("url", "").trim().isEmpty()) {
            new AlertDialog.Builder(activity)
                    .setMessage(t("请先连接助手，再开启助手提醒。",
                            "Connect your assistant before enabling reminders."))
                    .setPositiveButton(I18n.t("知道了"), null).show();
            return false;
        }
        return true;
    }

    public static void enable(android.app.Activity activity) {
        if (!canStart(activity)) return;
        // Reception is started only from the positive button, and start checks canStart again
        // because it is also public.
        new AlertDialog.Builder(activity)
                .setTitle(t("开启助手提醒", "Enable agent reminders"))
                .setMessage(t(
                        "接收当前工作区的助手提醒。请允许通知和后台运行；开启后会保留一条接收状态通知，持续接收可能增加耗电。",
                        "Receive agent reminders from your connected workspace. Allow notifications and background "
                                + "operation. A persistent notification shows reception status; continuous reception "
                                + "may increase battery use."))
                .setPositiveButton(I18n.t("开启"), (dialog, which) -> start(activity))
                .setNegativeButton(I18n.t("取消"), null).show();
    }

    public static void start(android.app.Activity activity) {
        if (!canStart(activity)) return;
        if (Build.VERSION.SDK_INT >= 33
                && activity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) {
            // After one earlier request, a false rationale means the system will not show the
            // prompt again, so the user is sent to settings instead.
            if (Store.prefs(activity).getBoolean("reminderNotificationAsked", false)
                    && !activity.shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS)) {
                notificationSettings(activity);
                return;
            }
            // The flag is stored before the request so that the next call after a denial takes the
            // settings branch above.
            Store.prefs(activity).edit().putBoolean("reminderNotificationAsked", true).apply();
            try {
                // The answer comes back to the Activity under request code
                // MainActivity.NOTIFICATIONS; this call returns without starting reception.
                activity.requestPermissions(
                        new String[]{Manifest.permission.POST_NOTIFICATIONS}, MainActivity.NOTIFICATIONS);
            } catch (RuntimeException ignored) {
                notificationSettings(activity);
            }
            return;
        }
        // The permission can be granted while notifications are still switched off for the app, so
        // that switch is checked separately.
        if (!notificationsAllowed(activity)) {
            notificationSettings(activity);
            return;
        }
        try {
            // If any step here throws, the error dialog appears, but steps that already ran are
            // not undone.
            MonitorService.start(activity);
            CatchupScheduler.enable(activity);
            // The guide is shown only once the app is already exempt; otherwise the exemption
            // request comes first.
            if (!batteryAllowed(activity)) requestBattery(activity);
            else backgroundGuide(activity);
        } catch (RuntimeException ignored) {
            new AlertDialog.Builder(activity)
                    .setMessage(t("接收服务未启动，请重新打开应用并检查权限。",
                            "Reception did not start. Reopen the app and check permissions."))
                    .setPositiveButton(I18n.t("知道了"), null).show();
        }
    }

    static void notificationSettings(android.app.Activity activity) {
        new AlertDialog.Builder(activity)
                .setTitle(t("允许提醒通知", "Allow reminder notifications"))
                .setMessage(t(
                        "通知已关闭。请在系统设置中开启 MochiBot 通知，然后返回应用重新开启助手提醒。",
                        "Notifications are off. Allow MochiBot notifications in system settings, then return and "
                                + "enable agent reminders again."))
                .setPositiveButton(t("打开通知设置", "Open notification settings"), (dialog, which) -> {
                    try {
                        // Falls back from the app notification page to the app details page, and
                        // finally to a text-only hint.
                        activity.startActivity(new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                                .putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName()));
                    } catch (RuntimeException ignored) {
                        try {
                            activity.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                    Uri.parse("package:" + activity.getPackageName())));
                        } catch (RuntimeException fallback) {
                            new AlertDialog.Builder(activity)
                                    .setMessage(t("请在系统设置中找到 MochiBot，并开启通知。",
                                            "Find MochiBot in system settings and allow notifications."))
                                    .setPositiveButton(I18n.t("知道了"), null).show();
                        }
                    }
                }).setNegativeButton(I18n.t("取消"), null).show();
    }

    static void requestBattery(android.app.Activity activity) {
        try {
            // Asks for this package directly; if that screen cannot open, the general exemption
            // list is tried, then a text-only hint.
            activity.startActivity(new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                    Uri.parse("package:" + activity.getPackageName())));
        } catch (RuntimeException ignored) {
            try {
                activity.startActivity(new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS));
            } catch (RuntimeException fallback) {
                new AlertDialog.Builder(activity)
                        .setMessage(t("请在系统设置中允许 MochiBot 后台运行。",
                                "Allow MochiBot to run in the background in system settings."))
                        .setPositiveButton(I18n.t("知道了"), null).show();
            }
        }
    }

    public static void backgroundGuide(android.app.Activity activity) {
        // The manufacturer is compared case-insensitively against two names that get a
        // step-by-step menu path; every other device gets the generic text.
        boolean huawei = "HUAWEI".equalsIgnoreCase(android.os.Build.MANUFACTURER)
                || "HONOR".equalsIgnoreCase(android.os.Build.MANUFACTURER);
        String message = huawei
                ? t("请在下一页依次打开：耗电详情 → 启动管理。\n\n关闭“自动管理”，并打开：\n"
                        + "• 允许自启动\n• 允许关联启动\n• 允许后台活动\n\n完成后返回 MochiBot 即可。"
                        + "若仍收不到，请检查系统“电池 → 更多电池设置 → 休眠时始终保持网络连接”。",
                "On the next screen, open Battery usage → App launch.\n\nTurn off Manage automatically and enable:\n"
                        + "• Auto-launch\n• Secondary launch\n• Run in background\n\nReturn to MochiBot when done. "
                        + "If needed, check Battery → More battery settings → Stay connected when device sleeps.")
                : t("请在应用的电池设置中允许后台运行，选择“不受限制”或对应选项，并允许通知。"
                        + "若手机有自启动或锁屏清理设置，请允许 MochiBot 持续运行。\n\n"
                        + "设置后请拔掉充电线、锁屏，再从服务器发一条提醒验证。不同手机的菜单和后台效果可能不同。",
                "Allow background operation or Unrestricted battery use and notifications in app settings. If your "
                        + "phone has auto-start or lock-screen cleanup controls, allow MochiBot to keep running.\n\n"
                        + "Unplug the charger, lock the screen and send a reminder from your server to test. Menu "
                        + "names and background behavior vary by device.");
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle(t("锁屏接收设置", "Locked-screen reception settings"))
                .setMessage(message)
                .setPositiveButton(t("打开应用设置", "Open app settings"), (dialog, which) -> {
                    try {
                        activity.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.parse("package:" + activity.getPackageName())));
                    } catch (RuntimeException ignored) {
                        new AlertDialog.Builder(activity)
                                .setMessage(t("请在系统设置中搜索 MochiBot。", "Find MochiBot in system settings."))
                                .setPositiveButton(I18n.t("知道了"), null).show();
                    }
                })
                .setNegativeButton(I18n.t("关闭"), null);
        // The neutral button is added only while the app is not exempt, so an exempt app shows
        // just open settings and close.
        if (!batteryAllowed(activity)) builder.setNeutralButton(t("允许后台运行", "Allow background operation"),
                (dialog, which) -> requestBattery(activity));
        builder.show();
    }

    public static String summary(Context context) {
        // The first failing check wins, so a paused connection with notifications off reports the
        // pause, not the notifications.
        if (ConnectionAccess.blocked(context)) return ConnectionAccess.issue(context);
        if (ConnectionState.paused(context)) return t("连接已断开，助手提醒已暂停",
                "Disconnected · agent reminders paused");
        if (!enabled(context)) return t("助手提醒尚未开启", "Agent reminders are off");
        if (!notificationsAllowed(context)) return t("通知已关闭，请在系统设置中开启",
                "Notifications are off. Allow them in system settings.");
        if (!batteryAllowed(context)) return t("提醒已开启 · 需要允许后台运行",
                "Reminders on · allow background operation");
        // Reads MonitorService's static flag directly, with no system query.
        if (!MonitorService.running) return t("接收服务未运行，请重新开启",
                "Reception is not running; enable it again");
        // Zero means no successful contact has been recorded yet, so this reads as connecting even
        // when monitorError is already set.
        if (Store.prefs(context).getLong("monitorSuccess", 0L) == 0)
            return t("正在连接你的服务器…", "Connecting to your server…");
        // A non-empty error after at least one success is shown as a temporary interruption.
        if (!Store.prefs(context).getString("monitorError", "").isEmpty())
            return t("网络暂时中断 · 正在重连", "Connection interrupted · reconnecting");
        return t("助手提醒已连接", "Agent reminders connected");
    }
}
