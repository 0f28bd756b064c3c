/*
 * Sends one anonymous usage report. The quick checks and the in-flight flag run on the caller's
 * thread. A named worker thread then builds a JSON body of ID, version name and language tag and
 * POSTs it. Only an HTTP 200 stores usageSentAt, so a failed attempt can be retried on the next
 * call.
 */
package bz.mochilab.mochibot;

import android.content.Context;
import android.content.SharedPreferences;

import java.net.URL;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

/** 匿名使用统计：仅在隐私说明已确认且用户显式开启后，发送随机安装标识、应用版本和语言。 */
public final class UsageStats {
    /**
     * Keeps at most one report in flight. compareAndSet comes last in the condition, so the flag
     * is taken only after every other check passes.
     */
    private static final java.util.concurrent.atomic.AtomicBoolean running =
            new java.util.concurrent.atomic.AtomicBoolean();

    /** 距上一次成功上报至少一小时才发送；在后台线程执行，任何错误被静默忽略。
     * 随机标识在首次上报前生成并保存。 */
    public static void report(Context context) {
        Context appContext = context.getApplicationContext();
        SharedPreferences preferences = Store.prefs(appContext);
        // If the clock moves back, the gap turns negative, which is below one hour, so reporting
        // waits until the clock is an hour past the stored time.
        if (!PrivacyNotice.accepted(appContext)
                || !preferences.getBoolean("usageEnabled", false)
                || System.currentTimeMillis() - preferences.getLong(
                "usageSentAt", 0) < 3_600_000
                || !running.compareAndSet(false, true)) return;
        new Thread(() -> {
            HttpsURLConnection connection = null;
            try {
                // Consent and the opt-in switch are checked again on the worker and once more
                // before writing, so turning reporting off in between stops the send.
                if (!PrivacyNotice.accepted(appContext)
                        || !preferences.getBoolean("usageEnabled", false))
                    return;
                String id = preferences.getString("usageInstallId", "");
                if (id.isEmpty()) {
                    id = UUID.randomUUID().toString();
                    preferences.edit().putString("usageInstallId", id).commit();
                }
                String version = appContext.getPackageManager()
                        .getPackageInfo(appContext.getPackageName(), 0)
                        .versionName;
                byte[] body = new JSONObject()
                        .put("id", id).put("version", version)
                        .put("language", I18n.tag())
                        .toString().getBytes(java.nio.charset.StandardCharsets.UTF_8);
                connection = (HttpsURLConnection) new URL(
                        "https://vendor.example/MochiBot/Activity.ashx")
                        .openConnection();
                // Redirects are not followed, so a redirect response is not 200 and nothing is
                // marked as sent.
                connection.setInstanceFollowRedirects(false);
                connection.setConnectTimeout(8000);
                connection.setReadTimeout(8000);
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type",
                        "application/json; charset=utf-8");
                connection.setDoOutput(true);
                connection.setFixedLengthStreamingMode(body.length);
                if (!PrivacyNotice.accepted(appContext)
                        || !preferences.getBoolean("usageEnabled", false))
                    return;
                try (java.io.OutputStream output =
                             connection.getOutputStream()) {
                    output.write(body);
                }
                if (connection.getResponseCode() == 200)
                    preferences.edit().putLong(
                            "usageSentAt", System.currentTimeMillis()).apply();
            } catch (Exception ignored) {
            } finally {
                if (connection != null) connection.disconnect();
                // Cleared in finally, including after the early returns, so a later call can
                // report again.
                running.set(false);
            }
        }, "MochiBot-usage").start();
    }
}
