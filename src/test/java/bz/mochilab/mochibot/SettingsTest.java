package bz.mochilab.mochibot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import vendor.Vendor;

/** The settings page's services, driven through MainActivity against the connector and vendor stand-ins. */
public class SettingsTest extends AppTest {
    Vendor vendor;

    @After public void closeVendor() { if (vendor != null) vendor.close(); }

    @Test public void modelProfileIsAddedAndSelected() throws Exception {
        models();
        addModel("DeepSeek", "deepseek-chat");
        shows("DeepSeek · 使用中");
        // A second profile on the same provider lists the first one's model to choose from.
        tap(content(dialog()), "添加云端模型");
        Dialog form = dialog();
        set(form, "配置名称", "Backup");
        set(form, "API Key", "sk-test-12345678");
        tap(content(form), "读取可用模型");
        shows("选择模型");
        choose("deepseek-chat");
        assertEquals("deepseek-chat", field(content(form), "填写服务商提供的准确模型 ID").getText().toString());
        click(form, DialogInterface.BUTTON_POSITIVE);
        shows("Backup · 使用中");
        tap(content(dialog()), "切换使用");
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        shows("DeepSeek · 使用中");
        assertFalse(text(content(dialog())).contains("Backup · 使用中"));
    }

    @Test public void versionsAndRecoveryHistoryAfterAPauseAndResume() throws Exception {
        paired();
        connector.block("WORKSPACE_ACCESS_PAUSED");
        until(() -> { ConnectionAccess.check(app, true); return !"ready".equals(ConnectionAccess.state(app)); });
        connector.block(null);
        settings();
        tap(screen(), "高级设置");
        choose("刷新工作区版本");
        shows("0.1.0-stub");
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        tap(screen(), "高级设置");
        choose("工作区恢复记录");
        String history = String.valueOf(shadowOf((AlertDialog) dialog()).getMessage());
        assertTrue(history, history.startsWith("工作区状态：active\n最近技术暂停：") && history.contains("\n最近恢复："));
    }

    @Test public void badTokenLimitKeepsTheFormWithItsMessage() throws Exception {
        models();
        tap(content(dialog()), "添加云端模型");
        Dialog form = dialog();
        set(form, "填写服务商提供的准确模型 ID", "deepseek-chat");
        set(form, "API Key", "sk-test-12345678");
        set(form, "单次最大输出 token 数", "lots");
        click(form, DialogInterface.BUTTON_POSITIVE);
        assertEquals("请完整填写参数，token 上限需为整数", toast());
        assertTrue(form.isShowing());
        // More output than context: the connector refuses it and the form stays open.
        set(form, "单次最大输出 token 数", "65536");
        click(form, DialogInterface.BUTTON_POSITIVE);
        until(() -> "请检查上下文和输出 token 上限".equals(toast()));
        assertTrue(form.isShowing());
        set(form, "单次最大输出 token 数", "4096");
        click(form, DialogInterface.BUTTON_NEUTRAL);
        until(() -> "API 测试成功，配置尚未保存".equals(toast()));
        assertTrue(form.isShowing());
    }

    @Test public void userMemoryIsReadAndReplaced() throws Exception {
        paired();
        settings();
        tap(screen(), "助手记忆");
        shows("USER.md · 尚未创建");
        Dialog list = dialog();
        Dialog editor = editUserMd(list, "文件为空或尚未创建。", "我喜欢简短回答。");
        // The same editor still holds the old revision: a second save is refused, the draft kept.
        set(editor, "", "只用中文回答。");
        click(editor, DialogInterface.BUTTON_POSITIVE);
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        until(() -> text(content(editor)).contains("原文已经变更。草稿已保留"));
        assertEquals("只用中文回答。", field(content(editor), "").getText().toString());
        editUserMd(list, "我喜欢简短回答。", "只用中文回答。");
        tap(content(list), "查看或管理 USER.md");
        shows("只用中文回答。");
        tap(content(list), "刷新文件状态");
        until(() -> text(content(list)).contains("USER.md · 已存在 · 21 bytes"));
    }

    @Test public void assistantIsRenamedAndGetsAnAvatar() throws Exception {
        paired();
        settings();
        tap(screen(), "助手昵称与头像");
        Dialog appearance = dialog();
        set(appearance, "给助手取个名字", "小墨");
        tap(content(appearance), "保存昵称");
        until(() -> "助手昵称已保存".equals(toast()));
        assertEquals("小墨", BotProfile.name(app, "main"));
        set(appearance, "给助手取个名字", "一二三四五六七八九十一二三四五六七八九十一二三四五");
        tap(content(appearance), "保存昵称");
        until(() -> "昵称请填写1–24个字符，不要换行".equals(toast()));
        assertEquals("小墨", BotProfile.name(app, "main"));

        tap(content(appearance), "更换头像");
        ShadowActivity.IntentForResult pick = shadowOf(app).getNextStartedActivityForResult();
        assertEquals(AssistantAppearanceScreen.REQUEST, pick.requestCode);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        File png = File.createTempFile("avatar", ".png");
        png.deleteOnExit();
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", png);
        shadowOf(app).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        File avatar = new File(app.getFilesDir(), BotProfile.key(app, "main") + ".png");
        until(() -> "头像已保存".equals(toast()));
        assertTrue(avatar.isFile());
        assertEquals("", Store.prefs(app).getString(AssistantAppearanceScreen.PENDING_KEY, ""));
        // A result with no pick waiting for it is not saved.
        avatar.delete();
        shadowOf(app).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        until(() -> "连接已变更，请重新选择头像".equals(toast()));
        assertFalse(avatar.exists());

        tap(content(appearance), "恢复默认头像和昵称");
        until(() -> "我的助手".equals(BotProfile.name(app, "main")));
    }

    @Test public void languageSwitchesToEnglishAndBack() {
        start(true);
        settings();
        tap(screen(), "APP语言");
        choose("英语");
        app = controller.get();
        idle();
        assertEquals("settings", app.page);
        assertTrue(text(screen()).contains("Workspace connection"));
        assertEquals("", Store.prefs(app).getString("uiPageAfterLanguage", ""));
        tap(screen(), "App language");
        choose("Simplified Chinese");
        app = controller.get();
        idle();
        assertEquals("settings", app.page);
        assertTrue(text(screen()).contains("工作区连接"));
    }

    @Test public void timeAndPlaceAsksForLocation() {
        start(true);
        settings();
        tap(screen(), "设置时间与城市");
        Dialog editor = dialog();
        tap(content(editor), "获取所在城市");
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.PermissionsRequest request = shadowOf(app).getLastRequestedPermission();
        assertEquals(TimePlaceSettings.PERMISSION, request.requestCode);
        app.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        idle();
        assertTrue(text(content(editor)).contains("未授权定位，可手动填写城市。"));
    }

    @Test public void updateIsDownloadedVerifiedAndOffered() throws Exception {
        vendor = Vendor.start(443);
        vendor.update(2, "1.1", "stand-in apk 1.1".getBytes());
        start(true);
        settings();
        tap(screen(), "高级设置");
        choose("检查更新");
        shows("安装新版本？");
        assertTrue(AppUpdates.pending(app));
        assertTrue(text(content(dialog())).contains("版本 1.1 已下载并通过校验"));
        boolean[] installed = {false};
        app.getApplicationContext().getPackageManager().getPackageInstaller().registerSessionCallback(new PackageInstaller.SessionCallback() {
            public void onCreated(int id) {}
            public void onBadgingChanged(int id) {}
            public void onActiveChanged(int id, boolean active) {}
            public void onProgressChanged(int id, float progress) {}
            public void onFinished(int id, boolean success) { installed[0] = success; }
        }, app.handler);
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        until(() -> installed[0]);
        tap(screen(), "高级设置");
        choose("安装已下载版本");
        assertTrue(text(content(dialog())).contains("安装新版本？"));
    }

    @Test public void tamperedUpdateIsRefused() throws Exception {
        vendor = Vendor.start(443);
        start(true);
        settings();
        tap(screen(), "高级设置");
        choose("检查更新");
        until(() -> "已是最新版本".equals(toast()));
        vendor.update(2, "1.1", "stand-in apk 1.1".getBytes());
        vendor.tamper(true);
        tap(screen(), "高级设置");
        choose("检查更新");
        until(() -> toast().startsWith("检查更新失败："));
        assertFalse(AppUpdates.pending(app));
        String[] kept = new File(app.getFilesDir(), "updates").list();
        assertTrue(kept == null || kept.length == 0);
        assertEquals("", Store.prefs(app).getString(AppUpdates.KEY, ""));
    }

    @Test public void usageIsReportedOnlyAfterOptInAndHourly() throws Exception {
        vendor = Vendor.start(443);
        start(true);
        resume();
        settings();
        tap(screen(), "高级设置");
        choose("隐私政策");
        Switch usage = (Switch) find(content(dialog()), "发送匿名使用统计");
        assertFalse(usage.isChecked());
        quiet(() -> !vendor.usageReports().isEmpty());
        usage.performClick();
        resume();
        until(() -> vendor.usageReports().size() == 1 && Store.prefs(app).getLong("usageSentAt", 0) > 0);
        JSONObject report = new JSONObject(vendor.usageReports().get(0));
        assertEquals(3, report.length());
        assertEquals("zh-CN", report.getString("language"));
        assertEquals(Store.prefs(app).getString("usageInstallId", ""), report.getString("id"));
        resume();
        quiet(() -> vendor.usageReports().size() > 1);
        Store.prefs(app).edit().putLong("usageSentAt", System.currentTimeMillis() - 3_600_001).commit();
        resume();
        until(() -> vendor.usageReports().size() == 2);
        assertEquals(report.getString("id"), new JSONObject(vendor.usageReports().get(1)).getString("id"));
    }

    // ---- helpers ----

    void settings() { tap(app.findViewById(android.R.id.content), "设置"); }

    void resume() { controller.pause().resume(); idle(); }

    void models() throws Exception {
        paired();
        settings();
        tap(screen(), "模型设置");
        shows("添加云端模型");
    }

    void addModel(String label, String model) {
        tap(content(dialog()), "添加云端模型");
        Dialog form = dialog();
        set(form, "配置名称", label);
        set(form, "填写服务商提供的准确模型 ID", model);
        set(form, "API Key", "sk-test-12345678");
        click(form, DialogInterface.BUTTON_POSITIVE);
    }

    /** Opens USER.md from the memory list, checks its text, and saves new content through the editor. */
    Dialog editUserMd(Dialog list, String before, String after) {
        tap(content(list), "查看或管理 USER.md");
        shows("编辑此文件");
        assertTrue(text(content(dialog())).contains(before));
        tap(content(dialog()), "编辑此文件");
        Dialog editor = dialog();
        set(editor, "", after);
        click(editor, DialogInterface.BUTTON_POSITIVE);
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        until(() -> text(content(editor)).contains("文件已更新"));
        return editor;
    }

    /** Waits until the latest dialog is showing and contains the text. */
    static void shows(String text) { until(() -> dialog() != null && dialog().isShowing() && text(content(dialog())).contains(text)); }

    /** Clicks the item with this label in the latest list dialog. */
    static void choose(String label) {
        ListView items = ((AlertDialog) dialog()).getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++)
            if (items.getAdapter().getItem(i).toString().equals(label)) { shadowOf((AlertDialog) dialog()).clickOnItem(i); idle(); return; }
        throw new AssertionError("no item: " + label);
    }

    /** The text field with this hint (the first field for ""). */
    static EditText field(View root, String hint) {
        for (View view : views(root))
            if (view instanceof EditText && (hint.isEmpty() || hint.contentEquals(((EditText) view).getHint()))) return (EditText) view;
        throw new AssertionError("no field: " + hint);
    }

    static void set(Dialog dialog, String hint, String value) { field(content(dialog), hint).setText(value); idle(); }

    static String toast() { String text = ShadowToast.getTextOfLatestToast(); return text == null ? "" : text; }

    /** Asserts the condition stays false for a second of background work. */
    static void quiet(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 20; i++) { idle(); assertFalse(condition.getAsBoolean()); Thread.sleep(50); }
    }
}
