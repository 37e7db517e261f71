// Stand-in for the Dorviza home server, for local runs and tests: answers the app's HTTPS/HTTP
// calls (auth probe, intercom notices, door log, gate set) on 127.0.0.1, checks Basic credentials
// and logs each request. It controls no gate or intercom.
package homeserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class HomeServer {
    public static final String STORE_PASSWORD = "changeit";
    public static final String KEYSTORE_NAME = "keystore.p12";
    public static final String TRUSTSTORE_NAME = "truststore.p12";
    public static final String CERT_NAME = "homeserver.crt";

    private static final List<String> IMAGE_EXTENSIONS = List.of("png", "jpg", "jpeg", "gif", "bmp", "webp");

    private final String credentials;
    private final File doorLogFolder;
    private final List<String> requests = new ArrayList<>();
    private HttpsServer https;
    private HttpServer http;
    private ExecutorService executor;

    private HomeServer(String id, String password, File doorLogFolder) {
        this.credentials = id + ":" + password;
        this.doorLogFolder = doorLogFolder;
    }

    /** Makes a fresh certificate in certFolder, then serves HTTPS on 127.0.0.1:443 and HTTP on 127.0.0.1:80. */
    public static HomeServer start(String id, String password, File doorLogFolder, File certFolder) throws Exception {
        HomeServer server = new HomeServer(id, password, doorLogFolder);
        SSLContext ssl = makeCertificate(certFolder);
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        server.executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "homeserver");
            t.setDaemon(true);
            return t;
        });
        server.https = HttpsServer.create(new InetSocketAddress(loopback, 443), 0);
        server.https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.http = HttpServer.create(new InetSocketAddress(loopback, 80), 0);
        for (HttpServer s : List.of(server.https, server.http)) {
            s.createContext("/", server::handle);
            s.setExecutor(server.executor);
            s.start();
        }
        return server;
    }

    public void stop() {
        https.stop(0);
        http.stop(0);
        executor.shutdownNow();
    }

    /** The requests seen so far, as "METHOD /path status" lines. */
    public List<String> requests() {
        synchronized (requests) {
            return List.copyOf(requests);
        }
    }

    /** The truststore written by start() into certFolder. */
    public static File truststore(File certFolder) {
        return new File(certFolder, TRUSTSTORE_NAME);
    }

    private static SSLContext makeCertificate(File certFolder) throws Exception {
        Files.createDirectories(certFolder.toPath());
        File keystore = new File(certFolder, KEYSTORE_NAME);
        File cert = new File(certFolder, CERT_NAME);
        File truststore = truststore(certFolder);
        for (File f : List.of(keystore, cert, truststore)) {
            Files.deleteIfExists(f.toPath());
        }
        keytool("-genkeypair", "-alias", "homeserver", "-keyalg", "RSA", "-keysize", "2048",
                "-validity", "3650", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1",
                "-storetype", "PKCS12", "-keystore", keystore.getPath(),
                "-storepass", STORE_PASSWORD, "-keypass", STORE_PASSWORD);
        keytool("-exportcert", "-rfc", "-alias", "homeserver", "-keystore", keystore.getPath(),
                "-storepass", STORE_PASSWORD, "-file", cert.getPath());
        keytool("-importcert", "-noprompt", "-alias", "homeserver", "-file", cert.getPath(),
                "-storetype", "PKCS12", "-keystore", truststore.getPath(), "-storepass", STORE_PASSWORD);

        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore)) {
            ks.load(in, STORE_PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, STORE_PASSWORD.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        return ssl;
    }

    private static void keytool(String... args) throws IOException, InterruptedException {
        List<String> command = new ArrayList<>();
        command.add(System.getProperty("java.home") + "/bin/keytool");
        command.addAll(Arrays.asList(args));
        Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (p.waitFor() != 0) {
            throw new IOException("keytool " + args[0] + " failed: " + output);
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        try (ex) {
            String method = ex.getRequestMethod();
            String path = ex.getRequestURI().getRawPath();
            int status;
            String body;
            if (!authorized(ex.getRequestHeaders().getFirst("Authorization"))) {
                ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"dorviza\"");
                status = 401;
                body = "unauthorized\n";
            } else if (!method.equals("GET")) {
                status = 404;
                body = "not found\n";
            } else if (path.equals("/intercom/door-log")) {
                ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
                status = 200;
                body = doorLog();
            } else if (path.equals("/auth") || path.equals("/intercom/call-started")
                    || path.equals("/intercom/call-ended") || path.equals("/intercom/call-rejected")
                    || path.matches("/intercom/call-received/[^/]+") || path.matches("/http-gate/set/[^/]+-[^/]*")) {
                status = 200;
                body = "OK\n";
            } else {
                status = 404;
                body = "not found\n";
            }
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(status, bytes.length);
            ex.getResponseBody().write(bytes);
            String line = method + " " + path + " " + status;
            synchronized (requests) {
                requests.add(line);
            }
            System.out.println(line);
            System.out.flush();
        }
    }

    private boolean authorized(String header) {
        if (header == null) {
            return false;
        }
        String value = header.trim();
        if (!value.regionMatches(true, 0, "Basic ", 0, 6)) {
            return false;
        }
        try {
            byte[] decoded = Base64.getMimeDecoder().decode(value.substring(6).trim());
            return credentials.equals(new String(decoded, StandardCharsets.UTF_8));
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    private String doorLog() throws IOException {
        File[] files = doorLogFolder == null ? null : doorLogFolder.listFiles();
        StringBuilder json = new StringBuilder("{");
        if (files != null) {
            Arrays.sort(files);
            for (File f : files) {
                String name = f.getName();
                int dot = name.lastIndexOf('.');
                if (!f.isFile() || dot <= 0
                        || !IMAGE_EXTENSIONS.contains(name.substring(dot + 1).toLowerCase(Locale.ROOT))) {
                    continue;
                }
                if (json.length() > 1) {
                    json.append(',');
                }
                json.append(quote(name.substring(0, dot))).append(':')
                        .append(quote(Base64.getEncoder().encodeToString(Files.readAllBytes(f.toPath()))));
            }
        }
        return json.append('}').toString();
    }

    private static String quote(String s) {
        StringBuilder out = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') {
                out.append('\\').append(c);
            } else if (c < 0x20 || c == 0x2028 || c == 0x2029) {
                out.append(String.format("\\u%04x", (int) c));
            } else {
                out.append(c);
            }
        }
        return out.append('"').toString();
    }

    /** Arguments: id, password, door-log folder, certificate folder. Runs until killed. */
    public static void main(String[] args) throws Exception {
        if (args.length != 4) {
            System.err.println("usage: HomeServer <id> <password> <door-log folder> <certificate folder>");
            System.exit(2);
        }
        File certFolder = new File(args[3]);
        start(args[0], args[1], new File(args[2]), certFolder);
        System.out.println("home server ready (truststore " + truststore(certFolder).getAbsolutePath()
                + ", password " + STORE_PASSWORD + ")");
        System.out.flush();
        Thread.currentThread().join();
    }
}
