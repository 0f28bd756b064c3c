/*
 * Builds a searchable screen for a public skills catalogue: it loads the locally cached list for
 * the current locale, draws rows filtered by the search text in growing pages, and fetches a fresh
 * list from a JSON endpoint in the background. Each fetched response is checked, normalized and
 * committed to preferences together with a check time and the raw item count. The screen then
 * rereads that cache rather than using the response directly. Static sets keyed by locale, guarded
 * by the class lock, record which locales were already fetched, which have a request running and
 * which failed to save. A weak reference to the latest shown view lets background callbacks update
 * whichever screen is current, and a 25-second timer races the request so that only one of them
 * reports the outcome.
 */
package bz.mochilab.mochibot;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONObject;

public final class SkillsCatalog {
    static final String ENDPOINT =
        "https://skills-host.example/Api/Api.ashx?action=public.catalog&locale=";
    /**
     * Locales whose fetch has started in this process; it is added even for forced refreshes and
     * is passed to SkillsCatalogPolicy.shouldFetch together with hasCache and force.
     */
    private static final java.util.Set<String> attempted = new java.util.HashSet<String>();
    /**
     * Locales with a request running; a second fetch for the same locale only shows the updating
     * state and returns.
     */
    private static final java.util.Set<String> inFlight = new java.util.HashSet<String>();
    /**
     * Locales whose last cache commit returned false; a later successful commit removes the
     * locale, and status shows a retry message while it is present.
     */
    private static final java.util.Set<String> unconfirmedCache = new java.util.HashSet<String>();
    /**
     * Only the most recently shown view is reachable here, so callbacks from older requests update
     * the newest screen of the same locale, or nothing.
     */
    private static java.lang.ref.WeakReference<CatalogueView> active =
        new java.lang.ref.WeakReference<CatalogueView>(null);

    /**
     * A response without ok set to true fails with a localized message; a missing data or items
     * key makes getJSONObject or getJSONArray throw.
     */
    public static JSONArray parse(JSONObject response) throws Exception {
        if (!response.optBoolean("ok")) throw new Exception(I18n.t("技能列表暂时不可用"));
        return normalize(response.getJSONObject("data").getJSONArray("items"));
    }

    /**
     * Items with ids or slugs outside the patterns are skipped, and on a duplicate the first item
     * wins. Because ids.add runs first, an item with a new id but a repeated slug is skipped, yet
     * its id stays recorded, so a later item with that id is skipped too. More than 5000 items
     * aborts the whole call.
     */
    static JSONArray normalize(JSONArray source) throws Exception {
        if (source.length()>5000) throw new Exception("Catalogue too large");
        List<JSONObject> values=new ArrayList<JSONObject>();
        java.util.Set<String> ids=new java.util.HashSet<String>();
        java.util.Set<String> slugs=new java.util.HashSet<String>();
        for(int i=0;i<source.length();i++){
            JSONObject item=source.getJSONObject(i);
            String id=item.optString("id"), slug=item.optString("slug");
            if(!id.matches("[A-Za-z0-9_-]{1,80}") || !slug.matches("[a-z0-9-]{1,100}")) continue;
            if(!ids.add(id) || !slugs.add(slug)) continue;
            JSONObject value=new JSONObject();
            // Only these seven fields are copied, each as a string, so a missing field becomes an
            // empty string; any single field over 20000 characters aborts the whole normalization.
            for(String name:new String[]{"id","slug","title","summary","accessType","latestVersion","publishedUtc"}){
                String text=item.optString(name);
                if(text.length()>20000) throw new Exception("Catalogue field too large");
                value.put(name,text);
            }
            values.add(value);
        }
        // Sorts newest first by plain string comparison of publishedUtc, which orders ISO-style
        // timestamps by time; entries without a date compare lowest and end up last.
        Collections.sort(values,(a,b)->b.optString("publishedUtc").compareTo(a.optString("publishedUtc")));
        JSONArray result=new JSONArray();
        for(JSONObject value:values) result.put(value);
        return result;
    }

    static String key(String language) { return "skills.public.catalog."+language; }

    public static void show(MainActivity activity) {
        CatalogueView view = new CatalogueView(activity);
        active = new java.lang.ref.WeakReference<CatalogueView>(view);
        view.show();
    }

    private static final class CatalogueView {
        final MainActivity activity;
        final String language;
        LinearLayout rows;
        TextView state, count;
        EditText search;
        Button refresh;
        boolean hasCache;
        /**
         * Number of matches shown; each search edit resets it to 20, and Load more raises it by
         * 20.
         */
        int limit=20;
        JSONArray items=new JSONArray();

        CatalogueView(MainActivity activity) { this.activity=activity; this.language=I18n.tag(); }

        /**
         * Background callbacks touch widgets only while this holds: the activity is alive, still
         * on the skills page, the rows are attached and the locale has not changed since the view
         * was made.
         */
        boolean current() {
            return activity.alive && activity.page.equals("skills") && rows.isAttachedToWindow()
                && language.equals(I18n.tag());
        }

        void show() {
            ScrollView scroll = new ScrollView(activity);
            LinearLayout layout = activity.vertical(); scroll.addView(layout);
            activity.body.addView(scroll);
            LinearLayout panel = activity.card(layout, AppUpdates.text("AI技能","Skills"), AppUpdates.text(
                "全部AI技能免费。搜索涵盖已下载目录的全部条目，包括尚未展开的部分。浏览和搜索不调用模型。",
                "All Skills are free. Search includes the entire downloaded catalogue, including entries not yet expanded. Browsing and search use no model."));
            panel.addView(state = activity.label("", 12, MainActivity.MUTED));
            panel.addView(refresh = activity.button(AppUpdates.text("刷新目录","Refresh catalogue"),()->fetch(true)));
            search = activity.field(AppUpdates.text("搜索整个目录","Search entire catalogue"), "");
            search.setContentDescription(AppUpdates.text("搜索整个目录","Search entire catalogue")); panel.addView(search);
            panel.addView(count = activity.label("", 12, MainActivity.MUTED));
            panel.addView(activity.button(AppUpdates.text("打开免费 Skills 目录","Open free Skills catalogue"),()->activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://skills-host.example/Skills/Default.aspx?lang="+language)))));
            panel.addView(activity.button(AppUpdates.text("已安装技能与配置","Installed Skills and configuration"),()->NativeSkills.show(activity)));
            layout.addView(rows = activity.vertical());
            // The cached rows are drawn before the search listener is attached and before the
            // fetch, so the list appears without waiting for the network.
            restore(); draw();
            search.addTextChangedListener(new android.text.TextWatcher(){public void beforeTextChanged(CharSequence s,int a,int b,int c){}public void onTextChanged(CharSequence s,int a,int b,int c){limit=20;draw();}public void afterTextChanged(android.text.Editable s){}});
            fetch(false);
        }

        /**
         * hasCache is set from the raw stored string before normalizing; if normalizing throws,
         * the catch clears both hasCache and items, so a corrupt cache behaves like no cache.
         */
        void restore() { try {
            hasCache = Store.prefs(activity).getString(key(language), null) != null;
            items = normalize(Store.array(activity,key(language)));
        } catch (Exception ignored) { hasCache = false; items=new JSONArray(); } }

        /**
         * A non-empty message replaces the whole status; an empty one rebuilds the default text
         * from the cache state, the check time and the stored count.
         */
        void status(String message) {
            if (!message.isEmpty()) state.setText(message);
            else {
                long checked = Store.prefs(activity).getLong("skills.public.checkedAt."+language, 0), now = System.currentTimeMillis();
                String base, english;
                boolean unconfirmed;
                synchronized (SkillsCatalog.class) { unconfirmed = unconfirmedCache.contains(language); }
                if (unconfirmed) {
                    base = "目录已加载，但本机缓存未确认保存。请刷新重试。";
                    english = "The catalogue loaded, but saving the local cache was not confirmed. Refresh to retry.";
                } else if (hasCache) {
                    base = "已缓存目录 · 刷新由你操作";
                    english = "Cached catalogue · refresh when you choose";
                } else {
                    base = "尚无缓存，请刷新目录。";
                    english = "No cached catalogue. Refresh to load it.";
                }
                String status = AppUpdates.text(base, english);
                if (checked > 0) status += "\n" + AppUpdates.text("更新于 ", "Updated ") + DateFormat.getDateTimeInstance().format(new Date(checked));
                // The staleness note appears when a cache exists but has no check time or is at
                // least 86,400,000 ms (24 hours) old.
                if (hasCache && (checked <= 0 || now - checked >= 24*60*60*1000L))
                    status += "\n" + AppUpdates.text("缓存可能较旧，可刷新。","The cache may be old. Refresh when needed.");
                // The stored count is the server's raw item count before invalid entries were
                // dropped; without a stored count the normalized length is used, and 300 or more
                // adds the incompleteness note.
                if (Store.prefs(activity).getInt("skills.public.sourceCount."+language, items.length()) >= 300)
                    status += "\n" + AppUpdates.text("服务器当前最多返回300项，目录可能不完整。","The server currently returns at most 300 entries; results may be incomplete.");
                state.setText(status);
            }
        }

        /**
         * Every item is filtered, not just the visible page. For example, 45 matches with a limit
         * of 20 in a catalogue of 300 shows "Showing 20 / 45 matches · Catalogue total 300" plus a
         * Load more button.
         */
        void draw() {
            rows.removeAllViews();
            List<JSONObject> matches = new ArrayList<JSONObject>();
            String query = search.getText().toString();
            for(int i=0;i<items.length();i++){
                JSONObject item = items.optJSONObject(i);
                if(item != null && SkillsCatalogPolicy.matches(query,
                        item.optString("title"), item.optString("summary"), item.optString("slug"))) {
                    matches.add(item);
                }
            }
            List<JSONObject> visible = SkillsCatalogPolicy.page(matches, limit);
            count.setText(AppUpdates.text("显示 ", "Showing ")+visible.size()+" / "+matches.size()
                +AppUpdates.text(" 项 · 目录共 "," matches · Catalogue total ")+items.length());
            for(JSONObject item : visible) drawRow(activity, rows, item, language);
            if(matches.size()>visible.size()) rows.addView(activity.button(AppUpdates.text("加载更多","Load more"),()->{limit+=20;draw();}));
            if(matches.isEmpty()) rows.addView(activity.label(AppUpdates.text(
                hasCache ? "没有匹配的AI技能，试试其他关键词。" : "目录加载后会显示在这里。",
                hasCache ? "No matching Skills. Try another keyword." : "The catalogue will appear here after loading."), 14, MainActivity.MUTED));
            // Ending with an empty status overwrites any earlier message, so callers that want a
            // message must call status after draw.
            status("");
        }

        void fetch(boolean force) {
            // Checking and marking under the class lock keeps two views from starting concurrent
            // requests for the same locale.
            synchronized (SkillsCatalog.class) {
                if(inFlight.contains(language)) {
                    refresh.setEnabled(false);
                    state.setText(AppUpdates.text("正在更新目录…", "Updating catalogue…"));
                    return;
                }
                if(!SkillsCatalogPolicy.shouldFetch(hasCache,attempted.contains(language),force)) return;
                attempted.add(language); inFlight.add(language);
            }
            refresh.setEnabled(false);
            state.setText(AppUpdates.text("正在更新目录…", "Updating catalogue…"));
            // done decides whether the timer or the request reports the outcome; current exposes
            // the open connection so the timer can disconnect it.
            AtomicBoolean done=new AtomicBoolean(); AtomicReference<HttpURLConnection> current=new AtomicReference<HttpURLConnection>();
            // Whichever of the timeout and the request finishes first claims "done"; the other leaves the view alone.
            Runnable timeout=()->{
                if(!done.compareAndSet(false,true)) return;
                HttpURLConnection connection = current.get();
                // The connection is disconnected on a new thread rather than on the handler's
                // thread.
                if (connection != null) new Thread(()->connection.disconnect()).start();
                CatalogueView view=active.get();
                if(view!=null && view.language.equals(language) && view.current())
                    view.status(AppUpdates.text("免费目录加载超时，本机目录仍可浏览。可刷新重试或打开网站。","The free catalogue timed out. Local entries remain browsable. Refresh or open the website."));
            };
            // 25 seconds equals the 10-second connect timeout plus the 15-second read timeout.
            activity.handler.postDelayed(timeout,25000);
            activity.work.execute(()->{
                String message="";
                HttpURLConnection connection=null;
                try{
                    connection=(HttpURLConnection)new URL(ENDPOINT+language).openConnection();
                    current.set(connection);
                    // If the timer fired while the connection was opening, the request is
                    // abandoned; the return still runs the finally block but skips the final
                    // report.
                    if(done.get()) return;
                    connection.setInstanceFollowRedirects(false);
                    connection.setConnectTimeout(10000); connection.setReadTimeout(15000);
                    connection.setRequestProperty("Accept","application/json");
                    connection.setRequestProperty("X-MochiBot-Client","android");
                    JSONObject response=Api.call(connection,null);
                    // The raw items are read before normalizing so their count can be stored and
                    // later compared with 300 in status.
                    JSONArray sourceItems=response.getJSONObject("data").getJSONArray("items");
                    JSONArray normalized=SkillsCatalog.parse(response);
                    // After a timeout the result is not written to the cache.
                    if(done.get()) return;
                    // commit is synchronous and returns whether the write succeeded; a false
                    // result marks the locale unconfirmed and throws, so the failure message is
                    // reported.
                    boolean saved=Store.prefs(activity).edit()
                        .putString(key(language),normalized.toString())
                        .putLong("skills.public.checkedAt."+language,System.currentTimeMillis())
                        .putInt("skills.public.sourceCount."+language,sourceItems.length()).commit();
                    if(!saved) {
                        synchronized (SkillsCatalog.class) { unconfirmedCache.add(language); }
                        throw new java.io.IOException("Catalogue cache could not be saved");
                    }
                    synchronized (SkillsCatalog.class) { unconfirmedCache.remove(language); }
                }catch(Exception ignored){message=AppUpdates.text("目录刷新或本机缓存保存未完成。可重试或打开网站查看；这与托管订阅状态无关。","Catalogue refresh or local cache saving did not finish. Retry or open the website; this is independent of hosting subscriptions.");}
                finally{
                    // This cleanup runs whether the request succeeded, failed or returned early,
                    // so the refresh button is re-enabled even after a timeout.
                    current.set(null);
                    if(connection!=null)connection.disconnect();
                    synchronized (SkillsCatalog.class) { inFlight.remove(language); }
                    activity.runOnUiThread(()->{CatalogueView view=active.get();if(view!=null&&view.language.equals(language)&&view.current())view.refresh.setEnabled(true);});
                }
                // Only the winner of done redraws: restore rereads the cache just committed, draw
                // rebuilds the rows, then status shows the error message or, when it is empty, the
                // default text.
                if(done.compareAndSet(false,true)) {
                    String finalMessage=message;
                    activity.runOnUiThread(()->{activity.handler.removeCallbacks(timeout);CatalogueView view=active.get();if(view!=null&&view.language.equals(language)&&view.current()){view.restore();view.draw();view.status(finalMessage);}});
                }
            });
        }
    }

    static void drawRow(MainActivity activity, LinearLayout output, JSONObject item, String language) {
            String title=item.optString("title"), slug=item.optString("slug"), version=item.optString("latestVersion"), updated=item.optString("publishedUtc");
            LinearLayout row=activity.card(output,title,item.optString("summary"));
            row.addView(activity.label(NativeSkills.badge(activity, slug),12,MainActivity.MUTED));
            // The date part shows only when publishedUtc has at least 10 characters, taking its
            // first 10.
            row.addView(activity.label(I18n.t("免费")+" · v"+version+(updated.length()>=10?" · "+updated.substring(0,10):""),12,MainActivity.MUTED));
            row.addView(activity.button(I18n.t("查看详情与用法"),()->activity.startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse("https://skills-host.example/Skills/Detail.aspx?lang="+language+"&id="+item.optString("id"))))));
            row.addView(activity.button(I18n.t("交给我的助手安装"),()->{
                // Checks run in order: a blocked connection shows its issue; a paused connection
                // or an empty saved url sends the user to settings; only then does the
                // confirmation dialog open.
                if(ConnectionAccess.blocked(activity)) {
                    activity.toast(ConnectionAccess.issue(activity));
                    return;
                }
                if(ConnectionState.paused(activity)||Store.prefs(activity).getString("url","").isEmpty()){activity.toast(AppUpdates.text("请先在连接管理中连接助手。","Connect your assistant in Manage connection first."));activity.page="settings";activity.render();return;}
                new AlertDialog.Builder(activity).setTitle(I18n.t("安装 ")+title+"？")
                    .setMessage(AppUpdates.text("将安装请求填入聊天框，由你确认发送。浏览或搜索不会安装，也不调用模型。",
                        "Draft an installation request in chat for you to send. Browsing or searching does not install anything or call a model."))
                    .setNegativeButton(I18n.t("取消"),null)
                    .setPositiveButton(I18n.t("填入安装请求"),(d,w)->{
                        // The chat page is rendered before the request is written into
                        // activity.input, and the cursor is then moved to the end of the text.
                        activity.page="chat"; activity.render();
                        activity.input.setText(I18n.t("请使用 ExampleCo Skills 助手，在当前工作区查询并安装 ")+slug+"（"+title+AppUpdates.text("），无需会员或访问密钥，按所需工具权限操作，安装后检查依赖、配置并运行自带测试；遇到需要我提供的参数再告诉我，不要把未测试的项目说成通过。","), without a membership or access key. Check dependencies and configuration and run its tests after installation. Ask me for missing parameters and report only verified results."));
                        activity.input.setSelection(activity.input.length());
                    }).show();
            }));
    }
}
