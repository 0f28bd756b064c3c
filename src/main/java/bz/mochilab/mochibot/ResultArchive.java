/*
 * Keeps finished task results per scope in a SQLite database as JSON payloads, each with a read
 * flag and a conversation key, behind one shared helper from get. save is the write path that seed
 * and importPage both go through. It skips tasks that are still active and any id or conversation
 * listed in the tombstone tables. delete and clearConversation fill those tables before removing
 * rows, so later saves, seeds and imports cannot bring the rows back. list, find and markRead read
 * and update the stored rows. seed itself is not synchronized, but each saveIfMissing call it
 * makes is.
 */
package bz.mochilab.mochibot;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

final class ResultArchive extends SQLiteOpenHelper {
    /**
     * Created lazily by get; because get is synchronized, concurrent first calls still produce one
     * helper.
     */
    private static ResultArchive instance;

    static synchronized ResultArchive get(Context context) {
        if(instance == null) instance = new ResultArchive(context);
        return instance;
    }

    private ResultArchive(Context context) {
        // Holding the application context keeps the long-lived singleton from referencing a
        // shorter-lived context; version 2 is the schema onCreate builds.
        super(context.getApplicationContext(),"mochibot-results.db",null,2);
    }

    @Override public void onCreate(SQLiteDatabase database) {
        // Fresh installs get the conversation column directly. The tombstone tables are not made
        // here; tombstones() creates them on demand.
        database.execSQL("CREATE TABLE results(scope TEXT NOT NULL,id TEXT NOT NULL,created INTEGER NOT NULL,read INTEGER NOT NULL DEFAULT 0,payload TEXT NOT NULL,conversation TEXT NOT NULL DEFAULT '',PRIMARY KEY(scope,id))");
        // This index matches the created DESC, id DESC ordering that list scans within a scope.
        database.execSQL("CREATE INDEX result_time ON results(scope,created DESC,id DESC)");
    }

    // Tables remembering deleted results and cleared conversations so they are not stored again.
    private void tombstones(SQLiteDatabase database) {
        // IF NOT EXISTS lets this run before every tombstone read or write without failing on
        // later calls.
        database.execSQL("CREATE TABLE IF NOT EXISTS hidden_results(scope TEXT NOT NULL,id TEXT NOT NULL,PRIMARY KEY(scope,id))");
        database.execSQL("CREATE TABLE IF NOT EXISTS hidden_result_chats(scope TEXT NOT NULL,conversation TEXT NOT NULL,PRIMARY KEY(scope,conversation))");
    }

    @Override public void onUpgrade(SQLiteDatabase db,int oldVersion,int newVersion) {
        // Only the 1-to-2 step is handled; any other version pair throws and the database open
        // fails.
        if(oldVersion != 1 || newVersion != 2) throw new IllegalStateException("unsupported-results-migration");
        // This backfills the new column from each payload's "conversation" field. A payload
        // without that field gets "", and an unparseable payload aborts the whole migration.
        db.execSQL("ALTER TABLE results ADD COLUMN conversation TEXT NOT NULL DEFAULT ''");
        try(Cursor rows = db.query("results",new String[]{"scope","id","payload"},null,null,null,null,null)) {
            while(rows.moveToNext()) try {
                ContentValues values = new ContentValues();
                values.put("conversation", new JSONObject(rows.getString(2)).optString("conversation"));
                db.update("results", values, "scope=? AND id=?", new String[] {rows.getString(0), rows.getString(1)});
            } catch(Exception error) {
                throw new IllegalStateException("result-migration-invalid", error);
            }
        }
        // Upgraded databases get their tombstone tables here.
        tombstones(db);
    }

    /**
     * Returns true if this id was deleted or its whole conversation was cleared in this scope.
     */
    private boolean hidden(SQLiteDatabase database,String scope,String id,String conversation) {
        tombstones(database);
        try(Cursor cursor = database.rawQuery(
            "SELECT 1 FROM hidden_results WHERE scope=? AND id=? UNION ALL SELECT 1 FROM hidden_result_chats WHERE scope=? AND conversation=? LIMIT 1",
            new String[] {scope,id,scope,conversation})) {
            return cursor.moveToFirst();
        }
    }

    /**
     * The tombstone insert and the row delete share one transaction, so both happen or neither
     * does. CONFLICT_IGNORE lets the same id be deleted repeatedly.
     */
    synchronized void delete(String scope,String id) {
        SQLiteDatabase database = getWritableDatabase();
        database.beginTransaction();
        try {
            tombstones(database);
            ContentValues values = new ContentValues();
            values.put("scope", scope);
            values.put("id", id);
            database.insertWithOnConflict("hidden_results", null, values, SQLiteDatabase.CONFLICT_IGNORE);
            database.delete("results", "scope=? AND id=?", new String[] {scope, id});
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Tombstones each existing id in the conversation and the conversation key itself. Results of
     * that conversation that arrive later are then refused by hidden even though they had no row
     * yet.
     */
    synchronized void clearConversation(String scope,String conversation) {
        SQLiteDatabase database = getWritableDatabase();
        database.beginTransaction();
        try {
            tombstones(database);
            try(Cursor rows = database.query("results",new String[]{"id"},"scope=? AND conversation=?",new String[]{scope,conversation},null,null,null)) {
                while(rows.moveToNext()) {
                    ContentValues values = new ContentValues();
                    values.put("scope", scope);
                    values.put("id", rows.getString(0));
                    database.insertWithOnConflict("hidden_results", null, values, SQLiteDatabase.CONFLICT_IGNORE);
                }
            }
            ContentValues values = new ContentValues();
            values.put("scope", scope);
            values.put("conversation", conversation);
            database.insertWithOnConflict("hidden_result_chats", null, values, SQLiteDatabase.CONFLICT_IGNORE);
            database.delete("results", "scope=? AND conversation=?", new String[] {scope, conversation});
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    synchronized void save(String scope,JSONObject task,boolean archived) throws Exception {
        // Returns silently without a scope, without an id, or while ChatClient.active reports the
        // status as still running.
        if(scope == null || scope.isEmpty() || task.optString("id").isEmpty() || ChatClient.active(task.optString("status"))) return;
        // Rebuilding from the string gives a separate object, so the removes below do not alter
        // the caller's task.
        JSONObject stored = new JSONObject(task.toString());
        stored.remove("deviceContext");
        stored.remove("message");
        stored.remove("upload");
        stored.remove("eventPreview");
        ContentValues values = new ContentValues();
        values.put("scope",scope);
        values.put("id",task.getString("id"));
        // Falls back to the current time when the task has no createdAt.
        values.put("created",task.optLong("createdAt",System.currentTimeMillis()));
        values.put("payload",stored.toString());
        SQLiteDatabase database = getWritableDatabase();
        // Tombstoned results are dropped silently, before any update or insert.
        if(hidden(database, scope, task.getString("id"), task.optString("conversation"))) return;
        values.put("conversation", task.optString("conversation"));
        // The update runs first without a read value, so an existing row keeps its read flag. Only
        // when no row matched does the insert take read from the task, defaulting to unread.
        int changed = database.update("results",values,"scope=? AND id=?",new String[]{scope,task.getString("id")});
        if(changed == 0) {
            values.put("read", task.optBoolean("read", false) ? 1 : 0);
            database.insertOrThrow("results",null,values);
        }
    }
    /**
     * Copies finished tasks from ChatClient.tasks into the archive for the current scope. Tasks of
     * another scope are skipped, while tasks with no scope are taken as a copy flagged legacy. An
     * empty scope does nothing.
     */
    void seed(Context app) throws Exception {
        String scope = ConversationArchive.scope(app);
        if(scope.isEmpty()) return;
        JSONArray tasks = ChatClient.tasks(app);
        for(int index = 0; index < tasks.length(); index++) {
            JSONObject task = tasks.optJSONObject(index);
            if(task == null || ChatClient.active(task.optString("status"))) continue;
            if(!scope.equals(task.optString("scope"))) {
                if(!task.optString("scope").isEmpty()) continue;
                task = new JSONObject(task.toString()).put("legacy", true);
            }
            saveIfMissing(scope, task);
        }
    }
    /**
     * Saves only when no row exists for this scope and id, so seeding never overwrites stored
     * results; save's own skip rules still apply.
     */
    private synchronized void saveIfMissing(String scope,JSONObject task) throws Exception {
        try(Cursor existing = getReadableDatabase().query("results",new String[]{"id"},"scope=? AND id=?",new String[]{scope,task.getString("id")},null,null,null)) {
            if(existing.moveToFirst()) return;
        }
        save(scope, task, true);
    }
    /**
     * Filtering happens in Java over every row of the scope, newest first, and the offset counts
     * only rows that pass. For example, offset 20 and limit 10 skip the first 20 matches and
     * return the next 10.
     */
    synchronized JSONArray list(String scope,String query,String filter,int limit,int offset) throws Exception {
        JSONArray array = new JSONArray();
        String needle = query.trim().toLowerCase(Locale.ROOT);
        int skipped = 0;
        try(Cursor rows = getReadableDatabase().query("results",new String[]{"payload","read"},"scope=?",new String[]{scope},null,null,"created DESC,id DESC")) {
            while(rows.moveToNext()) {
                JSONObject item = new JSONObject(rows.getString(0));
                // The read column overrides any read value in the payload, because markRead
                // changes only the column.
                item.put("read", rows.getInt(1) != 0);
                // Searches and filters look in a nested "result" object when present, else in the
                // task itself.
                JSONObject content = item.optJSONObject("result");
                if(content == null) content = item;
                if(filter.equals("unread") && item.optBoolean("read")) continue;
                // The files filter needs a files array that is present and non-empty.
                if(filter.equals("files") && content.optJSONArray("files") == null) continue;
                if(filter.equals("files") && content.optJSONArray("files").length() == 0) continue;
                // attention keeps every task whose status is anything other than "done".
                if(filter.equals("attention") && item.optString("status").equals("done")) continue;
                // The search is a case-insensitive substring match over display, text, error and
                // the JSON text of the files array.
                String haystack = item.optString("display") + "\n" + content.optString("text") + "\n" +
                    content.optString("error") + "\n" + Objects.toString(content.optJSONArray("files"), "");
                if(!needle.isEmpty() && !haystack.toLowerCase(Locale.ROOT).contains(needle)) continue;
                if(skipped++ < offset) continue;
                array.put(item);
                if(array.length() >= limit) break;
            }
        }
        return array;
    }
    /**
     * Returns the stored payload without the read flag, or null when there is no such row.
     */
    synchronized JSONObject find(String scope,String id) throws Exception {
        try(Cursor rows = getReadableDatabase().query("results",new String[]{"payload"},"scope=? AND id=?",new String[]{scope,id},null,null,null)) {
            return rows.moveToFirst() ? new JSONObject(rows.getString(0)) : null;
        }
    }
    /**
     * Updates nothing if the row does not exist.
     */
    synchronized void markRead(String scope,String id) {
        ContentValues values = new ContentValues();
        values.put("read",1);
        getWritableDatabase().update("results",values,"scope=? AND id=?",new String[]{scope,id});
    }
    /**
     * Converts JSON into nested LinkedHashMaps and Lists, with JSONObject.NULL becoming null.
     * Starting at depth 0 for a field value, any non-null value reached at depth 5 throws, even a
     * plain number.
     */
    private static Object plain(Object value,int depth) throws Exception {
        if(value == null || value == JSONObject.NULL) return null;
        if(depth > 4) throw new IllegalArgumentException("invalid-result-page");
        if(value instanceof JSONObject) {
            Map<String,Object> object = new LinkedHashMap<>();
            JSONObject source = (JSONObject) value;
            for(Iterator<String> keys = source.keys(); keys.hasNext();) {
                String key = keys.next(); object.put(key, plain(source.get(key), depth + 1));
            }
            return object;
        }
        if(value instanceof JSONArray) {
            List<Object> items = new ArrayList<>();
            for(int index = 0; index < ((JSONArray) value).length(); index++) {
                items.add(plain(((JSONArray) value).get(index), depth + 1));
            }
            return items;
        }
        return value;
    }
    synchronized void importPage(String scope,String origin,JSONArray tasks) throws Exception {
        // A page holds at most 30 tasks and needs a non-empty scope.
        if(scope == null || scope.isEmpty() || tasks == null || tasks.length() > 30) throw new IllegalArgumentException("invalid-result-page");
        List<Map<String,Object>> source = new ArrayList<>();
        for(int index = 0; index < tasks.length(); index++) {
            JSONObject task = tasks.getJSONObject(index); Map<String,Object> record = new LinkedHashMap<>();
            // Only fields named in ResultImportPolicy.INPUT_FIELDS are copied; all others are
            // dropped before the policy sees the record.
            for(String field : ResultImportPolicy.INPUT_FIELDS) if(task.has(field)) record.put(field, plain(task.get(field), 0));
            source.add(record);
        }
        // ResultImportPolicy.page decides, given the origin, which records are accepted.
        List<Map<String,Object>> accepted = ResultImportPolicy.page(origin, source);
        SQLiteDatabase database = getWritableDatabase(); database.beginTransaction();
        // All saves share one transaction, so an exception from any save rolls back the whole
        // page. Records that save skips are simply not written.
        try { for(Map<String,Object> record : accepted) save(scope, new JSONObject(record), true); database.setTransactionSuccessful(); } finally { database.endTransaction(); }
    }
}
