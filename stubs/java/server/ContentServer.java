// Stand-in for the app's content and sweepstakes server, not the real one: serves stubs/content.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Serves GET /content.json (the sample content, its URLs on this server's own address), GET
 * /files/NAME (the files in the content folder) and POST /sweepstakes/entry (a JSON entry, refused
 * when a field is missing or the email already entered that contest).
 * Run on its own: java stubs/java/server/ContentServer.java [port] [content folder]
 */
public class ContentServer {

    private static final Pattern FIELD = Pattern.compile("\"(\\w+)\"\\s*:\\s*(\"((?:[^\"\\\\]|\\\\.)*)\"|true|false)");
    private static final String[] REQUIRED = {"firstname", "lastname", "email", "contest"};

    private final HttpServer server;
    private final Path folder;
    private final Set<String> entries = new HashSet<>();

    public ContentServer(int port, Path folder) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/content.json", this::content);
        server.createContext("/files/", this::file);
        server.createContext("/sweepstakes/entry", this::entry);
        server.start();
    }

    public static ContentServer start() throws IOException {
        return new ContentServer(0, Paths.get("stubs/content"));
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void content(HttpExchange exchange) throws IOException {
        String json = new String(Files.readAllBytes(folder.resolve("content.json")), StandardCharsets.UTF_8);
        send(exchange, 200, json.replace("{host}", url()).getBytes(StandardCharsets.UTF_8));
    }

    private void file(HttpExchange exchange) throws IOException {
        Path path = folder.resolve(exchange.getRequestURI().getPath().substring("/files/".length())).normalize();
        if (!path.startsWith(folder) || !Files.isRegularFile(path)) {
            send(exchange, 404, "not found".getBytes(StandardCharsets.UTF_8));
        } else {
            send(exchange, 200, Files.readAllBytes(path));
        }
    }

    private void entry(HttpExchange exchange) throws IOException {
        Map<String, String> fields = new HashMap<>();
        Matcher matcher = FIELD.matcher(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        while (matcher.find()) {
            fields.put(matcher.group(1), matcher.group(3) != null ? matcher.group(3) : matcher.group(2));
        }
        boolean accepted;
        synchronized (entries) {
            accepted = "POST".equals(exchange.getRequestMethod()) && complete(fields)
                    && entries.add(fields.get("contest") + "\n" + fields.get("email").toLowerCase());
        }
        String result = "{\"result\":\"" + (accepted ? "success" : "failure") + "\"}";
        send(exchange, 200, result.getBytes(StandardCharsets.UTF_8));
    }

    private static boolean complete(Map<String, String> fields) {
        for (String name : REQUIRED) {
            if (fields.get(name) == null || fields.get(name).isEmpty()) {
                return false;
            }
        }
        return true;
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        ContentServer server = new ContentServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080,
                Paths.get(args.length > 1 ? args[1] : "stubs/content").toAbsolutePath());
        System.out.println("Content server stand-in on " + server.url());
    }
}
