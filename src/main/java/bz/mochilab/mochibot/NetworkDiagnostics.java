/*
 * Builds a plain-text connectivity report by probing the saved workspace URL at /v1/status, first
 * through the app's usual connection path and then through other internet-capable, non-VPN
 * networks. Each probe turns an HTTP status or an exception into a localized sentence, and each
 * sentence becomes one labelled line. Every probe has 7-second connect and read timeouts and the
 * calls block, so check waits on each network in turn.
 */
package bz.mochilab.mochibot;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.cert.CertificateException;

import javax.net.ssl.SSLException;

public final class NetworkDiagnostics {
    private static String text(String chinese, String english) { return I18n.english() ? english : chinese; }

    /**
     * active is true only for the current connection. Elsewhere only reachability matters, so 401
     * or 403 count as reachable; on the current connection 401 means the device authorization is
     * gone and 403 means the workspace is unavailable. Since redirects are not followed, a 301
     * lands in the address message, as does 404, while codes such as 500 fall to the generic
     * message.
     */
    private static String outcome(int code, boolean active) {
        if (code >= 200 && code < 300) return text(active ? "工作区连接正常。" : "服务器可达。",
                active ? "The workspace is connected." : "The server is reachable.");
        if (!active && (code == 401 || code == 403)) return text("服务器可达。", "The server is reachable.");
        if (code == 401) return text("设备授权已失效，请重新扫码连接。", "Device authorization has expired. Scan a new connection code.");
        if (code == 403) return text("工作区暂不可用，请查看工作区状态。", "The workspace is unavailable. Check its status.");
        if (code >= 300 && code < 400 || code == 404) return text("服务器可达，请检查连接地址。",
                "The server is reachable. Check the connection address.");
        if (code == 429) return text("服务器繁忙，请稍后重试。", "The server is busy. Try again shortly.");
        return text("服务器暂不可用，请稍后重试。", "The server is unavailable. Try again later.");
    }

    /**
     * Checked in order; an IllegalArgumentException from address validation or a malformed URL
     * falls through to the generic message.
     */
    private static String failure(Exception error) {
        if (error instanceof UnknownHostException) return text("找不到服务器，请检查网络或连接地址。",
                "The server could not be found. Check the network or connection address.");
        if (error instanceof SocketTimeoutException) return text("连接超时，请稍后重试。", "The connection timed out. Try again shortly.");
        if (error instanceof SSLException || error instanceof CertificateException)
            return text("无法验证安全连接，请重新扫码确认。", "The secure connection could not be verified. Scan a new connection code.");
        if (error instanceof ConnectException) return text("无法连接服务器，请检查网络或服务器状态。",
                "The server could not be reached. Check the network or server status.");
        if (error instanceof SecurityException) return text("系统暂不允许检测此网络。", "The system does not allow this network to be checked.");
        return text("暂时无法检测，请稍后重试。", "This connection could not be checked. Try again later.");
    }

    private static String probe(Context context, Network target) {
        HttpURLConnection connection = null;
        try {
            String base = Store.prefs(context).getString("url", "").trim().replaceAll("/+$", "");
            URL address = new URL(base);
            // Only https addresses with a host and no user info, query or fragment are probed.
            if (!"https".equals(address.getProtocol()) || address.getHost().isEmpty() || address.getUserInfo() != null
                    || address.getQuery() != null || address.getRef() != null) throw new IllegalArgumentException("Invalid connection address");
            // A null target means the current connection, read through the app's own connection
            // setup and judged with active set.
            if (target == null) connection = Api.connection(context, "/v1/status", "GET");
            else {
                // Probe through the given network, pinned to the saved certificate.
                connection = (HttpURLConnection) target.openConnection(new URL(base + "/v1/status"));
                PinnedTls.configure(connection, Api.savedPin(context, base)); connection.setRequestMethod("GET");
            }
            // Set before getResponseCode opens the connection; with redirects off, a 3xx reaches
            // outcome instead of being followed.
            connection.setInstanceFollowRedirects(false); connection.setConnectTimeout(7000); connection.setReadTimeout(7000);
            return outcome(connection.getResponseCode(), target == null);
        } catch (Exception error) { return failure(error); }
        finally { if (connection != null) connection.disconnect(); }
    }

    /**
     * The newline goes before every entry but the first, so the report has no leading blank line.
     */
    private static void line(StringBuilder report, String label, String outcome) {
        if (report.length() > 0) report.append('\n');
        report.append(label).append(text("：", ": ")).append(outcome);
    }

    /** Reports the current connection and up to three other internet-capable, non-VPN networks. */
    public static String check(Context context) {
        // With no saved URL nothing is probed and the report is a single hint.
        if (Store.prefs(context).getString("url", "").trim().isEmpty())
            return text("尚未连接工作区，请先扫码或粘贴连接码。", "No workspace is connected. Scan or paste a connection code first.");
        StringBuilder report = new StringBuilder();
        // While the connection is paused the current line is written without any network request.
        line(report, text("当前连接", "Current connection"), ConnectionState.paused(context)
                ? text("已断开连接，需要时可在设置中重新连接。", "Disconnected. Reconnect in Settings when needed.")
                : probe(context, null));
        // A failure while listing or inspecting networks adds one fallback line after the lines
        // already written.
        try {
            ConnectivityManager manager = context.getSystemService(ConnectivityManager.class);
            // Without a ConnectivityManager the report holds only the current-connection line.
            if (manager == null) return report.toString();
            int checked = 0;
            for (Network candidate : manager.getAllNetworks()) {
                NetworkCapabilities capabilities = manager.getNetworkCapabilities(candidate);
                if (capabilities == null || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
                        || !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) continue;
                // The post-increment compares the old count, so three qualifying networks are
                // probed and the fourth breaks out; skipped networks never count.
                if (checked++ >= 3) break;
                String label = capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ? "Wi-Fi"
                        : capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
                        ? text("移动网络", "Mobile data") : text("其他网络", "Other network");
                // Wi-Fi is checked first, so a network with both Wi-Fi and cellular transports is
                // labelled Wi-Fi.
                line(report, label, probe(context, candidate));
            }
        } catch (Exception ignored) { line(report, text("其他网络", "Other network"),
                text("系统暂不支持单独检测。", "The system could not check other networks separately.")); }
        return report.toString();
    }
}
