package bz.mochilab.mochibot;

import android.content.Context;

/** Connection controls and local credential lifecycle. */
public final class ConnectionState {
  public static boolean paused(Context context) {
    return Store.prefs(context).getBoolean("connectionPaused", false);
  }

  /** Disconnects the app without erasing stored credentials. */
  public static void pause(Context context) {
    // Pausing also turns push off and clears the logging-out flag in the same commit.
    Store.prefs(context).edit().putBoolean("connectionPaused", true)
        .putBoolean("pushEnabled", false)
        .putBoolean("connectionLoggingOut", false).commit();
    try {
      String server = Store.prefs(context).getString("url", "");
      // If no scope can be derived, unsent messages are not held, but the pause still stands.
      ChatClient.holdUnsent(context, server, EventDelivery.scope(server, Store.token(context)));
    } catch (Exception error) {}
  }

  /** Clears the paused state. */
  public static void resume(Context context) {
    Store.prefs(context).edit().putBoolean("connectionPaused", false)
        .putBoolean("connectionLoggingOut", false).commit();
  }

  /** Pauses and removes the stored address, token and TLS pin. */
  public static void forget(Context context) {
    // Pauses first, so unsent messages are held using the address and token before they are
    // removed.
    pause(context);
    Store.prefs(context).edit().remove("url").remove("token")
        .remove("tls.pin").remove("tls.pin.server").remove("connectionCheckedAt")
        .putBoolean("connectionPaused", true)
        .putBoolean("pushEnabled", false).commit();
  }
}
