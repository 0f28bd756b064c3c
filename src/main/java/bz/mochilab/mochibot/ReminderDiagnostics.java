package bz.mochilab.mochibot;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.BatteryManager;
import android.os.PowerManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Bounded, timestamped log of the local reminder path (alarm → speech). Logs live in their own
 * preferences file, so they are shared by all workspaces and never enter a workspace snapshot.
 * Callers write no keys or reminder texts here.
 */
public final class ReminderDiagnostics {
    static final String FILE = "mochibot.diagnostics";
    static final String KEY = "reminderLog";
    static final int MAX_LINES = 150, MAX_LINE_CHARS = 400;

    private ReminderDiagnostics() {}

    public static void note(Context c, String text) { append(c, KEY, text); }

    /** The log text, oldest line first; "" when nothing was noted. */
    public static String log(Context c) { return read(c, KEY); }

    /** One line: screen on, device idle, power save, external power. */
    public static String environment(Context c) {
        boolean screen = false, idle = false, saver = false, plugged = false;
        try {
            PowerManager power = c.getSystemService(PowerManager.class);
            screen = power.isInteractive();
            idle = power.isDeviceIdleMode();
            saver = power.isPowerSaveMode();
        } catch (RuntimeException ignored) {}
        try {
            // The sticky battery broadcast is read without registering a receiver.
            Intent battery = c.getApplicationContext().registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            plugged = battery != null && battery.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0;
        } catch (RuntimeException ignored) {}
        return I18n.t("亮屏=") + screen + I18n.t(" 休眠=") + idle + I18n.t(" 节电=") + saver + I18n.t(" 供电=") + plugged;
    }

    static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }

    /** Never throws: a diagnostics failure must not break the path being diagnosed. */
    static synchronized void append(Context c, String key, String text) {
        try {
            String line = new SimpleDateFormat("MM-dd HH:mm:ss", Locale.ROOT).format(new Date()) + " "
                    + String.valueOf(text).replace('\n', ' ').replace('\r', ' ');
            if (line.length() > MAX_LINE_CHARS) line = line.substring(0, MAX_LINE_CHARS) + "…";
            String old = prefs(c).getString(key, "");
            String[] lines = old.isEmpty() ? new String[0] : old.split("\n");
            StringBuilder out = new StringBuilder();
            // Keeps the newest MAX_LINES - 1 old lines plus the new one.
            for (int i = Math.max(0, lines.length - (MAX_LINES - 1)); i < lines.length; i++) out.append(lines[i]).append('\n');
            prefs(c).edit().putString(key, out.append(line).toString()).apply();
        } catch (RuntimeException ignored) {}
    }

    static synchronized String read(Context c, String key) {
        try {
            return prefs(c).getString(key, "");
        } catch (RuntimeException ignored) {
            return "";
        }
    }
}
