/*
 * A plain stand-in for the maker's transcoding gateway, which cannot be had. It is written only
 * from what this project's client sends (BrowserCanvas: a POST with X-Url, X-Method, X-Referer,
 * X-Client, X-User-Agent, X-Image-Quality, X-Sub-Paragraph, X-Screen-Width/Height headers and the
 * request's fields as the form body) and from what PageLoader.processStream reads. It fetches each
 * page from its origin server and transcodes the HTML (or a WML deck) into the client's token stream
 * (an HTML page cut into parts when the Sub-Paragraph setting asks), and it answers the client's u:
 * commands and start-up query with state it keeps per client.
 * Tests can run it in-process: Gateway.start(port, startPageFile), port(), stop().
 *
 * Start: mvn -q test-compile exec:java -Dexec.mainClass=Gateway -Dexec.args="8088 start.html"
 * (port, then an optional HTML file that the start-up query brings as the start page).
 * It listens on 127.0.0.1 only.
 */
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.nodes.TextNode;
import org.jsoup.parser.Parser;

public final class Gateway {

    /** The header line FavoriteHandler.exportEntries puts before the records. */
    private static final String FAVO_HEADER = "Name of web | higher level directory | URL ";

    /** Request headers that are the protocol's own or belong to the hop to the gateway. */
    private static final Set<String> NOT_FORWARDED = new HashSet<String>(Arrays.asList(
            "host", "content-length", "content-type", "connection", "keep-alive", "transfer-encoding",
            "user-agent", "accept-encoding", "cookie", "referer", "te", "trailer", "upgrade", "expect",
            "proxy-connection", "proxy-authorization", "x-url", "x-method", "x-referer", "x-client",
            "x-user-agent", "x-image-quality", "x-sub-paragraph", "x-screen-width", "x-screen-height"));

    private static final int DEFAULT_SCREEN_WIDTH = 240;
    private static final int DEFAULT_SCREEN_HEIGHT = 320;

    private final HttpServer server;
    private final ExecutorService requests;
    private final File startPage;
    private final Map<String, GatewayFetch.Client> clients = new ConcurrentHashMap<String, GatewayFetch.Client>();

    private Gateway(int port, String startPageFile) throws IOException {
        startPage = startPageFile == null ? null : new File(startPageFile).getAbsoluteFile();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        requests = Executors.newCachedThreadPool();
        server.setExecutor(requests);
        server.createContext("/", this::handle);
    }

    /** Starts a gateway on 127.0.0.1:port (0 picks a free port); startPageFile may be null. */
    public static Gateway start(int port, String startPageFile) throws IOException {
        System.setProperty("java.awt.headless", "true");
        Gateway g = new Gateway(port, startPageFile);
        g.server.start();
        return g;
    }

    /** The port it listens on. */
    public int port() {
        return server.getAddress().getPort();
    }

    /** Stops listening and drops all kept state. */
    public void stop() {
        server.stop(0);
        requests.shutdownNow();
        clients.clear();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8088;
        Gateway g = start(port, args.length > 1 ? args[1] : null);
        System.out.println("Gateway listening on http://127.0.0.1:" + g.port() + "/"
                + (g.startPage == null ? "" : " with start page " + g.startPage));
    }

    // ---------------------------------------------------------------- request

    /** One request from the client, as BrowserCanvas sends it. */
    private static final class Request {
        String url;
        String method;
        String referer;
        String client;
        String userAgent;
        int quality;
        int partSize;
        int part = 1;
        int screenWidth;
        int screenHeight;
        String body;
        List<String[]> fields;
        List<String[]> headers = new ArrayList<String[]>();

        String field(String name) {
            for (String[] f : fields) {
                if (f[0].equals(name)) {
                    return f[1];
                }
            }
            return null;
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        byte[] answer;
        try {
            Request r = read(exchange);
            answer = answer(r);
        } catch (Exception e) {
            answer = message("Gateway error", "The gateway could not answer: " + describe(e), null);
        }
        exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
        exchange.sendResponseHeaders(200, answer.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(answer);
        }
    }

    private static int intHeader(Headers h, String name, int fallback) {
        try {
            int v = Integer.parseInt(h.getFirst(name).trim());
            return v > 0 ? v : fallback;
        } catch (RuntimeException e) {
            return fallback;
        }
    }

    private static Request read(HttpExchange exchange) throws IOException {
        Headers h = exchange.getRequestHeaders();
        Request r = new Request();
        r.url = h.getFirst("X-Url");
        r.method = h.getFirst("X-Method") == null ? "GET" : h.getFirst("X-Method").trim().toUpperCase(Locale.ROOT);
        r.referer = h.getFirst("X-Referer");
        r.client = h.getFirst("X-Client") == null ? "" : h.getFirst("X-Client");
        r.userAgent = h.getFirst("X-User-Agent") != null ? h.getFirst("X-User-Agent") : h.getFirst("User-Agent");
        r.quality = GatewayImages.quality(h.getFirst("X-Image-Quality"));
        int sub = intHeader(h, "X-Sub-Paragraph", 0);
        r.partSize = sub < PART_SIZES.length ? PART_SIZES[sub] * 1024 : 0;
        r.screenWidth = intHeader(h, "X-Screen-Width", DEFAULT_SCREEN_WIDTH);
        r.screenHeight = intHeader(h, "X-Screen-Height", DEFAULT_SCREEN_HEIGHT);
        String body;
        try (InputStream in = exchange.getRequestBody()) {
            body = new String(GatewayFetch.readAll(in), "ISO-8859-1").trim();
        }
        r.fields = parseForm(body);
        // The origin gets the fields as they came, less the buttons titled "wml:..." (a form's
        // submit anchor, PageLoader token 4, and the unnamed buttons of GatewayMarkup).
        StringBuilder kept = new StringBuilder();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            String name = URLDecoder.decode(eq == -1 ? pair : pair.substring(0, eq), "UTF-8");
            if (pair.length() > 0 && !name.startsWith("wml:")) {
                kept.append(kept.length() == 0 ? "" : "&").append(pair);
            }
        }
        r.body = kept.toString();
        for (Map.Entry<String, List<String>> e : h.entrySet()) {
            if (NOT_FORWARDED.contains(e.getKey().toLowerCase(Locale.ROOT))) {
                continue;
            }
            for (String v : e.getValue()) {
                r.headers.add(new String[] {e.getKey(), v});
            }
        }
        return r;
    }

    private static List<String[]> parseForm(String body) throws UnsupportedEncodingException {
        List<String[]> fields = new ArrayList<String[]>();
        if (body.length() == 0) {
            return fields;
        }
        for (String pair : body.split("&")) {
            if (pair.length() == 0) {
                continue;
            }
            int eq = pair.indexOf('=');
            String name = eq == -1 ? pair : pair.substring(0, eq);
            String value = eq == -1 ? "" : pair.substring(eq + 1);
            fields.add(new String[] {URLDecoder.decode(name, "UTF-8"), URLDecoder.decode(value, "UTF-8")});
        }
        return fields;
    }

    private GatewayFetch.Client client(String id) {
        GatewayFetch.Client c = clients.get(id);
        if (c == null) {
            clients.putIfAbsent(id, new GatewayFetch.Client());
            c = clients.get(id);
        }
        return c;
    }

    private byte[] answer(Request r) throws IOException {
        if (r.url == null || r.url.trim().length() == 0) {
            return command(r);
        }
        String url = r.url.trim();
        if (url.startsWith("command/")) {
            return gatewayPath(r, url);
        }
        if (url.indexOf("://") == -1) {
            // An address typed without its scheme, as the client sends it to the origin too.
            url = "http://" + url;
        }
        Matcher part = PART.matcher(url);
        if (part.find()) {
            r.part = Integer.parseInt(part.group(1));
            url = url.substring(0, part.start());
        }
        byte[] page = page(r, url);
        byte[] links = linksBlock("page");
        byte[] all = Arrays.copyOf(page, page.length + links.length);
        System.arraycopy(links, 0, all, page.length, links.length);
        return all;
    }

    // ---------------------------------------------------------------- pages

    private static String describe(Throwable e) {
        String m = e.getMessage();
        String kind = e.getClass().getSimpleName();
        return m == null || m.length() == 0 ? kind : kind + ": " + m;
    }

    /** A page holding a title and lines of text. */
    private static byte[] message(String title, String text, String address) {
        GatewayPage page = new GatewayPage(title);
        for (String line : text.split("\n")) {
            page.text(line);
            page.lineBreak(false);
        }
        return page.toBytes(address);
    }

    /** Fetches the images of a document in turn: address to decoded image. */
    private Map<String, BufferedImage> fetchImages(GatewayFetch.Client client, Set<String> srcs, String referer,
            Request r) {
        Map<String, BufferedImage> images = new LinkedHashMap<String, BufferedImage>();
        for (String src : srcs) {
            try {
                GatewayFetch.Response res = GatewayFetch.fetch(client, src, "GET", null, referer, r.userAgent,
                        r.headers);
                BufferedImage img = res.status >= 400 ? null : GatewayImages.decode(res.body);
                if (img != null) {
                    images.put(src, img);
                }
            } catch (IOException | RuntimeException e) {
                // An image that cannot be fetched is shown by its alt text.
            }
        }
        return images;
    }

    private static boolean isWml(GatewayFetch.Response res) {
        String type = res.mediaType();
        if (type.contains("vnd.wap.wml") && !type.contains("wmlc") && !type.contains("wmlscript")) {
            return true;
        }
        if (type.length() == 0 || type.equals("text/xml") || type.equals("application/xml")
                || type.equals("text/plain")) {
            String head = new String(res.body, 0, Math.min(res.body.length, 512),
                    java.nio.charset.StandardCharsets.ISO_8859_1);
            return head.contains("<wml") || head.contains("WAPFORUM//DTD WML");
        }
        return false;
    }

    private static boolean isHtml(GatewayFetch.Response res) {
        String type = res.mediaType();
        return type.length() == 0 || type.equals("text/html") || type.equals("application/xhtml+xml");
    }

    private byte[] page(Request r, String url) throws IOException {
        GatewayFetch.Client client = client(r.client);
        GatewayFetch.Response res;
        try {
            res = GatewayFetch.fetch(client, url, r.method, r.body, r.referer, r.userAgent, r.headers);
        } catch (IOException | RuntimeException e) {
            return message("Page not reached",
                    "The page " + url + " could not be reached.\n" + describe(e), url);
        }
        return transcode(r, client, res, url);
    }

    /** The page block, and its images, for a fetched response. */
    private byte[] transcode(Request r, GatewayFetch.Client client, GatewayFetch.Response res, String requested)
            throws IOException {
        int hash = requested.indexOf('#');
        String address = hash == -1 ? res.url : res.url + requested.substring(hash);
        String type = res.mediaType();
        boolean wml = isWml(res);
        if (wml || isHtml(res)) {
            Document doc;
            if (wml) {
                String charset = res.charset() == null ? xmlCharset(res.body) : res.charset();
                doc = Jsoup.parse(decode(res.body, charset), res.url, Parser.xmlParser());
            } else {
                doc = Jsoup.parse(new java.io.ByteArrayInputStream(res.body), res.charset(), res.url);
                doc = doc == null ? new Document(res.url) : doc;
            }
            int parts = wml || r.partSize == 0 || doc.body() == null ? 1 : cut(doc.body(), r.partSize, r.part);
            Map<String, BufferedImage> images = null;
            if (r.quality != GatewayImages.NO_IMAGE) {
                images = fetchImages(client, GatewayMarkup.imageSources(doc, wml, address), res.url, r);
            }
            String title = wml ? GatewayMarkup.wmlTitle(doc, address) : doc.title();
            if ((title == null || title.trim().length() == 0) && res.status >= 400) {
                title = "HTTP " + res.status + (res.message == null ? "" : " " + res.message);
            }
            GatewayPage page = new GatewayPage(title);
            if (wml) {
                GatewayMarkup.wml(page, doc, address, images, r.quality, r.screenWidth);
            } else {
                GatewayMarkup.html(page, doc, images, r.quality, r.screenWidth);
            }
            if (r.part < parts) {
                page.lineBreak(false);
                page.open(new GatewayPage.Tag(GatewayPage.LINK).str(0, partAddress(res.url, r.part + 1)));
                page.text("Next part (" + (r.part + 1) + "/" + parts + ")");
                page.close(GatewayPage.LINK);
            }
            return page.toBytes(r.part > 1 ? partAddress(res.url, r.part) : address,
                    wml ? GatewayPage.CMD_DECK : GatewayPage.CMD_PAGE);
        }
        if (type.startsWith("image/")) {
            BufferedImage img = GatewayImages.decode(res.body);
            if (img != null) {
                int[] size = GatewayMarkup.displaySize(img.getWidth(), img.getHeight(), -1, -1, r.screenWidth);
                return imagePage(fileName(res.url), res.url, img, size[0], size[1],
                        r.quality == GatewayImages.NO_IMAGE ? GatewayImages.STANDARD : r.quality, null);
            }
        }
        if (type.startsWith("text/")) {
            GatewayPage page = new GatewayPage(fileName(res.url));
            String charset = res.charset() == null ? "UTF-8" : res.charset();
            page.preformatted(decode(res.body, charset));
            return page.toBytes(address);
        }
        return downloadPage(client, res);
    }

    // ---------------------------------------------------------------- sub-paragraphs

    /** The part sizes of the Sub-Paragraph setting (X-Sub-Paragraph, Config.dataSize), in K chars; 0 none. */
    private static final int[] PART_SIZES = {0, 8, 15, 25, 50, 100, 200};
    /** The parameter that names a part (from 1), last in the address; taken off before the fetch. */
    private static final Pattern PART = Pattern.compile("[?&]subpara=(\\d+)$");

    private static String partAddress(String url, int part) {
        return url + (url.indexOf('?') == -1 ? '?' : '&') + "subpara=" + part;
    }

    /**
     * Cuts the body between nodes into parts of at most size characters of text (a part holds at
     * least one node; a node with more text is cut between its children) and keeps only the
     * part'th. Returns the count of parts.
     */
    private static int cut(Element body, int size, int part) {
        List<Node> nodes = new ArrayList<Node>();
        pieces(body, size, nodes);
        int parts = 1;
        int length = 0;
        for (Node node : nodes) {
            int n = textLength(node);
            if (length > 0 && length + n > size) {
                parts++;
                length = 0;
            }
            length += n;
            if (parts != part) {
                node.remove();
            }
        }
        return parts;
    }

    private static void pieces(Node node, int size, List<Node> nodes) {
        if (node.childNodeSize() == 0 || textLength(node) <= size) {
            nodes.add(node);
        } else {
            for (Node child : node.childNodes()) {
                pieces(child, size, nodes);
            }
        }
    }

    private static int textLength(Node node) {
        return node instanceof Element ? ((Element) node).text().length()
                : node instanceof TextNode ? ((TextNode) node).text().trim().length() : 0;
    }

    private static String xmlCharset(byte[] body) {
        String head = new String(body, 0, Math.min(body.length, 200), java.nio.charset.StandardCharsets.ISO_8859_1);
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("encoding=[\"']([A-Za-z0-9._-]+)[\"']")
                .matcher(head);
        return m.find() ? m.group(1) : "UTF-8";
    }

    private static String decode(byte[] body, String charset) {
        try {
            return new String(body, charset);
        } catch (UnsupportedEncodingException e) {
            return new String(body, java.nio.charset.StandardCharsets.UTF_8);
        }
    }

    private static String fileName(String url) {
        String u = GatewayFetch.withoutFragment(url);
        int q = u.indexOf('?');
        if (q != -1) {
            u = u.substring(0, q);
        }
        int slash = u.lastIndexOf('/');
        String name = slash == -1 ? u : u.substring(slash + 1);
        try {
            name = URLDecoder.decode(name, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            // The name stays escaped.
        }
        return name.length() == 0 ? u : name;
    }

    /**
     * A page with one image of width x height, and its image block. The picture is named by its
     * address and size, since the client keeps decoded images by name (Browser.cacheImage) and
     * would otherwise show a smaller copy met on an earlier page.
     */
    private static byte[] imagePage(String title, String src, BufferedImage img, int width, int height, int quality,
            String note) {
        GatewayPage page = new GatewayPage(title);
        String name = src + "#" + width + "x" + height;
        try {
            page.addPicture(name, GatewayImages.encode(GatewayImages.scale(img, width, height), quality), width, height);
        } catch (IOException e) {
            return message(title, "The image " + src + " could not be converted.\n" + describe(e), src);
        }
        if (note != null) {
            page.text(note);
            page.lineBreak(false);
        }
        page.open(new GatewayPage.Tag(GatewayPage.IMAGE).str(0, name).num(0, width).num(1, height));
        return page.toBytes(src);
    }

    /** Content the client cannot show: the download parameters and a link that opens it. */
    private static byte[] downloadPage(GatewayFetch.Client client, GatewayFetch.Response res) {
        String name = fileName(res.url);
        GatewayPage page = new GatewayPage(name);
        page.parameter("dwurl", res.url);
        try {
            String cookie = client.header(GatewayFetch.toUri(res.url));
            if (cookie != null) {
                page.parameter("dwcookie", cookie);
            }
        } catch (IOException e) {
            // No cookie is passed on for an address that does not parse.
        }
        page.text("File: " + name);
        page.lineBreak(false);
        page.text("Type: " + (res.mediaType().length() == 0 ? "unknown" : res.mediaType()));
        page.lineBreak(false);
        page.text("Size: " + res.body.length + " bytes");
        page.lineBreak(false);
        page.open(new GatewayPage.Tag(GatewayPage.LINK).str(0, "ext:dwbywap:||" + res.url));
        page.text("Download");
        page.close(GatewayPage.LINK);
        page.lineBreak(false);
        String type = res.mediaType();
        boolean midlet = type.equals("text/vnd.sun.j2me.app-descriptor") || type.equals("application/java-archive")
                || name.endsWith(".jad") || name.endsWith(".jar");
        page.parameter("download_prompt", midlet ? "install" : "prompt");
        return page.toBytes(res.url);
    }

    // ---------------------------------------------------------------- u: commands

    private byte[] command(Request r) {
        String command = r.field("command");
        GatewayFetch.Client client = client(r.client);
        if ("sync_favo".equals(command)) {
            return syncFavo(client);
        }
        if ("uploadFavo".equals(command)) {
            return uploadFavo(client, r.field("favoData"));
        }
        if ("downloadFavo".equals(command)) {
            return downloadFavo(client);
        }
        if ("delck".equals(command)) {
            int n = client.clearCookies();
            return message("Cookies", n + (n == 1 ? " cookie" : " cookies") + " deleted.", null);
        }
        if ("fullimg".equals(command)) {
            return fullImage(r, client);
        }
        return message("Unknown command", "The gateway has no command \"" + command + "\".", null);
    }

    /** The "label|parent|url" records of exported bookmark data. */
    static List<String> favoRecords(String data) {
        List<String> records = new ArrayList<String>();
        if (data == null) {
            return records;
        }
        String d = data;
        if (d.startsWith(FAVO_HEADER)) {
            d = d.substring(FAVO_HEADER.length());
        }
        for (String record : d.split("`")) {
            if (record.indexOf('|') != -1 && record.trim().length() > 0) {
                records.add(record);
            }
        }
        return records;
    }

    private static byte[] syncFavo(GatewayFetch.Client client) {
        GatewayPage page = new GatewayPage("Sync Bookmarks");
        int n = favoRecords(client.favoData()).size();
        page.text(n == 0 ? "No bookmarks are kept on the gateway." : n + " bookmark records are kept on the gateway.");
        page.lineBreak(false);
        page.parameter("pt", "favoinfo");
        return page.toBytes(null);
    }

    private static byte[] uploadFavo(GatewayFetch.Client client, String data) {
        List<String> records = favoRecords(data);
        if (records.isEmpty()) {
            return message("Upload Bookmarks", "No bookmark records were received; the kept ones stay.", null);
        }
        client.setFavoData(data);
        return message("Upload Bookmarks", records.size() + " bookmark records uploaded.", null);
    }

    private static byte[] downloadFavo(GatewayFetch.Client client) {
        List<String> records = favoRecords(client.favoData());
        GatewayPage page = new GatewayPage("Download Bookmarks");
        for (String record : records) {
            page.parameter("favorec", record);
        }
        page.text(records.isEmpty() ? "No bookmarks have been uploaded." : records.size()
                + " bookmark records downloaded.");
        page.lineBreak(false);
        return page.toBytes(null);
    }

    /** Image zoom: level 0, 1, 2 show 1, 3, 5 times the size on the page; 99 the original; 999 fits the screen. */
    private byte[] fullImage(Request r, GatewayFetch.Client client) {
        String src = r.field("url");
        int level;
        try {
            level = Integer.parseInt(r.field("zoom").trim());
        } catch (RuntimeException e) {
            level = 0;
        }
        if (src == null || src.length() == 0) {
            return message("Image Zoom", "No image address was given.", null);
        }
        GatewayFetch.Response res;
        try {
            res = GatewayFetch.fetch(client, src, "GET", null, r.referer, r.userAgent, r.headers);
        } catch (IOException | RuntimeException e) {
            return message("Image Zoom", "The image " + src + " could not be reached.\n" + describe(e), src);
        }
        BufferedImage img = res.status >= 400 ? null : GatewayImages.decode(res.body);
        if (img == null) {
            return message("Image Zoom", "The image " + src + " could not be read (HTTP " + res.status + ", "
                    + (res.mediaType().length() == 0 ? "no type" : res.mediaType()) + ").", src);
        }
        int[] shown = GatewayMarkup.displaySize(img.getWidth(), img.getHeight(), -1, -1, r.screenWidth);
        int w;
        int h;
        String label;
        if (level == 99) {
            w = img.getWidth();
            h = img.getHeight();
            label = "original size";
        } else if (level == 999) {
            double f = Math.min((double) r.screenWidth / img.getWidth(), (double) r.screenHeight / img.getHeight());
            w = Math.max(1, (int) Math.round(img.getWidth() * f));
            h = Math.max(1, (int) Math.round(img.getHeight() * f));
            label = "fit to screen";
        } else {
            int factor = level == 1 ? 3 : level == 2 ? 5 : 1;
            w = shown[0] * factor;
            h = shown[1] * factor;
            label = (factor * 100) + "%";
        }
        int quality = r.quality == GatewayImages.NO_IMAGE ? GatewayImages.STANDARD : r.quality;
        String note = fileName(src) + " " + w + "x" + h + " (" + label + ")";
        return imagePage(fileName(src), src, img, w, h, quality, note);
    }

    // ---------------------------------------------------------------- start-up query

    private byte[] gatewayPath(Request r, String path) throws IOException {
        String ctype = null;
        int q = path.indexOf('?');
        if (q != -1) {
            for (String pair : path.substring(q + 1).split("&")) {
                if (pair.startsWith("ctype=")) {
                    ctype = URLDecoder.decode(pair.substring(6), "UTF-8");
                }
            }
        }
        if ("cd_query".equals(ctype)) {
            return commandQuery(r, ctype);
        }
        return message("Unknown request", "The gateway has no answer for \"" + path + "\".", null);
    }

    /**
     * The address of the start page's navigation record: the file's address with a checksum of
     * its content, so that a client finds it changed (PageLoader: isValueChanged) only when the
     * file is. Null when no start page file is given.
     */
    private String startPageAddress() throws IOException {
        if (startPage == null || !startPage.isFile()) {
            return null;
        }
        CRC32 crc = new CRC32();
        crc.update(Files.readAllBytes(startPage.toPath()));
        return startPage.toURI().toString() + "?v=" + Long.toHexString(crc.getValue());
    }

    /**
     * The links block (40002): the start page's record, which makes a client that holds another
     * version query again (BrowserCanvas.addLink). Empty when there is no start page.
     */
    private byte[] linksBlock(String name) throws IOException {
        String address = startPageAddress();
        if (address == null) {
            return new byte[0];
        }
        ByteArrayOutputStream links = new ByteArrayOutputStream();
        DataOutputStream l = new DataOutputStream(links);
        l.writeInt(1);
        l.writeUTF("lp_navi");
        l.writeUTF(address);
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        block(new DataOutputStream(all), GatewayPage.CMD_LINKS, name, links.toByteArray());
        return all.toByteArray();
    }

    /**
     * The start-up query: a navigation block (40003) whose lp_navi record holds the start page
     * transcoded from the start page file, then the links block. The record's data is what
     * Browser.handleResponse replays: 4 bytes (the byte count of the rest), then the page.
     */
    private byte[] commandQuery(Request r, String ctype) throws IOException {
        String address = startPageAddress();
        ByteArrayOutputStream navi = new ByteArrayOutputStream();
        DataOutputStream n = new DataOutputStream(navi);
        if (address == null) {
            n.writeInt(0);
        } else {
            String base = startPage.toURI().toString();
            Document doc = Jsoup.parse(startPage, null, base);
            Map<String, BufferedImage> images = null;
            if (r.quality != GatewayImages.NO_IMAGE) {
                images = fetchImages(client(r.client), GatewayMarkup.imageSources(doc, false, base), null, r);
            }
            GatewayPage page = new GatewayPage(doc.title());
            GatewayMarkup.html(page, doc, images, r.quality, r.screenWidth);
            byte[] block = page.toBytes(base);
            n.writeInt(1);
            n.writeUTF("1");
            n.writeUTF("lp_navi");
            n.writeUTF(address);
            n.writeInt(4 + block.length);
            n.writeInt(block.length);
            n.write(block);
        }
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(all);
        block(out, GatewayPage.CMD_NAVI, ctype, navi.toByteArray());
        out.write(linksBlock(ctype));
        out.flush();
        return all.toByteArray();
    }

    /** A record block: int command, int byte count of the body, UTF name, then the body. */
    private static void block(DataOutputStream out, int command, String name, byte[] body) throws IOException {
        out.writeInt(command);
        out.writeInt(body.length);
        out.writeUTF(name);
        out.write(body);
    }
}
