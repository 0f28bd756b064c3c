/*
 * Tests what a finished result offers through MainActivity. The covered actions are previewing a
 * downloaded file through the app's own content provider, continuing a result's conversation,
 * rechecking its files, and turning a file shared into the app into the next message's attachment.
 * Each test pairs first, sends a message with the ChatTest helpers and waits for the reply. Most
 * of them then reach the result's detail through the detail helper, which opens "任务记录" and clicks
 * the result's row.
 */
package bz.mochilab.mochibot;

import static bz.mochilab.mochibot.ChatTest.clickRow;
import static bz.mochilab.mochibot.ChatTest.replied;
import static bz.mochilab.mochibot.ChatTest.send;
import static bz.mochilab.mochibot.ChatTest.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.UUID;

import org.junit.Test;

/** Result preview, continue chat, recheck files and file shares into the app, against the connector stand-in. */
public class ResultActionsTest extends AppTest {
    /** Opens "任务记录" and the detail of the result whose row shows the message; returns the detail dialog. */
    Dialog detail(String message) {
        tap(screen(), "任务记录");
        View list = content(dialog());
        // The list fills in after the dialog opens, so the row is waited for before it is clicked.
        until(() -> text(list).contains(message));
        clickRow(list, message);
        // Clicking the row opens the detail on top, so dialog() now returns the detail instead of
        // the list.
        return dialog();
    }

    static String read(ContentResolver resolver, Uri uri) throws Exception {
        // Reads the whole stream as UTF-8; try-with-resources closes it even when reading fails.
        try (InputStream in = resolver.openInputStream(uri)) { return new String(in.readAllBytes(), StandardCharsets.UTF_8); }
    }

    @Test public void downloadedFileIsPreviewedThroughTheAppsProvider() throws Exception {
        paired();
        send(app, "写一个文件");
        replied(app, "文件：回复 1.txt");
        String job = ChatClient.tasks(app).getJSONObject(0).getString("id");
        // The download button's label carries the file name from the reply.
        tap(content(detail("写一个文件")), "下载 · 回复 1.txt");
        until(() -> text(content(dialog())).contains("下载完成"));
        // In the finished-download dialog the neutral button opens the preview.
        click(dialog(), DialogInterface.BUTTON_NEUTRAL);
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the real viewer intent, which carries the provider URI and the MIME
        // type.
        Intent viewer = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        Uri uri = viewer.getData();
        assertEquals("bz.mochilab.mochibot.results", uri.getAuthority());
        assertEquals("text/plain", viewer.getType());
        // Without the read grant flag, the app the user chooses could not open the provider's URI.
        assertTrue((viewer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        ContentResolver resolver = app.getContentResolver();
        String body = read(resolver, uri);
        // The body starts with the reply text and names the task id, which ties the file to this
        // job.
        assertTrue(body, body.startsWith("回显：写一个文件") && body.contains("任务：" + job));
        assertEquals("text/plain", resolver.getType(uri));
        // The provider only reads, and only files directly inside a download folder.
        assertThrows(FileNotFoundException.class, () -> resolver.openOutputStream(uri));
        // A file placed in the cache folder, outside any download folder, is the target of the
        // escape attempt.
        Files.write(new File(app.getCacheDir(), "secret.txt").toPath(), new byte[]{1});
        // A ".." segment tries to climb out of the provider's folder to the file just written; the
        // provider must refuse it as not found.
        Uri outside = new Uri.Builder().scheme("content").authority(uri.getAuthority()).appendPath("..").appendPath("secret.txt").build();
        assertThrows(FileNotFoundException.class, () -> read(resolver, outside));
    }

    @Test public void continueChatOpensTheResultsConversationUnlessItWasCleared() throws Exception {
        paired();
        send(app, "hello");
        replied(app, "Echo: hello");
        // The conversation the result belongs to, kept to compare after switching away.
        String first = app.conversation(app.agent);
        tap(screen(), "会话");
        // The neutral button of the "会话" dialog starts a new conversation, so the current one
        // changes.
        click(dialog(), DialogInterface.BUTTON_NEUTRAL);
        assertNotEquals(first, app.conversation(app.agent));
        // The detail's neutral button continues the chat: it returns to the result's conversation
        // and to the chat page, and shows its messages.
        click(detail("hello"), DialogInterface.BUTTON_NEUTRAL);
        assertEquals(first, app.conversation(app.agent));
        assertEquals("chat", app.page);
        assertTrue(text(app.messages).contains("Echo: hello"));

        tap(screen(), "清空聊天");
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        // Clearing the chat gives a new conversation, so the result's conversation no longer
        // exists.
        String fresh = app.conversation(app.agent);
        click(detail("hello"), DialogInterface.BUTTON_NEUTRAL);
        // Continuing now only shows a toast and leaves the fresh conversation current.
        assertEquals("原对话已清空，请在新对话中继续。", toast());
        assertEquals(fresh, app.conversation(app.agent));
    }

    @Test public void finishedResultsFilesAreRechecked() throws Exception {
        paired();
        send(app, "write a file");
        replied(app, "File: reply.txt");
        Dialog detail = detail("write a file");
        tap(content(detail), "重新检查成果文件");
        // Rechecking closes the detail before the toast is shown.
        until(() -> !detail.isShowing());
        assertEquals("已重新检查原任务的成果文件。", toast());
    }

    @Test public void sharedFileIsUploadedAsTheAttachmentOrDiscarded() throws Exception {
        paired();
        // The share comes from the app's own preview provider, a content URI like any other app's.
        File folder = new File(new File(app.getCacheDir(), "result-previews"), UUID.randomUUID().toString());
        folder.mkdirs();
        Files.write(new File(folder, "notes.txt").toPath(), "two words".getBytes(StandardCharsets.UTF_8));
        // The URI names the provider's authority, the folder and the file, like a share from any
        // other app.
        Uri uri = Uri.parse("content://bz.mochilab.mochibot.results/" + folder.getName() + "/notes.txt");
        Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_STREAM, uri);
        // newIntent hands the share to the running activity, which asks for confirmation before
        // uploading.
        controller.newIntent(share);
        until(() -> dialog().isShowing() && text(content(dialog())).contains("确认上传 · notes.txt"));
        tap(content(dialog()), "确认上传 · notes.txt");
        // Confirming sets the pending upload and leaves nothing waiting in the share inbox.
        until(() -> app.upload != null);
        assertEquals(0, ShareInbox.count(app));
        assertTrue(text(screen()).contains("已选：notes.txt"));
        send(app, "check this");
        // The reply reports 9 bytes, the length of "two words" in UTF-8.
        replied(app, "Attachment: notes.txt, 9 bytes");

        File inbox = new File(app.getFilesDir(), "share-inbox");
        controller.newIntent(share);
        until(() -> dialog().isShowing() && text(content(dialog())).contains("确认上传 · notes.txt"));
        // While the confirmation is open, one copy of the shared file waits in the share-inbox
        // folder.
        assertEquals(1, inbox.list().length);
        // The neutral button discards the share, which empties both the inbox count and its
        // folder.
        click(dialog(), DialogInterface.BUTTON_NEUTRAL);
        assertEquals(0, ShareInbox.count(app));
        assertEquals(0, inbox.list().length);
    }
}
