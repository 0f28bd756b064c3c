package bz.mochilab.mochibot;

/**
 * The one connector protocol version this app speaks. Callers pass null when /v1/status has no
 * protocolVersion (a connector from before versioning), which counts as compatible; an explicit
 * JSON null, text or any other number does not.
 */
public final class ProtocolPolicy {
    public static final long SUPPORTED = 1;

    private ProtocolPolicy() {}

    public static boolean allowed(Object version) {
        return version == null || SUPPORTED == number(version);
    }

    /**
     * The value kept as "server.protocolVersion": 0 when none was reported (same as never
     * checked), the version when supported, -1 otherwise (Api.call then refuses request bodies).
     */
    public static long stored(Object version) {
        if (version == null) return 0;
        return allowed(version) ? SUPPORTED : -1;
    }

    /** A whole number, or -1 for anything else (including 1.5, NaN, "1" and JSONObject.NULL). */
    private static long number(Object version) {
        if (version instanceof Integer || version instanceof Long || version instanceof Short || version instanceof Byte)
            return ((Number) version).longValue();
        if (version instanceof Number) {
            double value = ((Number) version).doubleValue();
            return value == Math.rint(value) && Math.abs(value) < 1e15 ? (long) value : -1;
        }
        return -1;
    }
}
