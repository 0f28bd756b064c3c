/*
 * Copies an input stream to an output stream in 64 KiB chunks, feeding each chunk into a SHA-256
 * digest and failing with fixed message codes on a bad contract, an exceeded size limit, a short
 * stream, a hash mismatch or cancellation. Progress is reported during copying and once more on
 * success.
 */
package bz.mochilab.mochibot;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.function.BooleanSupplier;

/**
 * Copies a download stream while enforcing a size limit, the expected length,
 * cancellation and an optional SHA-256 checksum, reporting progress on the way.
 */
final class DownloadTransfer {
    /**
     * total is expectedBytes as passed in, so it is negative when the length is unknown.
     */
    interface Progress {
        void update(long copied, long total);
    }

    static long copy(
            InputStream input,
            OutputStream output,
            long maxBytes,
            long expectedBytes,
            String checksum,
            BooleanSupplier cancelled,
            Progress progress
    ) throws Exception {
        // checksum must be non-null; empty skips verification, and a negative expectedBytes means
        // the length is unchecked.
        if (maxBytes < 0 || expectedBytes > maxBytes
                || (!checksum.isEmpty() && !checksum.matches("[a-fA-F0-9]{64}"))) {
            throw new IOException("download-contract-invalid");
        }
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        byte[] buffer = new byte[64 * 1024];
        long copied = 0;
        long lastProgressAt = 0;
        // Cancellation is polled only between reads, so a blocking read is not interrupted by it.
        while (!cancelled.getAsBoolean()) {
            int count = input.read(buffer);
            if (count < 0) {
                // A cancel that lands during the final read is still reported as cancellation
                // rather than success.
                if (cancelled.getAsBoolean()) throw new InterruptedIOException("download-cancelled");
                // For example, expecting 1000 bytes when the stream ends after 900 throws here.
                if (expectedBytes >= 0 && copied != expectedBytes) throw new IOException("download-incomplete");
                if (!checksum.isEmpty()) {
                    StringBuilder actual = new StringBuilder();
                    for (byte value : digest.digest()) actual.append(String.format(Locale.ROOT, "%02x", value & 0xff));
                    // The computed hex is lowercase and the comparison ignores case, so an
                    // uppercase checksum also matches.
                    if (!checksum.equalsIgnoreCase(actual.toString())) throw new IOException("download-hash-mismatch");
                }
                progress.update(copied, expectedBytes);
                return copied;
            }
            if (count == 0) continue;
            // Subtracting avoids overflowing copied + count; with maxBytes 100, copied 80 and
            // count 30, 80 > 70 throws before anything is written.
            if (copied > maxBytes - count) throw new IOException("download-size-limit");
            output.write(buffer, 0, count);
            digest.update(buffer, 0, count);
            copied += count;
            // Progress is reported at most every 150 ms.
            long now = System.nanoTime();
            if (now - lastProgressAt >= 150_000_000L) {
                progress.update(copied, expectedBytes);
                lastProgressAt = now;
            }
        }
        // Reached only when the cancel check at the top of the loop stops it.
        throw new InterruptedIOException("download-cancelled");
    }
}
