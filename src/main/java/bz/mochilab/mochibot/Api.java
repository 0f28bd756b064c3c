/*
 * Builds and runs bearer-authenticated HTTPS JSON requests against a connector server. Each entry
 * point checks the base address, appends a fixed path, and opens a connection with pinned TLS
 * setup, no redirect following and fixed timeouts. It then passes the connection to one shared
 * call routine that writes an optional JSON body, reads a size-capped reply and parses it. Calls
 * against the saved workspace read the URL and token while holding the ConnectionState.class lock.
 * Scoped variants refuse to run once that pair no longer yields the caller's scope, and replies
 * with status 300 or above surface as Failure.
 */
package bz.mochilab.mochibot;

import android.content.Context;
import android.net.Network;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

public final class Api {
    public static JSONObject checkConnection(String url, String token) throws Exception {
        // An empty expected fingerprint is passed on to PinnedTls.configure unchanged.
        return checkConnection(url, token, "");
    }

    public static JSONObject checkConnection(String url, String token, String expectedFingerprint) throws Exception {
        URL target = new URL(url);
        // Besides requiring HTTPS, this refuses credentials, a query or a fragment, since the path
        // is appended by plain string concatenation and would otherwise land inside those parts.
        if (!"https".equals(target.getProtocol()) || target.getUserInfo() != null
                || target.getQuery() != null || target.getRef() != null)
            throw new Exception(I18n.t("请填写有效HTTPS连接地址"));
        HttpURLConnection connection = (HttpURLConnection) new URL(url.replaceAll("/+$", "")
                + "/v1/status").openConnection();
        PinnedTls.configure(connection, expectedFingerprint);
        // With redirects off, a 3xx reply is handled by call as a failure instead of the request
        // being resent to another location.
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(15000);
        connection.setRequestProperty("Authorization", "Bearer " + token);
        connection.setRequestProperty("Accept", "application/json");
        JSONObject result = call(connection, null);
        // A reply without protocolVersion is checked as null, leaving ProtocolPolicy to decide
        // whether such a server is accepted.
        Object version = result.has("protocolVersion") ? result.opt("protocolVersion") : null;
        if (!ProtocolPolicy.allowed(version))
            throw new Exception(AppUpdates.text("连接协议不兼容，请升级App或连接服务。", "Incompatible protocol. Update the App or connector."));
        return result;
    }

    public static JSONObject pair(String codeUrl, String code, String installation) throws Exception {
        return pair(codeUrl, code, installation, "");
    }

    public static JSONObject pair(String codeUrl, String code, String installation,
            String expectedFingerprint) throws Exception {
        URL target = new URL(codeUrl);
        if (!"https".equals(target.getProtocol()) || target.getUserInfo() != null
                || target.getQuery() != null || target.getRef() != null)
            throw new Exception(I18n.t("无效配对服务器"));
        HttpURLConnection connection = (HttpURLConnection) new URL(codeUrl.replaceAll("/+$", "") + "/v1/events").openConnection();
        PinnedTls.configure(connection, expectedFingerprint);
        connection.setInstanceFollowRedirects(false);
        connection.setRequestMethod("POST");
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(15000);
        // The pairing code itself is the bearer credential, and the JSON body names the action and
        // this installation.
        connection.setRequestProperty("Authorization", "Bearer " + code);
        return call(connection, new JSONObject()
                .put("action", "pair").put("installation", installation));
    }

    public static HttpURLConnection connection(Context context, String path,
            String method) throws Exception {
        return connection(context, path, method, null);
    }

    public static HttpURLConnection connection(Context context, String path, String method,
            Network network) throws Exception {
        // Reading URL and token under this lock keeps them from one saved state, so a writer
        // locking the same class cannot change one between the two reads.
        synchronized (ConnectionState.class) {
            return connection(context, path, method, network,
                    Store.prefs(context).getString("url", ""),
                    Store.token(context));
        }
    }

    // Fails when the saved server or token no longer matches the expected scope.
    public static HttpURLConnection scoped(Context context, String path, String method,
            String expectedScope) throws Exception {
        synchronized (ConnectionState.class) {
            String url = Store.prefs(context).getString("url", "");
            String token = Store.token(context);
            // The scope is recomputed from the current URL and token and compared with the
            // caller's earlier value, which detects a server or token switch made since then.
            if (!expectedScope.equals(EventDelivery.scope(url, token)))
                throw new IOException("Workspace changed");
            return connection(context, path, method, null, url, token);
        }
    }

    public static JSONObject callScoped(Context context, String path, String method,
            JSONObject body, String expectedScope) throws Exception {
        return call(scoped(context, path, method, expectedScope), body);
    }

    public static EventRequest events(Context context) throws Exception {
        synchronized (ConnectionState.class) {
            String url = Store.prefs(context).getString("url", "");
            String token = Store.token(context);
            // The scope comes from the same url and token the connection uses, so a later scoped
            // call with this value targets the same workspace.
            String scope = EventDelivery.scope(url, token);
            return new EventRequest(connection(context, "/v1/events", "POST", null,
                    url, token), scope);
        }
    }

    private static HttpURLConnection connection(Context context, String path,
            String method, Network network, String url, String token) throws Exception {
        // Checks run in order: privacy consent, paused connection, then the access block, from
        // which only the status path is exempt.
        if (!PrivacyNotice.accepted(context))
            throw new Exception(AppUpdates.text("请先阅读并选择隐私授权", "Review the privacy notice first."));
        if (ConnectionState.paused(context))
            throw new Exception(AppUpdates.text("连接已断开，请先重新连接", "Disconnected. Reconnect first."));
        if (!"/v1/status".equals(path) && ConnectionAccess.blocked(context))
            throw new Exception(ConnectionAccess.issue(context));
        url = url.replaceAll("/+$", "");
        URL base = new URL(url);
        if (!"https".equals(base.getProtocol()) || base.getUserInfo()
                != null || base.getQuery() != null || base.getRef() != null) {
            throw new Exception(I18n.t("请填写有效HTTPS服务器地址"));
        }
        URL target = new URL(url + path);
        // With a Network the socket is opened on that network; otherwise the default route is
        // used.
        HttpURLConnection c = (HttpURLConnection) (network == null
                ? target.openConnection() : network.openConnection(target));
        // The stored pin applies only if it was saved for this exact slash-stripped URL; any other
        // address gets an empty pin.
        PinnedTls.configure(c, savedPin(context, url));
        c.setInstanceFollowRedirects(false);
        c.setConnectTimeout(15000);
        c.setReadTimeout(30000);
        c.setRequestMethod(method);
        c.setRequestProperty("Authorization", "Bearer " + token);
        c.setRequestProperty("Accept", "application/json");
        // Registering the connection here lets call find its context and path later through
        // ConnectionAccess.request.
        ConnectionAccess.track(context, c, url, token, path);
        return c;
    }

    public static String savedPin(Context ctx, String url) {
        return url.equals(Store.prefs(ctx).getString("tls.pin.server", ""))
                ? Store.prefs(ctx).getString("tls.pin", "") : "";
    }

    public static JSONObject call(Context ctx, String path, String method,
            JSONObject body) throws Exception {
        return call(connection(ctx, path, method), body);
    }

    public static JSONObject callLimitedScoped(Context context, String path, String method,
            JSONObject body, int maxBytes, String expectedScope) throws Exception {
        // 12 << 20 is 12,582,912 bytes; limits outside 1 to that are refused before any connection
        // is opened.
        if (maxBytes < 1 || maxBytes > 12 << 20) throw new IllegalArgumentException("response-limit");
        return call(scoped(context, path, method, expectedScope), body, maxBytes);
    }

    public static JSONObject callLimited(Context ctx, String path, String method,
            JSONObject body, int maxBytes) throws Exception {
        if (maxBytes < 1 || maxBytes > 12 << 20) throw new IllegalArgumentException("response-limit");
        return call(connection(ctx, path, method), body, maxBytes);
    }

    public static JSONObject call(HttpURLConnection c, JSONObject body) throws Exception {
        // The default reply cap is 4 * 1024 * 1024 = 4,194,304 bytes.
        return call(c, body, 4 * 1024 * 1024);
    }

    private static JSONObject call(HttpURLConnection c, JSONObject body,
            int maxResponseBytes) throws Exception {
        // access is null-checked throughout; when it is null, the stored-protocol guard below is
        // skipped.
        ConnectionAccess.Request access = ConnectionAccess.request(c);
        try {
            if (body != null) {
                // Only requests with a body are stopped when the stored server.protocolVersion is
                // negative; status probes and bodyless requests still go out.
                if (access != null && !"/v1/status".equals(access.path) && Store.prefs(
                        access.context).getLong("server.protocolVersion", 0L) < 0)
                    throw new Exception(AppUpdates.text("连接协议不兼容，未执行操作。请核对App和连接服务版本。",
                            "Incompatible protocol; the operation was not sent. Check App and connector versions."));
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/json");
                byte[] requestBody = body.toString()
                        .getBytes(StandardCharsets.UTF_8);
                // A fixed length sends a Content-Length header and streams the bytes instead of
                // buffering the whole body again.
                c.setFixedLengthStreamingMode(requestBody.length);
                try (OutputStream out = c.getOutputStream()) {
                    out.write(requestBody);
                }
            }
            int status = c.getResponseCode();
            // Replies of 400 and above are read from the error stream, which can be null and then
            // yields empty text that fails to parse.
            InputStream stream = status >= 400 ? c.getErrorStream() : c.getInputStream();
            String text = stream == null ? "" : new String(read(stream, maxResponseBytes),
                    StandardCharsets.UTF_8);
            final JSONObject response;
            // Empty or non-JSON text with status 300 or above, e.g. a 502 HTML page, becomes
            // Failure(502); with a lower status it becomes a generic address error.
            try {
                response = new JSONObject(text);
            } catch (Exception parseFailure) {
                if (status >= 300)
                    throw new Failure(status, AppUpdates.text(
                            "连接服务暂不可用（HTTP ", "Connection service unavailable (HTTP ") + status + ")");
                throw new Exception(I18n.t("服务器未返回MochiBot接口，请核对地址"));
            }
            if (status >= 300) {
                // The server's error field becomes errorCode; without one, a text containing the
                // status is used.
                throw new Failure(status, response.optString("error",
                        I18n.t("请求失败（") + status + "）"));
            }
            ConnectionAccess.result(access, response);
            return response;
        } catch (Exception failure) {
            // Every exception, including Failure, is reported to ConnectionAccess and rethrown
            // unchanged.
            ConnectionAccess.failed(access, failure);
            throw failure;
        } finally {
            // The connection is disconnected on every path, so callers must not reuse it after
            // call.
            c.disconnect();
        }
    }

    /**
     * Keeps the raw HTTP status and error code, while the exception message is the
     * AccessStatusPolicy text when that is non-empty and the error code otherwise.
     */
    public static final class Failure extends Exception {
        public final int status;
        public final String errorCode;

        Failure(int status, String errorCode) {
            // The policy is evaluated twice with the same arguments: once to test for an empty
            // result and once for the message.
            super(AccessStatusPolicy.failure(status, errorCode).isEmpty()
                    ? errorCode : ConnectionAccess.message(AccessStatusPolicy.failure(
                            status, errorCode)));
            this.status = status;
            this.errorCode = errorCode;
        }
    }

    /**
     * Pairs an opened event connection with the scope computed from the same URL and token, so
     * callers can pass it to the scoped calls later.
     */
    public static final class EventRequest {
        public final HttpURLConnection connection;
        public final String scope;

        EventRequest(HttpURLConnection connection, String scope) {
            this.connection = connection;
            this.scope = scope;
        }
    }

    public static byte[] read(InputStream stream, int maxResponseBytes) throws Exception {
        // Try-with-resources closes the caller's stream as well as the buffer.
        try (InputStream input = stream; ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = input.read(buffer)) != -1) {
                // The size is checked before writing, so the buffer never passes the limit; with a
                // limit of 10000, a second 8192-byte chunk makes 16384 and throws, while a reply
                // of exactly 10000 bytes passes.
                if (output.size() + read > maxResponseBytes)
                    throw new Exception(I18n.t("文件超过大小限制"));
                output.write(buffer, 0, read);
            }
            return output.toByteArray();
        }
    }
}
