/*
 * Builds the per-workspace model management dialogs on top of the paired server's /v1/models
 * endpoint. open checks access and the saved connection, then snapshots it in a Session; load
 * fetches profile state with a GET on the activity's work executor and show renders it on the UI
 * thread. Profile rows, perform and the edit form POST actions (select, delete, catalog, test,
 * save) carrying the loaded state's revision, and successful changes reload the list. Every
 * background result is checked against Session.current before touching the UI, so a connection
 * change in between drops it, and message turns failures into localized text.
 */
package bz.mochilab.mochibot;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.InputType;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;

import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

/** Personal assistant model picker backed by the connected server. */
public final class ModelSettings {
    /**
     * Every user-visible string in this class goes through this helper as a Chinese and an English
     * variant.
     */
    static String localize(String chinese, String english) {
        return AppUpdates.text(chinese, english);
    }

    /**
     * Only adds a card and a button; nothing is fetched from the server until the button is
     * tapped.
     */
    public static void add(MainActivity a, LinearLayout parent) {
        a.card(parent, localize("模型", "Models"),
                localize("为当前助手选择模型并填写自己的 API Key，配置与其他工作区分开。",
                "Choose a model and your own API key for this assistant. Other workspaces keep their own settings."))
         .addView(a.button(localize("模型管理", "Manage models"), () -> open(a)));
    }

    /**
     * Checks run in order: an access block refreshes the notice UI, then a paused connection or
     * empty saved URL stops early, and only then is a Session built. Its constructor can throw
     * while reading the token or pin, which ends up as a toast.
     */
    public static void open(MainActivity a) {
        if (ConnectionAccess.blocked(a)) {
            a.refreshAccessUi();
            a.toast(localize("工作区暂不可用，请查看顶部提示", "Workspace unavailable. See the notice above."));
            return;
        }
        if (ConnectionState.paused(a) || Store.prefs(a).getString("url", "").isEmpty()) {
            a.toast(localize("请先连接工作区", "Connect a workspace first."));
            return;
        }
        try { load(new Session(a)); }
        catch (Exception e) { a.toast(message(e)); }
    }

    /**
     * Posts to the UI thread and stays silent when the session is stale, so a request from an
     * earlier connection shows no error. An access block takes precedence over the specific error
     * text.
     */
    static void failed(Session session, Exception error) {
        session.a.runOnUiThread(() -> {
            if (!session.current()) return;
            if (ConnectionAccess.blocked(session.a)) {
                session.a.refreshAccessUi();
                session.a.toast(localize("工作区暂不可用，请查看顶部提示", "Workspace unavailable. See the notice above."));
            } else {
                session.a.toast(message(error));
            }
        });
    }

    /**
     * A null body makes the request a GET for the current state. The dialog is shown only if the
     * session is still current and access is not blocked by the time the response arrives.
     */
    static void load(Session session) {
        session.a.toast(localize("正在读取模型配置…", "Loading model settings…"));
        session.a.work.execute(() -> {
            try {
                JSONObject state = session.request(null);
                session.a.runOnUiThread(() -> {
                    if (session.current() && !ConnectionAccess.blocked(session.a)) show(session, state);
                });
            } catch (Exception e) { failed(session, e); }
        });
    }

    /**
     * Builds a fresh dialog from one state snapshot; the dialog is created before the profile rows
     * so their button lambdas can dismiss it.
     */
    static void show(Session session, JSONObject state) {
        final MainActivity a = session.a;
        ScrollView scroll = new ScrollView(a);
        LinearLayout content = a.vertical();
        content.setPadding(a.dp(16), a.dp(8), a.dp(16), a.dp(8));
        scroll.addView(content);
        if (state.optBoolean("modelAdmin")) {
            content.addView(a.label(state.optBoolean("configured") ? localize("已配置模型。切换只影响后续请求。", "A model is configured. Switching affects future requests.") : localize("尚未配置模型。请添加一个云端模型后开始聊天。", "No model configured. Add a cloud model before chatting."), 14, MainActivity.TEXT));
        }

        AlertDialog dialog = new AlertDialog.Builder(a)
                .setTitle(localize("模型管理", "Manage models"))
                .setView(scroll)
                .setNegativeButton(localize("关闭", "Close"), null)
                .create();

        if (!state.optBoolean("modelAdmin")) {
            // A missing or false modelAdmin flag hides the model-administration controls.
            content.addView(a.label(localize("此工作区未开放个人模型配置，或当前连接没有管理权限。请联系管理员。", "Personal model settings are unavailable for this workspace or connection. Contact the administrator."), 14, MainActivity.MUTED));
            dialog.show();
            return;
        }

        // A missing profiles array is treated as empty, leaving only the add button; non-object
        // entries are skipped.
        JSONArray profiles = state.optJSONArray("profiles");
        if (profiles == null) profiles = new JSONArray();
        for (int i = 0; i < profiles.length(); i++) {
            JSONObject profile = profiles.optJSONObject(i);
            if (profile == null) continue;
            // A row is active when its id equals the selected id; optString returns an empty
            // string for missing keys, so a profile without an id counts as active when nothing is
            // selected.
            boolean active = profile.optString("id").equals(state.optString("selected"));
            LinearLayout row = a.card(content, profile.optString("label") + (active ? localize(" · 使用中", " · Active") : ""), profile.optString("model") + "\n" + profile.optString("baseUrl"));
            // The active profile gets no switch or delete button, only edit; switching first asks
            // for confirmation.
            if (!active) row.addView(a.button(localize("切换使用", "Use this model"), () -> new AlertDialog.Builder(a)
                    .setTitle(localize("切换模型？", "Switch model?"))
                    .setMessage(localize("将进行一次少量用量的 API 测试。正在处理的任务需完成后再切换。", "This makes a small API test request. Wait for active tasks to finish before switching."))
                    .setNegativeButton(localize("取消", "Cancel"), null)
                    .setPositiveButton(localize("测试并切换", "Test and switch"), (x, y) -> {
                        // The list dialog closes before the action because perform reloads and
                        // shows a new list dialog on success.
                        dialog.dismiss();
                        perform(session, state, "select", profile.optString("id"));
                    }).show()));
            row.addView(a.button(localize("编辑配置", "Edit"), () -> {
                dialog.dismiss();
                edit(session, state, profile);
            }));
            if (!active) row.addView(a.button(localize("删除此配置", "Delete profile"), () -> new AlertDialog.Builder(a)
                    .setTitle(localize("删除此模型配置？", "Delete this profile?"))
                    .setMessage(localize("删除服务器保存的此项密钥和参数，聊天记录不变。", "Removes this profile and key from your server. Chats are kept."))
                    .setNegativeButton(localize("保留", "Keep"), null)
                    .setPositiveButton(localize("删除", "Delete"), (x, y) -> {
                        dialog.dismiss();
                        perform(session, state, "delete", profile.optString("id"));
                    }).show()));
        }
        // A null original tells edit to start a new profile with default values.
        content.addView(a.primary(localize("添加云端模型", "Add cloud model"), () -> { dialog.dismiss(); edit(session, state, null); }));
        content.addView(a.label(localize("密钥仅发送并保存在你已绑定的服务器；手机不保存模型密钥。测试和使用产生的费用由对应 API 服务商收取。", "Keys are sent to and stored on your paired server, not saved on your phone. Your API provider charges for tests and usage."), 12, MainActivity.MUTED));
        dialog.show();
    }

    /**
     * Sends one action for one profile id together with the revision of the state this dialog was
     * built from. A missing revision makes getString throw, which is reported through failed. On
     * success the whole list is fetched again rather than patched locally.
     */
    static void perform(Session session, JSONObject state, String action, String target) {
        try {
            JSONObject body = new JSONObject().put("action", action).put("id", target).put("revision", state.getString("revision"));
            session.a.toast(localize("正在处理…", "Working…"));
            session.a.work.execute(() -> {
                try {
                    session.request(body);
                    session.a.runOnUiThread(() -> {
                        if (session.current() && !ConnectionAccess.blocked(session.a)) load(session);
                    });
                } catch (Exception e) { failed(session, e); }
            });
        } catch (Exception e) { failed(session, e); }
    }

    /**
     * Adds a caption label above the input and returns the input, so each field occupies two
     * children of parent.
     */
    static EditText field(MainActivity a, LinearLayout parent, String caption, String value) {
        parent.addView(a.label(caption, 13, MainActivity.MUTED));
        EditText input = a.field(caption, value);
        // Keep entered values, including API keys, out of saved view state.
        input.setSaveEnabled(false);
        parent.addView(input);
        return input;
    }

    /**
     * Toggles all three dialog buttons and the direct Button, EditText and Spinner children of
     * content; views nested deeper are not touched.
     */
    static void busy(AlertDialog dialog, LinearLayout content, boolean working) {
        for (int type : new int[]{DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL})
            dialog.getButton(type).setEnabled(!working);
        for (int i = 0; i < content.getChildCount(); i++) {
            View child = content.getChildAt(i);
            if (child instanceof Button || child instanceof EditText || child instanceof Spinner) child.setEnabled(!working);
        }
    }

    /**
     * Edits an existing profile, or creates one when original is null. The form's values are read
     * only when a button is pressed, and are posted with the revision of the given state.
     */
    static void edit(Session session, JSONObject state, JSONObject original) {
        MainActivity a = session.a;
        ScrollView scroll = new ScrollView(a);
        LinearLayout content = a.vertical();
        content.setPadding(a.dp(16), a.dp(8), a.dp(16), a.dp(8));
        scroll.addView(content);
        Spinner provider = new Spinner(a);
        // Spinner positions must line up with CloudProviders.LABELS and URLS, since the selection
        // listener indexes those arrays by position.
        provider.setAdapter(new ArrayAdapter<>(a, android.R.layout.simple_spinner_dropdown_item, new String[]{"DeepSeek", localize("千问 · 阿里云百炼", "Qwen · Alibaba Cloud"), "OpenAI", localize("其他兼容 API", "Other compatible API")}));
        content.addView(provider);
        EditText name = field(a, content, localize("配置名称", "Profile name"), original != null ? original.optString("label") : "DeepSeek");
        EditText address = field(a, content, localize("API 地址", "API base URL"), original == null ? "https://api.deepseek.com/v1" : original.optString("baseUrl"));
        address.setInputType(InputType.TYPE_TEXT_VARIATION_URI | InputType.TYPE_CLASS_TEXT);
        EditText model = field(a, content, localize("模型 ID", "Model ID"), original == null ? "" : original.optString("model"));
        model.setHint(localize("填写服务商提供的准确模型 ID", "Exact model ID supplied by your provider"));
        // The key field always starts empty; for an existing profile the caption states that a
        // blank key keeps the stored one.
        EditText key = field(a, content, original == null ? "API Key" : localize("API Key（留空保留原密钥）", "API Key (leave blank to keep existing key)"), "");
        key.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        // Excludes the key field from autofill.
        key.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
        // Stored numeric limits are shown as text through optString, falling back to 32768 and
        // 2048.
        EditText context = field(a, content, localize("上下文上限（服务商支持的 token 数）", "Context limit (tokens supported by provider)"), original != null ? original.optString("contextWindow", "32768") : "32768");
        context.setInputType(InputType.TYPE_CLASS_NUMBER);
        EditText output = field(a, content, localize("单次最大输出 token 数", "Maximum output tokens"), original != null ? original.optString("maxTokens", "2048") : "2048");
        output.setInputType(InputType.TYPE_CLASS_NUMBER);
        content.addView(a.label(localize("先在服务商处开通 API 并获取密钥。可填写其他支持 Chat Completions 的 HTTPS API；此页不会下载本地大模型。", "Create an API key with your provider first. Other HTTPS Chat Completions APIs are supported. This does not download local models."), 12, MainActivity.MUTED));
        content.addView(a.label(localize("测试会发送一句简短测试文本，产生少量 API 用量；保存后立即用于后续请求。", "Testing sends a short test prompt and uses a small amount of API quota. Saving activates the model for future requests."), 12, MainActivity.MUTED));
        content.addView(a.label(localize("千问地址需与密钥所属地域一致，可改为百炼控制台的专属地址。请选择支持聊天和工具调用的文本模型。", "For Qwen, match the endpoint region to your key; workspace-specific endpoints are editable. Choose a text model supporting chat and tools."), 12, MainActivity.MUTED));
        // Restores the provider position from the stored kind before the listener is attached.
        if (original != null) provider.setSelection(CloudProviders.index(original.optString("kind")));
        provider.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            // A Spinner reports its initial selection once after layout; skipping that first
            // callback keeps loaded values intact, while later provider changes reset name and URL
            // and clear model and key.
            boolean first = true;
            public void onItemSelected(AdapterView<?> adapter, View view, int position, long id) {
                if (first) { first = false; return; }
                name.setText(CloudProviders.LABELS[position]);
                address.setText(CloudProviders.URLS[position]);
                model.setText("");
                key.setText("");
            }
            public void onNothingSelected(AdapterView<?> adapter) { }
        });

        AlertDialog dialog = new AlertDialog.Builder(a)
                .setTitle(original == null ? localize("添加云端模型", "Add cloud model") : localize("编辑模型", "Edit model"))
                .setView(scroll)
                .setNegativeButton(localize("取消", "Cancel"), null)
                .setNeutralButton(localize("仅测试", "Test only"), null)
                .setPositiveButton(localize("测试并保存使用", "Test, save and use"), null)
                .create();
        // Reads the current name, URL and key on the UI thread and asks the server for a catalog
        // of models. Controls stay disabled until the request ends either way.
        Runnable loadModels = () -> {
            try {
                JSONObject body = new JSONObject().put("action", "catalog").put("revision", state.getString("revision"))
                        .put("label", name.getText().toString().trim()).put("baseUrl", address.getText().toString().trim())
                        .put("model", "catalog").put("apiKey", key.getText().toString());
                // For an existing profile the id is sent too, so the request refers to that stored
                // profile.
                if (original != null) body.put("id", original.getString("id"));
                busy(dialog, content, true);
                a.toast(localize("正在读取服务商模型列表…", "Loading provider models…"));
                a.work.execute(() -> {
                    try {
                        JSONArray values = session.request(body).getJSONArray("models");
                        String[] models = new String[values.length()];
                        for (int i = 0; i < models.length; i++) models[i] = values.getString(i);
                        a.runOnUiThread(() -> {
                            // The result is dropped if the session is stale, access is blocked or
                            // the form has already closed.
                            if (!session.current() || ConnectionAccess.blocked(a) || !dialog.isShowing()) return;
                            if (models.length == 0) a.toast(localize("未返回模型列表，请手动填写模型 ID", "No models returned. Enter the model ID manually."));
                            else new AlertDialog.Builder(a).setTitle(localize("选择模型", "Choose a model"))
                                    .setItems(models, (x, y) -> model.setText(models[y]))
                                    .setNegativeButton(localize("取消", "Cancel"), null).show();
                        });
                    } catch (Exception e) { failed(session, e); }
                    finally {
                        // Removes the key from the request body once the call is done, and
                        // re-enables the controls only if the form is still open.
                        body.remove("apiKey");
                        a.runOnUiThread(() -> { if (dialog.isShowing()) busy(dialog, content, false); });
                    }
                });
            } catch (Exception e) { a.toast(localize("请先填写 API 地址和密钥", "Enter the API address and key first.")); }
        };
        // Place the lookup button directly below the model ID field.
        content.addView(a.button(localize("读取可用模型", "Load available models"), loadModels), Math.min(7, content.getChildCount()));
        // Clears the entered key whenever the form closes, by any route.
        dialog.setOnDismissListener(x -> key.setText(""));
        dialog.show();
        // Added after show so the window exists; FLAG_SECURE blocks screenshots and screen
        // recording of the form holding the key.
        dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        // Click listeners are replaced on the shown buttons so a tap no longer auto-dismisses the
        // dialog, letting the form stay open during testing and after failures.
        for (int type : new int[]{DialogInterface.BUTTON_NEUTRAL, DialogInterface.BUTTON_POSITIVE}) {
            final boolean save = type == DialogInterface.BUTTON_POSITIVE;
            dialog.getButton(type).setOnClickListener(v -> {
                // A changed connection closes the form instead of sending its values to a
                // different server.
                if (!session.current()) {
                    a.toast(localize("连接已更改，请重新打开模型管理", "Connection changed. Reopen model settings."));
                    dialog.dismiss();
                    return;
                }
                try {
                    // Integer.parseInt throws on blank or non-integer limits, for example "32k",
                    // which shows the whole-number toast below.
                    JSONObject body = new JSONObject().put("action", save ? "save" : "test").put("revision", state.getString("revision"))
                            .put("label", name.getText().toString().trim()).put("baseUrl", address.getText().toString().trim())
                            .put("model", model.getText().toString().trim()).put("apiKey", key.getText().toString())
                            .put("contextWindow", Integer.parseInt(context.getText().toString().trim()))
                            .put("maxTokens", Integer.parseInt(output.getText().toString().trim()));
                    if (original != null) body.put("id", original.getString("id"));
                    busy(dialog, content, true);
                    a.toast(localize("正在测试模型连接…", "Testing model connection…"));
                    a.work.execute(() -> {
                        try {
                            session.request(body);
                            a.runOnUiThread(() -> { if (session.current() && !ConnectionAccess.blocked(a)) {
                                // Save closes the form and reloads the list; test only leaves the
                                // form open with a success toast.
                                if (save) { dialog.dismiss(); load(session); }
                                else a.toast(localize("API 测试成功，配置尚未保存", "API test succeeded. Settings are not saved yet."));
                            }});
                        } catch (Exception e) { failed(session, e); }
                        finally { body.remove("apiKey"); a.runOnUiThread(() -> { if (dialog.isShowing()) busy(dialog, content, false); }); }
                    });
                } catch (Exception e) { a.toast(localize("请完整填写参数，token 上限需为整数", "Complete the fields. Token limits must be whole numbers.")); }
            });
        }
    }

    /**
     * Checks in order: an AccessBlocked, then an Api.Failure whose status and code map to an
     * access state, then a 404 without MODEL_PROFILE_MISSING, which means the connector lacks this
     * endpoint. Only after that is the code looked up in the table.
     */
    public static String message(Exception e) {
        if (e instanceof AccessBlocked) return ConnectionAccess.message(((AccessBlocked) e).state);
        // For other exceptions the message itself acts as the code, so
        // Exception("MODEL_CONNECTION_CHANGED") from requireCurrent maps to the connection-changed
        // text.
        String code = e.getMessage() == null ? "" : e.getMessage();
        if (e instanceof Api.Failure) {
            Api.Failure failure = (Api.Failure) e;
            String access = AccessStatusPolicy.failure(failure.status, failure.errorCode);
            if (!access.isEmpty()) return ConnectionAccess.message(access);
            code = failure.errorCode;
            if (failure.status == 404 && !"MODEL_PROFILE_MISSING".equals(code))
                return localize("当前连接服务尚不支持模型管理，请使用新版初始化包。", "This connector does not support model management. Use the new setup package.");
        }
        String[][] known = {
                {"MODEL_ADMIN_REQUIRED", "此工作区未开放个人模型配置，或当前连接没有管理权限。请联系管理员。", "Personal model settings are unavailable for this workspace or connection. Contact the administrator."},
                {"MODEL_PROFILE_MISSING", "此模型配置已被删除，请重新打开模型管理刷新列表", "This model profile was deleted. Reopen model settings to refresh the list."},
                {"MODEL_SETUP_REQUIRED", "请先在设置 → 模型管理填写自己的模型和 API Key", "Set up your model and API key in Settings → Manage models first."},
                {"MODEL_BROKER_UNAVAILABLE", "管理员模型服务暂不可用，请稍后重试", "The administrator's model service is unavailable. Try again later."},
                {"MODEL_CONFIG_CHANGED", "服务器配置已更新，请重新打开后操作", "Settings changed. Reopen model settings."},
                {"MODEL_TASKS_ACTIVE", "还有任务正在处理，请完成后再切换模型", "Wait for active tasks to finish before switching models."},
                {"MODEL_CONFIG_BUSY", "模型配置正在更新，请稍后再试", "Model settings are updating. Try again shortly."},
                {"MODEL_CONNECTION_CHANGED", "连接已更改，请重新打开模型管理", "Connection changed. Reopen model settings."},
                {"MODEL_RECOVERY_REQUIRED", "服务器配置更新未完成，请让管理员检查并重启连接服务恢复", "A configuration update was interrupted. Ask the administrator to check and restart the connector for recovery."},
                {"MODEL_KEY_REJECTED", "API 密钥无效或权限不足", "API key rejected or insufficient permissions."},
                {"MODEL_KEY_REQUIRED", "请填写有效的 API 密钥", "Enter a valid API key."},
                {"MODEL_BALANCE_REQUIRED", "服务商提示余额不足，请检查 API 账户", "Check the balance of your API account."},
                {"MODEL_RATE_LIMITED", "服务商限制请求频率，请稍后再试", "Provider rate limit reached. Try again later."},
                {"MODEL_HTTPS_REQUIRED", "请填写 HTTPS API 地址，使用默认443端口", "Enter an HTTPS API address using the default port 443."},
                {"MODEL_PUBLIC_API_REQUIRED", "此版本仅支持公网云端 API 地址", "This version supports public cloud APIs only."},
                {"MODEL_NEW_ENDPOINT_NEEDS_KEY", "更换 API 地址后需要重新填写密钥", "Re-enter the key when changing the API address."},
                {"MODEL_RUNTIME_VALIDATION_FAILED", "模型配置未通过运行环境检查，原配置已保留", "Runtime validation failed. Previous settings were kept."},
                {"MODEL_FIELDS_INVALID", "请填写配置名称和准确的模型 ID", "Enter a profile name and exact model ID."},
                {"MODEL_LIMITS_INVALID", "请检查上下文和输出 token 上限", "Check the context and output token limits."},
                {"MODEL_PROFILE_LIMIT", "最多保存8个模型配置", "Up to 8 model profiles can be saved."},
                {"MODEL_DNS_FAILED", "服务器无法解析 API 地址", "Your server could not resolve the API address."},
                {"MODEL_TIMEOUT", "模型测试超时，请检查服务商和网络", "Model test timed out. Check the provider and network."},
                {"MODEL_NETWORK_FAILED", "服务器无法连接模型 API，请检查网络", "Your server could not connect to the model API."},
                {"MODEL_REQUEST_FAILED", "模型测试未成功，请核对 API 地址、模型 ID 和账户权限", "Check the API address, model ID and account permissions."}
        };
        // The first matching code wins; any unknown code, including an empty one, falls through to
        // the generic message.
        for (String[] item : known) if (item[0].equals(code)) return localize(item[1], item[2]);
        return localize("操作未完成，原配置不会因测试失败而被替换。请检查网络和模型参数。", "Operation failed. A failed test keeps previous settings. Check your network and model parameters.");
    }

    /**
     * Snapshot of one connection: URL, token and certificate pin are read together under the
     * ConnectionState lock, so they belong to the same pairing.
     */
    static final class Session {
        final MainActivity a; final String base, token, pin;
        Session(MainActivity activity) throws Exception {
            a = activity;
            synchronized (ConnectionState.class) {
                base = Store.prefs(activity).getString("url", "");
                token = Store.token(activity);
                pin = Api.savedPin(activity, base);
            }
        }
        /**
         * True only while the activity is alive, the connection is not paused and the saved URL
         * and token still equal the snapshot; any exception during the check counts as not
         * current.
         */
        boolean current() {
            synchronized (ConnectionState.class) {
                try { return a.alive && !ConnectionState.paused(a) && base.equals(Store.prefs(a).getString("url", "")) && token.equals(Store.token(a)); }
                catch (Exception ignored) { return false; }
            }
        }
        /**
         * An unaccepted privacy notice is reported the same way as a changed connection.
         */
        void requireCurrent() throws Exception {
            if (!PrivacyNotice.accepted(a) || !current())
                throw new Exception("MODEL_CONNECTION_CHANGED");
            if (ConnectionAccess.blocked(a))
                throw new AccessBlocked(ConnectionAccess.state(a));
        }
        JSONObject request(JSONObject body) throws Exception {
            return requestAt("/v1/models", body);
        }
        JSONObject requestAt(String path, JSONObject body) throws Exception {
            HttpURLConnection connection;
            synchronized (ConnectionState.class) {
                requireCurrent();
                URL baseUrl = new URL(base);
                if (!"https".equals(baseUrl.getProtocol()) || baseUrl.getUserInfo() != null || baseUrl.getQuery() != null || baseUrl.getRef() != null)
                    throw new Exception("MODEL_CONNECTION_CHANGED");
                connection = (HttpURLConnection) new URL(base + path).openConnection();
                PinnedTls.configure(connection, pin);
                connection.setInstanceFollowRedirects(false);
                connection.setConnectTimeout(15000); connection.setReadTimeout(90000);
                connection.setRequestMethod(body == null ? "GET" : "POST");
                connection.setRequestProperty("Authorization", "Bearer " + token);
                connection.setRequestProperty("Accept", "application/json");
                ConnectionAccess.track(a, connection, base, token, path);
            }
            return Api.call(connection, body);
        }
    }
    /**
     * Keeps the raw access state so message can rebuild the localized text through
     * ConnectionAccess.message.
     */
    static final class AccessBlocked extends Exception {
        final String state;
        AccessBlocked(String change) {
            super(ConnectionAccess.message(change));
            state = change;
        }
    }
}
