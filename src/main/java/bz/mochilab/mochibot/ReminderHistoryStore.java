/*
 * Opens a fresh ReminderHistory from the reminder-history directory for every call and checks that
 * the caller's scope, and for edits the agent, still match the current connection. The
 * synchronized static methods serialize all history reads and writes in the process, which matters
 * because each call rebuilds the history from disk. read and setDeleted throw on a mismatch, while
 * record quietly skips.
 */
package bz.mochilab.mochibot;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Set;

final class ReminderHistoryStore {
    private static ReminderHistory open(Context context, String scope) throws Exception {
        return new ReminderHistory(scope, new ReminderHistory.FilePersistence(
                new File(context.getFilesDir(), "reminder-history"), scope));
    }

    static synchronized ReminderHistory read(Context context, String scope) throws Exception {
        String currentScope = EventDelivery.scope(context);
        if (!scope.equals(currentScope)) {
            throw new IOException("History connection changed");
        }
        return open(context, scope);
    }

    static synchronized void record(Context context, String scope,
                                    List<ReminderHistory.Entry> entries) throws Exception {
        String currentScope = EventDelivery.scope(context);
        if (!scope.equals(currentScope)) {
            // A scope that changed while reminders were being delivered drops the batch instead of
            // writing it into another connection's history.
            return;
        }
        open(context, scope).record(entries);
    }

    static synchronized void setDeleted(Context context, String scope, String agent,
                                        Set<String> ids, boolean deleted) throws Exception {
        SharedPreferences preferences = Store.prefs(context);
        // The agent stored in preferences defaults to "main"; edits made for any other agent are
        // refused.
        if (!agent.equals(preferences.getString("agent", "main"))) {
            throw new IOException("History assistant changed");
        }
        read(context, scope).setDeleted(scope, agent, ids, deleted);
    }
}
