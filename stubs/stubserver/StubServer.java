// Stand-in for the servers the app talks to, which can't be had here: the content server (language
// list, books, index zips, audio), the legal-dates and featured-apps files, and the feedback e-mail
// API. It serves the files of a folder (stubs/content) over HTTP on this machine, ignoring query
// strings, and keeps each feedback post it accepts as a file in an inbox folder. Where a JSON file it
// serves names the featured-apps CDN host, it writes its own address instead, as a real server names
// its own CDN.
// Run: java -cp target/classes stubserver.StubServer [port] [content dir] [inbox dir] [user] [password]
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.zip.GZIPOutputStream;

public class StubServer {
    public static final String FEEDBACK_PATH = "/ws/email/v2.0/rest/sendAdHoc";
    private static final String CDN_HOST = "https://mirror.cdn.example";

    private final File contentDir;
    private final File inboxDir;
    private final String expectedAuthorization;
    private HttpServer server;
    private int received;

    public StubServer(File contentDir, File inboxDir, String username, String password) {
        this.contentDir = contentDir;
        this.inboxDir = inboxDir;
        this.expectedAuthorization = "Basic " + Base64.getEncoder()
                .encodeToString((username + ":" + password).getBytes(StandardCharsets.UTF_8));
    }

    /** Starts on the loopback address; port 0 takes a free port. Returns the base URL. */
    public String start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
        return "http://localhost:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            if ("POST".equals(exchange.getRequestMethod())) {
                receiveFeedback(exchange);
            } else {
                serveFile(exchange);
            }
        } finally {
            exchange.close();
        }
    }

    private void serveFile(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        File file = new File(contentDir, path);
        if (!file.isFile()) {
            send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        byte[] body = Files.readAllBytes(file.toPath());
        if (isText(path)) {
            String self = "http://" + exchange.getRequestHeaders().getFirst("Host");
            body = new String(body, StandardCharsets.UTF_8).replace(CDN_HOST, self).getBytes(StandardCharsets.UTF_8);
        }
        String accept = exchange.getRequestHeaders().getFirst("Accept-Encoding");
        if (accept != null && accept.contains("gzip") && isText(path)) {
            ByteArrayOutputStream zipped = new ByteArrayOutputStream();
            try (GZIPOutputStream gzip = new GZIPOutputStream(zipped)) {
                gzip.write(body);
            }
            body = zipped.toByteArray();
            exchange.getResponseHeaders().set("Content-Encoding", "gzip");
        }
        send(exchange, 200, isText(path) ? "application/json" : "application/octet-stream", body);
    }

    private static boolean isText(String path) {
        return path.endsWith(".json");
    }

    private void receiveFeedback(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (!path.equals(FEEDBACK_PATH) && !path.equals(FEEDBACK_PATH + "/attachments")) {
            send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        if (!expectedAuthorization.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            send(exchange, 401, "text/plain", "unauthorized".getBytes(StandardCharsets.UTF_8));
            return;
        }
        byte[] body;
        try (InputStream in = exchange.getRequestBody()) {
            body = in.readAllBytes();
        }
        synchronized (this) {
            inboxDir.mkdirs();
            received++;
            String name = received + (path.endsWith("/attachments") ? "-attachments" : "") + ".json";
            Files.write(new File(inboxDir, name).toPath(), body);
        }
        send(exchange, 200, "application/json", "{\"status\":\"sent\"}".getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        File content = new File(args.length > 1 ? args[1] : "stubs/content");
        File inbox = new File(args.length > 2 ? args[2] : "target/stub-inbox");
        String user = args.length > 3 ? args[3] : "feedback";
        String password = args.length > 4 ? args[4] : "secret";
        System.out.println("Stub server at " + new StubServer(content, inbox, user, password).start(port));
    }
}
