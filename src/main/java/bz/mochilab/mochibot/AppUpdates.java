/*
 * Checks a fixed HTTPS metadata endpoint for a newer version code and downloads the named APK
 * asset into the app's files directory, where DownloadTransfer enforces its size and sha256. The
 * result is remembered as a JSON record in the shared prefs under KEY. show runs the check and
 * download on the activity's executor, then posts installPrompt to the main thread. installPrompt
 * and install read that record again through saved and verified, so the pref is the state handed
 * from step to step. install streams the file into a PackageInstaller session, hashing it again,
 * and listen keeps one receiver that turns the session status into the system confirmation screen
 * or a failure toast.
 */
package bz.mochilab.mochibot;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.os.Build;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

/**
 * Bilingual texts, the installed version, and the vendor update: metadata check, verified APK
 * download into app storage (global pref "verifiedUpdate"), and installation via PackageInstaller.
 */
public final class AppUpdates {
    /**
     * The metadata URL and every asset URL are built from this prefix and pass UpdatePolicy.origin
     * before any connection opens.
     */
    static final String ORIGIN = "https://vendor.example/MochiBot/";
    static final String METADATA = ORIGIN + "Update.ashx";
    /**
     * Pref key of the record {path, versionCode, versionName, sha256} that download writes and
     * saved reads back.
     */
    static final String KEY = "verifiedUpdate";
    /**
     * Guarded by the class lock: listen replaces it, and a receiver clears it only while it is
     * still the current one.
     */
    private static BroadcastReceiver statusReceiver;

    private AppUpdates() {}

    /**
     * Chooses between the two given texts by I18n.english() alone; unlike I18n.t, no lookup is
     * involved.
     */
    public static String text(String zh, String en) {
        return I18n.english() ? en : zh;
    }

    /**
     * API 28 added the long version code; older releases only have the int field, so both paths
     * give a comparable long.
     */
    public static long code(PackageInfo info) {
        return Build.VERSION.SDK_INT >= 28 ? info.getLongVersionCode() : info.versionCode;
    }

    /** The installed version name, "—" when it cannot be read. */
    public static String current(Context c) {
        try {
            String name = c.getPackageManager().getPackageInfo(c.getPackageName(), 0).versionName;
            return name == null || name.isEmpty() ? "—" : name;
        } catch (Exception ignored) {
            return "—";
        }
    }

    /**
     * Throws when the package lookup fails; verified turns that into null, and show turns it into
     * a failed-check toast.
     */
    static long installed(Context c) throws Exception {
        return code(c.getPackageManager().getPackageInfo(c.getPackageName(), 0));
    }

    /** Checks the vendor metadata on a.work; a newer version is downloaded, verified and offered. */
    public static void show(MainActivity a) {
        // toast posts through runOnUiThread, so this call and the later ones from the worker
        // thread all end up on the UI thread.
        a.toast(text("正在检查更新…", "Checking for updates…"));
        a.work.execute(() -> {
            try {
                JSONObject meta = metadata();
                long latest = meta.getLong("versionCode");
                // Equal or lower codes end the check: with latest 41 and installed 41, the user
                // sees "up to date" and the saved record is left alone.
                if (latest <= installed(a)) {
                    a.toast(text("已是最新版本", "Already up to date"));
                    return;
                }
                JSONObject saved = saved(a);
                // A verified copy of this very version is offered again instead of downloading it twice.
                if (saved == null || saved.optLong("versionCode") != latest || verified(a) == null) {
                    a.toast(text("发现新版本 ", "New version ") + meta.optString("versionName") + text("，正在下载…", " found. Downloading…"));
                    // Any failure here, including a size or hash mismatch, goes to the catch
                    // below, and no prompt is shown.
                    download(a, meta);
                }
                // Reached both after a fresh download and when the saved copy already matches;
                // alive skips the dialog if the activity was destroyed before the post runs.
                a.handler.post(() -> { if (a.alive) installPrompt(a); });
            } catch (Exception e) {
                // Exceptions without a message show their simple class name instead.
                a.toast(text("检查更新失败：", "Update check failed: ") + (e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage()));
            }
        });
    }

    /** {"versionCode","versionName","asset","sha256","size"}, checked with UpdatePolicy. */
    static JSONObject metadata() throws Exception {
        URL url = new URL(METADATA);
        // The origin check comes before openConnection, so a URL that UpdatePolicy rejects never
        // reaches the network.
        UpdatePolicy.origin(url);
        HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
        try {
            // Redirects are not followed, so the answer must come from the checked origin; a 3xx
            // response then fails the status test below.
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            connection.setRequestProperty("Accept", "application/json");
            int status = connection.getResponseCode();
            if (status != 200) throw new IOException("HTTP " + status);
            // The body is read through Api.read with a 64 KiB limit and parsed as UTF-8 JSON.
            JSONObject meta = new JSONObject(new String(Api.read(connection.getInputStream(), 64 * 1024), StandardCharsets.UTF_8));
            // getString and getLong throw when a field is missing, so an absent asset, sha256 or
            // size fails the check before UpdatePolicy sees it.
            UpdatePolicy.metadata(meta.getString("asset"), meta.getString("sha256"), meta.getLong("size"));
            // Codes below 1 are rejected, so together with the comparison in show only positive
            // version codes are ever offered.
            if (meta.getLong("versionCode") < 1) throw new IllegalArgumentException("Invalid update metadata");
            return meta;
        } finally {
            connection.disconnect();
        }
    }

    /** Downloads the asset from the same origin; DownloadTransfer enforces the size and sha256. */
    static File download(MainActivity a, JSONObject meta) throws Exception {
        long version = meta.getLong("versionCode"), size = meta.getLong("size");
        String sha256 = meta.getString("sha256");
        URL url = new URL(ORIGIN + meta.getString("asset"));
        // Checked again because the asset name comes from the server response and is appended to
        // the prefix.
        UpdatePolicy.origin(url);
        File dir = new File(a.getFilesDir(), "updates");
        if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("update-storage");
        // Bytes go to a .part file first, e.g. MochiBot-42.apk.part for version 42, so a
        // half-written download never has the final name.
        File target = new File(dir, "MochiBot-" + version + ".apk"), part = new File(dir, target.getName() + ".part");
        HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
        try {
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(15000);
            // The read timeout is longer than for metadata because this body is the whole APK.
            connection.setReadTimeout(60000);
            int status = connection.getResponseCode();
            if (status != 200) throw new IOException("HTTP " + status);
            try (InputStream in = connection.getInputStream(); FileOutputStream out = new FileOutputStream(part)) {
                // The declared size and sha256 are given to DownloadTransfer; the cancel check
                // reads the worker thread's interrupt flag, and progress reports are ignored.
                DownloadTransfer.copy(in, out, size, size, sha256, () -> Thread.currentThread().isInterrupted(), (copied, total) -> {});
                // Forces the bytes to storage before the rename and the pref commit, so a recorded
                // file is complete on disk.
                out.getFD().sync();
            }
        } catch (Exception e) {
            // Any failure, a hash mismatch included, removes the partial file and rethrows to
            // show's catch.
            part.delete();
            throw e;
        } finally {
            connection.disconnect();
        }
        // Only the newest verified file is kept.
        File[] old = dir.listFiles();
        // Runs only after a successful transfer: every other file in updates/, such as an earlier
        // APK or stale .part files, is deleted.
        if (old != null) for (File file : old) if (!file.equals(part)) file.delete();
        // If the rename fails no record is written; an older record then points at a deleted file,
        // and verified treats it as absent.
        if (!part.renameTo(target)) throw new IOException("update-storage");
        JSONObject record = new JSONObject().put("path", target.getAbsolutePath()).put("versionCode", version)
                .put("versionName", meta.optString("versionName")).put("sha256", sha256);
        // commit rather than apply, so a failed write is reported and installPrompt is never
        // offered an unsaved record.
        if (!Store.prefs(a).edit().putString(KEY, record.toString()).commit()) throw new IOException("update-save-failed");
        return target;
    }

    static JSONObject saved(Context c) {
        try {
            // A missing key gives "", which JSONObject cannot parse, so "no record" and
            // "unreadable record" both come back as null.
            return new JSONObject(Store.prefs(c).getString(KEY, ""));
        } catch (Exception ignored) {
            return null;
        }
    }

    /** The remembered file when it is newer than this app and still present, else null; download and install check its sha256. */
    static File verified(Context c) {
        try {
            JSONObject saved = saved(c);
            // A record that is not newer than the installed app, for example after the update was
            // installed, counts as absent.
            if (saved == null || saved.getLong("versionCode") <= installed(c)) return null;
            File file = new File(saved.getString("path"));
            // Only existence is checked here; the bytes are hashed again during install's copy.
            return file.isFile() ? file : null;
        } catch (Exception ignored) {
            return null;
        }
    }

    public static boolean pending(Context c) {
        return verified(c) != null;
    }

    /** Confirms, then hands the verified file to PackageInstaller; Android asks the user once more. */
    public static void installPrompt(MainActivity a) {
        JSONObject saved = saved(a);
        // Checks both the record and the file, so a stale or deleted download gives a toast
        // instead of a dialog.
        if (saved == null || verified(a) == null) {
            a.toast(text("没有已下载并校验的新版本", "No downloaded and verified update"));
            return;
        }
        new AlertDialog.Builder(a).setTitle(text("安装新版本？", "Install the new version?"))
                .setMessage(text("版本 ", "Version ") + saved.optString("versionName") + text(
                        " 已下载并通过校验。系统会请你确认安装；如有提示，请允许 MochiBot 安装应用。",
                        " was downloaded and verified. Android will ask you to confirm; if prompted, allow MochiBot to install apps."))
                .setNegativeButton(I18n.t("取消"), null)
                .setPositiveButton(text("安装", "Install"), (dialog, which) -> a.work.execute(() -> {
                    try {
                        // Runs on the executor because it copies the whole APK; its errors become
                        // a toast here.
                        install(a);
                    } catch (Exception e) {
                        a.toast(text("安装未完成：", "Installation did not finish: ") + (e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage()));
                    }
                })).show();
    }

    static void install(MainActivity a) throws Exception {
        JSONObject saved = saved(a);
        File file = verified(a);
        // Checked again because the record or the file may have changed between showing the dialog
        // and pressing Install.
        if (saved == null || file == null) throw new IOException(text("更新文件已失效，请重新检查更新", "The update file is no longer valid. Check for updates again."));
        Context app = a.getApplicationContext();
        PackageInstaller installer = app.getPackageManager().getPackageInstaller();
        // A full install for this app's own package, sized to the file being written.
        PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        params.setAppPackageName(app.getPackageName());
        params.setSize(file.length());
        int id = installer.createSession(params);
        try (PackageInstaller.Session session = installer.openSession(id)) {
            // The session stream is opened for exactly file.length() bytes, starting at offset 0.
            try (InputStream in = new FileInputStream(file); OutputStream out = session.openWrite("MochiBot.apk", 0, file.length())) {
                // Hashed again while writing, so only the verified bytes reach the installer.
                DownloadTransfer.copy(in, out, file.length(), file.length(), saved.getString("sha256"), () -> false, (copied, total) -> {});
                // Makes the written APK durable inside the session before commit.
                session.fsync(out);
            }
            String action = app.getPackageName() + ".UPDATE_INSTALL_STATUS";
            // The receiver is registered before commit, so the first status broadcast cannot
            // arrive while no one is listening.
            listen(a, action);
            // The session id serves as the request code, and setPackage keeps the broadcast inside
            // this app. On API 31+ the intent must be mutable so the installer can add the status
            // extras.
            PendingIntent status = PendingIntent.getBroadcast(app, id, new Intent(action).setPackage(app.getPackageName()),
                    PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= 31 ? PendingIntent.FLAG_MUTABLE : 0));
            session.commit(status.getIntentSender());
        } catch (Exception e) {
            // A failure once the session exists abandons it; errors from the abandon are ignored
            // and the original exception is rethrown.
            try { installer.abandonSession(id); } catch (RuntimeException ignored) {}
            throw e;
        }
    }

    /** One status receiver at a time; it opens the system confirmation and reports failures. */
    private static synchronized void listen(MainActivity a, String action) {
        Context app = a.getApplicationContext();
        // A receiver left from an earlier attempt is removed, so only one listens for the shared
        // action.
        if (statusReceiver != null) try { app.unregisterReceiver(statusReceiver); } catch (RuntimeException ignored) {}
        statusReceiver = new BroadcastReceiver() {
            @Override public void onReceive(Context c, Intent intent) {
                // An intent without a status counts as a failure.
                int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
                // The receiver stays registered after opening the confirmation, so it still gets
                // the final result once the user answers.
                if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
                    Intent confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT);
                    if (confirm == null) return;
                    try {
                        // A live activity starts the screen in its own task; otherwise the
                        // application context needs FLAG_ACTIVITY_NEW_TASK.
                        if (a.alive) a.startActivity(confirm);
                        else app.startActivity(confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    } catch (RuntimeException e) {
                        a.toast(text("无法打开系统安装确认", "Cannot open the system install confirmation"));
                    }
                    return;
                }
                synchronized (AppUpdates.class) {
                    // Clears the field only when no later listen call has replaced it.
                    if (statusReceiver == this) statusReceiver = null;
                }
                try { app.unregisterReceiver(this); } catch (RuntimeException ignored) {}
                // Only failures are reported; success shows nothing here.
                if (status != PackageInstaller.STATUS_SUCCESS) {
                    String message = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);
                    // Without a status message, the numeric status code is shown.
                    a.toast(text("安装未完成：", "Installation did not finish: ") + (message == null ? status : message));
                }
            }
        };
        IntentFilter filter = new IntentFilter(action);
        // API 33 requires an export flag for receivers registered at runtime; NOT_EXPORTED stops
        // other apps from sending this action.
        if (Build.VERSION.SDK_INT >= 33) app.registerReceiver(statusReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        else app.registerReceiver(statusReceiver, filter);
    }
}
