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

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;

import javax.imageio.ImageIO;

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

    private final Registration registration = new Registration();
    private final Directory directory = new Directory();
    private final Weather weather = new Weather();
    private final Events events = new Events();
    private final Flights flights = new Flights();
    private final YellowPages yellowPages = new YellowPages();
    private final Listings listings = new Listings();

    /** The answer to one request, or null where no stand-in serves it. */
    byte[] answer(String host, String path, Query q) throws IOException {
        String text = null;
        if (path.endsWith("/getRasterMap.php")) {
            return png(q.getInt("dimx", 240), q.getInt("dimy", 320));
        } else if (host.equals("listings.example")) {
            return listings.answer(path, q);
        } else if (host.equals("weather-api.example")) {
            return weather.answer(path, q);
        } else if (host.equals("api-server.example") || host.equals("travelservice.example")) {
            text = registration.answer(path, q);
        } else if (host.equals("directory-service.example")) {
            text = directory.answer(path, q);
        } else if (host.equals("search.example")) {
            text = yellowPages.answer(path, q);
        } else if (host.equals("flightinfo-server.example")) {
            text = flights.answer(path, q);
        } else if (host.equals("events.example")) {
            text = events.answer(path, q);
        } else if (host.equals("rates-service.example") && path.endsWith("/getExchangeRates.php")) {
            text = rates(q.get("base"));
        } else {
            text = news(host + path);
        }
        return text == null ? null : text.getBytes("UTF-8");
    }

    /** rates-service.example: the price of one unit of each currency in the base currency, in the data's order; "0" where none. */
    static String rates(String base) {
        double basePrice = 0;
        for (String[] r : Data.read("rates")) {
            if (r[0].equals(base)) basePrice = Double.parseDouble(r[1]);
        }
        if (basePrice == 0) {
            return "<rates base=\"" + Data.xml(base) + "\"/>";
        }
        StringBuilder sb = new StringBuilder("<rates base=\"" + base + "\">");
        for (String[] r : Data.read("rates")) {
            double price = Double.parseDouble(r[1]) / basePrice;
            String value = price == 0 ? "0" : String.format(java.util.Locale.ROOT, "%.8f", price);
            sb.append("<sym key=\"" + r[0] + "\" value=\"" + value + "\"/>");
        }
        return sb.append("</rates>").toString();
    }

    /** The news feeds: RSS 2.0 from data/news.txt, one element a line, or null for a feed not there. */
    static String news(String feed) {
        StringBuilder sb = null;
        for (String[] line : Data.read("news")) {
            if (!line[0].equals(feed)) continue;
            if (sb == null) {
                sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rss version=\"2.0\">\n<channel>\n");
                sb.append("<title>").append(Data.xml(line[1])).append("</title>\n");
                sb.append("<description>").append(Data.xml(line[2])).append("</description>\n");
            } else {
                sb.append("<item>\n<title>").append(Data.xml(line[1])).append("</title>\n");
                sb.append("<description>").append(Data.xml(line[2])).append("</description>\n</item>\n");
            }
        }
        return sb == null ? null : sb.append("</channel>\n</rss>\n").toString();
    }

    /** A plain PNG of the size asked: the renderers the app calls are not rebuilt. */
    static byte[] png(int width, int height) throws IOException {
        BufferedImage image = new BufferedImage(Math.max(1, width), Math.max(1, height), BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(0xE8E4D8));
        g.fillRect(0, 0, width, height);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}
