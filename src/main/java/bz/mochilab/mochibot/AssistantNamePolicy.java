package bz.mochilab.mochibot;

/** Rules for an assistant's display name. */
public final class AssistantNamePolicy {
    private AssistantNamePolicy() {}

    /** Trimmed; 1 to 24 characters (code points, so an emoji counts once); no line breaks. */
    public static String normalize(String value) {
        String name = value == null ? "" : value.trim();
        if (name.isEmpty() || name.codePointCount(0, name.length()) > 24
                || name.matches("(?s).*[\\r\\n\\u0085\\u2028\\u2029].*"))
            throw new IllegalArgumentException("assistant-name");
        return name;
    }
}
