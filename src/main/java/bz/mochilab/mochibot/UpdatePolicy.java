/*
 * Validates update metadata and the download origin, and throws IllegalArgumentException on any
 * mismatch.
 */
package bz.mochilab.mochibot;

import java.net.URL;

public final class UpdatePolicy {
    private UpdatePolicy() {}

    public static void metadata(String asset, String sha256, long size) {
        // The size must be 1 to 157,286,400 bytes (150 MiB), and the hash must be 64 lowercase hex
        // digits.
        if (asset == null || !asset.matches("downloads/MochiBot-[A-Za-z0-9_.-]+\\.apk")
                || sha256 == null || !sha256.matches("[a-f0-9]{64}")
                || size < 1 || size > 157_286_400L)
            throw new IllegalArgumentException("Invalid update metadata");
    }

    public static void origin(URL url) {
        // The port must be unspecified, which getPort reports as -1, and no user info is allowed.
        if (!"https".equals(url.getProtocol()) || !"vendor.example".equals(url.getHost())
                || url.getPort() != -1 || url.getUserInfo() != null)
            throw new IllegalArgumentException("Invalid update origin");
    }
}
