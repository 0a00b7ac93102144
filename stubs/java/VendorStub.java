/*
 * VendorStub: a local stand-in for the browser vendor's servers, which are not available.
 * One Java SE program, listening on 127.0.0.1 only, with four HTTP servers:
 *  - dispatch (port 18075) and sync (port 18074): "<assign .../>" is answered with
 *    "assign: 127.0.0.1:<proxy port>", "<sync ...>" with "sync: ok";
 *  - transcoding proxy (port 18076): reads the client's framed request blob, fetches the page
 *    it names and answers in the browser's page format (header pairs, command records, page
 *    stream of opcodes, image blocks); the start address is answered with the show_model boxes,
 *    and cd_query / cd_update command requests are answered from the files of the data folder;
 *    a client without a serial number is given one (record 1), a site's "add to favourites"
 *    script link is answered with its page carrying favorec, a page at an address sent so
 *    carries show_site_bar, and content that is no page carries dwurl (a download for the phone);
 *  - WAP gateway (port 18072): a request carrying X-Online-Host is forwarded to that host.
 * Every page comes from what it fetched or from the data folder.
 * Ports: system properties stub.dispatchPort, stub.syncPort, stub.proxyPort, stub.gatewayPort.
 * Start: java -cp <test-classes>:<jsoup jar> VendorStub [dataDir]   (default dataDir stubs/data)
 * Data folder: one item per file; item name = file name, version = the value of a
 * "version: X" (or "version=X") line of the file, else the CRC32 of its bytes.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.CRC32;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.nodes.TextNode;

public class VendorStub {

    static final String HOST = "127.0.0.1";
    static final String HOME = "ext:home";
    static final String[] HOME_BOXES = {"logo_pic", "url_box", "search_box", "history_rec", "favor_admin", "ver_info"};
    static final int MAX_IMAGES = 30;
    static final int MAX_IMAGE_BYTES = 256 * 1024;

    static int proxyPort;
    static File dataDir;
    // pieces of split requests, by request key, then piece number
    static final Map<Integer, TreeMap<Integer, byte[]>> pieces = new HashMap<>();

    static final HttpClient fetcher = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1)
            .followRedirects(HttpClient.Redirect.NORMAL).connectTimeout(Duration.ofSeconds(10)).build();
    // does not follow redirects: used by the gateway and for pages
    static final HttpClient forwarder = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1)
            .followRedirects(HttpClient.Redirect.NEVER).connectTimeout(Duration.ofSeconds(10)).build();

    public static void main(String[] args) throws IOException {
        dataDir = new File(args.length > 0 ? args[0] : System.getProperty("stub.data", "stubs/data"));
        int dispatchPort = Integer.getInteger("stub.dispatchPort", 18075);
        int syncPort = Integer.getInteger("stub.syncPort", 18074);
        proxyPort = Integer.getInteger("stub.proxyPort", 18076);
        int gatewayPort = Integer.getInteger("stub.gatewayPort", 18072);
        start(dispatchPort, VendorStub::dispatch);
        start(syncPort, VendorStub::dispatch);
        start(proxyPort, VendorStub::proxy);
        start(gatewayPort, VendorStub::gateway);
        System.out.println("VendorStub on " + HOST + ": dispatch " + dispatchPort + ", sync " + syncPort
                + ", proxy " + proxyPort + ", gateway " + gatewayPort + ", data " + dataDir.getAbsolutePath());
    }

    static final List<HttpServer> servers = new ArrayList<>();

    // stops all four servers (tests stop and start the stand-in)
    static void stop() {
        for (HttpServer s : servers) {
            s.stop(0);
        }
        servers.clear();
    }

    interface Handler {
        void handle(HttpExchange ex) throws Exception;
    }

    // starts one loopback server whose handler errors become 502 replies
    static void start(int port, Handler h) throws IOException {
        HttpServer s = HttpServer.create(new InetSocketAddress(HOST, port), 0);
        s.createContext("/", ex -> {
            try {
                h.handle(ex);
            } catch (Exception e) {
                System.out.println("error: " + e);
                reply(ex, 502, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            } finally {
                ex.close();
            }
        });
        s.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        s.start();
        servers.add(s);
    }

    static void reply(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        if (type != null) {
            ex.getResponseHeaders().set("Content-Type", type);
        }
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream o = ex.getResponseBody()) {
                o.write(body);
            }
        }
    }

    // ---- dispatch and sync ----

    // what the dispatch server and the proxy were asked, oldest first: the assign and sync
    // bodies, and the command or address of each proxy request
    static final List<String> received = java.util.Collections.synchronizedList(new ArrayList<>());

    static void dispatch(HttpExchange ex) throws Exception {
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        received.add(body);
        System.out.println("dispatch: " + (body.length() > 60 ? body.substring(0, 60) : body));
        if (body.contains("<assign")) {
            ex.getResponseHeaders().set("assign", HOST + ":" + proxyPort);
        } else if (body.contains("<sync")) {
            ex.getResponseHeaders().set("sync", "ok");
        } else {
            reply(ex, 400, null, new byte[0]);
            return;
        }
        reply(ex, 200, "text/plain", new byte[0]);
    }

    // ---- WAP gateway ----

    // the addresses the gateway forwarded to, oldest first
    static final List<String> forwarded = java.util.Collections.synchronizedList(new ArrayList<>());

    static void gateway(HttpExchange ex) throws Exception {
        String host = ex.getRequestHeaders().getFirst("X-Online-Host");
        if (host == null || host.isEmpty()) {
            reply(ex, 400, null, new byte[0]);
            return;
        }
        String path = ex.getRequestURI().getRawPath();
        String query = ex.getRequestURI().getRawQuery();
        URI target = URI.create("http://" + host + (path == null || path.isEmpty() ? "/" : path)
                + (query == null ? "" : "?" + query));
        System.out.println("gateway: " + ex.getRequestMethod() + " " + target);
        forwarded.add(target.toString());
        byte[] body = ex.getRequestBody().readAllBytes();
        HttpRequest.Builder rb = HttpRequest.newBuilder(target).timeout(Duration.ofSeconds(30))
                .method(ex.getRequestMethod(), body.length == 0 ? HttpRequest.BodyPublishers.noBody()
                        : HttpRequest.BodyPublishers.ofByteArray(body));
        for (Map.Entry<String, List<String>> e : ex.getRequestHeaders().entrySet()) {
            String k = e.getKey().toLowerCase();
            if (k.equals("host") || k.equals("x-online-host") || k.equals("connection") || k.equals("content-length")
                    || k.equals("expect") || k.equals("upgrade") || k.startsWith("proxy-")) {
                continue;
            }
            for (String v : e.getValue()) {
                rb.header(e.getKey(), v);
            }
        }
        HttpResponse<byte[]> r = forwarder.send(rb.build(), HttpResponse.BodyHandlers.ofByteArray());
        r.headers().map().forEach((k, vs) -> {
            String lk = k.toLowerCase();
            if (!lk.startsWith(":") && !lk.equals("transfer-encoding") && !lk.equals("content-length")
                    && !lk.equals("connection")) {
                ex.getResponseHeaders().put(k, vs);
            }
        });
        byte[] out = r.body();
        boolean noBody = r.statusCode() == 204 || r.statusCode() == 304 || out.length == 0;
        ex.sendResponseHeaders(r.statusCode(), noBody ? -1 : out.length);
        if (!noBody) {
            try (OutputStream o = ex.getResponseBody()) {
                o.write(out);
            }
        }
    }

    // ---- transcoding proxy ----

    // the decoded request blob
    static class Request {
        String url, cookie, referrer, charset, command, cdReq, serial;
        int method = -1, enctype, imageMode = 1;
        List<String[]> fields = new ArrayList<>();
    }

    static void proxy(HttpExchange ex) throws Exception {
        DataInputStream in = new DataInputStream(new java.io.ByteArrayInputStream(ex.getRequestBody().readAllBytes()));
        // frame: [01 int32 key 02 u16 pieceNo] 0F last(0/1) piece
        int key = 0;
        int pieceNo = 0;
        if (in.readUnsignedByte() == 1) {
            key = in.readInt();
            in.readUnsignedByte();
            pieceNo = in.readUnsignedShort();
            in.readUnsignedByte();
        }
        boolean last = in.readUnsignedByte() == 1;
        byte[] piece = in.readAllBytes();
        byte[] blob = piece;
        if (pieceNo > 0) {
            synchronized (pieces) {
                pieces.computeIfAbsent(key, k -> new TreeMap<>()).put(pieceNo, piece);
                if (!last) {
                    reply(ex, 200, "application/octet-stream", new byte[0]);
                    return;
                }
                ByteArrayOutputStream all = new ByteArrayOutputStream();
                for (byte[] p : pieces.remove(key).values()) {
                    all.write(p);
                }
                blob = all.toByteArray();
            }
        }
        Request rq = parseBlob(blob);
        received.add(rq.command != null ? rq.command + " " + rq.cdReq : rq.url);
        System.out.println("proxy: " + (rq.command != null ? rq.command : rq.url) + " method " + rq.method
                + " fields " + rq.fields.size());
        byte[] body;
        if (rq.command != null) {
            body = commandReply(rq);
        } else if (rq.url == null || rq.url.isEmpty() || rq.url.equals(HOME)) {
            body = homeReply(rq);
        } else {
            try {
                body = pageReply(rq);
            } catch (Exception e) {
                body = errorReply(rq, e);
            }
        }
        reply(ex, 200, "application/octet-stream", body);
    }

    // reads the tagged fields of Callback.buildCommandBlob; every tag's payload is known
    static Request parseBlob(byte[] blob) throws IOException {
        Request rq = new Request();
        DataInputStream in = new DataInputStream(new java.io.ByteArrayInputStream(blob));
        while (in.available() > 0) {
            int tag = in.readUnsignedByte();
            switch (tag) {
                case 18: case 20: case 37: case 49: case 51: case 53: case 69:
                    in.readByte();
                    break;
                case 50:
                    rq.imageMode = in.readByte();
                    break;
                case 34: case 35: case 52:
                    in.readShort();
                    break;
                case 17: case 21: case 33: case 36: case 73: case 76:
                    in.readUTF();
                    break;
                case 19:
                    rq.serial = in.readUTF();
                    break;
                case 65:
                    rq.url = in.readUTF();
                    break;
                case 66:
                    rq.method = in.readByte();
                    break;
                case 67:
                    rq.enctype = in.readByte();
                    break;
                case 68:
                    rq.charset = in.readUTF();
                    break;
                case 72:
                    rq.fields.add(new String[] {in.readUTF(), in.readUTF()});
                    break;
                case 71:
                    in.readShort();
                    in.readUTF();
                    break;
                case 70:
                    rq.cookie = in.readUTF();
                    break;
                case 74:
                    rq.command = in.readUTF();
                    break;
                case 75:
                    rq.referrer = in.readUTF();
                    break;
                case 82: case 83: {
                    String k = in.readUTF();
                    String v = in.readUTF();
                    if (tag == 82 && k.equals("cd_req")) {
                        rq.cdReq = v;
                    }
                    break;
                }
                default:
                    throw new IOException("unknown request tag " + tag);
            }
        }
        if (rq.command == null && rq.url != null && rq.url.contains("command/command=null")) {
            rq.command = "cd_query";
        }
        return rq;
    }

    // serial numbers handed to clients that have none
    static final java.util.concurrent.atomic.AtomicLong serials = new java.util.concurrent.atomic.AtomicLong(System.currentTimeMillis() % 100000000L);

    // header pairs, then command records ending with FF: 0 the page address, 1 a new serial
    // number for a client that sent none
    static void writeHead(DataOutputStream o, Map<String, String> headers, String pageUrl, Request rq) throws IOException {
        o.writeInt(headers.size());
        for (Map.Entry<String, String> e : headers.entrySet()) {
            o.writeUTF(e.getKey());
            o.writeUTF(e.getValue());
        }
        if (pageUrl != null) {
            o.writeByte(0);
            o.writeUTF(pageUrl);
        }
        if (rq.serial == null || rq.serial.isEmpty()) {
            o.writeByte(1);
            o.writeUTF(String.format("sn%08d", serials.incrementAndGet()));
        }
        o.writeByte(0xFF);
    }

    // code-1 page block: int32 1, int32 0, UTF "", int32 pageLength, int32 imageCount, opcodes
    static void writePage(DataOutputStream o, byte[] opcodes, int images) throws IOException {
        o.writeInt(1);
        o.writeInt(0);
        o.writeUTF("");
        o.writeInt(opcodes.length);
        o.writeInt(images);
        o.write(opcodes);
    }

    static byte[] homeReply(Request rq) throws IOException {
        Encoder e = new Encoder(null);
        e.op(26);
        e.op(1); // opens the first line: the layout keeps a line only from a line break on
        for (String box : HOME_BOXES) {
            e.open(19);
            e.attr(0, "show_model");
            e.attr(1, box);
            e.end();
            e.op(1);
        }
        e.op(-26);
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(b);
        writeHead(o, new HashMap<>(), HOME, rq);
        writePage(o, e.bytes(), 0);
        o.writeInt(0);
        return b.toByteArray();
    }

    /** The addresses sent with favorec. */
    static final java.util.Set<String> favorites = java.util.concurrent.ConcurrentHashMap.newKeySet();

    static byte[] pageReply(Request rq) throws Exception {
        // an "add to favourites" link is answered with the page it is on, carrying favorec
        String favorite = favoriteOf(rq.url);
        if (favorite != null) {
            favorite = toUri(favorite, rq.referrer).toString();
        }
        URI uri = toUri(favorite != null ? rq.referrer : rq.url, rq.referrer);
        String cs = rq.charset != null && !rq.charset.isEmpty() ? rq.charset : "UTF-8";
        String contentType = null;
        byte[] post = null;
        if (rq.method == 1) {
            if (rq.enctype == 1) {
                String boundary = "----stub" + System.nanoTime();
                ByteArrayOutputStream mb = new ByteArrayOutputStream();
                for (String[] f : rq.fields) {
                    mb.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + f[0] + "\"\r\n\r\n")
                            .getBytes(cs));
                    mb.write((f[1] + "\r\n").getBytes(cs));
                }
                mb.write(("--" + boundary + "--\r\n").getBytes(cs));
                contentType = "multipart/form-data; boundary=" + boundary;
                post = mb.toByteArray();
            } else {
                contentType = "application/x-www-form-urlencoded";
                post = formData(rq.fields, cs).getBytes(StandardCharsets.US_ASCII);
            }
        } else if (!rq.fields.isEmpty()) {
            String s = uri.toString();
            uri = URI.create(s + (s.indexOf('?') >= 0 ? "&" : "?") + formData(rq.fields, cs));
        }
        // redirects are followed here, so that the cookies they set are kept
        // the browser ends each of its cookies with "; "
        String cookie = rq.cookie != null ? rq.cookie.trim().replaceAll(";$", "") : "";
        String setCookie = null;
        HttpResponse<byte[]> r;
        for (int hop = 0; ; hop++) {
            HttpRequest.Builder rb = HttpRequest.newBuilder(uri).timeout(Duration.ofSeconds(30));
            if (post != null) {
                rb.header("Content-Type", contentType).POST(HttpRequest.BodyPublishers.ofByteArray(post));
            }
            if (!cookie.isEmpty()) {
                rb.header("Cookie", cookie);
            }
            if (rq.referrer != null && rq.referrer.startsWith("http")) {
                rb.header("Referer", rq.referrer);
            }
            r = forwarder.send(rb.build(), HttpResponse.BodyHandlers.ofByteArray());
            for (String c : r.headers().allValues("Set-Cookie")) {
                setCookie = setCookie == null ? c : setCookie;
                cookie = (cookie.isEmpty() ? "" : cookie + "; ") + c.split(";")[0].trim();
            }
            String location = r.headers().firstValue("Location").orElse(null);
            if (r.statusCode() / 100 != 3 || location == null || hop == 10) {
                break;
            }
            uri = uri.resolve(escape(location));
            if (r.statusCode() != 307 && r.statusCode() != 308) {
                post = null;
            }
        }
        String finalUrl = uri.toString();
        String type = r.headers().firstValue("Content-Type").orElse("text/html").toLowerCase();
        Map<String, String> headers = new java.util.LinkedHashMap<>();
        if (type.contains("text/vnd.wap.wml")) {
            // the browser loads WML pages itself
            headers.put("directwap", "1");
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            DataOutputStream o = new DataOutputStream(b);
            writeHead(o, headers, null, rq);
            o.writeInt(0);
            return b.toByteArray();
        }
        Encoder e = new Encoder(finalUrl);
        e.op(26);
        e.op(1); // opens the first line: the layout keeps a line only from a line break on
        // a page sent earlier with favorec gets the site bar of the favourites
        if (favorites.contains(finalUrl)) {
            e.tag("show_site_bar", finalUrl);
        }
        if (favorite != null) {
            e.tag("favorec", favorite);
            favorites.add(favorite);
        }
        if (type.contains("html") || type.contains("xml")) {
            String charset = null;
            int ci = type.indexOf("charset=");
            if (ci >= 0) {
                charset = type.substring(ci + 8).replace("\"", "").split(";")[0].trim();
            }
            Document doc = Jsoup.parse(new java.io.ByteArrayInputStream(r.body()), charset, finalUrl);
            if (!doc.title().isEmpty()) {
                headers.put("pageinfo", doc.title());
            }
            if (rq.imageMode != 0) {
                for (Element img : doc.body().select("img[src]")) {
                    String src = img.absUrl("src").replaceAll("#.*", "");
                    if (src.startsWith("http") && e.fetches.size() < MAX_IMAGES) {
                        e.fetches.computeIfAbsent(src, s -> java.util.concurrent.CompletableFuture.supplyAsync(() -> fetchImage(s, finalUrl)));
                    }
                }
            }
            e.children(doc.body());
        } else if (type.startsWith("image/")) {
            e.image(finalUrl, "", 0, 0);
        } else if (type.startsWith("text/")) {
            e.op(2);
            e.preText(new String(r.body(), charsetOf(type)));
            e.op(-2);
        } else {
            // any other content is a download, which the browser hands to the phone
            String path = uri.getPath() == null ? "" : uri.getPath();
            e.tag("dwurl", finalUrl);
            e.tag("dwreferer", rq.referrer != null ? rq.referrer : "");
            e.tag("dwfilename", path.substring(path.lastIndexOf('/') + 1));
            e.tag("dwcookie", cookie);
        }
        e.op(-26);
        if (setCookie != null) {
            headers.put("cookie", setCookie);
        }
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(b);
        writeHead(o, headers, finalUrl, rq);
        writePage(o, e.bytes(), e.images.size());
        // image blocks: int32 2, int32 length, UTF src, bytes; fetched in parallel
        Map<String, java.util.concurrent.CompletableFuture<byte[]>> fetches = new java.util.LinkedHashMap<>();
        for (String src : e.images) {
            if (rq.imageMode != 0) {
                fetches.put(src, e.fetches.containsKey(src) ? e.fetches.get(src)
                        : java.util.concurrent.CompletableFuture.supplyAsync(() -> fetchImage(src, finalUrl)));
            }
        }
        for (Map.Entry<String, java.util.concurrent.CompletableFuture<byte[]>> f : fetches.entrySet()) {
            String src = f.getKey();
            byte[] img = f.getValue().join();
            if (img != null) {
                o.writeInt(2);
                o.writeInt(img.length);
                o.writeUTF(src);
                o.write(img);
            }
        }
        o.writeInt(0);
        return b.toByteArray();
    }

    // a page that could not be fetched: a page in the browser's format that says why
    static byte[] errorReply(Request rq, Exception failure) throws IOException {
        System.out.println("proxy: " + rq.url + ": " + failure);
        Encoder e = new Encoder(null);
        e.op(26);
        e.op(1);
        e.text("The page could not be loaded: " + rq.url);
        e.op(1);
        e.text(String.valueOf(failure));
        e.op(-26);
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(b);
        Map<String, String> headers = new HashMap<>();
        headers.put("pageinfo", "Error");
        writeHead(o, headers, rq.url, rq);
        writePage(o, e.bytes(), 0);
        o.writeInt(0);
        return b.toByteArray();
    }

    static Charset charsetOf(String type) {
        int ci = type.indexOf("charset=");
        try {
            return ci < 0 ? StandardCharsets.UTF_8 : Charset.forName(type.substring(ci + 8).split(";")[0].trim());
        } catch (Exception ex) {
            return StandardCharsets.UTF_8;
        }
    }

    static byte[] fetchImage(String src, String referrer) {
        try {
            HttpResponse<byte[]> r = fetcher.send(HttpRequest.newBuilder(URI.create(src)).header("Referer", referrer)
                    .timeout(Duration.ofSeconds(20)).build(), HttpResponse.BodyHandlers.ofByteArray());
            String type = r.headers().firstValue("Content-Type").orElse("");
            if (r.statusCode() == 200 && type.startsWith("image/") && r.body().length <= MAX_IMAGE_BYTES) {
                return r.body();
            }
        } catch (Exception ex) {
            System.out.println("image " + src + ": " + ex);
        }
        return null;
    }

    static String formData(List<String[]> fields, String cs) throws IOException {
        StringBuilder sb = new StringBuilder();
        for (String[] f : fields) {
            if (sb.length() > 0) {
                sb.append('&');
            }
            sb.append(URLEncoder.encode(f[0], cs)).append('=').append(URLEncoder.encode(f[1], cs));
        }
        return sb.toString();
    }

    // the address of a script link "javascript:window.external.AddFavorite('address', 'title')",
    // or null
    static String favoriteOf(String url) {
        int call = url == null || !url.startsWith("javascript:") ? -1 : url.indexOf("AddFavorite(");
        if (call < 0) {
            return null;
        }
        String[] args = url.substring(call + 12).split("['\"]");
        return args.length > 1 ? args[1] : null;
    }

    // resolves the address against the referrer, without its fragment
    static URI toUri(String url, String base) throws Exception {
        URI u = URI.create(escape(url));
        if (!u.isAbsolute() && base != null && base.startsWith("http")) {
            URI b = URI.create(escape(base));
            u = (b.getRawPath() == null || b.getRawPath().isEmpty() ? b.resolve("/") : b).resolve(u);
        }
        if (!u.isAbsolute()) {
            u = URI.create("http://" + escape(url));
        }
        return u;
    }

    // drops the fragment and percent-encodes the characters URI does not take
    static String escape(String url) {
        int hash = url.indexOf('#');
        StringBuilder sb = new StringBuilder();
        for (byte b : (hash >= 0 ? url.substring(0, hash) : url).trim().getBytes(StandardCharsets.UTF_8)) {
            int c = b & 0xFF;
            if (c <= 0x20 || c >= 0x7F || "\"<>\\^`{|}".indexOf(c) >= 0) {
                sb.append(String.format("%%%02X", c));
            } else {
                sb.append((char) c);
            }
        }
        return sb.toString();
    }

    // ---- command requests (cd_query / cd_update) from the data folder ----

    static String version(byte[] content) {
        for (String line : new String(content, StandardCharsets.UTF_8).split("\r?\n")) {
            String l = line.trim();
            if (l.toLowerCase().startsWith("version") && l.length() > 8 && (l.charAt(7) == ':' || l.charAt(7) == '=')) {
                return l.substring(8).trim();
            }
        }
        CRC32 crc = new CRC32();
        crc.update(content);
        return String.valueOf(crc.getValue());
    }

    // element 10000: two nodes, 3000 = name, 3005 = version
    static byte[] nameNode(String name, String ver) throws IOException {
        byte[] n1 = node(3000, name);
        byte[] n2 = node(3005, ver);
        return element(10000, n1, n2);
    }

    static byte[] node(int type, String s) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(b);
        o.writeShort(type);
        o.writeUTF(s);
        return b.toByteArray();
    }

    // u16 type, u16 n, n x int32 part lengths, then the parts
    static byte[] element(int type, byte[]... parts) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(b);
        o.writeShort(type);
        o.writeShort(parts.length);
        for (byte[] p : parts) {
            o.writeInt(p.length);
        }
        for (byte[] p : parts) {
            o.write(p);
        }
        return b.toByteArray();
    }

    // cd_query: 20000 of 10000 (name, version) per file; cd_update: 20000 of 10002 (10000, bytes)
    static byte[] commandReply(Request rq) throws IOException {
        boolean update = rq.command.contains("cd_update");
        List<String> asked = new ArrayList<>();
        if (update && rq.cdReq != null) {
            for (String item : rq.cdReq.split(";")) {
                int colon = item.lastIndexOf(':');
                asked.add(colon >= 0 ? item.substring(0, colon) : item);
            }
        }
        List<byte[]> items = new ArrayList<>();
        File[] files = dataDir.listFiles();
        if (files != null) {
            java.util.Arrays.sort(files);
            for (File f : files) {
                if (!f.isFile() || f.getName().startsWith(".") || update && !asked.contains(f.getName())) {
                    continue;
                }
                byte[] content = Files.readAllBytes(f.toPath());
                byte[] named = nameNode(f.getName(), version(content));
                items.add(update ? element(10002, named, content) : named);
            }
        }
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(b);
        writeHead(o, new HashMap<>(), null, rq);
        o.writeInt(30002);
        o.writeInt(0);
        o.writeUTF("");
        o.write(element(20000, items.toArray(new byte[0][])));
        o.writeInt(0);
        return b.toByteArray();
    }

    // ---- HTML to opcodes (PageLoader.parseCards / readOpcode) ----

    static class Encoder {
        final ByteArrayOutputStream buf = new ByteArrayOutputStream();
        final DataOutputStream o = new DataOutputStream(buf);
        final LinkedHashSet<String> images = new LinkedHashSet<>();
        // images fetched ahead, by address: one that could not be had is laid out as its alt text
        final Map<String, java.util.concurrent.CompletableFuture<byte[]>> fetches = new java.util.LinkedHashMap<>();
        final String base;
        boolean dirty;     // something was laid out since the last line break
        boolean inLink;

        Encoder(String base) {
            this.base = base;
        }

        byte[] bytes() {
            return buf.toByteArray();
        }

        // opcode without attributes; negative closes
        void op(int code) throws IOException {
            o.writeByte(code);
        }

        // opcode with attributes: 60 + code, attributes, then FF (end())
        void open(int code) throws IOException {
            o.writeByte(60 + code);
        }

        // attribute 80 + slot: u16 length + UTF-8 bytes (ArrayUtil.readBlock)
        void attr(int slot, String s) throws IOException {
            o.writeByte(80 + slot);
            block(s);
        }

        void attrInt(int slot, int v) throws IOException {
            o.writeByte(60 + slot);
            o.writeInt(v);
        }

        void flag(int slot) throws IOException {
            o.writeByte(40 + slot);
        }

        void attrByte(int slot, int v) throws IOException {
            o.writeByte(20 + slot);
            o.writeByte(v);
        }

        void end() throws IOException {
            o.writeByte(0xFF);
        }

        // opcode 19, a named value the browser acts on: [50 name][51 value]
        void tag(String name, String value) throws IOException {
            open(19);
            attr(0, name);
            attr(1, value);
            end();
        }

        // u16 byte count and the UTF-8 bytes, cut to 32767 bytes at a character boundary
        void block(String s) throws IOException {
            byte[] b = s.getBytes(StandardCharsets.UTF_8);
            int n = b.length;
            if (n > 32767) {
                n = 32767;
                while ((b[n] & 0xC0) == 0x80) {
                    n--;
                }
            }
            o.writeShort(n);
            o.write(b, 0, n);
        }

        // text: opcode 0 blocks of at most 8000 characters
        void text(String s) throws IOException {
            for (int i = 0; i < s.length(); ) {
                int j = Math.min(s.length(), i + 8000);
                if (j < s.length() && Character.isHighSurrogate(s.charAt(j - 1))) {
                    j--;
                }
                op(0);
                block(s.substring(i, j));
                i = j;
            }
            if (!s.trim().isEmpty()) {
                dirty = true;
            }
        }

        // preformatted text: each of its lines ends with a line break (the browser draws no '\n')
        void preText(String s) throws IOException {
            String[] lines = s.split("\r?\n", -1);
            for (int i = 0; i < lines.length; i++) {
                if (i > 0) {
                    op(1);
                    dirty = false;
                }
                if (!lines[i].isEmpty()) {
                    text(lines[i]);
                }
            }
        }

        void newLine() throws IOException {
            if (dirty) {
                op(1);
                dirty = false;
            }
        }

        void children(Element el) throws IOException {
            for (Node n : el.childNodes()) {
                if (n instanceof TextNode) {
                    TextNode t = (TextNode) n;
                    if (el.closest("pre") != null) {
                        preText(t.getWholeText());
                    } else if (!t.isBlank()) {
                        text(t.text());
                    }
                } else if (n instanceof Element) {
                    element((Element) n);
                }
            }
        }

        void element(Element el) throws IOException {
            switch (el.normalName()) {
                case "script": case "style": case "head": case "title": case "noscript": case "template":
                    break;
                case "br":
                    op(1);
                    dirty = false;
                    break;
                case "p":
                    paragraph(el);
                    break;
                case "h1": case "h2": case "h3": case "h4": case "h5": case "h6":
                    heading(el);
                    break;
                case "pre":
                    newLine();
                    op(2);
                    children(el);
                    op(-2);
                    newLine();
                    break;
                case "a":
                    link(el);
                    break;
                case "img":
                    image(el.absUrl("src"), el.attr("alt"), number(el.attr("width")), number(el.attr("height")));
                    break;
                case "ul": case "ol":
                    list(el);
                    break;
                case "li":
                    op(5);
                    children(el);
                    break;
                case "hr":
                    newLine();
                    op(27);
                    break;
                case "form":
                    form(el);
                    break;
                case "input":
                    input(el);
                    break;
                case "button":
                    button(el);
                    break;
                case "select":
                    select(el);
                    break;
                case "textarea":
                    textarea(el);
                    break;
                default:
                    if (el.isBlock()) {
                        newLine();
                        children(el);
                        newLine();
                    } else {
                        children(el);
                    }
            }
        }

        static int number(String s) {
            try {
                return Integer.parseInt(s.trim());
            } catch (Exception e) {
                return 0;
            }
        }

        // <p>: 41 ... -41 01
        void paragraph(Element el) throws IOException {
            newLine();
            op(41);
            children(el);
            op(-41);
            newLine();
        }

        // headings: bold block, 38 [3C 1] ... -38, on lines of their own
        void heading(Element el) throws IOException {
            newLine();
            open(38);
            attrInt(0, 1);
            end();
            children(el);
            op(-38);
            newLine();
        }

        // <a href>: 4 [50 absolute url] ... -4; an "add to favourites" script link keeps its
        // address (the proxy answers it); other addresses stay plain text
        void link(Element el) throws IOException {
            String href = favoriteOf(el.attr("href")) != null ? el.attr("href") : el.absUrl("href");
            if (inLink || !href.startsWith("http") && favoriteOf(href) == null) {
                children(el);
                return;
            }
            open(4);
            attr(0, href);
            end();
            inLink = true;
            children(el);
            inLink = false;
            op(-4);
        }

        // <img>: 6 [50 src][51 alt][3C w][3D h]; the image follows as a code-2 block named src, and
        // one fetched ahead that could not be had is its alt text
        void image(String src, String alt, int w, int h) throws IOException {
            int hash = src.indexOf('#');
            if (hash >= 0) {
                src = src.substring(0, hash);
            }
            if (!src.startsWith("http") || images.size() >= MAX_IMAGES && !images.contains(src)) {
                if (!alt.isEmpty()) {
                    text(alt);
                }
                return;
            }
            java.util.concurrent.CompletableFuture<byte[]> fetch = fetches.get(src);
            if (fetch != null && fetch.join() == null) {
                if (!alt.isEmpty()) {
                    text(alt);
                }
                return;
            }
            images.add(src);
            open(6);
            attr(0, src);
            attr(1, alt);
            attrInt(0, w);
            attrInt(1, h);
            end();
            dirty = true;
        }

        // <ul>: 7 ... -7, <ol>: 9 ... -9
        void list(Element el) throws IOException {
            int code = el.normalName().equals("ol") ? 9 : 7;
            newLine();
            op(code);
            children(el);
            op(-code);
            dirty = true;
            newLine();
        }

        // <form>: 3 [50 action][51 enctype][14 method] ... -3
        void form(Element el) throws IOException {
            String action = el.hasAttr("action") ? el.absUrl("action") : base;
            if (action.isEmpty()) {
                action = base;
            }
            newLine();
            open(3);
            attr(0, action);
            if (el.attr("enctype").equalsIgnoreCase("multipart/form-data")) {
                attr(1, "multipart/form-data");
            }
            attrByte(0, el.attr("method").equalsIgnoreCase("post") ? 1 : 0);
            end();
            children(el);
            op(-3);
            dirty = false;
        }

        // a form control: 12 [15 style][52 name][53 value][54 name] ... FF
        void control(int style, String name, String value) throws IOException {
            open(12);
            attrByte(1, style);
            attr(2, name);
            if (value != null) {
                attr(3, value);
            }
            attr(4, name);
        }

        // <input>: style 0 text, 1 password, 2 checkbox, 3 radio, 4 submit, 5 reset, 7 hidden
        void input(Element el) throws IOException {
            String type = el.attr("type").toLowerCase();
            String name = el.attr("name");
            String value = el.hasAttr("value") ? el.attr("value") : null;
            switch (type) {
                case "hidden":
                    control(7, name, value == null ? "" : value);
                    end();
                    return;
                case "checkbox": case "radio":
                    control(type.equals("radio") ? 3 : 2, name, value);
                    if (el.hasAttr("checked")) {
                        flag(0);
                    }
                    break;
                case "submit": case "image":
                    control(4, name, value != null ? value : el.attr("alt"));
                    break;
                case "reset":
                    control(5, name, value);
                    break;
                case "button": case "file":
                    return;
                default:
                    control(type.equals("password") ? 1 : 0, name, value == null ? "" : value);
                    if (el.hasAttr("size")) {
                        attrInt(2, number(el.attr("size")));
                    }
                    if (el.hasAttr("maxlength")) {
                        attrInt(3, number(el.attr("maxlength")));
                    }
            }
            end();
            dirty = true;
        }

        // <button>: a submit (or reset) control labelled with its text
        void button(Element el) throws IOException {
            String type = el.attr("type").toLowerCase();
            if (type.equals("button")) {
                return;
            }
            control(type.equals("reset") ? 5 : 4, el.attr("name"), el.text());
            end();
            dirty = true;
        }

        // <select>: 14 [50 name][54 name][28 multiple], options 16 [50 value][28 selected] text -16, -14
        void select(Element el) throws IOException {
            open(14);
            attr(0, el.attr("name"));
            attr(4, el.attr("name"));
            if (el.hasAttr("multiple")) {
                flag(0);
            }
            end();
            for (Element opt : el.select("option")) {
                open(16);
                attr(0, opt.hasAttr("value") ? opt.attr("value") : opt.text());
                if (opt.hasAttr("selected")) {
                    flag(0);
                }
                end();
                op(0);
                block(opt.text());
                op(-16);
            }
            op(-14);
            dirty = true;
        }

        // <textarea>: 18 [50 name][54 name][3C rows][3D cols], one text block, -18
        void textarea(Element el) throws IOException {
            open(18);
            attr(0, el.attr("name"));
            attr(4, el.attr("name"));
            attrInt(0, el.hasAttr("rows") ? number(el.attr("rows")) : 2);
            attrInt(1, el.hasAttr("cols") ? number(el.attr("cols")) : 20);
            end();
            op(0);
            block(el.wholeText());
            op(-18);
            dirty = true;
        }
    }
}
