/*
 * Records whether the saved connection may be used, based on the outcomes of tracked HTTP
 * requests, and turns that state into text for the user. A connection is registered with track and
 * later claimed with request. Its outcome goes to result or failed, and both pass it to observed.
 * observed merges the reported state into preferences, stamped with the request's scope, run id
 * and serial. This stops a foreign response, or an older one from the same run, from overwriting
 * newer data. Readers such as state, issue, action and summary return a stored state only when its
 * scope matches the current address and token, and check keeps at most one status check in flight,
 * on a single background thread.
 */
package bz.mochilab.mochibot;

import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import java.net.HttpURLConnection;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONObject;

public final class ConnectionAccess {
  /**
   * Random for each process and stored with each state, so serials are compared only within one
   * run, since SERIAL starts again at 1 on every launch.
   */
  private static final String RUN = UUID.randomUUID().toString();
  private static final AtomicLong SERIAL = new AtomicLong();
  /**
   * Weak keys let a connection that is never claimed by request drop its Request once the
   * connection is discarded; every access synchronizes on the map because WeakHashMap is not
   * thread-safe.
   */
  private static final WeakHashMap<HttpURLConnection, Request> REQUESTS = new WeakHashMap<>();
  private static final ExecutorService CHECKER = Executors.newSingleThreadExecutor();
  private static boolean checking;
  /**
   * Starts negative so the first unforced check passes the 30-second throttle even soon after
   * boot: with now = 5000, 5000 - (-30000) = 35000, which is at least 30000.
   */
  private static long checkedElapsed = -30_000;

  /**
   * Snapshot of what a request was sent for; the scope comes from the server and token at send
   * time, and the serial, taken at construction, ranks later requests above earlier ones.
   */
  static final class Request {
    final Context context;
    final String server;
    final String scope;
    final String path;
    final boolean explicitCheck;
    final long serial;

    Request(Context context, String server, String token, String path) throws Exception {
      this(context, server, token, path, false);
    }

    Request(Context context, String server, String token, String path, boolean explicitCheck) throws Exception {
      // The application context keeps a Request held in REQUESTS or queued on CHECKER from
      // retaining an Activity or Service.
      this.context = context.getApplicationContext();
      this.server = server;
      // Any exception from deriving the scope propagates out of the constructor, so no Request
      // exists without a scope.
      this.scope = EventDelivery.scope(server, token);
      this.path = path;
      this.explicitCheck = explicitCheck;
      this.serial = ConnectionAccess.SERIAL.incrementAndGet();
    }
  }

  static void track(Context context, HttpURLConnection connection, String server,
      String token, String path) throws Exception {
    synchronized (REQUESTS) { REQUESTS.put(connection, new Request(context, server, token, path)); }
  }

  static Request request(HttpURLConnection connection) {
    // Removing the entry means each tracked connection is claimed once; an untracked or already
    // claimed connection yields null, which observed, result and failed ignore.
    synchronized (REQUESTS) { return REQUESTS.remove(connection); }
  }

  private static String scope(Context context) {
    try {
      // Any failure to derive the scope yields an empty string, which callers treat as having no
      // usable credentials.
      return EventDelivery.scope(Store.prefs(context).getString("url", ""), Store.token(context));
    } catch (Exception error) { return ""; }
  }

  public static String state(Context context) {
    // Uses the same lock as the writes in observed and result, so the scope and the stored state
    // are read together.
    synchronized (ConnectionState.class) {
      String scope = scope(context);
      // An address is saved but no scope can be derived from it and the token, so the user is
      // asked to authorize again.
      if (scope.isEmpty() && !Store.prefs(context).getString("url", "").isEmpty()) return "auth";
      // A state stored for another address or token reads as empty, meaning not yet known.
      return !scope.isEmpty() && scope.equals(Store.prefs(context).getString("access.scope", ""))
          ? Store.prefs(context).getString("access.state", "") : "";
    }
  }

  public static boolean blocked(Context context) {
    return AccessStatusPolicy.blocked(state(context));
  }

  public static String message(String state) {
    if ("protocol_incompatible".equals(state)) {
      return AppUpdates.text("App与连接服务协议不兼容，已停止新的操作。请核对两端版本。",
          "The App and connector protocols are incompatible. New operations are blocked. Check both versions.");
    }
    if ("admin_disabled".equals(state)) {
      return AppUpdates.text("工作区已被管理员停用，请联系管理员。聊天和连接信息已保留。",
          "This workspace was disabled by an administrator. Contact the administrator. Chats and connection details are kept.");
    }
    if ("trial_ended".equals(state)) {
      return AppUpdates.text("7天试用已结束，订阅后可继续使用托管工作区。聊天和连接信息已保留。",
          "Your 7-day trial has ended. Subscribe to continue using your hosted workspace. Chats and connection details are kept.");
    }
    if ("subscription_expired".equals(state)) {
      return AppUpdates.text("托管订阅已到期，续费后可继续使用。聊天和连接信息已保留。",
          "Your hosting subscription has expired. Renew to continue. Chats and connection details are kept.");
    }
    if ("account_disabled".equals(state)) {
      return AppUpdates.text("账号已被停用，请联系管理员。聊天记录已保留。",
          "Your account was disabled. Contact the administrator. Chats are kept.");
    }
    if ("server_unavailable".equals(state)) {
      return AppUpdates.text("托管服务器暂不可用，请稍后重试或联系管理员。",
          "The hosting server is unavailable. Retry later or contact the administrator.");
    }
    if ("paused".equals(state)) {
      return AppUpdates.text("工作区访问已暂停。请到网站查看状态或联系管理员；聊天和连接信息已保留。",
          "Workspace access is paused. Check its status on the website or contact the administrator. Chats and connection details are kept.");
    }
    if ("unavailable".equals(state)) {
      return AppUpdates.text("工作区暂时不可用，请稍后检查或到网站查看状态。",
          "The workspace is temporarily unavailable. Retry later or check its status on the website.");
    }
    if ("auth".equals(state)) {
      return AppUpdates.text("设备授权已失效，请重新扫码或粘贴新的连接码。聊天记录已保留。",
          "Device authorization is no longer valid. Scan or paste a new connection code. Chats are kept.");
    }
    // Covers every other state, including "offline" and any unrecognized value.
    return AppUpdates.text("暂时无法连接服务器，请检查网络或工作区状态。",
        "Cannot reach the server. Check the network or workspace status.");
  }

  public static String issue(Context context) {
    String state = state(context);
    // An empty (unknown) state and "ready" both produce no issue text.
    return state.isEmpty() || "ready".equals(state) ? "" : message(state);
  }

  public static String action(Context context) {
    String state = state(context);
    if ("trial_ended".equals(state)) {
      return AppUpdates.text("查看托管订阅方案", "View hosting plans");
    }
    if ("subscription_expired".equals(state)) {
      return AppUpdates.text("续费托管工作区", "Renew hosted workspace");
    }
    if (AccessStatusPolicy.hostedIssue(state)) {
      return AppUpdates.text("查看托管工作区", "View hosted workspace");
    }
    return AppUpdates.text("连接管理", "Manage connection");
  }

  public static String summary(Context context, String activeBot) {
    if (Store.prefs(context).getString("url", "").isEmpty()) {
      return AppUpdates.text("扫描服务器生成的配对码，即可开始使用。",
          "Scan a pairing code generated by your server to get started.");
    }
    // Being paused takes precedence over the stored state, but a blocking state is still explained
    // while paused.
    if (ConnectionState.paused(context)) {
      if (blocked(context)) return AppUpdates.text("已断开 · ", "Disconnected · ") + message(state(context));
      return AppUpdates.text("已断开，连接信息已保留", "Disconnected. Connection details saved.");
    }
    String state = state(context);
    if ("ready".equals(state)) return AppUpdates.text("已连接 · ", "Connected · ") + BotProfile.name(context, activeBot);
    // Nothing has been recorded yet for the current scope.
    if (state.isEmpty()) {
      return AppUpdates.text("连接信息已保存，正在检查服务状态…", "Connection details saved. Checking service status…");
    }
    return message(state);
  }

  static void observed(Request request, String state) {
    // An empty state carries no access information, so nothing is stored.
    if (request == null || state.isEmpty()) return;
    boolean becameBlocked;
    synchronized (ConnectionState.class) {
      Context context = request.context;
      // Because && binds tighter than ||, this drops an unforced result while paused, and any
      // result for an address or token other than the current one.
      if (ConnectionState.paused(context) && !request.explicitCheck
          || !request.scope.equals(scope(context))) return;
      String run = RUN;
      // Within one run, a late response is ignored when its serial is older: if serial 7 is
      // stored, a request with serial 5 is dropped. A stored value from an earlier run is always
      // replaced.
      if (run.equals(Store.prefs(context).getString("access.run", ""))
          && request.serial < Store.prefs(context).getLong("access.serial", 0)) return;
      String previous = state(context);
      // The new report is combined with the previous state by the policy rather than simply
      // replacing it.
      String next = AccessStatusPolicy.merge(previous, state);
      // commit writes synchronously, so the new state is stored before the lock is released.
      Store.prefs(context).edit()
          .putString("access.scope", request.scope)
          .putString("access.state", next)
          .putString("access.run", run)
          .putLong("access.serial", request.serial)
          .putLong("access.checkedAt", System.currentTimeMillis())
          .commit();
      // Only a change from not blocked to blocked triggers the side effects below, so repeated
      // blocked reports do not repeat them.
      becameBlocked = AccessStatusPolicy.blocked(next) && !AccessStatusPolicy.blocked(previous);
    }
    // The side effects run outside the lock.
    if (becameBlocked) {
      ChatClient.holdUnsent(request.context, request.server, request.scope);
      if (SpeechService.remoteActive) {
        request.context.stopService(new Intent(request.context, SpeechService.class));
      }
    }
  }

  static void result(Request request, JSONObject result) {
    // Only status responses that name MochiBot count as evidence of access.
    if (request == null || !"/v1/status".equals(request.path)
        || !"MochiBot".equals(result.optString("name"))) return;
    // A missing protocolVersion is passed to the policy as null.
    observed(request, ProtocolPolicy.allowed(result.has("protocolVersion")
        ? result.opt("protocolVersion") : null) ? "ready" : "protocol_incompatible");
    synchronized (ConnectionState.class) {
      Context context = request.context;
      // Version data is saved only if observed just stored this request's serial; a result it
      // dropped as stale or foreign is skipped here too. The default of -1 matches no serial,
      // since serials start at 1.
      if (!request.scope.equals(scope(context))
          || request.serial != Store.prefs(context).getLong("access.serial", -1)) return;
      // Falls back to the "version" field when "connectorVersion" is absent.
      String connectorVersion = ExecutionPresentation.version(result.optString(
          "connectorVersion", result.optString("version")));
      String openClawVersion = ExecutionPresentation.version(result.optString("openclawVersion"));
      JSONObject capabilities = result.optJSONObject("capabilities");
      Store.prefs(context).edit()
          .putString("server.version.scope", request.scope)
          .putString("server.connectorVersion", connectorVersion)
          .putString("server.openclawVersion", openClawVersion)
          .putString("server.hosting", result.optBoolean("hostingDiagnostics")
              && result.optJSONObject("hosting") != null
              ? result.optJSONObject("hosting").toString() : "{}")
          .putLong("server.protocolVersion",
              ProtocolPolicy.stored(result.has("protocolVersion") ? result.opt("protocolVersion") : null))
          .putString("server.capabilities",
              capabilities == null ? "{}" : capabilities.toString())
          .putBoolean("server.nativeMemoryMetadata", capabilities != null
              && capabilities.optBoolean("nativeMemoryMetadata"))
          .putLong("server.version.checkedAt", System.currentTimeMillis())
          .commit();
    }
  }

  /**
   * Reads the connector's self-reported capability only for the connection that produced it.
   */
  static boolean capability(Context context, String name) {
    synchronized (ConnectionState.class) {
      if (!scope(context).equals(Store.prefs(context).getString("server.version.scope", ""))) return false;
      try {
        // Malformed stored JSON makes every capability read false.
        return new JSONObject(Store.prefs(context).getString("server.capabilities", "{}"))
            .optBoolean(name);
      } catch (Exception error) { return false; }
    }
  }

  public static String runtimeVersions(Context context) {
    synchronized (ConnectionState.class) {
      // Versions are shown only while connected and ready, and only if they were stored for the
      // current scope.
      if (ConnectionState.paused(context) || !"ready".equals(state(context))
          || !scope(context).equals(Store.prefs(context).getString("server.version.scope", ""))) {
        return AppUpdates.text("连接当前工作区后可读取服务器版本。",
            "Connect your workspace to read server versions.");
      }
      String connector = ExecutionPresentation.version(Store.prefs(context)
          .getString("server.connectorVersion", ""));
      String open = ExecutionPresentation.version(Store.prefs(context)
          .getString("server.openclawVersion", ""));
      return AppUpdates.text("连接服务：", "Connector: ")
          + (connector.isEmpty() ? AppUpdates.text("未报告", "Not reported") : connector)
          + "\nOpenClaw: " + (open.isEmpty()
              ? AppUpdates.text("服务器未报告版本", "Version not reported by server") : open);
    }
  }

  static void failed(Request request, Exception error) {
    if (request == null) return;
    String state = "";
    if (error instanceof Api.Failure) {
      Api.Failure failure = (Api.Failure) error;
      // An API failure is mapped to a state from its HTTP status and error code.
      state = AccessStatusPolicy.failure(failure.status, failure.errorCode);
    }
    // A status request that fails without a mapped state counts as offline; for other paths the
    // state stays empty and observed ignores it.
    if (state.isEmpty() && "/v1/status".equals(request.path)) state = "offline";
    observed(request, state);
  }

  /** Marks the saved connection as ready. */
  public static void connected(Context context) {
    try {
      // A fresh Request gets a newer serial than any request already in flight, so their older
      // responses cannot undo this "ready" mark.
      observed(new Request(context, Store.prefs(context).getString("url", ""),
          Store.token(context), "/v1/status"), "ready");
    } catch (Exception error) {}
  }

  /** Rechecks the connection at most once every 30 seconds unless forced. */
  public static void check(Context context, boolean force) {
    // Skipped when the privacy notice is not accepted, when paused and not forced, or when no
    // address is saved.
    if (!PrivacyNotice.accepted(context) || ConnectionState.paused(context) && !force
        || Store.prefs(context).getString("url", "").isEmpty()) return;
    synchronized (ConnectionAccess.class) {
      long now = SystemClock.elapsedRealtime();
      // A forced check skips the 30-second wait but not the in-flight guard, so two checks never
      // overlap.
      if (checking || !force && now - checkedElapsed < 30_000) return;
      checking = true;
      checkedElapsed = now;
    }
    Context app = context.getApplicationContext();
    CHECKER.execute(() -> {
      Request request = null;
      try {
        String server, token, pin;
        boolean paused;
        // Settings are read under the writers' lock, so server, token, pin and the request's scope
        // all agree.
        synchronized (ConnectionState.class) {
          server = Store.prefs(app).getString("url", "");
          token = Store.token(app);
          pin = Api.savedPin(app, server);
          paused = ConnectionState.paused(app);
          // Passing force as explicitCheck lets observed accept this result while the connection
          // is paused.
          request = new Request(app, server, token, "/v1/status", force);
        }
        // While paused, a forced check queries the server directly with the saved pin.
        if (paused && force) result(request, Api.checkConnection(server, token, pin));
        else Api.call(app, "/v1/status", "GET", null);
      } catch (Exception error) { failed(request, error); }
      finally { synchronized (ConnectionAccess.class) { checking = false; } }
    });
  }
}
