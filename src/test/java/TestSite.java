/*
 * One HttpServer on loopback passes every path to handle. handle records the request line in
 * requests, then picks a reply by path: generated pages first, otherwise a file under the site
 * folder, or a 404. Tests read requests to see the exact raw query that reached the site.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import javax.imageio.ImageIO;

/**
 * A small web site on loopback for the tests: the files of src/test/resources/site, a PNG image,
 * and pages that echo what they received (/echo as HTML, /wecho as WML), set a cookie
 * (/setcookie), redirect (/redirect?to=...), answer after four seconds (/slow).
 */
public class TestSite {
    static final int PORT = 18090;
    static final String BASE = "http://127.0.0.1:" + PORT + "/";
    /**
     * Appended on server threads under a lock on the list itself.
     */
    static final List<String> requests = new ArrayList<>();
    static HttpServer server;

    /**
     * The synchronized null check lets every test class call start: later calls return at once and
     * leave the running server in place.
     */
    static synchronized void start() throws IOException {
        if (server != null) {
            return;
        }
        // A backlog of 0 lets the system pick its default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        server.createContext("/", TestSite::handle);
        server.start();
    }

    static void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String query = ex.getRequestURI().getRawQuery();
        // The body is read in full before any reply, so POST pairs are available to the echo
        // branch.
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String cookie = ex.getRequestHeaders().getFirst("Cookie");
        synchronized (requests) {
            requests.add(ex.getRequestMethod() + " " + path + (query == null ? "" : "?" + query));
        }
        if (path.equals("/echo") || path.equals("/search") || path.equals("/wecho")) {
            StringBuilder items = new StringBuilder();
            boolean wml = path.equals("/wecho");
            // The query and the body are joined with &, so both GET and POST pairs echo. With no
            // query, "" + "&" + "t=1" splits into "" and "t=1"; the empty piece is skipped.
            for (String pair : ((query == null ? "" : query) + "&" + body).split("&")) {
                if (!pair.isEmpty()) {
                    // Each pair is decoded (+ to space, %26 to &) and escaped, then given a
                    // paragraph of its own in HTML or a <br/> in WML, so the phone reads back one
                    // line per pair.
                    items.append(wml ? "<br/>" : "<p>").append(escape(URLDecoder.decode(pair, "UTF-8")))
                            .append(wml ? "" : "</p>");
                }
            }
            // For example "GET cookie session=abc123==" when a cookie was sent; Phone.echoed
            // checks and drops this first line.
            String text = ex.getRequestMethod() + (cookie == null ? "" : " cookie " + cookie);
            if (wml) {
                send(ex, 200, "text/vnd.wap.wml", "<?xml version=\"1.0\"?><wml><card id=\"e\" title=\"wecho\"><p>"
                        + escape(text) + items + "</p></card></wml>");
            } else {
                send(ex, 200, "text/html", "<html><head><title>echo</title></head><body><p>" + escape(text)
                        + "</p>" + items + "</body></html>");
            }
        } else if (path.equals("/setcookie")) {
            // Path=/ makes the browser send the cookie to every path on this host, /echo included.
            ex.getResponseHeaders().add("Set-Cookie", "session=abc123==; Path=/; HttpOnly");
            send(ex, 200, "text/html", "<html><head><title>cookie set</title></head><body><a href=\"/echo\">next</a></body></html>");
        } else if (path.equals("/wsetcookie")) {
            ex.getResponseHeaders().add("Set-Cookie", "deck=d42; Path=/");
            send(ex, 200, "text/vnd.wap.wml", "<?xml version=\"1.0\"?><wml><card title=\"set\"><p>"
                    + "<a href=\"/wecho\">next</a></p></card></wml>");
        } else if (path.equals("/slow")) {
            try {
                Thread.sleep(4000);
            } catch (InterruptedException e) {
            }
            send(ex, 200, "text/html", "<html><head><title>slow</title></head><body>late</body></html>");
        } else if (path.equals("/redirect")) {
            // substring(3) drops "to=": "to=/setcookie%23top" gives a Location of
            // "/setcookie#top".
            ex.getResponseHeaders().add("Location", URLDecoder.decode(query.substring(3), "UTF-8"));
            send(ex, 302, "text/plain", "");
        } else if (path.equals("/img.png")) {
            // A blank 16 by 12 image, the size by which ProxyProtocolTest counts image records.
            BufferedImage img = new BufferedImage(16, 12, BufferedImage.TYPE_INT_RGB);
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(img, "png", png);
            ex.getResponseHeaders().add("Content-Type", "image/png");
            ex.sendResponseHeaders(200, png.size());
            try (OutputStream o = ex.getResponseBody()) {
                png.writeTo(o);
            }
        } else {
            Path file = Paths.get("src/test/resources/site", path.substring(1));
            if (!Files.isRegularFile(file)) {
                send(ex, 404, "text/html", "<html><body>not here</body></html>");
                return;
            }
            // The content type follows the file extension: .wml is WML, .bin is octet-stream, and
            // anything else is HTML.
            String type = path.endsWith(".wml") ? "text/vnd.wap.wml"
                    : path.endsWith(".bin") ? "application/octet-stream" : "text/html";
            send(ex, 200, type, new String(Files.readAllBytes(file), StandardCharsets.UTF_8));
        }
    }

    static void send(HttpExchange ex, int status, String type, String text) throws IOException {
        byte[] b = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().add("Content-Type", type + "; charset=utf-8");
        // With HttpServer a length of -1 means no body; an empty reply such as the 302 takes this
        // path and skips the write.
        ex.sendResponseHeaders(status, b.length == 0 ? -1 : b.length);
        if (b.length > 0) {
            try (OutputStream o = ex.getResponseBody()) {
                o.write(b);
            }
        }
        // Closing the exchange ends it even when no body stream was opened.
        ex.close();
    }

    static String escape(String s) {
        // & is replaced first so that the & of "&lt;" and "&gt;" is not escaped a second time.
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
