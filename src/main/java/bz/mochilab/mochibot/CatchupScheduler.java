/*
 * Turns a periodic catch-up job on and off through the platform JobScheduler and keeps the
 * catchupEnabled preference in step with it, which CatchupService reads before and after each run.
 * enable registers a persisted job with ID PERIODIC only when none is pending, so calling it again
 * does not reset the schedule. stop clears the flag before it cancels both job IDs. testOnly first
 * calls enable and then queues a one-shot job with ID TEST.
 */
package bz.mochilab.mochibot;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

/** Opt-in system-scheduled catch-up. It does not start MonitorService. */
public final class CatchupScheduler {
    /**
     * These job IDs are shared with stop, which cancels both, and must differ from any other job
     * ID the app schedules.
     */
    public static final int PERIODIC = 8015;
    public static final int TEST = 8016;

    public static boolean enabled(Context context) {
        return Store.prefs(context).getBoolean("catchupEnabled", false);
    }

    public static void enable(Context context) {
        JobScheduler scheduler = context.getSystemService(JobScheduler.class);
        if (scheduler.getPendingJob(PERIODIC) == null) {
            JobInfo job = new JobInfo.Builder(PERIODIC, new ComponentName(context, CatchupService.class))
                    .setPeriodic(15L * 60L * 1000L)
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                    .setPersisted(true)
                    .build();
            // A rejected schedule throws before the flag is written, so a failed call never sets
            // catchupEnabled.
            if (scheduler.schedule(job) != JobScheduler.RESULT_SUCCESS) {
                throw new IllegalStateException(I18n.t("系统未接受后台补收任务"));
            }
        }
        Store.prefs(context).edit().putBoolean("catchupEnabled", true).apply();
        // monitorSince is written only on the first enable and is kept unchanged on later ones.
        if (!Store.prefs(context).contains("monitorSince")) {
            Store.prefs(context).edit().putLong("monitorSince", System.currentTimeMillis()).apply();
        }
    }

    public static void stop(Context context) {
        Store.prefs(context).edit().putBoolean("catchupEnabled", false).apply();
        JobScheduler scheduler = context.getSystemService(JobScheduler.class);
        scheduler.cancel(PERIODIC);
        scheduler.cancel(TEST);
        ReceiverDiagnostics.note(context, I18n.t("系统补收已停止"));
    }

    public static void testOnly(Context context) {
        enable(context);
        // The test job may run 60 s after scheduling at the earliest and has a 180 s deadline; it
        // is not persisted, so a reboot drops it.
        JobInfo job = new JobInfo.Builder(TEST, new ComponentName(context, CatchupService.class))
                .setMinimumLatency(60_000L)
                .setOverrideDeadline(180_000L)
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .build();
        JobScheduler scheduler = context.getSystemService(JobScheduler.class);
        if (scheduler.schedule(job) != JobScheduler.RESULT_SUCCESS) {
            throw new IllegalStateException(I18n.t("系统未接受测试任务"));
        }
        // The foreground monitor is switched off and stopped so that only the scheduled job
        // exercises delivery during the test.
        Store.prefs(context).edit().putBoolean("monitorEnabled", false).apply();
        context.stopService(new Intent(context, MonitorService.class));
        ReceiverDiagnostics.note(context, I18n.t("一次性系统补收测试已登记，最早约1分钟，系统可能延后"));
    }
}
