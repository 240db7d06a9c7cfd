/*
 * Runs a local HTTP server on a free port that answers from files under src/test/resources/site
 * and records every request for the tests to inspect. handle() reads the whole body first, then
 * appends the User-Agent and a "METHOD path?query|body|Cookie" line to two shared synchronized
 * lists before it replies. Paths ending in ".echo" get a generated WML card and a cookie instead
 * of a file. url() builds addresses from the port that was actually bound.
 */
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Test helper: an origin web server on 127.0.0.1 serving the files of src/test/resources/site and
 * recording each request it gets ("METHOD path?query|body|Cookie header").
 */
final class Origin implements HttpHandler {
    final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    /** The User-Agent header of each request, in the order of requests ("null" when none). */
    final List<String> agents = Collections.synchronizedList(new ArrayList<String>());
    private final HttpServer server;
    private final File root = new File("src/test/resources/site");

    Origin() throws Exception {
        // Port 0 lets the system pick a free port; url() reads it back from the bound address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this);
        server.start();
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + path;
    }

    void stop() {
        server.stop(0);
    }

    public void handle(HttpExchange ex) throws java.io.IOException {
        InputStream in = ex.getRequestBody();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        // The body is read to its end before anything is recorded, so the logged line holds the
        // complete POST data.
        for (int n; (n = in.read(buf)) > 0;) {
            body.write(buf, 0, n);
        }
        String query = ex.getRequestURI().getRawQuery();
        String cookie = ex.getRequestHeaders().getFirst("Cookie");
        agents.add(String.valueOf(ex.getRequestHeaders().getFirst("User-Agent")));
        // A plain GET with no query, body or cookie is logged as "GET /tools-a.wml||", the exact
        // string the tests look for.
        requests.add(ex.getRequestMethod() + " " + ex.getRequestURI().getPath() + (query != null ? "?" + query : "")
                + "|" + body.toString("UTF-8") + "|" + (cookie != null ? cookie : ""));
        File file = new File(root, ex.getRequestURI().getPath());
        // A path ending in ".echo" answers a WML card that shows what the request carried.
        byte[] data;
        String type;
        if (file.getName().endsWith(".echo")) {
            String echo = (query != null ? query : "") + " " + body.toString("UTF-8");
            data = ("<?xml version=\"1.0\"?><wml><card id=\"e\" title=\"Echo\"><p>"
                    + echo.replace("&", "&amp;").replace("<", "&lt;") + "</p></card></wml>").getBytes("UTF-8");
            type = "text/vnd.wap.wml";
            // The cookie value is the number of requests recorded so far, so it changes with every
            // echo.
            ex.getResponseHeaders().add("Set-Cookie", "seen=" + requests.size() + "; Path=/");
        } else if (file.isFile()) {
            data = Files.readAllBytes(file.toPath());
            String name = file.getName();
            type = name.endsWith(".wml") ? "text/vnd.wap.wml" : name.endsWith(".png") ? "image/png"
                    : name.endsWith(".jpg") ? "image/jpeg" : name.endsWith(".html") ? "text/html; charset=utf-8"
                    : "application/octet-stream";
        } else {
            // A length of -1 sends the 404 with no body.
            ex.sendResponseHeaders(404, -1);
            ex.close();
            return;
        }
        ex.getResponseHeaders().add("Content-Type", type);
        ex.sendResponseHeaders(200, data.length);
        OutputStream out = ex.getResponseBody();
        out.write(data);
        out.close();
    }
}
