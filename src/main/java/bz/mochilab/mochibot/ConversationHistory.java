/*
 * Stores conversation messages in a SQLite table unique on scope, conversation and a per-message
 * key, so importing the same JSON history again inserts only messages not yet stored. capture
 * imports a JSON array once per distinct snapshot, page imports the stored preference history and
 * then reads a page, and match finds the newest message containing a query plus its offset from
 * the newest end. One helper instance serves the process, and its instance methods are
 * synchronized on it.
 */
package bz.mochilab.mochibot;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

// Conversation log in SQLite, used for paged reading and search.
final class ConversationHistory extends SQLiteOpenHelper {
  /**
   * Created lazily by get and reused for every later call.
   */
  private static ConversationHistory instance;
  /**
   * Holds the last imported snapshot fingerprint per "scope|conversation" in memory, in access
   * order, keeping at most 256; an evicted marker only causes a repeated import, which the unique
   * key turns into no new rows.
   */
  private static final LinkedHashMap<String, String> imported =
      new LinkedHashMap<String, String>(32, 0.75f, true) {
        @Override protected boolean removeEldestEntry(Map.Entry<String, String> eldest) {
          return size() > 256;
        }
      };

  private ConversationHistory(Context c) {
    // Version 1; onUpgrade rejects any upgrade of an existing database instead of migrating it.
    super(c.getApplicationContext(), "mochibot-conversations.db", null, 1);
  }

  static synchronized ConversationHistory get(Context c) {
    if (instance == null) instance = new ConversationHistory(c); return instance;
  }

  @Override public void onCreate(SQLiteDatabase db) {
    // The unique constraint is what lets save skip messages already stored.
    db.execSQL("CREATE TABLE messages(rowid INTEGER PRIMARY KEY AUTOINCREMENT,scope TEXT NOT NULL,conversation TEXT NOT NULL,mkey TEXT NOT NULL,at INTEGER NOT NULL,payload TEXT NOT NULL,search TEXT NOT NULL,UNIQUE(scope,conversation,mkey))");
    // The index follows the page order of read and match: newest time first, then newest row.
    db.execSQL("CREATE INDEX messages_page ON messages(scope,conversation,at DESC,rowid DESC)");
  }
  @Override public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    throw new IllegalStateException("unsupported-history-migration");
  }

  static String key(JSONObject m) {
    String job = m.optString("job");
    String role = m.optString("role");
    // Messages with a job id are keyed by it; others by a hash of role,
    // time and raw text.
    if (!job.isEmpty()) return role + ":" + job;
    // Without a job id, two messages with the same role, time and text get one key and are stored
    // once.
    try {
      byte[] h = MessageDigest.getInstance("SHA-256").digest(
          (role + "\n" + m.optLong("time") + "\n" + m.optString("text")).getBytes(StandardCharsets.UTF_8));
      StringBuilder b = new StringBuilder("legacy:");
      // Two hex digits per byte give 64 characters after the "legacy:" prefix.
      for (byte x : h) b.append(String.format(Locale.ROOT, "%02x", x & 0xff));
      return b.toString();
    } catch (Exception e) { throw new IllegalStateException(e); }
  }

  synchronized void save(String scope, String id, JSONArray messages) throws Exception {
    // Both owner parts must be non-empty, so an empty scope from ConversationArchive.scope makes
    // this throw.
    if (scope.isEmpty() || id.isEmpty()) throw new IllegalArgumentException("history-owner-missing");
    // One transaction means a message that fails to parse rolls back the whole batch.
    SQLiteDatabase db = getWritableDatabase(); db.beginTransaction();
    try {
      for (int i = 0; i < messages.length(); i++) {
        JSONObject m = messages.getJSONObject(i);
        ContentValues r = new ContentValues();
        r.put("scope", scope); r.put("conversation", id); r.put("mkey", key(m));
        r.put("at", m.optLong("time")); r.put("payload", m.toString());
        // The search column is lowercased text plus serialized files, the same material list
        // searches in JSON.
        r.put("search", (m.optString("text") + "\n" + Objects.toString(m.optJSONArray("files"), "")).toLowerCase(Locale.ROOT));
        // An existing key keeps its first row, so a job message whose text changes later keeps its
        // original payload.
        db.insertWithOnConflict("messages", null, r, SQLiteDatabase.CONFLICT_IGNORE);
      }
      db.setTransactionSuccessful();
    } finally { db.endTransaction(); }
  }

  // Imports a JSON history into the database, skipping a snapshot that was
  // already imported for the same scope and conversation.
  static synchronized void capture(Context c, String id, JSONArray messages) throws Exception {
    if (ConversationArchive.hidden(c, id)) return;
    String scope = ConversationArchive.scope(c);
    String marker = scope + "|" + id;
    // The whole serialized array is hashed as a single message with time 0, so any change to any
    // message gives a new fingerprint.
    String fingerprint = key(new JSONObject().put("role", "snapshot").put("text", messages.toString()));
    if (fingerprint.equals(imported.get(marker))) return;
    get(c).save(scope, id, messages);
    // The marker is recorded only after save succeeds, so a failed import is retried on the next
    // call.
    imported.put(marker, fingerprint);
  }

  static JSONArray page(Context c, String id, int start, int length) throws Exception {
    if (ConversationArchive.hidden(c, id)) return new JSONArray();
    // Each page request first refreshes the import from the preference history.
    capture(c, id, Store.array(c, "history." + id));
    return get(c).read(ConversationArchive.scope(c), id, start, length);
  }

  synchronized JSONArray read(String scope, String id, int start, int length) throws Exception {
    // start must be non-negative and length between 1 and 100.
    if (start < 0 || length < 1 || length > 100) throw new IllegalArgumentException("history-page");
    List<JSONObject> out = new ArrayList<>();
    // The offset counts from the newest message: start 0 and length 20 return the 20 newest.
    try (Cursor c = getReadableDatabase().query("messages", new String[]{"payload"},
        "scope=? AND conversation=?", new String[]{scope, id}, null, null,
        "at DESC,rowid DESC", start + "," + length)) {
      while (c.moveToNext()) out.add(new JSONObject(c.getString(0)));
    }
    // Rows are reversed so the page is returned oldest first.
    Collections.reverse(out);
    JSONArray r = new JSONArray(); for (JSONObject o : out) r.put(o); return r;
  }

  synchronized int count(String scope, String id) {
    SQLiteDatabase db = getReadableDatabase();
    try (Cursor c = db.rawQuery("SELECT count(*) FROM messages WHERE scope=? AND conversation=?", new String[]{scope, id})) {
      return c.moveToFirst() ? c.getInt(0) : 0;
    }
  }

  synchronized JSONObject match(String scope, String id, String query) throws Exception {
    SQLiteDatabase db = getReadableDatabase();
    // instr over the lowercased search column makes this a case-insensitive substring match, and
    // the ordering picks the newest hit.
    try (Cursor c = db.query("messages", new String[]{"payload", "mkey", "at", "rowid"},
        "scope=? AND conversation=? AND instr(search,?)>0", new String[]{scope, id, query.toLowerCase(Locale.ROOT)},
        null, null, "at DESC,rowid DESC", "1")) {
      if (!c.moveToFirst()) return null;
      JSONObject o = new JSONObject(c.getString(0));
      o.put("historyKey", c.getString(1));
      long at = c.getLong(2);
      long rowid = c.getLong(3);
      // Offset of the match: the number of messages newer than it.
      try (Cursor before = getReadableDatabase().rawQuery(
          "SELECT count(*) FROM messages WHERE scope=? AND conversation=? AND (at>? OR (at=? AND rowid>?))",
          new String[]{scope, id, Long.toString(at), Long.toString(at), Long.toString(rowid)})) {
        // If the hit is the third newest message, the offset is 2, so read with start 2 begins at
        // it.
        o.put("historyOffset", before.moveToFirst() ? before.getInt(0) : 0);
      }
      return o;
    }
  }

  synchronized void clear(String scope, String id) {
    // The in-memory import marker is left in place, so capturing the same snapshot afterwards is
    // skipped and the rows are not restored.
    getWritableDatabase().delete("messages", "scope=? AND conversation=?", new String[]{scope, id});
  }
}
