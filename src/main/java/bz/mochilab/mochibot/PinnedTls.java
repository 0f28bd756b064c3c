/*
 * Restricts one HTTPS connection to a single server certificate. configure checks the pin, builds
 * a TLS context whose only trust manager is Pinned, and installs its socket factory and an
 * accept-all hostname verifier on the connection, so it has to run before the connection connects.
 * During the handshake, Pinned hashes the leaf certificate with fingerprint and compares the
 * result with the pin.
 */
package bz.mochilab.mochibot;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/** Certificate pinning for connector calls: the pin is the SHA-256 of the server certificate. */
public final class PinnedTls {
    private PinnedTls() {}

    /**
     * An empty pin leaves the platform's normal TLS checks. Otherwise only a leaf certificate whose
     * DER SHA-256 (64 lowercase hex) equals the pin is accepted, and the pin stands in for the
     * hostname check.
     */
    public static void configure(HttpURLConnection connection, String pin) throws Exception {
        if (pin == null || pin.isEmpty()) return;
        // This check runs before the HTTPS check, so a malformed pin fails even for a plain HTTP
        // connection. Uppercase hex is rejected because fingerprint emits lowercase and the
        // comparison is byte-exact.
        if (!pin.matches("[a-f0-9]{64}")) throw new IOException(I18n.t("连接证书信息无效，请重新扫码"));
        if (!(connection instanceof HttpsURLConnection)) throw new IOException(I18n.t("只允许HTTPS连接服务"));
        HttpsURLConnection https = (HttpsURLConnection) connection;
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, new TrustManager[]{new Pinned(pin)}, null);
        https.setSSLSocketFactory(context.getSocketFactory());
        https.setHostnameVerifier((host, session) -> true);
    }

    static String fingerprint(X509Certificate certificate) throws Exception {
        StringBuilder out = new StringBuilder();
        // Each digest byte is masked to 0..255 and printed as two hex digits, so -1 becomes ff and
        // the 32-byte hash gives 64 characters.
        for (byte value : MessageDigest.getInstance("SHA-256").digest(certificate.getEncoded()))
            out.append(String.format(Locale.ROOT, "%02x", value & 255));
        return out.toString();
    }

    private static final class Pinned implements X509TrustManager {
        private final String pin;

        Pinned(String pin) { this.pin = pin; }

        @Override public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            if (chain == null || chain.length == 0 || chain[0] == null)
                throw new CertificateException(I18n.t("服务器未提供连接证书"));
            final String actual;
            try {
                actual = fingerprint(chain[0]);
            } catch (Exception e) {
                throw new CertificateException(I18n.t("无法校验服务器证书"), e);
            }
            // Only chain[0] is compared, as ASCII bytes, so any difference in length or letter
            // case fails.
            if (!MessageDigest.isEqual(actual.getBytes(StandardCharsets.US_ASCII), pin.getBytes(StandardCharsets.US_ASCII)))
                throw new CertificateException(I18n.t("服务器证书不匹配，请重新扫码确认"));
        }

        /**
         * The context built in configure serves only the client side, so client chains are always
         * refused.
         */
        @Override public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            throw new CertificateException(I18n.t("无法校验服务器证书"));
        }

        @Override public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
    }
}
