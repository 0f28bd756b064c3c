/*
 * Keeps a registry of at most 16 named workspaces, each a snapshot of the app's main preferences
 * (Store.prefs). The registry is one JSON document passed through Store.seal and stored under one
 * key in its own SharedPreferences file. load checks the document's shape, and write rolls back a
 * failed commit and then verifies by reading back. A switch first saves the current preferences
 * into the active entry, records a "pending" object, sets the switching flags, stops services and
 * replaces the preferences through apply, and only then clears "pending". A failure calls
 * failClosed, which leaves the flags set so that recover can reapply the pending "from" snapshot.
 * Where both locks are held, ChatClient's lock is taken before ConnectionState's.
 */
package bz.mochilab.mochibot;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public final class SavedWorkspaces {
  /**
   * PREFERENCES names the registry's own preferences file, kept apart from the Store.prefs file
   * that the snapshots capture.
   */
  public static final String PREFERENCES = "mochibot.workspaces";
  private static final String KEY = "encryptedRegistryV1";
  private static final int MAX_WORKSPACES = 16;
  /**
   * The cap is measured in UTF-8 bytes of the unsealed JSON, and both load and write check it.
   */
  private static final int MAX_REGISTRY_BYTES = 32 * 1024 * 1024;

  /**
   * Read-only view of one registry row, built by list. The server and agent come from the decoded
   * snapshot and default to "" and "main" when absent.
   */
  public static final class Entry {
    public final String id;
    public final String name;
    public final boolean active;
    public final String server;
    public final String agent;
    public final long updatedAt;

    Entry(final JSONObject value, final String active) throws Exception {
      id = value.getString("id");
      name = value.getString("name");
      // optLong yields 0 when an entry has no updatedAt.
      updatedAt = value.optLong("updatedAt");
      // An empty active id marks no entry as active, because load only admits 36-character ids.
      this.active = id.equals(active);
      final Map<String, Object> snapshot = WorkspaceSnapshot.decode(value.getJSONObject("snapshot"));
      server = String.valueOf(snapshot.getOrDefault("url", ""));
      agent = String.valueOf(snapshot.getOrDefault("agent", "main"));
    }
  }

  private static SharedPreferences registry(final Context context) {
    return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
  }

  private static JSONObject empty() throws Exception {
    return new JSONObject().put("version", 1).put("active", "").put("entries", new JSONArray());
  }

  private static JSONObject load(final Context context) throws Exception {
    final String sealed = registry(context).getString(KEY, "");
    // When nothing has been stored yet, the result is a fresh empty registry rather than an error.
    if (sealed.isEmpty()) return empty();
    final String raw = Store.open(sealed);
    if (raw.getBytes(StandardCharsets.UTF_8).length > MAX_REGISTRY_BYTES) throw new IOException("workspace-registry-size");
    final JSONObject root = new JSONObject(raw);
    if (root.getInt("version") != 1) throw new IOException("workspace-registry-version");
    final JSONArray entries = root.getJSONArray("entries");
    if (entries.length() > MAX_WORKSPACES) throw new IOException("workspace-limit");
    final Set<String> ids = new HashSet<>();
    for (int i = 0; i < entries.length(); i++) {
      final JSONObject entry = entries.getJSONObject(i);
      final String id = entry.getString("id");
      // Ids must match the 36-character pattern and be unique. A duplicate id fails with
      // "workspace-id".
      if (!id.matches("[a-f0-9-]{36}") || !ids.add(id)) throw new IOException("workspace-id");
      // title and decode run here only as checks: their results are discarded, but they throw on a
      // bad name or snapshot.
      title(entry.getString("name"));
      WorkspaceSnapshot.decode(entry.getJSONObject("snapshot"));
    }
    final String active = root.optString("active");
    // The active id must be empty or name an entry that exists.
    if (!active.isEmpty() && !ids.contains(active)) throw new IOException("workspace-active-id");
    // The pending "from" snapshot is checked because recover applies it.
    if (root.has("pending")) {
      WorkspaceSnapshot.decode(root.getJSONObject("pending").getJSONObject("from"));
    }
    return root;
  }

  private static void write(final Context context, final JSONObject root) throws Exception {
    final String raw = root.toString();
    if (raw.getBytes(StandardCharsets.UTF_8).length > MAX_REGISTRY_BYTES) throw new IOException("workspace-registry-size");
    final String sealed = Store.seal(raw);
    // The previous sealed value is read before the commit so that it can be restored if the commit
    // fails.
    final String previous = registry(context).getString(KEY, "");
    if (!registry(context).edit().putString(KEY, sealed).commit()) {
      final var editor = registry(context).edit();
      (previous.isEmpty() ? editor.remove(KEY) : editor.putString(KEY, previous)).commit();
      throw new IOException("workspace-encrypted-save-failed");
    }
    // Both the stored string and a Store.open round trip must match what was just written.
    if (!registry(context).getString(KEY, "").equals(sealed) || !Store.open(sealed).equals(raw)) throw new IOException("workspace-encrypted-readback-failed");
  }

  private static String title(final String source) {
    final String value = source == null ? "" : source.trim();
    // Names are trimmed and must be 1 to 60 code points with no ISO control characters. For
    // example, "  Home  " becomes "Home", while 61 emoji (122 chars) are rejected even though each
    // emoji counts as one code point.
    if (value.isEmpty() || value.codePointCount(0, value.length()) > 60 || value.codePoints().anyMatch(Character::isISOControl)) throw new IllegalArgumentException("workspace-name");
    return value;
  }

  /**
   * Linear scan that returns the live JSONObject inside root, so a caller's edits change root in
   * place. Returns null when the id is absent.
   */
  private static JSONObject row(final JSONObject root, final String id) throws Exception {
    final JSONArray entries = root.getJSONArray("entries");
    for (int i = 0; i < entries.length(); i++) {
      final JSONObject entry = entries.getJSONObject(i);
      if (entry.getString("id").equals(id)) return entry;
    }
    return null;
  }

  /**
   * Uses the host of the saved server URL, cut to the 60 characters a name may have, else a
   * localized default name.
   */
  private static String defaultName(final Context context) {
    final String url = Store.prefs(context).getString("url", "");
    try {
      final String host = new URI(url).getHost();
      if (host != null && !host.isEmpty()) return host.substring(0, Math.min(60, host.length()));
    } catch (final Exception ignored) {}
    return AppUpdates.text("我的工作区", "My workspace");
  }

  /**
   * Copies all current preferences into the active entry, and creates a new entry when none is
   * active or the active id is missing. Returns the id now set as root's active, or "" when
   * nothing was worth saving. Only root is changed, so the caller must call write.
   */
  private static String saveEntry(final Context context, final JSONObject root, final String requestedName) throws Exception {
    String active = root.optString("active");
    if (active.isEmpty() && Store.prefs(context).getString("url", "").isEmpty()) {
      // Without a server and with only default settings there is nothing worth saving.
      final Set<String> freshKeys = new HashSet<>(java.util.Arrays.asList("workspace.profileNamespace", "connectionPaused", "monitorEnabled", "pushEnabled", "agent", "agents"));
      boolean worthSaving = false;
      for (final String key : Store.prefs(context).getAll().keySet()) {
        // Any key that is not global, not transient and not one of the defaults written by
        // prepareNew makes the state worth saving.
        if (!WorkspaceSnapshot.global(key) && !WorkspaceSnapshot.transientKey(key) && !freshKeys.contains(key)) {
          worthSaving = true;
          break;
        }
      }
      if (!worthSaving) return "";
    }
    // An active id that has no matching row is treated like no active id, and a new entry is
    // created.
    JSONObject entry = active.isEmpty() ? null : row(root, active);
    if (entry == null) {
      // With 16 entries already present, adding another fails before any id is generated.
      if (root.getJSONArray("entries").length() >= MAX_WORKSPACES) throw new IOException("workspace-limit");
      active = java.util.UUID.randomUUID().toString();
      entry = new JSONObject().put("id", active).put("name", title(requestedName == null ? defaultName(context) : requestedName));
      root.getJSONArray("entries").put(entry);
    } else if (requestedName != null) {
      entry.put("name", title(requestedName));
    }
    entry.put("snapshot", WorkspaceSnapshot.encode(Store.prefs(context).getAll()))
      .put("updatedAt", System.currentTimeMillis());
    root.put("active", active);
    return active;
  }

  public static synchronized String saveCurrent(final Context context) throws Exception {
    return saveCurrent(context, null);
  }

  public static synchronized String saveCurrent(final Context context, final String requestedName) throws Exception {
    final JSONObject root = load(context);
    // The current preferences may be half switched while a switch is pending or flagged, so saving
    // is refused.
    if (root.has("pending") || Store.prefs(context).getBoolean("workspace.switching", false)) throw new IOException("workspace-recovery-required");
    final String active;
    synchronized (ChatClient.class) {
      synchronized (ConnectionState.class) {
        active = saveEntry(context, root, requestedName);
      }
    }
    // The registry is written after the two class locks are released, but still under this class's
    // monitor.
    write(context, root);
    return active;
  }

  public static synchronized List<Entry> list(final Context context) throws Exception {
    JSONObject root = load(context);
    if (root.has("pending")) throw new IOException("workspace-recovery-required");
    // A configured server with no active entry is saved first, so the current setup appears in the
    // list. The registry is then reloaded to include the new row.
    if (root.optString("active").isEmpty() && !Store.prefs(context).getString("url", "").isEmpty()) {
      saveCurrent(context);
      root = load(context);
    }
    final List<Entry> entries = new ArrayList<>();
    final JSONArray array = root.getJSONArray("entries");
    for (int i = 0; i < array.length(); i++) {
      entries.add(new Entry(array.getJSONObject(i), root.optString("active")));
    }
    return Collections.unmodifiableList(entries);
  }

  public static synchronized void rename(final Context context, final String id, final String name) throws Exception {
    final JSONObject root = load(context);
    if (root.has("pending")) throw new IOException("workspace-recovery-required");
    final JSONObject entry = row(root, id);
    if (entry == null) throw new IOException("workspace-not-found");
    entry.put("name", title(name));
    write(context, root);
  }

  /**
   * Builds minimal preferences: a new profile namespace, the connection paused, monitoring and
   * push off, and agent "main". The switch targets id "", so no entry is active afterwards until
   * the next save.
   */
  public static synchronized String prepareNew(final Context context, final boolean confirmed) throws Exception {
    final Map<String, Object> fresh = new LinkedHashMap<>();
    fresh.put("workspace.profileNamespace", java.util.UUID.randomUUID().toString());
    fresh.put("connectionPaused", true);
    fresh.put("monitorEnabled", false);
    fresh.put("pushEnabled", false);
    fresh.put("agent", "main");
    fresh.put("agents", "main");
    return change(context, "", WorkspaceSnapshot.encode(fresh), confirmed);
  }

  public static synchronized void activate(final Context context, final String targetId, final boolean confirmed) throws Exception {
    final JSONObject root = load(context);
    if (root.has("pending")) throw new IOException("workspace-recovery-required");
    final JSONObject target = row(root, targetId);
    if (target == null) throw new IOException("workspace-not-found");
    // Activating the entry that is already active does nothing, with no save and no service stop.
    if (targetId.equals(root.optString("active"))) return;
    change(context, targetId, target.getJSONObject("snapshot"), confirmed);
  }

  /**
   * Saves the current entry, strips "url", "token", the TLS pins, "connectionCheckedAt" and every
   * "access." or "server." key, and stores the result as that entry's snapshot. Then it applies
   * the result with the connection paused.
   */
  public static synchronized void forgetCurrentCredentials(final Context context, final boolean confirmed) throws Exception {
    final JSONObject root = load(context);
    if (root.has("pending")) throw new IOException("workspace-recovery-required");
    final String generation = java.util.UUID.randomUUID().toString();
    final JSONObject anonymous;
    synchronized (ChatClient.class) {
      guard(context, confirmed);
      synchronized (ConnectionState.class) {
        final String activeId = saveEntry(context, root, null);
        final Map<String, Object> cleaned = new LinkedHashMap<>(Store.prefs(context).getAll());
        for (final String key : new ArrayList<>(cleaned.keySet())) {
          if (java.util.Arrays.asList("url", "token", "tls.pin", "tls.pin.server", "connectionCheckedAt").contains(key) || key.startsWith("access.") || key.startsWith("server.")) {
            cleaned.remove(key);
          }
        }
        cleaned.put("connectionPaused", true);
        cleaned.put("monitorEnabled", false);
        cleaned.put("pushEnabled", false);
        anonymous = WorkspaceSnapshot.encode(cleaned);
        final JSONObject active = activeId.isEmpty() ? null : row(root, activeId);
        if (active != null) active.put("snapshot", anonymous).put("updatedAt", System.currentTimeMillis());
        // "from" holds the stripped snapshot, so recover after a failure restores a state without
        // credentials rather than the old one. fromId and targetId are the same, so the active
        // entry does not change.
        root.put("pending", new JSONObject().put("operation", "forgetCredentials").put("from", anonymous).put("fromId", activeId).put("targetId", activeId));
        write(context, root);
        // The flags are set only after the pending record is safely written. If this commit fails,
        // failClosed still tries to set them.
        if (!Store.prefs(context).edit().putBoolean("workspace.switching", true).putBoolean("connectionLoggingOut", true).putString("connection.generation", generation).commit()) {
          failClosed(context);
          throw new IOException("workspace-forget-control-save-failed");
        }
      }
    }
    try {
      MonitorService.stop(context);
      if (SpeechService.remoteActive) context.stopService(new Intent(context, SpeechService.class));
      synchronized (ChatClient.class) {
        // Services were stopped outside the locks, so activity is checked again before preferences
        // are replaced.
        if (ChatClient.persistenceBlocked || ChatClient.hasActive(context)) throw new IOException("workspace-busy");
        synchronized (ConnectionState.class) {
          apply(context, anonymous, generation, true);
        }
      }
      // Active is left unchanged; only the pending record is dropped and written.
      root.remove("pending");
      write(context, root);
    } catch (final Exception e) {
      failClosed(context);
      throw e;
    }
  }

  /**
   * Refuses while a switch or logout flag is already set, or while ChatClient reports blocked
   * persistence or an active client.
   */
  private static void guard(final Context context, final boolean confirmed) throws Exception {
    if (Store.prefs(context).getBoolean("workspace.switching", false) || Store.prefs(context).getBoolean("connectionLoggingOut", false)
        || ChatClient.persistenceBlocked || ChatClient.hasActive(context)) throw new IOException("workspace-busy");
  }

  /**
   * Checks the target snapshot before anything changes. Returns the id of the entry that was
   * active before the switch, as saved by saveEntry.
   */
  private static String change(final Context context, final String activeAfter, final JSONObject target, final boolean confirmed) throws Exception {
    WorkspaceSnapshot.decode(target);
    final JSONObject root = load(context);
    if (root.has("pending")) throw new IOException("workspace-recovery-required");
    final String generation = java.util.UUID.randomUUID().toString();
    final String activeId;
    synchronized (ChatClient.class) {
      guard(context, confirmed);
      synchronized (ConnectionState.class) {
        activeId = saveEntry(context, root, null);
        // "from" is the full current preference set, so recover can restore exactly the state that
        // was left.
        root.put("pending", new JSONObject().put("from", WorkspaceSnapshot.encode(Store.prefs(context).getAll())).put("fromId", activeId).put("targetId", activeAfter));
        write(context, root);
        if (!Store.prefs(context).edit().putBoolean("workspace.switching", true).putBoolean("connectionLoggingOut", true).putString("connection.generation", generation).commit()) {
          failClosed(context);
          throw new IOException("workspace-switch-control-save-failed");
        }
      }
    }
    try {
      MonitorService.stop(context);
      if (SpeechService.remoteActive) context.stopService(new Intent(context, SpeechService.class));
    } catch (final RuntimeException e) {
      failClosed(context);
      throw new IOException("workspace-stop-failed");
    }
    try {
      synchronized (ChatClient.class) {
        // Another operation may have started while the services were stopping, so the busy check
        // is repeated.
        if (ChatClient.persistenceBlocked || ChatClient.hasActive(context)) throw new IOException("workspace-busy");
        synchronized (ConnectionState.class) {
          apply(context, target, generation, false);
        }
      }
      // The new active id is recorded only after apply has committed.
      root.put("active", activeAfter).remove("pending");
      write(context, root);
      return activeId;
    } catch (final Exception e) {
      failClosed(context);
      throw e;
    }
  }

  /**
   * Uses one editor and one commit: every non-global key is removed, then the snapshot values are
   * put by type, and values of other types are dropped. SharedPreferences applies removals before
   * puts, so a snapshot key that was also removed keeps its new value. The call clears the
   * switching and logout flags and sets the new generation. When pause is set, the puts below come
   * later than the snapshot's and override its connection, monitor and push values.
   */
  private static void apply(final Context context, final JSONObject target, final String generation, final boolean pause) throws Exception {
    final Map<String, Object> replacement = WorkspaceSnapshot.decode(target);
    final SharedPreferences.Editor editor = Store.prefs(context).edit();
    for (final String key : Store.prefs(context).getAll().keySet()) {
      if (!WorkspaceSnapshot.global(key)) editor.remove(key);
    }
    for (final Map.Entry<String, Object> entry : replacement.entrySet()) {
      final Object value = entry.getValue();
      final String key = entry.getKey();
      if (value instanceof String string) editor.putString(key, string);
      else if (value instanceof Boolean bool) editor.putBoolean(key, bool);
      else if (value instanceof Integer integer) editor.putInt(key, integer);
      else if (value instanceof Long long_) editor.putLong(key, long_);
      else if (value instanceof Float float_) editor.putFloat(key, float_);
      else if (value instanceof Set<?> set) editor.putStringSet(key, (Set<String>) set);
    }
    editor.putString("connection.generation", generation).putBoolean("workspace.switching", false).putBoolean("connectionLoggingOut", false);
    if (pause) {
      editor.putBoolean("connectionPaused", true)
        .putBoolean("monitorEnabled", false)
        .putBoolean("pushEnabled", false);
    }
    if (!editor.commit()) throw new IOException("workspace-active-save-failed");
  }

  /**
   * Pauses the connection, turns off monitoring and push, and sets the logout and switching flags.
   * The switching flag blocks saveCurrent and guard until recover clears it through apply.
   */
  private static void failClosed(final Context context) {
    Store.prefs(context).edit()
      .putBoolean("connectionPaused", true)
      .putBoolean("monitorEnabled", false)
      .putBoolean("pushEnabled", false)
      .putBoolean("connectionLoggingOut", true)
      .putBoolean("workspace.switching", true)
      .commit();
  }

  /**
   * Returns false when nothing is pending. Otherwise it reapplies the "from" snapshot paused with
   * a fresh generation and restores the active id to fromId, which may be "".
   */
  public static synchronized boolean recover(final Context context) throws Exception {
    final JSONObject root = load(context);
    if (!root.has("pending")) return false;
    final JSONObject pending = root.getJSONObject("pending");
    synchronized (ChatClient.class) {
      // Unlike guard, this check ignores the switching flags, because recovery must run while they
      // are set.
      if (ChatClient.hasActive(context)) throw new IOException("workspace-recovery-busy");
      synchronized (ConnectionState.class) {
        apply(context, pending.getJSONObject("from"), java.util.UUID.randomUUID().toString(), true);
      }
    }
    root.put("active", pending.optString("fromId")).remove("pending");
    try {
      write(context, root);
      return true;
    } catch (final Exception e) {
      failClosed(context);
      throw e;
    }
  }

  public static synchronized void delete(final Context context, final String id, final boolean confirmed) throws Exception {
    JSONObject root = load(context);
    if (root.has("pending")) throw new IOException("workspace-recovery-required");
    final JSONObject entry = row(root, id);
    if (entry == null) throw new IOException("workspace-not-found");
    // Deleting the active entry first switches to fresh preferences through prepareNew, which
    // saves the current state into that entry. The registry is then reloaded so the filter runs on
    // the version prepareNew wrote.
    if (id.equals(root.optString("active"))) {
      prepareNew(context, confirmed);
      root = load(context);
    }
    final JSONArray old = root.getJSONArray("entries");
    final JSONArray updated = new JSONArray();
    for (int i = 0; i < old.length(); i++) {
      // Every row except the deleted id is kept, in its original order.
      if (!id.equals(old.getJSONObject(i).getString("id"))) updated.put(old.getJSONObject(i));
    }
    root.put("entries", updated);
    write(context, root);
  }
}
