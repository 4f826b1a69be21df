/*
 * Stand-in for the servers the app reaches: the platform's API, the analytics (track) server and
 * the ad server. One JDK HttpServer on the loopback address, port 80; the JVM option
 * -Djdk.net.hosts.file=stubs/hosts maps the code's own host names to it. Each area registers its
 * endpoints (PlatformEndpoints, BillingEndpoints, TrackerEndpoints, AdEndpoints); every request is
 * kept so that a test or the start can read what arrived.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.function.Function;

public final class StandInServer {

    /** One request as it arrived. */
    public static final class Request {
        public final String method;
        public final String host;
        public final String path;
        public final String query;
        public final Map<String, List<String>> headers;
        public final String body;

        Request(HttpExchange exchange, String body) {
            method = exchange.getRequestMethod();
            host = exchange.getRequestHeaders().getFirst("Host");
            path = exchange.getRequestURI().getPath();
            query = exchange.getRequestURI().getRawQuery();
            headers = new LinkedHashMap<>(exchange.getRequestHeaders());
            this.body = body;
        }

        public String header(String name) {
            for (Map.Entry<String, List<String>> e : headers.entrySet()) {
                if (e.getKey().equalsIgnoreCase(name)) return e.getValue().get(0);
            }
            return null;
        }
    }

    /** What an endpoint answers. */
    public static final class Reply {
        final int status;
        final String contentType;
        final byte[] body;
        final Map<String, String> headers = new LinkedHashMap<>();

        public Reply(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }

        public static Reply json(int status, String json) {
            return new Reply(status, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
        }

        public Reply header(String name, String value) {
            headers.put(name, value);
            return this;
        }
    }

    private static final List<Request> received = new ArrayList<>();
    private static HttpServer server;

    /** Starts the server once per JVM class loader; later calls do nothing. */
    public static synchronized void start() throws IOException {
        if (server != null) return;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 80), 0);
        PlatformEndpoints.register();
        BillingEndpoints.register();
        TrackerEndpoints.register();
        AdEndpoints.register();
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stand-in server");
            t.setDaemon(true);
            return t;
        }));
        server.start();
    }

    /** Serves every request whose path starts with the given one. */
    static void on(String path, Function<Request, Reply> endpoint) {
        server.createContext(path, exchange -> {
            Request request = new Request(exchange, read(exchange.getRequestBody()));
            synchronized (received) {
                received.add(request);
            }
            Reply reply;
            try {
                reply = endpoint.apply(request);
            } catch (RuntimeException e) {
                reply = Reply.json(500, "{\"error\":\"" + e + "\"}");
            }
            send(exchange, reply);
        });
    }

    /** The requests received so far whose path starts with the given one, oldest first. */
    public static List<Request> received(String path) {
        List<Request> result = new ArrayList<>();
        synchronized (received) {
            for (Request r : received) {
                if (r.path.startsWith(path)) result.add(r);
            }
        }
        return result;
    }

    private static void send(HttpExchange exchange, Reply reply) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", reply.contentType);
        for (Map.Entry<String, String> h : reply.headers.entrySet()) {
            exchange.getResponseHeaders().set(h.getKey(), h.getValue());
        }
        exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(reply.body);
        }
    }

    static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toString(StandardCharsets.UTF_8);
    }
}
