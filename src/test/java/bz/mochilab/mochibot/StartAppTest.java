package bz.mochilab.mochibot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartAppTest extends AppTest {
    @Test public void startOpensEachPage() {
        start(true);
        assertTrue(text(screen()).contains("让 AI 帮你做事"));
        for (String[] page : new String[][]{{"提醒", "我的提醒"}, {"设置", "工作区连接"}, {"Skills", "AI技能"}, {"聊天", "任务记录"}}) {
            tap(app.findViewById(android.R.id.content), page[0]);
            assertTrue(page[1], text(screen()).contains(page[1]));
        }
        assertEquals("chat", app.page);
    }

    @Test public void privacyNoticeBlocksRemoteWorkUntilAccepted() {
        start(false);
        assertFalse(PrivacyNotice.accepted(app));
        Exception refused = null;
        try { Api.connection(app, "/v1/status", "GET"); } catch (Exception e) { refused = e; }
        assertTrue(refused != null && refused.getMessage().contains("隐私"));
    }
}
