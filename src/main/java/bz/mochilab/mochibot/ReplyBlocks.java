/*
 * Splits a Markdown reply into typed blocks, code, table, heading or text, in a single pass over
 * its lines. Fenced code, pipe tables and hash headings each end the text gathered so far, and
 * flush turns that text into its own block. After 160 blocks, all remaining lines are added to the
 * trailing text unparsed. cells splits one table row into its raw cell strings.
 */
package bz.mochilab.mochibot;

import java.util.ArrayList;
import java.util.List;

final class ReplyBlocks {
    static final class Block {
        final String kind;
        final String text;

        Block(String kind, String text) {
            this.kind = kind;
            this.text = text;
        }
    }

    static List<Block> parse(String markdown) {
        // CRLF is normalized first, and the -1 limit keeps trailing empty lines.
        String[] lines = markdown.replace("\r\n", "\n").split("\n", -1);
        List<Block> blocks = new ArrayList<>();
        StringBuilder text = new StringBuilder();
        int index = 0;
        while (index < lines.length) {
            String line = lines[index];
            if (blocks.size() >= 160) {
                while (index < lines.length) text.append(lines[index++]).append('\n');
                break;
            }
            if (line.trim().startsWith("```")) {
                flush(blocks, text);
                StringBuilder code = new StringBuilder();
                index++;
                // A fence with no closing line takes the rest of the input as code.
                while (index < lines.length && !lines[index].trim().startsWith("```")) {
                    if (code.length() > 0) code.append('\n');
                    code.append(lines[index++]);
                }
                if (index < lines.length) index++;
                blocks.add(new Block("code", code.toString()));
                continue;
            }
            // A table is any line with a pipe followed by a delimiter row of at least two columns
            // of 3 or more dashes with optional colons, such as "|---|:---:|". The delimiter row
            // is skipped, and rows continue until a line without a pipe or a blank line.
            if (index + 1 < lines.length && line.contains("|")
                    && lines[index + 1].trim().matches(
                    "\\|?\\s*:?-{3,}:?\\s*(\\|\\s*:?-{3,}:?\\s*)+\\|?")) {
                flush(blocks, text);
                StringBuilder table = new StringBuilder(line);
                index += 2;
                while (index < lines.length && lines[index].contains("|")
                        && !lines[index].trim().isEmpty()) {
                    table.append('\n').append(lines[index++]);
                }
                blocks.add(new Block("table", table.toString()));
                continue;
            }
            // At least one space is required after 1 to 6 hashes, so "#tag" stays plain text.
            if (line.matches("#{1,6} .+")) {
                flush(blocks, text);
                blocks.add(new Block("heading", line.replaceFirst("^#{1,6} +", "")));
                index++;
                continue;
            }
            if (text.length() > 0) text.append('\n');
            text.append(line);
            index++;
        }
        flush(blocks, text);
        return blocks;
    }

    private static void flush(List<Block> blocks, StringBuilder text) {
        if (text.length() <= 0) return;
        blocks.add(new Block("text", text.toString()));
        text.setLength(0);
    }

    static String[] cells(String row) {
        String trimmed = row.trim();
        if (trimmed.startsWith("|")) trimmed = trimmed.substring(1);
        if (trimmed.endsWith("|")) trimmed = trimmed.substring(0, trimmed.length() - 1);
        // One outer pipe is stripped from each end, and cells are not trimmed: "| a | |" yields "
        // a " and " ".
        return trimmed.split("\\|", -1);
    }
}
