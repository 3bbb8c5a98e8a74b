/*
 * Serves the HTML files found under the site.pages property over HTTPS, using the key from
 * site.keystore. start() runs only once per JVM, which a system property records, and the server's
 * threads are daemons. Any other path gets a 404.
 */
package stubs.host;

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
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * STAND-IN for the calendar site, which can't be reached from here: an HTTPS server on
 * 127.0.0.1:443 that serves the sample pages of stubs/site (written for the parser's selectors,
 * invented content). A path is served from the file of the same name plus ".html"; a day's path
 * (/orthodox-calendar/YYYY-MM-DD) from the day page, with the date put in. The JVM reaches it under
 * the site's own host name through the settings in the pom: a hosts file, and a trust store that
 * holds this server's key (made by android-build.sh).
 */
public final class SiteServer {

    private static final String STARTED = "site.started";
    private static final String PASSWORD = "changeit";

    private SiteServer() {}

    /** Starts the server once for the whole JVM. */
    public static synchronized void start() throws Exception {
        if (System.getProperty(STARTED) != null) {
            return;
        }
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("site.keystore"))) {
            keyStore.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, PASSWORD.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", SiteServer::serve);
        server.setExecutor(Executors.newCachedThreadPool(task -> {
            Thread thread = new Thread(task, "stand-in site");
            thread.setDaemon(true);
            return thread;
        }));
        server.start();
        System.setProperty(STARTED, "true");
    }

    private static void serve(HttpExchange exchange) throws IOException {
        Path pages = Paths.get(System.getProperty("site.pages")).toAbsolutePath().normalize();
        String path = exchange.getRequestURI().getPath();
        Path file = pages.resolve(path.substring(1) + ".html").normalize();
        byte[] body = null;
        if (file.startsWith(pages) && Files.isRegularFile(file)) {
            body = Files.readAllBytes(file);
        } else if (path.matches("/orthodox-calendar/\\d{4}-\\d{2}-\\d{2}")) {
            String day = new String(Files.readAllBytes(pages.resolve("orthodox-calendar/day.html")), StandardCharsets.UTF_8);
            body = day.replace("{date}", path.substring(path.lastIndexOf('/') + 1)).getBytes(StandardCharsets.UTF_8);
        }
        if (body == null) {
            body = "Not found".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(404, body.length);
        } else {
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            exchange.sendResponseHeaders(200, body.length);
        }
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
