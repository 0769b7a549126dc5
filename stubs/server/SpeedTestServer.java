package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executors;

/**
 * Stand-in for the speed-test server: a small HTTP server on this machine's loopback.
 * GET /ping answers "pong"; GET /download streams bytes until the caller stops reading (1 GiB at
 * most); POST /upload reads and counts the body and answers the count; GET /ip answers the
 * caller's own address. Run it with `java server.SpeedTestServer [port]`; port 0 takes a free one.
 */
public class SpeedTestServer {
    public static final int DEFAULT_PORT = 8765;
    private static final long MAX_DOWNLOAD = 1L << 30;

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/ping", exchange -> answer(exchange, "pong"));
        server.createContext("/ip", exchange -> answer(exchange, exchange.getRemoteAddress().getAddress().getHostAddress()));
        server.createContext("/download", exchange -> {
            exchange.sendResponseHeaders(200, 0);
            byte[] chunk = new byte[64 * 1024];
            try (OutputStream out = exchange.getResponseBody()) {
                for (long sent = 0; sent < MAX_DOWNLOAD; sent += chunk.length) {
                    out.write(chunk);
                }
            } catch (IOException callerStopped) {
                exchange.close();
            }
        });
        server.createContext("/upload", exchange -> {
            long count = 0;
            byte[] chunk = new byte[64 * 1024];
            InputStream in = exchange.getRequestBody();
            for (int n; (n = in.read(chunk)) > 0; ) {
                count += n;
            }
            answer(exchange, String.valueOf(count));
        });
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        return server;
    }

    private static void answer(HttpExchange exchange, String text) throws IOException {
        byte[] body = text.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
        System.out.println("Speed-test server on port " + server.getAddress().getPort());
    }
}
