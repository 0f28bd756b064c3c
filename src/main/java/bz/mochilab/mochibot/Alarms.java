/*
 * Keeps reminders as a JSON array under "alarms" in Store. Each record holds id, at, text, repeat,
 * hour, minute, weekdays and enabled, plus runtime fields such as scheduleState, scheduleError,
 * snoozeAt, snoozeText and lastFiredAt. Mutators build or change a record, save the array and then
 * call apply. apply works out the next occurrence through LocalReminderSchedule, marks the record
 * paused, missed or scheduled, and registers an exact alarm-clock broadcast to AlarmReceiver. fire
 * checks that broadcast against the stored record, removes a one-shot record or advances a
 * repeating one, and returns the text that speak hands to SpeechService.
 */
package bz.mochilab.mochibot;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.LinkedHashSet;

import org.json.JSONArray;
import org.json.JSONObject;

/** Local source of truth for clock reminders. */
public final class Alarms {
    public static final String CHANNEL = "mochibot.alarms";
    // A broadcast delayed by Doze must not suddenly announce a reminder many minutes late.
    static final long MAX_DISPATCH_DELAY_MS = 2L * 60_000L;
    // Repeating alarms that fired recently; a snooze for one that no longer exists is refused.
    static final LinkedHashSet<Integer> RECENT_SERIES = new LinkedHashSet<>();
    /**
     * Called before anything posts to these channels; creating a channel again with the same id
     * does not duplicate it.
     */
    public static void channels(Context c) {
        NotificationManager nm=c.getSystemService(NotificationManager.class);
        // Alarm reminders and background event receiving use separate system channels.
        NotificationChannel alarmChannel=new NotificationChannel(CHANNEL, I18n.t("响铃与语音提醒"), NotificationManager.IMPORTANCE_HIGH);
        alarmChannel.setDescription(I18n.t("用户设置的定时和条件提醒")); alarmChannel.enableVibration(true); nm.createNotificationChannel(alarmChannel);
        nm.createNotificationChannel(new NotificationChannel("monitor", I18n.t("后台事件接收"), NotificationManager.IMPORTANCE_LOW));
    }
    public static synchronized int add(Context c, long at, String t) throws Exception { return add(c, at, t, "once", new int[0]); }
    public static synchronized int add(Context c, long at, String t, String repeat, int[] weekdays) throws Exception {
        // Only one-shot alarms must lie in the future; for repeating ones, apply replaces `at`
        // with the next computed occurrence.
        if (at <= System.currentTimeMillis() && "once".equals(repeat))
            throw new Exception(I18n.t("请选择未来时间"));
        // The counter starts from 100, so the first id is 101. It is committed synchronously
        // before the record is written, so an id is never handed out twice. `id <= 0` catches the
        // int wrapping past its maximum.
        int id = Store.prefs(c).getInt("alarmCounter", 100) + 1;
        if (id <= 0 || !Store.prefs(c).edit().putInt("alarmCounter", id).commit()) throw new Exception("alarm-save-failed");
        JSONObject r = record(id, at, t, repeat, weekdays, true);
        // The record is saved before apply, so if scheduling throws, the alarm stays stored with
        // state "unavailable" and the exception still reaches the caller.
        JSONArray a = Store.array(c, "alarms"); a.put(r); save(c, a); apply(c, r, a);
        return id;
    }
    /** Adds a simple clock schedule without an arbitrary fixed date. */
    public static synchronized int addRecurring(Context c, int hour, int minute, String t, String repeat,
            int[] weekdays) throws Exception {
        if ("once".equals(repeat)) throw new IllegalArgumentException("recurring-mode-required");
        // The `at` argument of 0 means this schedule carries no fixed date and is used only to
        // compute the next occurrence from now.
        LocalReminderSchedule schedule = new LocalReminderSchedule(repeat, hour, minute, weekdays, 0, true);
        long at = schedule.nextOccurrence(System.currentTimeMillis(), ZoneId.systemDefault());
        int id = Store.prefs(c).getInt("alarmCounter", 100) + 1;
        if (id <= 0 || !Store.prefs(c).edit().putInt("alarmCounter", id).commit()) throw new Exception("alarm-save-failed");
        // hour and minute are written again after record() so the stored values are the requested
        // ones, not those read back from the computed time in the system zone.
        JSONObject r = record(id, at, t, repeat, weekdays, true).put("hour", hour).put("minute", minute);
        JSONArray a = Store.array(c, "alarms"); a.put(r); save(c, a); apply(c, r, a);
        return id;
    }
    public static synchronized void updateRecurring(Context c, int id, int hour, int minute, String t,
            String repeat, int[] weekdays) throws Exception {
        if ("once".equals(repeat)) throw new IllegalArgumentException("recurring-mode-required");
        // The old record is used only to carry over its enabled flag, so runtime fields such as
        // snoozeAt and lastFiredAt are dropped.
        JSONArray a = Store.array(c, "alarms"); JSONObject old = find(a, id); if (old == null) throw new Exception("alarm-not-found");
        LocalReminderSchedule schedule = new LocalReminderSchedule(repeat, hour, minute, weekdays, 0, true);
        long at = schedule.nextOccurrence(System.currentTimeMillis(), ZoneId.systemDefault());
        JSONObject r = record(id, at, t, repeat, weekdays, old.optBoolean("enabled", true))
                .put("hour", hour).put("minute", minute);
        // Rebuilds the array with the matching object replaced; entries that are not objects are
        // copied through unchanged.
        JSONArray b = new JSONArray(); for (int i = 0; i < a.length(); i++) { JSONObject o = a.optJSONObject(i); b.put(o != null && o.optInt("id") == id ? r : a.get(i)); }
        // The old system registration is cancelled before apply, so it does not linger if apply
        // ends in a paused, missed or failed state.
        save(c, b); cancelSystem(c, id); apply(c, r, b);
    }

    public static synchronized void update(Context c, int id, long at, String t, String repeat, int[] weekdays) throws Exception {
        JSONArray a = Store.array(c, "alarms"); JSONObject old = find(a, id); if (old == null) throw new Exception("alarm-not-found");
        JSONObject r = record(id, at, t, repeat, weekdays, old.optBoolean("enabled", true));
        // Unlike add, update does not reject a past one-shot time; apply then marks the record
        // missed and disables it when nextOccurrence returns 0 or less.
        JSONArray b = new JSONArray(); for (int i = 0; i < a.length(); i++) { JSONObject o = a.optJSONObject(i); b.put(o != null && o.optInt("id") == id ? r : a.get(i)); }
        save(c, b); cancelSystem(c, id); apply(c, r, b);
    }
    public static synchronized void setEnabled(Context c, int id, boolean on) throws Exception {
        JSONArray a = Store.array(c, "alarms"); JSONObject r = find(a, id); if (r == null) throw new Exception("alarm-not-found");
        // A pause is a user decision, so it must override a snooze that happens to be active.
        r.put("enabled", on).remove("snoozeAt"); r.remove("snoozeText");
        // Pausing skips apply, so the record keeps its `at` and only its state and system
        // registration change.
        if (!on) { r.put("scheduleState", "paused").remove("scheduleError"); save(c, a); cancelSystem(c, id); return; }
        save(c, a); apply(c, r, a);
    }
    public static synchronized JSONObject find(Context c, int id) { return find(Store.array(c, "alarms"), id); }
    /**
     * Returns the live object held in the array, so callers can change it in place and then save
     * that same array.
     */
    static JSONObject find(JSONArray a, int id) { for (int i = 0; i < a.length(); i++) { JSONObject o = a.optJSONObject(i); if (o != null && o.optInt("id") == id) return o; } return null; }
    static void save(Context c, JSONArray a) throws Exception { if (!Store.array(c, "alarms", a)) throw new Exception("alarm-save-failed"); }
    static JSONObject record(int id, long at, String t, String repeat, int[] weekdays, boolean enabled) throws Exception {
        // Blank text is rejected before anything is stored; the stored text is trimmed.
        if (t == null || t.trim().isEmpty()) throw new IllegalArgumentException("alarm-text");
        ZonedDateTime trigger = Instant.ofEpochMilli(at).atZone(ZoneId.systemDefault());
        // Constructing the schedule validates the repeat rule.
        new LocalReminderSchedule(repeat, trigger.getHour(), trigger.getMinute(), weekdays, at, enabled);
        JSONArray days = new JSONArray(); if (weekdays != null) for (int day : weekdays) days.put(day);
        return new JSONObject().put("id", id).put("at", at).put("text", t.trim())
                .put("repeat", repeat).put("hour", trigger.getHour()).put("minute", trigger.getMinute())
                .put("weekdays", days).put("enabled", enabled);
    }
    public static LocalReminderSchedule rule(JSONObject r) throws Exception {
        String repeat = r.optString("repeat", "once");
        long at = r.optLong("at"); ZonedDateTime trigger = Instant.ofEpochMilli(at).atZone(ZoneId.systemDefault());
        // A record without a weekdays array yields an empty day list.
        JSONArray a = r.optJSONArray("weekdays"); int[] days = new int[a==null?0:a.length()];
        for (int i=0;i<days.length;i++) days[i]=a.getInt(i);
        // Stored hour and minute win; the time of `at` in the system zone is used only when they
        // are absent.
        return new LocalReminderSchedule(repeat, r.optInt("hour", trigger.getHour()),
                r.optInt("minute", trigger.getMinute()), days, at, r.optBoolean("enabled", true));
    }
    /**
     * Picks the earlier of `at` and a positive snoozeAt. Examples: at=1000, snooze=500 gives 500;
     * at=0, snooze=700 gives 700; snooze=0 gives at.
     */
    static long triggerAt(JSONObject r) { long at=r.optLong("at"), snooze=r.optLong("snoozeAt"); return snooze>0&&(at<=0||snooze<at)?snooze:at; }
    /**
     * The alarm id is the request code, and intent matching ignores extras, so cancelSystem's
     * blank intent matches the registered one. FLAG_UPDATE_CURRENT replaces the extras on
     * re-registration.
     */
    static PendingIntent pending(Context c, int id, String text, long expectedAt) { return PendingIntent.getBroadcast(c, id, new Intent(c, AlarmReceiver.class).putExtra("id", id).putExtra("text", text).putExtra("expectedAt", expectedAt), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE); }
    static void cancelSystem(Context c, int id) { c.getSystemService(AlarmManager.class).cancel(pending(c, id, "", 0L)); }
    /** Messages starting with "alarm-" are kept as error codes; anything else is recorded by exception class name. */
    static String scheduleError(Exception e) {
        // For example, "alarm-no-future-time" is kept as-is, while an IllegalStateException, or
        // any exception with a null message, is recorded by its class name.
        return e.getMessage() != null && e.getMessage().startsWith("alarm-") ? e.getMessage() : e.getClass().getSimpleName();
    }
    static void schedule(Context c, JSONObject alarm) throws Exception {
        AlarmManager am=c.getSystemService(AlarmManager.class);
        // From API 31 on, exact alarms need the user's permission; without it the record ends up
        // "unavailable" with this code.
        if (Build.VERSION.SDK_INT>=31 && !am.canScheduleExactAlarms()) throw new Exception("alarm-permission-required");
        int id=alarm.getInt("id"); long at=triggerAt(alarm); if (at<=System.currentTimeMillis()) throw new Exception("alarm-no-future-time");
        PendingIntent show=PendingIntent.getActivity(c,id,new Intent(c,MainActivity.class),PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE);
        // The trigger time is placed in the broadcast as expectedAt so fire can tell a current
        // delivery from one left over by an earlier schedule.
        am.setAlarmClock(new AlarmManager.AlarmClockInfo(at, show), pending(c, id, alarm.getString("text"), at)); ReminderDiagnostics.note(c, I18n.t("已登记系统闹钟 #") + id + I18n.t(" 触发=") + at);
    }
    static void apply(Context c, JSONObject alarm, JSONArray a) throws Exception {
        try {
            if (!alarm.optBoolean("enabled", true)) {
                alarm.put("scheduleState", "paused");
                save(c, a); cancelSystem(c, alarm.getInt("id")); return;
            }
            long now = System.currentTimeMillis(); LocalReminderSchedule rule = rule(alarm);
            long regular = rule.nextOccurrence(now, ZoneId.systemDefault());
            // A one-shot rule with no future occurrence keeps its old `at`; a repeating rule
            // always takes the newly computed value.
            if (regular > 0 || !"once".equals(rule.recurrence)) { alarm.put("at", regular); }
            // A snooze time that has already passed is discarded together with its text.
            if (alarm.optLong("snoozeAt") <= now) { alarm.remove("snoozeAt"); alarm.remove("snoozeText"); }
            // No future occurrence and no pending snooze: the alarm is marked missed and disabled.
            if (regular <= 0 && alarm.optLong("snoozeAt") <= now) {
                alarm.put("enabled", false).put("scheduleState", "missed").remove("scheduleError");
                save(c, a); cancelSystem(c, alarm.getInt("id")); return;
            }
            // The state is saved as "scheduled" before registering; if schedule throws, the catch
            // below replaces it with "unavailable".
            alarm.put("scheduleState", "scheduled").remove("scheduleError"); save(c, a); schedule(c, alarm);
        } catch (Exception e) {
            // The exception is rethrown after saving.
            alarm.put("scheduleState", "unavailable").put("scheduleError", scheduleError(e));
            save(c, a); ReminderDiagnostics.note(c, "Local alarm unavailable #" + alarm.optInt("id") + " " + alarm.optString("scheduleError"));
            // The failure state is already saved when this rethrows, so callers see the error and
            // the stored record matches it.
            throw e;
        }
    }
    public static synchronized void remove(Context c, int id) { if (!removeRule(c, id)) ReminderDiagnostics.note(c, "Local alarm delete failed #" + id); }
    /**
     * The system alarm is cancelled only after the shortened array is saved, so a failed save
     * leaves both the record and its registration in place.
     */
    static boolean removeRule(Context c, int id) { JSONArray old = Store.array(c, "alarms"), next = new JSONArray(); for (int i = 0; i < old.length(); i++) { JSONObject o = old.optJSONObject(i); if (o == null || o.optInt("id") != id) try { next.put(old.get(i)); } catch (Exception ignored) {} } if (!Store.array(c, "alarms", next)) return false; cancelSystem(c, id); return true; }
    /**
     * Re-applies every record against the current clock; a failure in one record is ignored so the
     * rest are still scheduled, and apply has already saved its state.
     */
    public static synchronized void restore(Context c) { JSONArray a=Store.array(c,"alarms"); for(int i=0;i<a.length();i++){JSONObject o=a.optJSONObject(i); if(o!=null) try{apply(c,o,a);}catch(Exception ignored){}} }
    /**
     * Returns the text to speak, or null when this delivery should stay silent.
     */
    static synchronized String fire(Context c, int id, long expectedAt) {
        JSONArray a=Store.array(c,"alarms"); JSONObject r=find(a,id); if (r==null||!r.optBoolean("enabled",true)) return null;
        long due=triggerAt(r); long now=System.currentTimeMillis();
        // Ignore stale callbacks from a replaced schedule or a repeated delivery.
        if (due<=0||(expectedAt!=0&&expectedAt!=due)||r.optLong("lastFiredAt")==due) return null;
        try {
            // Delivered early: the alarm is registered again for its real time, and nothing is
            // spoken.
            if (now<due) { schedule(c,r); return null; }
            // Example: due at 09:00 and delivered at 09:03 is 180000 ms late, more than 120000, so
            // a repeating alarm is skipped and rescheduled. A late one-shot alarm still fires.
            if (now-due>MAX_DISPATCH_DELAY_MS && !"once".equals(r.optString("repeat","once"))) { apply(c,r,a); return null; }
            // The alarm counts as snoozed when the due time is the snooze time; the snooze text is
            // used if present.
            boolean snoozed=r.optLong("snoozeAt")==due; String text=snoozed?r.optString("snoozeText",r.getString("text")):r.getString("text");
            r.put("lastFiredAt", due); if (snoozed) { r.remove("snoozeAt"); r.remove("snoozeText"); }
            if ("once".equals(r.optString("repeat", "once"))) { if (!removeRule(c, id)) throw new Exception("alarm-save-failed"); }
            else {
                // Repeating rule: advance to the next occurrence and register it again.
                RECENT_SERIES.add(id); if (RECENT_SERIES.size() > 128) RECENT_SERIES.remove(RECENT_SERIES.iterator().next());
                // A snoozed firing keeps a regular `at` that is still in the future; for example,
                // a 09:10 snooze leaves tomorrow's 09:00 occurrence unchanged.
                if (!snoozed || r.optLong("at") <= now) r.put("at", rule(r).nextOccurrence(now, ZoneId.systemDefault()));
                save(c, a);
                // A registration failure is recorded on the record, but the current occurrence is
                // still spoken.
                try { schedule(c, r); } catch (Exception e) { r.put("scheduleState","unavailable").put("scheduleError",scheduleError(e)); save(c,a); }
            }
            return text;
        } catch(Exception e) {
            ReminderDiagnostics.note(c,"Local alarm advance failed #"+id+" "+e.getClass().getSimpleName());
            return null;
        }
    }
    public static synchronized void snooze(Context c, int id, String text) throws Exception {
        JSONArray a=Store.array(c,"alarms"); JSONObject r=find(a,id);
        // A missing or one-shot alarm is snoozed by creating a new one-shot alarm, with a new id,
        // ten minutes from now.
        if (r == null || "once".equals(r.optString("repeat", "once"))) {
            // Cancellation can race a delayed repeating intent; do not recreate such a series.
            if (RECENT_SERIES.contains(id)) throw new Exception("alarm-cancelled");
            add(c, System.currentTimeMillis() + 10L * 60_000L, text); return;
        }
        // A paused series cannot be snoozed.
        if (!r.optBoolean("enabled", true)) throw new Exception("alarm-paused");
        // A repeating series keeps its id: the snooze is stored on the record, and apply registers
        // whichever of snoozeAt and `at` comes first.
        r.put("snoozeAt", System.currentTimeMillis() + 10L * 60_000L).put("snoozeText", text);
        save(c, a); apply(c,r,a);
    }
    public static void speak(Context c, String text, int id) { speak(c, text, id, "", ""); }
    public static void speak(Context c, String text, int id, String eventId, String eventScope) {
        channels(c);
        // Keep a wake lock aligned with the service request across the foreground-promotion window.
        ReminderHandoff.acquire(c);
        // The id and event fields travel as extras, so SpeechService can tie playback back to the
        // alarm or event.
        Intent i=new Intent(c,SpeechService.class).putExtra("text",text).putExtra("id",id)
                .putExtra("eventId",eventId).putExtra("eventScope",eventScope);
        try { ReminderDiagnostics.note(c, I18n.t("请求播报服务 #") + id + " " + ReminderDiagnostics.environment(c)); c.startForegroundService(i); }
        catch (RuntimeException first) { ReminderHandoff.release(); ReminderDiagnostics.note(c, I18n.t("服务启动请求失败 ") + first.getClass().getSimpleName()); throw first; }
    }
}
