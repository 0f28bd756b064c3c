/*
 * Keeps a capped history of received reminders for one scope, along with the IDs of entries the
 * user has hidden. The constructor loads and checks the whole saved state once, through a
 * Persistence. Every later change works on copies: it serializes the complete next state, hands it
 * to the Persistence, and only then swaps the fields. A write that throws therefore leaves the
 * in-memory history as it was. FilePersistence stores that byte image in one file per scope and
 * replaces the file with an atomic rename.
 */
package bz.mochilab.mochibot;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public final class ReminderHistory {
    /**
     * Caps both the entry count accepted on load and the size that record trims to; the oldest
     * entries are dropped first.
     */
    public static final int LIMIT = 500;
    /**
     * Header value that commit writes first and that the constructor requires first; data without
     * it is rejected along with a changed scope.
     */
    private static final int MAGIC = 1296582961;

    private final String scope;
    private final Persistence persistence;
    /**
     * Insertion order is arrival order, which lets record evict from the front and lets entries
     * return oldest first.
     */
    private LinkedHashMap<String, Entry> items = new LinkedHashMap<>();
    /**
     * Holds only IDs present in items: loading rejects unknown IDs, and record drops the IDs of
     * evicted entries.
     */
    private Set<String> deleted = new HashSet<>();

    /**
     * A read that returns null means nothing has been stored yet, and the history then starts
     * empty.
     */
    public interface Persistence {
        byte[] read() throws IOException;
        void write(byte[] bytes) throws IOException;
    }

    public static final class Entry {
        public final String id;
        public final long time;
        public final String text;
        public final String agent;

        public Entry(String id, long time, String text, String agent) {
            // IDs are 1 to 80 letters, digits, underscores or hyphens, and text must be non-blank
            // and at most 2000 chars; an empty agent is allowed and makes the entry visible to
            // every agent, while a non-empty agent is at most 100 chars with no control
            // characters.
            if (id == null || !id.matches("[A-Za-z0-9_-]{1,80}") || time < 0
                    || text == null || text.trim().isEmpty() || text.length() > 2000
                    || agent == null || agent.length() > 100 || agent.matches("(?s).*[\\p{Cntrl}].*")) {
                throw new IllegalArgumentException("Invalid history entry");
            }
            this.id = id;
            this.time = time;
            this.text = text;
            this.agent = agent;
        }
    }

    public ReminderHistory(String scope, Persistence persistence) throws IOException {
        if (scope == null || !scope.matches("[a-f0-9]{64}")) {
            throw new IllegalArgumentException("Invalid history scope");
        }
        this.scope = scope;
        this.persistence = persistence;
        byte[] bytes = persistence.read();
        if (bytes == null) return;
        // The size cap is checked before any parsing, so oversized data never reaches the decoder.
        if (bytes.length > 4 * 1024 * 1024) {
            throw new IOException("History too large");
        }
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes))) {
            // The layout read here is magic, scope, count, count entries of (id, time, text,
            // agent), hidden count, hidden IDs, then end of data; it is the same layout commit
            // writes.
            if (in.readInt() != MAGIC || !scope.equals(in.readUTF())) {
                throw new IOException("History scope changed");
            }
            int count = in.readInt();
            if (count < 0 || count > LIMIT) {
                throw new IOException("Invalid history count");
            }
            for (int index = 0; index < count; index++) {
                Entry item = new Entry(in.readUTF(), in.readLong(), in.readUTF(), in.readUTF());
                // put returns the previous mapping, so a non-null result means the ID appeared
                // twice.
                if (items.put(item.id, item) != null) {
                    throw new IOException("Duplicate history ID");
                }
            }
            int hidden = in.readInt();
            // Each hidden ID must name a distinct stored entry, so the hidden count can never
            // exceed the entry count.
            if (hidden < 0 || hidden > count) {
                throw new IOException("Invalid deleted count");
            }
            for (int index = 0; index < hidden; index++) {
                String id = in.readUTF();
                if (!items.containsKey(id) || !deleted.add(id)) {
                    throw new IOException("Invalid deleted ID");
                }
            }
            // Trailing bytes after the last hidden ID make the data invalid rather than being
            // ignored.
            if (in.read() != -1) {
                throw new IOException("Invalid history suffix");
            }
        } catch (IllegalArgumentException error) {
            // Entry validation failures become IOExceptions, so callers see a single failure type
            // for bad stored data.
            throw new IOException("Invalid history", error);
        }
    }

    /**
     * Returns entries in arrival order that are either agentless or owned by agent, filtered to
     * the hidden ones when deletedOnly is true and to the shown ones otherwise. For agent "main",
     * an entry with agent "" and one with agent "main" both pass, while one with agent "x" does
     * not.
     */
    public synchronized List<Entry> entries(String agent, boolean deletedOnly) {
        List<Entry> result = new ArrayList<>();
        for (Entry item : items.values()) {
            boolean visible = item.agent.isEmpty() || item.agent.equals(agent);
            if (visible && deleted.contains(item.id) == deletedOnly) {
                result.add(item);
            }
        }
        return Collections.unmodifiableList(result);
    }

    /**
     * Collects the IDs of the shown entries for agent, in arrival order.
     */
    public synchronized Set<String> visibleIDs(String agent) {
        Set<String> result = new LinkedHashSet<>();
        for (Entry item : entries(agent, false)) {
            result.add(item.id);
        }
        return Collections.unmodifiableSet(result);
    }

    /**
     * An ID already stored keeps its original entry and position, and new IDs are appended. The
     * result is then trimmed from the oldest end: 498 stored plus 5 new gives 503, and the 3
     * oldest are removed.
     */
    public synchronized void record(List<Entry> incoming) throws IOException {
        LinkedHashMap<String, Entry> next = new LinkedHashMap<>(items);
        for (Entry item : incoming) {
            if (!next.containsKey(item.id)) next.put(item.id, item);
        }
        while (next.size() > LIMIT) {
            next.remove(next.keySet().iterator().next());
        }
        Set<String> nextDeleted = new HashSet<>(deleted);
        // Hidden IDs whose entries were just evicted are dropped, so deleted stays a subset of
        // items.
        nextDeleted.retainAll(next.keySet());
        commit(next, nextDeleted);
    }

    /**
     * Unknown IDs and IDs of entries owned by another agent are skipped silently; value true hides
     * the matched entries and false restores them.
     */
    public synchronized void setDeleted(String requestScope, String agent, Set<String> ids,
                                        boolean value) throws IOException {
        if (!scope.equals(requestScope)) {
            throw new IOException("History connection changed");
        }
        Set<String> next = new HashSet<>(deleted);
        for (String id : ids) {
            Entry item = items.get(id);
            if (item == null || (!item.agent.isEmpty() && !item.agent.equals(agent))) continue;
            if (value) next.add(id); else next.remove(id);
        }
        commit(new LinkedHashMap<>(items), next);
    }

    /**
     * Hidden IDs are written in sorted order through the TreeSet, so equal states serialize to
     * equal bytes whatever the HashSet iteration order.
     */
    private void commit(LinkedHashMap<String, Entry> nextItems, Set<String> nextDeleted)
            throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(bytes)) {
            out.writeInt(MAGIC);
            out.writeUTF(scope);
            out.writeInt(nextItems.size());
            for (Entry item : nextItems.values()) {
                out.writeUTF(item.id);
                out.writeLong(item.time);
                out.writeUTF(item.text);
                out.writeUTF(item.agent);
            }
            out.writeInt(nextDeleted.size());
            for (String id : new TreeSet<>(nextDeleted)) {
                out.writeUTF(id);
            }
        }
        persistence.write(bytes.toByteArray());
        // Fields are assigned only after write returns, so a failed write leaves both collections
        // unchanged.
        items = nextItems;
        deleted = nextDeleted;
    }

    public static final class FilePersistence implements Persistence {
        private final Path file;

        public FilePersistence(File root, String scope) {
            // The scope becomes the file name <scope>.bin under root, so it is held to exactly 64
            // lowercase hex characters.
            if (!scope.matches("[a-f0-9]{64}")) {
                throw new IllegalArgumentException("Invalid history scope");
            }
            file = new File(root, scope + ".bin").toPath();
        }

        @Override
        public byte[] read() throws IOException {
            if (!Files.exists(file)) return null;
            if (Files.size(file) > 4 * 1024 * 1024) {
                throw new IOException("History too large");
            }
            return Files.readAllBytes(file);
        }

        @Override
        public void write(byte[] bytes) throws IOException {
            Files.createDirectories(file.getParent());
            // The temporary file is created in the target's own directory so the move below can be
            // an atomic rename on the same file system.
            Path temporary = Files.createTempFile(file.getParent(), "history-", ".tmp");
            try {
                try (FileOutputStream out = new FileOutputStream(temporary.toFile())) {
                    out.write(bytes);
                    // Forcing the bytes to storage before the rename means the renamed file
                    // already holds its full contents.
                    out.getFD().sync();
                }
                Files.move(temporary, file, StandardCopyOption.ATOMIC_MOVE,
                        StandardCopyOption.REPLACE_EXISTING);
            } catch (Throwable error) {
                try { Files.deleteIfExists(temporary); } catch (IOException ignored) {}
                throw error;
            }
        }
    }
}
