/*
 * Runs at process start to set up translations and recover saved workspaces. If recovery throws,
 * it synchronously commits preference flags that pause the connection, turn off monitoring and
 * push, and mark a workspace switch with a recovery error.
 */
package bz.mochilab.mochibot;

import android.app.Application;

public final class MochiApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        I18n.init(this);
        try {
            SavedWorkspaces.recover(this);
        } catch (Exception ignored) {
            Store.prefs(this).edit()
                    .putBoolean("connectionPaused", true)
                    .putBoolean("monitorEnabled", false)
                    .putBoolean("pushEnabled", false)
                    .putBoolean("workspace.switching", true)
                    .putBoolean("workspace.recoveryError", true)
                    .commit();
        }
    }
}
