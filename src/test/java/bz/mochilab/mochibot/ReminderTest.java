/*
 * Tests local reminders end to end under Robolectric, from the "提醒" page to the spoken reminder.
 * The setup grants exact alarms, makes every tone playable, clears the remembered fired series,
 * starts the app and opens the page. add drives the editor dialog, and fire moves a stored alarm's
 * time and hands its scheduled intent straight to AlarmReceiver. alarmScreen builds AlarmActivity
 * from the service notification's full-screen intent. Each test checks the stored "alarms" array,
 * the next system alarm clock, the SpeechService start request and what the service then plays,
 * speaks and stops.
 */
package bz.mochilab.mochibot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/** Local reminders: the "提醒" page, its editor, the system alarm, SpeechService and AlarmActivity. */
public class ReminderTest extends AppTest {
    /**
     * Runs before every test, so each one begins on the reminder page with exact alarms granted;
     * the editor test revokes the grant itself, after this setup has run.
     */
    @Before public void phone() {
        // Without this grant, "＋ 新建定时提醒" opens no editor and the app sends the user to the
        // exact-alarm settings screen instead, as editorRefusesEmptyTextAndNeedsExactAlarms
        // checks.
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        // Every tone plays (Robolectric knows no media otherwise).
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60_000, 0));
        // Alarm ids restart at 101 in each test, while this memory of fired series lives in the process.
        Alarms.RECENT_SERIES.clear();
        start(true);
        // The tab is tapped only after start, so screen() already holds the running activity's
        // views.
        tap(screen(), "提醒");
    }

    /** Robolectric keeps one alarm list per context, so the one that scheduled is named. */
    static ShadowAlarmManager alarms(Context c) { return shadowOf(c.getSystemService(AlarmManager.class)); }

    /** Opens "＋ 新建定时提醒", fills the text and repeat mode and saves; returns the editor. */
    AlertDialog add(String text, int mode, Runnable more) {
        tap(screen(), "＋ 新建定时提醒");
        AlertDialog editor = (AlertDialog) dialog();
        // Every EditText gets the text and every Spinner gets the mode, so the editor is expected
        // to hold one of each; mode 1 is saved with repeat "daily", as the daily test asserts.
        for (View view : views(content(editor))) {
            if (view instanceof EditText) ((EditText) view).setText(text);
            if (view instanceof Spinner) ((Spinner) view).setSelection(mode);
        }
        // The extra step runs while the editor is still open and before saving, so it can open
        // nested dialogs such as the time picker.
        if (more != null) more.run();
        // The positive button is clicked directly so the editor's own listener decides whether to
        // close; the empty-text test depends on the dialog staying open.
        editor.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets posted work such as scheduling and the list refresh finish before callers read the
        // store or the screen.
        idle();
        return editor;
    }

    /**
     * Delivers alarm id's broadcast as the system does when it is due at the given time. The app
     * reads the real clock, which a test cannot move, so the stored time is moved to that moment
     * and the scheduled PendingIntent's intent carries it as its expected time.
     */
    void fire(int id, long at) throws Exception {
        // The stored time is changed first, because the receiver works from the stored alarm; the
        // whole array is read, edited and written back as one value.
        JSONArray stored = Store.array(app, "alarms");
        Alarms.find(stored, id).put("at", at);
        Store.array(app, "alarms", stored);
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms(app).getScheduledAlarms()) {
            Intent sent = shadowOf(alarm.operation).getSavedIntent();
            // Only the scheduled alarm whose saved intent carries this id is delivered; the rest
            // are skipped.
            if (sent.getIntExtra("id", 0) != id) continue;
            // The saved intent is copied before expectedAt is added, so the scheduled
            // PendingIntent keeps its own intent; the receiver gets the application context, as
            // for a real broadcast.
            new AlarmReceiver().onReceive(app.getApplicationContext(), new Intent(sent).putExtra("expectedAt", at));
            idle();
            return;
        }
        // Reached only when no scheduled alarm carried the id, for example after a one-time
        // reminder was already removed.
        fail("no system alarm for #" + id);
    }

    /** The full-screen AlarmActivity of the service's notification. */
    AlarmActivity alarmScreen(SpeechService speech) {
        // Follows the last foreground notification's fullScreenIntent to the intent it would
        // launch.
        Intent full = shadowOf(shadowOf(speech).getLastForegroundNotification().fullScreenIntent).getSavedIntent();
        // Checking the target first makes a wrong target fail here with a clear message instead of
        // as a broken launch.
        assertEquals(AlarmActivity.class.getName(), full.getComponent().getClassName());
        // setup() takes the activity through create, start and resume, so its window and views
        // exist for tapping.
        return Robolectric.buildActivity(AlarmActivity.class, full).setup().get();
    }

    @Test public void reminderAddedOnThePageFiresRingsAndIsSpoken() throws Exception {
        // A successful save closes the editor, which add returns.
        assertFalse(add("吃药", 0, null).isShowing());
        JSONObject alarm = Store.array(app, "alarms").getJSONObject(0);
        assertEquals("吃药", alarm.getString("text"));
        // The stored time and the system alarm clock's trigger time must be the same moment.
        assertEquals(alarm.getLong("at"), alarms(app).peekNextScheduledAlarm().getAlarmClockInfo().getTriggerTime());
        assertTrue(text(screen()).contains("吃药"));

        // One second in the past makes the reminder due now.
        fire(alarm.getInt("id"), System.currentTimeMillis() - 1000);
        Intent request = started(SpeechService.class);
        assertEquals("吃药", request.getStringExtra("text"));
        // A one-time reminder (mode 0) is gone from the store once it has fired.
        assertEquals(0, Store.array(app, "alarms").length());
        SpeechService speech = run(SpeechService.class, request).get();
        // The tone plays before anything is spoken.
        assertTrue("the alarm tone rings first", speech.player.isPlaying());
        assertTrue(text(alarmScreen(speech).getWindow().getDecorView()).contains("吃药"));
        assertEquals("吃药", say(speech));
        // After speaking, the player has been released, the service has stopped itself and no
        // longer reports busy.
        assertNull(speech.player);
        assertTrue(shadowOf(speech).isStoppedBySelf());
        assertFalse(SpeechService.busy(app));
    }

    @Test public void alarmScreenStopsOneReminderAndSnoozesTheNext() throws Exception {
        // Alarm ids start at 101 in every test, so these two reminders are 101 and 102.
        add("喝水", 0, null);
        add("吃药", 0, null);
        fire(101, System.currentTimeMillis() - 1000);
        fire(102, System.currentTimeMillis() - 1000);
        ServiceController<SpeechService> service = run(SpeechService.class, started(SpeechService.class));
        // The second fire's request reaches the same running service as start id 2, while the
        // first reminder stays current, so the later one waits in the queue.
        service.withIntent(started(SpeechService.class)).startCommand(0, 2);
        SpeechService speech = service.get();
        assertEquals("喝水", speech.current.text);

        AlarmActivity screen = alarmScreen(speech);
        tap(screen.getWindow().getDecorView(), "已知道 · 停止");
        // Stopping closes the alarm screen; the queued reminder only becomes current with the next
        // start command.
        assertTrue(screen.isFinishing());
        service.withIntent(started(SpeechService.class)).startCommand(0, 3);
        assertEquals("the queued reminder rings next", "吃药", speech.current.text);

        tap(alarmScreen(speech).getWindow().getDecorView(), "推迟10分钟再提醒");
        // The snooze button sends a start request with action "snooze" instead of acting in the
        // activity.
        Intent snooze = started(SpeechService.class);
        assertEquals("snooze", snooze.getAction());
        service.withIntent(snooze).startCommand(0, 4);
        JSONArray stored = Store.array(app, "alarms");
        assertEquals(1, stored.length());
        assertEquals("吃药", stored.getJSONObject(0).getString("text"));
        // The snoozed reminder is stored again ten minutes from now, within five seconds: 10 *
        // 60_000 is 600,000 ms.
        assertEquals(System.currentTimeMillis() + 10 * 60_000, stored.getJSONObject(0).getLong("at"), 5_000);
        // The service scheduled the alarm through its own context, and Robolectric keeps one list
        // per context, hence alarms(speech).
        assertEquals(stored.getJSONObject(0).getLong("at"), alarms(speech).peekNextScheduledAlarm().getAlarmClockInfo().getTriggerTime());
        assertNull(speech.current);
        // Snoozing speaks nothing, so no speech engine was ever created.
        assertNull("nothing was spoken", speech.engine);
        // The service stops with the newest start id, 4, so it stops only when no later start has
        // arrived.
        assertEquals(4, shadowOf(speech).getStopSelfResultId());
    }

    @Test public void dailyReminderMovesToItsNextDayAfterFiring() throws Exception {
        Calendar now = Calendar.getInstance();
        // Picking the current hour and minute puts today's time at or before now, so the next
        // daily time is tomorrow; at 09:15:40, picking 09:15 gives tomorrow 09:15:00, about 23 h
        // 59 m ahead.
        add("晨练", 1, () -> {
            tap(content(dialog()), "选择时间");
            TimePickerDialog picker = (TimePickerDialog) dialog();
            picker.updateTime(now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE));
            click(picker, DialogInterface.BUTTON_POSITIVE);
        });
        JSONObject alarm = Store.array(app, "alarms").getJSONObject(0);
        long tomorrow = alarm.getLong("at");
        assertEquals("daily", alarm.getString("repeat"));
        // More than 23 hours ahead proves the time moved to the next day and was not kept for
        // today.
        assertTrue(tomorrow > System.currentTimeMillis() + 23 * 3600_000L);

        // Firing at tomorrow minus 24 hours delivers today's occurrence of the series.
        fire(alarm.getInt("id"), tomorrow - 24 * 3600_000L);
        assertEquals("晨练", started(SpeechService.class).getStringExtra("text"));
        alarm = Store.array(app, "alarms").getJSONObject(0);
        // After firing, the daily reminder stays in the store and keeps tomorrow's time instead of
        // being removed.
        assertEquals(tomorrow, alarm.getLong("at"));
        // The receiver ran on the application context, so that context's alarm list holds the
        // rescheduled alarm.
        assertEquals(tomorrow, alarms(app.getApplicationContext()).peekNextScheduledAlarm().getAlarmClockInfo().getTriggerTime());
    }

    @Test public void editorRefusesEmptyTextAndNeedsExactAlarms() {
        // Text made only of spaces counts as empty: the editor stays open, shows the message and
        // stores nothing.
        AlertDialog editor = add("  ", 0, null);
        assertTrue(editor.isShowing());
        assertTrue(text(content(editor)).contains("未完成：请填写提醒内容"));
        assertEquals(0, Store.array(app, "alarms").length());
        editor.dismiss();

        // Revoking exact alarms after setup lets this test check the path with no permission.
        ShadowAlarmManager.setCanScheduleExactAlarms(false);
        Dialog before = dialog();
        assertFalse(app.ensureAlarmPermission());
        tap(screen(), "＋ 新建定时提醒");
        // Comparing with the dialog shown before the tap proves that no new editor opened.
        assertTrue("no editor without exact alarms", dialog() == before);
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, settings.getAction());
    }

    @Test public void switchesTestReminderAndDiagnosticsCopy() throws Exception {
        tap(screen(), "播报前响铃");
        tap(screen(), "中文语音播报");
        // Both switches default to on, so one tap on each turns them off.
        assertFalse(Store.prefs(app).getBoolean("ring", true) || Store.prefs(app).getBoolean("speak", true));
        tap(screen(), "10秒后测试本机提醒");
        assertEquals("已安排，请锁屏等待10秒", ShadowToast.getTextOfLatestToast());
        JSONObject alarm = Store.array(app, "alarms").getJSONObject(0);
        // The test reminder is stored ten seconds ahead, within two seconds.
        assertEquals(System.currentTimeMillis() + 10_000, alarm.getLong("at"), 2_000);

        fire(alarm.getInt("id"), System.currentTimeMillis() - 1000);
        SpeechService speech = run(SpeechService.class, started(SpeechService.class)).get();
        // With both switches off, the service plays no tone and speaks nothing, yet still stops
        // itself.
        assertNull("ring off: no tone", speech.player);
        assertNull("speak off: nothing spoken", speech.engine);
        assertTrue(shadowOf(speech).isStoppedBySelf());

        tap(screen(), "查看提醒诊断记录");
        AlertDialog log = (AlertDialog) dialog();
        // The diagnostics log records that speech was switched off.
        assertTrue(text(content(log)).contains("语音开关关闭"));
        // The positive button copies the log to the clipboard, and the copy holds both switch-off
        // entries.
        click(log, DialogInterface.BUTTON_POSITIVE);
        String copied = app.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString();
        assertTrue(copied.contains("响铃开关关闭") && copied.contains("语音开关关闭"));
    }
}
