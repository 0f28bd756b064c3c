/*
 * Converts a workspace's preference map to a versioned JSON snapshot and back, skipping keys that
 * are global or transient. encode() sorts keys, tags each value with its type and stores numbers
 * as strings, then checks the serialized size; decode() checks size and version first, then
 * validates each entry's key and type tag before rebuilding the typed value. The shared limits on
 * entry count, key length and total size are applied in both directions, so a snapshot produced by
 * encode() is also accepted by decode().
 */
package bz.mochilab.mochibot;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public final class WorkspaceSnapshot {
    /**
     * Upper bound on the snapshot's JSON text encoded as UTF-8, 8 MiB.
     */
    public static final int MAX_BYTES = 8 * 1024 * 1024;
    public static final int MAX_ENTRIES = 20_000;
    // Preference keys shared by all workspaces and never stored in a snapshot.
    private static final Set<String> GLOBAL = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            "alarms", "alarmCounter", "appLanguage", "speechLanguage",
            "privacyVersion", "voiceInputNotice", "reminderNotificationAsked",
            "ring", "speak", "verifiedUpdate", "uiPageAfterLanguage",
            "connection.generation", "workspace.switching")));
    /**
     * Returns the unmodifiable set itself, so callers can read it but not change it.
     */
    public static Set<String> globalKeys() { return GLOBAL; }
    public static boolean global(String key) { return GLOBAL.contains(key); }
    /**
     * Keys that are excluded from snapshots along with the global ones: the logout flag and any
     * pending avatar entry.
     */
    public static boolean transientKey(String key) {
        return "connectionLoggingOut".equals(key)
                || key.startsWith("avatar.pending.");
    }

    public static JSONObject encode(Map<String, ?> all) throws Exception {
        JSONArray values = new JSONArray();
        List<String> names = new ArrayList<>(all.keySet());
        // Sorting makes the entry order the same for the same preferences regardless of the map's
        // iteration order.
        Collections.sort(names);
        for (String key : names) {
            if (global(key) || transientKey(key)) continue;
            // The count is checked before adding, so at most MAX_ENTRIES entries are written; the
            // next key after that throws.
            if (key.isEmpty() || key.length() > 512 || values.length() >= MAX_ENTRIES)
                throw new IllegalArgumentException("workspace-snapshot-size");
            Object value = all.get(key); String type;
            if (value instanceof String) type = "string";
            else if (value instanceof Boolean) type = "boolean";
            else if (value instanceof Integer) { type = "int"; value = value.toString(); }
            else if (value instanceof Long) { type = "long"; value = value.toString(); }
            else if (value instanceof Float) {
                // NaN and infinities are rejected here, and decode() rejects them too, so a
                // non-finite float never passes through.
                if (!Float.isFinite((Float) value)) throw new IllegalArgumentException("workspace-float");
                type = "float"; value = value.toString();
            }
            else if (value instanceof Set) {
                type = "strings"; List<String> sorted = new ArrayList<>();
                for (Object item : (Set<?>) value) {
                    if (!(item instanceof String)) throw new IllegalArgumentException("workspace-string-set");
                    sorted.add((String) item);
                }
                // Set members are sorted for the same stable output as the keys.
                Collections.sort(sorted); value = new JSONArray(sorted);
            } else throw new IllegalArgumentException("workspace-preference-type");
            values.put(new JSONObject().put("key", key).put("type", type).put("value", value));
        }
        JSONObject result = new JSONObject().put("version", 1).put("values", values);
        // Size is checked on the finished JSON, so a large snapshot is rejected only after it has
        // been fully built.
        checkSize(result);
        return result;
    }

    public static Map<String, Object> decode(JSONObject object) throws Exception {
        // Rejects oversized input before any entry is parsed.
        checkSize(object);
        if (object.getInt("version") != 1) throw new IllegalArgumentException("workspace-snapshot-version");
        JSONArray values = object.getJSONArray("values");
        if (values.length() > MAX_ENTRIES) throw new IllegalArgumentException("workspace-snapshot-size");
        Map<String, Object> result = new LinkedHashMap<>();
        for (int index = 0; index < values.length(); index++) {
            JSONObject entry = values.getJSONObject(index);
            String key = entry.getString("key"), type = entry.getString("type");
            // Keys must satisfy the same length rule as in encode(), must not be global or
            // transient, and may appear only once; a repeated key fails rather than overwriting.
            if (key.isEmpty() || key.length() > 512 || global(key) || transientKey(key)
                    || result.containsKey(key)) throw new IllegalArgumentException("workspace-snapshot-key");
            Object value = entry.get("value");
            switch (type) {
                case "string":
                    if (!(value instanceof String)) throw new IllegalArgumentException("workspace-string");
                    break;
                case "int":
                    if (!(value instanceof String)) throw new IllegalArgumentException("workspace-int");
                    // A malformed number string makes valueOf throw NumberFormatException, which
                    // propagates to the caller like the other failures.
                    value = Integer.valueOf((String) value);
                    break;
                case "long":
                    if (!(value instanceof String)) throw new IllegalArgumentException("workspace-long");
                    value = Long.valueOf((String) value);
                    break;
                case "boolean":
                    if (!(value instanceof Boolean)) throw new IllegalArgumentException("workspace-boolean");
                    break;
                case "float":
                    if (!(value instanceof String)) throw new IllegalArgumentException("workspace-float");
                    value = Float.valueOf((String) value);
                    if (!Float.isFinite((Float) value)) throw new IllegalArgumentException("workspace-float");
                    break;
                case "strings": {
                    if (!(value instanceof JSONArray)) throw new IllegalArgumentException("workspace-strings");
                    // Repeated strings in the array collapse into one set member.
                    Set<String> set = new HashSet<>(); JSONArray strings = (JSONArray) value;
                    for (int item = 0; item < strings.length(); item++) {
                        Object element = strings.get(item);
                        if (!(element instanceof String)) throw new IllegalArgumentException("workspace-strings");
                        set.add((String) element);
                    }
                    value = set;
                    break;
                }
                default: throw new IllegalArgumentException("workspace-preference-type");
            }
            result.put(key, value);
        }
        return result;
    }

    private static void checkSize(JSONObject object) {
        // Measures the full serialized text in UTF-8 bytes, so multi-byte characters count for
        // their real size.
        if (object.toString().getBytes(StandardCharsets.UTF_8).length > MAX_BYTES)
            throw new IllegalArgumentException("workspace-snapshot-size");
    }
}
