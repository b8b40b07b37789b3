/*
 * Stand-in for the SDK's cloud: one HTTPS server answering the hosts the code names
 * (sign-in, device records, assets, search and catalogue downloads) from the data files in
 * stubs/host/resources. The runs map those names to this machine's address (-Dcloud.address,
 * 127.0.0.1 unless set) with a hosts file; the certificate is made at start for those names and
 * trusted through javax.net.ssl.trustStore.
 */
package com.welnemex.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

public final class CloudServer {
    public static final String[] HOSTS = {"auth.sdk-service.example", "device-api.example",
            "assets-cdn.example", "api.search.example", "downloads.search.example", "search-service.example"};

    /** Answers one request; the route's host and path prefix have matched already. */
    public interface Handler {
        void handle(HttpExchange exchange) throws IOException;
    }

    private static CloudServer instance;
    private final Map<String, Handler> routes = new LinkedHashMap<>();

    private CloudServer() throws Exception {
        final HeldCertificate.Builder certificate = new HeldCertificate.Builder().commonName(HOSTS[0]);
        for (String host : HOSTS) {
            certificate.addSubjectAlternativeName(host);
        }
        final HeldCertificate held = certificate.build();
        final KeyStore trust = KeyStore.getInstance("PKCS12");
        trust.load(null, null);
        trust.setCertificateEntry("cloud", held.certificate());
        final File trustFile = File.createTempFile("cloud-trust", ".p12");
        trustFile.deleteOnExit();
        try (OutputStream out = new FileOutputStream(trustFile)) {
            trust.store(out, "changeit".toCharArray());
        }
        System.setProperty("javax.net.ssl.trustStore", trustFile.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");

        final HttpsServer server = HttpsServer.create(
                new InetSocketAddress(System.getProperty("cloud.address", "127.0.0.1"), 443), 16);
        server.setHttpsConfigurator(new HttpsConfigurator(
                new HandshakeCertificates.Builder().heldCertificate(held).build().sslContext()));
        server.createContext("/", this::dispatch);
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "cloud-server");
            thread.setDaemon(true);
            return thread;
        }));
        server.start();
        Alignments.register(this);
        SpectroPackages.register(this);
        Catalogue.register(this);
        Accounts.register(this);
    }

    /** The one server of this process, started on first use. */
    public static synchronized CloudServer start() {
        if (instance == null) {
            try {
                instance = new CloudServer();
            } catch (Exception e) {
                throw new IllegalStateException("cloud stand-in failed to start", e);
            }
        }
        return instance;
    }

    /** Routes requests for host whose path starts with prefix (e.g. "/cas/sdk/auth"). */
    public synchronized CloudServer route(String host, String prefix, Handler handler) {
        routes.put(host + prefix, handler);
        return this;
    }

    private void dispatch(HttpExchange exchange) throws IOException {
        try {
            final String host = exchange.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "");
            final String target = host + exchange.getRequestURI().getPath();
            Handler handler = null;
            int longest = -1;
            synchronized (this) {
                for (Map.Entry<String, Handler> route : routes.entrySet()) {
                    if (target.startsWith(route.getKey()) && route.getKey().length() > longest) {
                        handler = route.getValue();
                        longest = route.getKey().length();
                    }
                }
            }
            if (handler == null) {
                send(exchange, 404, "application/json", json("message", "no such resource: " + target));
            } else {
                handler.handle(exchange);
            }
        } catch (RuntimeException e) {
            send(exchange, 500, "application/json", json("message", String.valueOf(e)));
        } finally {
            exchange.close();
        }
    }

    public static byte[] body(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toByteArray();
        }
    }

    public static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        final boolean head = "HEAD".equals(exchange.getRequestMethod());
        exchange.sendResponseHeaders(status, head ? -1 : body.length);
        if (!head) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }

    public static byte[] json(String key, String value) {
        final com.google.gson.JsonObject object = new com.google.gson.JsonObject();
        object.addProperty(key, value);
        return object.toString().getBytes(StandardCharsets.UTF_8);
    }

    /** A data file of stubs/host/resources. */
    public static InputStream data(String name) {
        final InputStream in = CloudServer.class.getResourceAsStream("/cloud/" + name);
        if (in == null) {
            throw new IllegalArgumentException("no data file " + name);
        }
        return in;
    }
}
