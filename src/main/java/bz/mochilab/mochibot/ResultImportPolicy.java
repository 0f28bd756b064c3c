/*
 * Validates one page of result entries parsed from JSON and rebuilds each into new maps holding
 * only accepted fields. The first violation throws IllegalArgumentException("invalid-result-page")
 * and rejects the whole page. page is the entry point: it checks page size, id, agent and status,
 * then normalises text, times, title, files, phase and timing. It then runs controls for
 * cancellation and delivery. Keys not read are dropped because every output map is built field by
 * field.
 */
package bz.mochilab.mochibot;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

final class ResultImportPolicy {
  /**
   * 2^53 − 1, the largest integer a double holds exactly, so every accepted number converts to
   * long without loss.
   */
  private static final long MAX_INTEGER = 9007199254740991L;
  /**
   * Cap in UTF-8 bytes on text, error, display and message.
   */
  private static final int MAX_TEXT_BYTES = 8 * 1024 * 1024;
  static final String[] INPUT_FIELDS =
      new String[] {
        "id",
        "agent",
        "status",
        "conversation",
        "createdAt",
        "completedAt",
        "display",
        "message",
        "text",
        "error",
        "files",
        "phase",
        "timing",
        "timingIncomplete",
        "delivery",
        "cancellation",
        "cancelRequested",
        "cancelRequestedAt"
      };

  private ResultImportPolicy() {}

  private static IllegalArgumentException bad() {
    return new IllegalArgumentException("invalid-result-page");
  }

  /**
   * Non-strings, including null, fail; ids are 1 to 100 ASCII letters, digits, '_' or '-'.
   */
  private static String id(Object value) {
    if (!(value instanceof String) || !((String) value).matches("[A-Za-z0-9_-]{1,100}")) throw bad();
    return (String) value;
  }

  /**
   * Counted in UTF-8 bytes, not chars, so a CJK character counts 3 toward maxBytes.
   */
  private static String text(Object value, int maxBytes) {
    if (!(value instanceof String)
        || ((String) value).getBytes(StandardCharsets.UTF_8).length > maxBytes) throw bad();
    return (String) value;
  }

  /**
   * Accepts any Number that is finite, whole, non-negative and at most MAX_INTEGER: 12.0 becomes
   * 12, while 12.5, -1 and NaN fail.
   */
  private static long number(Object value) {
    if (!(value instanceof Number)) throw bad();
    Number number = (Number) value;
    double decimal = number.doubleValue();
    if (!Double.isFinite(decimal) || decimal < 0 || decimal > MAX_INTEGER || Math.rint(decimal) != decimal)
      throw bad();
    return number.longValue();
  }

  /**
   * Same checks as ResultDownloads.safeName except that the cap is 4096 UTF-8 bytes rather than
   * 255 chars, so a name kept here can still be refused for download.
   */
  private static String name(Object value) {
    String name = text(value, 4096);
    if (name.isEmpty()
        || name.equals(".")
        || name.equals("..")
        || name.indexOf('/') >= 0
        || name.indexOf('\\') >= 0) throw bad();
    for (int index = 0; index < name.length(); index++)
      if (Character.isISOControl(name.charAt(index))
          || name.charAt(index) == '\u2028'
          || name.charAt(index) == '\u2029') throw bad();
    return name;
  }

  /**
   * An absent hash adds no key, and a present one must be 64 hex digits and is stored lower-cased,
   * matching the %02x form.
   */
  private static void hash(Map<?, ?> input, Map<String, Object> output) {
    Object value = input.get("sha256");
    if (value == null) return;
    if (!(value instanceof String) || !((String) value).matches("[a-fA-F0-9]{64}")) throw bad();
    output.put("sha256", ((String) value).toLowerCase(Locale.ROOT));
  }

  private static Map<?, ?> object(Object value) {
    if (!(value instanceof Map)) throw bad();
    return (Map<?, ?>) value;
  }

  // Collapses whitespace and control runs into single spaces, capped at 120 code points.
  private static String title(String value) {
    StringBuilder out = new StringBuilder();
    int count = 0;
    boolean pendingSpace = false;
    for (int index = 0; index < value.length() && count < 120; ) {
      int code = value.codePointAt(index);
      index += Character.charCount(code);
      if (Character.isWhitespace(code) || Character.isISOControl(code)) {
        // Only marks a space once something was written, so leading runs vanish and trailing runs
        // are never appended: "  a \n b " becomes "a b".
        pendingSpace = out.length() > 0;
        continue;
      }
      if (pendingSpace) {
        // A space needs room for one more code point after it, so at 119 the loop stops instead of
        // ending on a space.
        if (count >= 119) break;
        out.append(' ');
        count++;
        pendingSpace = false;
      }
      out.appendCodePoint(code);
      count++;
    }
    return out.toString();
  }

  /**
   * A missing list gives an empty list. At most 4096 entries are allowed, names must be unique
   * within the job, and each entry may list up to 5 distinct (jobId, name) sources.
   */
  private static List<Map<String, Object>> files(Object value) {
    List<Map<String, Object>> files = new ArrayList<>();
    if (value == null) return files;
    if (!(value instanceof List) || ((List<?>) value).size() > 4096) throw bad();
    Set<String> names = new HashSet<>();
    for (Object raw : (List<?>) value) {
      Map<?, ?> file = object(raw);
      Map<String, Object> output = new LinkedHashMap<>();
      String fileName = name(file.get("name"));
      if (!names.add(fileName)) throw bad();
      output.put("name", fileName);
      hash(file, output);
      if (file.get("size") != null) output.put("size", number(file.get("size")));
      Object derivedRaw = file.get("derivedFrom");
      if (derivedRaw != null) {
        if (!(derivedRaw instanceof List) || ((List<?>) derivedRaw).size() > 5) throw bad();
        List<Map<String, Object>> sources = new ArrayList<>();
        Set<List<String>> sourceKeys = new HashSet<>();
        for (Object sourceRaw : (List<?>) derivedRaw) {
          Map<?, ?> source = object(sourceRaw);
          Map<String, Object> cleaned = new LinkedHashMap<>();
          String jobId = id(source.get("jobId"));
          String sourceName = name(source.get("name"));
          // Arrays.asList compares by value, so the pair works as a set key.
          if (!sourceKeys.add(Arrays.asList(jobId, sourceName))) throw bad();
          cleaned.put("jobId", jobId);
          cleaned.put("name", sourceName);
          hash(source, cleaned);
          sources.add(cleaned);
        }
        output.put("derivedFrom", sources);
      }
      files.add(output);
    }
    return files;
  }

  /**
   * Each control is optional, and cancellation and delivery states must come from fixed lists.
   * externalActionsMayRemain is set to true whatever the input says, and delivery is stored in
   * both job and result.
   */
  private static void controls(Map<?, ?> item, Map<String, Object> job, Map<String, Object> result) {
    if (item.get("cancelRequested") != null) {
      if (!(item.get("cancelRequested") instanceof Boolean)) throw bad();
      job.put("cancelRequested", item.get("cancelRequested"));
    }
    if (item.get("cancellation") != null) {
      Map<?, ?> raw = object(item.get("cancellation"));
      String state = text(raw.get("state"), 80);
      if (!Arrays.asList("requested", "stopping", "stopped", "unconfirmed", "not_needed")
          .contains(state)) throw bad();
      Map<String, Object> cancellation = new LinkedHashMap<>();
      cancellation.put("state", state);
      for (String field : Arrays.asList("requestedAt", "stoppedAt"))
        if (raw.get(field) != null) cancellation.put(field, number(raw.get(field)));
      cancellation.put("externalActionsMayRemain", true);
      job.put("cancellation", cancellation);
    }
    if (item.get("delivery") != null) {
      Map<?, ?> raw = object(item.get("delivery"));
      String state = text(raw.get("state"), 80);
      if (!Arrays.asList("pending", "none", "ready", "incomplete", "not_collected").contains(state))
        throw bad();
      // filesCount is required whenever delivery is present, since number(null) fails.
      long count = number(raw.get("filesCount"));
      if (count > 4096) throw bad();
      Map<String, Object> delivery = new LinkedHashMap<>();
      delivery.put("state", state);
      delivery.put("filesCount", count);
      List<Map<String, Object>> issues = new ArrayList<>();
      if (raw.get("issues") != null) {
        if (!(raw.get("issues") instanceof List) || ((List<?>) raw.get("issues")).size() > 64)
          throw bad();
        for (Object issueRaw : (List<?>) raw.get("issues")) {
          // Only each issue's code is kept; other issue fields are dropped.
          String code = text(object(issueRaw).get("code"), 80);
          if (!code.matches("[A-Z_]{1,80}")) throw bad();
          Map<String, Object> issue = new LinkedHashMap<>();
          issue.put("code", code);
          issues.add(issue);
        }
      }
      delivery.put("issues", issues);
      result.put("delivery", delivery);
      job.put("delivery", delivery);
    }
  }

  /**
   * A null list or more than 30 entries fails, and every entry needs the requested agent and an id
   * unique within the page.
   */
  static List<Map<String, Object>> page(String requestedAgent, List<?> entries) {
    String expectedAgent = id(requestedAgent);
    if (entries == null || entries.size() > 30) throw bad();
    List<Map<String, Object>> jobs = new ArrayList<>();
    Set<String> ids = new HashSet<>();
    for (Object raw : entries) {
      Map<?, ?> item = object(raw);
      String id = id(item.get("id"));
      if (!ids.add(id) || !expectedAgent.equals(item.get("agent"))) throw bad();
      Object status = item.get("status");
      // Only these three statuses are accepted; any other value rejects the page.
      if (!Arrays.asList("done", "unknown", "cancelled").contains(status)) throw bad();
      Map<String, Object> job = new LinkedHashMap<>();
      job.put("id", id);
      job.put("agent", expectedAgent);
      job.put("status", status);
      Map<String, Object> result = new LinkedHashMap<>();
      result.put("text", item.get("text") == null ? "" : text(item.get("text"), MAX_TEXT_BYTES));
      if (item.get("error") != null) result.put("error", text(item.get("error"), MAX_TEXT_BYTES));
      // A job without a conversation is marked readOnly.
      if (item.get("conversation") != null) job.put("conversation", id(item.get("conversation")));
      else job.put("readOnly", true);
      // A missing createdAt defaults to 0.
      job.put("createdAt", item.get("createdAt") == null ? 0L : number(item.get("createdAt")));
      if (item.get("completedAt") != null) job.put("completedAt", number(item.get("completedAt")));
      // display falls back to message, then to the id when both collapse to empty: a display of "
      // " with no message yields the id.
      String displayTitle =
          item.get("display") != null
              ? title(text(item.get("display"), MAX_TEXT_BYTES))
              : "";
      if (displayTitle.isEmpty() && item.get("message") != null)
        displayTitle = title(text(item.get("message"), MAX_TEXT_BYTES));
      job.put("display", displayTitle.isEmpty() ? id : displayTitle);
      result.put("files", files(item.get("files")));
      // Unlike status, an unknown phase is dropped without failing the page.
      if (item.get("phase") != null) {
        String phase = text(item.get("phase"), 80);
        if (Arrays.asList(
                "queued",
                "interpreting",
                "executing",
                "collecting",
                "done",
                "unknown",
                "cancelled")
            .contains(phase)) job.put("phase", phase);
      }
      if (item.get("timing") != null) {
        Map<?, ?> timingInput = object(item.get("timing"));
        Map<String, Object> timing = new LinkedHashMap<>();
        for (String field : Arrays.asList("queuedMs", "executionMs", "totalMs"))
          if (timingInput.get(field) != null) timing.put(field, number(timingInput.get(field)));
        // A timing object with none of the three fields is omitted.
        if (!timing.isEmpty()) job.put("timing", timing);
      }
      if (item.get("timingIncomplete") != null) {
        if (!(item.get("timingIncomplete") instanceof Boolean)) throw bad();
        job.put("timingIncomplete", item.get("timingIncomplete"));
      }
      // Must run before result is stored so delivery is included in it.
      controls(item, job, result);
      job.put("result", result);
      jobs.add(job);
    }
    return jobs;
  }
}
