package bz.mochilab.mochibot;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;

/** Name and avatar of the selected assistant, per connection (BotProfile). */
public final class AssistantAppearanceScreen {
    static final int REQUEST = 51;
    // Transient prefs (never in workspace snapshots): the profile key and agent the picked image is meant for.
    static final String PENDING_KEY = "avatar.pending.key", PENDING_AGENT = "avatar.pending.agent";
    // The avatar slot of the open dialog, refreshed after a change; null when none is open.
    private static LinearLayout slot;

    private AssistantAppearanceScreen() {}

    public static void show(MainActivity a) {
        String agent = a.agent;
        LinearLayout content = a.vertical(); content.setPadding(a.dp(12), a.dp(8), a.dp(12), a.dp(8));
        ScrollView scroll = new ScrollView(a); scroll.addView(content);
        LinearLayout card = a.card(content, I18n.t("助手昵称与头像"), I18n.t("每个助手分别设置；头像保存在这台手机上。"));
        LinearLayout avatar = a.vertical(); avatar.setGravity(Gravity.CENTER_HORIZONTAL); avatar.setPadding(0, a.dp(10), 0, a.dp(10));
        card.addView(avatar); slot = avatar; refresh(a);
        card.addView(a.button(I18n.t("更换头像"), () -> pick(a, agent)));
        EditText name = a.field(I18n.t("给助手取个名字"), BotProfile.name(a, agent)); card.addView(name);
        card.addView(a.primary(I18n.t("保存昵称"), () -> {
            String value = name.getText().toString();
            a.work.execute(() -> {
                try { BotProfile.name(a, agent, value); a.toast(I18n.t("助手昵称已保存")); changed(a); }
                catch (Exception e) { a.error(e); }
            });
        }));
        card.addView(a.button(AppUpdates.text("恢复默认头像和昵称", "Reset avatar and name"), () -> a.work.execute(() -> {
            try {
                BotProfile.reset(a, agent);
                a.handler.post(() -> { if (a.alive) name.setText(BotProfile.name(a, agent)); });
                changed(a);
            } catch (Exception e) { a.error(e); }
        })));
        AlertDialog dialog = new AlertDialog.Builder(a).setView(scroll).setNegativeButton(I18n.t("关闭"), null).create();
        dialog.setOnDismissListener(d -> { if (slot == avatar) slot = null; });
        dialog.show();
    }

    static void refresh(MainActivity a) {
        LinearLayout view = slot;
        if (view == null) return;
        view.removeAllViews();
        int size = a.dp(72);
        view.addView(BotProfile.avatar(a, a.agent, size), new LinearLayout.LayoutParams(size, size));
    }

    /** Redraws the dialog's avatar and the page after a saved change; safe from any thread. */
    static void changed(MainActivity a) {
        a.handler.post(() -> { if (!a.alive) return; refresh(a); a.render(); });
    }

    static void pick(MainActivity a, String agent) {
        // The key is kept until the result arrives, so a connection change meanwhile is detected.
        Store.prefs(a).edit().putString(PENDING_KEY, BotProfile.key(a, agent)).putString(PENDING_AGENT, agent).commit();
        try {
            a.startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*").addCategory(Intent.CATEGORY_OPENABLE), REQUEST);
        } catch (RuntimeException e) {
            Store.prefs(a).edit().remove(PENDING_KEY).remove(PENDING_AGENT).commit();
            a.toast(AppUpdates.text("没有可用的图片选择器", "No image picker available"));
        }
    }

    /** From MainActivity.onActivityResult: true when the request code is the avatar picker's. */
    static boolean result(MainActivity a, int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST) return false;
        String key = Store.prefs(a).getString(PENDING_KEY, ""), agent = Store.prefs(a).getString(PENDING_AGENT, "");
        Store.prefs(a).edit().remove(PENDING_KEY).remove(PENDING_AGENT).commit();
        Uri source = data == null ? null : data.getData();
        if (resultCode != Activity.RESULT_OK || source == null) return true;
        if (key.isEmpty() || agent.isEmpty()) { a.toast(I18n.t("连接已变更，请重新选择头像")); return true; }
        a.work.execute(() -> {
            try { BotProfile.saveAvatar(a, agent, source, key); a.toast(I18n.t("头像已保存")); changed(a); }
            catch (Exception e) {
                if ("Connection changed".equals(e.getMessage())) a.toast(I18n.t("连接已变更，请重新选择头像")); else a.error(e);
            }
        });
        return true;
    }
}
