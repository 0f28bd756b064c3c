package bz.mochilab.mochibot;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** Search, paging and fetch decisions for the public Skills catalogue. */
public final class SkillsCatalogPolicy {
    private SkillsCatalogPolicy() {}

    /** Case-insensitive substring match on title, summary or slug; a blank query matches all. */
    public static boolean matches(String query, String title, String summary, String slug) {
        String needle = query == null ? "" : query.trim().toLowerCase(Locale.ROOT);
        if (needle.isEmpty()) return true;
        for (String field : new String[]{title, summary, slug})
            if (field != null && field.toLowerCase(Locale.ROOT).contains(needle)) return true;
        return false;
    }

    /** The first limit items, as a new list (empty for a limit below 1). */
    public static <T> List<T> page(List<T> items, int limit) {
        return new ArrayList<>(items.subList(0, Math.max(0, Math.min(limit, items.size()))));
    }

    /** A forced refresh always fetches; otherwise only without a cache and not yet attempted. */
    public static boolean shouldFetch(boolean hasCache, boolean attempted, boolean force) {
        return force || !hasCache && !attempted;
    }
}
