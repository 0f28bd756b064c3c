package bz.mochilab.mochibot;

/** Returns model-derived content for display or speech, never null. */
public final class AiDisclosure {
    private AiDisclosure() {
    }

    /**
     * Returns the body unchanged, or an empty string for null. The label and saved flag do not
     * affect the result.
     */
    public static String content(String ignoredLabel, String body, boolean saved) {
        return body == null ? "" : body;
    }

    public static String spoken(String text, boolean saved) {
        return text == null ? "" : text;
    }
}
