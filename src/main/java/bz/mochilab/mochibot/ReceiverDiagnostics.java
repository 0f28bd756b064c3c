package bz.mochilab.mochibot;

import android.content.Context;

/** Bounded, timestamped log of background reception (long poll, push, catch-up, inbox). */
public final class ReceiverDiagnostics {
    static final String KEY = "receiverLog";

    private ReceiverDiagnostics() {}

    public static void note(Context c, String text) { ReminderDiagnostics.append(c, KEY, text); }

    /** The log text, oldest line first; "" when nothing was noted. */
    public static String log(Context c) { return ReminderDiagnostics.read(c, KEY); }

    public static String environment(Context c) { return ReminderDiagnostics.environment(c); }
}
