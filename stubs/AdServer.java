/*
 * Stand-in for the ad server, not the real one: it lets the example run on this machine.
 * Run: java stubs/AdServer.java [port]   (8080 when none)
 * Prints each request's method, URI and User-Agent, and answers 200 with what it received (a GET's
 * query, a POST's body) as text/plain in UTF-8, gzip-encoded when the request accepts gzip.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPOutputStream;

public class AdServer {

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", AdServer::echo);
        server.start();
        System.out.println("AdServer listening on http://127.0.0.1:" + port);
    }

    private static void echo(HttpExchange exchange) throws java.io.IOException {
        System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " "
                + exchange.getRequestHeaders().getFirst("User-Agent"));
        String query = exchange.getRequestURI().getRawQuery();
        byte[] body = "GET".equals(exchange.getRequestMethod())
                ? (query == null ? "" : query).getBytes(StandardCharsets.UTF_8)
                : exchange.getRequestBody().readAllBytes();
        String accepted = exchange.getRequestHeaders().getFirst("Accept-Encoding");
        if (accepted != null && accepted.contains("gzip")) {
            ByteArrayOutputStream zipped = new ByteArrayOutputStream();
            try (GZIPOutputStream gzip = new GZIPOutputStream(zipped)) {
                gzip.write(body);
            }
            body = zipped.toByteArray();
            exchange.getResponseHeaders().set("Content-Encoding", "gzip");
        }
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

}
