// Stand-in server program: it stands in for every outside server the app calls (the company's
// Taxifone server, handled by TaxifoneServer, and the web APIs: Google maps and URL shortener,
// Foursquare, the geoportal, Bing, the fare lookup and PayPal). It listens on 127.0.0.1: HTTP on 80,
// HTTPS on 443 (key store from -Dstandin.keystore, else target/standin.jks), each port of
// TaxifoneServer.PORTS and 8699 (fare lookup); requests on 80 and 443 are dispatched by their Host header.
// The JVM's hosts file (stubs/hosts) points each outside name at 127.0.0.1.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StandinServer {

    public static final int HTTP_PORT = 80;
    public static final int HTTPS_PORT = 443;
    public static final int FARE_LOOKUP_PORT = 8699;

    private static boolean started;
    private static TaxifoneServer taxifone;
    private static ExecutorService pool;

    /** Starts every listener once; a port already bound (by another copy of this class) counts as running. */
    public static synchronized void start() {
        if (started) return;
        started = true;
        taxifone = new TaxifoneServer();
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "standin-worker");
            t.setDaemon(true);
            return t;
        });
        // Servers started from a daemon thread get daemon dispatcher threads, so they never keep a JVM alive.
        Thread starter = new Thread(StandinServer::startAll, "standin-start");
        starter.setDaemon(true);
        starter.start();
        try {
            starter.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public static void main(String[] args) throws InterruptedException {
        start();
        System.out.println("[standin] running; stop with Ctrl-C");
        Object forever = new Object();
        synchronized (forever) {
            forever.wait();
        }
    }

    private static void startAll() {
        HttpHandler web = ex -> handleSafely(ex, () -> dispatch(ex));
        HttpHandler tx = ex -> handleSafely(ex, () -> taxifone.handle(ex));
        HttpHandler fare = ex -> handleSafely(ex, () -> MapServices.fareLookup(ex));
        listen(HTTP_PORT, web, null);
        try {
            listen(HTTPS_PORT, web, sslContext());
        } catch (Exception e) {
            System.err.println("[standin] HTTPS on " + HTTPS_PORT + " not started: " + e);
        }
        for (int port : TaxifoneServer.PORTS) {
            if (port != HTTP_PORT && port != HTTPS_PORT && port != FARE_LOOKUP_PORT) listen(port, tx, null);
        }
        listen(FARE_LOOKUP_PORT, fare, null);
    }

    private static void listen(int port, HttpHandler handler, SSLContext ssl) {
        try {
            InetSocketAddress address = new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port);
            HttpServer server;
            if (ssl != null) {
                HttpsServer https = HttpsServer.create(address, 64);
                https.setHttpsConfigurator(new HttpsConfigurator(ssl));
                server = https;
            } else {
                server = HttpServer.create(address, 64);
            }
            server.createContext("/", handler);
            server.setExecutor(pool);
            server.start();
        } catch (BindException e) {
            // Any process holding the port is taken to be another copy of this server; nothing
            // checks what actually holds it.
            System.out.println("[standin] port " + port + " already bound: taken as running");
        } catch (Exception e) {
            System.err.println("[standin] port " + port + " not started: " + e);
        }
    }

    private static SSLContext sslContext() throws Exception {
        File file = new File(System.getProperty("standin.keystore", "target/standin.jks"));
        char[] password = "standin".toCharArray();
        java.security.KeyStore ks = java.security.KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(file)) {
            ks.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, password);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    private interface Work {
        void run() throws Exception;
    }

    private static void handleSafely(HttpExchange ex, Work work) {
        try {
            work.run();
        } catch (Throwable t) {
            System.err.println("[standin] " + ex.getRequestMethod() + " " + ex.getRequestURI() + " failed: " + t);
            try {
                // A handler that throws gets a bare 500 with no body, not the service's own error
                // format, and the finally block closes the exchange either way.
                ex.sendResponseHeaders(500, -1);
            } catch (Exception ignored) {
                // the answer had already begun
            }
        } finally {
            ex.close();
        }
    }

    static String host(HttpExchange ex) {
        String host = ex.getRequestHeaders().getFirst("Host");
        if (host == null) return "";
        host = host.trim().toLowerCase(Locale.ROOT);
        int colon = host.lastIndexOf(':');
        if (colon > 0 && host.indexOf(']') < colon) host = host.substring(0, colon);
        return host;
    }

    private static void dispatch(HttpExchange ex) throws Exception {
        String host = host(ex);
        if (TaxifoneServer.HOSTS.contains(host)) {
            taxifone.handle(ex);
            return;
        }
        if (Boolean.parseBoolean(System.getProperty("standin.log", "true"))) {
            System.out.println("[standin] " + ex.getRequestMethod() + " " + host + ex.getRequestURI());
        }
        switch (host) {
            case "maps.googleapis.com":
                GoogleApis.maps(ex);
                break;
            case "www.googleapis.com":
                GoogleApis.urlShortener(ex);
                break;
            case "goo.gl":
                GoogleApis.shortLink(ex);
                break;
            case "api.foursquare.com":
                MapServices.foursquare(ex);
                break;
            case "www.geoportal.com.br":
                MapServices.geoportal(ex);
                break;
            case "dev.virtualearth.net":
                MapServices.bing(ex);
                break;
            case "fare-lookup.example":
                MapServices.fareLookup(ex);
                break;
            case "api-3t.paypal.com":
            case "www.paypal.com":
            case "api.paypal.com":
            case "api.sandbox.paypal.com":
            case "www.returnhost.example":
                Paypal.handle(ex, host);
                break;
            default:
                // A host not listed here gets a plain-text 404 naming the host, where a real name
                // would reach its own server.
                WebReply.send(ex, 404, "text/plain; charset=UTF-8", "Unknown host: " + host);
        }
    }
}
