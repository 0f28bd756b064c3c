/*
 * Keeps a durable queue of chat tasks in shared preferences under "chatTasks" and drives them
 * against the connected server from one background thread. enqueue checks the connection, writes
 * the task, its user transcript line and a revision bump in a single commit, and then wakes the
 * worker. start imports leftover pending ids and schedules tick every two seconds. tick submits
 * unsent tasks, polls submitted ones in one batch call and hands final results to finish, which
 * records the outcome, archives it and appends the assistant line through append. Most methods are
 * static synchronized on the class, but tick is not, so its network calls run without holding that
 * lock.
 */
package bz.mochilab.mochibot;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ChatClient {
	/**
	 * A single thread runs both the periodic tick and the immediate tick queued by enqueue, so two
	 * ticks never overlap.
	 */
	static final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor();
	/**
	 * Set by start and used by every method that takes no Context; until start runs, find(id)
	 * returns null and tick returns at once.
	 */
	static Context app;
	static boolean started = false;
	/**
	 * Set when a write fails and its rollback may also have failed; tick does nothing while it is
	 * true. Volatile because the worker thread reads it without the class lock.
	 */
	static volatile boolean persistenceBlocked = false;
	/**
	 * Applied by update to the matching task; if it throws, the exception is swallowed and the
	 * list is stored anyway, so changes made before the throw are kept.
	 */
	interface Edit { void apply(JSONObject job) throws Exception; }
	/**
	 * Any other status, for example "done", "rejected", "unknown", "access_paused" or
	 * "connection_changed", counts as finished and is never polled again.
	 */
	static boolean active(String status) { return Arrays.asList("sending", "queued", "running", "connecting").contains(status); }
	static synchronized JSONArray tasks(Context c) { return Store.array(c, "chatTasks"); }
	public static synchronized boolean hasActive(Context c) {
		JSONArray list = tasks(c);
		for (int i = 0; i < list.length(); i++) {
			if (active(list.optJSONObject(i).optString("status"))) return true;
		}
		return false;
	}
	// A paused or blocked connection never holds back a connection change; otherwise any
	// active task does.
	public static boolean blocksConnectionChange(Context c) {
		return !ConnectionState.paused(c) && !ConnectionAccess.blocked(c) && hasActive(c);
	}
	/**
	 * Keeps at most 80 tasks by evicting, one at a time, the first inactive task in list order,
	 * after saving an archive copy of it. Example: with 81 tasks where index 0 is running and
	 * index 1 is done, index 1 is archived and removed, leaving 80. Active tasks are never
	 * evicted, so the list can stay above 80.
	 */
	static synchronized void store(Context c, JSONArray list) {
		while (list.length() > 80) {
			int removal = -1;
			for (int i = 0; i < list.length(); i++) {
				if (!active(list.optJSONObject(i).optString("status"))) {
					removal = i;
					break;
				}
			}
			// No inactive task is left to evict, so trimming stops and the oversized list is
			// written as it is.
			if (removal < 0) break;
			JSONObject oldJob = list.optJSONObject(removal);
			if (oldJob != null) {
				try {
					// The archive gets a separate copy, so the "legacy" flag is not added to the
					// live task.
					JSONObject archived = new JSONObject(oldJob.toString());
					String owner = archived.optString("scope");
					// A task with no scope is filed under the current scope and flagged as legacy.
					if (owner.isEmpty()) {
						owner = ConversationArchive.scope(c);
						archived.put("legacy", true);
					}
					ResultArchive.get(c).save(owner, archived, false);
				} catch (Exception e) {
					// Never evict a task whose archive copy could not be saved; that could
					// lose the only user-visible copy.
					break;
				}
			}
			// A null entry is removed without being archived.
			list.remove(removal);
		}
		Store.array(c, "chatTasks", list);
		revision(c);
	}
	/**
	 * Increments the counter that marks a change to tasks or transcripts. It uses its own commit,
	 * separate from the data write before it.
	 */
	static void revision(Context c) { Store.prefs(c).edit().putLong("chatRevision", Store.prefs(c).getLong("chatRevision", 0) + 1).commit(); }
	/**
	 * Adds one transcript line, unless the conversation was cleared (hidden) or a line with the
	 * same job id and role already exists. A repeated finish therefore never doubles an assistant
	 * reply. The full list goes to ConversationHistory before it is trimmed to the newest 200.
	 */
	static synchronized void append(Context c, String conv, String role, String text, long time, JSONArray files, String jobId) {
		if (Store.prefs(c).getStringSet("hiddenConversations", new HashSet<>()).contains(conv)) return;
		JSONArray list = Store.array(c, "history." + conv);
		for (int i = 0; i < list.length(); i++) {
			JSONObject existing = list.optJSONObject(i);
			if (existing != null && jobId.equals(existing.optString("job")) && role.equals(existing.optString("role"))) return;
		}
		try {
			JSONObject item = new JSONObject().put("role", role).put("text", text).put("time", time).put("job", jobId);
			// With no files, the key is left out of the entry entirely.
			if (files != null) item.put("files", files);
			list.put(item);
			try {
				ConversationHistory.capture(c, conv, list);
				while (list.length() > 200) list.remove(0);
			} catch (Exception archiveError) {
				// Keep the whole preview untrimmed when archiving fails, so nothing is dropped
				// before it is archived.
				Store.prefs(c).edit().putBoolean("historyArchiveFailed", true).commit();
			}
			Store.array(c, "history." + conv, list);
			// The task may already have been evicted by store; the conversation archive is then
			// not touched.
			JSONObject task = find(c, jobId);
			if (task != null) ConversationArchive.touch(
					c, conv, task.optString("agent"), task.optString("server"),
					task.optString("scope"), time, text);
			revision(c);
		} catch (JSONException ignored) {}
	}
	public static synchronized void enqueue(Context c, String agent, String conv, String msg, String upload, String display) throws Exception {
		enqueue(c, agent, conv, msg, upload, display, new JSONArray());
	}
	/**
	 * Checks run in order: cleared conversation, blocked access, logout in progress, paused
	 * connection, then the active-task limit. Any failure throws before anything is written.
	 */
	public static synchronized void enqueue(Context c, String agent, String conv, String msg, String upload, String display, JSONArray fileReferences) throws Exception {
		if (Store.prefs(c).getStringSet("hiddenConversations", new HashSet<>()).contains(conv)) {
			throw new Exception(AppUpdates.text("这段聊天已清空，请开始新对话。", "This chat was cleared. Start a new conversation."));
		}
		// Blocked access rejects before a task or queue entry is created.
		if (ConnectionAccess.blocked(c)) throw new Exception(ConnectionAccess.issue(c));
		if (Store.prefs(c).getBoolean("connectionLoggingOut", false)) throw new Exception(I18n.t("正在断开连接，请稍后操作"));
		if (ConnectionState.paused(c)) {
			throw new Exception(AppUpdates.text("连接已断开，请到设置中的连接管理重新连接。", "Disconnected. Reconnect in Settings → Manage connection."));
		}
		JSONArray list = tasks(c);
		int activeCount = 0;
		for (int i = 0; i < list.length(); i++) {
			if (active(list.optJSONObject(i).optString("status"))) activeCount++;
		}
		// The limit of 40 counts active tasks across all conversations, not only this one.
		if (activeCount >= 40) throw new Exception(I18n.t("待处理消息较多，请稍后继续发送"));
		long now = System.currentTimeMillis();
		// This id is sent on every submit attempt, so a retry refers to the same server job.
		String id = UUID.randomUUID().toString();
		JSONObject task = new JSONObject().put("id", id).put("agent", agent)
				.put("conversation", conv).put("message", msg).put("display", display)
				.put("createdAt", now)
				.put("server", Store.prefs(c).getString("url", "")).put("status", "sending")
				.put("submitted", false).put("submissionAttempted", false)
				.put("scope", ConversationArchive.scope(c)).put("read", false);
		// An expected file delivery is only sent to connectors that support delivery verification.
		if (Store.prefs(c).getBoolean("draftExpectedFile." + conv, false)) {
			if (!ConnectionAccess.capability(c, "deliveryDiagnostics")) {
				throw new Exception(AppUpdates.text("连接服务暂不支持文件交付核验，请升级后重试。", "The connector does not support delivery verification. Update it and retry."));
			}
			task.put("expectedDelivery", "file");
		}
		// getString throws if the captured context has no time zone, which aborts enqueue before
		// any write.
		JSONObject currentContext = DeviceContext.capture(c);
		task.put("timeZone", currentContext.getString("timeZone"))
				.put("deviceContext", currentContext)
				.put("contextEnabled", ConnectionAccess.capability(c, "deviceContext"));
		if (upload != null) task.put("upload", upload);
		if (fileReferences != null && fileReferences.length() > 0) {
			if (!ConnectionAccess.capability(c, "fileReferences")) {
				throw new Exception(AppUpdates.text("服务器暂不支持复用已有文件。", "This server does not support file references."));
			}
			// At most 5 references; a sixth makes enqueue throw the "file-reference-limit" code.
			if (fileReferences.length() > 5) {
				throw new Exception("file-reference-limit");
			}
			// Stored as a copy parsed from text, so later changes to the caller's array do not
			// reach the task.
			task.put("fileReferences", new JSONArray(fileReferences.toString()));
		}
		SharedPreferences prefs = Store.prefs(c);
		String historyKey = "history." + conv;
		// The raw stored strings and revision are read before anything changes, so a failed commit
		// can be undone exactly.
		String oldTasks = prefs.getString("chatTasks", "[]");
		String oldHistory = prefs.getString(historyKey, "[]");
		long oldRevision = prefs.getLong("chatRevision", 0);
		JSONArray history = Store.array(c, historyKey);
		// The archive receives the transcript before the new user line is added; if capture
		// throws, enqueue fails with nothing written.
		ConversationHistory.capture(c, conv, history);
		history.put(new JSONObject().put("role", "user").put("text", display).put("time", now).put("job", id));
		while (history.length() > 200) history.remove(0);
		list.put(task);
		// One commit records the task, the transcript entry and the revision together;
		// commit() reports a failed write synchronously so the old state can be restored.
		if (!prefs.edit().putString("chatTasks", list.toString())
				.putString(historyKey, history.toString())
				.putLong("chatRevision", oldRevision + 1).commit()) {
			// Stays true only if the rollback also fails, and tick then stops until a later
			// successful enqueue clears it.
			persistenceBlocked = true;
			if (prefs.edit().putString("chatTasks", oldTasks)
					.putString(historyKey, oldHistory)
					.putLong("chatRevision", oldRevision).commit()) {
				persistenceBlocked = false;
			}
			throw new IOException(AppUpdates.text("消息未保存，尚未发送。草稿和附件已保留，请检查设备存储后重试。", "The message was not saved or sent. Your draft and attachment are kept. Check device storage before retrying."));
		}
		persistenceBlocked = false;
		ConversationArchive.touch(c, conv, agent, task.optString("server"),
				task.optString("scope"), now, display);
		// start makes sure the periodic worker exists, and execute runs a tick at once instead of
		// waiting up to two seconds.
		start(c);
		worker.execute(ChatClient::tick);
	}
	/**
	 * Always refreshes app. Only the first call imports "pending.<conversation>" entries whose job
	 * id is not already a task, as submitted running tasks with createdAt 0. It then stores the
	 * list, which applies the 80-task cap, and schedules tick.
	 */
	public static synchronized void start(Context c) {
		app = c.getApplicationContext();
		if (started) return;
		started = true;
		JSONArray list = tasks(c);
		Set<String> known = new HashSet<>();
		for (int i = 0; i < list.length(); i++) known.add(list.optJSONObject(i).optString("id"));
		for (Map.Entry<String, ?> e : Store.prefs(c).getAll().entrySet()) {
			// Only non-empty string values are treated as job ids.
			if (e.getKey().startsWith("pending.") && e.getValue() instanceof String && !((String) e.getValue()).isEmpty()) {
				String id = (String) e.getValue();
				String conv = e.getKey().substring("pending.".length());
				if (!known.contains(id)) {
					try {
						list.put(new JSONObject().put("id", id).put("conversation", conv)
								.put("agent", Store.prefs(c).getString("agent", "main"))
								.put("display", I18n.t("较早的任务")).put("status", "running")
								.put("submitted", true).put("createdAt", 0)
								.put("server", Store.prefs(c).getString("url", "")));
					} catch (Exception ignored) {}
				}
				// The pending key is removed even when the id was already known or building the
				// task failed.
				Store.prefs(c).edit().remove(e.getKey()).commit();
			}
		}
		store(c, list);
		// Runs at once, then two seconds after each tick ends, so slow network calls never make
		// ticks pile up.
		worker.scheduleWithFixedDelay(ChatClient::tick, 0, 2, TimeUnit.SECONDS);
	}
	// Cancellation is only offered while no submit has been attempted yet.
	static boolean mayCancelUnsent(JSONObject task) {
		// A task without a "submissionAttempted" key, such as one imported by start, is never
		// cancellable here.
		return task != null && !task.optBoolean("submitted") && task.has("submissionAttempted")
				&& !task.optBoolean("submissionAttempted");
	}

	// Durably records that a submit is about to be attempted, before the call is issued.
	static synchronized void markSubmissionAttempted(String id) throws Exception {
		// Returns early when the flag is already set. Only chatTasks is written, and chatRevision
		// is not bumped. A failed write is rolled back and throws, so tick skips the submit call
		// for this round.
		JSONObject task = find(id);
		if (task == null) throw new IOException("job-unavailable");
		if (task.optBoolean("submissionAttempted")) return;
		SharedPreferences preferences = Store.prefs(app);
		String oldTasks = preferences.getString("chatTasks", "[]");
		JSONArray list = tasks(app);
		for (int index = 0; index < list.length(); index += 1) {
			JSONObject stored = list.getJSONObject(index);
			if (id.equals(stored.optString("id"))) stored.put("submissionAttempted", true);
		}
		if (!preferences.edit().putString("chatTasks", list.toString()).commit()) {
			if (!preferences.edit().putString("chatTasks", oldTasks).commit()) persistenceBlocked = true;
			throw new IOException("submission-marker-not-saved");
		}
	}

	/**
	 * Rebuilds the task's diagnostics from the latest server object. Every field the source lacks
	 * or gives as invalid is removed from the task rather than left stale.
	 */
	static void diagnostics(JSONObject task, JSONObject source) throws Exception {
		JobControls.metadata(task, source);
		String phase = source.optString("phase");
		// A phase outside this list is dropped instead of stored.
		if (Arrays.asList("queued", "interpreting", "executing", "collecting", "done", "unknown", "cancelled").contains(phase)) task.put("phase", phase);
		else task.remove("phase");
		JSONObject serverTiming = source.optJSONObject("timing");
		JSONObject normalized = new JSONObject();
		if (serverTiming != null) {
			for (String key : new String[]{"queuedMs", "executionMs", "totalMs"}) {
				// Only values that validMilliseconds accepts are kept; if none pass, "timing" is
				// removed from the task.
				if (ExecutionPresentation.validMilliseconds(serverTiming.opt(key))) normalized.put(key, serverTiming.optLong(key));
			}
		}
		if (normalized.length() > 0) task.put("timing", normalized);
		else task.remove("timing");
		// The flag replaces any earlier value so a stale claim does not remain on the task.
		if (source.optBoolean("timingIncomplete")) task.put("timingIncomplete", true);
		else task.remove("timingIncomplete");
	}

	/**
	 * Returns an empty string when there is no timing. Otherwise parts appear in the order total,
	 * queued, execution, joined by " · ", and any invalid value is skipped. Example: a valid
	 * totalMs and queuedMs and no executionMs give "Total <d> · Queued <d>".
	 */
	static String timing(JSONObject task) {
		JSONObject timing = task == null ? null : task.optJSONObject("timing");
		if (timing == null) return "";
		boolean english = I18n.english();
		boolean zh = !english;
		StringJoiner parts = new StringJoiner(" · ");
		// Labels line up by index with the source keys below. The total label changes when the
		// timing is marked incomplete.
		String[] keys = english
				? new String[]{task.optBoolean("timingIncomplete") ? "Measured time " : "Total ", "Queued ", "Agent execution "}
				: new String[]{task.optBoolean("timingIncomplete") ? "已测耗时 " : "总耗时 ", "排队 ", "助手执行 "};
		String[] source = {"totalMs", "queuedMs", "executionMs"};
		for (int i = 0; i < source.length; i += 1) {
			if (ExecutionPresentation.validMilliseconds(timing.opt(source[i]))) {
				parts.add(keys[i] + ExecutionPresentation.duration(timing.optLong(source[i]), zh));
			}
		}
		return parts.toString();
	}

	// Only active tasks that were never submitted are held; submitted tasks keep their state.
	static synchronized void holdUnsent(Context c, String server, String serverScope) {
		boolean currentServer;
		try {
			currentServer = serverScope.equals(EventDelivery.scope(
					Store.prefs(c).getString("url", ""), Store.token(c)));
		} catch (Exception ignored) {
			return;
		}
		if (!currentServer) return;
		JSONArray list = tasks(c);
		boolean changed = false;
		for (int i = 0; i < list.length(); i++) {
			JSONObject job = list.optJSONObject(i);
			if (job != null && server.equals(job.optString("server"))
					&& active(job.optString("status")) && !job.optBoolean("submitted")) {
				try {
					job.put("status", "access_paused")
							.put("error", AppUpdates.text("访问暂停，消息未自动重发。恢复后请先核对任务结果，再决定是否重发。",
									"Access paused. This message was not retried automatically. Check the task outcome after access resumes before resending."));
					changed = true;
				} catch (Exception ignored) {}
			}
		}
		// The list is written only when a task changed, avoiding an extra revision bump.
		if (changed) store(c, list);
	}
	/**
	 * Edits the first task with the given id, then stores the whole list, which can also trim it
	 * and bumps the revision. An unknown id writes nothing.
	 */
	static synchronized void update(String id, Edit edit) {
		JSONArray list = tasks(app);
		for (int i = 0; i < list.length(); i++) {
			JSONObject job = list.optJSONObject(i);
			if (job == null || !id.equals(job.optString("id"))) continue;
			try { edit.apply(job); } catch (Exception ignored) {}
			store(app, list);
			return;
		}
	}
	static synchronized void updateScoped(String scope, String id, Edit edit) {
		// Passes the current generation, so only the scope check can reject here.
		updateScoped(scope, Store.prefs(app).getString("connection.generation", ""), id, edit);
	}
	static synchronized void updateScoped(
			String scope, String generation, String id, Edit edit) {
		// Drops the edit when the scope or connection generation differs from the current ones, or
		// when the task belongs to another scope. The whole check and update hold the class lock.
		if (!scope.equals(ConversationArchive.scope(app))
				|| !generation.equals(Store.prefs(app).getString(
						"connection.generation", ""))) return;
		// The task's own scope is checked again under the lock before it is updated.
		JSONObject job = find(id);
		if (job == null || !scope.equals(job.optString("scope"))) return;
		ChatClient.update(id, edit);
	}

	/**
	 * Checked after each network call in tick, so a reply that arrives after a scope change,
	 * reconnect, pause or block is ignored.
	 */
	static boolean current(String scope, String generation) {
		return scope.equals(ConversationArchive.scope(app))
				&& generation.equals(Store.prefs(app).getString("connection.generation", ""))
				&& !ConnectionState.paused(app)
				// A blocked connection stops polling work immediately.
				&& !ConnectionAccess.blocked(app);
	}

	/**
	 * A task without a stored zone, such as one imported by start, gets the current zone saved.
	 * Every later retry then sends the same zone.
	 */
	static String savedTimeZone(JSONObject task) throws Exception {
		String saved = task.optString("timeZone");
		if (!saved.isEmpty()) return saved;
		String current = DeviceContext.zone(app);
		update(task.getString("id"), job -> job.put("timeZone", current));
		task.put("timeZone", current);
		return current;
	}
	/**
	 * Each tick works in two phases. First it walks the tasks and submits up to two unsent ones,
	 * collecting the ids of submitted ones. Then it sends one batch status request, updates tasks
	 * that changed, and fetches up to two final results. The scope and generation are captured
	 * first, and every stage stops once current turns false.
	 */
	static void tick() {
		if (app == null || persistenceBlocked || ConnectionAccess.blocked(app)
				|| ConnectionState.paused(app)
				|| Store.prefs(app).getString("url", "").isEmpty()
				|| Store.prefs(app).getBoolean("connectionLoggingOut", false)) return;
		String scope = ConversationArchive.scope(app);
		String generation = Store.prefs(app).getString("connection.generation", "");
		try {
			JSONArray list = tasks(app);
			JSONArray due = new JSONArray();
			int attempts = 0;
			for (int i = 0; i < list.length(); i++) {
				if (ConnectionAccess.blocked(app) || ConnectionState.paused(app)
						|| Store.prefs(app).getBoolean("connectionLoggingOut", false)
						|| Store.prefs(app).getString("url", "").isEmpty()
						|| !current(scope, generation)) return;
				JSONObject job = list.getJSONObject(i);
				if (!active(job.optString("status"))) continue;
				// A task without a scope, such as one imported by start, takes the current scope.
				if (job.optString("scope").isEmpty()) {
					job.put("scope", scope);
					update(job.getString("id"), persisted -> persisted.put("scope", scope));
				}
				// Tasks from other scopes are left untouched, not failed.
				if (!scope.equals(job.optString("scope"))) continue;
				String id = job.getString("id");
				if (!job.optString("server").equals(Store.prefs(app).getString("url", ""))) {
					// A task made for another server address is never polled at or retried
					// against the new address.
					update(id, persisted -> persisted.put("status", "connection_changed")
							.put("error", I18n.t("连接地址已更改，旧任务未在新服务器重新发送。")));
					continue;
				}
				// Unsent tasks beyond the first two wait for the next tick; they are not polled
				// because they are not yet submitted.
				if (!job.optBoolean("submitted") && attempts < 2) {
					attempts++;
					try {
						JSONObject request = new JSONObject().put("id", id)
								.put("agent", job.getString("agent"))
								.put("conversation", job.getString("conversation"))
								.put("message", job.getString("message"))
								.put("timeZone", savedTimeZone(job));
						if (job.optBoolean("contextEnabled")
								&& job.optJSONObject("deviceContext") != null) {
							request.put("deviceContext", job.optJSONObject("deviceContext"));
						}
						if (job.has("expectedDelivery")) {
							request.put("expectedDelivery", job.getString("expectedDelivery"));
						}
						if (job.has("upload")) request.put("upload", job.getString("upload"));
						if (job.optJSONArray("fileReferences") != null) {
							request.put("fileReferences", job.getJSONArray("fileReferences"));
						}
						// The attempt is stored before the call, so a lost reply is never taken
						// for an unsent task.
						markSubmissionAttempted(id);
						// The local copy is updated as well, so the rest of this iteration sees
						// the stored state.
						job.put("submissionAttempted", true);
						JSONObject res = Api.callScoped(app, "/v1/jobs", "POST", request, scope);
						// If the connection changed during the call, the reply is dropped. The
						// task stays marked as attempted but unsubmitted, and is later resent with
						// the same id.
						if (!current(scope, generation)) return;
						// A reply without a status is treated as queued.
						String status = res.optString("status", "queued");
						update(id, persisted -> {
							// Any status other than running is stored as queued, so a final reply
							// still counts as active and finish below accepts it.
							persisted.put("submitted", true).put("status", status.equals("running") ? "running" : "queued").remove("error");
							diagnostics(persisted, res);
						});
						// After a queued or running reply, the task falls through and is polled in
						// this same tick.
						job.put("submitted", true);
						if (!status.equals("queued") && !status.equals("running")) {
							// A submit that already reached a final state is finished at once.
							finish(id, res);
							continue;
						}
					} catch (Api.Failure e) {
						if (!current(scope, generation)) return;
						if (e.status == 409) {
							// A conflict is never resubmitted automatically; the user decides.
							finish(id, new JSONObject().put("status", "unknown").put("error",
									AppUpdates.text(
											e.errorCode.equals("JOB_ID_CONFLICT")
													? "任务输入与服务器记录不同，已停止自动重试。请核对原任务结果。"
													: "文件或任务版本需要核对，已停止自动重试。请检查原结果，重新选择文件后再决定是否发送。",
											e.errorCode.equals("JOB_ID_CONFLICT")
													? "Task inputs differ from the server record. Automatic retries stopped; check the original outcome."
													: "The file or task version needs review. Automatic retries stopped. Check the original outcome and reselect files before deciding to send.")));
						} else if (e.status == 400 || e.status == 413 || e.status == 428
								|| (e.status == 404 && job.optJSONArray("fileReferences") != null)) {
							finish(id, new JSONObject().put("status", "rejected")
									.put("error", e.status == 428
											? ModelSettings.message(e) : e.getMessage()));
						} else {
							// Other failures keep the task active and unsubmitted, so the next
							// tick resubmits it with the same id; 401 gets its own message.
							update(id, persisted -> persisted.put("error", I18n.t(
									e.status == 401 ? "连接密钥需要检查" : "暂时无法发送，正在等待重试")));
						}
						continue;
					} catch (Exception e) {
						if (!current(scope, generation)) return;
						update(id, persisted -> persisted.put("error",
								I18n.t("连接暂时中断，保留消息并重试同一个任务")));
						continue;
					}
				}
				if (job.optBoolean("submitted")) due.put(id);
			}
			// No submitted active tasks, so no status request is made.
			if (due.length() == 0) return;
			JSONArray statuses = Api.callScoped(app, "/v1/jobs", "POST", new JSONObject().put("action", "status").put("ids", due), scope).getJSONArray("jobs");
			if (!current(scope, generation)) return;
			// The counter is reused to allow at most two result fetches per tick.
			attempts = 0;
			for (int i = 0; i < statuses.length(); i++) {
				JSONObject status = statuses.getJSONObject(i);
				String id = status.getString("id");
				String state = status.getString("status");
				if (state.equals("queued") || state.equals("running")) {
					JSONObject oldTask = find(id);
					// Unchanged tasks are not rewritten, so observers are not woken every poll.
					if (oldTask != null && (!state.equals(oldTask.optString("status"))
							|| !status.optString("phase").equals(oldTask.optString("phase"))
							|| status.optBoolean("cancelRequested") != oldTask.optBoolean("cancelRequested")
							|| !String.valueOf(status.optJSONObject("cancellation"))
									.equals(String.valueOf(oldTask.optJSONObject("cancellation"))))) {
						update(id, persisted -> {
							persisted.put("status", state).remove("error");
							diagnostics(persisted, status);
						});
					}
				} else if (state.equals("missing")) {
					finish(id, new JSONObject().put("status", "unknown").put("error",
							I18n.t("服务器找不到这个任务，请先核对执行结果再重发。")));
				} else if (attempts++ < 2) {
					try {
						JSONObject result = Api.callScoped(app, "/v1/jobs/" + id, "GET", null, scope);
						if (!current(scope, generation)) return;
						finish(id, result);
					} catch (Exception e) {
						// A result that cannot be fetched keeps the task active with the error shown,
						// and the remaining tasks are still processed.
						if (!current(scope, generation)) return;
						update(id, persisted -> persisted.put("error", AppUpdates.text(
								"暂时无法取回结果，正在等待重试", "The result could not be fetched yet; waiting to retry.")));
					}
				}
			}
		} catch (Exception ignored) {}
	}
	static synchronized JSONObject find(String id) {
		return app == null ? null : find(app, id);
	}
	/**
	 * Returns the first task with that id, or null.
	 */
	static synchronized JSONObject find(Context c, String id) {
		JSONArray list = tasks(c);
		for (int i = 0; i < list.length(); i++) {
			JSONObject job = list.optJSONObject(i);
			if (job != null && id.equals(job.optString("id"))) return job;
		}
		return null;
	}
	/**
	 * Ignores a task that is gone, already finished, or from another scope, so a repeated finish
	 * changes nothing.
	 */
	static synchronized void finish(String id, JSONObject result) {
		JSONObject job = find(id);
		if (job == null || !active(job.optString("status"))) return;
		if (!job.optString("scope").equals(ConversationArchive.scope(app))) return;
		String status = result.optString("status", "unknown");
		// Example: {"status":"failed"} with no error gives the default "needs checking" text,
		// while a "done" result gives its "text".
		String text = status.equals("done") ? result.optString("text") : result.optString("error", I18n.t("任务状态待核对"));
		// The server's completion time is used when present; otherwise the current time.
		long completedAt = result.optLong("completedAt", System.currentTimeMillis());
		update(id, persisted -> {
			persisted.put("status", status).put("result", result)
					.put("completedAt", completedAt).remove("message");
			persisted.remove("eventPreview");
			diagnostics(persisted, result);
		});
		try {
			JSONObject terminal = find(id);
			// Archive the finished task.
			if (terminal != null) ResultArchive.get(app).save(terminal.optString("scope"), terminal, false);
		} catch (Exception archiveError) {
			// Mark the task so the failed archive is visible.
			update(id, persisted -> persisted.put("archiveError", true));
		}
		JSONArray files = result.optJSONArray("files");
		// job was read before the update and still holds the conversation id; append skips the
		// line if the conversation was cleared meanwhile.
		append(app, job.optString("conversation"), "assistant", text, completedAt, files, id);
	}

	/**
	 * Hides the conversation and removes its transcript in one commit, restoring both if the
	 * commit fails. Returns false when the archived history could not be cleared and is left
	 * flagged for a later purge. Tasks of the conversation are kept; because it is hidden, append
	 * ignores their later results.
	 */
	public static synchronized boolean clearConversation(Context c, String conv) {
		SharedPreferences prefs = Store.prefs(c);
		// A copy is made because a set returned by getStringSet must not be modified.
		Set<String> oldHidden = new HashSet<>(prefs.getStringSet("hiddenConversations", new HashSet<>()));
		Set<String> hidden = new HashSet<>(oldHidden);
		String key = "history." + conv;
		String oldHistory = prefs.getString(key, "[]");
		hidden.add(conv);
		if (!prefs.edit().remove(key).putStringSet("hiddenConversations", hidden).commit()) {
			if (!prefs.edit().putString(key, oldHistory).putStringSet("hiddenConversations", oldHidden).commit()) persistenceBlocked = true;
			throw new IllegalStateException(AppUpdates.text("清空操作未保存，请检查设备存储后重试。", "Clear was not saved. Check device storage and retry."));
		}
		boolean complete = true;
		try {
			ConversationHistory.get(c).clear(ConversationArchive.scope(c), conv);
		} catch (Exception archiveError) {
			// Remember that the archived history still has to be purged.
			prefs.edit().putBoolean("historyPurgePending", true).commit();
			complete = false;
		}
		revision(c);
		return complete;
	}
	/**
	 * Priority: disconnected, access issue, the error of the last active task in this conversation
	 * that has one, progress of the first active task in list order, then a prompt to connect or a
	 * hint.
	 */
	public static synchronized String summary(Context c, String conv) {
		if (ConnectionState.paused(c)) {
			return AppUpdates.text("连接已断开，可在设置中的连接管理重新连接。", "Disconnected. Reconnect in Settings → Manage connection.");
		}
		String issue = ConnectionAccess.issue(c);
		if (!issue.isEmpty()) return issue;
		JSONArray list = tasks(c);
		int count = 0;
		String failed = "";
		JSONObject oldest = null;
		for (int i = 0; i < list.length(); i++) {
			JSONObject job = list.optJSONObject(i);
			if (job == null || !conv.equals(job.optString("conversation")) || !active(job.optString("status"))) continue;
			count++;
			if (oldest == null) oldest = job;
			if (job.has("error")) failed = job.optString("error");
		}
		if (!failed.isEmpty()) return failed;
		if (oldest != null) {
			boolean zh = !I18n.english();
			String detail = ExecutionPresentation.phase(oldest.optString("phase"), oldest.optString("status"), zh);
			// Elapsed time is shown only when createdAt is set and not in the future, so tasks
			// imported with createdAt 0 omit it.
			long submitted = oldest.optLong("createdAt", 0L);
			long now = System.currentTimeMillis();
			if (submitted > 0 && submitted <= now) detail += " · " + (zh ? "已等待 " : "Elapsed ") + ExecutionPresentation.duration(now - submitted, zh);
			// Example: three active tasks, the first created 90 seconds ago, give "<phase> ·
			// Elapsed <90s> · 3 unfinished. You can send another message."
			if (count > 1) detail += " · " + count + (zh ? "条待完成" : " unfinished");
			return detail + (zh ? "，可继续发送" : ". You can send another message.");
		}
		return Store.prefs(c).getString("url", "").isEmpty()
				? AppUpdates.text("请先连接助手", "Connect your assistant first.") : I18n.t("文字、文件都可以发送");
	}
}
