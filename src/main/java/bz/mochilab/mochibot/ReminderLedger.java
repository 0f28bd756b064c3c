/*
 * Tracks reminders waiting to be played as a small delivery queue. accept admits new items after a
 * since time, skipping IDs already pending or seen. claim hands out one item at a time under a
 * 16-minute lease. complete removes an item and remembers its ID in a bounded seen set, while fail
 * schedules a retry with backoff or moves the item to "attention" after three attempts. The state
 * fields are mutated in place, and nothing here synchronizes them, so callers must keep calls
 * ordered.
 */
package bz.mochilab.mochibot;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public final class ReminderLedger {
    public static final int MAX_PENDING = 500;
    public static final int MAX_SEEN = 2500;
    public static final int MAX_ATTEMPTS = 3;
    public static final long LEASE_MS = 16 * 60 * 1000L;

    public static final class Item {
        public final String id;
        public final long time;
        public final String text;
        /**
         * The code moves this between "pending", "playing" and "attention".
         */
        public String state = "pending";
        public int attempts;
        public long retryAt;
        public long leaseUntil;

        public Item(String id, long time, String text) {
            if (id == null || !id.matches("[A-Za-z0-9_-]{1,80}") || text == null
                    || text.trim().isEmpty() || text.length() > 2000 || time < 0) {
                throw new IllegalArgumentException("Invalid reminder");
            }
            this.id = id;
            this.time = time;
            this.text = text;
        }
    }

    public final String scope;
    public final long since;
    /**
     * Last cursor passed to accept; it only changes on a successful accept with a non-null cursor.
     */
    public String cursor = "";
    public final LinkedHashMap<String, Item> pending = new LinkedHashMap<>();
    /**
     * Insertion order makes the oldest completed IDs the first to be forgotten once MAX_SEEN is
     * exceeded.
     */
    public final LinkedHashSet<String> seen = new LinkedHashSet<>();

    public ReminderLedger(String scope, long since) { this.scope = scope; this.since = since; }

    public int acceptForScope(String acceptedScope, List<Item> items, String next) {
        // A batch fetched under a different scope is ignored and reports 0 added.
        if (!scope.equals(acceptedScope)) return 0;
        return accept(items, next);
    }

    /**
     * An item is fresh only if it is not older than since and is neither seen nor pending.
     * Capacity and the next cursor are checked before anything is inserted, so an overflowing batch
     * or an invalid cursor adds nothing and leaves the cursor unchanged. A repeated ID in one batch
     * counts and inserts once.
     */
    public int accept(List<Item> items, String next) {
        Set<String> fresh = new HashSet<>();
        for (Item item : items) {
            if (item.time >= since && !seen.contains(item.id) && !pending.containsKey(item.id)) {
                fresh.add(item.id);
            }
        }
        if (pending.size() + fresh.size() > MAX_PENDING) {
            throw new IllegalStateException("Reminder inbox full");
        }
        if (next != null && !next.matches("[A-Za-z0-9_-]{0,80}")) {
            throw new IllegalArgumentException("Invalid cursor");
        }
        int added = 0;
        for (Item item : items) {
            if (item.time >= since && !seen.contains(item.id) && !pending.containsKey(item.id)) {
                pending.put(item.id, item);
                added++;
            }
        }
        if (next != null) cursor = next;
        return added;
    }

    /**
     * Returns null while any item holds an unexpired lease, so at most one item plays at a time.
     * Otherwise it walks items in insertion order, expires stale leases (to "attention" once
     * attempts reach 3, else back to "pending"), and claims the first pending item whose retryAt
     * has passed. An item expired in this pass can be claimed in the same pass: attempts 1 with
     * retryAt 0 becomes playing with attempts 2.
     */
    public Item claim(long now) {
        boolean active = pending.values().stream()
                .anyMatch(item -> "playing".equals(item.state) && item.leaseUntil > now);
        if (active) return null;
        for (Item item : pending.values()) {
            if ("playing".equals(item.state) && item.leaseUntil <= now) {
                item.state = item.attempts >= MAX_ATTEMPTS ? "attention" : "pending";
                item.leaseUntil = 0;
            }
            if ("pending".equals(item.state) && item.retryAt <= now) {
                item.state = "playing";
                item.attempts += 1;
                item.leaseUntil = now + LEASE_MS;
                return item;
            }
        }
        return null;
    }

    public boolean complete(String id) {
        if (pending.remove(id) == null) return false;
        seen.add(id);
        // Evicts the oldest seen IDs so the set stays at MAX_SEEN; an evicted ID could be accepted
        // again.
        while (seen.size() > MAX_SEEN) {
            seen.remove(seen.iterator().next());
        }
        return true;
    }

    public boolean fail(String id, long now, boolean permanent) {
        Item item = pending.get(id);
        if (item == null) return false;
        item.leaseUntil = 0;
        // Backoff is 10 s times the attempts made, floored at one and capped at 60 s: attempts 2
        // waits 20 s, and attempts 0 waits 10 s. retryAt is also set for items moved to
        // "attention".
        item.state = permanent || item.attempts >= MAX_ATTEMPTS ? "attention" : "pending";
        item.retryAt = now + Math.min(60_000L, 10_000L * Math.max(1, item.attempts));
        return true;
    }

    /**
     * Gives every attention item a fresh three attempts, available to claim immediately.
     */
    public int retryAttention() {
        int count = 0;
        for (Item item : pending.values()) {
            if ("attention".equals(item.state)) {
                item.state = "pending";
                item.attempts = 0;
                item.retryAt = 0;
                count += 1;
            }
        }
        return count;
    }

    public int attentionCount() {
        int count = 0;
        for (Item item : pending.values()) if ("attention".equals(item.state)) count += 1;
        return count;
    }
}
