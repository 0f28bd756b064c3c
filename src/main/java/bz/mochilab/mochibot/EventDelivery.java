/*
 * Keeps a per-connection reminder inbox as one JSON document in app preferences and moves
 * reminders from receipt to spoken playback. Incoming batches pass through receive (or deliver),
 * which filters them into the ledger, saves it, records local history, then calls drain to claim
 * one item and hand it to Alarms.speak; playback outcomes come back through finish or failed. The
 * public methods that change the ledger are synchronized on this class and follow read, change,
 * save, so each update works on a freshly loaded ledger. The ledger is bound to a hash of server
 * URL and token, and a stored ledger whose scope no longer matches is discarded on read.
 */
package bz.mochilab.mochibot;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public final class EventDelivery {
    /**
     * Preferences key holding the serialized ledger; read and save both go through it.
     */
    static final String KEY = "reminderInboxV1";
    /**
     * Reads URL and token inside one section locked on the ConnectionState class, so both values
     * come from that same locked section.
     */
    static String scope(Context c) throws Exception {
        synchronized (ConnectionState.class) {
            return scope(Store.prefs(c).getString("url", ""), Store.token(c));
        }
    }
    static String scope(String url, String token) throws Exception {
        // The newline separator keeps the URL/token boundary part of the hashed input; the 32
        // digest bytes become 64 lowercase hex characters.
        byte[] value = MessageDigest.getInstance("SHA-256").digest((url + "\n" + token).getBytes(StandardCharsets.UTF_8));
        StringBuilder out = new StringBuilder();
        // Masking with 255 makes a negative byte print as two hex digits (-1 becomes "ff") instead
        // of a sign-extended value.
        for (byte current : value) out.append(String.format(Locale.ROOT, "%02x", current & 255));
        return out.toString();
    }
    /**
     * Every stored field except cursor is required, so a malformed stored document makes this
     * throw and the caller reports the failure.
     */
    static ReminderLedger read(Context c) throws Exception {
        String currentScope = scope(c);
        String raw = Store.prefs(c).getString(KEY, "");
        // When monitorSince was never stored, since becomes the current time, so only events from
        // now on pass the time filter in receive.
        long since = Store.prefs(c).getLong("monitorSince", System.currentTimeMillis());
        // With no stored document the ledger starts empty but inherits the separately stored
        // "seenEvents" set, so those ids count as already seen.
        if (raw.isEmpty()) {
            ReminderLedger ledger = new ReminderLedger(currentScope, since);
            ledger.seen.addAll(Store.prefs(c).getStringSet("seenEvents", new HashSet<>()));
            return ledger;
        }
        JSONObject o = new JSONObject(raw);
        // A document written under another URL/token pair is ignored; the fresh ledger replaces it
        // only on the next save.
        if (!currentScope.equals(o.getString("scope"))) return new ReminderLedger(currentScope, since);
        ReminderLedger ledger = new ReminderLedger(currentScope, o.getLong("since"));
        ledger.cursor = o.optString("cursor", "");
        JSONArray seen = o.getJSONArray("seen");
        for (int index = 0; index < seen.length(); index++) ledger.seen.add(seen.getString(index));
        JSONArray pending = o.getJSONArray("pending");
        for (int index = 0; index < pending.length(); index++) {
            JSONObject item = pending.getJSONObject(index);
            ReminderLedger.Item value = new ReminderLedger.Item(item.getString("id"), item.getLong("time"), item.getString("text"));
            value.state = item.getString("state");
            value.attempts = item.getInt("attempts");
            value.retryAt = item.getLong("retryAt");
            value.leaseUntil = item.getLong("leaseUntil");
            ledger.pending.put(value.id, value);
        }
        return ledger;
    }
    static void save(Context c, ReminderLedger ledger) throws Exception {
        JSONArray pending = new JSONArray();
        for (ReminderLedger.Item item : ledger.pending.values()) pending.put(new JSONObject().put("id", item.id).put("time", item.time).put("text", item.text).put("state", item.state).put("attempts", item.attempts).put("retryAt", item.retryAt).put("leaseUntil", item.leaseUntil));
        JSONObject o = new JSONObject().put("scope", ledger.scope).put("since", ledger.since).put("cursor", ledger.cursor).put("seen", new JSONArray(ledger.seen)).put("pending", pending);
        // commit writes synchronously and reports failure, which becomes an IOException so callers
        // never continue as if the ledger were stored.
        if (!Store.prefs(c).edit().putString(KEY, o.toString()).commit()) throw new IOException("Reminder inbox could not be saved");
    }
    public static synchronized String cursor(Context c) throws Exception {
        return read(c).cursor;
    }
    /**
     * Returns drain's result (0, or 1 when speech was started), not the number of new reminders. A
     * scope differing from the ledger's discards the batch, so items fetched under a different
     * connection never enter this ledger.
     */
    public static synchronized int receive(Context c, JSONArray items, String cursor, String label, String scope) throws Exception {
        if (ConnectionState.paused(c) || ConnectionAccess.blocked(c)) return 0;
        ReminderLedger ledger = read(c);
        List<ReminderLedger.Item> accepted = new ArrayList<>();
        if (!ledger.scope.equals(scope)) return 0;
        // Each item needs id, time and text; a missing field throws before anything is saved.
        for (int index = 0; index < items.length(); index++) {
            JSONObject item = items.getJSONObject(index);
            accepted.add(new ReminderLedger.Item(item.getString("id"), item.getLong("time"), item.getString("text")));
        }
        // Computed against the ledger as read, before acceptForScope updates it: an id counts as
        // new when its time is at or after since and it is neither seen nor pending.
        Set<String> created = new HashSet<>();
        for (ReminderLedger.Item item : accepted) {
            if (item.time >= ledger.since && !ledger.seen.contains(item.id) && !ledger.pending.containsKey(item.id)) created.add(item.id);
        }
        int newCount = ledger.acceptForScope(scope, accepted, cursor);
        save(c, ledger);
        // History is best-effort: any failure only leaves a diagnostic note, and delivery
        // continues from the ledger already saved.
        if (newCount > 0) {
            try {
                List<ReminderHistory.Entry> history = new ArrayList<>();
                for (int index = 0; index < items.length(); index++) {
                    JSONObject item = items.getJSONObject(index);
                    // Walks the raw items rather than accepted, so the optional "agent" field is
                    // still available.
                    if (created.contains(item.getString("id"))) {
                        history.add(new ReminderHistory.Entry(item.getString("id"), item.getLong("time"), item.getString("text"), item.optString("agent", "")));
                    }
                }
                ReminderHistoryStore.record(c, scope, history);
            } catch (Exception ignored) {
                ReceiverDiagnostics.note(c, AppUpdates.text("本机历史未保存；提醒仍按原队列处理。", "Local history was not saved; reminder delivery continues."));
            }
        }
        if (newCount > 0) {
            Store.prefs(c).edit().putLong("directLastReceived", System.currentTimeMillis()).apply();
            ReceiverDiagnostics.note(c, label + AppUpdates.text("：已保存新提醒 ", ": saved reminders ") + newCount);
        }
        // Drains even when nothing new arrived, so items already pending get another chance.
        return drain(c);
    }
    /**
     * For events fetched without a cursor (push callback, catch-up job): keeps the stored cursor
     * and uses the current scope. label names the path in the diagnostics. Returns receive's
     * result.
     */
    public static synchronized int deliver(Context c, JSONArray events, String label) throws Exception {
        return receive(c, events, cursor(c), label, scope(c));
    }
    /**
     * Plays at most one reminder per call and returns 1 only when speech was handed off; a missing
     * privacy acceptance, pause, blocked access or busy speech returns 0 without reading the
     * ledger.
     */
    public static synchronized int drain(Context c) throws Exception {
        if (!PrivacyNotice.accepted(c) || ConnectionState.paused(c) || ConnectionAccess.blocked(c) || SpeechService.busy(c)) return 0;
        ReminderLedger ledger = read(c);
        if (ledger.pending.isEmpty()) return 0;
        ReminderLedger.Item item = ledger.claim(System.currentTimeMillis());
        // Saved before speaking, so the claim is stored before playback starts; this save also
        // runs when claim returned null.
        save(c, ledger);
        if (item == null) return 0;
        try {
            Alarms.speak(c, item.text, 9000, item.id, ledger.scope);
            return 1;
        } catch (RuntimeException ignored) {
            ledger.fail(item.id, System.currentTimeMillis(), true);
            save(c, ledger);
            notice(c, item.text);
            ReceiverDiagnostics.note(c, AppUpdates.text("提醒已保存，系统暂不允许后台播报；请打开应用重试。", "Reminder saved; background speech was denied. Open the app to retry."));
            return 0;
        }
    }
    /**
     * Receipts with an empty id, or a scope other than the current ledger's, are dropped;
     * timestamps and outcome are written only when complete returns true. Errors never propagate
     * and become diagnostic notes.
     */
    public static synchronized void finish(Context c, String scope, String id, String outcome) {
        if (id == null || id.isEmpty()) return;
        try {
            ReminderLedger ledger = read(c);
            if (!ledger.scope.equals(scope)) return;
            if (ledger.complete(id)) {
                save(c, ledger);
                Store.prefs(c).edit().putLong("monitorDelivered", System.currentTimeMillis()).putLong("directLastCompleted", System.currentTimeMillis()).putString("directLastOutcome", outcome).apply();
                ReceiverDiagnostics.note(c, AppUpdates.text("提醒处理完成：", "Reminder handled: ") + outcome);
            }
        } catch (Exception e) {
            ReceiverDiagnostics.note(c, AppUpdates.text("提醒完成回执未保存：", "Reminder receipt could not be saved: ") + e.getClass().getSimpleName());
        }
    }
    /**
     * Ids that are not pending are ignored; errors never propagate and become diagnostic notes.
     */
    public static synchronized void failed(Context c, String scope, String id) {
        if (id == null || id.isEmpty()) return;
        try {
            ReminderLedger ledger = read(c);
            if (!ledger.scope.equals(scope)) return;
            ReminderLedger.Item item = ledger.pending.get(id);
            if (item == null) return;
            ledger.fail(id, System.currentTimeMillis(), false);
            save(c, ledger);
            // The state is read from the item object fetched before fail ran.
            if ("attention".equals(item.state)) notice(c, item.text);
        } catch (Exception e) {
            ReceiverDiagnostics.note(c, AppUpdates.text("提醒仍需核对：", "Reminder needs review: ") + e.getClass().getSimpleName());
        }
    }
    /**
     * Uses a fixed request code and notification id of 9010, so a newer notice replaces the
     * previous one; returns quietly when notifications are disabled or the platform throws.
     */
    static void notice(Context c, String text) {
        try {
            Alarms.channels(c);
            NotificationManager manager = c.getSystemService(NotificationManager.class);
            if (!manager.areNotificationsEnabled()) return;
            PendingIntent open = PendingIntent.getActivity(c, 9010, new Intent(c, MainActivity.class), PendingIntent.FLAG_IMMUTABLE);
            manager.notify(9010, new Notification.Builder(c, Alarms.CHANNEL).setSmallIcon(R.drawable.ic_bot).setContentTitle(AppUpdates.text("MochiBot · 有待播报提醒", "MochiBot · Speech needs attention")).setContentText(text).setStyle(new Notification.BigTextStyle().bigText(text)).setContentIntent(open).setAutoCancel(true).setVisibility(Notification.VISIBILITY_PRIVATE).build());
        } catch (RuntimeException ignored) {
        }
    }
    /**
     * Falls back to a fixed message when the ledger cannot be read, so the caller always gets
     * text.
     */
    public static synchronized String summary(Context c) {
        try {
            ReminderLedger ledger = read(c);
            return AppUpdates.text("待处理：", "Pending: ") + ledger.pending.size() + AppUpdates.text(" · 需重试：", " · Needs retry: ") + ledger.attentionCount();
        } catch (Exception ignored) {
            return AppUpdates.text("收件箱读取失败，请保留诊断记录。", "Inbox could not be read. Keep the diagnostics.");
        }
    }
    /**
     * Applies retryAttention, saves, then calls drain to try one item right away; does nothing
     * while paused or blocked.
     */
    public static synchronized void retry(Context c) throws Exception {
        if (ConnectionState.paused(c) || ConnectionAccess.blocked(c)) return;
        ReminderLedger ledger = read(c);
        ledger.retryAttention();
        save(c, ledger);
        drain(c);
    }
    /**
     * Holds the application context rather than the caller's, posts to the main thread after 500
     * ms, and drains only while monitorEnabled is set; errors become diagnostic notes.
     */
    public static void kick(Context c) {
        Context app = c.getApplicationContext();
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            try {
                if (Store.prefs(app).getBoolean("monitorEnabled", false)) drain(app);
            } catch (Exception e) {
                ReceiverDiagnostics.note(app, AppUpdates.text("继续播报未完成：", "Could not resume speech: ") + e.getClass().getSimpleName());
            }
        }, 500);
    }
}
