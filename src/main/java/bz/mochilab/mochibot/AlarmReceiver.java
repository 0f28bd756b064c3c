package bz.mochilab.mochibot;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Receives the exact system wake-up, then hands audio work to the foreground speech service. */
public class AlarmReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context c, Intent i) {
        // A missing id extra falls back to 1.
        int id = i.getIntExtra("id", 1);
        String text = Alarms.fire(c, id, i.getLongExtra("expectedAt", 0));
        // Alarms.fire returns null for stale, early, disabled or deleted alarms. In that case
        // nothing is announced.
        if (text == null) return;
        // Bridge the short delivery window until SpeechService becomes usable.
        ReminderHandoff.acquire(c);
        ReminderDiagnostics.note(c, I18n.t("闹钟广播已触发 #") + id + " " + ReminderDiagnostics.environment(c));
        try { Alarms.speak(c, text, id); }
        catch (Exception e) {
            ReminderDiagnostics.note(c, I18n.t("闹钟播报启动失败 ") + e.getClass().getSimpleName());
            Alarms.channels(c);
            c.getSystemService(NotificationManager.class).notify(id, new Notification.Builder(c, Alarms.CHANNEL).setSmallIcon(R.drawable.ic_bot)
                    .setContentTitle(I18n.t("MochiBot提醒 · 声音启动失败")).setContentText(text).build());
        }
    }
}
