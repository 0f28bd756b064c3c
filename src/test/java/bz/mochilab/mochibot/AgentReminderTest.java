package bz.mochilab.mochibot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.PopupMenu;

import com.huawei.hms.push.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPopupMenu;

/** Agent reminders against the connector stand-in: reception, speech, history, tasks, catch-up, push. */
public class AgentReminderTest extends AppTest {
    @Before public void tone() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60_000, 0));
    }

    /** Opens the reminders page and turns agent reminders on ("开启语音提醒" → "开启"). */
    void enable() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        tap(screen(), "提醒");
        tap(screen(), "开启语音提醒");
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(DirectReminders.enabled(app));
    }

    @Test public void enabledRemindersReceiveSpeakAndListAnAgentEvent() throws Exception {
        paired();
        enable();
        run(MonitorService.class, started(MonitorService.class));
        String id = connector.event("该出门了");
        Intent request = started(SpeechService.class);
        assertEquals(id, request.getStringExtra("eventId"));
        SpeechService speech = run(SpeechService.class, request).get();
        assertTrue(SpeechService.remoteActive);
        assertEquals("该出门了", say(speech));
        assertFalse(SpeechService.remoteActive);
        assertEquals("中文语音播放完成", Store.prefs(app).getString("directLastOutcome", ""));
        app.render();
        until(() -> text(screen()).contains("该出门了"));
        assertTrue(text(screen()).contains("待处理：0"));
    }

    @Test public void taskFromChatIsPausedAndCancelledOnTheTasksCard() throws Exception {
        paired();
        app.input.setText("5分钟后提醒我开会");
        tap(screen(), "发送");
        tap(screen(), "提醒");
        // The stand-in makes the task when the message is submitted; the card is refreshed until it lists it.
        until(() -> {
            String shown = text(screen());
            if (shown.contains("还没有自动提醒")) tap(screen(), "刷新任务");
            return shown.contains("5分钟后提醒我开会");
        });
        assertTrue(text(screen()).contains("已启用"));
        task("暂停原任务");
        until(() -> text(screen()).contains("已暂停"));
        task("取消提醒");
        until(() -> text(screen()).contains("已取消"));
    }

    /** Chooses action from the task row's "⋯" menu and confirms it. */
    void task(String action) {
        for (View view : views(screen()))
            if (view instanceof Button && String.valueOf(view.getContentDescription()).startsWith("任务操作：")) view.performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        MenuItem chosen = null;
        for (int i = 0; i < menu.getMenu().size(); i++) if (menu.getMenu().getItem(i).getTitle().toString().equals(action)) chosen = menu.getMenu().getItem(i);
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(chosen);
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
    }

    /** Runs the scheduled catch-up job as JobScheduler would, until it finishes; true when it asked for a retry. */
    boolean runCatchup() {
        JobInfo job = app.getSystemService(JobScheduler.class).getPendingJob(CatchupScheduler.PERIODIC);
        assertEquals(CatchupService.class.getName(), job.getService().getClassName());
        CatchupService service = run(CatchupService.class, null).get();
        JobParameters params = new JobParameters(null, null, job.getId(), job.getExtras(), null, null, 0, false, false, false, null, null, null);
        assertTrue(service.onStartJob(params));
        until(() -> shadowOf(service).getIsJobFinished());
        return shadowOf(service).getIsRescheduleNeeded();
    }

    @Test public void catchupJobFetchesAndSpeaksAnEvent() throws Exception {
        paired();
        enable();
        String id = connector.event("交房租");
        assertFalse(runCatchup());
        Intent request = started(SpeechService.class);
        assertEquals(id, request.getStringExtra("eventId"));
        assertEquals("交房租", say(run(SpeechService.class, request).get()));
    }

    @Test public void pushDataMessageIsDeliveredAndRemoteRemindersTurnOff() throws Exception {
        ShadowBuild.setManufacturer("HUAWEI");
        paired();
        enable();
        until(() -> connector.pushRegistrations() == 1);
        String id = connector.event("取快递");
        HuaweiMessageService hms = run(HuaweiMessageService.class, null).get();
        Thread callback = new Thread(() -> hms.onMessageReceived(new RemoteMessage("{\"type\":\"mochibot_event\",\"eventId\":\"" + id + "\"}")));
        callback.start();
        callback.join();
        assertEquals("取快递", started(SpeechService.class).getStringExtra("text"));

        tap(screen(), "关闭远程提醒");
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        until(() -> connector.pushRegistrations() == 0);
        assertFalse(DirectReminders.enabled(app));
        assertFalse(CatchupScheduler.enabled(app));
    }

    @Test public void blockedWorkspaceStopsReception() throws Exception {
        paired();
        enable();
        MonitorService monitor = run(MonitorService.class, started(MonitorService.class)).get();
        CatchupScheduler.enable(app);
        connector.block("WORKSPACE_TRIAL_ENDED");
        until(() -> ConnectionAccess.blocked(app));
        String issue = ConnectionAccess.issue(app);
        until(() -> issue.equals(String.valueOf(shadowOf(monitor).getLastForegroundNotification().extras.get(Notification.EXTRA_TEXT))));
        connector.event("不应播报");
        assertTrue("the catch-up job fetches nothing and retries later", runCatchup());
        for (Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; )
            assertNotEquals(SpeechService.class.getName(), next.getComponent().getClassName());
        app.render();
        assertTrue(text(screen()).contains(issue));
    }
}
