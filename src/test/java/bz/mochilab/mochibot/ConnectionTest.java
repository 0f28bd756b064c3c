/*
 * Exercises pairing and connection handling through MainActivity and the settings and workspace
 * screens: a Connector started for each test supplies pairing codes, the test pastes or confirms
 * them, then checks what Store's preferences, ConnectionState and the settings summary hold. A
 * second connector, other, lets one test pair a second workspace and switch back to the first.
 * Most steps click the latest AlertDialog, so the helpers check its title before clicking.
 */
package bz.mochilab.mochibot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import connector.Connector;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Pairing, pin checks, disconnect and reconnect, saved workspaces and blocked access, through MainActivity. */
public class ConnectionTest extends AppTest {
    /**
     * The second workspace's connector; it is closed in closeOther, apart from the base class's
     * connector.
     */
    Connector other;

    @After public void closeOther() { if (other != null) other.close(); }

    static String title() { return String.valueOf(shadowOf((AlertDialog) dialog()).getTitle()); }

    /**
     * The saved connection address; an empty string means nothing was saved.
     */
    String url() { return Store.prefs(app).getString("url", ""); }

    /** Pastes a code into the settings page's paste dialog and reads it. */
    void paste(String code) {
        SettingsScreen.paste(app);
        // Every EditText in the paste dialog gets the code, then the positive button submits it.
        for (View view : views(content(dialog()))) if (view instanceof EditText) ((EditText) view).setText(code);
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
    }

    /** Confirms the pairing dialog and waits for the pairing to end. */
    void confirm() {
        // Checking the title first makes sure the latest dialog is the pairing prompt and not some
        // earlier one.
        assertEquals(I18n.t("绑定自己的龙虾？"), title());
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        until(() -> !app.connecting);
    }

    @Test public void pairByPastedCodeAndRefuseABadOne() throws Exception {
        connector = Connector.start(0);
        start(true);
        tap(app.findViewById(android.R.id.content), "设置");
        assertEquals("尚未连接", SettingsScreen.connectionSummary(app));
        // A link that is not a pairing code is refused with a toast and opens no pairing prompt.
        paste("https://example.com/not-a-code");
        assertEquals(I18n.t("这不是MochiBot配对码"), ShadowToast.getTextOfLatestToast());
        paste(connector.pairingCode());
        confirm();
        assertEquals("绑定成功", title());
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(connector.url(), url());
        // Success stores both the connector's address and its certificate pin.
        assertEquals(connector.pin(), Store.prefs(app).getString("tls.pin", ""));
        tap(app.findViewById(android.R.id.content), "设置");
        assertEquals("已连接", SettingsScreen.connectionSummary(app));
        assertTrue(text(screen()).contains("已连接"));
    }

    @Test public void refusedRePairKeepsTheWorkingConnection() throws Exception {
        paired();
        // paired leaves the success dialog open; closing it lets paste open its own dialog.
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        // Only the code parameter is swapped for a used value, so the address and pin still match
        // but the connector refuses; the working connection must survive.
        paste(connector.pairingCode().replaceAll("code=[^&]+", "code=already-used"));
        confirm();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("设备授权已失效"));
        assertEquals(connector.url(), url());
        assertFalse(ConnectionState.paused(app));
        ChatTest.send(app, "still here");
        ChatTest.replied(app, "Echo: still here");
    }

    @Test public void pinMismatchSavesNoConnection() throws Exception {
        connector = Connector.start(0);
        start(true);
        String pin = connector.pin();
        // Keeps the first 63 characters of the pin and makes the last one 1 if it was 0, else 0,
        // so the pin always differs, and nothing may be saved.
        app.confirmPair(connector.pairingCode().replace(pin, pin.substring(0, 63) + (pin.endsWith("0") ? "1" : "0")));
        confirm();
        assertEquals("", url());
        assertEquals("", Store.prefs(app).getString("token", ""));
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains(I18n.t("服务器证书不匹配，请重新扫码确认")));
    }

    @Test public void disconnectThenReconnect() throws Exception {
        paired();
        app.disconnect();
        assertEquals(I18n.t("断开当前龙虾连接？"), title());
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(ConnectionState.paused(app));
        assertEquals("已断开", SettingsScreen.connectionSummary(app));
        // The diagnostics text starts by naming the paused state, then after reconnecting the
        // normal one.
        assertTrue(NetworkDiagnostics.check(app).startsWith("当前连接：已断开连接"));
        SettingsScreen.reconnect(app);
        until(() -> !app.connecting);
        assertFalse(ConnectionState.paused(app));
        assertEquals("ready", ConnectionAccess.state(app));
        assertEquals(connector.url(), url());
        assertTrue(NetworkDiagnostics.check(app).startsWith("当前连接：工作区连接正常。"));
    }

    @Test public void switchingWorkspacesKeepsEachOnesChats() throws Exception {
        paired();
        // A message is written straight into workspace A's conversation so it can be looked for
        // after switching.
        ChatClient.append(app, app.conversation(app.agent), "user", "来自工作区A的消息", System.currentTimeMillis(), null, "local-a");
        other = Connector.start(0);
        // Workspace B's host is longer than a workspace name may be.
        String host = "connector-reached-through-a-long-tunnel-name.home.users.example";
        // Pairing B through the long host saves that address, which the next assertion checks.
        app.confirmPair(other.pairingCode().replace("127.0.0.1", host));
        confirm();
        assertEquals(other.url().replace("127.0.0.1", host), url());
        tap(app.findViewById(android.R.id.content), "聊天");
        assertFalse(text(screen()).contains("来自工作区A的消息"));
        WorkspaceScreen.show(app);
        until(() -> dialog() != null && "我的工作区".equals(title()));
        // The row of workspace A: the card holding its address.
        ((View) find(content(dialog()), connector.url() + "\n").getParent()).performClick();
        idle();
        shadowOf((AlertDialog) dialog()).clickOnItem(0); // 切换到此工作区
        // Switching reconnects in the background; the wait lasts until the saved address is A's
        // again.
        until(() -> !app.connecting && connector.url().equals(url()));
        assertFalse(ConnectionState.paused(app));
        tap(app.findViewById(android.R.id.content), "聊天");
        assertTrue(text(screen()).contains("来自工作区A的消息"));
    }

    @Test public void blockedWorkspaceShowsTrialBanner() throws Exception {
        paired();
        connector.block("WORKSPACE_TRIAL_ENDED");
        // The check is repeated with true until the blocked state reads trial_ended.
        until(() -> { ConnectionAccess.check(app, true); return "trial_ended".equals(ConnectionAccess.state(app)); });
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the screen's one-second tick
        assertEquals(View.VISIBLE, app.banner.getVisibility());
        assertTrue(text(app.banner), text(app.banner).contains("7天试用已结束"));
        // find throws when the text is missing, so this asserts that the subscription link is
        // shown.
        find(app.banner, "查看托管订阅方案");
    }
}
