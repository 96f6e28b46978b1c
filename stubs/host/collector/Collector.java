package collector;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Stand-in for the analytics collector server (an outside server), on 127.0.0.1. It issues device
 * ids (GET collection/get-teye-id), serves the datahub config read from datahub-config.json beside
 * this file (GET get-config/...), and takes the multipart zip of an upload (POST
 * collection/mobile-data/...): it unpacks it, keeps each JSON batch in {@link #batches} and
 * answers {"code":200}, or {"code":400} when the zip holds no JSON batch.
 * Run (port 8090, see README): mvn -q test-compile exec:java@collector
 */
public class Collector {
    public static final File CONFIG = new File("stubs/host/collector/datahub-config.json");
    public final HttpServer server;
    public final File config;
    public final List<JSONObject> batches = new CopyOnWriteArrayList<>();

    public Collector(int port, File config) throws IOException {
        this.config = config;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The base URL to give the app's "datahub.server" setting. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body;
        if (path.startsWith("/collection/get-teye-id")) {
            body = "{\"code\":200,\"data\":\"" + UUID.randomUUID() + "\"}";
        } else if (path.startsWith("/get-config")) {
            body = new String(Files.readAllBytes(config.toPath()), StandardCharsets.UTF_8);
        } else if (path.startsWith("/collection/mobile-data/") && "POST".equals(exchange.getRequestMethod())) {
            body = "{\"code\":" + (receive(exchange) ? 200 : 400) + "}";
        } else {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        System.out.println("collector: " + exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> " + body);
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Takes the file part of the multipart body as a zip and keeps its JSON batches. */
    boolean receive(HttpExchange exchange) throws IOException {
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        String boundary = "--" + type.substring(type.indexOf("boundary=") + 9);
        byte[] data = exchange.getRequestBody().readAllBytes();
        String text = new String(data, StandardCharsets.ISO_8859_1);
        int start = text.indexOf("\r\n\r\n", text.indexOf(boundary)) + 4;
        int end = text.indexOf("\r\n" + boundary, start);
        if (start < 4 || end < 0) {
            return false;
        }
        int found = 0;
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(data, start, end - start))) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                String json = new String(zip.readAllBytes(), StandardCharsets.UTF_8).trim();
                if (entry.getName().endsWith(".json")) {
                    batches.add(new JSONObject(json));
                    System.out.println("collector: unpacked " + entry.getName() + ": " + json);
                    found++;
                }
            }
        } catch (Exception e) {
            return false;
        }
        return found > 0;
    }

    public static void main(String[] args) throws IOException {
        Collector collector = new Collector(args.length > 0 ? Integer.parseInt(args[0]) : 8090, CONFIG);
        System.out.println("collector on " + collector.url() + " (config " + CONFIG.getAbsolutePath() + ")");
    }
}
