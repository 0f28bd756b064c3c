/*
 * Manages HMS Push registration of this installation with the configured server and handles pushed
 * event notices. Register and unregister requests go through the single-thread worker, so they run
 * in submission order. received instead fetches on its caller's thread. The pushEnabled preference
 * gates both register and received, and disabling clears it first so that late token callbacks do
 * nothing. The installation UUID identifies this device to the server in both register and
 * unregister, and status text goes both to the pushStatus preference and to ReceiverDiagnostics.
 */
package bz.mochilab.mochibot;

import android.content.Context;

import com.huawei.hms.aaid.HmsInstanceId;
import com.huawei.hms.push.HmsMessaging;

import java.net.HttpURLConnection;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/** App bridge for Huawei Push. */
public final class HuaweiPushBridge {
    private static final String APP_ID = "YOUR_HMS_APP_ID";
    static final ExecutorService worker = Executors.newSingleThreadExecutor();

    /**
     * synchronized so concurrent first calls cannot create two IDs; commit writes synchronously,
     * so the ID is stored before it is sent anywhere.
     */
    static synchronized String installation(Context context) {
        String value = Store.prefs(context).getString("pushInstallation", "");
        if (value.isEmpty()) {
            value = UUID.randomUUID().toString();
            Store.prefs(context).edit().putString("pushInstallation", value).commit();
        }
        return value;
    }

    static void status(Context context, String value) {
        Store.prefs(context).edit().putString("pushStatus", value).apply();
        ReceiverDiagnostics.note(context, "HMS " + value);
    }

    public static void enable(Context context) {
        // Without a server URL nothing is enabled and no token is requested.
        if (Store.prefs(context).getString("url", "").isEmpty()) {
            status(context, I18n.t("请先配置服务器连接"));
            return;
        }
        if (!Store.prefs(context).contains("monitorSince")) {
            Store.prefs(context).edit()
                    .putLong("monitorSince", System.currentTimeMillis())
                    .commit();
        }
        Store.prefs(context).edit().putBoolean("pushEnabled", true).apply();
        HmsMessaging.getInstance(context).setAutoInitEnabled(true);
        status(context, I18n.t("正在获取设备推送标识"));
        worker.execute(() -> {
            try {
                String token = HmsInstanceId.getInstance(context).getToken(APP_ID, "HCM");
                // An empty token is reported as waiting rather than as an error; a token delivered
                // later through onNewToken reaches register via refreshed.
                if (token == null || token.isEmpty()) {
                    status(context, I18n.t("等待华为返回设备标识"));
                    return;
                }
                register(context, token);
            } catch (Exception error) {
                status(context, I18n.t("注册失败：") + error.getClass().getSimpleName());
            }
        });
    }

    public static void register(Context context, String token) {
        // Checked on every call so that a token arriving after disable or connectionChanging is
        // never registered.
        if (!Store.prefs(context).getBoolean("pushEnabled", false)) {
            return;
        }
        try {
            JSONObject result = Api.call(context, "/v1/events", "POST", new JSONObject()
                    .put("action", "push-register")
                    .put("provider", "hms")
                    .put("installation", installation(context))
                    .put("deviceToken", token)
                    .put("mode", Store.prefs(context).getString("pushMode", "notification")));
            // Any answer without registered=true is reported as a failed registration.
            if (!result.optBoolean("registered", false)) {
                throw new Exception("registration rejected");
            }
            status(context, I18n.t("设备已登记（") + I18n.t("data".equals(
                    Store.prefs(context).getString("pushMode", "notification"))
                    ? "语音回调" : "系统通知") + I18n.t("），等待真实锁屏测试"));
        } catch (Exception error) {
            status(context, I18n.t("服务器登记失败：") + error.getClass().getSimpleName());
        }
    }

    public static void refreshed(Context context, String token) {
        // Queued on the worker so the registration stays ordered behind enable's and off the HMS
        // callback thread.
        worker.execute(() -> register(context, token));
    }

    /**
     * The unregister request runs on the worker after any registration in flight and is awaited on
     * the calling thread. If push is already off, it returns without contacting the server.
     */
    public static void connectionChanging(Context context) {
        if (!Store.prefs(context).getBoolean("pushEnabled", false)) {
            return;
        }
        // commit, not apply, so the flag is stored as off before the unregister runs; a register
        // still queued ahead of it then returns early.
        Store.prefs(context).edit().putBoolean("pushEnabled", false).commit();
        HmsMessaging.getInstance(context).setAutoInitEnabled(false);
        try {
            worker.submit(() -> Api.call(context, "/v1/events", "POST", new JSONObject()
                    .put("action", "push-unregister")
                    .put("installation", installation(context)))).get();
            status(context, I18n.t("连接已更改，请为新连接开启语音提醒"));
        } catch (Exception ignored) {
            status(context, I18n.t("本机推送已关闭，旧服务器登记撤销未成功，请在旧服务器核对"));
        }
    }

    public static void disable(Context context) {
        // Returns at once; the unregister result arrives later as a status update.
        Store.prefs(context).edit().putBoolean("pushEnabled", false).apply();
        HmsMessaging.getInstance(context).setAutoInitEnabled(false);
        status(context, I18n.t("已关闭本机推送处理，正在撤销服务器登记"));
        worker.execute(() -> {
            try {
                Api.call(context, "/v1/events", "POST", new JSONObject()
                        .put("action", "push-unregister")
                        .put("installation", installation(context)));
                status(context, I18n.t("已关闭并撤销登记"));
            } catch (Exception ignored) {
                status(context, I18n.t("本机已关闭；服务器撤销失败，请联网后重试"));
            }
        });
    }

    public static void received(Context context, String data) {
        if (!Store.prefs(context).getBoolean("pushEnabled", false)) {
            return;
        }
        try {
            org.json.JSONObject message = new org.json.JSONObject(data);
            // Messages of another type, or with an eventId outside 1 to 80 letters, digits, '_' or
            // '-', are ignored without any fetch or status change.
            if (!"mochibot_event".equals(message.optString("type"))) {
                return;
            }
            String id = message.optString("eventId");
            if (!id.matches("[A-Za-z0-9_-]{1,80}")) {
                return;
            }
            ReceiverDiagnostics.note(context, I18n.t("HMS数据回调到达 ")
                    + ReceiverDiagnostics.environment(context));
            Store.prefs(context).edit()
                    .putLong("pushLastReceived", System.currentTimeMillis()).apply();
            // Runs on the calling thread with shorter timeouts than the catch-up job: 3 s to
            // connect and 5 s to read.
            HttpURLConnection connection = Api.connection(context, "/v1/events", "GET");
            connection.setConnectTimeout(3000);
            connection.setReadTimeout(5000);
            JSONArray events = Api.call(connection, null).getJSONArray("events");
            JSONArray matched = new JSONArray();
            // Only events whose id equals the pushed eventId are delivered; for example, pushed
            // "a1" against fetched "a1" and "b2" delivers one, and none if the event is already
            // gone.
            for (int index = 0; index < events.length(); index++) {
                if (id.equals(events.getJSONObject(index).optString("id"))) {
                    matched.put(events.getJSONObject(index));
                }
            }
            int delivered = EventDelivery.deliver(context, matched, I18n.t("HMS系统推送"));
            status(context, I18n.t(delivered > 0
                    ? "已提交本条提醒播报" : "已接收；事件不存在、已处理或正在播报"));
        } catch (Exception error) {
            status(context, I18n.t("回调已到达，取件或播报失败：")
                    + error.getClass().getSimpleName());
        }
    }
}
