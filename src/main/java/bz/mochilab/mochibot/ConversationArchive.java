/*
 * Keeps a catalog of conversations as a JSON array stored under "conversations", each entry
 * holding an id, owner scope, server, agent, title and timestamps. touch records activity for one
 * id, and seed creates entries for histories that exist only as "history.<id>" preference strings.
 * list filters the catalog by the hidden set, the archived flag and scope, then searches titles,
 * the JSON history and the SQLite log through ConversationHistory. edit and adopt rewrite one
 * entry in place and turn a failed save into an exception. The catalog methods are synchronized on
 * the class, so their read-modify-write of the array does not interleave with each other.
 */
package bz.mochilab.mochibot;

import android.content.Context;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class ConversationArchive {
  private ConversationArchive() {}

  // Catalog ownership is bound to the server URL and the signed-in token.
  static String scope(Context c) {
    // Any exception while deriving the scope yields an empty string, which list then matches only
    // against non-legacy entries stored with an empty scope.
    try {
      return EventDelivery.scope(Store.prefs(c).getString("url", ""), Store.token(c));
    } catch (Exception e) {
      return "";
    }
  }

  /**
   * Hidden ids are ignored so a hidden conversation is never re-added; title is dereferenced, so
   * callers must pass a non-null string.
   */
  static synchronized void touch(Context c, String id, String agent, String url, String scope, long at, String title) {
    if (id == null || id.isEmpty() || hidden(c, id)) return;
    JSONArray a = Store.array(c, "conversations");
    JSONObject o = null;
    for (int i = 0; i < a.length(); i++) {
      if (id.equals(a.optJSONObject(i).optString("id"))) {
        o = a.optJSONObject(i);
        break;
      }
    }
    // Any JSON or save failure is swallowed, so touch never throws to its caller.
    try {
      // A new entry takes createdAt from this call; an existing entry keeps its agent, server and
      // scope.
      if (o == null) {
        o = new JSONObject().put("id", id).put("createdAt", at)
            .put("agent", agent).put("server", url).put("scope", scope).put("legacy", false);
        a.put(o);
      }
      // The title is set only once, from the first non-blank text cut to 36 characters, so later
      // calls never overwrite it, including a name set through edit.
      if (!o.has("title") && !title.trim().isEmpty()) o.put("title", shortText(title, 36));
      // updatedAt only moves forward: a call with at=100 after one with at=200 leaves 200.
      o.put("updatedAt", Math.max(o.optLong("updatedAt"), at));
      Store.array(c, "conversations", a);
    } catch (Exception ignored) {}
  }

  static boolean hidden(Context c, String id) {
    return Store.prefs(c).getStringSet("hiddenConversations", new HashSet<String>()).contains(id);
  }

  static String shortText(String s, int n) {
    // Every run of whitespace becomes one space before measuring; "a \n b" with n=2 becomes "a b"
    // and then "a " plus the ellipsis.
    s = s == null ? "" : s.replaceAll("\\s+", " ").trim();
    return s.length() > n ? s.substring(0, n) + "…" : s;
  }

  // Metadata are listed completely; the query is matched against the title,
  // the JSON history and the SQLite history of each conversation.
  static synchronized JSONArray list(Context c, String query, boolean archived) {
    // seed runs first so histories without a catalog entry can appear in this result.
    seed(c);
    JSONArray a = Store.array(c, "conversations");
    List<JSONObject> out = new ArrayList<>();
    // An empty query keeps every entry that passes the filters below.
    String q = query == null ? "" : query.trim().toLowerCase(Locale.ROOT);
    String scope = scope(c);
    for (int i = 0; i < a.length(); i++) {
      JSONObject o = a.optJSONObject(i);
      // Legacy entries skip the scope check and show for any account; other entries show only
      // under the scope they were stored with.
      if (o == null || hidden(c, o.optString("id")) || o.optBoolean("archived") != archived
          || (!o.optBoolean("legacy") && !scope.equals(o.optString("scope")))) continue;
      JSONArray h = Store.array(c, "history." + o.optString("id"));
      boolean keep = q.isEmpty() || o.optString("title").toLowerCase(Locale.ROOT).contains(q);
      // The JSON message count is the reported count for legacy entries; other entries replace it
      // with the SQLite count.
      int sqlCount = h.length();
      String preview = "";
      JSONObject snippet = null;
      for (int j = 0; j < h.length(); j++) {
        JSONObject m = h.optJSONObject(j);
        if (m == null) continue;
        String text = m.optString("text");
        JSONArray cards = m.optJSONArray("files");
        // File cards are matched on their serialized JSON, so a query can hit keys as well as
        // values.
        if (cards != null && !q.isEmpty() && cards.toString().toLowerCase(Locale.ROOT).contains(q)) keep = true;
        // The preview is the first non-blank message at 110 characters; each JSON text match
        // replaces it at 160 characters, so the last matching message wins.
        if (preview.isEmpty() && !text.trim().isEmpty()) preview = shortText(text, 110);
        if (!q.isEmpty() && text.toLowerCase(Locale.ROOT).contains(q)) { keep = true; preview = shortText(text, 160); }
      }
      try {
        if (!o.optBoolean("legacy")) {
          // Importing before counting makes the count and match include the current JSON messages;
          // a SQLite hit then overrides the JSON preview with the newest matching row.
          ConversationHistory.capture(c, o.optString("id"), h);
          sqlCount = ConversationHistory.get(c).count(scope, o.optString("id"));
          if (!q.isEmpty()) snippet = ConversationHistory.get(c).match(scope, o.optString("id"), q);
          if (snippet != null) { keep = true; preview = shortText(snippet.optString("text"), 160); }
        }
        if (!keep) continue;
        // The entry is copied through its JSON text, so preview, count and match fields are never
        // written into the stored catalog.
        JSONObject copy = new JSONObject(o.toString());
        copy.put("preview", preview).put("messageCount", sqlCount);
        if (snippet != null) {
          // matchOffset is the number of messages newer than the hit, usable as the start of a
          // newest-first page.
          copy.put("matchKey", snippet.optString("historyKey"))
              .put("matchOffset", snippet.optInt("historyOffset"));
        }
        out.add(copy);
      } catch (Exception ordinaryArchiveIsStillReadable) {
        // Anchors are an enhancement; an unreadable SQLite index must not make
        // the JSON history disappear from the archive.
        if (!keep) continue;
        try { JSONObject copy = new JSONObject(o.toString()); copy.put("preview", preview).put("historyIssue", true); out.add(copy); } catch (Exception ignored) {}
      }
    }
    // Pinned entries come first, then newest updatedAt; an unpinned entry updated at 300 still
    // sorts after a pinned one updated at 100.
    out.sort((x, y) -> {
      int p = Boolean.compare(y.optBoolean("pinned"), x.optBoolean("pinned"));
      return p != 0 ? p : Long.compare(y.optLong("updatedAt"), x.optLong("updatedAt"));
    });
    JSONArray r = new JSONArray(); for (JSONObject x : out) r.put(x);
    return r;
  }

  // Histories stored only in preferences get catalog entries; those without a
  // chat task in the current scope are marked legacy and left unowned.
  static synchronized void seed(Context c) {
    // Catalog ids are collected so an existing entry is never duplicated.
    JSONArray a = Store.array(c, "conversations");
    JSONArray tasks = Store.array(c, "chatTasks");
    Set<String> seen = new HashSet<>();
    boolean changed = false;
    for (int i = 0; i < a.length(); i++) seen.add(a.optJSONObject(i).optString("id"));
    for (Map.Entry<String, ?> e : Store.prefs(c).getAll().entrySet()) {
      if (!e.getKey().startsWith("history.") || !(e.getValue() instanceof String)) continue;
      // The id is the key after the eight characters of "history.".
      String id = e.getKey().substring(8);
      if (id.isEmpty() || seen.contains(id) || hidden(c, id)) continue;
      try {
        JSONArray h = new JSONArray((String) e.getValue());
        // An empty history gets no entry and is examined again on every seed.
        if (h.length() == 0) continue;
        long created = 0, touched = 0; String name = "";
        String srv = ""; String ag = "main";
        // The first task naming this conversation supplies server and agent, with agent defaulting
        // to "main".
        for (int j = 0; j < tasks.length(); j++) {
          JSONObject t = tasks.optJSONObject(j);
          if (t != null && id.equals(t.optString("conversation"))) {
            srv = t.optString("server"); ag = t.optString("agent", "main");
            break;
          }
        }
        for (int j = 0; j < h.length(); j++) {
          JSONObject m = h.optJSONObject(j); if (m == null) continue;
          // created is the smallest positive time and touched the largest; times 0, 50, 20 give
          // created 20 and touched 50.
          long at = m.optLong("time"); if (at > 0 && (created == 0 || at < created)) created = at;
          touched = Math.max(touched, at);
          if (name.isEmpty() && "user".equals(m.optString("role"))) name = shortText(m.optString("text"), 36);
        }
        // Only task metadata that matches the current account may identify
        // a conversation owner.
        boolean modernOwner = false;
        for (int j = 0; j < tasks.length(); j++) {
          JSONObject t = tasks.optJSONObject(j);
          if (t != null && id.equals(t.optString("conversation")) && scope(c).equals(t.optString("scope"))) modernOwner = true;
        }
        // A "conversation.<agent>" preference whose value is this id overrides the agent; 13 is
        // the length of "conversation.".
        for (Map.Entry<String, ?> re : Store.prefs(c).getAll().entrySet())
          if (re.getKey().startsWith("conversation.") && id.equals(re.getValue()))
            { ag = re.getKey().substring(13); break; }
        a.put(new JSONObject().put("id", id).put("agent", ag).put("server", srv)
          .put("scope", modernOwner ? scope(c) : "").put("legacy", !modernOwner).put("title", name)
          .put("createdAt", created).put("updatedAt", touched));
        seen.add(id); changed = true;
      } catch (Exception ignored) {}
    }
    // The catalog is written back only when at least one entry was added.
    if (changed) Store.array(c, "conversations", a);
  }

  static synchronized void edit(Context c, String id, String field, Object value) throws Exception {
    // Only these three fields can be changed; pinned and archived values are stored as given,
    // without a type check.
    if (!Arrays.asList("title", "pinned", "archived").contains(field)) throw new IllegalArgumentException("Unknown conversation action");
    if ("title".equals(field)) {
      String title = String.valueOf(value).trim();
      // The trimmed title must be 1 to 80 characters; the stored value is the trimmed string.
      if (title.isEmpty() || title.length() > 80) throw new IllegalArgumentException(AppUpdates.text("名称需为1至80个字符。", "Use a name of 1 to 80 characters."));
      value = title;
    }
    JSONArray a = Store.array(c, "conversations");
    for (int i = 0; i < a.length(); i++) {
      JSONObject o = a.optJSONObject(i);
      if (o != null && id.equals(o.optString("id"))) {
        o.put(field, value);
        // If the save reports failure, the change stays only in this in-memory array and an
        // IOException is raised.
        if (!Store.array(c, "conversations", a)) throw new IOException(AppUpdates.text("修改未保存，请重试。", "Change was not saved. Retry."));
        return;
      }
    }
    // An id absent from the catalog is an error here, while adopt returns silently for it.
    throw new IllegalArgumentException("Conversation unavailable");
  }

  // Moves a record into the current account's scope and clears its legacy flag.
  static synchronized void adopt(Context c, String id) throws Exception {
    JSONArray a = Store.array(c, "conversations");
    for (int i = 0; i < a.length(); i++) {
      JSONObject o = a.optJSONObject(i);
      if (o != null && id.equals(o.optString("id"))) {
        // Server and agent come from the current preferences, agent defaulting to "main", so the
        // entry then passes list's scope check for this account.
        o.put("scope", scope(c)).put("server", Store.prefs(c).getString("url", ""))
         .put("agent", Store.prefs(c).getString("agent", "main")).put("legacy", false);
        if (!Store.array(c, "conversations", a)) throw new IOException("Conversation was not saved");
        return;
      }
    }
  }
}
