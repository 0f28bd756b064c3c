// Stand-in for the app maker's fixed hosts, NOT the real services: vendor.example (update metadata
// /MochiBot/Update.ashx, APK downloads /MochiBot/downloads/..., usage reports /MochiBot/Activity.ashx)
// and skills-host.example (skills catalogue /Api/Api.ashx?action=public.catalog&locale=...). One
// HTTPS server for both names; tests map them to 127.0.0.1 with stubs/vendor/hosts and start it on
// 443. TLS key: PKCS12 file named by -Dstub.keystore (password "changeit"), else made with keytool.

package vendor;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class Vendor {
    final HttpsServer server;
    final ExecutorService pool = Executors.newCachedThreadPool();
    final List<String> usage = new ArrayList<>();
    // Until update() is called the app's own version (1, "1.0") is offered: "already up to date".
    long versionCode = 1;
    String versionName = "1.0";
    byte[] apk = "stand-in: no update offered".getBytes(StandardCharsets.UTF_8);
    boolean tamper;

    Vendor(int port) throws Exception {
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keystore(), "changeit".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(factory.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", this::handle);
        server.setExecutor(pool);
        server.start();
    }

    public static Vendor start(int port) throws Exception { return new Vendor(port); }
    public void close() { server.stop(0); pool.shutdownNow(); }
    /** Sets the offered update; versionName must fit the asset name (letters, digits, "_.-"). */
    public synchronized void update(long versionCode, String versionName, byte[] apk) {
        this.versionCode = versionCode; this.versionName = versionName; this.apk = apk.clone();
    }
    /** Serves APK bytes of the advertised size that do not match the advertised sha256. */
    public synchronized void tamper(boolean on) { tamper = on; }
    /** Bodies of the usage reports received, oldest first. */
    public synchronized List<String> usageReports() { return new ArrayList<>(usage); }

    public static void main(String[] args) throws Exception {
        start(args.length > 0 ? Integer.parseInt(args[0]) : 443);
        System.out.println("vendor stand-in running");
    }

    void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod(), path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery() == null ? "" : exchange.getRequestURI().getRawQuery();
        byte[] request = exchange.getRequestBody().readAllBytes();
        int status = 200;
        byte[] body;
        String type = "application/json; charset=utf-8";
        synchronized (this) {
            String asset = "downloads/MochiBot-" + versionName + ".apk";
            if (method.equals("GET") && path.equals("/MochiBot/Update.ashx")) {
                body = ("{\"versionCode\":" + versionCode + ",\"versionName\":\"" + versionName + "\",\"asset\":\"" + asset
                        + "\",\"sha256\":\"" + sha256(apk) + "\",\"size\":" + apk.length + "}").getBytes(StandardCharsets.UTF_8);
            } else if (method.equals("GET") && path.equals("/MochiBot/" + asset)) {
                body = apk.clone();
                // Flipping the lowest bit of the first byte keeps the body length equal to the
                // advertised size but changes its SHA-256, so only a hash check can tell this
                // download from a good one.
                if (tamper && body.length > 0) body[0] ^= 1;
                type = "application/vnd.android.package-archive";
            } else if (method.equals("POST") && path.equals("/MochiBot/Activity.ashx")) {
                usage.add(new String(request, StandardCharsets.UTF_8));
                body = "{\"ok\":true}".getBytes(StandardCharsets.UTF_8);
            } else if (method.equals("GET") && path.equals("/Api/Api.ashx") && query.contains("action=public.catalog")) {
                // The locale check is a plain substring match, so any query containing "locale=zh"
                // (for example locale=zh-TW) gets the Chinese titles and summaries, and every
                // other locale, or none, gets English.
                body = catalog(query.contains("locale=zh") ? 1 : 0).getBytes(StandardCharsets.UTF_8);
            } else {
                status = 404;
                body = "{\"ok\":false,\"error\":\"NOT_FOUND\"}".getBytes(StandardCharsets.UTF_8);
            }
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
    }

    /** A few sample skills; language 0 is English, 1 Chinese. */
    static String catalog(int language) {
        // The catalogue here is a fixed list of three skills, each marked free, built anew on each
        // request; the query's other parameters have no effect on it.
        String[][] skills = {
                {"sk-1001", "weather-brief", "Weather brief", "天气简报", "Morning forecast summary for a city.", "为指定城市生成早间天气摘要。", "1.2.0", "2025-03-02T08:00:00Z"},
                {"sk-1002", "pdf-tools", "PDF tools", "PDF 工具", "Merge, split and extract text from PDF files.", "合并、拆分 PDF 并提取文字。", "2.0.1", "2025-04-18T10:30:00Z"},
                {"sk-1003", "price-watch", "Price watch", "行情提醒", "Alerts when a symbol moves past a threshold.", "价格越过阈值时提醒。", "0.9.3", "2025-01-27T06:15:00Z"}};
        StringBuilder items = new StringBuilder();
        for (String[] skill : skills) {
            if (items.length() > 0) items.append(',');
            items.append("{\"id\":\"").append(skill[0]).append("\",\"slug\":\"").append(skill[1])
                    .append("\",\"title\":\"").append(skill[2 + language]).append("\",\"summary\":\"").append(skill[4 + language])
                    .append("\",\"accessType\":\"free\",\"latestVersion\":\"").append(skill[6])
                    .append("\",\"publishedUtc\":\"").append(skill[7]).append("\"}");
        }
        return "{\"ok\":true,\"data\":{\"items\":[" + items + "]}}";
    }

    static String sha256(byte[] data) {
        try {
            StringBuilder out = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(data)) out.append(String.format("%02x", b & 255));
            return out.toString();
        } catch (Exception impossible) { throw new IllegalStateException(impossible); }
    }

    static KeyStore keystore() throws Exception {
        String file = System.getProperty("stub.keystore", "");
        if (file.isEmpty()) {
            // With no -Dstub.keystore, each start makes a new self-signed key in a fresh temporary
            // directory, so a client must trust that certificate to connect.
            file = Files.createTempDirectory("stub-tls").resolve("stub-tls.p12").toString();
            Process keytool = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
                    "-genkeypair", "-keystore", file, "-storetype", "PKCS12", "-storepass", "changeit", "-keypass", "changeit",
                    "-alias", "stub", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=localhost", "-validity", "3650",
                    "-ext", "SAN=dns:localhost,dns:vendor.example,dns:skills-host.example,ip:127.0.0.1")
                    .redirectErrorStream(true).start();
            String output = new String(keytool.getInputStream().readAllBytes());
            if (keytool.waitFor() != 0) throw new IOException("keytool failed: " + output);
        }
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(file)) { keys.load(in, "changeit".toCharArray()); }
        return keys;
    }
}
