/*
 * Tests the rules classes mostly outside the UI: sealed storage, the protocol version, pairing
 * codes, service addresses, access status, the reminder schedule, the reminder ledger and history,
 * reply markdown blocks, result page import, workspace snapshots and download copying. Failures
 * are mostly checked through message(), which compares the thrown message, often an I18n.t text,
 * so those exact texts are part of each rule. Each test builds its own objects;
 * storeSealsAndRefusesAlteredValues also uses the application's preferences.
 */
package bz.mochilab.mochibot;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.robolectric.RuntimeEnvironment;

/** The rules the jobs rest on: sealing, protocol, pairing codes and the first commit's policies. */
public class RulesTest extends AppTest {
    /**
     * Asserts that the call throws any Exception and returns its message for comparison.
     */
    static String message(ThrowingRunnable run) { return assertThrows(Exception.class, run).getMessage(); }

    @Test public void storeSealsAndRefusesAlteredValues() throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        String sealed = Store.seal("令牌-123");
        assertEquals("令牌-123", Store.open(sealed));
        // Sealing the same text twice gives different output, though both open to the same text.
        assertNotEquals(sealed, Store.seal("令牌-123"));
        byte[] raw = Base64.getDecoder().decode(sealed);
        // Flipping one bit of the last decoded byte must make opening fail, so altered values are
        // refused.
        raw[raw.length - 1] ^= 1;
        assertThrows(Exception.class, () -> Store.open(Base64.getEncoder().encodeToString(raw)));
        assertThrows(IllegalArgumentException.class, () -> Store.open("AAAA"));
        // With no token stored, the token reads as an empty string.
        assertEquals("", Store.token(c));
        // A token is kept sealed under "token", and Store.token opens it.
        Store.prefs(c).edit().putString("token", sealed).commit();
        assertEquals("令牌-123", Store.token(c));
    }

    @Test public void protocolPolicyAllowsOnlyVersionOne() {
        // An absent version (null) and 1 as int, long or double are allowed.
        for (Object ok : new Object[]{null, 1, 1L, 1.0}) assertTrue(String.valueOf(ok), ProtocolPolicy.allowed(ok));
        // The string "1", JSON null, other numbers and NaN are refused.
        for (Object bad : new Object[]{2, 0L, 1.5, "1", JSONObject.NULL, Double.NaN}) assertFalse(String.valueOf(bad), ProtocolPolicy.allowed(bad));
        // stored maps an absent version to 0, version 1 to 1 and anything else to -1.
        assertEquals(0, ProtocolPolicy.stored(null));
        assertEquals(1, ProtocolPolicy.stored(1));
        assertEquals(-1, ProtocolPolicy.stored(2));
        assertEquals(-1, ProtocolPolicy.stored(JSONObject.NULL));
    }

    @Test public void pairingCodeParserRefusesBadCodes() throws Exception {
        // The pin is 64 lowercase hex characters, made by repeating 16 of them four times.
        String pin = "0123456789abcdef".repeat(4), base = "mochibot://pair?v=1&url=https%3A%2F%2Fexample.com%2F&code=abcdefgh12&agent=main";
        JSONObject good = MainActivity.pairing(" " + base + "&pin=" + pin + " ");
        assertEquals("https://example.com", good.getString("url"));
        assertEquals(pin, good.getString("pin"));
        // The pin is optional and reads as empty when absent.
        assertEquals("", MainActivity.pairing(base).optString("pin"));
        String[][] cases = {
                {"https://example.com/pair?v=1", "这不是MochiBot配对码"},
                {"mochibot://pair?v=1&url=https%3A%2F%2Fexample.com&agent=main", "配对参数不完整"},
                {base + "&v=1", "配对参数重复"},
                {base.replace("v=1", "v=2"), "配对码版本无效"},
                {base.replace("https", "http"), "只允许HTTPS连接服务"},
                {base.replace("agent=main", "agent=ma.in"), "助手ID无效"},
                {base + "&pin=" + pin.toUpperCase(), "连接证书信息无效"},
                {base.replace("abcdefgh12", "short"), "配对码格式无效"},
                {base + "&oops", "配对码格式无效"}};
        for (String[] item : cases) assertEquals(item[0], I18n.t(item[1]), message(() -> MainActivity.pairing(item[0])));
        // An address with the path "/x" passes the code's own checks but fails the address rule
        // with its own message.
        assertEquals(I18n.t("请填写服务器公网IP地址，或配套连接服务地址"), message(() -> MainActivity.pairing(base.replace("%2F&code", "%2Fx&code"))));
    }

    @Test public void connectionAddressAcceptsOnlyPlainHttpsAddresses() throws Exception {
        // Spaces and trailing slashes are removed from the address.
        assertEquals("https://example.com", ConnectionAddress.normalize(" https://example.com// "));
        // A port and the "/m/team-1" path are kept, without the trailing slash.
        assertEquals("https://example.com:8443/m/team-1", ConnectionAddress.normalize("https://example.com:8443/m/team-1/"));
        assertEquals("https://h.example/MochiBotRelay/Bridge.ashx", ConnectionAddress.normalize("https://h.example/MochiBotRelay/Bridge.ashx"));
        String form = I18n.t("请填HTTPS服务地址，不含账号、查询参数或片段");
        // Null, empty, http, a user part, a query, a fragment, port 0 or 70000 and a space in the
        // host all fail the form check.
        for (String bad : new String[]{null, "", "http://example.com", "https://u@example.com", "https://example.com?a=1",
                "https://example.com#x", "https://example.com:0", "https://example.com:70000", "https://exa mple.com"})
            assertEquals(bad, form, message(() -> ConnectionAddress.normalize(bad)));
        // These paths are well formed but not accepted: "/other", a team with an uppercase letter,
        // and a team starting with a digit.
        for (String bad : new String[]{"https://example.com/other", "https://example.com/m/Team", "https://example.com/m/1team"})
            assertEquals(bad, I18n.t("请填写服务器公网IP地址，或配套连接服务地址"), message(() -> ConnectionAddress.normalize(bad)));
    }

    @Test public void accessStatusPolicyClassifiesAndKeepsBlocks() {
        // Only status 403 with one of these two codes is a trial or pause block; another status or
        // code gives "".
        assertEquals(AccessStatusPolicy.TRIAL, AccessStatusPolicy.failure(403, "WORKSPACE_TRIAL_ENDED"));
        assertEquals(AccessStatusPolicy.PAUSED, AccessStatusPolicy.failure(403, "WORKSPACE_ACCESS_PAUSED"));
        assertEquals("", AccessStatusPolicy.failure(500, "WORKSPACE_TRIAL_ENDED"));
        assertEquals("", AccessStatusPolicy.failure(403, "SOMETHING_ELSE"));
        assertEquals("", AccessStatusPolicy.failure(403, null));
        // 401, or 403 with the revoked-device message, is an authorization failure.
        assertEquals(AccessStatusPolicy.AUTH, AccessStatusPolicy.failure(401, null));
        assertEquals(AccessStatusPolicy.AUTH, AccessStatusPolicy.failure(403, "此设备授权已撤销"));
        assertTrue(AccessStatusPolicy.hostedIssue(AccessStatusPolicy.EXPIRED));
        assertFalse(AccessStatusPolicy.hostedIssue(AccessStatusPolicy.AUTH));
        assertTrue(AccessStatusPolicy.blocked(AccessStatusPolicy.PROTOCOL));
        assertFalse(AccessStatusPolicy.blocked(AccessStatusPolicy.OFFLINE));
        // merge keeps a trial block through an offline check, lets offline replace ready, and lets
        // ready clear a block.
        assertEquals(AccessStatusPolicy.TRIAL, AccessStatusPolicy.merge(AccessStatusPolicy.TRIAL, AccessStatusPolicy.OFFLINE));
        assertEquals(AccessStatusPolicy.OFFLINE, AccessStatusPolicy.merge(AccessStatusPolicy.READY, AccessStatusPolicy.OFFLINE));
        assertEquals(AccessStatusPolicy.READY, AccessStatusPolicy.merge(AccessStatusPolicy.TRIAL, AccessStatusPolicy.READY));
    }

    @Test public void localReminderScheduleFindsTheNextTime() {
        ZoneId utc = ZoneOffset.UTC;
        // Friday 2024-01-05 at 09:00 UTC is the "now" of the cases below.
        long friday9 = Instant.parse("2024-01-05T09:00:00Z").toEpochMilli();
        // 08:00 has passed on Friday, so the daily time is Saturday 08:00; 10:30 is still ahead
        // today.
        assertEquals(Instant.parse("2024-01-06T08:00:00Z").toEpochMilli(), new LocalReminderSchedule("daily", 8, 0, null, 0, true).nextOccurrence(friday9, utc));
        assertEquals(Instant.parse("2024-01-05T10:30:00Z").toEpochMilli(), new LocalReminderSchedule("daily", 10, 30, null, 0, true).nextOccurrence(friday9, utc));
        // Weekdays skips Saturday and Sunday, so the next 08:00 is Monday the 8th.
        assertEquals(Instant.parse("2024-01-08T08:00:00Z").toEpochMilli(), new LocalReminderSchedule("weekdays", 8, 0, null, 0, true).nextOccurrence(friday9, utc));
        // Day 3 gives Wednesday the 10th, as in ISO numbering where Monday is 1; the repeated 3 is
        // accepted.
        assertEquals(Instant.parse("2024-01-10T09:00:00Z").toEpochMilli(), new LocalReminderSchedule("selectedWeekdays", 9, 0, new int[]{3, 3}, 0, true).nextOccurrence(friday9, utc));
        // 02:30 does not exist in New York on 2024-03-10: the reminder fires at the jump (03:00 EDT).
        assertEquals(Instant.parse("2024-03-10T07:00:00Z").toEpochMilli(), new LocalReminderSchedule("daily", 2, 30, null, 0, true)
                .nextOccurrence(Instant.parse("2024-03-09T12:00:00Z").toEpochMilli(), ZoneId.of("America/New_York")));
        // A one-time reminder returns its time only while that time is after now; at now it
        // returns 0.
        assertEquals(1000, new LocalReminderSchedule("once", 0, 0, null, 1000, true).nextOccurrence(999, utc));
        assertEquals(0, new LocalReminderSchedule("once", 0, 0, null, 1000, true).nextOccurrence(1000, utc));
        // A disabled schedule (last argument false) has no next time and returns 0.
        assertEquals(0, new LocalReminderSchedule("daily", 8, 0, null, 0, false).nextOccurrence(friday9, utc));
        assertThrows(IllegalArgumentException.class, () -> new LocalReminderSchedule("daily", 8, 0, null, 0, true).nextOccurrence(friday9, null));
        // The constructor refuses an unknown mode, hour 24, minute 60, weekday 8, an empty weekday
        // list and a one-time reminder with time 0.
        for (ThrowingRunnable bad : Arrays.<ThrowingRunnable>asList(
                () -> new LocalReminderSchedule("hourly", 8, 0, null, 0, true),
                () -> new LocalReminderSchedule("daily", 24, 0, null, 0, true),
                () -> new LocalReminderSchedule("daily", 8, 60, null, 0, true),
                () -> new LocalReminderSchedule("selectedWeekdays", 8, 0, new int[]{8}, 0, true),
                () -> new LocalReminderSchedule("selectedWeekdays", 8, 0, new int[0], 0, true),
                () -> new LocalReminderSchedule("once", 8, 0, null, 0, true)))
            assertThrows(IllegalArgumentException.class, bad);
    }

    /**
     * Builds an item whose text is "提醒 " plus its id.
     */
    static ReminderLedger.Item item(String id, long time) { return new ReminderLedger.Item(id, time, "提醒 " + id); }

    @Test public void reminderLedgerPlaysOneAtATimeAndRetries() {
        ReminderLedger ledger = new ReminderLedger("scope", 100);
        // With 100 as the floor, "old" at 50 is not counted and the repeated b counts once, so 2
        // items are accepted.
        assertEquals(2, ledger.accept(Arrays.asList(item("old", 50), item("b", 200), item("c", 300), item("b", 200)), "cur1"));
        assertEquals("cur1", ledger.cursor);
        // A null cursor leaves the stored cursor as it was, and an item already held is not added
        // again.
        assertEquals(0, ledger.accept(Collections.singletonList(item("b", 200)), null));
        assertEquals("cur1", ledger.cursor);
        // Items offered for another scope are not accepted.
        assertEquals(0, ledger.acceptForScope("other", Collections.singletonList(item("d", 400)), "x"));
        // A cursor with a space, an id with a space and blank text are refused.
        assertThrows(IllegalArgumentException.class, () -> ledger.accept(new ArrayList<>(), "bad cursor"));
        assertThrows(IllegalArgumentException.class, () -> item("bad id", 1));
        assertThrows(IllegalArgumentException.class, () -> new ReminderLedger.Item("ok", 1, " "));
        long t = 1000;
        // claim hands out the earliest pending item, b, and holds it under a lease.
        ReminderLedger.Item first = ledger.claim(t);
        assertEquals("b", first.id);
        // While b is leased nothing else is claimed, so one reminder plays at a time.
        assertNull(ledger.claim(t));
        t += ReminderLedger.LEASE_MS; // the lease ran out: b is claimed again
        assertSame(first, ledger.claim(t));
        assertEquals(2, first.attempts);
        // A failure with false schedules a retry 20 seconds later: retryAt = t + 20,000.
        assertTrue(ledger.fail("b", t, false));
        assertEquals(t + 20_000, first.retryAt);
        // While b waits for its retry, c can be claimed.
        assertEquals("c", ledger.claim(t).id);
        assertTrue(ledger.complete("c"));
        // A second complete of the same id returns false.
        assertFalse(ledger.complete("c"));
        // A completed item offered again is not accepted, so it cannot play twice.
        assertEquals(0, ledger.accept(Collections.singletonList(item("c", 300)), null));
        assertSame(first, ledger.claim(t + 20_000));
        // Another failure moves b into the "attention" state instead of scheduling a retry.
        ledger.fail("b", t, false);
        assertEquals("attention", first.state);
        assertEquals(1, ledger.attentionCount());
        // Items needing attention are never claimed, even 120 seconds later.
        assertNull(ledger.claim(t + 120_000));
        // retryAttention returns how many items it released, and b's attempts restart, so the next
        // claim counts 1.
        assertEquals(1, ledger.retryAttention());
        assertSame(first, ledger.claim(t));
        assertEquals(1, first.attempts);
        // Failing an unknown id returns false.
        assertFalse(ledger.fail("missing", t, true));
        ReminderLedger full = new ReminderLedger("scope", 0);
        List<ReminderLedger.Item> many = new ArrayList<>();
        for (int i = 0; i < ReminderLedger.MAX_PENDING; i++) many.add(item("n" + i, 1));
        full.accept(many, "a");
        // Past MAX_PENDING the whole batch is refused, and the pending items and cursor stay
        // unchanged.
        assertThrows(IllegalStateException.class, () -> full.accept(Arrays.asList(item("x", 1)), "b"));
        assertEquals(ReminderLedger.MAX_PENDING, full.pending.size());
        assertEquals("a", full.cursor);
    }

    /**
     * Keeps the history bytes in memory; when broken, write throws and the previous data stays.
     */
    static final class Memory implements ReminderHistory.Persistence {
        byte[] data; boolean broken;
        public byte[] read() { return data; }
        public void write(byte[] bytes) throws IOException { if (broken) throw new IOException("disk"); data = bytes; }
    }

    static List<String> ids(List<ReminderHistory.Entry> entries) {
        List<String> out = new ArrayList<>();
        for (ReminderHistory.Entry entry : entries) out.add(entry.id);
        return out;
    }

    /**
     * The scope is 64 characters; a short scope is refused at the end.
     */
    @Test public void reminderHistoryPersistsExactlyAndHidesPerAgent() throws Exception {
        String scope = "a".repeat(64);
        Memory disk = new Memory();
        ReminderHistory history = new ReminderHistory(scope, disk);
        history.record(Arrays.asList(new ReminderHistory.Entry("e1", 1, "喝水", "main"),
                new ReminderHistory.Entry("e2", 2, "开会", ""), new ReminderHistory.Entry("e3", 3, "别的", "other")));
        // Recording e1 again does not replace its text, so the first entry is kept.
        history.record(Collections.singletonList(new ReminderHistory.Entry("e1", 9, "改过", "main")));
        assertEquals("喝水", history.entries("main", false).get(0).text);
        // Main sees its own entries and e2, whose agent is empty; e3 belongs to "other".
        assertEquals(Arrays.asList("e1", "e2"), ids(history.entries("main", false)));
        // Hiding is per agent: for main only e1 is hidden, because e3 is not main's and "nope"
        // does not exist.
        history.setDeleted(scope, "main", new HashSet<>(Arrays.asList("e1", "e3", "nope")), true);
        assertEquals(Arrays.asList("e1"), ids(history.entries("main", true)));
        // The other agent still sees e2 and e3.
        assertEquals(Arrays.asList("e2", "e3"), ids(history.entries("other", false)));
        // A change under another scope is refused with an IOException.
        assertThrows(IOException.class, () -> history.setDeleted("b".repeat(64), "main", Set.of("e2"), true));
        // Reloading from the same bytes restores both the visible and the hidden entries.
        ReminderHistory reloaded = new ReminderHistory(scope, disk);
        assertEquals(Set.of("e2"), reloaded.visibleIDs("main"));
        assertEquals(Arrays.asList("e1"), ids(reloaded.entries("main", true)));
        assertThrows(IOException.class, () -> new ReminderHistory("b".repeat(64), disk));
        Memory longer = new Memory();
        longer.data = Arrays.copyOf(disk.data, disk.data.length + 1);
        // One extra trailing byte makes the load fail, so the bytes must match exactly.
        assertThrows(IOException.class, () -> new ReminderHistory(scope, longer));
        disk.broken = true;
        // When the write fails, record throws and the new entry does not appear in memory either.
        assertThrows(IOException.class, () -> history.record(Collections.singletonList(new ReminderHistory.Entry("e4", 4, "新", "main"))));
        assertEquals(Arrays.asList("e2"), ids(history.entries("main", false)));
        disk.broken = false;
        List<ReminderHistory.Entry> more = new ArrayList<>();
        for (int i = 0; i < ReminderHistory.LIMIT; i++) more.add(new ReminderHistory.Entry("m" + i, 10 + i, "第" + i, "main"));
        // Recording LIMIT new entries pushes out the older ones, so m0 comes first and nothing is
        // left hidden.
        history.record(more);
        assertEquals(ReminderHistory.LIMIT, history.entries("main", false).size());
        assertEquals("m0", history.entries("main", false).get(0).id);
        assertTrue(history.entries("main", true).isEmpty());
        assertEquals(ReminderHistory.LIMIT, new ReminderHistory(scope, disk).entries("main", false).size());
        // An agent name with a line break is refused.
        assertThrows(IllegalArgumentException.class, () -> new ReminderHistory.Entry("x", 1, "t", "a\nb"));
        assertThrows(IllegalArgumentException.class, () -> new ReminderHistory("short", disk));
    }

    @Test public void replyBlocksSplitMarkdown() {
        // The input mixes a CRLF heading, two text lines, a java fence, a table with an alignment
        // row, "#不是标题" without a space, and a fence that is never closed.
        List<ReplyBlocks.Block> blocks = ReplyBlocks.parse("# 标题\r\n正文一\n正文二\n```java\nint a;\n```\n| a | b |\n|---|:---:|\n| 1 | 2 |\n\n#不是标题\n```\n未闭合");
        List<String> seen = new ArrayList<>();
        for (ReplyBlocks.Block block : blocks) seen.add(block.kind + ":" + block.text);
        // The text lines join into one block, code keeps only its body, the table drops its
        // separator row, and the unclosed fence still yields code.
        assertEquals(Arrays.asList("heading:标题", "text:正文一\n正文二", "code:int a;", "table:| a | b |\n| 1 | 2 |",
                "text:#不是标题", "code:未闭合"), seen);
        // Cells keep their spaces, and "||" gives an empty cell.
        assertArrayEquals(new String[]{" a ", "", " b "}, ReplyBlocks.cells("| a || b |"));
        // Pipes without a separator row stay plain text.
        assertEquals("text", ReplyBlocks.parse("a | b\nno separator").get(0).kind);
        List<ReplyBlocks.Block> capped = ReplyBlocks.parse("# h\n".repeat(200));
        // 200 headings give 161 blocks: 160 kept, and the last block is text.
        assertEquals(161, capped.size());
        assertEquals("text", capped.get(160).kind);
    }

    static Map<String, Object> job(Object... pairs) {
        // A minimal finished job for the agent "main"; the pairs add fields or override these.
        Map<String, Object> out = new LinkedHashMap<>(Map.of("id", "job-1", "agent", "main", "status", "done"));
        for (int i = 0; i < pairs.length; i += 2) out.put((String) pairs[i], pairs[i + 1]);
        return out;
    }

    @SuppressWarnings("unchecked")
    @Test public void resultImportPolicyRebuildsOrRejectsAPage() {
        String hash = "AB".repeat(32);
        // The input carries whitespace in the display, an unknown phase and field, a double
        // createdAt, an uppercase hash and a stopped cancellation.
        Map<String, Object> job = ResultImportPolicy.page("main", Collections.singletonList(job(
                "display", "  多行\n\t标题  ", "phase", "weird", "createdAt", 3.0, "unknownField", 1,
                "files", Arrays.asList(Map.of("name", "a.txt", "sha256", hash, "size", 3)),
                "cancellation", Map.of("state", "stopped", "requestedAt", 5)))).get(0);
        // Whitespace in the display collapses to single spaces and is trimmed.
        assertEquals("多行 标题", job.get("display"));
        assertEquals(true, job.get("readOnly"));
        // The whole-number double 3.0 becomes the long 3, and unknown fields are dropped.
        assertEquals(3L, job.get("createdAt"));
        assertFalse(job.containsKey("phase") || job.containsKey("unknownField"));
        // A stopped cancellation gains externalActionsMayRemain = true.
        assertEquals(true, ((Map<String, Object>) job.get("cancellation")).get("externalActionsMayRemain"));
        Map<String, Object> result = (Map<String, Object>) job.get("result");
        assertEquals("", result.get("text"));
        // The result gets empty text, and file hashes become lowercase.
        assertEquals(hash.toLowerCase(), ((List<Map<String, Object>>) result.get("files")).get(0).get("sha256"));
        // A blank message leaves the display as the job id.
        assertEquals("job-1", ResultImportPolicy.page("main", Collections.singletonList(job("message", " \n "))).get(0).get("display"));
        List<Object> thirtyOne = new ArrayList<>();
        for (int i = 0; i < 31; i++) thirtyOne.add(job("id", "j" + i));
        // Any one bad job, or a page of 31 jobs or null, rejects the whole page with the same
        // message.
        for (List<?> bad : Arrays.<List<?>>asList(
                Collections.singletonList(job("agent", "other")),
                Arrays.asList(job(), job()),
                Collections.singletonList(job("status", "running")),
                Collections.singletonList(job("files", Arrays.asList(Map.of("name", "a"), Map.of("name", "a")))),
                Collections.singletonList(job("files", Arrays.asList(Map.of("name", "../a")))),
                Collections.singletonList(job("files", Arrays.asList(Map.of("name", "a", "sha256", "12")))),
                Collections.singletonList(job("completedAt", 1.5)),
                Collections.singletonList(job("createdAt", -1)),
                Collections.singletonList(job("delivery", Map.of("state", "ready"))),
                Collections.singletonList(job("cancellation", Map.of("state", "gone"))),
                thirtyOne, null))
            assertEquals("invalid-result-page", message(() -> ResultImportPolicy.page("main", bad)));
        // An agent id with a space rejects even an empty page.
        assertEquals("invalid-result-page", message(() -> ResultImportPolicy.page("bad agent", new ArrayList<>())));
    }

    @Test public void workspaceSnapshotRoundTripsAndRefusesForeignKeys() throws Exception {
        Map<String, Object> all = new HashMap<>(Map.of("url", "https://x", "paused", true, "count", 7, "since", 5L,
                "ratio", 1.5f, "tags", Set.of("b", "a")));
        Map<String, Object> expected = new HashMap<>(all);
        // These keys are left out of the snapshot, so the encoding holds only the 6 values added
        // first.
        all.putAll(Map.of("privacyVersion", "3", "avatar.pending.x", "y", "connectionLoggingOut", true));
        JSONObject encoded = WorkspaceSnapshot.encode(all);
        assertEquals(6, encoded.getJSONArray("values").length());
        assertEquals(expected, WorkspaceSnapshot.decode(encoded));
        // Re-encoding the decoded map gives the same string, whatever order the map iterates in.
        assertEquals(encoded.toString(), WorkspaceSnapshot.encode(new LinkedHashMap<>(WorkspaceSnapshot.decode(encoded))).toString());
        // Double values and a NaN float cannot be encoded.
        assertThrows(IllegalArgumentException.class, () -> WorkspaceSnapshot.encode(Map.of("d", 1.0)));
        assertThrows(IllegalArgumentException.class, () -> WorkspaceSnapshot.encode(Map.of("f", Float.NaN)));
        // Refused on decode: the key "ring", a repeated key, version 2, an int beyond int range,
        // an int given as a number instead of a string, a NaN float, a string list holding a
        // number and the type double.
        String[] bad = {
                "{'version':1,'values':[{'key':'ring','type':'boolean','value':true}]}",
                "{'version':1,'values':[{'key':'a','type':'string','value':'1'},{'key':'a','type':'string','value':'2'}]}",
                "{'version':2,'values':[]}",
                "{'version':1,'values':[{'key':'i','type':'int','value':'2147483648'}]}",
                "{'version':1,'values':[{'key':'i','type':'int','value':3}]}",
                "{'version':1,'values':[{'key':'f','type':'float','value':'NaN'}]}",
                "{'version':1,'values':[{'key':'s','type':'strings','value':['a',1]}]}",
                "{'version':1,'values':[{'key':'d','type':'double','value':'1'}]}"};
        for (String text : bad) assertThrows(text, IllegalArgumentException.class, () -> WorkspaceSnapshot.decode(new JSONObject(text)));
    }

    @Test public void downloadTransferEnforcesSizeHashAndCancel() throws Exception {
        byte[] data = "hello".getBytes(StandardCharsets.UTF_8);
        StringBuilder sha = new StringBuilder();
        // The SHA-256 of "hello" in lowercase hex; it is passed in uppercase, so the hash check
        // ignores case.
        for (byte b : MessageDigest.getInstance("SHA-256").digest(data)) sha.append(String.format("%02x", b & 255));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        long[] last = new long[1];
        // Copies 5 bytes under the 10-byte limit with the expected size 5; the progress callback
        // last reports 5.
        assertEquals(5, DownloadTransfer.copy(new ByteArrayInputStream(data), out, 10, 5, sha.toString().toUpperCase(), () -> false, (copied, total) -> last[0] = copied));
        assertEquals("hello", out.toString("UTF-8"));
        assertEquals(5, last[0]);
        Object[][] cases = {
                {10L, 6L, "", "download-incomplete"},
                {3L, -1L, "", "download-size-limit"},
                {4L, 5L, "", "download-contract-invalid"},
                {10L, 5L, "xyz", "download-contract-invalid"}};
        for (Object[] c : cases) {
            ByteArrayOutputStream sink = new ByteArrayOutputStream();
            assertEquals(c[3], message(() -> DownloadTransfer.copy(new ByteArrayInputStream(data), sink, (Long) c[0], (Long) c[1], (String) c[2], () -> false, (a, b) -> {})));
            if ("download-size-limit".equals(c[3])) assertEquals(0, sink.size());
        }
        // When the cancel check returns true, the copy stops with an InterruptedIOException.
        assertThrows(InterruptedIOException.class, () -> DownloadTransfer.copy(new ByteArrayInputStream(data), out, 10, 5, "", () -> true, (a, b) -> {}));
    }
}
