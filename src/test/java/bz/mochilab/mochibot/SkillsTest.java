package bz.mochilab.mochibot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import vendor.Vendor;

/** The skills page: the vendor's catalogue, search, the install request and the connector's readiness check. */
public class SkillsTest extends AppTest {
    Vendor vendor;

    @After public void closeVendor() { if (vendor != null) vendor.close(); }

    @Test public void catalogueFiltersAndInstallRequestReachesReadiness() throws Exception {
        vendor = Vendor.start(443);
        paired();
        catalogue();
        assertTrue(text(screen()).contains("显示 3 / 3 项 · 目录共 3"));
        EditText search = search();
        search.setText("没有这个");
        idle();
        assertTrue(text(screen()).contains("没有匹配的AI技能，试试其他关键词。"));
        search.setText("PDF-TOOLS");
        idle();
        assertTrue(text(screen()).contains("显示 1 / 1 项"));
        assertFalse(text(screen()).contains("天气简报"));
        assertTrue(text(screen()).contains("可安装 · 尚未检查"));

        tap(screen(), "交给我的助手安装");
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals("chat", app.page);
        assertTrue(app.input.getText().toString().contains("安装 pdf-tools（PDF 工具"));
        tap(screen(), "发送");
        // The page refreshes the chat on a one-second ticker: let the clock run.
        ticking(() -> text(screen()).contains("已记录技能 pdf-tools 为已安装"));

        tap(app.findViewById(android.R.id.content), "Skills");
        tap(screen(), "已安装技能与配置");
        until(() -> text(content(dialog())).contains("来自OpenClaw实际依赖检查"));
        assertTrue(text(content(dialog())).contains("pdf-tools\n依赖就绪 · 尚未实测"));
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        tap(app.findViewById(android.R.id.content), "Skills");
        search().setText("pdf");
        idle();
        assertTrue(text(screen()).contains("已安装 · 依赖就绪 · 尚未实测"));
    }

    @Test public void installWithoutConnectionAsksToConnect() throws Exception {
        vendor = Vendor.start(443);
        start(true);
        catalogue();
        tap(screen(), "交给我的助手安装");
        assertEquals("请先在连接管理中连接助手。", ShadowToast.getTextOfLatestToast());
        assertEquals("settings", app.page);
    }

    /** Opens the skills page and refreshes the catalogue (an earlier test may have tried it already). */
    void catalogue() {
        tap(app.findViewById(android.R.id.content), "Skills");
        tap(screen(), "刷新目录");
        until(() -> text(screen()).contains("天气简报"));
    }

    EditText search() {
        for (View view : views(screen()))
            if (view instanceof EditText && "搜索整个目录".contentEquals(((EditText) view).getHint())) return (EditText) view;
        throw new AssertionError("no search field");
    }
}
