package bz.mochilab.mochibot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/** The agent reminders' local history and the retry of reminders whose speech failed, on the reminders page. */
public class ReminderInboxTest extends AppTest {
    @Before public void tone() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60_000, 0));
    }

    /** Pairs, turns agent reminders on from the reminders page and lets the connector send one event; returns its speech request. */
    Intent received(String text) throws Exception {
        paired();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        tap(screen(), "提醒");
        tap(screen(), "开启语音提醒");
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        run(MonitorService.class, started(MonitorService.class));
        connector.event(text);
        return started(SpeechService.class);
    }

    /** Some text view on screen shows exactly this text. */
    boolean shows(String exact) {
        for (View view : views(screen())) if (view instanceof TextView && ((TextView) view).getText().toString().equals(exact)) return true;
        return false;
    }

    @Test public void receivedReminderIsDeletedRestoredAndCleared() throws Exception {
        received("浇花");
        app.render();
        until(() -> shows("浇花"));
        tap(screen(), "删除");
        until(() -> !shows("浇花"));
        tap(screen(), "已删除");
        until(() -> shows("浇花") && shows("恢复"));
        tap(screen(), "恢复");
        until(() -> shows("暂无记录"));
        tap(screen(), "返回已收到");
        until(() -> shows("浇花"));
        tap(screen(), "清空历史");
        until(() -> dialog().isShowing() && text(content(dialog())).contains("将当前 1 条记录移到“已删除”"));
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        until(() -> shows("暂无记录"));
        tap(screen(), "已删除");
        until(() -> shows("浇花"));
    }

    /** Lets the speech service fail to start its voice, as when no engine is usable. */
    void failSpeech(Intent request) {
        SpeechService speech = run(SpeechService.class, request).get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(SpeechService.RING_MS));
        shadowOf(speech.engine).getOnInitListener().onInit(TextToSpeech.ERROR);
        idle();
    }

    @Test public void reminderWhoseSpeechKeptFailingIsRetriedFromThePage() throws Exception {
        Intent request = received("取药");
        for (int attempt = 1; ; attempt++) {
            failSpeech(request);
            if (attempt == ReminderLedger.MAX_ATTEMPTS) break;
            // Stands for the backoff time passing: the pending reminder is due again at once.
            ReminderLedger ledger = EventDelivery.read(app);
            for (ReminderLedger.Item item : ledger.pending.values()) item.retryAt = 0;
            EventDelivery.save(app, ledger);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            request = started(SpeechService.class);
        }
        app.render();
        assertTrue(text(screen()).contains("待处理：1 · 需重试：1"));
        tap(screen(), "重试投递");
        request = started(SpeechService.class);
        assertEquals("取药", request.getStringExtra("text"));
        assertEquals("取药", say(run(SpeechService.class, request).get()));
        app.render();
        assertTrue(text(screen()).contains("待处理：0 · 需重试：0"));
    }
}
