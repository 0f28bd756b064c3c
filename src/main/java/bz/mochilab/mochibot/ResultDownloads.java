/*
 * Downloads one file of a finished job into a fresh cache directory while a cancellable progress
 * dialog is shown, then offers to save it through a create-document picker or open it in a viewer.
 * begin checks the job id and name and looks up the file's expected SHA-256 from the live job or
 * the archived one. It then runs the transfer on activity.work and posts progress and completion
 * back through runOnUiThread. Cancelling sets a shared flag and disconnects the connection held in
 * a one-slot array, so a blocked read ends early. The bytes go to a .part- file that is renamed to
 * the real name only after a full write and sync.
 */
package bz.mochilab.mochibot;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.webkit.MimeTypeMap;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

final class ResultDownloads {
  /**
   * Byte cap of 25 MiB (25 × 1048576). It is checked against the announced length and also handed
   * to the copy as its limit.
   */
  static final long LIMIT = 26214400L;

  private static String localize(String zh, String en) {
    return AppUpdates.text(zh, en);
  }

  private static String hash(byte[] bytes) {
    StringBuilder out = new StringBuilder();
    for (byte current : bytes) out.append(String.format(Locale.ROOT, "%02x", current & 255));
    return out.toString();
  }

  static void begin(MainActivity activity, String jobId, String name) {
    // A non-null downloadedFile means a save is still pending, and starting another download would
    // replace the file that save needs.
    if (activity.downloadedFile != null) {
      activity.toast(localize("请先完成当前文件保存。", "Finish the current file save first."));
      return;
    }
    // jobId goes into the request path and name also becomes a file name in the cache directory,
    // so both are checked before anything else; a name containing '/' is refused here.
    if (!jobId.matches("[A-Za-z0-9_-]{1,100}") || !safeName(name)) {
      activity.toast(localize("文件名称无效", "Invalid file name"));
      return;
    }
    // scope and generation are captured now and compared on completion, so a download that
    // finishes after the conversation scope or connection generation changed is thrown away.
    String scope = ConversationArchive.scope(activity);
    String generation =
        Store.prefs(activity).getString("connection.generation", "");
    AtomicBoolean cancelled = new AtomicBoolean();
    // One-element array so the lambdas can share the connection opened on the worker thread; the
    // cancel handlers read it to disconnect.
    HttpURLConnection[] activeConnection = new HttpURLConnection[1];
    // Empty means no expected digest and stays empty when neither the job nor a file entry with
    // this name is found; if several entries share the name, the last one wins.
    String expectedSha256 = "";
    JSONObject job = ChatClient.find(activity, jobId);
    try {
      // The archived copy is the fallback when ChatClient.find returns null.
      if (job == null) job = ResultArchive.get(activity).find(scope, jobId);
      if (job != null) {
        JSONArray files = ResultCenter.result(job).optJSONArray("files");
        if (files != null) {
          for (int index = 0; index < files.length(); index++) {
            if (name.equals(files.getJSONObject(index).optString("name"))) expectedSha256 =
                files.getJSONObject(index).optString("sha256");
          }
        }
      }
    } catch (Exception error) {
      activity.error(error);
      return;
    }
    final String sha256 = expectedSha256;

    LinearLayout layout = activity.vertical();
    layout.setPadding(activity.dp(20), activity.dp(12), activity.dp(20), activity.dp(12));
    TextView label = activity.label(localize("正在连接…", "Connecting…"), 14, MainActivity.MUTED);
    layout.addView(label);
    ProgressBar progress =
        new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
    progress.setMax(100);
    // Stays indeterminate until a progress report carries a positive total.
    progress.setIndeterminate(true);
    layout.addView(progress);
    AlertDialog dialog =
        new AlertDialog.Builder(activity)
            .setTitle(name)
            .setView(layout)
            .setNegativeButton(
                I18n.t("取消"),
                (ignored, which) -> {
                  cancelled.set(true);
                  HttpURLConnection current = activeConnection[0];
                  if (current != null) current.disconnect();
                })
            .create();
    // Back-press cancellation needs the same handling as the Cancel button, otherwise the transfer
    // would keep running behind a closed dialog.
    dialog.setOnCancelListener(
        ignored -> {
          cancelled.set(true);
          HttpURLConnection current = activeConnection[0];
          if (current != null) current.disconnect();
        });
    dialog.show();
    activity.work.execute(
        () -> {
          File staged = null, target = null;
          try {
            // Each download gets its own random subdirectory, so equal file names from different
            // jobs never collide, and preview can address the file by directory plus name.
            File directory =
                new File(new File(activity.getCacheDir(), "result-previews"), UUID.randomUUID().toString());
            if (!directory.mkdirs()) throw new IOException("download-storage-unavailable");
            staged = new File(directory, ".part-" + UUID.randomUUID().toString());
            // target keeps the server name, which safeName has limited to a single path component
            // inside directory.
            target = new File(directory, name);
            // URLEncoder uses form encoding, turning spaces into '+', while a path segment needs
            // %20; "a b.pdf" is sent as a%20b.pdf.
            HttpURLConnection connection =
                Api.scoped(
                    activity,
                    "/v1/jobs/"
                        + jobId
                        + "/files/"
                        + URLEncoder.encode(name, "UTF-8").replace("+", "%20"),
                    "GET",
                    scope);
            // Published before getResponseCode so a cancel during connect or while waiting for
            // headers can already disconnect it.
            activeConnection[0] = connection;
            connection.setReadTimeout(30000);
            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK)
              throw new IOException(
                  localize(
                          "下载失败，请刷新成果后重试。HTTP ",
                          "Download failed. Refresh the result and retry. HTTP ")
                      + status);
            // getContentLengthLong gives -1 when no length is sent; only a known length over LIMIT
            // is refused here, and unknown lengths are left to the copy, which also receives
            // LIMIT.
            long announcedLength = connection.getContentLengthLong();
            if (announcedLength > LIMIT)
              throw new IOException(
                  localize("文件超过25MiB下载限制", "File exceeds the 25MiB download limit"));
            try (InputStream input = connection.getInputStream();
                FileOutputStream output = new FileOutputStream(staged)) {
              // The cancel check also honours thread interruption, and every progress report hops
              // to the UI thread.
              DownloadTransfer.copy(
                  input,
                  output,
                  LIMIT,
                  announcedLength,
                  sha256,
                  () -> cancelled.get() || Thread.currentThread().isInterrupted(),
                  (transferred, total) ->
                      activity.runOnUiThread(
                          () -> {
                            // Ignores reports that arrive after the dialog was dismissed or
                            // cancelled.
                            if (!dialog.isShowing()) return;
                            progress.setIndeterminate(total <= 0);
                            if (total > 0)
                              progress.setProgress(
                                  (int) Math.min(100, transferred * 100 / total));
                            label.setText(
                                size(transferred) + (total > 0 ? " / " + size(total) : ""));
                          }));
              // Flushes the data to disk before the rename, so the real name never points at
              // unwritten bytes.
              output.getFD().sync();
            }
            if (!staged.renameTo(target)) throw new IOException("download-finalize-failed");
            // Nulled so the catch block only deletes target after a later failure.
            staged = null;
            final File result = target;
            activity.runOnUiThread(
                () -> {
                  // A destroyed activity has already taken the dialog's window away.
                  if (activity.alive) dialog.dismiss();
                  // A result that completes after destruction, cancellation, or a change of scope
                  // or generation is deleted instead of being offered.
                  if (!activity.alive
                      || cancelled.get()
                      || !scope.equals(ConversationArchive.scope(activity))
                      || !generation.equals(Store.prefs(activity)
                              .getString("connection.generation", ""))) {
                    result.delete();
                    return;
                  }
                  new AlertDialog.Builder(activity)
                      .setTitle(localize("下载完成", "Downloaded"))
                      .setMessage(name + "\n" + size(result.length()))
                      .setPositiveButton(
                          localize("保存到…", "Save to…"),
                          (ignored, which) -> {
                            // Kept for the SAVE_FILE result handler, which writes this file to
                            // the chosen document.
                            activity.downloadedFile = result;
                            activity.downloadName = name;
                            activity.startActivityForResult(
                                new Intent(Intent.ACTION_CREATE_DOCUMENT)
                                    .setType(mime(name))
                                    .addCategory(Intent.CATEGORY_OPENABLE)
                                    .putExtra(Intent.EXTRA_TITLE, name),
                                MainActivity.SAVE_FILE);
                          })
                      .setNeutralButton(
                          localize("预览", "Preview"), (ignored, which) -> preview(activity, result))
                      .setNegativeButton(I18n.t("关闭"), null)
                      .show();
                });
          } catch (Exception error) {
            // Removes whichever of the partial or finished file still exists.
            if (staged != null) staged.delete();
            if (target != null) target.delete();
            activity.runOnUiThread(
                () -> {
                  if (activity.alive) dialog.dismiss();
                  // A cancel disconnects the connection, which makes the read fail; that failure
                  // and failures for a stale scope are not reported.
                  if (activity.alive
                      && !cancelled.get()
                      && scope.equals(ConversationArchive.scope(activity))) {
                    activity.error(error);
                  }
                });
          } finally {
            // Runs on every path, success included, so the connection is always released.
            HttpURLConnection current = activeConnection[0];
            if (current != null) current.disconnect();
          }
        });
  }

  /**
   * Rejects empty, "." and "..", names over 255 chars, either path separator, ISO control chars
   * and the Unicode line and paragraph separators.
   */
  static boolean safeName(String value) {
    if (value.isEmpty()
        || value.equals(".")
        || value.equals("..")
        || value.length() > 255
        || value.contains("/")
        || value.contains("\\")) return false;
    for (int index = 0; index < value.length(); index++)
      if (Character.isISOControl(value.charAt(index))
          || value.charAt(index) == '\u2028'
          || value.charAt(index) == '\u2029') return false;
    return true;
  }

  static String size(long bytes) {
    // Below 1048576 bytes the size is shown in KiB: 1536 gives "1.5 KiB", 0 gives "0.0 KiB" and
    // 3145728 gives "3.0 MiB".
    boolean mebibyte = bytes >= 1048576L;
    double value = mebibyte ? bytes / 1048576.0 : bytes / 1024.0;
    return String.format(Locale.ROOT, mebibyte ? "%.1f MiB" : "%.1f KiB", value);
  }

  static String mime(String name) {
    // The text after the last dot, lower-cased because the extension lookup uses lower-case keys;
    // unknown types fall back to application/octet-stream.
    int dot = name.lastIndexOf('.');
    String extension = dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.ROOT);
    String result = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
    return result == null ? "application/octet-stream" : result;
  }

  static void preview(MainActivity activity, File file) {
    try {
      // Addresses the file by its random directory and its name under the package's ".results"
      // authority, and the read grant lets the chosen viewer open it.
      Uri uri =
          new Uri.Builder()
              .scheme("content")
              .authority(activity.getPackageName() + ".results")
              .appendPath(file.getParentFile().getName())
              .appendPath(file.getName())
              .build();
      Intent viewer =
          new Intent(Intent.ACTION_VIEW)
              .setDataAndType(uri, mime(file.getName()))
              .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
      activity.startActivity(
          Intent.createChooser(viewer, localize("选择预览应用", "Choose a viewer")));
    } catch (ActivityNotFoundException error) {
      activity.toast(
          localize(
              "没有可预览此文件的应用，请保存后打开。",
              "No viewer is available. Save the file and open it."));
    }
  }
}
