/*
 * Maps a status code plus server error string to a short status kind, then groups kinds into
 * hosted-workspace issues and blocking states. `failure` produces the kind, `hostedIssue` and
 * `blocked` classify it, and `merge` uses `blocked` so that a later offline report cannot replace
 * a blocking status already held.
 */
package bz.mochilab.mochibot;

/** Classifies hosted workspace access failures. */
public final class AccessStatusPolicy {
    /**
     * READY and OFFLINE are neither hosted issues nor blocking kinds, so `merge` lets them be
     * replaced or take over freely.
     */
    public static final String READY = "ready", PAUSED = "paused", UNAVAILABLE = "unavailable",
            ADMIN = "admin_disabled", TRIAL = "trial_ended", EXPIRED = "subscription_expired",
            ACCOUNT = "account_disabled", SERVER = "server_unavailable", AUTH = "auth",
            PROTOCOL = "protocol_incompatible", OFFLINE = "offline";

    /**
     * Returns an empty string when nothing matches, for example status 500 or a 403 with an
     * unknown error text.
     */
    public static String failure(int status, String error) {
        if (status == 403) {
            if ("WORKSPACE_ADMIN_DISABLED".equals(error)) return ADMIN;
            if ("WORKSPACE_TRIAL_ENDED".equals(error)) return TRIAL;
            if ("WORKSPACE_SUBSCRIPTION_EXPIRED".equals(error)) return EXPIRED;
            if ("WORKSPACE_ACCOUNT_DISABLED".equals(error)) return ACCOUNT;
            if ("WORKSPACE_SERVER_UNAVAILABLE".equals(error)) return SERVER;
        }
        if (status == 403 && "WORKSPACE_ACCESS_PAUSED".equals(error)) return PAUSED;
        if (status == 403 && "WORKSPACE_ACCESS_UNAVAILABLE".equals(error)) return UNAVAILABLE;
        // Any 401 maps to AUTH whatever the error text; a 403 maps to AUTH only with this exact
        // error string.
        if (status == 401 || (status == 403 && "此设备授权已撤销".equals(error))) return AUTH;
        return "";
    }

    public static boolean hostedIssue(String kind) {
        return PAUSED.equals(kind) || UNAVAILABLE.equals(kind) || ADMIN.equals(kind)
                || TRIAL.equals(kind) || EXPIRED.equals(kind) || ACCOUNT.equals(kind)
                || SERVER.equals(kind);
    }

    /**
     * Adds AUTH and PROTOCOL to the hosted issues; an empty string, READY and OFFLINE are not
     * blocking.
     */
    public static boolean blocked(String kind) {
        return hostedIssue(kind) || AUTH.equals(kind) || PROTOCOL.equals(kind);
    }

    /** Keeps a blocking status when the incoming status only reports being offline. */
    public static String merge(String current, String incoming) {
        // Example: merge("trial_ended", "offline") keeps "trial_ended", while merge("ready",
        // "offline") returns "offline".
        return OFFLINE.equals(incoming) && blocked(current) ? current : incoming;
    }
}
