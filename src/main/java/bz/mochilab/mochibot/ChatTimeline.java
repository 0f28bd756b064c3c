/*
 * Reconciles the chat message container with one page of up to 50 history items plus, on the
 * newest page, live reply previews, reusing existing views where it can. Views and the JSON text
 * they were built from are cached by key, so a bubble is rebuilt only when its item's text
 * changes, and both caches are dropped when the container object changes. render builds the wanted
 * views in display order, removes children no longer wanted, inserts or moves the rest into place,
 * prunes the caches, then chooses where to scroll.
 */
package bz.mochilab.mochibot;

import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

final class ChatTimeline {
    private final Map<String, View> views = new HashMap<>();
    private final Map<String, String> snapshots = new HashMap<>();
    private LinearLayout parent;

    void render(MainActivity act, boolean older) {
        if (act.messages == null || act.chatScroll == null) return;
        // Read before drawing, so a change made while drawing is drawn on the next tick.
        long revision = Store.prefs(act).getLong("chatRevision", 0);
        String conversation = act.conversation(act.agent);
        // The scope and conversation together identify what is shown; when either changes, paging
        // and any pending jump start over.
        String renderedScope = ConversationArchive.scope(act) + "|" + conversation;
        if (!renderedScope.equals(act.renderedConversation)) {
            act.historyOffset = 0;
            act.jumpHistoryKey = "";
            act.renderedConversation = renderedScope;
        }
        // Cached views belong to the old container, so a new container starts with empty caches.
        if (parent != act.messages) {
            parent = act.messages;
            views.clear();
            snapshots.clear();
        }
        // Loading another page, or being within 100 dp of the bottom, means the view should follow
        // the newest content afterwards.
        boolean stickToBottom = older
                || parent.getHeight() - act.chatScroll.getScrollY() - act.chatScroll.getHeight() < act.dp(100f);
        int previousScroll = act.chatScroll.getScrollY();
        JSONArray history;
        int totalHistory;
        boolean cacheFallback = false;
        // If the history store fails, the cached array for the conversation is shown whole, its
        // length is used as the total, and a notice is put first.
        try {
            history = ConversationHistory.page(act, conversation,
                    act.historyOffset, 50);
            totalHistory = ConversationHistory.get(act).count(
                    ConversationArchive.scope(act), conversation);
        } catch (Exception e) {
            cacheFallback = true;
            history = Store.array(act, "history." + conversation);
            totalHistory = history.length();
        }
        LinkedHashMap<String, View> rendered = new LinkedHashMap<>();
        if (cacheFallback) {
            rendered.put("history-error", act.label(AppUpdates.text(
                    "长期记录暂时无法读取，当前消息仍保留；请检查设备存储。",
                    "History storage is unavailable. Recent messages remain; check device storage."),
                    13, MainActivity.MUTED));
        }
        // Another page exists when the total exceeds offset plus 50: with 120 items the button
        // shows at offset 0 and 50 but not at 100.
        if (totalHistory > act.historyOffset + 50) {
            rendered.put("older", act.button(AppUpdates.text("查看更早消息", "Earlier messages"), () -> {
                act.historyOffset += 50;
                render(act, true);
            }));
        }
        // The welcome card appears only when both the page and the total are empty, and it is
        // reused from the cache after the first build.
        if (history.length() == 0 && totalHistory == 0) {
            View empty = views.get("welcome");
            if (empty == null) {
                LinearLayout welcome = card(act, AppUpdates.text(
                                "让 AI 帮你做事，在需要时主动语音提醒。",
                                "Let AI get things done and alert you by voice when it matters."),
                        AppUpdates.text("交代任务、设定时间，或让 AI 持续关注一件事。",
                                "Give AI a task, set a time, or ask it to watch a condition."));
                empty = welcome;
                act.reminderHelp(welcome, true);
            }
            rendered.put("welcome", empty);
        }
        for (int itemIndex = 0; itemIndex < history.length(); itemIndex++) {
            JSONObject item = history.optJSONObject(itemIndex);
            if (item == null) continue;
            String key = ConversationHistory.key(item);
            String snapshot = item.toString();
            View bubble = views.get(key);
            // Comparing the item's full JSON text catches any change, so an edited message gets a
            // fresh bubble under the same key.
            if (bubble == null || !snapshot.equals(snapshots.get(key))) {
                bubble = act.bubble(item.optString("role"), item.optString("text"),
                        item.optJSONArray("files"), item.optString("job"), item.optLong("time"));
                snapshots.put(key, snapshot);
            }
            rendered.put(key, bubble);
        }
        if (act.historyOffset > 0) {
            // Moving back is clamped at 0, so an offset of 30 returns to 0 rather than -20.
            rendered.put("newer", act.button(AppUpdates.text("查看更新消息", "Newer messages"), () -> {
                act.historyOffset = Math.max(0, act.historyOffset - 50);
                render(act, true);
            }));
        }
        // Live previews are shown only on the newest page, after the history, keyed with a "live:"
        // prefix.
        if (act.historyOffset == 0) {
            JSONArray previews = JobStreams.previews(act, conversation);
            for (int previewIndex = 0; previewIndex < previews.length(); previewIndex++) {
                JSONObject preview = previews.optJSONObject(previewIndex);
                if (preview == null) continue;
                String key = "live:" + preview.optString("id");
                String snapshot = preview.toString();
                View bubble = views.get(key);
                if (bubble == null || !snapshot.equals(snapshots.get(key))) {
                    bubble = card(act, AppUpdates.text("正在回复…", "Replying…"),
                            preview.optString("eventPreview"));
                    if (preview.optBoolean("eventTruncated")) {
                        ((LinearLayout) bubble).addView(act.label(AppUpdates.text(
                                "预览已精简，完成后以最终回复为准。",
                                "Preview was shortened; the final reply is authoritative."), 12, MainActivity.MUTED));
                    }
                    snapshots.put(key, snapshot);
                }
                rendered.put(key, bubble);
            }
        }
        // Walking backwards keeps the indices of children not yet visited valid while removing.
        for (int childIndex = parent.getChildCount() - 1; childIndex >= 0; childIndex--) {
            if (!rendered.containsValue(parent.getChildAt(childIndex))) {
                parent.removeViewAt(childIndex);
            }
        }
        // After the removal every remaining child is wanted, so placing each wanted view at its
        // index, detaching it from wherever it sits (including a later slot in this container),
        // leaves the children in the map's order.
        int child = 0;
        for (View bubble : rendered.values()) {
            if (parent.getChildAt(child) != bubble) {
                if (bubble.getParent() instanceof ViewGroup) {
                    ((ViewGroup) bubble.getParent()).removeView(bubble);
                }
                parent.addView(bubble, child);
            }
            child++;
        }
        // The caches keep only keys shown now, so views for items that left the page are released;
        // then every shown view, buttons included, is cached.
        views.keySet().retainAll(rendered.keySet());
        snapshots.keySet().retainAll(rendered.keySet());
        views.putAll(rendered);
        act.chatRevision = revision;
        // A pending jump is consumed once: its view is highlighted and scrolled to after layout.
        // Otherwise the newest page follows the bottom when stickToBottom holds, and anything else
        // restores the earlier position, or the top after a page button.
        View target = rendered.get(act.jumpHistoryKey);
        act.jumpHistoryKey = "";
        if (target != null) {
            target.setBackground(act.bg(0xfffff4d7, 16));
            act.chatScroll.post(() -> act.chatScroll.scrollTo(0, target.getTop()));
        } else if (stickToBottom && act.historyOffset == 0) {
            act.scroll();
        } else {
            act.chatScroll.post(() -> act.chatScroll.scrollTo(0, older ? 0 : previousScroll));
        }
    }

    // Builds a card through a throwaway container and detaches it so it can be placed elsewhere.
    private LinearLayout card(MainActivity act, String t, String body) {
        LinearLayout holder = act.vertical();
        LinearLayout card = act.card(holder, t, body);
        // Android refuses to add a view that still has a parent, so the card must leave holder
        // first.
        holder.removeView(card);
        return card;
    }
}
