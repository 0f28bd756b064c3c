/*
 * Drives chat through MainActivity's own views: most tests pair with a freshly started Connector,
 * type into the input, tap 发送 and then poll the chat list and ChatClient's task list until the
 * echoed reply shows. The helpers build on AppTest: send fills the input and taps the button,
 * shown lets the screen's one-second ticker run until text appears, and replied also waits for
 * every task to finish. Clearing, the conversation browser, the task log and the share inbox are
 * all driven through the latest dialog, so each click must come after the dialog it targets is
 * showing.
 */
package bz.mochilab.mochibot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.Switch;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import connector.Connector;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

/** Chat jobs through MainActivity against the connector stand-in. */
public class ChatTest extends AppTest {
    /** Types into the chat input and taps "发送". */
    static void send(MainActivity app, String text) {
        // The text is set directly rather than typed, and the button is found by its label, so
        // renaming 发送 breaks every test that sends.
        app.input.setText(text);
        tap(app.getWindow().getDecorView(), "发送");
    }

    /** Lets the activity's second ticker refresh the chat until the text shows in it. */
    static void shown(MainActivity app, String part) {
        // messages is checked for null because the chat list may not exist yet; each round
        // advances a simulated second so the ticker gets to refresh it.
        ticking(() -> app.messages != null && text(app.messages).contains(part));
    }

    /** Waits until every task has finished and the reply text shows in the chat. */
    static void replied(MainActivity app, String part) {
        shown(app, part);
        // The second wait lasts until ChatClient reports no active task, and the text is checked
        // once more so the test sees the finished reply rather than a streamed preview.
        until(() -> !ChatClient.hasActive(app));
        shown(app, part);
    }

    /** Clicks the nearest clickable view holding the text (a card row). */
    static void clickRow(View root, String text) {
        // find returns the label; the loop below climbs parents until one has a click listener, so
        // the click reaches the card row and not the bare text.
        View view = find(root, text);
        while (!view.hasOnClickListeners()) view = (View) view.getParent();
        view.performClick();
        idle();
    }

    /**
     * Returns the first match in depth-first order, such as a dialog's search field or switch, and
     * fails the test when there is none.
     */
    static <T extends View> T first(View root, Class<T> type) {
        for (View view : views(root)) if (type.isInstance(view)) return type.cast(view);
        throw new AssertionError("no " + type.getSimpleName());
    }

    /**
     * String.valueOf turns a missing toast into "null", so comparisons fail with a message instead
     * of throwing.
     */
    static String toast() { return String.valueOf(ShadowToast.getTextOfLatestToast()); }

    @Test public void sentMessageGetsTheConnectorsReplyWhichCanBeCopiedAndReadAloud() throws Exception {
        paired();
        send(app, "hello");
        // The task is recorded at the moment of sending, before any reply, and the input is
        // emptied.
        assertEquals(1, ChatClient.tasks(app).length());
        assertEquals("", app.input.getText().toString());
        replied(app, "Echo: hello");
        assertTrue(text(app.messages).contains("Word count: 1"));
        JSONObject task = ChatClient.tasks(app).getJSONObject(0);
        assertEquals("done", task.getString("status"));
        assertTrue(app.chatStatus.getText().toString().contains("文字、文件都可以发送"));
        tap(app.messages, "复制");
        assertTrue(app.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString().contains("Echo: hello"));
        tap(app.messages, "朗读");
        Dialog reader = dialog();
        assertTrue(text(content(reader)).contains("朗读回复"));
        // Pausing the activity must close the read-aloud dialog, which the next line checks.
        controller.pause();
        assertFalse(reader.isShowing());
    }

    @Test public void sendWithoutAConnectionShowsWhyAndQueuesNothing() throws Exception {
        connector = Connector.start(0);
        start(true);
        // Before pairing there is no connection, so sending only shows a toast.
        send(app, "before pairing");
        assertEquals("请先连接你的OpenClaw", toast());
        app.confirmPair(connector.pairingCode());
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        until(() -> !app.connecting);
        // disconnect asks first; confirming pauses the connection, after which a send is refused,
        // queues no task and leaves the draft in the input.
        app.disconnect();
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        send(app, "while paused");
        assertTrue(toast(), toast().contains("连接已断开"));
        assertEquals(0, ChatClient.tasks(app).length());
        assertEquals("while paused", app.input.getText().toString());
        assertTrue(app.chatStatus.getText().toString().contains("连接已断开"));
    }

    @Test public void resultThatCannotBeFetchedShowsWhyAndLaterRepliesStillArrive() throws Exception {
        paired();
        send(app, "first");
        // The first task's result is made unfetchable right after sending; the second reply must
        // still arrive, and the status line must then report 暂时无法取回结果.
        connector.expire(ChatClient.tasks(app).getJSONObject(0).getString("id"));
        send(app, "second");
        shown(app, "Echo: second");
        ticking(() -> app.chatStatus.getText().toString().contains("暂时无法取回结果"));
    }

    @Test public void pickedFileIsUploadedAndSentWithTheMessage() throws Exception {
        paired();
        // "two words" is 9 bytes in UTF-8 and holds 2 words, which is why the reply later reads
        // "notes.txt, 9 bytes" and "words: 2".
        File file = new File(app.getCacheDir(), "notes.txt");
        Files.write(file.toPath(), "two words".getBytes(StandardCharsets.UTF_8));
        tap(screen(), "＋");
        // ＋ starts a GET_CONTENT picker for a result; receiveResult returns the file's Uri as if
        // the user had chosen it.
        Intent picker = shadowOf(app).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        shadowOf(app).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        // The pick is read in the background, so the test waits until app.upload is set.
        until(() -> app.upload != null);
        assertTrue(text(screen()).contains("已选：notes.txt"));
        send(app, "check this");
        // Sending takes the attachment with the message, so upload is cleared and the 已选 label
        // goes away.
        assertEquals(null, app.upload);
        assertFalse(text(screen()).contains("已选："));
        replied(app, "Attachment: notes.txt, 9 bytes");
        assertTrue(text(app.messages).contains("check this\n附件：notes.txt"));
        assertTrue(text(app.messages).contains("words: 2"));
    }

    @Test public void slowReplyStreamsAPreviewAndCanBeStopped() throws Exception {
        paired();
        send(app, "a slow task");
        // While the task runs, the chat shows a partial "Echo: " preview under 正在回复… and the
        // status says more can be sent.
        shown(app, "正在回复…");
        assertTrue(text(app.messages).contains("Echo: "));
        assertTrue(app.chatStatus.getText().toString().contains("可继续发送"));
        tap(screen(), "任务记录");
        Dialog results = dialog();
        // The task log is filled in asynchronously, so the row is awaited before it is opened;
        // 请求停止任务 then asks for confirmation.
        until(() -> text(content(results)).contains("a slow task"));
        clickRow(content(results), "a slow task");
        tap(content(dialog()), "请求停止任务");
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        shown(app, "Stopped at the user's request");
        // After stopping, the task's status is cancelled and no in-progress line remains.
        assertEquals("cancelled", ChatClient.tasks(app).getJSONObject(0).getString("status"));
        assertFalse(text(app.messages).contains("正在回复…"));
    }

    @Test public void clearChatStartsANewEmptyConversation() throws Exception {
        paired();
        send(app, "hello");
        replied(app, "Echo: hello");
        // The current conversation id for the agent; clearing must replace it with a new one.
        String old = app.conversation(app.agent);
        tap(screen(), "清空聊天");
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertNotEquals(old, app.conversation(app.agent));
        assertFalse(text(app.messages).contains("hello"));
        assertTrue(text(app.messages).contains("让 AI 帮你做事"));
        // The old conversation is hidden in the archive, not shown in the list, and a search for
        // its text finds nothing.
        assertTrue(ConversationArchive.hidden(app, old));
        assertEquals(0, ConversationArchive.list(app, "hello", false).length());
    }

    @Test public void conversationsAreSearchedOpenedRenamedPinnedAndArchived() throws Exception {
        paired();
        send(app, "apple pie");
        replied(app, "Echo: apple pie");
        String apple = app.conversation(app.agent);
        tap(screen(), "会话");
        // The neutral button of the 会话 dialog starts a new conversation, as the empty-chat hint
        // confirms.
        click(dialog(), DialogInterface.BUTTON_NEUTRAL);
        assertNotEquals(apple, app.conversation(app.agent));
        assertTrue(text(app.messages).contains("让 AI 帮你做事"));
        send(app, "banana split");
        replied(app, "Echo: banana split");

        tap(screen(), "会话");
        Dialog browser = dialog();
        // Filtering runs asynchronously; the 1段会话 count shows the filter applied and banana is
        // left out.
        first(content(browser), EditText.class).setText("apple");
        until(() -> text(content(browser)).contains("1段会话"));
        assertFalse(text(content(browser)).contains("banana"));
        clickRow(content(browser), "apple pie");
        // Opening a row closes the browser and switches to that conversation.
        assertFalse(browser.isShowing());
        assertEquals(apple, app.conversation(app.agent));
        assertTrue(text(app.messages).contains("Echo: apple pie"));

        tap(screen(), "会话");
        Dialog list = dialog();
        until(() -> text(content(list)).contains("2段会话"));
        // Item 1 opens a rename prompt, which becomes the latest dialog, so its field and positive
        // button are used before the list refreshes.
        menu(list, "apple pie", 1);
        first(content(dialog()), EditText.class).setText("Fruit");
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        until(() -> text(content(list)).contains("Fruit"));
        menu(list, "Fruit", 2);
        until(() -> text(content(list)).contains("★ Fruit"));
        // Pinning adds ★ and places the row above banana split, checked by comparing positions in
        // the dumped text.
        assertTrue(text(content(list)).indexOf("★ Fruit") < text(content(list)).indexOf("banana split"));
        menu(list, "★ Fruit", 3);
        // Archiving drops the row, so the count falls to 1; turning the switch on lists only the
        // archived ★ Fruit.
        until(() -> text(content(list)).contains("1段会话"));
        assertFalse(text(content(list)).contains("Fruit"));
        first(content(list), Switch.class).setChecked(true);
        until(() -> text(content(list)).contains("★ Fruit") && !text(content(list)).contains("banana"));
    }

    @Test public void eachConversationKeepsItsDraftWhenAnotherIsOpened() throws Exception {
        paired();
        send(app, "apple pie");
        replied(app, "Echo: apple pie");
        app.input.setText("draft A");
        tap(screen(), "会话");
        click(dialog(), DialogInterface.BUTTON_NEUTRAL);
        // A new conversation starts with an empty input, while draft A stays kept with apple pie.
        assertEquals("", app.input.getText().toString());
        send(app, "banana split");
        replied(app, "Echo: banana split");
        app.input.setText("draft B");
        // Each pair is a row title and the draft expected after opening it; the list is fetched
        // again each round because opening a row closes it.
        for (String[] open : new String[][]{{"apple pie", "draft A"}, {"banana split", "draft B"}}) {
            tap(screen(), "会话");
            Dialog list = dialog();
            until(() -> text(content(list)).contains("2段会话"));
            clickRow(content(list), open[0]);
            assertEquals(open[1], app.input.getText().toString());
        }
    }

    /** Opens a conversation row's "⋯" menu and picks an item (1 rename, 2 pin, 3 archive). */
    static void menu(Dialog browser, String title, int item) {
        // Climbs from the title to the clickable row so that the ⋯ search stays inside that row
        // and cannot hit another row's button.
        View row = find(content(browser), title);
        while (!row.hasOnClickListeners()) row = (View) row.getParent();
        tap(row, "⋯");
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // The menu listener is called directly with the item found by its id, as a tap on that
        // item would do.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
        idle();
    }

    @Test public void sharedTextIsReviewedIntoTheChatDraft() {
        Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "shared words");
        // The activity is built with a plain-text share intent rather than through start, so no
        // notice is accepted in advance.
        controller = Robolectric.buildActivity(MainActivity.class, share).setup();
        app = controller.get();
        until(() -> ShareInbox.count(app) == 1);
        // The first positive click closes the dialog on top, after which the latest dialog is the
        // 确认系统分享 review, whose confirmation moves the text into the draft and empties the inbox.
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(text(content(dialog())).contains("确认系统分享"));
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals("shared words", app.input.getText().toString());
        assertEquals(0, ShareInbox.count(app));
        assertEquals("已加入草稿，请核对后发送。", toast());
    }
}
