/*
 * Holds parallel arrays of provider base URLs and labels; index maps "deepseek", "qwen" and
 * "openai" to 0–2 and any other id to slot 3, whose URL and label are empty.
 */
package bz.mochilab.mochibot;

public final class CloudProviders {
    static final String[] URLS = {
            "https://api.deepseek.com/v1",
            "https://dashscope.aliyuncs.com/compatible-mode/v1",
            "https://api.openai.com/v1", ""
    };
    static final String[] LABELS = {"DeepSeek", "Qwen", "OpenAI", ""};

    public static int index(String provider) {
        return provider.equals("deepseek") ? 0
                : provider.equals("qwen") ? 1
                : provider.equals("openai") ? 2 : 3;
    }
}
