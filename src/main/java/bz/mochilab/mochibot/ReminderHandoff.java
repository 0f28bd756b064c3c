package bz.mochilab.mochibot;

import android.content.Context;
import android.os.PowerManager;

/**
 * Keeps the CPU awake between an alarm broadcast and SpeechService going foreground. One lock at a
 * time: a new acquire replaces the previous one, and the timeout frees it if nobody releases it.
 */
public final class ReminderHandoff {
    static final long TIMEOUT_MS = 60_000L;
    private static PowerManager.WakeLock lock;

    private ReminderHandoff() {}

    public static synchronized void acquire(Context c) {
        release();
        try {
            PowerManager power = c.getApplicationContext().getSystemService(PowerManager.class);
            PowerManager.WakeLock next = power.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MochiBot:reminderHandoff");
            next.setReferenceCounted(false);
            next.acquire(TIMEOUT_MS);
            lock = next;
        } catch (RuntimeException ignored) {}
    }

    public static synchronized void release() {
        PowerManager.WakeLock current = lock;
        lock = null;
        try {
            if (current != null && current.isHeld()) current.release();
        } catch (RuntimeException ignored) {}
    }
}
