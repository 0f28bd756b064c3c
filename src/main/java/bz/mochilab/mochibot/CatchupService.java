/*
 * Runs each scheduled catch-up on a two-thread pool. onStartJob records the start, then a worker
 * fetches /v1/events over the job's network and passes the events to EventDelivery. A Run for each
 * JobParameters holds the future, the open connection and a stopped flag, which the worker,
 * onStopJob and onDestroy share. Whichever side ends a run disconnects the connection and cancels
 * the future. jobFinished is posted back to the main thread and is skipped once the system has
 * stopped the run.
 */
package bz.mochilab.mochibot;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.net.HttpURLConnection;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONArray;
import org.json.JSONObject;

/** System-scheduled delivery catch-up. */
public final class CatchupService extends JobService {
    /**
     * connection and stopped are volatile because the worker writes them while onStopJob and
     * onDestroy read them on the main thread.
     */
    static final class Run {
        Future<?> future;
        volatile HttpURLConnection connection;
        volatile boolean stopped;
    }

    final ExecutorService worker = Executors.newFixedThreadPool(2);
    final ConcurrentHashMap<JobParameters, Run> runs = new ConcurrentHashMap<>();

    @Override
    public boolean onStartJob(JobParameters params) {
        // Returning false tells the system the job is already done, so a job that outlives a stop
        // does no work.
        if (!CatchupScheduler.enabled(this)) {
            return false;
        }
        Run run = new Run();
        runs.put(params, run);
        Store.prefs(this).edit()
                .putLong("catchupLastStart", System.currentTimeMillis())
                .putString("catchupResult", I18n.t("系统任务正在补收"))
                .apply();
        ReceiverDiagnostics.note(this, I18n.t("系统补收启动 job=") + params.getJobId()
                + " " + ReceiverDiagnostics.environment(this));
        run.future = worker.submit(() -> {
            boolean reschedule = false;
            try {
                HttpURLConnection connection = Api.connection(this, "/v1/events", "GET",
                        Build.VERSION.SDK_INT >= 28 ? params.getNetwork() : null);
                connection.setConnectTimeout(7000);
                connection.setReadTimeout(7000);
                // Publishing the connection lets onStopJob disconnect it and break a blocked read;
                // it is cleared on success, so finally disconnects only after a failure.
                run.connection = connection;
                JSONObject response = Api.call(connection, null);
                run.connection = null;
                // Results are dropped when the system stopped the job or catch-up was disabled
                // during the request; reschedule stays false.
                if (run.stopped || !CatchupScheduler.enabled(this)) {
                    return;
                }
                JSONArray events = response.getJSONArray("events");
                int delivered = EventDelivery.deliver(this, events, I18n.t("系统补收"));
                Store.prefs(this).edit()
                        .putLong("catchupLastSuccess", System.currentTimeMillis())
                        .putString("catchupResult", I18n.t(delivered > 0
                                ? "补收成功，已提交提醒" : "检查成功，暂无可投递事件或正在播报"))
                        .apply();
                ReceiverDiagnostics.note(this, I18n.t("系统补收完成 job=") + params.getJobId()
                        + I18n.t(" 投递=") + delivered + " "
                        + ReceiverDiagnostics.environment(this));
            } catch (Exception error) {
                // Any failure, including JSON or delivery errors, asks the system for a retry
                // through jobFinished with true.
                reschedule = true;
                ReceiverDiagnostics.note(this, I18n.t("系统补收失败 ") + error.getClass().getSimpleName());
                Store.prefs(this).edit()
                        .putString("catchupResult", I18n.t("补收失败，等待系统重试：")
                                + error.getClass().getSimpleName())
                        .apply();
            } finally {
                HttpURLConnection connection = run.connection;
                if (connection != null) {
                    connection.disconnect();
                }
                // The entry is removed before jobFinished is posted, so a later onStopJob finds no
                // Run and only logs.
                runs.remove(params);
                boolean finalReschedule = reschedule;
                new Handler(Looper.getMainLooper()).post(() -> {
                    // After onStopJob the system has already ended the job, so jobFinished is not
                    // called a second time.
                    if (!run.stopped) {
                        jobFinished(params, finalReschedule);
                    }
                });
            }
        });
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        Run run = runs.remove(params);
        if (run != null) {
            run.stopped = true;
            HttpURLConnection connection = run.connection;
            if (connection != null) {
                connection.disconnect();
            }
            if (run.future != null) {
                run.future.cancel(true);
            }
        }
        ReceiverDiagnostics.note(this, I18n.t("系统停止补收 job=") + params.getJobId());
        // Returning true asks the system to retry the interrupted run, but only while catch-up is
        // still enabled.
        return CatchupScheduler.enabled(this);
    }

    @Override
    public void onDestroy() {
        for (Run run : runs.values()) {
            run.stopped = true;
            if (run.connection != null) {
                run.connection.disconnect();
            }
            if (run.future != null) {
                run.future.cancel(true);
            }
        }
        runs.clear();
        // shutdownNow interrupts any remaining worker; each service instance owns its own pool.
        worker.shutdownNow();
        super.onDestroy();
    }
}
