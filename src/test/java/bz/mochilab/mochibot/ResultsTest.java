/*
 * Tests results through MainActivity: finding a reply's file in "任务记录", downloading it and saving
 * it through the system create-document flow, searching, filtering and syncing results, deleting
 * one from the phone, and reusing a stored result file in the next message. Each test pairs first,
 * sends messages and waits for replies with the ChatTest helpers, then works the dialogs with tap,
 * click and clickRow.
 */
package bz.mochilab.mochibot;

import static bz.mochilab.mochibot.ChatTest.clickRow;
import static bz.mochilab.mochibot.ChatTest.first;
import static bz.mochilab.mochibot.ChatTest.replied;
import static bz.mochilab.mochibot.ChatTest.send;
import static bz.mochilab.mochibot.ChatTest.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** Results, downloads and result files through MainActivity against the connector stand-in. */
public class ResultsTest extends AppTest {
    @Test public void replyFileIsFoundInResultsDownloadedAndSaved() throws Exception {
        paired();
        send(app, "write a file");
        replied(app, "File: reply.txt");
        // A reply that made a file shows a download row for it in the chat.
        assertTrue(text(app.messages).contains("⬇ reply.txt"));
        String job = ChatClient.tasks(app).getJSONObject(0).getString("id");
        tap(screen(), "任务记录");
        View list = content(dialog());
        until(() -> text(list).contains("write a file"));
        // A new finished result is listed as unread until its detail is opened.
        assertTrue(text(list).contains("已完成 · 未读"));
        clickRow(list, "write a file");
        View detail = content(dialog());
        assertTrue(text(detail).contains("Echo: write a file"));
        // Opening the detail marks the result read in the list behind it.
        until(() -> !text(list).contains("未读"));
        tap(detail, "下载 · reply.txt");
        until(() -> text(content(dialog())).contains("下载完成"));
        // After the download, the positive button saves the file, which starts
        // ACTION_CREATE_DOCUMENT for a result.
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult save = shadowOf(app).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, save.intent.getAction());
        assertEquals(MainActivity.SAVE_FILE, save.requestCode);
        File out = new File(app.getCacheDir(), "saved.txt");
        // Stands in for the document picker by returning a file URI in the cache folder as its
        // result.
        shadowOf(app).receiveResult(save.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(out)));
        // Both toasts end the wait, so a failed write is reported by the next assertion instead of
        // by a timeout.
        until(() -> ShadowToast.showedToast("已保存文件") || ShadowToast.showedToast("无法写入文件"));
        assertTrue(ShadowToast.showedToast("已保存文件"));
        String saved = new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8);
        assertTrue(saved, saved.startsWith("Echo: write a file") && saved.contains("Task: " + job));
        // Once saved, the downloaded file is no longer kept by the activity.
        assertEquals(null, app.downloadedFile);
    }

    @Test public void resultsAreSearchedFilteredSyncedAndDeletedForGood() throws Exception {
        paired();
        // A result the connector made for another conversation, known to this phone only by sync.
        Api.call(app, "/v1/jobs", "POST", new JSONObject().put("id", "elsewhere").put("agent", "main")
                .put("conversation", "other").put("message", "made elsewhere"));
        send(app, "hello");
        replied(app, "Echo: hello");
        send(app, "write a file");
        replied(app, "File: reply.txt");
        tap(screen(), "任务记录");
        AlertDialog results = (AlertDialog) dialog();
        View list = content(results);
        until(() -> text(list).contains("Echo: hello") && text(list).contains("Echo: write a file"));
        // Before a sync, the list holds only this conversation's results.
        assertFalse(text(list).contains("made elsewhere"));
        // Searching "FILE" keeps "Echo: write a file", so the search ignores case, and hides the
        // hello result.
        first(list, EditText.class).setText("FILE");
        until(() -> !text(list).contains("Echo: hello"));
        assertTrue(text(list).contains("Echo: write a file"));
        first(list, EditText.class).setText("");
        until(() -> text(list).contains("Echo: hello"));
        Spinner filter = first(list, Spinner.class);
        // Filter index 4 hides the hello result and index 0 shows it again.
        filter.setSelection(4);
        until(() -> !text(list).contains("Echo: hello"));
        filter.setSelection(0);
        until(() -> text(list).contains("Echo: hello"));

        clickRow(list, "hello");
        // Deleting asks for confirmation, which the next click gives.
        tap(content(dialog()), "从本机删除成果记录");
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        // The results dialog's positive button syncs: the other conversation's result arrives and
        // the deleted one does not come back.
        results.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        until(() -> text(list).contains("made elsewhere"));
        assertFalse(text(list).contains("Echo: hello"));
        assertTrue(text(list).contains("Echo: write a file"));
    }

    @Test public void existingResultFileIsReferencedByTheNextMessage() throws Exception {
        paired();
        send(app, "write a file");
        replied(app, "File: reply.txt");
        String source = ChatClient.tasks(app).getJSONObject(0).getString("id");
        tap(screen(), "文件");
        // The "文件" dialog lists result files once "文件与版本" appears.
        until(() -> text(content(dialog())).contains("文件与版本"));
        clickRow(content(dialog()), "reply.txt");
        // Choosing a file to continue with marks it as selected for the next message.
        tap(content(dialog()), "用这个文件继续处理");
        assertTrue(text(screen()).contains("已选：reply.txt"));
        send(app, "summarize it");
        JSONObject task = ChatClient.tasks(app).getJSONObject(1);
        // The second task refers to the file by the id of the job that made it.
        assertEquals(source, task.getJSONArray("fileReferences").getJSONObject(0).getString("jobId"));
        // The selection is cleared once the message is sent.
        assertFalse(text(screen()).contains("已选："));
        replied(app, "Referenced file: reply.txt from task " + source);
    }
}
