/*
 * Stand-in for the SDK's HTTP server, which cannot be had: it serves the experiment metadata document it is
 * given at /metadata, takes result uploads at /results and keeps them to be read back, and answers each
 * request with a Date header. It also serves any bytes it is given under a path (the images the SDK downloads).
 * It listens on this machine, on a free port.
 */
package sdkserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SdkServer implements AutoCloseable {
    private final HttpServer server;
    private final List<String> requests = new CopyOnWriteArrayList<>();
    private final List<String> uploads = new CopyOnWriteArrayList<>();
    private volatile String metadata = "{}";
    private volatile int status = 200;

    public SdkServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/metadata", exchange -> answer(exchange, metadata));
        server.createContext("/results", exchange -> {
            uploads.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            answer(exchange, "{}");
        });
        server.start();
    }

    /** The address to give the SDK as its server. */
    public String getUrl() {
        return "http://localhost:" + server.getAddress().getPort();
    }

    public void setMetadata(String document) {
        metadata = document;
    }

    /** Serves the bytes, such as an image, under the path from now on. */
    public void serve(String path, byte[] body) {
        server.createContext(path, exchange -> answer(exchange, body, "application/octet-stream"));
    }

    /** The status each request is answered with from now on. */
    public void setStatus(int code) {
        status = code;
    }

    /** Each request's method and path with its query. */
    public List<String> getRequests() {
        return requests;
    }

    /** The bodies of the result uploads taken, in order. */
    public List<String> getUploads() {
        return uploads;
    }

    private void answer(HttpExchange exchange, String body) throws IOException {
        answer(exchange, body.getBytes(StandardCharsets.UTF_8), "application/json");
    }

    private void answer(HttpExchange exchange, byte[] bytes, String type) throws IOException {
        requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI());
        exchange.getResponseHeaders().set("Date", DateTimeFormatter.RFC_1123_DATE_TIME.format(ZonedDateTime.now(ZoneOffset.UTC)));
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
