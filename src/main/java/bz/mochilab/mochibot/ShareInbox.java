/*
 * Takes text and files that another app sends to this one, copies each file into a private
 * "share-inbox" folder, and queues a record of them in the "incomingShares" preference array.
 * After a share is queued, a dialog lets the user act on the first queued share. accept reads the
 * intent on the calling thread and does the copying on m.work. It saves only if the workspace
 * scope and connection generation it read at the start have not changed. From the dialog the user
 * can add the text to the current draft, upload each file, or discard the whole share. Each of
 * these choices builds a new queue through mutate, and files are deleted only after that queue is
 * saved.
 */
package bz.mochilab.mochibot;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcelable;
import android.provider.OpenableColumns;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

final class ShareInbox {
    /**
     * Returns without doing anything unless the action is a single or multiple send.
     */
    static void accept(final MainActivity m, Intent intent) {
        String action = intent == null ? null : intent.getAction();
        if (!Intent.ACTION_SEND.equals(action) && !Intent.ACTION_SEND_MULTIPLE.equals(action)) return;
        // Swaps in a plain launch intent, so later getIntent calls no longer see this share and it
        // is not queued a second time.
        m.setIntent(new Intent(m, MainActivity.class));
        // The scope and generation are checked again just before saving. unbound records that no
        // url was set, and show then opens the share in any workspace.
        final String scope = ConversationArchive.scope(m);
        final String generation = Store.prefs(m).getString("connection.generation", "");
        final boolean unbound = Store.prefs(m).getString("url", "").isEmpty();
        String sharedText;
        try {
            // Reading extras that another app supplied can throw. Any RuntimeException aborts with
            // a toast before anything is staged.
            CharSequence value = intent.getCharSequenceExtra(Intent.EXTRA_TEXT);
            sharedText = value == null ? "" : value.toString();
        } catch (RuntimeException e) {
            m.toast(localize("分享内容无法读取。", "This share could not be read."));
            return;
        }
        final List<Uri> sources = new ArrayList<>();
        try {
            if (Intent.ACTION_SEND_MULTIPLE.equals(action)) {
                // A single item that is not a Uri rejects the whole share rather than being
                // skipped.
                ArrayList<?> values = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
                if (values != null) for (Object value : values) {
                    if (!(value instanceof Uri)) throw new IllegalArgumentException("share-uri");
                    sources.add((Uri) value);
                }
            } else {
                Parcelable value = intent.getParcelableExtra(Intent.EXTRA_STREAM);
                if (value != null) {
                    if (!(value instanceof Uri)) throw new IllegalArgumentException("share-uri");
                    sources.add((Uri) value);
                }
            }
            // ClipData items are merged in without duplicates. For example, a single send whose
            // stream also appears in its clip data gives one source, not two.
            ClipData clip = intent.getClipData();
            if (clip != null) for (int i = 0; i < clip.getItemCount(); i++) {
                Uri uri = clip.getItemAt(i).getUri();
                if (uri != null && !sources.contains(uri)) sources.add(uri);
            }
        } catch (RuntimeException e) {
            m.toast(localize("分享文件地址无法读取，尚未上传。", "Shared file addresses could not be read; nothing was uploaded."));
            return;
        }
        m.work.execute(() -> {
            List<File> staged = new ArrayList<>();
            boolean saved = false;
            try {
                // This check runs after the ClipData merge, so the clip items also count toward
                // the five-file limit. A failure here reaches the user through m.error.
                if (sharedText.length() > 65536 || sources.size() > 5)
                    throw new IOException(localize("一次可分享最多5个文件和64K文字。", "Share up to five files and 64K text at a time."));
                JSONArray files = new JSONArray();
                File inbox = new File(m.getFilesDir(), "share-inbox");
                if (!inbox.exists() && !inbox.mkdirs()) throw new IOException("share-storage");
                for (Uri source : sources) {
                    if (source == null || !"content".equals(source.getScheme())) throw new IOException(localize("只接收系统提供的文件分享。", "Only system content shares are accepted."));
                    String name = "shared-file";
                    // The display name falls back to "shared-file" when the provider returns no
                    // row or a null name.
                    try (Cursor cursor = m.getContentResolver().query(source, new String[] {OpenableColumns.DISPLAY_NAME}, null, null, null)) {
                        if (cursor != null && cursor.moveToFirst() && cursor.getString(0) != null) name = cursor.getString(0);
                    }
                    // Backslashes become slashes and only the last path segment is kept, so
                    // "dir\\a.txt" becomes "a.txt". Trimming from the front keeps the extension.
                    name = new File(name.replace('\\', '/')).getName();
                    if (name.length() > 180) name = name.substring(name.length() - 180);
                    // A UUID string is 36 lowercase hex digits and hyphens, so the stored name
                    // matches the pattern that show and mutate check before they open or delete a
                    // file.
                    File target = new File(inbox, UUID.randomUUID() + ".share");
                    // The target is recorded before copying starts, so a partly written copy is
                    // deleted on failure.
                    staged.add(target);
                    long total = 0;
                    try (InputStream in = m.getContentResolver().openInputStream(source);
                         OutputStream out = new FileOutputStream(target)) {
                        if (in == null) throw new IOException("share-unreadable");
                        byte[] buffer = new byte[8192];
                        int read;
                        while ((read = in.read(buffer)) != -1) {
                            total += read;
                            // The total is checked before the write, so no more than 10485760
                            // bytes are ever written. A file of exactly 10485760 bytes passes.
                            if (total > 10485760) throw new IOException(localize("分享文件超过10MB，尚未上传。", "Shared file exceeds 10 MB; nothing was uploaded."));
                            out.write(buffer, 0, read);
                        }
                    }
                    files.put(new JSONObject().put("path", target.getName()).put("name", name));
                }
                // addTextToDraft, removeFile and discard are static synchronized and so lock
                // ShareInbox.class too. This makes their read-modify-write of the queue wait for
                // this one.
                synchronized (ShareInbox.class) {
                    synchronized (ConnectionState.class) {
                        if (!scope.equals(ConversationArchive.scope(m))
                                || !generation.equals(Store.prefs(m).getString("connection.generation", "")))
                            throw new IOException(localize("工作区已变化，请重新分享；没有上传任何内容。", "Workspace changed. Share again; nothing was uploaded."));
                        JSONArray shares = Store.array(m, "incomingShares");
                        // An eleventh pending share is refused, and its staged files are deleted.
                        if (shares.length() >= 10) throw new IOException(localize("请先处理待确认的分享。", "Review pending shares first."));
                        shares.put(new JSONObject()
                                .put("id", UUID.randomUUID().toString())
                                .put("scope", scope)
                                .put("unbound", unbound)
                                .put("text", sharedText)
                                .put("files", files)
                                .put("createdAt", System.currentTimeMillis()));
                        // Staged files are kept once the queue is saved; a failed save rolls the
                        // queue back without this share.
                        saveQueue(m, shares);
                        saved = true;
                    }
                }
                // The dialog opens only if the activity is alive, the workspace is unchanged and
                // the privacy notice is accepted. Otherwise the share just stays queued.
                m.runOnUiThread(() -> {
                    if (m.alive && scope.equals(ConversationArchive.scope(m)) && PrivacyNotice.accepted(m)) show(m);
                });
            } catch (Exception e) {
                // Once the queue is saved, the files belong to the queue. Deleting them here would
                // leave entries pointing at missing files.
                if (!saved) for (File file : staged) file.delete();
                m.error(e);
            }
        });
    }

    static int count(Context context) {
        return Store.array(context, "incomingShares").length();
    }

    /**
     * Only the first queued share is shown. Later shares wait until it is emptied or discarded.
     */
    static void show(MainActivity m) {
        JSONArray shares = Store.array(m, "incomingShares");
        if (shares.length() == 0) { m.toast(localize("暂无待确认分享", "No pending shares")); return; }
        JSONObject share = shares.optJSONObject(0);
        if (share == null) return;
        final String id = share.optString("id");
        final String scope = ConversationArchive.scope(m);
        // A share queued with no url set opens in any workspace. Otherwise the scope stored with
        // it must match the current one.
        if (!share.optBoolean("unbound") && !scope.equals(share.optString("scope"))) {
            m.toast(localize("这批分享属于另一个工作区，请先切换。", "This share belongs to another workspace. Switch first."));
            return;
        }
        LinearLayout box = m.vertical();
        box.setPadding(m.dp(18), m.dp(10), m.dp(18), m.dp(10));
        ScrollView scroll = new ScrollView(m);
        scroll.addView(box);
        box.addView(m.label(localize("分享内容尚未发送。确认后只加入当前助手的输入草稿；文件只在你点击上传后交给服务器。", "Nothing has been sent. Confirm to add text to the current assistant's draft. A file reaches the server only when you choose Upload."), 14, MainActivity.MUTED));
        // The getString default is shown as the destination only when no url is saved.
        String connection = Store.prefs(m).getString("url", localize("尚未连接", "Not connected"));
        box.addView(m.label(localize("目标：", "Destination: ") + BotProfile.name(m, m.agent) + "\n" + connection, 13, MainActivity.MUTED));
        final EditText text = m.field(localize("分享文字", "Shared text"), share.optString("text"));
        text.setSingleLine(false);
        text.setMaxLines(8);
        box.addView(text);
        JSONArray files = share.optJSONArray("files");
        final AlertDialog dialog = new AlertDialog.Builder(m).setTitle(localize("确认系统分享", "Review shared content"))
                .setView(scroll).setNegativeButton(localize("稍后", "Later"), null)
                .setNeutralButton(localize("丢弃这批分享", "Discard this share"), (item, option) -> {
                    try { discard(m, id); } catch (Exception e) { m.error(e); }
                }).setPositiveButton(localize("文字加入草稿", "Add text to draft"), null).create();
        if (files != null) for (int index = 0; index < files.length(); index++) {
            JSONObject item = files.optJSONObject(index);
            if (item == null) continue;
            box.addView(m.button(localize("确认上传 · ", "Upload · ") + item.optString("name"), () -> {
                // The workspace may change while the dialog is open, so each action checks the
                // scope again.
                if (!scope.equals(ConversationArchive.scope(m))) return;
                if (Store.prefs(m).getString("url", "").isEmpty() || ConnectionState.paused(m)) {
                    m.toast(localize("请先连接要接收文件的工作区。", "Connect the destination workspace first."));
                    return;
                }
                if (m.upload != null) {
                    m.toast(localize("请先发送或移除当前附件。", "Send or remove the current attachment first."));
                    return;
                }
                String path = item.optString("path");
                // The pattern allows no slash, so the File built below always names an entry
                // directly inside share-inbox.
                if (!path.matches("[a-f0-9-]{36}\\.share")) return;
                // The entry and its copy stay in the queue until uploadSelected runs this
                // callback, which then removes them with removeFile.
                m.uploadSelected(Uri.fromFile(new File(new File(m.getFilesDir(), "share-inbox"), path)), item.optString("name"), () -> {
                    try { removeFile(m, id, path); } catch (Exception e) { m.error(e); }
                });
                dialog.dismiss();
            }));
        }
        dialog.setOnShowListener(item -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
            if (!scope.equals(ConversationArchive.scope(m))) return;
            try {
                String addition = text.getText().toString();
                // Each conversation has its own draft. A newline is added only when both parts are
                // non-empty: current "hi" plus "there" gives "hi\nthere", and current "" gives
                // "there".
                String key = "draft." + m.conversation(m.agent);
                String current = Store.prefs(m).getString(key, "");
                String next = current + (current.isEmpty() || addition.isEmpty() ? "" : "\n") + addition;
                addTextToDraft(m, id, key, next);
                m.page = "chat";
                m.render();
                dialog.dismiss();
                m.toast(localize("已加入草稿，请核对后发送。", "Added to draft. Review before sending."));
            } catch (Exception e) { m.error(e); }
        }));
        dialog.show();
    }

    private static String localize(String chinese, String english) { return AppUpdates.text(chinese, english); }

    /**
     * Saves the previous queue string first. If Store.array reports that the write failed, it puts
     * that string back and throws, so callers never delete files for a queue that was not saved.
     */
    private static void saveQueue(Context context, JSONArray queue) throws IOException {
        String previous = Store.prefs(context).getString("incomingShares", "[]");
        if (Store.array(context, "incomingShares", queue)) return;
        Store.prefs(context).edit().putString("incomingShares", previous).commit();
        throw new IOException(localize("分享记录未保存，原文件仍保留。请重试。", "Share changes were not saved. Original files are kept; retry."));
    }

    /**
     * mutate with a null path and all false clears the share's text but keeps its files, and drops
     * the share when no files remain. The queue and the draft are committed in one edit. If that
     * fails, both old values are written back.
     */
    private static synchronized void addTextToDraft(Context c, String id, String key, String text) throws Exception {
        JSONArray queue = mutate(c, id, null, false, new ArrayList<>());
        String oldQueue = Store.prefs(c).getString("incomingShares", "[]");
        String oldDraft = Store.prefs(c).getString(key, "");
        if (!Store.prefs(c).edit().putString("incomingShares", queue.toString()).putString(key, text).commit()) {
            Store.prefs(c).edit().putString("incomingShares", oldQueue).putString(key, oldDraft).commit();
            throw new IOException(localize("草稿未保存，请重试。", "Draft was not saved. Retry."));
        }
    }

    /**
     * Files are deleted only after saveQueue returns. If the save throws, the copies stay on disk
     * to match the queue that was restored.
     */
    private static synchronized void removeFile(Context c, String id, String path) throws Exception {
        List<File> delete = new ArrayList<>();
        saveQueue(c, mutate(c, id, path, false, delete));
        for (File file : delete) file.delete();
    }

    private static synchronized void discard(Context c, String id) throws Exception {
        List<File> delete = new ArrayList<>();
        saveQueue(c, mutate(c, id, null, true, delete));
        for (File file : delete) file.delete();
    }

    /**
     * Builds a new queue from copies made by a toString round trip, so the stored array is never
     * edited in place. Null entries are dropped, and shares with other ids are copied unchanged.
     */
    private static JSONArray mutate(Context c, String id, String filePath, boolean all, List<File> delete)
            throws Exception {
        JSONArray source = Store.array(c, "incomingShares");
        JSONArray result = new JSONArray();
        for (int index = 0; index < source.length(); index++) {
            JSONObject share = source.optJSONObject(index);
            if (share == null) continue;
            share = new JSONObject(share.toString());
            if (!id.equals(share.optString("id"))) { result.put(share); continue; }
            JSONArray files = share.optJSONArray("files");
            JSONArray keptFiles = new JSONArray();
            if (files != null) for (int fileIndex = 0; fileIndex < files.length(); fileIndex++) {
                // An entry in files that is not an object throws here and aborts the whole change
                // before anything is saved.
                JSONObject file = files.getJSONObject(fileIndex);
                if (all || file.optString("path").equals(filePath)) {
                    String path = file.optString("path");
                    // Only paths that match the pattern are queued for deletion. Other matching
                    // entries leave the queue without any file being touched.
                    if (path.matches("[a-f0-9-]{36}\\.share"))
                        delete.add(new File(new File(c.getFilesDir(), "share-inbox"), path));
                } else {
                    keptFiles.put(file);
                }
            }
            share.put("files", keptFiles);
            // A null filePath means the text was used or discarded, so the text is cleared as
            // well.
            if (filePath == null) share.put("text", "");
            // For example, removing one of two files from a share whose text is "x" keeps the
            // share with one file. Removing the last file when the text is empty drops the share,
            // and all=true always drops it.
            if (!all && (keptFiles.length() > 0 || !share.optString("text").isEmpty())) result.put(share);
        }
        return result;
    }
}
