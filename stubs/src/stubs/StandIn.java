/*
 * Stand-in for the servers Digital Concierge calls, which can't be had here (see ../shared/SERVERS.md
 * and the README). One HTTP server on 127.0.0.1; the app reaches it through the JVM's
 * http.proxyHost/http.proxyPort, so each request line carries the full URL, host included.
 * Every answer is computed from the request and the data files under stubs/data.
 *
 * main() starts it, points the JVM's proxy at it, then starts MicroEmulator with the given
 * arguments (the app's JAD and the device); it stops with the emulator.
 */
package stubs;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public final class StandIn implements HttpHandler {

    public static void main(String[] args) throws Exception {
        start(0);
        org.microemu.app.Main.main(args);
    }

    /** Starts the stand-in on the port (0: any free one) and points http.proxyHost/Port at it. */
    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", new StandIn());
        server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        return server;
    }

    public void handle(HttpExchange exchange) throws IOException {
        URI uri = exchange.getRequestURI();
        byte[] body;
        int status = 200;
        try {
            body = answer(uri.getHost(), uri.getPath(), Query.parse(uri.getRawQuery()));
        } catch (RuntimeException ex) {
            ex.printStackTrace();
            body = null;
        }
        if (body == null) {
            status = 404;
            body = ("No stand-in for " + uri).getBytes("UTF-8");
        }
        exchange.getResponseHeaders().set("Connection", "close");
        exchange.sendResponseHeaders(status, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    /** The answer to one request, or null where no stand-in serves it. */
    static byte[] answer(String host, String path, Query q) throws IOException {
        return null;
    }
}
