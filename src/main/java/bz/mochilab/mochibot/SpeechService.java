/*
 * An intent carrying "text" either starts an item through begin or, while one plays, joins the
 * queue; the "stop" and "snooze" actions end the playing item. begin writes the ACTIVE deadline,
 * goes foreground, takes transient audio focus and, when allowed, rings for RING_MS before speak
 * creates a TextToSpeech engine. Engine and timer callbacks end in complete or failed, and both go
 * through complete. complete calls release, reports agent events to EventDelivery, then begins the
 * next queued item or stops the service. The ACTIVE preference and the remoteActive flag are the
 * state this service exposes while an item plays.
 */
package bz.mochilab.mochibot;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.speech.tts.Voice;

import java.util.ArrayDeque;

/**
 * Foreground service that rings and then speaks one reminder at a time (local alarms and agent
 * events). Requests arriving while one plays wait in a queue. Everything runs on the main thread;
 * engine callbacks are posted back and checked against the session counter.
 */
public class SpeechService extends Service {
    /**
     * Also the request code of both PendingIntents built in foreground.
     */
    static final int NOTIFICATION = 9100;
    /**
     * RING_MS is how long the tone plays before speech; LIMIT_MS caps one item, after which
     * begin's timer ends it as unhandled.
     */
    static final long RING_MS = 5_000L, LIMIT_MS = 3L * 60_000L;
    // The stored activity mark: EventDelivery.drain waits while it lies in the future.
    static final String ACTIVE = "speechActiveUntil";
    /** True while an agent event (id 9000 with an eventId) is being announced. */
    static volatile boolean remoteActive;

    /**
     * One request; a null eventId or scope becomes "", so event() and report need no null checks.
     */
    static final class Item {
        final String text, eventId, scope; final int id;
        Item(String text, int id, String eventId, String scope) {
            this.text = text; this.id = id; this.eventId = eventId == null ? "" : eventId; this.scope = scope == null ? "" : scope;
        }
        /**
         * An id of 9000 without an eventId counts as a local alarm, so its outcome is never
         * reported.
         */
        boolean event() { return id == 9000 && !eventId.isEmpty(); }
    }

    /**
     * Timers and engine callbacks are all posted here, so the fields below are only touched from
     * the main thread.
     */
    final Handler handler = new Handler(Looper.getMainLooper());
    final ArrayDeque<Item> queue = new ArrayDeque<>();
    Item current;
    MediaPlayer player;
    TextToSpeech engine;
    AudioFocusRequest focus;
    String utterance = "";
    /**
     * session is raised by begin and by release; each timer or callback keeps its value as ticket
     * and does nothing once they differ. lastStart is the newest startId, given to stopSelfResult.
     */
    int session, lastStart;

    /** A speech is under way. An expired mark (a crashed or killed service) is cleared here. */
    public static boolean busy(Context c) {
        // 0 means no mark; a deadline still ahead means busy.
        long until = Store.prefs(c).getLong(ACTIVE, 0L);
        if (until == 0L) return false;
        if (until > System.currentTimeMillis()) return true;
        ReminderDiagnostics.note(c, I18n.t("清理超时的播报活动标记"));
        Store.prefs(c).edit().remove(ACTIVE).apply();
        return false;
    }

    @Override public IBinder onBind(Intent i) { return null; }

    @Override public int onStartCommand(Intent i, int flags, int startId) {
        lastStart = startId;
        String action = i == null ? null : i.getAction();
        // Stopping counts as handled, so an agent event is finished rather than retried; with
        // nothing playing the service just shuts down.
        if ("stop".equals(action)) { if (current != null) complete(current, AppUpdates.text("用户已停止播报", "Stopped by user"), true); else idle(); return START_NOT_STICKY; }
        if ("snooze".equals(action)) { snooze(); return START_NOT_STICKY; }
        // A null intent or one without text plays nothing and stops the service only when no item
        // is playing.
        if (i == null || i.getStringExtra("text") == null) { if (current == null) idle(); return START_NOT_STICKY; }
        Item item = new Item(i.getStringExtra("text"), i.getIntExtra("id", 0), i.getStringExtra("eventId"), i.getStringExtra("eventScope"));
        // Every startForegroundService call must be answered with startForeground, also when
        // the item only joins the queue; begin() does it first thing.
        if (current == null) begin(item);
        else {
            // Refreshes the notification for the playing item; a failure is only logged so the new
            // item is still queued.
            try { foreground(current); } catch (RuntimeException e) { ReminderDiagnostics.note(this, I18n.t("播报服务异常 ") + e.getClass().getSimpleName()); }
            queue.add(item);
        }
        // The intent is handled at this point, so the wake lock held since the alarm broadcast can
        // go.
        ReminderHandoff.release();
        return START_NOT_STICKY;
    }

    void foreground(Item item) {
        Alarms.channels(this);
        // FLAG_UPDATE_CURRENT puts the current item's text into the existing full-screen
        // PendingIntent.
        PendingIntent full = PendingIntent.getActivity(this, NOTIFICATION, new Intent(this, AlarmActivity.class).putExtra("text", item.text)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        PendingIntent stop = PendingIntent.getService(this, NOTIFICATION, new Intent(this, SpeechService.class).setAction("stop"), PendingIntent.FLAG_IMMUTABLE);
        Notification n = new Notification.Builder(this, Alarms.CHANNEL).setSmallIcon(R.drawable.ic_bot).setContentTitle(I18n.t("MochiBot · 提醒"))
                .setContentText(item.text).setStyle(new Notification.BigTextStyle().bigText(item.text)).setContentIntent(full).setFullScreenIntent(full, true)
                .addAction(new Notification.Action.Builder(null, I18n.t("停止"), stop).build()).setCategory(Notification.CATEGORY_ALARM).setOngoing(true).build();
        // API 29+ passes the media-playback service type; older releases use the two-argument
        // form.
        if (Build.VERSION.SDK_INT >= 29) startForeground(NOTIFICATION, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK); else startForeground(NOTIFICATION, n);
    }

    void begin(Item item) {
        // The ticket is taken before anything here can call release, so this item's delayed tasks
        // die once session moves on.
        current = item; int ticket = ++session;
        remoteActive = item.event();
        // For example, a start at time t leaves the mark at t + 210000 ms (180000 limit plus
        // 30000), later than this item's own LIMIT_MS timer.
        Store.prefs(this).edit().putLong(ACTIVE, System.currentTimeMillis() + LIMIT_MS + 30_000L).apply();
        try {
            foreground(item);
            ReminderDiagnostics.note(this, I18n.t("播报服务已启动 #") + item.id + " " + ReminderDiagnostics.environment(this));
            // Checks both ticket and item; ending with handled false marks an agent event as
            // failed.
            handler.postDelayed(() -> { if (ticket == session && current == item) { ReminderDiagnostics.note(this, I18n.t("播报服务到期结束")); complete(item, I18n.t("播报服务到期结束"), false); } }, LIMIT_MS);
            AudioManager audio = getSystemService(AudioManager.class);
            focus = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT).setAudioAttributes(attributes(AudioAttributes.CONTENT_TYPE_SONIFICATION)).build();
            ReminderDiagnostics.note(this, I18n.t("音频焦点=") + audio.requestAudioFocus(focus) + I18n.t(" 闹钟音量=") + audio.getStreamVolume(AudioManager.STREAM_ALARM));
            boolean ringing = Store.prefs(this).getBoolean("ring", true);
            if (!ringing) ReminderDiagnostics.note(this, I18n.t("响铃开关关闭"));
            // Speech is delayed only when the tone actually started; otherwise it begins at once.
            if (ringing && ring()) handler.postDelayed(() -> { if (ticket == session) speak(item, ticket); }, RING_MS);
            else speak(item, ticket);
        } catch (RuntimeException e) {
            ReminderDiagnostics.note(this, I18n.t("播报服务异常 ") + e.getClass().getSimpleName());
            // Any setup failure ends the item as unhandled, so the queue still moves on.
            complete(item, I18n.t("播报服务异常 ") + e.getClass().getSimpleName(), false);
        }
    }

    /**
     * The tone, the focus request and speech all use alarm usage.
     */
    static AudioAttributes attributes(int content) {
        return new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ALARM).setContentType(content).build();
    }

    /** Starts the looping alarm tone; false when there is nothing to wait for. */
    boolean ring() {
        Uri tone = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
        if (tone == null) { ReminderDiagnostics.note(this, I18n.t("系统未提供闹钟铃声")); return false; }
        // player is assigned only after start succeeds, so stopRing never sees a half-prepared
        // player.
        MediaPlayer next = new MediaPlayer();
        try {
            next.setAudioAttributes(attributes(AudioAttributes.CONTENT_TYPE_SONIFICATION));
            next.setDataSource(this, tone); next.setLooping(true); next.prepare(); next.start();
            player = next;
            ReminderDiagnostics.note(this, I18n.t("响铃已请求 playing=") + next.isPlaying());
            return true;
        } catch (Exception e) {
            // A broken tone must not cost the spoken reminder.
            next.release();
            ReminderDiagnostics.note(this, I18n.t("播报服务异常 ") + e.getClass().getSimpleName());
            return false;
        }
    }

    void stopRing() {
        MediaPlayer old = player; player = null;
        // release runs in finally, so the player is freed even when stop throws.
        if (old != null) try { old.stop(); } catch (RuntimeException ignored) {} finally { old.release(); }
    }

    void speak(Item item, int ticket) {
        stopRing();
        // With speech off the item still completes as handled, so an agent event counts as
        // delivered.
        if (!Store.prefs(this).getBoolean("speak", true)) { ReminderDiagnostics.note(this, I18n.t("语音开关关闭")); complete(item, I18n.t("语音开关关闭"), true); return; }
        String text = AiDisclosure.spoken(item.text, !item.event());
        try {
            // The ticket and null-engine checks drop an init callback that arrives after release.
            engine = new TextToSpeech(this, status -> handler.post(() -> {
                if (ticket != session || engine == null) return;
                ReminderDiagnostics.note(this, I18n.t("中文引擎初始化=") + status);
                if (status != TextToSpeech.SUCCESS) { failed(item); return; }
                started(item, ticket, text);
            }));
        } catch (RuntimeException e) {
            ReminderDiagnostics.note(this, I18n.t("语音初始化异常 ") + e.getClass().getSimpleName()); failed(item);
        }
    }

    void started(Item item, int ticket, String text) {
        try {
            // Only LANG_MISSING_DATA and LANG_NOT_SUPPORTED fail the item; any other result goes
            // on to speak.
            int language = engine.setLanguage(I18n.speechLocale(text));
            boolean local = false;
            try { Voice voice = engine.getVoice(); local = voice != null && !voice.isNetworkConnectionRequired(); } catch (RuntimeException ignored) {}
            ReminderDiagnostics.note(this, I18n.t("中文语言=") + language + I18n.t(" 本地语音=") + local);
            if (language == TextToSpeech.LANG_MISSING_DATA || language == TextToSpeech.LANG_NOT_SUPPORTED) {
                ReminderDiagnostics.note(this, I18n.t("语音语言不可用，请在系统中安装对应语音。")); failed(item); return;
            }
            engine.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                @Override public void onStart(String id) { handler.post(() -> { if (ticket == session && id.equals(utterance)) ReminderDiagnostics.note(SpeechService.this, I18n.t("中文语音开始播放")); }); }
                @Override public void onDone(String id) {
                    handler.post(() -> {
                        if (ticket != session || !id.equals(utterance)) return;
                        ReminderDiagnostics.note(SpeechService.this, I18n.t("中文语音播放完成")); complete(item, I18n.t("中文语音播放完成"), true);
                    });
                }
                // The one-argument form forwards to the two-argument one, so both share the ticket
                // and utterance checks.
                @Override public void onError(String id) { onError(id, TextToSpeech.ERROR); }
                @Override public void onError(String id, int code) {
                    handler.post(() -> {
                        if (ticket != session || !id.equals(utterance)) return;
                        ReminderDiagnostics.note(SpeechService.this, I18n.t("中文语音错误=") + code); failed(item);
                    });
                }
            });
            Bundle params = new Bundle(); params.putInt(TextToSpeech.Engine.KEY_PARAM_STREAM, AudioManager.STREAM_ALARM);
            // Text at or over the engine limit is cut to limit minus one characters; with a limit
            // of 4000, a 5000-character reminder is spoken as its first 3999.
            String spoken = text.length() < TextToSpeech.getMaxSpeechInputLength() ? text : text.substring(0, TextToSpeech.getMaxSpeechInputLength() - 1);
            // The id is set before speak(): an engine may report start and done from inside it.
            utterance = "reminder-" + ticket;
            int code = engine.speak(spoken, TextToSpeech.QUEUE_FLUSH, params, utterance);
            // If a callback inside speak already completed the item, session has moved on and the
            // return code is ignored.
            if (ticket == session) ReminderDiagnostics.note(this, I18n.t("中文播报已提交 code=") + code);
            if (code == TextToSpeech.ERROR && ticket == session) failed(item);
        } catch (RuntimeException e) {
            ReminderDiagnostics.note(this, I18n.t("语音初始化异常 ") + e.getClass().getSimpleName()); failed(item);
        }
    }

    void failed(Item item) {
        // A late error for an item that already ended cannot end the next one.
        if (current != item) return;
        ReminderDiagnostics.note(this, I18n.t("中文语音播放失败"));
        complete(item, I18n.t("中文语音播放失败"), false);
    }

    void snooze() {
        Item item = current;
        if (item == null) { idle(); return; }
        String outcome = I18n.t("用户选择推迟10分钟");
        // A failed snooze still completes as handled, with the failure as the outcome.
        try { Alarms.snooze(this, item.id, item.text); ReminderDiagnostics.note(this, outcome); }
        catch (Exception e) { outcome = I18n.t("推迟提醒失败 ") + e.getClass().getSimpleName(); ReminderDiagnostics.note(this, outcome + " " + e.getMessage()); }
        complete(item, outcome, true);
    }

    /** Ends the current item, reports an agent event, then plays the next one or stops. */
    void complete(Item item, String outcome, boolean handled) {
        // Guards against double completion, such as the LIMIT_MS timer and onDone both arriving.
        if (current != item) return;
        // release raises session first, so every pending callback of the ended item is dropped.
        release();
        current = null; remoteActive = false;
        Item next = queue.poll();
        // The mark is removed only when the queue is empty; begin rewrites it for the next item.
        if (next == null) Store.prefs(this).edit().remove(ACTIVE).apply();
        // The ended event is reported before the next item begins.
        report(item, outcome, handled);
        if (next != null) { begin(next); return; }
        idle();
    }

    void report(Item item, String outcome, boolean handled) {
        if (!item.event()) return;
        // kick follows either outcome.
        if (handled) EventDelivery.finish(this, item.scope, item.eventId, outcome); else EventDelivery.failed(this, item.scope, item.eventId);
        EventDelivery.kick(this);
    }

    /** Stops ringing and speech of the current session; later callbacks of it are ignored. */
    void release() {
        // Raising the counter invalidates every ticket held by posted tasks and engine callbacks.
        session++;
        stopRing();
        TextToSpeech old = engine; engine = null; utterance = "";
        if (old != null) try { old.stop(); old.shutdown(); } catch (RuntimeException ignored) {}
        AudioFocusRequest request = focus; focus = null;
        if (request != null) try { getSystemService(AudioManager.class).abandonAudioFocusRequest(request); } catch (RuntimeException ignored) {}
    }

    void idle() {
        stopForeground(STOP_FOREGROUND_REMOVE);
        // Passing lastStart leaves the service running if a newer start arrived in the meantime.
        stopSelfResult(lastStart);
    }

    /** Also reached through stopService (connection blocked or changed): unfinished events are retried later. */
    @Override public void onDestroy() {
        release();
        // The playing item and every queued agent event are marked failed; kick runs once if any
        // were.
        Item item = current; current = null; remoteActive = false;
        Store.prefs(this).edit().remove(ACTIVE).apply();
        boolean event = false;
        if (item != null && item.event()) { EventDelivery.failed(this, item.scope, item.eventId); event = true; }
        for (Item rest : queue) if (rest.event()) { EventDelivery.failed(this, rest.scope, rest.eventId); event = true; }
        queue.clear();
        if (event) EventDelivery.kick(this);
        // Drops pending LIMIT_MS and ring timers and any posted callbacks.
        handler.removeCallbacksAndMessages(null);
        ReminderDiagnostics.note(this, I18n.t("播报服务已停止"));
        super.onDestroy();
    }
}
